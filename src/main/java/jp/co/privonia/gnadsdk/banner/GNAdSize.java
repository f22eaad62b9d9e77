package jp.co.privonia.gnadsdk.banner;

/**
 * Banner size in dp. -1 as width means full width and -2 as height automatic height.
 */
public class GNAdSize {

    public static final GNAdSize W320H50 = new GNAdSize(320, 50);

    /** The size is given later through GNAdView.showBannerWithSize. */
    public static final GNAdSize GNAdSizeCustom = new GNAdSize(0, 0);

    public final int w;
    public final int h;

    GNAdSize(int w, int h) {
        this.w = w;
        this.h = h;
    }

    @Override
    public String toString() {
        return w + "x" + h;
    }
}
