package eu.norvonia.ble;

import static eu.norvonia.AppTestSupport.app;
import static eu.norvonia.AppTestSupport.await;
import static eu.norvonia.AppTestSupport.preferences;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import eu.norvonia.host.CarButton;
import eu.norvonia.host.ServiceHost;
import eu.norvonia.hw.NorvoNiaService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WriteQueueTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    @Test
    public void aWriteWaitsUntilTheOneInFlightCompletes() {
        preferences().edit().putString("pairedUuidKey", ADDRESS).commit();
        NorvoNiaService service = ServiceHost.start(app());
        CarButton button = new CarButton(app(), ADDRESS, new byte[12], -60);
        await(() -> service.isConnected, 5000);
        List<BluetoothGatt> gatts = shadowOf(((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        button.commands.clear();

        // The button has not acknowledged the first write yet.
        shadowOf(gatt).setWriteCharacteristicResult(1);
        service.stopBeep();
        service.sendBeepOfType((byte) 2, (byte) 5);
        assertEquals(1, button.commands.size());

        shadowOf(gatt).setWriteCharacteristicResult(0);
        shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt,
                gatt.getService(BLEConstants.UUID_SERVICE).getCharacteristic(BLEConstants.UUID_CHAR_DATA), 0);
        assertEquals(2, button.commands.size());
        assertArrayEquals(new byte[] {0x41, 3, 0, 0, 0}, button.commands.get(0));
        assertArrayEquals(new byte[] {0x41, 3, 5, 5, 2}, button.commands.get(1));
    }
}
