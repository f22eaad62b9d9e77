/*
 * Stand-in for the Play Install Referrer connection callback (see InstallReferrerClient).
 */
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
