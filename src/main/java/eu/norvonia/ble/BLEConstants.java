/*
 * Shared Bluetooth settings: scan and pause durations in milliseconds, the 128-bit UUIDs of the
 * peripheral's service and its data, auth and id characteristics, and the 16-bit standard client
 * configuration descriptor used to turn on notifications.
 */
package eu.norvonia.ble;

import java.util.UUID;

public class BLEConstants {
    public static final long SCAN_TIMEOUT = 5000;
    public static final long CONNECT_TIMEOUT = 10000;

    /**
     * The ACTIVE pause applies while the screen is interactive, the INACTIVE one otherwise.
     */
    public static final long PAUSE_TIMEOUT_ACTIVE = 5000;
    public static final long PAUSE_TIMEOUT_INACTIVE = 20000;

    public static final UUID UUID_SERVICE = UUID.fromString("00000001-9218-ecff-18c3-285b4aaae126");
    public static final UUID UUID_CHAR_DATA = UUID.fromString("00000002-9218-ecff-18c3-285b4aaae126");
    public static final UUID UUID_CHAR_AUTH = UUID.fromString("00000003-9218-ecff-18c3-285b4aaae126");
    public static final UUID UUID_CHAR_ID = UUID.fromString("00000004-9218-ecff-18c3-285b4aaae126");

    // Keep this one 16 bit
    public static final UUID UUID_CLIENT_CONFIGURATION = BluetoothHelper.sixteenBitUuid(0x2902);
}
