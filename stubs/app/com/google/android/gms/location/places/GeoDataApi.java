/*
 * Stand-in for Google Play services (com.google.android.gms), whose on-device host these machines
 * lack. Only the members that the app calls, running on what the platform has.
 */
package com.google.android.gms.location.places;

import android.location.Address;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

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
            List<Address> addresses = client.getGeocoder().getFromLocationName(query, MAX_PREDICTIONS);
            for (Address address : addresses == null ? new ArrayList<Address>() : addresses) {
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
