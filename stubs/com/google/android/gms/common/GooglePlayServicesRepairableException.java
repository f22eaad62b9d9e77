/* Stand-in for Google Play services: thrown when Play services need an update. */
package com.google.android.gms.common;

public final class GooglePlayServicesRepairableException extends Exception {
}
