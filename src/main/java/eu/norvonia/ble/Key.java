/*
 * Supplies a fixed key of KEY_LENGTH bytes; the array returned by getKey holds exactly 32 entries,
 * matching that constant.
 */
package eu.norvonia.ble;

public class Key {

    public static final int KEY_LENGTH = 32;

    // Placeholder: insert the real 32-byte key here
    public static byte[] getKey() {
        // A new array is built on every call, so a caller that changes its copy leaves later calls
        // unaffected.
        return new byte[]{
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00
        };
    }
}
