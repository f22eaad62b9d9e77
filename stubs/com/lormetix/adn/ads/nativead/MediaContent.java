/* Stand-in for the LormeTix SDK: a native ad's main content (a still image here, no video). */
package com.lormetix.adn.ads.nativead;

public class MediaContent {
    public boolean hasVideoContent() {
        return false;
    }
}
