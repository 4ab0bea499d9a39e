/*
 * Shared constants for the app: map zoom and span, timeouts, preference keys, alert and firmware
 * defaults, the label and sound arrays that the choice screens list, and the command and setting
 * bytes sent to the paired device. ChoiseActivity builds its pick lists from alertRepeats,
 * alertSounds and parkingAppKeys in array order, so the position a user picks is an index into
 * these arrays.
 */
package eu.norvonia;

public class AppConstants {

    public static final int defaultMapZoomLevel = 18;
    public static final double mapLatLngDeltaSpan = 0.002d;

    public static final int serverTimeoutSeconds = 30;

    public static final String parkingAppKey = "parkingAppKey";
    public static final String parkingTypeKey = "parkingTypeKey";
    public static final String carLatitudeKey = "carLatitudeKey";
    public static final String carLongitudeKey = "carLongitudeKey";
    public static final String parkTimeKey = "parkTimeKey";
    public static final String isInsideCarKey = "isInsideCarKey";
    public static final String excludedLocationsKey = "excludedLocationsKey";
    public static final String bleConnectedKey = "bleConnectedKey";
    public static final String apiBaseUrl = "https://acceptance.backend.example";
    public static final String pairedDeviceIdKey = "pairedDeviceIdKey";
    public static final String pairedUuidKey = "pairedUuidKey";
    public static final String preferencesKey = "norvoNiaPreferencesKey";
    public static final String alertSoundKey = "alertSoundKey";
    public static final String alertRepeatsKey = "alertRepeatsKey";
    public static final String surpressNotiOffMessageKey = "surpressNotiOffMessageKey";

    public static final byte alertRepeatsDefault = 2;

    public static final byte defaultAlarmInterval = 5;

    public static final double alertDebounceTimeout = 30;

    public static final double excludeLocationRadius = 250;

    public static final int minimumFirmwareVersion = 6;
    public static final int bundledFirmwareVersion = 6;

    public static final int lowBatWarningLevel = 10;

    /**
     * Four string resource ids listed in the same order as the four package names in
     * parkingAppUrls; ChoiseActivity shows these labels when its list type is 1.
     */
    public static final int[] parkingAppKeys = {
            R.string.app_parkline,
            R.string.app_parkmobile,
            R.string.app_smsparking,
            R.string.app_cityparking,
    };

    public static final String[] parkingAppUrls = {
            "nl.parkline",
            "com.parkmobile",
            "com.smsparking.appparking2015",
            "nl.stadsparkeren"
    };

    /**
     * ChoiseActivity's play button maps positions 0 to 3 to four bundled sound files, so an entry
     * added here has no preview sound unless that mapping grows too.
     */
    public static final int[] alertSounds = {
            R.string.tone_standard,
            R.string.tone_dingdong,
            R.string.tone_melody,
            R.string.tone_alarm
    };

    /**
     * Shown as repeat labels by appending "x", so 5 becomes "5x"; a returned choice is a position
     * in this array.
     */
    public static final byte[] alertRepeats = { 0, 5, 10, 15 };

    public static final byte controlCommand = 'A'; //0x41
    public final static byte statusCommand = 'B'; //0x42
    public final static byte settingSetCommand = 'C'; //0x43
    public final static byte settingGetCommand = 'D'; //0x44
    public final static byte enableDfuCommand = 'E'; //0x45
    /**
     * Each setting id pairs with the value constant beneath it; the transmit power values are
     * negative and fit a signed byte, while 1285 is above a byte's range of 127 and so is held as
     * an int.
     */
    public final static byte bleAdvIntervalMsSettingId = 2;
    public final static int bleAdvIntervalMsSettingValue = 1285;
    public final static byte bleConnectedTxPowerSettingId = 0;
    public final static byte bleConnectedTxPowerSettingValue = -16;
    public final static byte bleNotConnectedTxPowerSettingId = 1;
    public final static byte bleNotConnectedTxPowerSettingValue = -8;
    public final static byte blePairedSettingIndex = 4;
}
