/*
 * Stand-in for Google Play services (com.google.android.gms), whose on-device host these machines
 * lack. Only the members that the app calls, running on what the platform has.
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    protected final Status mStatus;

    public ApiException(Status status) {
        super(status.getStatusCode() + "");
        mStatus = status;
    }

    public int getStatusCode() {
        return mStatus.getStatusCode();
    }
}
