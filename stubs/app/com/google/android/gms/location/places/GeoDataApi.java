/*
 * Stand-in for Google Play services (com.google.android.gms), whose on-device host these machines
 * lack. Only the members that the app calls, running on what the platform has.
 */
package com.google.android.gms.location.places;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Predictions are the client's Geocoder matches of the typed text that lie within the bounds and,
 * when the filter names one, in its country. A place id is the place's "latitude,longitude".
 */
public class GeoDataApi {
    private static final int MAX_PREDICTIONS = 5;

    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
        return new PendingResult<>(() -> {
            List<AutocompletePrediction> predictions = new ArrayList<>();
            for (Address address : find(client.getGeocoder(), query)) {
                LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                if ((bounds == null || bounds.contains(latLng))
                        && (filter == null || filter.country == null
                        || filter.country.equalsIgnoreCase(address.getCountryCode()))) {
                    predictions.add(new AutocompletePrediction(latLng.latitude + "," + latLng.longitude));
                }
            }
            return new AutocompletePredictionBuffer(predictions);
        });
    }

    /** From API 33 the platform's name lookup answers a listener. */
    private static List<Address> find(Geocoder geocoder, String query)
            throws IOException, InterruptedException {
        List<Address> found = new ArrayList<>();
        if (Build.VERSION.SDK_INT < 33) {
            List<Address> addresses = geocoder.getFromLocationName(query, MAX_PREDICTIONS);
            if (addresses != null) {
                found.addAll(addresses);
            }
            return found;
        }
        CountDownLatch answered = new CountDownLatch(1);
        geocoder.getFromLocationName(query, MAX_PREDICTIONS, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                found.addAll(addresses);
                answered.countDown();
            }

            @Override
            public void onError(String message) {
                answered.countDown();
            }
        });
        answered.await();
        return found;
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        return new PendingResult<>(() -> {
            List<Place> places = new ArrayList<>();
            for (String placeId : placeIds) {
                String[] latLng = placeId.split(",");
                places.add(new Place(new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]))));
            }
            return new PlaceBuffer(places);
        });
    }
}
