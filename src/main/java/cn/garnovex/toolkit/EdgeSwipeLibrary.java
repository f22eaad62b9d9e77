/*
 * Detects swipes that begin near a screen edge on the game's GLSurfaceView and reports each
 * direction to native code. initData must run first: it stores the activity, converts the 50 dp
 * threshold to pixels and attaches a touch listener to the first GLSurfaceView found under the
 * content view. From then on, every touch event goes through handleEdgeSwipe. That method records
 * the start point on ACTION_DOWN and runs four direction checks on each ACTION_MOVE. Per-direction
 * flags, cleared on down, up and cancel, let each direction fire at most once per gesture, and
 * each hit is posted with runOnGLThread to a native callback.
 */
package cn.garnovex.toolkit;

import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.DordaLio.garnovex.AppActivity;

public class EdgeSwipeLibrary {
    private static final String TAG = "EdgeSwipe";
    // 触发一次滑动最小距离，单位dp
    private static final int MIN_SWIPE_DISTANCE_DP = 50;
    // 边缘触控区域比例
    private static final float EDGE_RATIO = 0.1f;
    /**
     * Set only by initData; it stays null if no GLSurfaceView exists, and then no listener is
     * attached and no swipe is ever reported.
     */
    private static GLSurfaceView mGLSurfaceView;
    /**
     * MIN_SWIPE_DISTANCE_DP converted at the activity's display density; each check compares a
     * signed delta against it.
     */
    private static int minSwipeDistancePx;
    public static boolean mDebugIsPlayPassOpen = false;
    private static AppActivity mAppActivity;
    /**
     * Coordinates of the ACTION_DOWN that began the current gesture; every move check measures its
     * deltas from here and tests whether this point lay in its edge band.
     */
    private static float mStartX;
    private static float mStartY;
    /**
     * Each flag turns true after its direction fires, so later moves in the same gesture don't
     * post the native callback again; resetSwipeHintFlag clears all four.
     */
    private static boolean mIsShowedHintTopToBottom = false;
    private static boolean mIsShowedHintBottomToTop = false; //true 提示失效，false提示生效
    private static boolean mIsShowedHintLeftToRight = false;
    private static boolean mIsShowedHintRightToLeft = false;

    /**
     * Implemented natively; in this class each is invoked only from a runnable that the matching
     * check posts with runOnGLThread.
     */
    public static native void onEdgeSwipeRightToLeft();
    public static native void onEdgeSwipeTopToBottom();
    public static native void onEdgeSwipeBottomToTop();
    public static native void onEdgeSwipeLeftToRight();

