/*
 * Stand-in for Google Play services (com.google.android.gms), whose on-device host these machines
 * lack. Only the members that the app calls, running on what the platform has.
 */
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int INTERNAL_ERROR = 8;
    public static final int CANCELED = 16;
}
