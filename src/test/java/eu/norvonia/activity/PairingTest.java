/*
 * Walks the pairing flow against a simulated CarButton, built from an address, a 12-byte id and a
 * signal strength. It covers the search from WelcomeActivity, the choice of the strongest button,
 * the confirm, try-again and out-of-range paths of ConfirmActivity, and unpairing from settings.
 * Most tests reach the confirm screen through confirming, which connects the service before the
 * activity is built, so the screen starts with a live link. Assertions read the commands the
 * button received, in order, and read pairing state both from the service and from pairedUuidKey.
 */
package eu.norvonia.activity;

import static eu.norvonia.AppTestSupport.app;
import static eu.norvonia.AppTestSupport.await;
import static eu.norvonia.AppTestSupport.awaitStarted;
import static eu.norvonia.AppTestSupport.idle;
import static eu.norvonia.AppTestSupport.preferences;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import eu.norvonia.R;
import eu.norvonia.host.CarButton;
import eu.norvonia.host.ServiceHost;
import eu.norvonia.hw.NorvoNiaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    /**
     * This is the alert command laid out in the beep comment below, with duration, repeats and
     * tone all zero; it is expected whenever a beep is cancelled.
     */
    private static final byte[] STOP_BEEP = {0x41, 3, 0, 0, 0};

    private NorvoNiaService service;
    private CarButton button;
    /**
     * Kept so that confirmPairsAndShowsTheReadyScreen can recreate the screen.
     */
    private ActivityController<ConfirmActivity> confirmScreen;

    @Test
    public void welcomeFindsTheButtonAndOpensConfirm() {
        service = ServiceHost.start(app());
        button = new CarButton(app(), ADDRESS, new byte[12], -60);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // The welcome screen searches and connects on its own, and the long timeout covers the
        // scan and the challenge exchange.
        awaitStarted(ConfirmActivity.class, 10000);
        assertTrue(button.authenticated);
        // The beep: alert command, 3 bytes, 5 s, the default repeats (10) and the default tone.
        assertArrayEquals(new byte[] {0x41, 3, 5, 10, 0}, button.commands.get(0));
    }

    @Test
    public void theSearchConnectsToTheStrongestButton() {
        service = ServiceHost.start(app());
        // -55 dBm is stronger than -70 dBm, so only near should end up connected and
        // authenticated.
        CarButton far = new CarButton(app(), "AA:BB:CC:DD:EE:02", new byte[12], -70);
        CarButton near = new CarButton(app(), "AA:BB:CC:DD:EE:03", new byte[12], -55);
        service.findDevice();
        await(() -> near.authenticated, 10000);
        assertFalse(far.isConnected());
    }

    /** A button found by the search, answering the challenge, and the confirm screen open. */
    private ConfirmActivity confirming() {
        service = ServiceHost.start(app());
        button = new CarButton(app(), ADDRESS, new byte[12], -60);
        service.findDevice();
        // Waits for the link rather than for a screen change, so the test builds the confirm
        // screen itself.
        await(() -> service.bleManager.isConnected(), 10000);
        confirmScreen = Robolectric.buildActivity(ConfirmActivity.class).setup();
        return confirmScreen.get();
    }

    @Test
    public void confirmPairsAndShowsTheReadyScreen() {
        ConfirmActivity activity = confirming();
        activity.findViewById(R.id.confirm).performClick();
        // Turning the phone recreates the screen, which stays on ready.
        activity = confirmScreen.recreate().get();
        idle();

        // Confirming stores the button's address as the paired id.
        assertEquals(ADDRESS, preferences().getString("pairedUuidKey", null));
        assertTrue(service.isPaired());
        // The check reads from the end, so the earlier search and beep commands stay out of it.
        // Only the stop beep and the three settings writes are checked.
        int sent = button.commands.size();
        assertArrayEquals(STOP_BEEP, button.commands.get(sent - 4));
        // Paired flag, then the connected and not-connected transmit power.
        assertArrayEquals(new byte[] {0x43, 2, 4, 1}, button.commands.get(sent - 3));
        assertArrayEquals(new byte[] {0x43, 2, 0, -4}, button.commands.get(sent - 2));
        assertArrayEquals(new byte[] {0x43, 2, 1, 0}, button.commands.get(sent - 1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_ready).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttons_confirm).getVisibility());

        // Pressing back on the ready view returns to the confirm buttons instead of closing the
        // screen.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttons_confirm).getVisibility());
        assertFalse(activity.isFinishing());

        // Confirming again reaches the ready view. Its settings button opens settings, and its
        // start button opens the map and finishes.
        activity.findViewById(R.id.confirm).performClick();
        activity.findViewById(R.id.settings).performClick();
        awaitStarted(SettingsActivity.class, 1000);
        activity.findViewById(R.id.start).performClick();
        awaitStarted(MapActivity.class, 1000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tryAgainStopsTheBeepAndGoesBackToTheSearch() {
        ConfirmActivity activity = confirming();
        activity.findViewById(R.id.try_again).performClick();
        // The beep is stopped before the screen returns to the search.
        assertArrayEquals(STOP_BEEP, button.commands.get(button.commands.size() - 1));
        awaitStarted(WelcomeActivity.class, 1000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theButtonLeavingRangeWhileConfirmingGoesBackToTheSearch() {
        ConfirmActivity activity = confirming();
        // Losing the link alone, with no click, sends the screen back to WelcomeActivity.
        button.leaveRange();
        awaitStarted(WelcomeActivity.class, 2000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unpairInSettingsOpensTheSearchWhichUnpairs() {
        preferences().edit().putString("pairedUuidKey", ADDRESS).commit();
        service = ServiceHost.start(app());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.unpair).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitStarted(WelcomeActivity.class, 1000);
        // Confirming the dialog only opens the search, and the pairing survives until
        // WelcomeActivity starts. That start clears both the service flag and the stored address.
        assertTrue(service.isPaired());

        Robolectric.buildActivity(WelcomeActivity.class).setup();
        idle();
        assertFalse(service.isPaired());
        assertNull(preferences().getString("pairedUuidKey", null));
    }
}
