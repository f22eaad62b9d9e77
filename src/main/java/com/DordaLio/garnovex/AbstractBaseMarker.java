/*
 * Empty abstract class with no members, fields or methods.
 */
package com.DordaLio.garnovex;

public abstract class AbstractBaseMarker {
}
