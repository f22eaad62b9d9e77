/*
 * Stand-in for a Pangle interstitial request.
 */
package com.bytedance.sdk.openadsdk.api.interstitial;

public class PAGInterstitialRequest {
}
