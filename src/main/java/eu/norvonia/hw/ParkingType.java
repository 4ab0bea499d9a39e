/*
 * Maps integer parking-type codes to enum constants and decides, for each type, whether start and
 * stop alerts are shown and which string resource each alert uses.
 */
package eu.norvonia.hw;

import eu.norvonia.R;

public enum ParkingType {
    ERROR(-1),
    PAID(0),
    LICENSE(1),
    BLUE_ZONE(2),
    FREE(3),
    UNKNOWN(4),
    NO_DATA(99),
    EXCLUDED(100);

    private final int value;

    ParkingType(final int newValue) {
        value = newValue;
    }

    public int getValue() {
        return value;
    }

    public static ParkingType fromInteger(int x) {
        // Any code without a case, such as 5 or 98, keeps this ERROR default, so the method never
        // returns null.
        ParkingType retval = ERROR;
        switch(x) {
            case -1: retval = ParkingType.ERROR; break;
            case 0: retval = ParkingType.PAID; break;
            case 1:  retval = ParkingType.LICENSE; break;
            case 2: retval = ParkingType.BLUE_ZONE; break;
            case 3: retval = ParkingType.FREE; break;
            case 4: retval = ParkingType.UNKNOWN; break;
            case 99: retval = ParkingType.NO_DATA; break;
            case 100: retval = ParkingType.EXCLUDED; break;
        }
        return retval;
    }

    public boolean shouldShowStartAlert() {
        // FREE and EXCLUDED are the only types that get no start alert.
        return this == UNKNOWN || this == PAID || this == LICENSE || this == NO_DATA || this == BLUE_ZONE || this == ERROR;
    }

    public boolean shouldShowStopAlert() {
        // Same set as the start alert minus BLUE_ZONE, so a blue zone gets a start alert but no
        // stop alert.
        return this == UNKNOWN || this == PAID || this == LICENSE || this == NO_DATA || this == ERROR;
    }

    public int stopAlertText() {
        // PAID and LICENSE have no case below and keep this general stop text.
        int retval = R.string.noti_stop_parking;
        switch(this) {
            case UNKNOWN: retval = R.string.noti_stop_unknown; break;
            case NO_DATA:  retval = R.string.noti_stop_nodata; break;
            case ERROR: retval = R.string.noti_stop_error; break;
        }
        return retval;
    }

    public int startAlertText() {
        // PAID and LICENSE keep this general start text; the other alerted types override it
        // below.
        int retval = R.string.noti_start_parking;
        switch(this) {
            case UNKNOWN: retval = R.string.noti_start_unknown; break;
            case NO_DATA:  retval = R.string.noti_start_nodata; break;
            case ERROR: retval = R.string.noti_start_error; break;
            case BLUE_ZONE: retval = R.string.noti_blue_zone; break;
        }
        return retval;
    }
}
