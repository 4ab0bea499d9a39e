package eu.norvonia.ble;

import java.util.UUID;

public class BluetoothHelper {

    /**
     * The 128-bit form 0000xxxx-0000-1000-8000-00805f9b34fb of a 16-bit Bluetooth UUID.
     */
    public static UUID sixteenBitUuid(long shortUuid) {
        return new UUID(((shortUuid & 0xFFFF) << 32) | 0x1000L, 0x800000805F9B34FBL);
    }
}
