/*
 * Decides, once a second on the main thread, whether an ad view counts as on screen, and tells a
 * listener when that answer changes. Each tick of the repeating runnable calls inViewCheck, which
 * checks that the view is attached and that it and every View ancestor are VISIBLE. It then calls
 * updViewSizeStatus, which compares the visible area with two percentage thresholds. Crossing the
 * in threshold turns the state on, and it only turns off again below the out threshold, so the
 * state does not flicker. startInViewCheckTimer and stopInViewCheckTimer own the Handler, and a
 * non-null Handler means the loop is running.
 */
package jp.co.privonia.gnadsdk.internal.inview;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNUtil;

/**
 * 広告枠の表示判定を行う
 */
public class GNSInViewCheck {
    /**
     * IsnViewCheckerの間隔(msec)
     */
    private static final int INVIEW_CHECK_DELAY_MILLIS = 1000;
    /**
     * isViewSizeStatusをコントロールするのに%表示に合わせた係数
     */
    private static final double CONVERT_PERCENT_TO_DECIMAL = 0.01;
    /**
     * isViewSizeStatusを true にする最小サイズ
     */
    private int mInViewMinSizeProportion;
    /**
     * isViewSizeStatus を false に戻す最小サイズ
     */
    private int mOutViewMinSizeProportion;
    /**
     * InView判定の周期処理を行う Handler
     */
    private Handler mInViewCheckerHandler;

    /**
     * Used only to convert pixel sizes to dp through GNUtil.convertPxToDpInt.
     */
    private Context mContext;
    private View mAdView;
    private GNAdLogger mLog;

    /**
     * アプリ内表示(View)サイズ状態の判定結果値 表示面積の割合で判定する
     */
    private Boolean isViewSizeStatus = false;
    /**
     * Viewにおいて表示率 (viewAbleWidth * viewAbleHeight) / (viewWidth * viewHeight)
     */
    private float viewAbleRatio = 0.0f;

    /**
     * 前回のInView判定
     */
    private Boolean mPreviousIsInVieweFlg = false;
    /**
     * 最初のInView判定フラグ
     */
    private Boolean mFirstCheckFlg = true;

    /**
     * InView判定処理のデバッグ用ログを出力するフラグ
     */
    private final Boolean INVIEW_DEBUG_MODE = false;
    /**
     * Tag passed with every message to the logger.
     */
    private String TAG = "GNSInViewCheck";
    /**
     * InView判定のresultを返す
     */
    private GNSInViewCheckListener mGNInViewCheckListener = null;
    /**
     * ViewがScreen内に収まっているかチェック用
     */
    private final Runnable mInViewCheckerRunnable = new Runnable() {
        @Override
        public void run() {

            // Runs on the main looper, because startInViewCheckTimer builds the Handler there, so
            // reading View geometry here stays on the UI thread.
            Boolean currentIsInView = inViewCheck();
            /* isInViewが変化した場合、コールバック */
            if (mPreviousIsInVieweFlg != currentIsInView || mFirstCheckFlg) {
                // With no listener, the state is not committed and the first-check flag stays set,
                // so the same result is offered again on the next tick.
                if (mGNInViewCheckListener != null) {
                    // The result is stored only when the listener returns true. After a false
                    // return the previous value is unchanged, so the same change is reported again
                    // one second later until it is accepted.
                    if (mGNInViewCheckListener.onChangeInView(currentIsInView)) {
                        mFirstCheckFlg = false;
                        mPreviousIsInVieweFlg = currentIsInView;
                    }
                } else {
                    mLog.w(TAG, "GNSInViewCheckListener is null");
                }
            }
            // Reposts itself after each run. Nulling the Handler in stopInViewCheckTimer ends the
            // loop even if a run is already in progress.
            if (mInViewCheckerHandler != null) {
                mInViewCheckerHandler.postDelayed(this, INVIEW_CHECK_DELAY_MILLIS);
            }
        }
    };

