/*
 * Stand-in for Google Play services' GooglePlayServicesNotAvailableException (shrunk name e): Play
 * services is not on the device.
 */
package com.google.android.gms.common;

public class e extends Exception {
    public final int errorCode;

    public e(int errorCode) {
        super("Play services is not available: " + errorCode);
        this.errorCode = errorCode;
    }
}
