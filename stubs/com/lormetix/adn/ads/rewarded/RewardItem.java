/* Stand-in for the LormeTix SDK: the reward a rewarded ad grants. */
package com.lormetix.adn.ads.rewarded;

public class RewardItem {
}