    /**
     * 広告枠の表示判定を行う。
     *
     * @param context                 Context.
     * @param mAdView                 広告調査対象のView.
     * @param inViewMinSizeProportion isInViewをtrueとしたい最小表示割合(%)
     *                                - BannerView全体に対して設定した割合が画面内に表示されていれば、isInViewをtrueとする。
     */
    public GNSInViewCheck(final Context context, final View mAdView, GNAdLogger log, final int inViewMinSizeProportion, final float inViewDisplayRatio, Boolean isDebugBuild) {

        mContext = context;
        this.mAdView = mAdView;
        mLog = log;
        mLog.debug_i(TAG, "GNSInViewCheck inViewMinSizeProportion(Ratio)=" + inViewMinSizeProportion);

        // Turns the integer percent into a fraction, and the setters multiply it back by 100, e.g.
        // 50 → 0.5 → 50. The in setter runs first while the out threshold is still 0, and the out
        // setter then receives the same value, so both thresholds start equal and there is no
        // hysteresis until setOutViewDisplayRatio is called with a lower value.
        float displayRatio = (float) inViewMinSizeProportion / 100;
        setInViewDisplayRatio(displayRatio);
        setOutViewDisplayRatio(displayRatio);

        // Polling starts as soon as the object is built, before any listener can be set, so the
        // first ticks only log a warning.
        startInViewCheckTimer();
    }

