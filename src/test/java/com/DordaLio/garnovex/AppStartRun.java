package com.DordaLio.garnovex;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import cn.garnovex.toolkit.FenvoTorLog;
import cn.garnovex.toolkit.FunctionLibrary;

import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.fenvotor.server.Gm3Server;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;

/**
 * Starts the app as its host does (README): BaseApplication from the manifest, then AppActivity,
 * with the game server's stand-in on this machine; the main looper runs a while and the game
 * callbacks are printed. The app runs in debug mode so that its gated logs show; run with
 * -Drobolectric.logging=stdout to see them. A launcher, not a test: the normal test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStartRun.DebugMode.class})
public class AppStartRun {
    @Implements(FunctionLibrary.class)
    public static class DebugMode {
        @Implementation
        protected static boolean isDebugMode() {
            return true;
        }
    }

    /** Runs before the host creates BaseApplication, so its start is logged too. */
    @BeforeClass
    public static void logFromProcessStart() {
        FenvoTorLog.setDebugMode(true);
        ToolsLogUtils.setDebugMode(true);
    }

    @Test
    public void run() throws Exception {
        Gm3Server server = new Gm3Server("YOUR_APP_CODE", "YOUR_APP_SECRET").addApp("YOUR_GM3_APP_CODE", "YOUR_GM3_SECRET_KEY").start(0);
        System.setProperty("gm3.api.baseUrl", server.getBaseUrl());
        System.setProperty("gm3.iap.baseUrl", server.getBaseUrl());
        try {
            ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

            Robolectric.buildActivity(AppActivity.class).setup();
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            System.out.println("[start] game callbacks: " + GameNatives.calls);
        } finally {
            server.stop();
        }
    }
}
