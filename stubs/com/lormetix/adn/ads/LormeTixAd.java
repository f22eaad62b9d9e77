/* Stand-in for the LormeTix SDK: what every LormeTix ad is (handed to the listeners). */
package com.lormetix.adn.ads;

public interface LormeTixAd {
}
