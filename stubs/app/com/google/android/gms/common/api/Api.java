/*
 * Stand-in for Google Play services (com.google.android.gms), whose on-device host these machines
 * lack. Only the members that the app calls, running on what the platform has.
 */
package com.google.android.gms.common.api;

/** An API that a GoogleApiClient is built with. */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
