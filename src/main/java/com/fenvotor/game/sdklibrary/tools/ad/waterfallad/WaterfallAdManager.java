package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

/**
 * The waterfall hub under its older name, used inside this package.
 */
abstract class WaterfallAdManager extends AdmobWaterfallContainer
{
}
