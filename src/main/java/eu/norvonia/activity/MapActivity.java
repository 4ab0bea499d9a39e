/*
 * Shows the user's position and the parked car's position on a Google map, along with a park
 * duration that updates every second. onCreate binds to NorvoNiaService, and the map is requested
 * only once that binding connects, because marker setup reads the service's carLocation, parkTime
 * and isInsideCar. After that, LocationHelper fixes and the service's range callbacks both write
 * to the shared parkingInfo and the two markers, while a one-second timer redraws the duration
 * from parkingInfo. The floating button swaps the camera between the two stored positions, and
 * onDestroy detaches the listener, unbinds and stops the timer.
 */
package eu.norvonia.activity;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.constraint.Group;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import dagger.android.AndroidInjection;

import eu.norvonia.AppConstants;
import eu.norvonia.R;
import eu.norvonia.db.entity.ParkingInfo;
import eu.norvonia.di.ViewModelFactory;
import eu.norvonia.helper.LocationHelper;
import eu.norvonia.hw.NorvoNiaService;
import eu.norvonia.hw.NorvoNiaServiceListener;
import eu.norvonia.util.PermissionUtil;
import eu.norvonia.viewmodel.MapViewModel;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

/**
 * Screen that shows the user and the parked car on a map. It binds to NorvoNiaService and uses
 * the service's car location, park time and inside-car flag to decide which markers and panels are
 * visible.
 */
