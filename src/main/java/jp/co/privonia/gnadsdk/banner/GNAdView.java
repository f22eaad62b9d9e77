/*
 * A FrameLayout that runs a reload loop. startAdLoop sets mLoopRunning and calls loadAd, which
 * fills the GNAdLoader with device and test settings and requests the zone's tags. loadFinished
 * picks one tag by a running index, shows it through setContent, and posts mCycleTask to reload
 * after that banner's cycle. mLoopRunning, mDetached and mLoadDeferred are shared with the attach
 * and detach callbacks, so rotation pauses while the view is off screen and resumes on reattach.
 * mCurrentBanner marks which banner late mediation results still belong to. The close button ends
 * the loop for good.
 */
package jp.co.privonia.gnadsdk.banner;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.privonia.gnadsdk.common.GNAdConstants;
import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSTermUtil;
import jp.co.privonia.gnadsdk.common.GNUtil;
import jp.co.privonia.gnadsdk.internal.mediation.GNSEnv;
import jp.co.privonia.gnadsdk.internal.mediation.GNSPrefUtil;
import jp.co.privonia.gnadsdk.mediation.GNAdCustomEventBanner;
import jp.co.privonia.gnadsdk.mediation.GNAdCustomEventBannerListener;

/**
 * Banner view of a zone. startAdLoop loads the zone's banners from the ad server and shows them
 * one after another, every banner's cycle; an HTML tag is shown in a WebView, a mediation tag
 * through the network adapter it names.
 */
public class GNAdView extends FrameLayout {

    private static final String TAG = "GNAdView";

    private final GNAdLogger mLog;
    private final GNAdLoader mLoader;
    /**
     * Bound to the main looper, so every reload posted through mCycleTask runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * True only for the GNAdSizeCustom instance itself, because the check compares references: a
     * separately built GNAdSize(0, 0) does not count.
     */
    private final boolean mCustomSize;
    private GNAdSize mAdSize;
    private String mAppId;
    private GNAdEventListener mListener;
    private boolean mLoopRunning = false;
    /**
     * Counts shown banners across loads and is taken modulo the tag count, so each reload moves to
     * the next tag; with 3 tags and index 4 the tag at position 1 is shown.
     */
    private int mBannerIndex = 0;
    /**
     * Set when a load result arrives while the view is detached; onAttachedToWindow consumes it
     * and loads again.
     */
    private boolean mLoadDeferred = false;
    private boolean mDetached = false;
    /**
     * Banner most recently chosen for display; it is also compared by reference in mediation
     * callbacks to drop results from banners already replaced.
     */
    private GNBanner mCurrentBanner;
    /**
     * The shown view and its adapter; clearContent releases both before anything new is added.
     */
    private View mContent;
    private GNAdCustomEventBanner mCustomEvent;

    /**
     * Only scheduleNext posts this task; scheduleNext, the close button and detach remove it.
     */
    private final Runnable mCycleTask = new Runnable() {
        @Override
        public void run() {
            loadAd();
        }
    };

    public GNAdView(Context context, GNAdSize adSize) {
        super(context);
        mLog = GNAdLogger.getInstance();
        mLog.setManifestMetaData(context.getApplicationContext());
        GNSEnv.getInstance().setManifestMetaData(context);
        mAdSize = adSize;
        mCustomSize = adSize == GNAdSize.GNAdSizeCustom;
        mLoader = new GNAdLoader(mLog, context);
    }

    /**
     * Sets the size (dp) of a GNAdSizeCustom view.
     */
    public void showBannerWithSize(int width, int height) {
        if (!mCustomSize) {
            mLog.w(TAG, "showBannerWithSize needs GNAdSizeCustom, size stays " + mAdSize);
            return;
        }
        mAdSize = new GNAdSize(width, height);
        // Negative sizes map to the full layout constants, so showBannerWithSize(-1, 50) gives
        // full width and 50 dp converted to pixels.
        setLayoutParams(new ViewGroup.LayoutParams(toPx(width, ViewGroup.LayoutParams.MATCH_PARENT),
                toPx(height, ViewGroup.LayoutParams.WRAP_CONTENT)));
    }

    public void setAppId(String appId) {
        mLoader.setAppId(appId);
        mAppId = appId;
    }

    public void setListener(GNAdEventListener listener) {
        mListener = listener;
    }

    public void startAdLoop() {
        // A second call is ignored, so only one load chain runs per view.
        if (mLoopRunning) {
            return;
        }
        mLoopRunning = true;
        loadAd();
    }

