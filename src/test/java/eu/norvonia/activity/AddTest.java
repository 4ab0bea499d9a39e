/*
 * Drives AddActivity in Robolectric with geocoding replaced by fixed answers: the shadow of each
 * geocoder the activity holds returns one prepared Address for any lookup. One test reaches the
 * list through a GPS fix, the other through typed text after a pause-stop-restart cycle, and both
 * end by tapping the row's address and reading the parcelled result.
 */
package eu.norvonia.activity;

import static eu.norvonia.AppTestSupport.grantLocation;
import static eu.norvonia.AppTestSupport.idle;
import static eu.norvonia.AppTestSupport.moveTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;

import eu.norvonia.R;
import eu.norvonia.db.entity.ExcludedLocation;
import eu.norvonia.db.entity.MyLocation;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AddTest {

    private static Address address(String line, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        // The row text the tests assert equals this first address line.
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setCountryCode("NL");
        return address;
    }

    /** The address geocoding finds for any position the activity looks up. */
    private static void reverseGeocodesTo(AddActivity activity, Address address) {
        // Reaches the private field by the name geocoder, so renaming that field in AddActivity
        // breaks these tests.
        Geocoder geocoder = ReflectionHelpers.getField(activity, "geocoder");
        shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
    }

    private static View row(AddActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rvGeocode);
        assertEquals(1, list.getAdapter().getItemCount());
        // Views are not laid out on their own here, so measure and layout are forced to create the
        // row's child view before it is read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list.getChildAt(0);
    }

    @Test
    public void theCurrentLocationIsOfferedFilledInAndReturned() {
        // Granted before the activity is built, so any permission check made during setup already
        // passes.
        grantLocation();
        AddActivity activity = Robolectric.buildActivity(AddActivity.class).setup().get();
        reverseGeocodesTo(activity, address("Damrak 1, Amsterdam", 52.376, 4.898));
        // This fix is what puts the single row on screen, looked up through the address prepared
        // just before.
        moveTo(52.376, 4.898);

        View row = row(activity);
        assertEquals("Damrak 1, Amsterdam", ((TextView) row.findViewById(R.id.address)).getText().toString());
        // fill-in copies the address into the street field; the result is produced only by the
        // later tap on the address.
        row.findViewById(R.id.fill_in).performClick();
        assertEquals("Damrak 1, Amsterdam", ((EditText) activity.findViewById(R.id.street)).getText().toString());

        row.findViewById(R.id.address).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ExcludedLocation result = shadowOf(activity).getResultIntent().getParcelableExtra(AddActivity.BUNDLE_EXCLUDE_LOCATION);
        // The current-location row must come back as MyLocation and not as a plain
        // ExcludedLocation.
        assertTrue(result instanceof MyLocation);
        // Compared within 1e-6, so 52.376 must come back unchanged to six decimal places.
        assertEquals(52.376, result.getLocation().getLatitude(), 1e-6);
    }

    @Test
    public void aTypedAddressOffersThePlacesFoundAfterLeavingAndReturning() {
        ActivityController<AddActivity> controller = Robolectric.buildActivity(AddActivity.class).setup();
        // The full lifecycle cycle checks that the activity still answers typed input after being
        // stopped and brought back.
        controller.pause().stop().restart().start().resume();
        AddActivity activity = controller.get();
        GoogleApiClient client = ReflectionHelpers.getField(activity, "googleApiClient");
        // Both the GoogleApiClient's geocoder and the activity's own geocoder get answers; the row
        // text asserted below matches only the second one's line.
        shadowOf(client.getGeocoder()).setFromLocation(Collections.singletonList(address("Neude 11", 52.093, 5.119)));
        reverseGeocodesTo(activity, address("Neude 11, 3512 AG Utrecht", 52.093, 5.119));

        ((EditText) activity.findViewById(R.id.street)).setText("Neude 11");
        // Idling lets the text-change handling and the lookup finish on the main looper before the
        // list is read.
        idle();
        View row = row(activity);
        assertEquals("Neude 11, 3512 AG Utrecht", ((TextView) row.findViewById(R.id.address)).getText().toString());
        row.findViewById(R.id.address).performClick();
        ExcludedLocation result = shadowOf(activity).getResultIntent().getParcelableExtra(AddActivity.BUNDLE_EXCLUDE_LOCATION);
        assertEquals("Neude 11, 3512 AG Utrecht", result.getAddress());
    }
}
