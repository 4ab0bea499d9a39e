/*
 * Stand-in for Google Play services (com.google.android.gms), whose on-device host these machines
 * lack. Only the members that the app calls, running on what the platform has.
 */
package com.google.android.gms.common.api;

/** Turns the result of one PendingResult into the next PendingResult, or null for none. */
public abstract class ResultTransform<R, S> {
    public abstract PendingResult<S> onSuccess(R result);
}
