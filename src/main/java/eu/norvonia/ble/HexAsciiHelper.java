/*
 * Turns bytes into uppercase hex text, two characters per byte.
 */
package eu.norvonia.ble;

public class HexAsciiHelper {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        return bytesToHex(bytes, 0, bytes.length);
    }

    public static String bytesToHex(byte[] bytes, int offset, int length) {
        StringBuilder hex = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            // The mask after the shift drops sign extension: byte 0xA5 gives index 10 and then 5,
            // so "A5".
            hex.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0F]).append(HEX_DIGITS[bytes[i] & 0x0F]);
        }
        return hex.toString();
    }
}
