package jp.co.privonia.gnadsdk.banner;

import java.util.ArrayList;

/**
 * Result of one GNAdLoader request, called on the main thread.
 */
interface GNAdLoadEventListener {
    void loadFinished(ArrayList<GNBanner> tags);

    void loadFailed();
}