    /**
     * 親Viewも含め表示されている状態かをチェックする
     *
     * @param view
     * @return view と全ての親Viewが View.VISIBLE なら true
     */
    private Boolean getVisibilityStatus(View view) {
        final Boolean isVisible = view.getVisibility() == View.VISIBLE;
        if(isVisible) {

            // Walks up the tree recursively and stops at the first parent that is not a View, such
            // as the window root, treating the chain as visible there. The instanceof test is also
            // false for a null parent.
            ViewParent parent = view.getParent();
            if(parent != null && parent instanceof View) {
                return getVisibilityStatus((View) parent);
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * 枠サイズをチェックする
     * ・表示状態がVISIBLE
     * ・広告枠の表示部分・非表示部分の割合
     * @return 判定結果値（Boolean）
     */
    private Boolean inViewCheck() {
        Boolean isInView = false;

        inViewDebugLog( "===================inViewCheck===================");

        // A detached or hidden view reports false without touching isViewSizeStatus, so the sticky
        // size state keeps its old value for the next attached check.
        if (mAdView.getParent() != null && mAdView.getRootView() != null && getVisibilityStatus(mAdView) ) {
            updViewSizeStatus();
            isInView = isViewSizeStatus;
        }
        inViewDebugLog( "IsViewableFlg = " + isInView);
        return isInView;
    }

    /**
     * デバッグモード時のみlogを出力する
     *
     * @param msg
     */
    private void inViewDebugLog(String msg) {
        if (INVIEW_DEBUG_MODE) {
            mLog.i(TAG, msg);
        }
    }

    /**
     * デバッグモード時か、InViewステータスが変化を検出した時にlogを出力する
     *
     * @param msg
     * @param forceLog 前回のInView判定と比較する値
     */
    private void inViewDebugLog(String msg, final Boolean forceLog) {

        // デバッグモード時
        if (INVIEW_DEBUG_MODE) {
            mLog.i(TAG, msg);

            // デバッグモード時以外で、InViewステータスの変化を検出した時にのみ
        } else if (forceLog == mPreviousIsInVieweFlg || mFirstCheckFlg) {
            // Outside debug mode this logs only when forceLog equals the last reported state or on
            // the first check. The call that passes true therefore logs only when the previous
            // report was in view, and the one that passes false only when it was out of view.
            mLog.i(TAG, msg);
        }
    }

    /**
     * View状態をupdate
     * この関数を、getRealViewAbleRatio内でも使用
     */
    private void updViewSizeStatus() {
        // Adサイズ
        int viewWidth = GNUtil.convertPxToDpInt(mAdView.getWidth(), mContext);
        int viewHeight = GNUtil.convertPxToDpInt(mAdView.getHeight(), mContext);

        inViewDebugLog( "viewWidth: " + viewWidth);
        inViewDebugLog( "viewHeight: " + viewHeight);

        // Guards the division used for viewAbleRatio. A zero-sized view is always out of view.
        if (viewWidth > 0 && viewHeight > 0) {
            Rect rect = new Rect();

            // A false result means no part of the view is on screen. viewAbleRatio then keeps its
            // previous value, as it does in the zero-size branch.
            if (mAdView.getGlobalVisibleRect(rect) == false) {
                inViewDebugLog( "isViewSizeStatus = false: getGlobalVisibleRect is false", true);
                isViewSizeStatus = false;
                return;
            }

            int globalVisibleRectTop = GNUtil.convertPxToDpInt(rect.top, mContext);
            int globalVisibleRectBottom = GNUtil.convertPxToDpInt(rect.bottom, mContext);
            int globalVisibleRectLeft = GNUtil.convertPxToDpInt(rect.left, mContext);
            int globalVisibleRectRight = GNUtil.convertPxToDpInt(rect.right, mContext);

            inViewDebugLog( "globalVisibleRectTop: " + globalVisibleRectTop);
            inViewDebugLog( "globalVisibleRectBottom: " + globalVisibleRectBottom);
            inViewDebugLog( "globalVisibleRectLeft: " + globalVisibleRectLeft);
            inViewDebugLog( "globalVisibleRectRight: " + globalVisibleRectRight);

            inViewDebugLog( "viewAbleWidth Check is true");
            // Visible area in dp² from the on-screen clipped rectangle, compared below with the
            // full dp area.
            int viewAbleSize = (globalVisibleRectBottom - globalVisibleRectTop) * (globalVisibleRectRight - globalVisibleRectLeft);
            int viewSizeMax = viewWidth * viewHeight;

            // Example for a 320×50 dp view with in=50 and out=30: the total is 16000, so it turns
            // on at 8000 or more and turns off only below 4800.
            int viewAbleMinSize = (int) (viewWidth * viewHeight * mInViewMinSizeProportion * CONVERT_PERCENT_TO_DECIMAL);
            int viewUnAbleMinSize = (int) (viewWidth * viewHeight * mOutViewMinSizeProportion * CONVERT_PERCENT_TO_DECIMAL);
            inViewDebugLog( "viewAbleSize: " + viewAbleSize);
            inViewDebugLog( "viewAbleMinSize: " + viewAbleMinSize);
            inViewDebugLog( "viewUnAbleMinSize: " + viewUnAbleMinSize);

            // Clamped so the reported ratio never exceeds 1.
            viewAbleRatio = (float) viewAbleSize / viewSizeMax;
            if (viewAbleRatio > 1) {
                viewAbleRatio = 1;
            }
            inViewDebugLog( "viewAbleRatio: " + viewAbleRatio);

            // isViewSizeStatus状態更新
            if (isViewSizeStatus == false && viewAbleSize >= viewAbleMinSize) {
                // Turning on needs at least the in threshold. Once on, a visible area of 6400 in
                // the example above stays on, and only 3200 (< 4800) turns it off.
                inViewDebugLog( "isViewSizeStatus = true", false);
                isViewSizeStatus = true;
            } else if (isViewSizeStatus == true && viewAbleSize < viewUnAbleMinSize) {
                isViewSizeStatus = false;
            }
        } else {
            inViewDebugLog( "isViewSizeStatus = false: AdSize is 0dp", true);
            isViewSizeStatus = false;
        }
    }

    /**
     * InView判定のresultを返すリスナー
     *
     * @return InView判定のresult結果
     */
    public GNSInViewCheckListener getInViewCheckListener() {
        return mGNInViewCheckListener;
    }

    /**
     * Viewにおいて表示率 (viewAbleWidth * viewAbleHeight) / (viewWidth * viewHeight)
     * を返す
     *
     * @return 表示率
     */
    public float getRealViewAbleRatio() {
        // Recomputes the size state directly, skipping the attachment and visibility checks of
        // inViewCheck. It can change isViewSizeStatus as a side effect, which the next tick then
        // uses.
        updViewSizeStatus();
        return viewAbleRatio;
    }

    /**
     * Viewのupdate時に更新されるViewにおいて表示率 (viewAbleWidth * viewAbleHeight) / (viewWidth * viewHeight)
     * を返す
     *
     * @return 表示率
     */
    public float getViewAbleRatio() {
        // Returns the value from the last size update, which may be stale if the view was
        // detached, hidden or zero-sized since.
        return viewAbleRatio;
    }

    /**
     * InView判定のresultを返すListener削除
     */
    public void removeInViewCheckListener() {
        mGNInViewCheckListener = null;
    }

    /**
     * InView判定のresultを返すListener再設定
     */
    public void setInViewCheckListener(GNSInViewCheckListener listener) {
        mGNInViewCheckListener = listener;
    }

    /**
     * InView判定サイズを真偽に再設定
     * @param inViewDisplayRatio インプレッション計測開始サイズ(%)
     */
    public void setInViewDisplayRatio(float inViewDisplayRatio) {
        mLog.debug_i(TAG, "setInViewDisplayRatio inViewDisplayRatio=" + inViewDisplayRatio);

        // 割合(0.3 など)を 100倍した値を格納(整数に切る)
        mInViewMinSizeProportion = (int) (inViewDisplayRatio * 100);
        mLog.debug_i(TAG, "setInViewDisplayRatio before mInViewMinSizeProportion(Ratio)=" + mInViewMinSizeProportion);

        // inViewDisplayRatioが0以上100以下の範囲内でなければ、デフォルト値の50にする
        if (mInViewMinSizeProportion > 100) {
            mLog.debug_w(TAG, "setInViewDisplayRatio (Out of range) 100 < mInViewMinSizeProportion(Ratio):" + mInViewMinSizeProportion + " to default:50");
            mInViewMinSizeProportion = 50;
        } else if (mInViewMinSizeProportion < 0) {
            mLog.debug_w(TAG, "setInViewDisplayRatio (Out of range) 0 > mInViewMinSizeProportion(Ratio):" + mInViewMinSizeProportion + " to default:50");
            mInViewMinSizeProportion = 50;
        }
        mLog.debug_i(TAG, "setInViewDisplayRatio mInViewMinSizeProportion(Ratio)=" + mInViewMinSizeProportion);

        // 現在の OutView サイズの閾値より高い場合は、それと同じ値に調整する。
        if (mOutViewMinSizeProportion > mInViewMinSizeProportion) {
            mLog.debug_w(TAG, "setInViewDisplayRatio (Conflict resolution) mOutViewMinSizeProportion(Ratio):" + mOutViewMinSizeProportion + " > mInViewMinSizeProportion(Ratio):" + mInViewMinSizeProportion);
            mOutViewMinSizeProportion = mInViewMinSizeProportion;
        }
    }

    /**
     * OutView判定サイズを設定
     * @param displayRatio インプレッション計測停止サイズ(%)
     */
    public void setOutViewDisplayRatio(float displayRatio) {
        mLog.debug_i(TAG, "setOutViewDisplayRatio outViewDisplayRatio=" + displayRatio);
        // 割合(0.3 など)を 100倍した値を格納(整数に切る)
        int outViewMinSize = (int) (displayRatio * 100);
        mLog.debug_i(TAG, "setOutViewDisplayRatio before outViewMinSizeProportion(Ratio)=" + outViewMinSize);

        // displayRatioが0以上100以下の範囲内でなければ、デフォルト値の50にする
        if (outViewMinSize > 100) {
            mLog.debug_w(TAG, "setOutViewDisplayRatio (Out of range) 100 < outViewMinSizeProportion(Ratio):" + outViewMinSize + " to default:50");
            outViewMinSize = 50;
        } else if (outViewMinSize < 0) {
            mLog.debug_w(TAG, "setOutViewDisplayRatio (Out of range) 0 > outViewMinSizeProportion(Ratio):" + outViewMinSize + " to default:50");
            outViewMinSize = 50;
        }

        // 現在の InView サイズの閾値より大きい場合は、InView サイズの閾値と同じ値に調整する。
        if (outViewMinSize > mInViewMinSizeProportion) {
            mLog.debug_w(TAG, "setOutViewDisplayRatio (Conflict resolution) outViewMinSizeProportion(Ratio):" + outViewMinSize + " > InViewMinSizeProportion(Ratio):" + mInViewMinSizeProportion);
            mOutViewMinSizeProportion = mInViewMinSizeProportion;
        } else {
            mOutViewMinSizeProportion = outViewMinSize;
        }
        mLog.debug_i(TAG, "setOutViewDisplayRatio mOutViewMinSizeProportion(Ratio)=" + mOutViewMinSizeProportion);
    }

    /**
     * 表示判定を開始
     */
    public void startInViewCheckTimer() {
        // Calling this again while the loop runs does nothing. A restart sets the first-check flag
        // so the listener gets the current state even if it matches the last one.
        if (mInViewCheckerHandler == null) {
            mLog.i(TAG, "startInViewCheckTimer");
            mFirstCheckFlg = true;
            mInViewCheckerHandler = new Handler(Looper.getMainLooper());
            mInViewCheckerHandler.post(mInViewCheckerRunnable);
        }
    }

    /**
     * 表示判定を終了
     */
    public void stopInViewCheckTimer() {
        if (mInViewCheckerHandler != null) {
            // Drops any pending tick before the Handler reference is released.
            mInViewCheckerHandler.removeCallbacks(mInViewCheckerRunnable);
            mInViewCheckerHandler = null;
            // If the last committed state was in view, listeners receive a final false so they do
            // not stay in view. Its return value is ignored here, and the stored state is reset to
            // false whether or not a listener existed.
            if (mPreviousIsInVieweFlg) {
                if (mGNInViewCheckListener != null) {
                    mLog.i(TAG, "stopInViewCheckTimer: isInView = false");
                    mGNInViewCheckListener.onChangeInView(false);
                } else {
                    mLog.w(TAG, "stopInViewCheckTimer: GNSInViewCheckListener is null");
                }
                mPreviousIsInVieweFlg = false;
            } else {
                mLog.i(TAG, "stopInViewCheckTimer");
            }
        }
    }
}
