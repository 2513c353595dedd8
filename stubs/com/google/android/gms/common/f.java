/*
 * Stand-in for Google Play services' GooglePlayServicesRepairableException (shrunk name f): Play
 * services is on the device but must be repaired (enabled or updated) by the user first.
 */
package com.google.android.gms.common;

public class f extends Exception {
    public final int connectionStatusCode;

    public f(int connectionStatusCode) {
        super("Play services needs repair: " + connectionStatusCode);
        this.connectionStatusCode = connectionStatusCode;
    }
}
