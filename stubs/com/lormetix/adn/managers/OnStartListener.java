/* Stand-in for the LormeTix SDK: the result of its start. */
package com.lormetix.adn.managers;

import com.lormetix.adn.ads.LormeTixAdError;

public interface OnStartListener {
    void onStartComplete();

    void onStartFailed(LormeTixAdError error);
}
