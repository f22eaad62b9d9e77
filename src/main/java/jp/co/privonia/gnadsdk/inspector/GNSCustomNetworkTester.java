/*
 * Wraps GNSInspectorBridge.testCustomEntry for one activity, zone and mediator fixed at
 * construction, and relays each result to this class's own callback type so callers need no bridge
 * types.
 */
package jp.co.privonia.gnadsdk.inspector;

import android.app.Activity;

import jp.co.privonia.gnadsdk.internal.mediation.GNSInspectorBridge;

/**
 * Tests a single custom network entry through the inspector bridge.
 */
public class GNSCustomNetworkTester {

    public interface TestCallback {
        void onTestResult(String adapterClassName, GNSWaterfallEntry.TestStatus status, String errorMessage);
    }

    private final String zoneId;
    private final Object mediator;
    private final Activity activity;

    public GNSCustomNetworkTester(Activity activity, String zoneId, Object mediator) {
        this.activity = activity;
        this.zoneId = zoneId;
        this.mediator = mediator;
    }

    /**
     * Tests a single custom network entry and forwards the result to the callback.
     */
    public void testEntry(final GNSCustomNetworkEntry entry, final TestCallback callback) {
        // The bridge callback is adapted one to one, passing all three values through unchanged;
        // callback must not be null, or the relay throws when a result arrives.
        GNSInspectorBridge.testCustomEntry(activity, zoneId, mediator, entry,
                new GNSInspectorBridge.CustomTestCallback() {
                    @Override
                    public void onTestResult(String adapterClassName, GNSWaterfallEntry.TestStatus status, String errorMessage) {
                        callback.onTestResult(adapterClassName, status, errorMessage);
                    }
                });
    }
}
