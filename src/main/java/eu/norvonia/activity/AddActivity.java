/*
 * Screen for choosing a location, either from address search or from the device's current
 * position, and handing it back to the caller. Typing runs a Places autocomplete limited to
 * Netherlands bounds, turns the predictions into places, reverse-geocodes each place and fills the
 * list; when a search finds nothing, the current-location lookup refills the list instead. Tapping
 * an item first copies its address into the text field, and once the item reports a completed
 * address, returns it under BUNDLE_EXCLUDE_LOCATION and finishes.
 */
package eu.norvonia.activity;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.common.api.ResultTransform;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import eu.norvonia.R;
import eu.norvonia.adapters.rv.ExcludedLocationsRVAdapter;
import eu.norvonia.db.entity.ExcludedLocation;
import eu.norvonia.db.entity.MyLocation;
import eu.norvonia.helper.LocationHelper;
import eu.norvonia.util.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AddActivity extends AppCompatActivity implements TextWatcher, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Extra key under which the chosen MyLocation or ExcludedLocation is put in the result intent.
     */
    public static final String BUNDLE_EXCLUDE_LOCATION = "bundleExcludeLocation";

    private LatLngBounds boundsNetherlands;
    private AutocompleteFilter autocompleteFilter;

    private LocationHelper locationHelper;

    private Geocoder geocoder;

    private GoogleApiClient googleApiClient;
    /**
     * Holds the prediction request in flight, so the next keystroke can cancel it before a stale
     * result overwrites the list.
     */
    private PendingResult<AutocompletePredictionBuffer> resultPrediction;

    @BindView(R.id.rvGeocode)
    RecyclerView rvGeocode;
    @BindView(R.id.street)
    EditText etAddress;

    private ExcludedLocationsRVAdapter rvAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);

        // enableAutoManage connects and disconnects the client with this activity's lifecycle and
        // sends connection failures to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .enableAutoManage(this, this)
                .build();

        // Order matters: binding fills rvGeocode and etAddress for initViews, which creates
        // rvAdapter; the location listener set up last writes into that adapter.
        ButterKnife.bind(this);
        initViews();
        initDataForPlaces();
        initLocationHelper();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case LocationHelper.REQUEST_CODE_LOCATION_SETTINGS:
                // The location lookup is retried only when the settings request comes back with
                // RESULT_OK.
                if(resultCode == RESULT_OK)
                    locationHelper.getLocation();
                break;
        }
    }

    private void initLocationHelper(){
        geocoder = new Geocoder(AddActivity.this, Locale.getDefault());
        locationHelper = new LocationHelper(this);
        // The request is removed on the first fix so only one lookup runs per getLocation call;
        // the list is cleared and gets at most one MyLocation, the first address line for that
        // position, and stays empty when geocoding returns nothing or throws.
        locationHelper.setLocationListener(location -> {
            locationHelper.removeLocationRequest();
            rvAdapter.clear();
            rvAdapter.notifyDataSetChanged();
            try {
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses == null || addresses.isEmpty())
                    return;
                Address address = addresses.get(0);
                MyLocation myLocation = new MyLocation(address.getAddressLine(0), address.getLatitude(), address.getLongitude());
                rvAdapter.add(myLocation);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        locationHelper.getLocation();
    }

    private void initViews() {
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rvGeocode.setLayoutManager(linearLayoutManager);

        rvAdapter = new ExcludedLocationsRVAdapter(this);
        // A MyLocation is returned as MyLocation; any other item is cast to ExcludedLocation.
        // Setting the text fires afterTextChanged, so picking an incomplete address starts a new
        // search for it.
        rvAdapter.setOnItemClickListener((location, position, isAddressCompleted) -> {
            if (location instanceof MyLocation) {
                if (!isAddressCompleted) {
                    etAddress.setText(((MyLocation) location).getAddress());
                    // Moves the cursor to the end of the inserted address so the user can keep
                    // typing.
                    etAddress.setSelection(etAddress.getText().length());
                } else {
                    Intent intent = new Intent();
                    intent.putExtra(BUNDLE_EXCLUDE_LOCATION, ((MyLocation) location));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                if (!isAddressCompleted) {
                    etAddress.setText(((ExcludedLocation) location).getAddress());
                    etAddress.setSelection(etAddress.getText().length());
                } else {
                    Intent intent = new Intent();
                    intent.putExtra(BUNDLE_EXCLUDE_LOCATION, ((ExcludedLocation) location));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        rvGeocode.setAdapter(rvAdapter);
        etAddress.addTextChangedListener(this);
    }

    @OnClick(R.id.back)
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

    @Override
    public void afterTextChanged(Editable editable) {
        // Cancels the previous search so results from an older keystroke cannot arrive after newer
        // ones.
        if (resultPrediction != null && !resultPrediction.isCanceled())
            resultPrediction.cancel();
        // While the client is not connected the text change starts no search and the list keeps
        // its contents.
        if (googleApiClient.isConnected()) {
            resultPrediction = Places.GeoDataApi.getAutocompletePredictions(googleApiClient, editable.toString(), boundsNetherlands, autocompleteFilter);
            // Chains two requests: the predictions yield place ids, those ids are fetched as
            // places in one batch, and andFinally receives that batch.
            resultPrediction.then(new ResultTransform<AutocompletePredictionBuffer, PlaceBuffer>() {
                @Nullable
                @Override
                public PendingResult<PlaceBuffer> onSuccess(@NonNull AutocompletePredictionBuffer autocompletePredictions) {
                    PendingResult<PlaceBuffer> result = null;
                    if (autocompletePredictions.getCount() > 0) {
                        final List<String> listId = new ArrayList<>();
                        for (int i = 0; i < autocompletePredictions.getCount(); i++) {
                            listId.add(autocompletePredictions.get(i).getPlaceId());
                        }
                        // The ids were copied into listId first, so the buffer can be released
                        // before the place request is made.
                        autocompletePredictions.release();
                        result = Places.GeoDataApi.getPlaceById(googleApiClient, listId.toArray(new String[listId.size()]));
                    } else {
                        // With no predictions no place request is made, null is returned, and the
                        // current-location lookup repopulates the list.
                        locationHelper.getLocation();
                        autocompletePredictions.release();
                    }

                    return result;
                }
            }).andFinally(new ResultCallbacks<PlaceBuffer>() {
                @Override
                public void onSuccess(@NonNull PlaceBuffer places) {
                    if (places.getCount() > 0) {
                        List<Place> placeList = new ArrayList<>();
                        for (int i = 0; i < places.getCount(); i++) {
                            placeList.add(places.get(i));
                        }
                        // setNewPlaces runs before places.release, since the Place objects in
                        // placeList are read from this buffer.
                        setNewPlaces(placeList);
                    } else
                        locationHelper.getLocation();

                    places.release();
                }

                @Override
                public void onFailure(@NonNull Status status) {
                }
            });
        }
    }

    /**
     * Reverse-geocodes each place to its first address and replaces the list with the results. A
     * place with no address, or whose lookup throws IOException, is skipped, so 3 places with one
     * unresolved give a list of 2, and the list can end up empty.
     */
    private void setNewPlaces(List<Place> placeList){
        List<Object> excludedLocationList = new ArrayList<>();
        for (int i = 0; i < placeList.size(); i++) {
            try {
                List<Address> addresses = geocoder.getFromLocation(placeList.get(i).getLatLng().latitude, placeList.get(i).getLatLng().longitude, 1);
                if (addresses == null || addresses.isEmpty())
                    continue;
                Address address = addresses.get(0);
                ExcludedLocation excludedLocation = new ExcludedLocation(address.getAddressLine(0), address.getLatitude(), address.getLongitude());
                excludedLocationList.add(excludedLocation);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        rvAdapter.replaceData(excludedLocationList);
    }

    private void initDataForPlaces() {
        // The corners come from Constants and bound the autocomplete search area.
        boundsNetherlands = new LatLngBounds(new LatLng(Constants.LAT_BOUNDS, Constants.LON_BOUNDS), new LatLng(Constants.LAT_BOUNDS2, Constants.LON_BOUNDS2));
        // Limits predictions to results with the country code NL.
        autocompleteFilter = new AutocompleteFilter.Builder()
                .setCountry("NL")
                .setTypeFilter(0).build();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    protected void onStop() {
        super.onStop();
        // stopAutoManage is called only while the client is connected, and only when the screen
        // is closing, so that a return to the screen connects the client again.
        if (isFinishing() && googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.stopAutoManage(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper created in initLocationHelper is released with the activity.
        locationHelper.release();
    }
}
