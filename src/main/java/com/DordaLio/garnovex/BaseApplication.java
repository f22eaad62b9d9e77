/*
 * Application subclass whose startup enables MultiDex, prepares WebView for multi-process use,
 * loads the coroutine main dispatcher on a background thread, and configures consent options for
 * ToolsSDK. The consent block checks the device locale's country against a fixed set of European
 * Economic Area codes and sends the result as a Google DMA option, alongside three fixed options.
 * After ToolsSDK is initialised, an activity lifecycle listener is registered that forwards every
 * activity resume and pause to AdjustMgr. initAdid separately fetches and logs the advertising ID
 * on a worker thread.
 */
package com.DordaLio.garnovex;

import kotlinx.coroutines.Dispatchers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDex;

import cn.garnovex.toolkit.AdvertisingIdClient;
import cn.garnovex.toolkit.FenvoTorLog;
import cn.garnovex.toolkit.WebViewMultiProcessHelper;

import com.adjust.sdk.AdjustThirdPartySharing;
import com.dgd.MainApplication;
import com.fenvotor.game.sdklibrary.tools.AdjustMgr;
import com.fenvotor.game.sdklibrary.tools.ToolsSDK;

import java.util.HashSet;
import java.util.concurrent.Executors;

public class BaseApplication extends MainApplication{
    /**
     * Read through getLogTag so the static nested callback class logs under the same tag.
     */
    private static String TAG = "MyApp";

    public BaseApplication() {
        super(0);
    }

    static String getLogTag() {
        return TAG;
    }
    // 监听Activity的生命周期，通知Adjust
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        /**
         * Only resume and pause do any work; the other lifecycle callbacks are left empty.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Each resume is paired with the pause below, so Adjust sees foreground time per
            // activity.
            AdjustMgr.onResume();
            FenvoTorLog.d(getLogTag(), "AdjustMgr onResume!");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            AdjustMgr.onPause();
            FenvoTorLog.d(getLogTag(),"AdjustMgr onPause!");
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before onCreate runs, so classes from secondary dex files can be loaded
        // during startup.
        MultiDex.install(base);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before ToolsSDK.onCreate and before any activity exists, so it happens before
        // WebViews are created.
        WebViewMultiProcessHelper.initWebViewForMultiProcess(BaseApplication.this);
        new Thread(()->{
            try{
                // Only forces the main dispatcher to load. Any failure is logged and swallowed, so
                // startup is not interrupted.
                Dispatchers.getMain();
            }catch (Throwable e){
                e.printStackTrace();
                Log.e(TAG,"Dispatchers.getMain err="+e.getMessage());
            }
        }).start();

        FenvoTorLog.i("BaseApp","onCreate Adjust.onCreate");

        // Uses the locale's region, not the device location. For example, "de_DE" gives "DE",
        // which matches, and "en_US" gives "US", which does not. A locale with no country yields
        // an empty string, which is never in the set, so the result is false.
        boolean ppsExitsInEEA = new HashSet<String>() {
            {
                //EEA (30):
                add("AT");  // Austria
                add("BE");  // Belgium
                add("BG");  // Bulgaria
                add("HR");  // Croatia
                add("CY");  // Cyprus
                add("CZ");  // Czech Republic
                add("DK");  // Denmark
                add("EE");  // Estonia
                add("FI");  // Finland
                add("FR");  // France
                add("DE");  // Germany
                add("GR");  // Greece
                add("HU");  // Hungary
                add("IE");  // Ireland
                add("IT");  // Italy
                add("LV");  // Latvia
                add("LT");  // Lithuania
                add("LU");  // Luxembourg
                add("MT");  // Malta
                add("NL");  // Netherlands
                add("PL");  // Poland
                add("PT");  // Portugal
                add("RO");  // Romania
                add("SK");  // Slovakia
                add("SI");  // Slovenia
                add("ES");  // Spain
                add("SE");  // Sweden

                //The European Economic Area (EEA):
                add("NO");  // Norway
                add("IS");  // Iceland
                add("LI");  // Liechtenstein
            }
        }.contains(BaseApplication.this.getResources().getConfiguration().locale.getCountry().toUpperCase());

        // third party sharing
        final String eea = "eea";
        final String ad_personalization = "ad_personalization";
        final String ad_user_data = "ad_user_data";
        final String npa = "npa";
        final String google_dma = "google_dma";
        // Passes null for the enabled flag, so only the granular google_dma options below are
        // configured.
        AdjustThirdPartySharing adjustThirdPartySharing = new AdjustThirdPartySharing(null);
        // The eea value is "1" only when the locale country is in the set. The three options that
        // follow are fixed regardless of region.
        adjustThirdPartySharing.addGranularOption(google_dma, eea, ppsExitsInEEA ? "1" : "0");
        adjustThirdPartySharing.addGranularOption(google_dma, ad_personalization, "1");
        adjustThirdPartySharing.addGranularOption(google_dma, ad_user_data, "1");
        adjustThirdPartySharing.addGranularOption(google_dma, npa, "0");
        ToolsSDK.onCreate(this,adjustThirdPartySharing,"YOUR_ADJUST_APP_TOKEN","YOUR_APPSFLYER_DEV_KEY");
        // Registered after ToolsSDK.onCreate, so the AdjustMgr calls in the callbacks always
        // follow SDK initialisation.
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }
    public void initAdid(){
        // The ID lookup runs on a separate executor thread rather than the caller's thread. The
        // result is only logged, and exceptions are printed without being rethrown.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String GAID = AdvertisingIdClient.getGoogleAdId(getApplicationContext());
                    FenvoTorLog.d(getLogTag(),"gaid:"+GAID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 捕获未处理异常后回调
     *
     * @param t 发生异常的线程
     * @param e 未处理异常
     */
    public void handleUncaughtException(Thread t, Throwable e) {
        // Only prints the stack trace; it neither rethrows nor ends the process.
        e.printStackTrace();

    }

    private void checkAppReplacingState() {
        if (getResources() == null) {
            // Ends the app's own process when resources are unavailable.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }


}
