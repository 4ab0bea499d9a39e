/*
 * Stand-in for Google Play services (com.google.android.gms), whose on-device host these machines
 * lack. Only the members that the app calls, running on what the platform has.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.Geocoder;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.Locale;

/**
 * Connected as soon as it is built, until stopAutoManage. The place APIs look places up with its
 * Geocoder.
 */
public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Geocoder geocoder;
    private boolean connected = true;

    private GoogleApiClient(Context context) {
        geocoder = new Geocoder(context, Locale.getDefault());
    }

    public Geocoder getGeocoder() {
        return geocoder;
    }

    public boolean isConnected() {
        return connected;
    }

    public void stopAutoManage(FragmentActivity activity) {
        connected = false;
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }
}
