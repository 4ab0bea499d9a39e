/*
 * Checks how ParkingType maps the backend's integer codes to constants, which types raise a start
 * or stop alert, and which string resource each alert shows.
 */
package eu.norvonia.hw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.norvonia.R;

import org.junit.Test;

public class ParkingTypeTest {

    @Test
    public void backendCodesMapToTypesAndUnknownCodesToError() {
        for (ParkingType type : ParkingType.values()) {
            // Each constant's getValue() must lead back to that same constant, so no two constants
            // may share a code.
            assertEquals(type, ParkingType.fromInteger(type.getValue()));
        }
        // An integer that matches no known code, here 5, must come back as ERROR.
        assertEquals(ParkingType.ERROR, ParkingType.fromInteger(5));
    }

    @Test
    public void freeAndExcludedSpotsGiveNoAlertAndBlueZonesNoStopAlert() {
        for (ParkingType type : ParkingType.values()) {
            // The rule under test is that every type except FREE and EXCLUDED raises a start
            // alert, and BLUE_ZONE additionally raises no stop alert.
            boolean alerts = type != ParkingType.FREE && type != ParkingType.EXCLUDED;
            // The constant's name is the failure message, so a failure names the type that broke
            // the rule.
            assertEquals(type.name(), alerts, type.shouldShowStartAlert());
            assertEquals(type.name(), alerts && type != ParkingType.BLUE_ZONE, type.shouldShowStopAlert());
        }
    }

    @Test
    public void alertTextsFollowTheType() {
        assertEquals(R.string.noti_start_parking, ParkingType.PAID.startAlertText());
        // LICENSE shares PAID's start text.
        assertEquals(R.string.noti_start_parking, ParkingType.LICENSE.startAlertText());
        // BLUE_ZONE's stop text is not checked because that type shows no stop alert.
        assertEquals(R.string.noti_blue_zone, ParkingType.BLUE_ZONE.startAlertText());
        assertEquals(R.string.noti_start_unknown, ParkingType.UNKNOWN.startAlertText());
        assertEquals(R.string.noti_start_nodata, ParkingType.NO_DATA.startAlertText());
        assertEquals(R.string.noti_start_error, ParkingType.ERROR.startAlertText());
        assertEquals(R.string.noti_stop_parking, ParkingType.PAID.stopAlertText());
        assertEquals(R.string.noti_stop_unknown, ParkingType.UNKNOWN.stopAlertText());
        assertEquals(R.string.noti_stop_nodata, ParkingType.NO_DATA.stopAlertText());
        assertEquals(R.string.noti_stop_error, ParkingType.ERROR.stopAlertText());
        assertFalse(ParkingType.EXCLUDED.shouldShowStartAlert());
        assertTrue(ParkingType.ERROR.shouldShowStopAlert());
    }
}
