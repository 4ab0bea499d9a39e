/*
 * Shared keys for intent extras and result receivers, two result codes, and two latitude/longitude
 * bound pairs.
 */
package eu.norvonia.util;

public class Constants {
    /**
     * Prefix for the RECEIVER, RESULT_DATA_KEY and LOCATION_DATA_EXTRA keys below, so RECEIVER is
     * eu.norvonia.RECEIVER.
     */
    public static final String PACKAGE_NAME =
            "eu.norvonia";

    /**
     * Plain key names with no package prefix, unlike the keys further down.
     */
    public static final String CHOISE_LIST = "CHOISE_LIST";
    public static final String CHOISE_SAVE_ID = "CHOISE_SAVE_ID";
    public static final String CHOISE_TITLE = "CHOISE_TITLE";
    public static final String CHOISE_ID = "CHOISE_ID";
    public static final String SCREEN_ID = "SCREEN_ID";

    /**
     * The result code for receivers.
     */
    public static final int SUCCESS_RESULT = 0;

    /**
     * The result code for receivers.
     */
    public static final int FAILURE_RESULT = 1;

    /**
     * Key for the result receiver.
     */
    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";

    /**
     * Key for the result data.
     */
    public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";

    /**
     * Location data.
     */
    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";

    /**
     * The second pair is larger in both coordinates than the first, so LAT_BOUNDS to LAT_BOUNDS2
     * and LON_BOUNDS to LON_BOUNDS2 form increasing ranges.
     */
    public static final double LAT_BOUNDS = 51.14791;
    public static final double LON_BOUNDS = 3.416748;
    public static final double LAT_BOUNDS2 = 53.667019;
    public static final double LON_BOUNDS2 = 7.261963;
}
