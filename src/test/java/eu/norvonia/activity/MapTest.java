/*
 * Drives the map screen under Robolectric. Each test seeds shared preferences or the location
 * shadow, starts the service host, builds MapActivity, and then checks the markers, the camera,
 * the parking-time label and the screens it launches. The open helper grants location, starts the
 * service, sets up the activity and then captures the GoogleMap through getMapAsync. It idles the
 * main looper after each step so queued callbacks have run before any assertion. The marker
 * helpers rely on the map holding the user's marker first and the car's second. A parked car is
 * seeded through the three preference keys that parkedSecondsAgo writes.
 */
package eu.norvonia.activity;

import static eu.norvonia.AppTestSupport.app;
import static eu.norvonia.AppTestSupport.await;
import static eu.norvonia.AppTestSupport.awaitStarted;
import static eu.norvonia.AppTestSupport.grantLocation;
import static eu.norvonia.AppTestSupport.idle;
import static eu.norvonia.AppTestSupport.moveTo;
import static eu.norvonia.AppTestSupport.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import eu.norvonia.R;
import eu.norvonia.host.ServiceHost;
import eu.norvonia.hw.NorvoNiaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * The car spot is written to preferences and expected back on the car marker. It is stored as
     * a float, which is why positions are compared to within 1e-4 degrees.
     */
    private static final double CAR_LATITUDE = 52.3731;
    private static final double CAR_LONGITUDE = 4.8922;

    /**
     * Filled by the getMapAsync callback in open, and null until that callback has run on the
     * idled looper.
     */
    private GoogleMap map;

    /**
     * Writes a parked car at CAR_LATITUDE and CAR_LONGITUDE whose park time lies the given number
     * of seconds before now, so the label reads an elapsed time of that length. commit is
     * synchronous, so the values are in place before the activity reads them.
     */
    private static void parkedSecondsAgo(long seconds) {
        preferences().edit()
                .putFloat("carLatitudeKey", (float) CAR_LATITUDE)
                .putFloat("carLongitudeKey", (float) CAR_LONGITUDE)
                .putLong("parkTimeKey", System.currentTimeMillis() - seconds * 1000)
                .commit();
    }

    /**
     * Any preference seeding must happen before this call, because the activity reads its state
     * during setup.
     */
    private MapActivity open() {
        grantLocation();
        ServiceHost.start(app());
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        // Lets the service start and the activity's posted work finish before the map is
        // requested.
        idle();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapFragment))
                .getMapAsync(googleMap -> map = googleMap);
        idle();
        return activity;
    }

    /**
     * Index 0 is the user's marker and index 1 the car's. Both exist even with no parked car, as
     * the test without one shows.
     */
    private Marker userMarker() {
        return map.getMarkers().get(0);
    }

    private Marker carMarker() {
        return map.getMarkers().get(1);
    }

    /**
     * A tolerance of 1e-4 degrees absorbs the float round trip of the stored car coordinates.
     */
    private static void assertAt(double latitude, double longitude, LatLng latLng) {
        assertEquals(latitude, latLng.latitude, 1e-4);
        assertEquals(longitude, latLng.longitude, 1e-4);
    }

    @Test
    public void parkedCarIsShownWithItsParkingTimeAndTheButtonTogglesTheCamera() {
        // 3725 s is 1 h 2 min 5 s. The expected label shows hours and minutes only, dropping the
        // seconds.
        parkedSecondsAgo(3725);
        MapActivity activity = open();

        assertTrue(carMarker().isVisible());
        assertAt(CAR_LATITUDE, CAR_LONGITUDE, carMarker().getPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvParkingTime).getVisibility());
        assertEquals("Parked for 1h 2m", ((TextView) activity.findViewById(R.id.tvParkingTime)).getText().toString());

        // While parked the user's fix moves only the user's marker, and the camera follows it.
        moveTo(52.3800, 4.9000);
        // The car marker stays put while the camera target moves to the new fix.
        assertAt(52.3800, 4.9000, userMarker().getPosition());
        assertAt(CAR_LATITUDE, CAR_LONGITUDE, carMarker().getPosition());
        assertAt(52.3800, 4.9000, map.getCameraPosition().target);

        // Each click toggles the camera, first to the car and then back to the user's last fix.
        activity.findViewById(R.id.fab).performClick();
        assertAt(CAR_LATITUDE, CAR_LONGITUDE, map.getCameraPosition().target);
        activity.findViewById(R.id.fab).performClick();
        assertAt(52.3800, 4.9000, map.getCameraPosition().target);
    }

    @Test
    public void parkingTimeUnderAnHourShowsMinutesAndSeconds() {
        // 125 s is 2 min 5 s, and under an hour the label shows minutes and seconds.
        parkedSecondsAgo(125);
        MapActivity activity = open();
        assertEquals("Parked for 2m 5s", ((TextView) activity.findViewById(R.id.tvParkingTime)).getText().toString());
    }

    @Test
    public void withoutAParkedCarOneMarkerFollowsTheUser() {
        // No preferences are seeded, so no car is parked and the parking-time label is GONE.
        MapActivity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.tvParkingTime).getVisibility());
        moveTo(52.0, 5.0);
        assertTrue(userMarker().isVisible());
        // The car marker still exists but is hidden, and its position follows the user's fix just
        // like the visible marker.
        assertFalse(carMarker().isVisible());
        assertAt(52.0, 5.0, userMarker().getPosition());
        assertAt(52.0, 5.0, carMarker().getPosition());
        assertAt(52.0, 5.0, map.getCameraPosition().target);
    }

    @Test
    public void theButtonAndClosingBeforeTheServiceConnectsLeaveTheScreenWhole() {
        // The system has not bound the service yet.
        shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), NorvoNiaService.class));
        // With the service unbindable, the activity never gets a service connection. Clicking the
        // button and running the full teardown must still finish without an exception and leave
        // the activity destroyed.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        controller.get().findViewById(R.id.fab).performClick();
        controller.pause().stop().destroy();
        assertTrue(controller.get().isDestroyed());
    }

    @Test
    public void menuOpensSettings() {
        MapActivity activity = open();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // performIdentifierAction returns true only when an item with that id was found and its
        // action performed.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0));
        awaitStarted(SettingsActivity.class, 1000);
    }

    @Test
    public void switchingLocationOnInTheSettingsDialogRetriesTheLocationRequest() {
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the location-settings check fails, so the activity starts a
        // resolution intent sender under RC_CHECK_LOCATION_SETTINGS.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        grantLocation();
        ServiceHost.start(app());
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        idle();
        MapActivity activity = controller.get();
        assertEquals(MapActivity.RC_CHECK_LOCATION_SETTINGS,
                shadowOf(activity).getLastIntentSenderRequest().requestCode);

        // Pausing removes every location listener. The settings result must register them again
        // even though the activity is not resumed.
        controller.pause();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity.onActivityResult(MapActivity.RC_CHECK_LOCATION_SETTINGS, Activity.RESULT_OK, null);
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationPermissionResultRetriesOrOpensSettings() {
        // Location permission is not granted yet, so setup registers no location listener.
        ServiceHost.start(app());
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        String[] permissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

        grantLocation();
        // Request code 100 is the one the activity answers, and granting both permissions makes it
        // request updates.
        activity.onRequestPermissionsResult(100, permissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // Denial sends the user to SettingsActivity and finishes the map.
        activity.onRequestPermissionsResult(100, permissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        awaitStarted(SettingsActivity.class, 1000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchOpensTheChosenParkingApp() {
        // Registers a launcher activity for the package that choice 1 of parkingAppKey opens, so
        // the launch intent resolves.
        ComponentName parkingApp = new ComponentName("com.parkmobile", "com.parkmobile.Main");
        PackageManager packageManager = app().getPackageManager();
        shadowOf(packageManager).addActivityIfNotPresent(parkingApp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packageManager).addIntentFilterForActivity(parkingApp, launcher);
        preferences().edit().putInt("parkingAppKey", 1).commit();

        MapActivity activity = open();
        SwitchCompat parkingSwitch = activity.findViewById(R.id.switchOpenParkingApp);
        // Clicking launches the chosen app, and the switch ends unchecked instead of staying on.
        parkingSwitch.performClick();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("com.parkmobile", started.getComponent().getPackageName());
        assertFalse(parkingSwitch.isChecked());
    }
}
