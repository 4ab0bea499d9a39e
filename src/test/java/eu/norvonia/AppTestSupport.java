/*
 * Wraps Robolectric so tests can act as both user and phone: grant location permissions, feed GPS
 * fixes and drain the main looper. Waiting combines draining the looper with wall-clock sleeps, so
 * work the app finishes away from the main thread can still be observed.
 */
package eu.norvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What the tests share: the app, its preferences, location fixes and waiting for the app. */
public final class AppTestSupport {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences preferences() {
        // Robolectric gives each test a fresh application, so these preferences start empty in
        // every test.
        return app().getSharedPreferences("norvoNiaPreferencesKey", Context.MODE_PRIVATE);
    }

    public static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The phone's GPS reports a fix. */
    public static void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling delivers the fix to listeners on the main looper before the caller continues.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the app's timers and network are real. */
    public static void await(BooleanSupplier condition, long timeoutMillis) {
        // The deadline is wall-clock time: with 10000 ms and 20 ms sleeps, the condition is
        // checked about 500 times, minus the time spent idling.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Queued callbacks run before the condition is read, and with a timeout of 0 the
            // condition is still checked once before timing out.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next activity that the app starts and checks which one it is. */
    public static Intent awaitStarted(Class<? extends Activity> activity, long timeoutMillis) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call consumes one start,
        // and an earlier start not yet consumed comes before a newer one.
        await(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null, timeoutMillis);
        assertNotNull(started[0]);
        // Compared by class name because the intent names its target only through its component.
        assertEquals(activity.getName(), started[0].getComponent().getClassName());
        return started[0];
    }
}
