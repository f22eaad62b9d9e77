/*
 * Hosts the Cocos2d-x game and wires it to ads, purchases, sharing, login and analytics helpers.
 * onCreate configures the engine, records the instance in a static field and lays a copy of the
 * window background over the content as a splash. It then initialises the helper libraries in a
 * fixed order and starts ads only on devices that pass three exclusion checks. The static
 * hideSplashCover later fades that cover out through the stored instance. Lifecycle callbacks
 * forward pause, resume, destroy and activity results to the libraries and toggle audio focus.
 */
package com.DordaLio.garnovex;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.garnovex.toolkit.AdmobLibrary;
import cn.garnovex.toolkit.FenvoTorLog;
import cn.garnovex.toolkit.EdgeSwipeLibrary;
import cn.garnovex.toolkit.FunctionLibrary;
import cn.garnovex.toolkit.GamemamaClientLibrary;
import cn.garnovex.toolkit.IAPServiceLibrary;
import cn.garnovex.toolkit.SocialShareLibrary;
import cn.garnovex.toolkit.ThinkingAnalyticsLibrary;

import com.fenvotor.game.sdklibrary.login.LoginSdk;
import com.fenvotor.game.sdklibrary.tools.DeviceMgr;
import com.fenvotor.game.sdklibrary.tools.FunctionMgr;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.fenvotor.game.sdklibrary.tools.ToolsSDK;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEngineDataManager;

public class AppActivity extends Cocos2dxActivity {

    /**
     * Set in onCreate and read by hideSplashCover. onDestroy clears it only if it still points at
     * the activity being destroyed, so an older instance's teardown cannot wipe a newer one.
     */
    private static AppActivity sInstance;
    private static String TAG = AppActivity.class.getSimpleName();
    /**
     * Stays null when the window has no background, and is reset to null once the cover is hidden
     * or the activity is destroyed.
     */
    private ImageView splashCover;

    private void facebookSign() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both calls come before super.onCreate, ahead of the engine setup that the superclass
        // performs.
        setEnableVirtualButton(false);
        Cocos2dxEngineDataManager.disable();
        super.onCreate(savedInstanceState);
        // The surface view may be absent, hence the check; disabling multiple touch limits the
        // game to single-pointer input.
        if (getGLSurfaceView() != null) {
            getGLSurfaceView().setMultipleTouchEnabled(false);
        }
        sInstance = this;

        // The cover is added before the slower library setup below, so it is on screen during that
        // work.
        addSplashCover();

        FunctionLibrary.initData(this, false);
        SocialShareLibrary.init(this);
        EdgeSwipeLibrary.initData(this);
        GamemamaClientLibrary.init(this);
        // AdmobLibrary.initConfig and IAPServiceLibrary.initData must run before
        // ToolsSDK.initData, which reads their configs and listeners.
        AdmobLibrary.initConfig();
        IAPServiceLibrary.initData();
        ToolsSDK.initData(this, "GarnoVexPrefName", FunctionMgr.GameEngineType.GAME_ENGINE_COCOS,
                2132148233, mFrameLayout,
                AdmobLibrary.getAdCallbackListener(), AdmobLibrary.getAdConfig(),
                AdmobLibrary.getAppOpenAdTrackListener(),
                AdmobLibrary.getBannerAdTrackListener(),
                AdmobLibrary.getFullAdTrackListener(),
                AdmobLibrary.getVideoAdTrackListener(),
                null,
                IAPServiceLibrary.getConfig(),
                IAPServiceLibrary.getIAPListener(), null);

        ThinkingAnalyticsLibrary.init(this);

        // Ads start only when all three checks return false; a match on any of them just logs and
        // skips AdmobLibrary.initData.
        if (!isExcludeDeviceForTablet() && !isExcludedDevice() && !isExcludeDeviceFor11()) {
            AdmobLibrary.initData(this, mFrameLayout);
        } else {
            FenvoTorLog.e("Hello Device", " Don't init admob!");
        }

