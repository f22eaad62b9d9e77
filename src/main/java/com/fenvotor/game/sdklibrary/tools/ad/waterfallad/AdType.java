package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

/**
 * 广告类型
 */
public enum AdType {

    /**
     * Default value, as in a fresh AdCandidate.
     */
    Unknown,

    // 插屏
    FullAd,

    // 原生
    NativeAd,

    // 激励广告
    RewardAd,

    // 横幅广告
    InlineBannerAd;
}
