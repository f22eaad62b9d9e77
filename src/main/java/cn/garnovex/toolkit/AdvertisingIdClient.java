package cn.garnovex.toolkit;

import android.content.Context;

/**
 * Looks up the Google advertising id; it blocks, so call it off the main thread.
 */
public class AdvertisingIdClient {
    public static String getGoogleAdId(Context context) throws Exception {
        return com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
    }
}
