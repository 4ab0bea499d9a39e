/*
 * Checks where the splash screen routes. With no pairedUuidKey it opens WelcomeActivity, and with
 * one stored it opens MapActivity.
 */
package eu.norvonia.activity;

import static eu.norvonia.AppTestSupport.app;
import static eu.norvonia.AppTestSupport.awaitStarted;
import static eu.norvonia.AppTestSupport.preferences;

import eu.norvonia.host.ServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensWelcomeWhileNoButtonIsPaired() {
        ServiceHost.start(app());
        Robolectric.buildActivity(SplashScreen.class).setup();
        awaitStarted(WelcomeActivity.class, 5000);
    }

    @Test
    public void splashOpensMapWhenAButtonIsPaired() {
        // A stored address is enough to route to the map.
        preferences().edit().putString("pairedUuidKey", "AA:BB:CC:DD:EE:01").commit();
        ServiceHost.start(app());
        Robolectric.buildActivity(SplashScreen.class).setup();
        awaitStarted(MapActivity.class, 5000);
    }
}
