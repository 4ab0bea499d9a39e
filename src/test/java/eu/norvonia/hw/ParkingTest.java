/*
 * Drives the service's parking logic end to end with a simulated button, location fixes fed
 * through moveTo, and a local ParkingBackend routed into AndroidNetworking. startPaired connects
 * the paired button and registers a listener that records battery and range events as strings. It
 * then clears events, commands and notifications so each test sees only its own effects. A typical
 * run leaves range, feeds a fix so the service stores the car location and asks the backend for
 * the parking type, and waits for the exit event and notification. It then re-enters range to end
 * parking.
 */
package eu.norvonia.hw;

import static eu.norvonia.AppTestSupport.app;
import static eu.norvonia.AppTestSupport.await;
import static eu.norvonia.AppTestSupport.grantLocation;
import static eu.norvonia.AppTestSupport.idle;
import static eu.norvonia.AppTestSupport.moveTo;
import static eu.norvonia.AppTestSupport.preferences;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.androidnetworking.AndroidNetworking;

import eu.norvonia.R;
import eu.norvonia.activity.MapActivity;
import eu.norvonia.db.entity.ExcludedLocation;
import eu.norvonia.host.CarButton;
import eu.norvonia.host.ParkingBackend;
import eu.norvonia.host.ServiceHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParkingTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    /**
     * Reported to the backend as 12345678-0A0B0C0D-258. The first two groups of four bytes appear
     * in hex, and the last four appear as one number, 0x0102 being 258.
     */
    private static final byte[] ID = {0x12, 0x34, 0x56, 0x78, 0x0A, 0x0B, 0x0C, 0x0D, 0, 0, 1, 2};
    /**
     * The beep uses the same layout as in pairing and is the default alert sent on returning to
     * the car.
     */
    private static final byte[] BEEP = {0x41, 3, 5, 10, 0};

    private ParkingBackend backend;
    private NorvoNiaService service;
    private CarButton button;
    /**
     * A CopyOnWriteArrayList lets await read events while the listener appends to them.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = new ParkingBackend();
        grantLocation();
    }

    @After
    public void tearDown() {
        // Closes the backend that setUp creates for each test.
        backend.close();
    }

    /** The service starts with the paired button in range, and the backend routed here. */
    private void startPaired() {
        preferences().edit().putString("pairedUuidKey", ADDRESS).commit();
        service = ServiceHost.start(app());
        button = new CarButton(app(), ADDRESS, ID, -60);
        // Points the networking library at the test backend's client, so the service's requests
        // arrive there.
        AndroidNetworking.initialize(app(), backend.client());
        service.addListener(new NorvoNiaServiceListener() {
            @Override
            public void batteryUpdated(int batteryLevel) {
                events.add("battery " + batteryLevel);
            }

            @Override
            public void carDidEnterRange() {
                events.add("entered");
            }

            @Override
            public void carDidExitRange() {
                events.add("exited");
            }
        });
        // Waits on both conditions, so the greeting is complete before the buffers are cleared.
        await(() -> service.isConnected && button.authenticated, 5000);
        events.clear();
        button.commands.clear();
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    private static Notification alert() {
        // Reads notification id 0, which is null when nothing has been posted; the excluded and
        // restart tests rely on that.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private static String alertText() {
        return shadowOf(alert()).getContentText().toString();
    }

    @Test
    public void leavingTheCarStartsParkingAndComingBackEndsIt() throws Exception {
        startPaired();
        button.leaveRange();
        await(() -> !service.isConnected, 2000);
        // The first fix after leaving range becomes the car location and starts the parking-type
        // lookup.
        moveTo(52.3731, 4.8922);
        assertEquals(52.3731, service.carLocation.getLatitude(), 1e-4);
        await(() -> preferences().getLong("parkingTypeKey", -1) == ParkingType.PAID.getValue(), 5000);
        // There is no exit event yet, because it is delayed after the fix.
        assertTrue(events.isEmpty());

        // Parking starts 30 s after the fix.
        await(() -> events.contains("exited"), 35000);
        assertEquals(app().getString(R.string.noti_start_parking), alertText());
        assertFalse(preferences().getBoolean("isInsideCarKey", true));
        assertTrue(new String(Files.readAllBytes(new File(app().getFilesDir(), "norvonia.log").toPath()))
                .contains("Start parking notification displayed"));
        // A further fix lets the service send the start-session request.
        moveTo(52.3731, 4.8922);
        await(() -> backend.startedSessions.size() == 1, 5000);
        assertEquals("12345678-0A0B0C0D-258", backend.startedSessions.get(0).optString("ButtonId"));

        button.enterRange();
        await(() -> events.contains("entered"), 5000);
        assertEquals(app().getString(R.string.noti_stop_parking), alertText());
        // Entering range beeps the button with the default alert.
        assertArrayEquals(BEEP, button.commands.get(button.commands.size() - 1));
        assertTrue(preferences().getBoolean("isInsideCarKey", false));
        // A fix after the return sends the stop request, and the car location is then cleared.
        moveTo(52.3731, 4.8922);
        await(() -> backend.stoppedSessions.size() == 1, 5000);
        assertNull(service.carLocation);
    }

    private void excludeAround(double latitude, double longitude) {
        preferences().edit().putStringSet("excludedLocationsKey", Collections.singleton(
                new ExcludedLocation("Home", latitude, longitude).toJSON())).commit();
    }

    @Test
    public void leavingTheCarAtAnExcludedLocationStartsNoParkingAndTheMapShowsTheCar() {
        // About 100 m north of the fix.
        excludeAround(52.0916, 5.1214);
        startPaired();
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        idle();
        assertEquals(View.GONE, map.findViewById(R.id.tvParkingTime).getVisibility());

        button.leaveRange();
        await(() -> !service.isConnected, 2000);
        moveTo(52.0907, 5.1214);
        // The type is checked right after moveTo, with no await.
        assertEquals(ParkingType.EXCLUDED.getValue(), preferences().getLong("parkingTypeKey", -1));
        // The exit comes within 1 s, without the 30 s wait of the paid case, and the map then
        // shows the parking time.
        await(() -> events.contains("exited"), 1000);
        assertEquals(View.VISIBLE, map.findViewById(R.id.tvParkingTime).getVisibility());

        // Coming back: an excluded spot gives no stop alert.
        button.enterRange();
        await(() -> events.contains("entered"), 5000);
        assertEquals(View.GONE, map.findViewById(R.id.tvParkingTime).getVisibility());
        // An excluded spot gets neither an alert nor a backend session.
        assertNull(alert());
        assertTrue(backend.startedSessions.isEmpty());
    }

    @Test
    public void aSpotJustOutside250MetresOfAnExcludedLocationIsAskedOfTheBackend() {
        // About 260 m north of the fix, which lies in the blue zone.
        excludeAround(52.093038, 5.1214);
        startPaired();
        button.leaveRange();
        await(() -> !service.isConnected, 2000);
        moveTo(52.0907, 5.1214);
        // The backend's answer becomes the parking type, because the spot lies outside the
        // excluded radius.
        await(() -> preferences().getLong("parkingTypeKey", -1) == ParkingType.BLUE_ZONE.getValue(), 5000);
        // The exit still waits for its delay, so no event has fired yet.
        assertTrue(events.isEmpty());
    }

    @Test
    public void theFirstStopAlertAfterARestartWhileConnectedIsDebounced() {
        // Preferences as a run would leave them when it was connected and parked in a paid spot.
        preferences().edit().putBoolean("bleConnectedKey", true)
                .putLong("parkingTypeKey", ParkingType.PAID.getValue()).commit();
        preferences().edit().putString("pairedUuidKey", ADDRESS).commit();
        service = ServiceHost.start(app());
        button = new CarButton(app(), ADDRESS, ID, -60);
        await(() -> service.isConnected && button.authenticated, 5000);
        // Reconnecting after this restart posts no stop alert and sends no beep.
        assertNull(alert());
        assertTrue(button.commands.isEmpty());
    }

    @Test
    public void statusNotificationsSetBatteryAndFirmware() throws Exception {
        startPaired();
        // Firmware 7 and battery 85 are stored, and only the battery is reported to listeners.
        button.sendStatus(7, 85);
        assertEquals(85, service.batteryLevel);
        assertEquals(7, service.firmwareVersion);
        assertEquals(Collections.singletonList("battery 85"), events);
    }

    @Test
    public void switchingAirplaneModeOnDisconnectsTheButton() {
        startPaired();
        // The setting is written before the broadcast so the receiver reads airplane mode as on,
        // and idle then runs the receiver.
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        app().sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        idle();
        assertFalse(service.isConnected);
    }
}
