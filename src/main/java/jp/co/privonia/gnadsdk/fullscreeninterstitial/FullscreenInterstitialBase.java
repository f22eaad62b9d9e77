/*
 * Empty abstract base for fullscreen interstitial types; declares no members.
 */
package jp.co.privonia.gnadsdk.fullscreeninterstitial;

public abstract class FullscreenInterstitialBase {
}
