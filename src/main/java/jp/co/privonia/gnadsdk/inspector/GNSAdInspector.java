/*
 * Opens the inspector screen and hands it state through static fields. launchInspector checks its
 * inputs, stores the waterfall info, the optional mediator and the listener in package-visible
 * statics, then starts GNSAdInspectorActivity with an Intent that carries no extras, so that
 * screen can only get its input from those statics. notifyInspectorClosed clears the same statics
 * and reports to the stored listener. The custom network manager is one shared instance, and the
 * custom-network flag is a plain static toggle that nothing in this class reads except its getter.
 */
package jp.co.privonia.gnadsdk.inspector;

import android.app.Activity;
import android.content.Intent;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.internal.mediation.GNSInspectorBridge;

public class GNSAdInspector {

    private static final String TAG = "AdInspector";
    private static boolean sCustomAdNetworkEnabled = false;
    /**
     * A single instance for the process; getCustomManager always returns it, so a zone bound
     * through one caller is the zone every caller sees.
     */
    static final GNSCustomNetworkManager sCustomManager = new GNSCustomNetworkManager();
    /**
     * These three are set together by launchInspector and cleared together by
     * notifyInspectorClosed or a failed start; between those calls they describe the open
     * inspector.
     */
    static GNSAdInspectorListener sListener;
    static GNSZoneWaterfallInfo sPendingInfo;
    static Object sPendingMediator;

    private GNSAdInspector() {
    }

    public static void clearSingleSourceTest() {
        GNSInspectorBridge.clearSingleSourceTest();
    }

    public static GNSCustomNetworkManager getCustomManager() {
        return sCustomManager;
    }

    public static boolean isCustomAdNetworkEnabled() {
        return sCustomAdNetworkEnabled;
    }

    /**
     * Launches the Ad Inspector without a mediator.
     *
     * @param activity          the host activity
     * @param waterfallInfo     the current waterfall info
     * @param listener          callback for inspector events
     */
    public static void launchInspector(Activity activity, GNSZoneWaterfallInfo waterfallInfo, GNSAdInspectorListener listener) {
        launchInspector(activity, waterfallInfo, listener, null);
    }

    /**
     * Launches the Ad Inspector.
     *
     * @param activity          the host activity
     * @param waterfallInfo     the current waterfall info
     * @param listener          callback for inspector events
     * @param gnsZoneMediator   mediator kept for the inspector while it is open
     */
    public static void launchInspector(Activity activity, GNSZoneWaterfallInfo waterfallInfo,
                                       GNSAdInspectorListener listener, Object gnsZoneMediator) {
        GNAdLogger logger = GNAdLogger.getInstance();

        // On bad input the listener, if any, is told at once (code 1 for no activity, code 3 for
        // no waterfall info) and nothing is stored, so any earlier pending state is left
        // untouched.
        if (activity == null) {
            logger.e(TAG, "Activity is null, cannot open Ad Inspector");
            if (listener != null) {
                listener.onAdInspectorClosed(new GNSAdInspectorError(1, "Activity is null"));
            }
            return;
        }
        if (waterfallInfo == null) {
            logger.e(TAG, "No waterfall info available");
            if (listener != null) {
                listener.onAdInspectorClosed(new GNSAdInspectorError(3, "No waterfall info. Call loadRequest() first."));
            }
            return;
        }

        // These must be stored before startActivity, because the new screen is created afterwards
        // and the Intent itself carries none of this data.
        sPendingInfo = waterfallInfo;
        sPendingMediator = gnsZoneMediator;
        sListener = listener;

        logger.i(TAG, "Opening Ad Inspector for zone " + waterfallInfo.getZoneId());

        try {
            Intent intent = new Intent(activity, GNSAdInspectorActivity.class);
            activity.startActivity(intent);
        } catch (Exception e) {
            logger.e(TAG, "Failed to open Ad Inspector: " + e.getMessage());
            if (listener != null) {
                listener.onAdInspectorClosed(new GNSAdInspectorError(2, "Failed to launch: " + e.getMessage()));
            }
            sPendingInfo = null;
            sPendingMediator = null;
            sListener = null;
        }
    }

    public static void notifyInspectorClosed(GNSAdInspectorError error) {
        // The listener is read and cleared before it is called, so a second close reports nothing,
        // and a listener that relaunches the inspector from its callback keeps the state that
        // relaunch stored.
        GNSAdInspectorListener listener = sListener;
        sListener = null;
        sPendingInfo = null;
        sPendingMediator = null;
        if (listener != null) {
            listener.onAdInspectorClosed(error);
        }
    }

    public static void setCustomAdNetworkEnabled(boolean enabled) {
        sCustomAdNetworkEnabled = enabled;
    }
}