        // The debug flag is applied to the three loggers last, so logging during the setup above
        // uses whatever mode they already had.
        boolean isDebug = FunctionLibrary.isDebugMode();
        ToolsLogUtils.setDebugMode(isDebug);
        FenvoTorLog.setDebugMode(isDebug);
        LoginSdk.setDebugMode(isDebug);
    }

    /**
     * newDrawable gives the cover its own drawable instance built from the window background's
     * constant state. Without a constant state, the cover shows the window's own drawable object.
     * FIT_XY with MATCH_PARENT stretches it over the whole content, and addContentView places it
     * on top of the views already added.
     */
    private void addSplashCover() {
        Drawable drawable = getWindow().getDecorView().getBackground();
        // With no background there is no cover; hideSplashCover then only clears the window
        // background.
        if (null == drawable) {
            FenvoTorLog.e(TAG, "addSplashCover no window background");
            return;
        }
        Drawable.ConstantState state = drawable.getConstantState();
        Drawable coverDrawable = null != state ? state.newDrawable(getResources()) : drawable;
        splashCover = new ImageView(this);
        splashCover.setImageDrawable(coverDrawable);
        splashCover.setScaleType(ImageView.ScaleType.FIT_XY);

        ViewGroup.LayoutParams params  = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        addContentView(splashCover, params);
    }

    /**
     * Static so it can be called without holding the activity; it does nothing when no instance is
     * registered. The work is posted to the UI thread because it touches views.
     */
    public static void hideSplashCover(){
        FenvoTorLog.i(TAG,"hideSplashCover");
        AppActivity activity = sInstance;
        if(activity == null){

            return;
        }

        activity.runOnUiThread(()->{
            final ImageView cover = activity.splashCover;
            if (null == cover) {
                activity.getWindow().setBackgroundDrawable(null);
                return;
            }
            // Fades the cover over 200 ms. Only after the fade ends is it detached and its
            // drawable released, so the removal is not visible as a jump.
            cover.animate().alpha(0.0f).setDuration(200).withEndAction(()->{

                ViewGroup viewGroup = (ViewGroup)cover.getParent();

                if (null != viewGroup) {
                    viewGroup.removeView(cover);
                }
                cover.setImageDrawable(null);
                // Clears the field only if it still refers to this cover, leaving it untouched if
                // onDestroy has already reset it.
                if (activity.splashCover == cover) {
                    activity.splashCover = null;
                }
                // Dropping the window background once the cover is gone removes the second copy of
                // the splash image that sat beneath it.
                activity.getWindow().setBackgroundDrawable(null);
            }).start();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        FenvoTorLog.i(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        AdmobLibrary.onPause();
        IAPServiceLibrary.onPause();
        // Passing false abandons the audio focus that onResume requested.
        muteAudio(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        FenvoTorLog.i(TAG, "onResume");
        AdmobLibrary.onResume();
        IAPServiceLibrary.onResume();
        // Passing true requests transient focus for the music stream each time the activity comes
        // to the foreground.
        muteAudio(true);
    }

    @Override
    public void onDestroy() {
        // Library teardown is wrapped so that an exception there still lets the cover, window
        // background and super.onDestroy be handled.
        try {
            AdmobLibrary.onDestroy();
            IAPServiceLibrary.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null != splashCover) {
            splashCover.setImageDrawable(null);
            splashCover = null;
        }
        getWindow().setBackgroundDrawable(null);
        super.onDestroy();
        if (AppActivity.sInstance == this) {
            sInstance = null;
        }
    }

    /**
     * Returns true only when the API level is exactly R (30) and Build.DEVICE matches one of the
     * listed names, ignoring case. For example, "rmx2189" on API 30 gives true, but the same
     * device on API 31 gives false. Any exception yields false.
     */
    private boolean isExcludeDeviceFor11() {
        try {
            String device = android.os.Build.DEVICE.toLowerCase();
            FenvoTorLog.d("Hello DeviceFor11", "isExcludeDeviceFor11 : " + device);
            if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.R // Android 11
                    && (device.equalsIgnoreCase("1906") || device.equalsIgnoreCase("1904")
                    || device.equalsIgnoreCase("2026") || device.equalsIgnoreCase("1901")
                    || device.equalsIgnoreCase("RMX2189") || device.equalsIgnoreCase("RMX3231")
                    || device.equalsIgnoreCase("WSP_sprout") || device.equalsIgnoreCase("willowpro")
                    || device.equalsIgnoreCase("gto"))) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private boolean isExcludeDeviceForTablet() {
        // Excludes a device only when DeviceMgr reports a tablet and a total memory of at most
        // 1024; a tablet reporting 2048 is not excluded.
        return DeviceMgr.isTablet() && DeviceMgr.getTotalMemory() <= 1024;
    }

    /**
     * Unlike isExcludeDeviceFor11, this list applies at every API level. Matching ignores case, so
     * "E1M" and "e1m" are treated alike, and any exception yields false.
     */
    private boolean isExcludedDevice() {
        try {
            String device = android.os.Build.DEVICE.toLowerCase();
            FenvoTorLog.d("isExcludedDevice", "isExcludedDevice : " + device);
            return device.equalsIgnoreCase("HWDRA-MG") || device.equalsIgnoreCase("T770") || device.equalsIgnoreCase("7305X") ||
                    device.equalsIgnoreCase("HWCAG-L6737M") || device.equalsIgnoreCase("ML-SO06-M7sLite") ||
                    device.equalsIgnoreCase("ML_WI0A_M7_3G_PLUS") || device.equalsIgnoreCase("pettyl") || device.equalsIgnoreCase("Multilaser_E") ||
                    device.equalsIgnoreCase("itel-A14") || device.equalsIgnoreCase("Multilaser_E_Lite") ||
                    device.equalsIgnoreCase("A390") || device.equalsIgnoreCase("itel-A16") || device.equalsIgnoreCase("ML-TI-MS40G") ||
                    device.equalsIgnoreCase("C050") || device.equalsIgnoreCase("E475") || device.equalsIgnoreCase("p7201") ||
                    device.equalsIgnoreCase("E1M") || device.equalsIgnoreCase("quark") || device.equalsIgnoreCase("james") ||
                    device.equalsIgnoreCase("rjames_f") || device.equalsIgnoreCase("CPH1853") || device.equalsIgnoreCase("CPH1803") ||
                    device.equalsIgnoreCase("tiare") || device.equalsIgnoreCase("1801") || device.equalsIgnoreCase("Infinix-X653") ||
                    device.equalsIgnoreCase("Infinix-X653C") || device.equalsIgnoreCase("Infinix-X680") ||
                    device.equalsIgnoreCase("Infinix-X680B") || device.equalsIgnoreCase("Infinix-X680C") ||
                    device.equalsIgnoreCase("Infinix-X680E") || device.equalsIgnoreCase("Infinix-X680F") ||
                    device.equalsIgnoreCase("Infinix-X5010") || device.equalsIgnoreCase("TB7104F") ||
                    device.equalsIgnoreCase("TB7104I") || device.equalsIgnoreCase("NE1") || device.equalsIgnoreCase("X104F") ||
                    device.equalsIgnoreCase("X104F1") || device.equalsIgnoreCase("X104L") || device.equalsIgnoreCase("X104N") ||
                    device.equalsIgnoreCase("X104X") || device.equalsIgnoreCase("CONTIXO-V8") ||
                    device.equalsIgnoreCase("goyavewifi") || device.equalsIgnoreCase("grandneove3g") || device.equalsIgnoreCase("gtelwifi") || device.equalsIgnoreCase("j1nlte") ||
                    device.equalsIgnoreCase("goyave3g") || device.equalsIgnoreCase("goyave3gsea") ||
                    device.equalsIgnoreCase("j7e3g") || device.equalsIgnoreCase("m23g") || device.equalsIgnoreCase("mc90") ||
                    device.equalsIgnoreCase("namath") || device.equalsIgnoreCase("P00C_2") || device.equalsIgnoreCase("core33g") ||
                    device.equalsIgnoreCase("on7xelte") || device.equalsIgnoreCase("j7elte") || device.equalsIgnoreCase("osprey_umts") ||
                    device.equalsIgnoreCase("falcon_umts") || device.equalsIgnoreCase("titan_udstv") ||
                    device.equalsIgnoreCase("titan_umts") || device.equalsIgnoreCase("thea_umtsds") || device.equalsIgnoreCase("surnia_uds") ||
                    device.equalsIgnoreCase("peregrine") || device.equalsIgnoreCase("osprey_uds") ||
                    device.equalsIgnoreCase("titan_umtsds")|| device.equalsIgnoreCase("E706")|| device.equalsIgnoreCase("NX16A8116KP")
                    || device.equalsIgnoreCase("P731F30")|| device.equalsIgnoreCase("EXO_Wave_i716")
                    || device.equalsIgnoreCase("fortuna3g")|| device.equalsIgnoreCase("P731K30")
                    || device.equalsIgnoreCase("fiji")|| device.equalsIgnoreCase("TB-X103F")|| device.equalsIgnoreCase("RCT6873W42")
                    || device.equalsIgnoreCase("SWITCH") || device.equalsIgnoreCase("X306X") || device.equalsIgnoreCase("dh0lm")
                    || device.equalsIgnoreCase("1606")  || device.equalsIgnoreCase("Masstel_Juno_Q5")|| device.equalsIgnoreCase("RKU")
                    || device.equalsIgnoreCase("K00E") || device.equalsIgnoreCase("RMX2185") || device.equalsIgnoreCase("mlv1")
                    || device.equalsIgnoreCase("CPH1801") || device.equalsIgnoreCase("E2M") || device.equalsIgnoreCase("OP486C")
                    || device.equalsIgnoreCase("8505X") || device.equalsIgnoreCase("2034")
                    || device.equalsIgnoreCase("2015") || device.equalsIgnoreCase("STYLO MATRIX");
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Focus changes are ignored. The same listener instance must be passed to both
     * requestAudioFocus and abandonAudioFocus, because abandoning is matched by listener.
     */
    private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {

                }
            };

    /**
     * Returns true when the request or abandonment is granted. muteAudio(true) asks for transient
     * focus on STREAM_MUSIC, and muteAudio(false) releases it.
     */
    public boolean muteAudio(boolean mute) {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        boolean result;
        if (mute) {
            result = audioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } else {
            result = audioManager.abandonAudioFocus(mOnAudioFocusChangeListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed first to SocialShareLibrary and then to LoginSdk, whatever its
        // request code.
        SocialShareLibrary.onActivityResult(requestCode, resultCode, data);
        LoginSdk.onActivityResult(requestCode, resultCode, data);
    }

    public void logSentFriendRequestEvent() {
    }
}