    private int toPx(int dp, int fullSize) {
        // Any negative dp returns the given fallback. The close button passes 0, so a negative
        // close size gives 0 px.
        if (dp < 0) {
            return fullSize;
        }
        return GNUtil.convertDpToPxInt(dp, getContext());
    }

    private void loadAd() {
        mLog.i(TAG, "loadAd zoneId=" + mAppId);
        GNSEnv env = GNSEnv.getInstance();
        // Settings are read again on every load, so a changed test mode or user agent takes effect
        // at the next cycle.
        mLoader.setTestMode(env.getTestMode());
        mLoader.setTestSdkBaseUrl(env.getTestSdkBaseUrl());
        String ua = GNSPrefUtil.getUserAgent(getContext());
        mLoader.setUaStr(ua);
        // values go into the query as they are, so they are encoded here
        mLoader.setUa(GNUtil.encodeURIComponent(ua));
        mLoader.setModelName(GNUtil.encodeURIComponent(Build.MODEL));
        mLoader.setCarrier(GNUtil.encodeURIComponent(GNSTermUtil.getCarrier(getContext())));
        mLoader.setLan(GNUtil.getLocale(getContext()).getLanguage());
        mLoader.setLocale(GNUtil.getLocale(getContext()).getCountry());
        mLoader.setAdTagRequestURL();
        mLoader.loadAd(new GNAdLoadEventListener() {
            @Override
            public void loadFinished(ArrayList<GNBanner> tags) {
                // After the close button has stopped the loop, results of a load still in flight
                // are dropped.
                if (!mLoopRunning) {
                    return;
                }
                if (mDetached) {
                    // taken off screen meanwhile: load again once the view is attached again
                    mLoadDeferred = true;
                    return;
                }
                // An empty tag list is handled exactly like a failed request.
                if (tags.isEmpty()) {
                    loadFailed();
                    return;
                }
                GNBanner banner = tags.get(mBannerIndex % tags.size());
                mBannerIndex++;
                showBanner(banner);
                // Runs right after showBanner, so rotation goes on even when a mediation adapter
                // could not be created.
                scheduleNext(banner);
            }

            @Override
            public void loadFailed() {
                mLog.w(TAG, "banner load failed zoneId=" + mAppId);
                if (mListener != null) mListener.onFailedToReceiveAd(GNAdView.this);
                // a shown banner keeps rotating
                if (mLoopRunning && !mDetached && mCurrentBanner != null) {
                    // Before any banner has been shown, a failure schedules nothing.
                    scheduleNext(mCurrentBanner);
                }
            }
        });
    }

    private void scheduleNext(GNBanner banner) {
        // Removing first keeps at most one cycle task queued. A cycle of 0 or less leaves the
        // banner in place with no reload.
        mHandler.removeCallbacks(mCycleTask);
        if (mLoopRunning && banner.cycle > 0) {
            mHandler.postDelayed(mCycleTask, banner.cycle);
        }
    }

    private void showBanner(final GNBanner banner) {
        // Set before showing, so callbacks from the previous banner's adapter already see that
        // they are stale.
        mCurrentBanner = banner;
        if (banner.getTagType() == GNAdConstants.GN_TAG_TYPE_ID_MEDIATION) {
            showMediationBanner(banner);
        } else {
            showHtmlBanner(banner);
        }
    }

