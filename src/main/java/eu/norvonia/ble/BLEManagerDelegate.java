/*
 * Callbacks BLEManager uses to report link changes and each value read or notified.
 */
package eu.norvonia.ble;

import android.bluetooth.BluetoothGattCharacteristic;

public interface BLEManagerDelegate {
    void peripheralDidConnect();
    void peripheralDidDisconnect();
    void peripheralDidUpdateValue(BluetoothGattCharacteristic characteristic);
}
