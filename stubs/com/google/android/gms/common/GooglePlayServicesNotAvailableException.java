/* Stand-in for Google Play services: thrown when Play services are missing. */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
}