public class MapActivity extends AppCompatActivity {
    /**
     * Equal to LocationHelper's request code, so the result of the location-settings prompt that
     * LocationHelper starts reaches the matching case in onActivityResult.
     */
    public static final int RC_CHECK_LOCATION_SETTINGS = LocationHelper.REQUEST_CODE_LOCATION_SETTINGS;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.fab)
    FloatingActionButton fab;
    @BindView(R.id.tvParkingTime)
    TextView tvParkingTime;
    @BindView(R.id.switchOpenParkingApp)
    SwitchCompat switchOpenParkingApp;
    @BindView(R.id.group)
    Group group;
    @Inject
    ViewModelFactory viewModelFactory;
    private MapViewModel mapViewModel;
    private GoogleMap googleMap;
    private SupportMapFragment mapFragment;

    /**
     * True while the camera is held on the car. locationUpdated checks it so user fixes do not
     * pull the camera away, and each fab press flips it.
     */
    private boolean isFindingCar = false;

    private MarkerOptions myMarkerOptions;
    private MarkerOptions carMarkerOptions;
    /**
     * Both markers are created once in initMap and stay null until the map is ready, so every
     * later use is guarded by a googleMap null check.
     */
    private Marker myMarker;
    private Marker carMarker;
    private Timer updateTimer;
    /**
     * Shared screen state: the parking flag, car and user coordinates, and the parking start date.
     * initMap, locationUpdated and the service listener write it; the timer, the fab and
     * locationUpdated read it.
     */
    private ParkingInfo parkingInfo = new ParkingInfo();

    private LocationHelper locationHelper;
    /**
     * Set in onServiceConnected and cleared in onDestroy. initMap and the listener are only
     * started after it has been assigned.
     */
    private NorvoNiaService bleService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection must come before super.onCreate and before the ViewModelProviders call below,
        // which reads viewModelFactory.
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // Views are bound after setContentView so that initViews below sees non-null fields.
        ButterKnife.bind(this);
        mapViewModel = ViewModelProviders.of(this, viewModelFactory).get(MapViewModel.class);
        Intent bindIntent = new Intent(this, NorvoNiaService.class);
        // The map is not requested here; onServiceConnected calls initMap once the service
        // instance is available.
        bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
        initViews();
        initLocationHelper();

        // Refreshes the displayed parking time every second
        updateTimer = new Timer();
        // Timer tasks run on a background thread, so the text update is posted to the UI thread.
        // The first run comes one second after creation, and nothing is drawn until a parking
        // start date is known.
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (parkingInfo.getDateOfStartParking() != null) {
                    runOnUiThread(() -> tvParkingTime.setText(getParkingTime(parkingInfo)));
                }

            }
        }, 1000, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location updates stop while the screen is not in the foreground and restart in onResume.
        locationHelper.removeLocationRequest();

    }

    @Override
    protected void onResume() {
        super.onResume();
        locationHelper.getLocation();

    }

    private void initLocationHelper() {
        locationHelper = new LocationHelper(this);
        // Every location fix from the helper is passed to locationUpdated.
        locationHelper.setLocationListener(this::locationUpdated);
        locationHelper.getLocation();
    }

    private void initSwitch() {
        switchOpenParkingApp.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // The reset below calls this again, unchecked, and that call starts nothing.
            if (!isChecked)
                return;
            // Unchecking at once makes the switch behave as a one-shot launch button.
            switchOpenParkingApp.setChecked(false);
            SharedPreferences preferences = getSharedPreferences(AppConstants.preferencesKey, Context.MODE_PRIVATE);
            // The saved choice is an index into parkingAppUrls, written by SettingsActivity, and
            // is 0 when nothing has been chosen yet. getLaunchIntentForPackage returns null when
            // that package has no launchable activity, and in that case nothing happens.
            int savedId = preferences.getInt(AppConstants.parkingAppKey, 0);
            Intent intent = getPackageManager().getLaunchIntentForPackage(AppConstants.parkingAppUrls[savedId]);
            if (intent != null) {
                startActivity(intent);
            }
        });
    }

    private CharSequence getParkingTime(ParkingInfo parkingInfo) {
        String parkingTime = null;
        Date dateOfStartParking = parkingInfo.getDateOfStartParking();
        if (dateOfStartParking != null) {
            // The subtraction and division are done on longs before widening, so diff holds whole
            // seconds. Example: 3725 s gives h=1, m=2, s=5 and shows "1h 2m"; 125 s gives h=0,
            // m=2, s=5 and shows "2m 5s".
            double diff = (new Date().getTime() - dateOfStartParking.getTime()) / 1000;
            int h = (int) (diff / (60 * 60));
            int m = (int) ((diff % (60 * 60)) / 60);
            int s = (int) (diff % 60);

            if (h > 0)
                parkingTime = getResources().getString(R.string.time_parked) + " " + h + "h " + m + "m";
            else
                parkingTime = getResources().getString(R.string.time_parked) + " " + m + "m " + s + "s";
        }

        // Null when no start date is set; the timer only calls this after checking the date.
        return parkingTime;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_menu, menu);
        return true;
    }

    private void initViews() {
        initToolbar();
        initFab();
        initSwitch();
    }

    private void initFab() {
        fab.setOnClickListener(view -> {
            // Toggles the camera between the user and the car at zoom 18. The icon shows where the
            // next press will go. Until the map is ready there is no camera to move.
            if (googleMap == null)
                return;
            if (isFindingCar) {
                isFindingCar = false;
                fab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.fab_car_background));
                // Returns the camera to the last user position that locationUpdated stored in
                // parkingInfo.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(parkingInfo.getMyLatitude(), parkingInfo.getMyLongitude()), AppConstants.defaultMapZoomLevel));
            } else {
                isFindingCar = true;
                fab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.fab_me_background));
                // The car coordinates come from the service (set in initMap or carDidExitRange) or
                // follow the user's fix while not parking.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(parkingInfo.getCarLatitude(), parkingInfo.getCarLongitude()), AppConstants.defaultMapZoomLevel));

            }
        });
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        // Any menu item opens SettingsActivity; FLAG_ACTIVITY_SINGLE_TOP reuses that activity
        // instead of starting a new one if it is already on top.
        toolbar.setOnMenuItemClickListener(item -> {
            Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return true;
        });
    }

    private void initMap() {
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapFragment);

        // The callback runs on the main thread once the map is ready. It stores the map, adds both
        // markers at (0,0), and then places and shows them from the service's state.
        mapFragment.getMapAsync(googleMap -> {
            MapActivity.this.googleMap = googleMap;

            myMarkerOptions = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ground_overlay_me))
                    .position(new LatLng(0, 0));
            carMarkerOptions = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ground_overlay_car))
                    .position(new LatLng(0, 0));


            myMarker = googleMap.addMarker(myMarkerOptions);
            carMarker = googleMap.addMarker(carMarkerOptions);

            // A stored car location means the car was left behind: parking is marked, the car
            // marker is pinned there and the group is shown. The duration only starts once
            // parkTime is known.
            if (bleService.carLocation != null) {
                LatLng carLatLng = new LatLng(bleService.carLocation.getLatitude(), bleService.carLocation.getLongitude());
                parkingInfo.setParking(true);
                parkingInfo.setCarLongitude(bleService.carLocation.getLongitude());
                parkingInfo.setCarLatitude(bleService.carLocation.getLatitude());
                carMarker.setPosition(carLatLng);
                carMarker.setVisible(true);
                group.setVisibility(View.VISIBLE);
                if (bleService.parkTime != null) {
                    parkingInfo.setDateOfStartParking(bleService.parkTime);
                    tvParkingTime.setText(getParkingTime(parkingInfo));
                }
            } else {
                parkingInfo.setParking(false);
                // With no car location, the car marker shows while the user is inside the car and
                // the user marker shows otherwise; the group is hidden.
                if (bleService.isInsideCar) {
                    myMarker.setVisible(false);
                    carMarker.setVisible(true);
                } else {
                    carMarker.setVisible(false);
                    myMarker.setVisible(true);
                }
                group.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_CHECK_LOCATION_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The user accepted the settings change, so the location request is
                        // retried.
                        locationHelper.getLocation();
                        break;
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(this, "Location can`t be defined correctly! Need change settings!", Toast.LENGTH_SHORT).show();
                        break;
                }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PermissionUtil.LOCATION_PERMISSION_REQUEST_CODE:
                // An empty grantResults (a cancelled request) matches neither branch and does
                // nothing. A denial opens SettingsActivity and finishes this screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationHelper.getLocation();
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Intent intent = new Intent(this, SettingsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                }
        }
    }

    public void locationUpdated(Location location) {
        LatLng newLatLng = new LatLng(location.getLatitude(), location.getLongitude());

        // While parked only the user's position changes; the camera follows it unless isFindingCar
        // is holding it on the car.
        if (parkingInfo.isParking()) {
            parkingInfo.setMyLatitude(newLatLng.latitude);
            parkingInfo.setMyLongitude(newLatLng.longitude);
            if (googleMap != null) {
                if (!isFindingCar) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(newLatLng, AppConstants.defaultMapZoomLevel));
                }
                myMarker.setPosition(newLatLng);
            }
        } else {
            // Not parked: the car is taken to be with the user, so both coordinate pairs and both
            // markers take this fix, and the camera always follows it.
            parkingInfo.setParking(false);
            parkingInfo.setCarLatitude(newLatLng.latitude);
            parkingInfo.setCarLongitude(newLatLng.longitude);
            parkingInfo.setMyLatitude(newLatLng.latitude);
            parkingInfo.setMyLongitude(newLatLng.longitude);

            if (googleMap != null) {
                // Same marker choice as in initMap: the car marker while the user is inside the
                // car, the user marker otherwise.
                if (bleService.isInsideCar) {
                    myMarker.setVisible(false);
                    carMarker.setVisible(true);
                } else {
                    carMarker.setVisible(false);
                    myMarker.setVisible(true);
                }
                myMarker.setPosition(newLatLng);
                carMarker.setPosition(newLatLng);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(newLatLng, AppConstants.defaultMapZoomLevel));
            }
        }
    }

    /**
     * Binding drives setup: the listener is registered and the map requested only after the
     * service instance is known.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bleService = ((NorvoNiaService.LocalBinder) service).getService();
            bleService.addListener(listener);
            initMap();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    /**
     * Range callbacks from the service. Each one posts its work to the UI thread because it
     * changes views and markers.
     */
    NorvoNiaServiceListener listener = new NorvoNiaServiceListener() {
        @Override
        public void carDidExitRange() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A range exit is ignored until the service has a car location. Once it does,
                    // both markers are shown and the duration starts from parkTime.
                    if (bleService.carLocation != null) {
                        parkingInfo.setParking(true);
                        group.setVisibility(View.VISIBLE);
                        if (googleMap != null) {
                            carMarker.setPosition(new LatLng(bleService.carLocation.getLatitude(), bleService.carLocation.getLongitude()));
                            carMarker.setVisible(true);
                            myMarker.setVisible(true);
                        }
                        if (bleService.parkTime != null) {
                            parkingInfo.setDateOfStartParking(bleService.parkTime);
                            tvParkingTime.setText(getParkingTime(parkingInfo));
                        }
                    }
                }
            });
        }

        @Override
        public void carDidEnterRange() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Entering range ends parking: the group is hidden and only the car marker
                    // stays visible, because the user is with the car.
                    parkingInfo.setParking(false);
                    group.setVisibility(View.GONE);
                    if (googleMap != null) {
                        carMarker.setVisible(true);
                        myMarker.setVisible(false);
                    }
                }
            });
        }

        @Override
        public void batteryUpdated(int value) {

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        locationHelper.removeLocationRequest();
        locationHelper.release();

        if (bleService != null) {
            // The listener is removed before the reference is dropped, so the service stops
            // calling back into this finished activity.
            bleService.removeListener(listener);
        }
        bleService = null;

        unbindService(mConnection);

        // Stops the per-second refresh task; otherwise the Timer's thread would keep running.
        updateTimer.cancel();
    }
}