    public static void initData(AppActivity activity) {
        FenvoTorLog.d(TAG, "initData");
        // The activity must be stored before dp2px runs, because dp2px reads its display density.
        mAppActivity = activity;
        minSwipeDistancePx = dp2px(MIN_SWIPE_DISTANCE_DP);
        FenvoTorLog.d(TAG, "initData minSwipeDistancePx=" + minSwipeDistancePx);
        //cocos的GLSurfaceView
        ViewGroup root = (ViewGroup) mAppActivity.findViewById(android.R.id.content);
        // A null result casts without error and skips the listener below.
        mGLSurfaceView = (GLSurfaceView) findGLSurfaceView(root);
        if (mGLSurfaceView != null) {
            // A view holds a single OnTouchListener, so this replaces any listener already set on
            // the GLSurfaceView.
            mGLSurfaceView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return onGLSurfaceViewTouch(event);
                }
            });
        }
    }

    static boolean onGLSurfaceViewTouch(MotionEvent event) {
        return handleEdgeSwipe(event);
    }

    // 递归查找 GLSurfaceView
    private static View findGLSurfaceView(ViewGroup parent) {
        // Depth-first in child order: a direct GLSurfaceView child wins; otherwise each ViewGroup
        // child is searched fully before the next sibling, and the first match in that order is
        // returned.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof GLSurfaceView) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View found = findGLSurfaceView((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        // Logged at every level of the recursion that finds nothing, not just by the top call.
        FenvoTorLog.d(TAG, "GLSurfaceView not found");
        return null;
    }

    /**
     * 判断滑动方向并处理边缘滑动逻辑
     * @return true 表示消费事件，false 表示继续传递
     */
    private static boolean handleEdgeSwipe(MotionEvent event) {
        // screenWidth and edgeMinX here only feed the ACTION_DOWN log line; the checks compute
        // their own bounds from the display metrics.
        int screenWidth = mAppActivity.getResources().getDisplayMetrics().widthPixels;
        float edgeMinX = screenWidth * (1f - EDGE_RATIO);
        // getAction() is compared unmasked, so secondary-pointer actions match no case and fall
        // through to return false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartX = event.getX();
                mStartY = event.getY();
                // A new gesture clears the once-per-gesture flags so every direction can fire
                // again.
                resetSwipeHintFlag();
                FenvoTorLog.d(TAG, "handleEdgeSwipe motion ACTION_DOWN screenWidth=" + screenWidth
                    + ",edgeMinX=" + edgeMinX + ",mStartX=" + mStartX + ",mStartY=" + mStartY);
                return false;
            case MotionEvent.ACTION_MOVE:
                // A single event can match at most one check: the vertical checks need abs(deltaX)
                // < abs(deltaY) and the horizontal ones need the reverse, and each pair needs
                // opposite delta signs.
                checkSwipeTopToBottom(event);
                checkSwipeBottomToTop(event);
                checkSwipeLeftToRight(event);
                checkSwipeRightToLeft(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing here as well as on ACTION_DOWN leaves no direction blocked between
                // gestures.
                resetSwipeHintFlag();
                break;
        }
        // The event is never consumed, so the GLSurfaceView's own touch handling still receives
        // every event.
        return false;
    }

    // 判断是否是从上向下滑动
    private static void checkSwipeTopToBottom(MotionEvent event) {
        // Example: heightPixels 2400 gives edgeMaxY 240. With a 150 px threshold, a down at y=100
        // that moves to y=300 with deltaX 40 passes all three tests and fires once.
        float screenHeight = mAppActivity.getResources().getDisplayMetrics().heightPixels;
        float edgeMaxY = screenHeight * (EDGE_RATIO);
        if (!mIsShowedHintTopToBottom) {
            float currentX = event.getX();
            float currentY = event.getY();
            float deltaX = currentX - mStartX;
            float deltaY = currentY - mStartY;
            if (mStartY <= edgeMaxY && deltaY >= minSwipeDistancePx && Math.abs(deltaX) < Math.abs(deltaY)) {
                if(mAppActivity != null) {
                    mAppActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            onEdgeSwipeTopToBottom();
                        }
                    });
                }
                mIsShowedHintTopToBottom = true;
                FenvoTorLog.d(TAG, "checkSwipeTopToBottom hint show");
            }
        }
    }

    // 判断是否是从下向上滑动
    private static void checkSwipeBottomToTop(MotionEvent event) {
        float screenHeight = mAppActivity.getResources().getDisplayMetrics().heightPixels;
        // Here edgeMaxY is the lower band's upper edge: with heightPixels 2400 it is 2160. The
        // finger must start at or below it and move up by at least minSwipeDistancePx, which makes
        // deltaY negative.
        float edgeMaxY = screenHeight * (1f-EDGE_RATIO);
        if (!mIsShowedHintBottomToTop) {
            float currentX = event.getX();
            float currentY = event.getY();
            float deltaX = currentX - mStartX;
            float deltaY = currentY - mStartY;
            if (mStartY >= edgeMaxY && deltaY <= -minSwipeDistancePx && Math.abs(deltaX) < Math.abs(deltaY)) {
                if(mAppActivity != null) {
                    mAppActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            onEdgeSwipeBottomToTop();
                        }
                    });
                }
                mIsShowedHintBottomToTop = true;
                FenvoTorLog.d(TAG, "checkSwipeBottomToTop hint show");
            }
        }
    }

    // 判断是否是从左向右滑动
    private static void checkSwipeLeftToRight(MotionEvent event) {
        float screenWidth = mAppActivity.getResources().getDisplayMetrics().widthPixels;
        // The left band is x up to 10% of widthPixels, for example 108 on a 1080 px wide screen;
        // the horizontal move must exceed the vertical one.
        float edgeMaxX= screenWidth * (EDGE_RATIO);
        if (!mIsShowedHintLeftToRight) {
            float currentX = event.getX();
            float currentY = event.getY();
            float deltaX = currentX - mStartX;
            float deltaY = currentY - mStartY;
            if (mStartX <= edgeMaxX && deltaX >= minSwipeDistancePx && Math.abs(deltaY) < Math.abs(deltaX)) {
                if (mAppActivity != null) {
                    mAppActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            onEdgeSwipeLeftToRight();
                        }
                    });
                }
                mIsShowedHintLeftToRight = true;
                FenvoTorLog.d(TAG, "checkSwipeLeftToRight hint show");
            }
        }
    }

    private static void checkSwipeRightToLeft(MotionEvent event) {
        // Android 13 及以上不处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        float screenWidth = mAppActivity.getResources().getDisplayMetrics().widthPixels;
        float edgeMinX = screenWidth * (1f-EDGE_RATIO);
        if (!mIsShowedHintRightToLeft) {
            float edgeStartX = edgeMinX;
            float currentX = event.getX();
            float currentY = event.getY();
            // rightEdgeMinX is 80% of the width, and a move whose current x is still right of it
            // is ignored before the delta test. Example on a 1080 px screen with a 150 px
            // threshold: a start at x=1000 (at least edgeMinX 972) fires once the finger reaches x
            // of 850 or less, which also keeps x at or below 864.
            float rightEdgeMinX = screenWidth * (EDGE_RATIO+0.7f);
            if (currentX > rightEdgeMinX) {
                FenvoTorLog.d(TAG, "checkSwipeRightToLeft move currentX(" + currentX+")>rightEdgeMinX(" + rightEdgeMinX + ")");
                return;
            }
            float deltaX = currentX - mStartX;
            float deltaY = currentY - mStartY;
            if (mStartX >= edgeStartX && deltaX <= -minSwipeDistancePx && Math.abs(deltaY) < Math.abs(deltaX)) {
                // 从右到左滑动
                if(mAppActivity != null) {
                    mAppActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            onEdgeSwipeRightToLeft();
                        }
                    });
                }
                mIsShowedHintRightToLeft = true;
                FenvoTorLog.d(TAG, "checkSwipeRightToLeft hint show");
            }
        }
    }

    private static void resetSwipeHintFlag() {
        mIsShowedHintTopToBottom = false;
        mIsShowedHintBottomToTop = false;
        mIsShowedHintLeftToRight = false;
        mIsShowedHintRightToLeft = false;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncation: 50 dp at density 2.75 gives
     * 137.5 + 0.5 = 138 px, and at density 3.0 gives 150.5, truncated to 150.
     */
    private static int dp2px(int dp) {
        float scale = mAppActivity.getResources().getDisplayMetrics().density;
        return (int)(dp * scale + 0.5f);
    }
}
