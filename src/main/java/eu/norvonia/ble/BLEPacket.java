/*
 * Pairs the bytes of one queued write with its target characteristic UUID.
 */
package eu.norvonia.ble;

import java.util.UUID;

public class BLEPacket {
    public final byte[] data;
    public final UUID uuid;

    public BLEPacket(final byte[] data, UUID uuid) {
        this.data = data;
        this.uuid = uuid;
    }
}
