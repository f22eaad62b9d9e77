package cn.garnovex.toolkit;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

/**
 * WebView keeps one data directory per process: every process other than the main one gets its
 * own suffix, or WebView fails when two processes share the directory.
 */
public class WebViewMultiProcessHelper {
    private static final String TAG = "WebViewMultiProcess";

    public static void initWebViewForMultiProcess(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        String processName = Application.getProcessName();
        if (processName != null && !processName.equals(context.getPackageName())) {
            FenvoTorLog.i(TAG, "setDataDirectorySuffix " + processName);
            WebView.setDataDirectorySuffix(processName);
        }
    }
}
