/*
 * Single callback that launchInspector and notifyInspectorClosed use to report closing or failing.
 */
package jp.co.privonia.gnadsdk.inspector;

public interface GNSAdInspectorListener {
    void onAdInspectorClosed(GNSAdInspectorError error);
}