    private void showHtmlBanner(final GNBanner banner) {
        WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // Both overloads are overridden so clicks are caught on the newer and the older WebView
        // APIs.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return onAdClick(banner, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onAdClick(banner, url);
            }
        });
        webView.loadDataWithBaseURL(null, banner.tag, "text/html", "UTF-8", null);
        setContent(webView, null, banner);
        // The impression is requested only after the content has been added to the view.
        banner.requestImp();
        if (mListener != null) mListener.onReceiveAd(this);
    }

    /**
     * Opens the link of a clicked banner; returns true when the web view must not load it.
     */
    private boolean onAdClick(GNBanner banner, String url) {
        mLog.i(TAG, "banner click " + url);
        if (mListener != null) mListener.onClickAd(this);
        if (banner.browserType == GNBrowserType.INTERNAL) {
            // Returning false lets the WebView load the link itself.
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The flag is needed when the view's context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            mLog.w(TAG, "no browser for " + url);
        }
        // Returns true even when no browser was found, so the WebView never navigates away from
        // the banner.
        return true;
    }

    private void showMediationBanner(final GNBanner banner) {
        // The adapter is created by reflection. Anything that does not implement
        // GNAdCustomEventBanner, null included, is reported as a failed receive.
        Object adapter = GNUtil.createClassWithName(banner.getMediationClassName());
        if (!(adapter instanceof GNAdCustomEventBanner)) {
            mLog.e(TAG, "no banner adapter " + banner.getMediationClassName());
            if (mListener != null) mListener.onFailedToReceiveAd(this);
            return;
        }
        final GNAdCustomEventBanner customEvent = (GNAdCustomEventBanner) adapter;
        GNAdCustomEventBannerListener listener = new GNAdCustomEventBannerListener() {
            @Override
            public void onAdLoaded(View view) {
                // A view that arrives after rotation has moved on is discarded and its adapter
                // destroyed.
                if (mCurrentBanner != banner) {
                    customEvent.onDestroy();
                    return;
                }
                setContent(view, customEvent, banner);
                banner.requestImp();
                if (mListener != null) mListener.onReceiveAd(GNAdView.this);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                mLog.w(TAG, "mediation banner failed code=" + errorCode);
                // Failures from banners already replaced are logged but not reported.
                if (mCurrentBanner == banner && mListener != null) mListener.onFailedToReceiveAd(GNAdView.this);
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdClicked() {
                if (mListener != null) mListener.onClickAd(GNAdView.this);
            }

            @Override
            public void onAdLeftApplication() {
            }
        };
        // a server mediation list names the network's ids; a mediation tag the zone and a parameter
        boolean listed = banner.externalLinkId != null && !banner.externalLinkId.isEmpty();
        // Example: with externalLinkId "abc" the adapter gets "abc" and externalLinkMediaId; with
        // a null or empty id it gets the zone id and the tag's mediation parameter.
        customEvent.requestBannerAd(getContext(), listener,
                listed ? banner.externalLinkId : mAppId,
                listed ? banner.externalLinkMediaId : banner.getMediationParameter(),
                mAdSize, new Bundle());
    }

    private void setContent(View content, GNAdCustomEventBanner customEvent, GNBanner banner) {
        // Destroys the old adapter or WebView and removes every child, the old close button
        // included.
        clearContent();
        mContent = content;
        mCustomEvent = customEvent;
        // Detaching first is required, because addView throws IllegalStateException for a view
        // that already has a parent.
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (banner.showCloseButton) {
            // Added after the content, so the close button is drawn on top of it.
            addCloseButton(banner);
        }
    }

    private void addCloseButton(GNBanner banner) {
        TextView close = new TextView(getContext());
        close.setText("\u00D7");
        close.setGravity(Gravity.CENTER);
        close.setTextColor(Color.WHITE);
        int color = Color.GRAY;
        try {
            // parseColor throws IllegalArgumentException for an unknown color string; the button
            // then stays gray.
            color = Color.parseColor(banner.closeButtonColor);
        } catch (IllegalArgumentException e) {
            mLog.debug_w(TAG, "close button color " + banner.closeButtonColor);
        }
        close.setBackgroundColor(color);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // the user closes the banner: no more banners in this view
                mLoopRunning = false;
                mHandler.removeCallbacks(mCycleTask);
                clearContent();
                setVisibility(GONE);
            }
        });
        // Negative sizes fall back to 0 through toPx. The button sits in the top end corner.
        addView(close, new LayoutParams(toPx(banner.closeButtonWidth, 0), toPx(banner.closeButtonHeight, 0),
                Gravity.TOP | Gravity.END));
    }

    private void clearContent() {
        if (mCustomEvent != null) {
            mCustomEvent.onDestroy();
            mCustomEvent = null;
        }
        if (mContent instanceof WebView) {
            ((WebView) mContent).destroy();
        }
        mContent = null;
        // Removes the close button as well as the content.
        removeAllViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mDetached = false;
        // A deferred load takes priority. Otherwise rotation resumes and waits the current
        // banner's full cycle again, not just what was left of it.
        if (mLoadDeferred) {
            mLoadDeferred = false;
            if (mLoopRunning) {
                loadAd();
            }
        } else if (mCurrentBanner != null) {
            scheduleNext(mCurrentBanner);
        }
    }

    /**
     * Rotation waits while the view is off screen.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mDetached = true;
        // Only the pending reload is dropped. A load already in flight still delivers, and
        // loadFinished then defers it.
        mHandler.removeCallbacks(mCycleTask);
    }
}
