package jp.co.privonia.gnadsdk.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Point;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * Device and app facts sent with requests and crash logs. Every getter returns a non-null value.
 */
public class GNSTermUtil {

    public static String getCarrier(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getNetworkOperatorName() == null) {
            return "";
        }
        return tm.getNetworkOperatorName();
    }

    public static Point getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static String getPkgnm(Context context) {
        return context != null ? context.getPackageName() : "";
    }

    public static String getApnm(Context context) {
        if (context == null) {
            return "";
        }
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = context.getPackageManager().getApplicationLabel(info);
        return label != null ? label.toString() : "";
    }
}
