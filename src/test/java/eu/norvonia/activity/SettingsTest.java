/*
 * Exercises SettingsActivity: the paired button's name, battery and firmware; the three choice
 * rows that round-trip through ChoiseActivity; and the excluded-location list kept as JSON strings
 * in excludedLocationsKey. Tests that need a live link store the address as paired, start the
 * service and wait for a simulated CarButton to connect before building the screen. choose answers
 * the chooser itself by checking the intent and delivering a result straight to the activity. For
 * that reason the row, list id and current position must match what the screen sends.
 */
package eu.norvonia.activity;

import static eu.norvonia.AppTestSupport.app;
import static eu.norvonia.AppTestSupport.await;
import static eu.norvonia.AppTestSupport.idle;
import static eu.norvonia.AppTestSupport.preferences;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import eu.norvonia.R;
import eu.norvonia.db.entity.ExcludedLocation;
import eu.norvonia.db.entity.MyLocation;
import eu.norvonia.host.CarButton;
import eu.norvonia.host.ServiceHost;
import eu.norvonia.hw.NorvoNiaService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the row, checks the chooser it opens and answers it with the given position. */
    private static void choose(SettingsActivity activity, int row, int list, int current, int position) {
        activity.findViewById(row).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ChoiseActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(list, chooser.getIntExtra("CHOISE_LIST", 0));
        // The default of -1 makes a missing current-position extra fail the check instead of
        // reading as 0.
        assertEquals(current, chooser.getIntExtra("CHOISE_SAVE_ID", -1));
        // The reply carries only CHOISE_ID, the chosen position.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("CHOISE_ID", position));
    }

    @Test
    public void showsTheButtonItsBatteryAndTheVersion() throws Exception {
        preferences().edit().putString("pairedUuidKey", ADDRESS).commit();
        NorvoNiaService service = ServiceHost.start(app());
        // The id is shown as the first four bytes in hex, then the next four in hex, then the last
        // four as a number. Here 0,0,0,9 gives 9.
        CarButton button = new CarButton(app(), ADDRESS, new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 9}, -60);
        await(() -> service.isConnected, 5000);
        // The status arrives before the screen is built, and the screen must still show the stored
        // battery and firmware.
        button.sendStatus(6, 42);

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        assertEquals("Button (01020304-05060708-9)", text(activity, R.id.device_status));
        assertEquals("42%", text(activity, R.id.percent));
        assertEquals("1.5(40)", text(activity, R.id.version));
    }

    @Test
    public void choicesAreStoredAndTheNewToneIsSentToTheButton() {
        preferences().edit().putString("pairedUuidKey", ADDRESS).commit();
        NorvoNiaService service = ServiceHost.start(app());
        CarButton button = new CarButton(app(), ADDRESS, new byte[12], -60);
        await(() -> service.isConnected, 5000);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        // No status has arrived on this link, so the battery shows a dash.
        assertEquals("-", text(activity, R.id.percent));

        choose(activity, R.id.open, 1, 0, 2);
        assertEquals(2, preferences().getInt("parkingAppKey", 0));
        assertEquals("SMS Parking", text(activity, R.id.choise_app));

        // Tone position 3 is sent at once to the connected button, and the alert command ends with
        // 3.
        choose(activity, R.id.tone, 2, 0, 3);
        assertEquals(3, preferences().getInt("alertSoundKey", 0));
        assertEquals("Alarm", text(activity, R.id.choise_tone));
        assertArrayEquals(new byte[] {0x41, 3, 5, 1, 3}, button.commands.get(button.commands.size() - 1));

        // Repeats default to position 2 when nothing is stored, as the expected current position
        // shows.
        choose(activity, R.id.repeat, 3, 2, 1);
        assertEquals(1, preferences().getInt("alertRepeatsKey", 2));
        assertEquals("5x", text(activity, R.id.choise_repeat));
    }

    @Test
    public void aToneChosenBeforeTheServiceConnectsIsStored() {
        // The service cannot bind, so the screen never gets a connection, yet the tone is still
        // stored.
        shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), NorvoNiaService.class));
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        choose(activity, R.id.tone, 2, 0, 1);
        assertEquals(1, preferences().getInt("alertSoundKey", 0));
    }

    @Test
    public void excludedLocationsAreListedAddedAndRemovedAfterAYes() {
        // Each entry is stored as an ExcludedLocation JSON string in a string set.
        Set<String> stored = new HashSet<>(Arrays.asList(
                new ExcludedLocation("Damrak 1, Amsterdam", 52.376, 4.898).toJSON()));
        preferences().edit().putStringSet("excludedLocationsKey", stored).commit();
        ServiceHost.start(app());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvLocations);
        assertEquals(1, list.getAdapter().getItemCount());

        activity.findViewById(R.id.add).performClick();
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AddActivity.class.getName(), add.getComponent().getClassName());
        shadowOf(activity).receiveResult(add, Activity.RESULT_OK, new Intent()
                .putExtra(AddActivity.BUNDLE_EXCLUDE_LOCATION, new MyLocation("Neude 11, Utrecht", 52.093, 5.119)));
        // The AddActivity result adds a row and persists a second JSON entry.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, preferences().getStringSet("excludedLocationsKey", null).size());

        // Measure and layout make the RecyclerView create its child views, so that getChildAt
        // returns a row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        TextView first = list.getChildAt(0).findViewById(R.id.address);
        String removed = first.getText().toString();
        // Clicking the address opens a confirmation dialog, and nothing is removed until its
        // positive button is pressed.
        first.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        Set<String> left = preferences().getStringSet("excludedLocationsKey", null);
        assertEquals(1, left.size());
        // The entry that is left must not mention the removed address.
        assertTrue(!left.iterator().next().contains(removed));
    }
}
