/*
 * Declares an abstract class with no members; it cannot be instantiated directly.
 */
package com.DordaLio.garnovex;

public abstract class EmptyBase {
}
