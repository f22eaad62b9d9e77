/*
 * Forwards paid-event revenue of a full-screen ad to AdmobAdMgr.onMyPaidEvent, reading the ad, its
 * base item and its revenue value list through the holder's item.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.OnPaidEventListener;

public final class FullAdPaidEventListener implements OnPaidEventListener {
    public final FullAdHolder holder;

    public FullAdPaidEventListener(FullAdHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onPaidEvent(AdValue adValue) {
        ToolsLogUtils.i(FullAdItem.getTag(holder.adHolder.item), "full onPaidEvent");

        // The kind is always "full"; the second label is "reward" when the base item shows as a
        // reward ad and empty otherwise.
        AdmobAdMgr.onMyPaidEvent(adValue,
                "full",
                FullAdItem.getAdBaseItem(holder.adHolder.item).IsShowAsRewardAd() ? "reward" : "",
                FullAdItem.getAd(holder.adHolder.item).getAdUnitId(),
                FullAdItem.getAd(holder.adHolder.item).getResponseInfo(),
                holder.adHolder.item.mRevenueValueList);
    }
}
