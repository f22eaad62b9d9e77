/*
 * Supports tests that drive the adapter the way Google Mobile Ads would. newAdapter creates the
 * adapter reflectively from ADAPTER. startServer launches GNAdServer, makes HTTPS connections
 * accept its certificate and writes the SDK settings into the application meta-data. zone and
 * source build the zone-info JSON. Load captures each load outcome and every later ad callback as
 * strings in events, and waitFor turns the main looper until a condition over those events holds.
 */
package jp.co.privonia.gnadgooglemediationadapter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import standin.GNAdServer;

/**
 * Plays Google Mobile Ads for the GN adapter in tests and the host example: loads the adapter by
 * class name, records the load and ad callbacks, and points the GN SDK at the stand-in ad server.
 */
final class GNTestHost {

    /**
     * Fully qualified name resolved at run time in newAdapter, so this file needs no compile-time
     * reference to the adapter class.
     */
    static final String ADAPTER = "jp.co.privonia.gnadgooglemediationadapter.GNGoogleMediationAdapter";

    private GNTestHost() {
    }

    static Adapter newAdapter() throws Exception {
        // getConstructor only finds a public no-argument constructor; without one this throws
        // NoSuchMethodException, and an exception thrown by the constructor arrives wrapped in
        // InvocationTargetException.
        return (Adapter) Class.forName(ADAPTER).getConstructor().newInstance();
    }

    /**
     * Starts the stand-in server, trusts its certificate and sets the SDK's manifest test hooks.
     */
    static GNAdServer startServer(String connectionType) throws Exception {
        GNAdServer server = GNAdServer.start();
        // Replaces the default socket factory for every HttpsURLConnection opened afterwards in
        // this JVM, not only the SDK's, so all of them accept the server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(GNAdServer.clientContext().getSocketFactory());
        System.setProperty("gnadsdk.crashlog.url", server.crashLogUrl());
        Context app = RuntimeEnvironment.getApplication();
        // Edits the meta-data that Robolectric's package manager holds for this app, so later
        // reads of ApplicationInfo.metaData see the three keys set below.
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putBoolean("GNAdSDK.TestMode", true);
        metaData.putString("GNAdSDK.TestSdkBaseUrl", server.zoneInfoUrl());
        metaData.putString("GNAdSDK.ConnectionType", connectionType);
        return server;
    }

    static Bundle serverParameters(String zoneId) {
        Bundle bundle = new Bundle();
        // The zone id travels under the key "parameter", the same key
        // MediationHost.serverParameters uses.
        bundle.putString("parameter", zoneId);
        return bundle;
    }

    /** A zone-info entry: zone_type 10 (interstitial) or 9 (reward video). */
    static JSONObject zone(String zoneId, int zoneType, JSONObject... sources) throws Exception {
        JSONArray adnws = new JSONArray();
        for (JSONObject source : sources) {
            adnws.put(source);
        }
        // limit, reset, preload and rate are fixed for every zone; sources keep their argument
        // order, and passing no sources yields an empty mediation_adnws array.
        return new JSONObject().put("zoneid", zoneId).put("zone_type", zoneType).put("limit", 0).put("reset", 60)
                .put("preload", false).put("rate", 100).put("mediation_adnws", adnws);
    }

    static JSONObject source(String adapterClass, String asid, String linkId, String mediaId, String impUrl) throws Exception {
        // "imps" is always a one-element array holding impUrl.
        return new JSONObject().put("class", adapterClass).put("asid", asid)
                .put("parameter", new JSONObject().put("external_link_id", linkId).put("external_link_media_id", mediaId))
                .put("imps", new JSONArray().put(impUrl));
    }

    /** Idles the main looper until the condition holds (background work runs on real threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 15-second deadline is checked only after each idle, so a condition that never holds
        // ends in an AssertionError rather than a hang.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Sleeping lets the real background threads make progress before the looper is idled
            // again.
            Thread.sleep(5);
        }
        // A last idle runs tasks posted after the final loop idle; when the condition already
        // holds on the first check, this is the only idle that runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * GMA's side of one load: records onSuccess / onFailure and every call on the ad's callback.
     */
    static class Load<A, C> implements MediationAdLoadCallback<A, C> {
        /**
         * Synchronized because callbacks can be recorded from threads other than the test thread.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        private final Class<C> callbackType;
        private final String name;
        A ad;

        Load(String name, Class<C> callbackType) {
            this.name = name;
            this.callbackType = callbackType;
        }

        @Override
        public C onSuccess(A mediationAd) {
            ad = mediationAd;
            record("onSuccess");
            // The proxy implements callbackType; each interface call is recorded and returns null,
            // which suits void callback methods.
            return callbackType.cast(Proxy.newProxyInstance(callbackType.getClassLoader(), new Class<?>[]{callbackType},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            if (method.getDeclaringClass() == Object.class) {
                                // equals and hashCode use identity, and every other Object method,
                                // toString included, returns name.
                                return method.getName().equals("equals") ? proxy == args[0]
                                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : name;
                            }
                            // Only the first argument is described: an AdError adds its code, a
                            // RewardItem its amount and type, so a reward of 1 "coins" is recorded
                            // as "onUserEarnedReward 1 coins", and any other argument adds
                            // nothing.
                            Object arg = args != null ? args[0] : null;
                            record(method.getName() + (arg instanceof AdError ? " " + ((AdError) arg).getCode()
                                    : arg instanceof RewardItem ? " " + ((RewardItem) arg).getAmount() + " " + ((RewardItem) arg).getType() : ""));
                            return null;
                        }
                    }));
        }

        @Override
        public void onFailure(AdError adError) {
            record("onFailure " + adError.getCode());
        }

        private void record(String event) {
            events.add(event);
            // Printing is controlled by the static flag GNHostExample.printing.
            if (GNHostExample.printing) {
                System.out.println("[host] " + name + ": " + event);
            }
        }

        boolean has(String event) {
            // Exact string match, so callers must include any suffix, such as "onFailure 3" rather
            // than "onFailure".
            return events.contains(event);
        }
    }

    static Activity activity() {
        // setup() takes the activity through create, start and resume, so it is ready to hold
        // views and dialogs.
        return org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
    }
}
