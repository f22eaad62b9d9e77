/*
 * Stand-in for Vungle's ad options.
 */
package com.vungle.ads;

public class AdConfig {
}
