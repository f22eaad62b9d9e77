/*
 * Declares an empty final class in the adapter package, with no members.
 */
package com.google.ads.mediation.lormetix;

public final class AdapterResources {}
