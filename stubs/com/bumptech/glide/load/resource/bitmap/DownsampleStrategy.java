/*
 * Stand-in for Glide's DownsampleStrategy; d is the strategy the callers pass under its obfuscated
 * name. The stand-in loads images at their own size, so the strategy is only carried along.
 */
package com.bumptech.glide.load.resource.bitmap;

public class DownsampleStrategy {
    public static final DownsampleStrategy d = new DownsampleStrategy();
}
