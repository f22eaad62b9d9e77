/*
 * Loads one adaptive inline banner as a waterfall entry and shows it as a modal overlay with a
 * countdown and a delayed return button. setup stores the activity, target frame and listener, and
 * requestAd builds an AdView or AdManagerAdView on the UI thread and reports the first load or
 * failure to the listener. doShowAd hands off to InlineBannerInflater and MaskLayerSetup, which
 * reach this object's private state through the static accessors at the end and then run the show
 * step. When the countdown ends the return button appears, and a click on it destroys the views
 * and reports the dismissal.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.GameTimerMgr;
import com.fenvotor.game.sdklibrary.tools.ResourceIds;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;

public class InlineBannerAd extends AdmobWaterfallAdBaseItem
{
    private Activity mAppActivity									= null;
    private FrameLayout mFrameTarget								= null;
    private FrameLayout mBaseMaskLayout								= null;
	private TextView mNativeCountdownText							= null;
	private Button mNativeReturnButton								= null;
    private Button mMaskButton										= null;
	private FrameLayout mNativeReturnParent							= null;
	private ImageView mNativeReturnButtonBg							= null;

	/**
	 * Set true only when the close timer fires and shows the return button. The button's click
	 * handler ignores clicks while it is false, and each show resets it to false.
	 */
	private boolean mIsReturnNative 								= false;

	/**
	 * Time of the latest request in epoch milliseconds, used to work out how long the load or
	 * failure took.
	 */
	private long mLastLoadAdTime 									= 0;

	private String TAG 												= "WaterfallAdIB";
	private String TraceKey 										= "req_water_fall_ad";
	
	private AdmobWaterfallAdListener mListener                      = null;
	private FrameLayout mContentView 								= null;
	/**
	 * Banner view created by each request. It stays hidden until MaskLayerSetup moves it into the
	 * overlay, and destroy clears it, after which a show attempt reports failure.
	 */
	private BaseAdView mLoadAdView 									= null;
	private boolean mUseAdManagerRequest 							= false;

	private boolean mIsLoaded										= false;

	/**
	 * Points at this object, so the listener callbacks and error fields written from inner classes
	 * all refer to the same waterfall item.
	 */
	private AdmobWaterfallAdBaseItem mAdItem						= null;

	//倒计时相关
	private ScheduledFuture<?> mCountdownTimer            			= null;
	/**
	 * Remaining display time in milliseconds. Each tick overwrites it, so a countdown stopped in
	 * onPause resumes in onResume from where it stopped, for example 9000 rather than 15000.
	 */
	private long mLeftDisplayTime        							= 15000;

	//显示关闭按钮计时器
	private ScheduledFuture<?> mShowCloseTimer            			= null;

	/**
	 * Ensures that only the first load or failure callback for this view is reported. Later
	 * callbacks on the same view are logged and ignored.
	 */
	private boolean mFirstRequestFinish								= false;


	//获取屏幕宽度，单位dp
	public int getScreenWidthDp()
	{
		// The result is in whole dp, truncated: a 1080 px wide window at density 2.75 gives 392
		// dp, which becomes the width of the adaptive banner size.
		DisplayMetrics displayMetrics = mAppActivity.getResources().getDisplayMetrics();
		int screenWidthPx = displayMetrics.widthPixels;

		int screenWidthDp;
		// On API 30 and later the width comes from the current window bounds instead of the
		// display metrics, so it follows the window's size. Density still comes from the display
		// metrics.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// API 30+ 使用新 API
			WindowMetrics windowMetrics = mAppActivity.getWindowManager().getCurrentWindowMetrics();
			android.graphics.Rect bounds = windowMetrics.getBounds();
			screenWidthPx = bounds.width();
			screenWidthDp = (int)(screenWidthPx / displayMetrics.density);
		} else {
			// 旧版本 API
			screenWidthDp = (int)(screenWidthPx / displayMetrics.density);
		}
		return screenWidthDp;
	}

	/**
	 * requestAd and doShowAd return without doing anything while the activity is null, so this
	 * must run first.
	 */
	public void setup(Activity activity, boolean isGuaranteeAd, int index, float priority, String adsUnitId, FrameLayout frameTarget, AdmobWaterfallAdListener l, long concurrencyIndex, int curRound, boolean useAdManagerRequest) {
        mAppActivity 										= activity;
        mIsGuaranteeAd										= isGuaranteeAd;
        mIndex                              				= index;
        mPriority                           				= priority;
        mAdUnitId												= adsUnitId;
        mFrameTarget												= frameTarget;
        mListener                                           = l;
        mConcurrencyIndex 									= concurrencyIndex;
        mCurRound 											= curRound;
        mUseAdManagerRequest 								= useAdManagerRequest;
		mAdType 											= "inlineBannerAd";
		mAdItem												= this;
	}

	@Override
	public void requestAd() {
		if (mAppActivity == null)
		{
			return;
		}

		ToolsLogUtils.i(TAG, "requestAd");
		impRequestInlineBannerAd();
	}

	//显示
	@Override
	public void doShowAd(String revenueValueList)
	{
		if (mAppActivity == null)
		{
			return;
		}

		ToolsLogUtils.i(TAG, "doShowAd revenueValueList=" + revenueValueList);

		showInlineBanner(revenueValueList);
	}
	
	@Override
	public boolean isAdLoaded()
	{
		return mIsLoaded;
	}

	/**
	 * Pausing only stops the countdown; the remaining time stays in mLeftDisplayTime for onResume.
	 */
	@Override
	public void onPause()
	{
		endCountdown();
	}

	@Override
	public void onResume()
	{
		startCountdown();
	}

	/**
	 * Stops both timers, detaches the listeners, removes the overlay from the target frame and
	 * destroys the ad view. When no ad view exists only the timers are cancelled, so a second call
	 * does nothing more.
	 */
	@Override
	public void destroy()
	{
		endCountdown();
		endShowCloseTimer();
		if (mLoadAdView != null)
		{
			mLoadAdView.setAdListener(null);
			mLoadAdView.setOnPaidEventListener(null);
			mFrameTarget.removeView(mBaseMaskLayout);
			mBaseMaskLayout = null;

			mLoadAdView.destroy();
			mLoadAdView = null;

			mContentView = null;
		}
	}

	private void startCountdown()
	{
		// Cancels any running countdown first, so a resume or a repeated show never leaves two
		// countdowns writing the same text.
		endCountdown();

		mCountdownTimer = GameTimerMgr.addCountDownTask(0, mLeftDisplayTime, 1000, new GameTimerMgr.OnCountDownTickListener(){
			@Override
			public void onTick(long millisUntilFinished)
			{
				TextView nativeCountdownText = getNativeCountdownText(InlineBannerAd.this);

				if (nativeCountdownText != null)
				{
					// Shows whole seconds, truncated: 9400 ms left displays "9s".
					nativeCountdownText.setText((millisUntilFinished / 1000) + "s");
				}

				mLeftDisplayTime = millisUntilFinished;

			}
			@Override
			public void onFinish()
			{
				TextView nativeCountdownText = getNativeCountdownText(InlineBannerAd.this);
				if (nativeCountdownText != null)
				{
					nativeCountdownText.setVisibility(View.GONE);
				}

				// Once the display time has run out, the return button is shown with no further
				// delay.
				scheduleShowClose(InlineBannerAd.this, 0);
			}
		}, TAG);
	}

	private void endCountdown()
	{
		ToolsLogUtils.d(TAG, "endCountdown");

		GameTimerMgr.cancelTimer(mCountdownTimer);

	}

	private void startShowCloseTimer(int second)
	{
		ToolsLogUtils.i(TAG, "startShowCloseTimer delay=" + second);

		// Cancels any pending close timer so that only one can fire.
		endShowCloseTimer();

		mShowCloseTimer = GameTimerMgr.addOneTimeTask(() -> {
			endShowCloseTimer();
			// The timer task is moved onto the UI thread because it changes view visibility.
			mAppActivity.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					try
					{
						ToolsLogUtils.i(TAG, "startShowCloseTimer show close button");

						View nativeReturnButton = getNativeReturnButton(InlineBannerAd.this);
						ImageView nativeReturnButtonBg = getNativeReturnButtonBg(InlineBannerAd.this);

						ToolsLogUtils.i(TAG, "startShowCloseTimer show close button nativeReturnButtonBg=" + nativeReturnButtonBg);

						if (nativeReturnButton != null)
						{
							nativeReturnButton.setVisibility(View.VISIBLE);
						}

						if (nativeReturnButtonBg != null)
						{
							nativeReturnButtonBg.setVisibility(View.VISIBLE);
						}

						// Only after this does a click on the return button dismiss the banner.
						setReturnNative(InlineBannerAd.this, true);

					}
					catch (Exception e)
					{
						e.printStackTrace();
						ToolsLogUtils.e(TAG, "startShowCloseTimer exec ex=" + e.getMessage());
					}
				}
			});
		}, second, TAG);
	}

	private void endShowCloseTimer()
	{
		ToolsLogUtils.d(TAG, "endShowCloseTimer");

		GameTimerMgr.cancelTimer(mShowCloseTimer);

	}

	@Override
	public boolean isInlineBannerAd(){
		return true;
	}

	@Override
	public boolean isGam(){
		return mUseAdManagerRequest;
	}

	//在有界面线程中运行
	private void impRequestInlineBannerAd(){
		if (mAppActivity == null)
		{
			return;
		}

		ToolsLogUtils.i(TAG, "impRequestInlineBannerAd");

		// Views are created on the UI thread, so the whole request runs inside runOnUiThread.
		mAppActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Firebase Performance trace timing the request. It is stopped with state
					// success or fail in whichever callback is reported first.
					Trace trace = FirebasePerformance.getInstance().newTrace(TraceKey);
					trace.start();
					trace.putAttribute("type", "inline banner");
					trace.putAttribute("index", Integer.toString(mIndex));

					String curAdsUnitID = mAdUnitId;
					if (mIsGuaranteeAd)
					{
						ToolsLogUtils.i(TAG, "index=" + mIndex + ", curAdsUnitID=" + curAdsUnitID + ", 兜底");
					}
					else
					{
						ToolsLogUtils.i(TAG, "index=" + mIndex + ", curAdsUnitID=" + curAdsUnitID);
					}

					// Also stored as the item's start time. Both callbacks subtract it from the
					// current time; for example, a load 2350 ms later logs Time=2.35.
					mLastLoadAdTime = new Date().getTime();
					mStartTime = mLastLoadAdTime;

					ToolsLogUtils.i(TAG, "impRequestBannerAd requestSource=" + (mUseAdManagerRequest?"GAM":"AdMob"));

					// The request source chosen in setup decides both the view class and, further
					// down, the request class, so GAM units get an AdManagerAdView with an
					// AdManagerAdRequest.
					mLoadAdView = mUseAdManagerRequest?new AdManagerAdView(mAppActivity):new AdView(mAppActivity);
					// Keeps focus from passing to the ad's child views.
					mLoadAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
					mLoadAdView.setAdUnitId(curAdsUnitID);

					// An inline adaptive banner size for the current orientation, fitted to the
					// full screen width in dp.
					AdSize adSize = AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(mAppActivity, getScreenWidthDp());
					mLoadAdView.setAdSize(adSize);

					// Kept hidden until MaskLayerSetup places it in the overlay and makes it
					// visible.
					mLoadAdView.setVisibility(View.GONE);
					mLoadAdView.setOnPaidEventListener(new OnPaidEventListener() {
						@Override
						public void onPaidEvent(AdValue adValue) {
							ToolsLogUtils.i(TAG, "inline banner onPaidEvent");

							// Revenue is tagged as reward or full depending on how the item is
							// being shown, and carries the revenue list stored by the latest
							// showInlineBanner call.
							String adType = getAdItem(InlineBannerAd.this).IsShowAsRewardAd() ? "reward" : "full";
							String adUnitId = getLoadAdView(InlineBannerAd.this).getAdUnitId();

							ResponseInfo responseInfo = getLoadAdView(InlineBannerAd.this).getResponseInfo();

							AdmobAdMgr.onMyPaidEvent(adValue, "inline", adType, adUnitId, responseInfo, mRevenueValueList, mUseAdManagerRequest);
						}
					});
					mLoadAdView.setAdListener(new AdListener() {
						@Override
						public void onAdClicked() {
							super.onAdClicked();
							ToolsLogUtils.i(TAG, "InlineBanner onAdClicked");

							mAppActivity.runOnUiThread(new Runnable() {
								public void run() {
									mListener.onAdClick(mAdItem);
								}
							});


						}

						@Override
						public void onAdClosed() {
							super.onAdClosed();
						}

						@Override
						public void onAdLoaded() {
							ToolsLogUtils.i(TAG, "Inline Banner onAdLoaded !");

							ToolsLogUtils.i(TAG, "loaded index=" + mIndex);

							if (mFirstRequestFinish) {
								ToolsLogUtils.i(TAG, "Inline Banner onAdLoaded! has request, return");

								return;
							}

							mFirstRequestFinish = true;

							long now = (new Date()).getTime();
							long elapsedTime = now - mLastLoadAdTime;

							ToolsLogUtils.i(TAG, "Inline Banner onAdLoaded !! index=" + mIndex + " Time=" + ((float) elapsedTime / 1000f));

							trace.putAttribute("state", "success");
							trace.stop();

							// Marks the item loaded so that isAdLoaded reports true to the
							// waterfall.
							mIsLoaded = true;

							mHasResponse = true;
							mLoadedTime = (new Date()).getTime();

							// The result fields and the listener call are posted to the UI thread
							// together, so the listener reads fields that are already set.
							mAppActivity.runOnUiThread(new Runnable() {
								public void run() {
									mAdItem.mResultType = ResultType.RESULT_LOADED;
									mAdItem.mLoadAdError = null;
									mListener.onAdLoaded(mAdItem, elapsedTime);
								}
							});
						}

						@Override
						public void onAdFailedToLoad(LoadAdError adError) {
							if (mFirstRequestFinish) {
								ToolsLogUtils.i(TAG, "Inline Banner onAdFailedToLoad! has request, return");

								return;
							}

							mFirstRequestFinish = true;

							String reason = "";
							// Known error codes map to a readable reason, which is stored as the
							// item's error code; any other code gets a fixed placeholder.
							switch (adError.getCode()) {
								case AdRequest.ERROR_CODE_INTERNAL_ERROR: {
									reason = "Internal error";
									break;
								}
								case AdRequest.ERROR_CODE_INVALID_REQUEST: {
									reason = "Invalid request";
									break;
								}
								case AdRequest.ERROR_CODE_NETWORK_ERROR: {
									reason = "Network Error";
									break;
								}
								case AdRequest.ERROR_CODE_NO_FILL: {
									reason = "No fill";
									break;
								}
								default: {
									reason = "??????";
									break;
								}
							}

							long now = (new Date()).getTime();
							long elapsedTime = now - mLastLoadAdTime;

							ToolsLogUtils.e(TAG, "Inline Banner onAdFailedToLoad->reason:" + reason + " index=" + mIndex + " Time=" + ((float) elapsedTime / 1000f)
									+ ", requestSource=" + (mUseAdManagerRequest?"GAM":"AdMob") + ", adSize=" + adSize + ", error=" + adError);

							trace.putAttribute("state", "fail");
							trace.stop();

							//失败
							mAdItem.mErrCode = reason;
							mAdItem.mErrMsg = adError.getMessage();

							mHasResponse = true;

							mAppActivity.runOnUiThread(new Runnable() {
								public void run() {
									mAdItem.mResultType = ResultType.RESULT_LOAD_ERROR;
									mAdItem.mLoadAdError = adError;
									mListener.onAdLoadError(adError, mAdItem, elapsedTime);
								}
							});
						}

						@Override
						public void onAdOpened() {
							super.onAdOpened();
						}
					});

					AdRequest request = mUseAdManagerRequest?new AdManagerAdRequest.Builder().build():new AdRequest.Builder().build();

					mLoadAdView.loadAd(request);

					// Posted after loadAd has been issued, so the listener hears of the request
					// after it has started.
					mAppActivity.runOnUiThread(new Runnable() {
						public void run() {
							mListener.onAdRequest(mAdItem);
						}
					});
				}
				catch (Exception e)
				{
					// Any exception while building or loading the view is reported as a try-load
					// error rather than a load error, with no LoadAdError attached.
					ToolsLogUtils.i(TAG, "impRequestInlineBannerAd run exception e="+e.getMessage());
					e.printStackTrace();

					mAdItem.mErrCode = "try load fail inline";
					mAdItem.mErrMsg = e.getMessage();

					mHasResponse = true;

					mAppActivity.runOnUiThread(new Runnable() {
						public void run() {
							mAdItem.mResultType = ResultType.RESULT_TRY_LOAD_ERROR;
							mAdItem.mLoadAdError = null;
							mListener.onAdTryLoadError(mAdItem);
						}
					});

				}
			}
		});
	}

	/**
	 * On the UI thread, removes the views through destroy, then marks the show completed before
	 * telling the listener the ad was dismissed.
	 */
	public void dismissInlineBanner() {
		if (mAppActivity != null)
		{
			mAppActivity.runOnUiThread(new Runnable() {
				public void run() {

					ToolsLogUtils.i(TAG, "hide inlineBanner view!");

					destroy();

					mHasShowCompleted = true;

					mListener.onAdDismiss(mAdItem);
				}
			});
		}
	}

	public void showInlineBanner(String revenueValueList)
	{
		if (mAppActivity == null){
			return;
		}

		// Kept for the paid-event callback, which reports revenue with this list.
		this.mRevenueValueList = revenueValueList;

		// The layout is inflated on a new thread and the overlay is built on the UI thread. This
		// runnable runs last, either after the ad view is in the overlay or after a failed build
		// has destroyed it.
		initInlineBannerView(new Runnable() {
			public void run() {
				mHasShowed = true;
				// A null view here means no view was ever created or destroy has already run,
				// including after a failed overlay build.
				if (getLoadAdView(InlineBannerAd.this) != null)
				{
					try
					{
						ToolsLogUtils.i(TAG, "doShowInlineBannerAd! hasShowed=" + hasShowed());

						mListener.onAdShow(getAdItem(InlineBannerAd.this));

						// Each show starts with the return button disabled and restarts the
						// countdown from mLeftDisplayTime, which is 15000 ms on the first show.
						setReturnNative(InlineBannerAd.this, false);

						restartCountdown(InlineBannerAd.this);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						ToolsLogUtils.i(TAG, "doShowInlineBannerAd show exception e=" + e.getMessage());

						mAdItem.mErrCode = "";
						mAdItem.mErrMsg = e.getMessage();

						mAppActivity.runOnUiThread(new Runnable() {
							public void run() {
								mHasShowCompleted = true;

								mListener.onAdTryShowFail(mAdItem);
							}
						});
					}
				}
				else
				{
					ToolsLogUtils.i(TAG, "doShowInlineBannerAd Fail!");

					mAdItem.mErrCode = "";
					mAdItem.mErrMsg = "no ad";

					mAppActivity.runOnUiThread(new Runnable() {
						public void run() {
							mHasShowCompleted = true;

							mListener.onAdTryShowFail(mAdItem);
						}
					});
				}
			}
		});
	}

	/**
	 * Runs InlineBannerInflater on a new background thread, which then hands off to the UI thread.
	 */
	private void initInlineBannerView(Runnable runnable){
		new Thread(new InlineBannerInflater(this, runnable)).start();
	}

	/**
	 * The static accessors below give InlineBannerInflater, MaskLayerSetup and MaskTouchBlocker
	 * access to this object's fields and methods; the private ones are used only inside this
	 * class.
	 */
	private static Button getNativeReturnButton
	(InlineBannerAd ad){
		return ad.mNativeReturnButton;
	}

	private static ImageView getNativeReturnButtonBg
	(InlineBannerAd ad){
		return ad.mNativeReturnButtonBg;
	}

	private void initCountdownUI(){
		// Finds the countdown text and return button views in the inflated layout. The countdown
		// and close timers check each of them for null before using it.
		mNativeCountdownText = mContentView.findViewById(ResourceIds.id.ad_countdown);

		mNativeReturnParent = mContentView.findViewById(ResourceIds.id.return_button_parent);

		mNativeReturnButtonBg = mContentView.findViewById(ResourceIds.id.return_button_bg);
		if (mNativeReturnButtonBg != null) {
			mNativeReturnButtonBg.setVisibility(View.GONE);
		}

		mNativeReturnButton = mContentView.findViewById(ResourceIds.id.returnButton);
		if (mNativeReturnButton != null) {
			// The button starts hidden, and only the close timer makes it visible.
			mNativeReturnButton.setVisibility(View.GONE);
			mNativeReturnButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//未达规定的展示时间
					if (!isReturnNative(InlineBannerAd.this)) {
						return;
					}

					ToolsLogUtils.i(TAG, "return button onClick");

					dismissInlineBanner();
				}
			});

			ViewGroup.MarginLayoutParams parentParams = (ViewGroup.MarginLayoutParams) mNativeReturnParent.getLayoutParams();
			ViewGroup.MarginLayoutParams buttonParams = (ViewGroup.MarginLayoutParams) mNativeReturnButton.getLayoutParams();
			ViewGroup.MarginLayoutParams buttonBgParams = (ViewGroup.MarginLayoutParams) mNativeReturnButtonBg.getLayoutParams();

			// The width from the layout is scaled by the native close size / 32. A size of 32 keeps
			// it unchanged, and 64 doubles it. The parent, button and background are all made that
			// same square size.
			int size = (int) (AdmobWaterfallContainer.getNativeAdCloseSize() / 32.0f * buttonParams.width);
			parentParams.width = size;
			parentParams.height = size;

			buttonParams.width = size;
			buttonParams.height = size;

			buttonBgParams.width = size;
			buttonBgParams.height = size;

			mNativeReturnParent.setLayoutParams(parentParams);
			mNativeReturnButton.setLayoutParams(buttonParams);
			mNativeReturnButtonBg.setLayoutParams(buttonBgParams);

		}
	}
	private static boolean isReturnNative
	(InlineBannerAd ad){
		return ad.mIsReturnNative;

	}
	private static void restartCountdown
	(InlineBannerAd ad){
		ad.startCountdown();
	}
	private static void scheduleShowClose
	(InlineBannerAd ad, int delay){
		ad.startShowCloseTimer(delay);
	}
	static void setupCountdownUI
	(InlineBannerAd ad){
		ad.initCountdownUI();
	}
	static String getTag
	(InlineBannerAd ad){
		return ad.TAG;
	}
	private static AdmobWaterfallAdBaseItem getAdItem
	(InlineBannerAd ad){
		return ad.mAdItem;
	}
	static Activity getAppActivity
	(InlineBannerAd ad){
		return ad.mAppActivity;
	}
	static FrameLayout getBaseMaskLayout
	(InlineBannerAd ad){
		return ad.mBaseMaskLayout;
	}
	static FrameLayout getContentView
	(InlineBannerAd ad){
		return ad.mContentView;
	}
	static FrameLayout getFrameTarget
	(InlineBannerAd ad){
		return ad.mFrameTarget;
	}
	static BaseAdView getLoadAdView
	(InlineBannerAd ad){
		return ad.mLoadAdView;
	}
	private static TextView getNativeCountdownText
	(InlineBannerAd ad){
		return ad.mNativeCountdownText;
	}
	static void setBaseMaskLayout
	(InlineBannerAd ad, FrameLayout frameLayout){
		ad.mBaseMaskLayout = frameLayout;
	}
	static void setContentView
	(InlineBannerAd ad, FrameLayout frameLayout){
		ad.mContentView = frameLayout;
	}
	static void setIsLoaded
	(InlineBannerAd ad, boolean isLoaded){
		ad.mIsLoaded = isLoaded;
	}
	private static void setReturnNative
	(InlineBannerAd ad, boolean returnNative){
		ad.mIsReturnNative = returnNative;
	}
}
