/*
 * Opens ChoiseActivity with a title, a list number and the saved choice as extras, lays out its
 * ListView so that rows exist, and checks rows by position. The tests cover the marker on the
 * saved row, returning a tapped row or the saved one through CHOISE_ID, and the preview button on
 * the tone list.
 */
package eu.norvonia.activity;

import static eu.norvonia.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import eu.norvonia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChoiseTest {

    private static ChoiseActivity open(int list, int current) {
        Intent intent = new Intent(app(), ChoiseActivity.class)
                .putExtra("CHOISE_TITLE", "Title")
                .putExtra("CHOISE_LIST", list)
                .putExtra("CHOISE_SAVE_ID", current);
        ChoiseActivity activity = Robolectric.buildActivity(ChoiseActivity.class, intent).setup().get();
        ListView rows = activity.findViewById(R.id.list_item);
        rows.measure(0, 0);
        // A height of 2000 leaves room for every row to exist as a child, since getChildAt only
        // reaches rows that have been laid out.
        rows.layout(0, 0, 1000, 2000);
        return activity;
    }

    private static View row(Activity activity, int position) {
        // getChildAt counts visible children, which equals the adapter position here only because
        // the list is laid out from its top.
        return ((ListView) activity.findViewById(R.id.list_item)).getChildAt(position);
    }

    @Test
    public void marksTheCurrentChoiceAndReturnsTheTappedOne() {
        // List 3 with saved choice 2: row 2 reads 10x and shows the marker, and other rows hide
        // the marker but keep its space while removing the play button entirely.
        ChoiseActivity activity = open(3, 2);
        assertEquals("10x", ((TextView) row(activity, 2).findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, row(activity, 2).findViewById(R.id.choise).getVisibility());
        assertEquals(View.INVISIBLE, row(activity, 1).findViewById(R.id.choise).getVisibility());
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.play).getVisibility());

        row(activity, 1).findViewById(R.id.name).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("CHOISE_ID", -1));
    }

    @Test
    public void backReturnsThePreviousChoice() {
        // Back with saved choice 3 returns 3 unchanged, so leaving without a tap keeps the
        // previous value.
        ChoiseActivity activity = open(1, 3);
        assertEquals("City Parking", ((TextView) row(activity, 3).findViewById(R.id.name)).getText().toString());
        activity.findViewById(R.id.back).performClick();
        assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra("CHOISE_ID", -1));
    }

    @Test
    public void theToneListPreviewsTheToneSoundsFromAssets() throws Exception {
        ChoiseActivity activity = open(2, 0);
        for (String tone : new String[] {"alarm_o.mp3", "alarm_two.mp3", "alarm_th.mp3", "car.mp3"}) {
            // Each tone file must exist among the assets and have a nonzero length.
            assertTrue(activity.getAssets().openFd(tone).getLength() > 0);
        }
        View play = row(activity, 3).findViewById(R.id.play);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        // Tapping play previews the sound without choosing the row, so the activity keeps running.
        assertFalse(activity.isFinishing());
    }
}
