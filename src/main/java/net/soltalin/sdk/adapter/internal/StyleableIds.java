/*
 * Holds one shared zero-length int array that callers can reuse instead of allocating new empty
 * arrays.
 */
package net.soltalin.sdk.adapter.internal;

public abstract class StyleableIds {
    public static final int[] empty = new int[0];
}
