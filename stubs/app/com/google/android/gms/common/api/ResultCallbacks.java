/*
 * Stand-in for Google Play services (com.google.android.gms), whose on-device host these machines
 * lack. Only the members that the app calls, running on what the platform has.
 */
package com.google.android.gms.common.api;

public abstract class ResultCallbacks<R> {
    public abstract void onSuccess(R result);

    public abstract void onFailure(Status status);
}
