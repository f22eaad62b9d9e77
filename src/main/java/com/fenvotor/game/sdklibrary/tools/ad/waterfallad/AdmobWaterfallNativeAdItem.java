package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

/**
 * The waterfall's native item under the name the app-open ad uses.
 */
public class AdmobWaterfallNativeAdItem extends NativeWaterfallAdItem {
}
