/*
 * Stand-in for a Pangle banner size (dp).
 */
package com.bytedance.sdk.openadsdk.api.banner;

/**
 * Lacks Pangle's BANNER_W_320_H_50-style preset sizes.
 */
public class PAGBannerSize {
    private final int width;
    private final int height;

    public PAGBannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
