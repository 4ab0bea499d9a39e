/*
 * Tests the link's write queue, which keeps one characteristic write outstanding at a time.
 * connected brings up a paired, authenticated button and returns the latest BluetoothGatt that
 * Robolectric recorded for its address. holdConfirmations then swaps that link's callback so that
 * write confirmations wait in a list until a test runs them. This lets a test see which writes
 * reached the button while a confirmation is pending, after a refused write, and across a dropped
 * link.
 */
package eu.norvonia.ble;

import static eu.norvonia.AppTestSupport.app;
import static eu.norvonia.AppTestSupport.await;
import static eu.norvonia.AppTestSupport.preferences;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import eu.norvonia.host.CarButton;
import eu.norvonia.host.ServiceHost;
import eu.norvonia.hw.NorvoNiaService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WriteQueueTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private static final byte[] STOP_BEEP = {0x41, 3, 0, 0, 0};
    private static final byte[] BEEP = {0x41, 3, 5, 5, 2};

    private NorvoNiaService service;
    private CarButton button;
    /** Confirmations of writes that the button has taken, held until the test sends them. */
    private final List<Runnable> confirmations = new ArrayList<>();

    /** The paired button connected, and the app done with its greeting; returns the link. */
    private BluetoothGatt connected() {
        preferences().edit().putString("pairedUuidKey", ADDRESS).commit();
        service = ServiceHost.start(app());
        button = new CarButton(app(), ADDRESS, new byte[12], -60);
        // Awaiting isInsideCar lets the writes sent on connecting finish, and clearing commands
        // then leaves only the test's own writes.
        await(() -> service.isInsideCar, 5000);
        button.commands.clear();
        List<BluetoothGatt> gatts = shadowOf(((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
        // The latest entry in the device's list is taken as the live link.
        return gatts.get(gatts.size() - 1);
    }

    private void holdConfirmations(BluetoothGatt gatt) {
        // The app's callback is captured before it is replaced, so forwarded events still reach
        // it.
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Each confirmation is captured with its arguments and run later from the test
                // thread.
                confirmations.add(() -> app.onCharacteristicWrite(gatt, characteristic, status));
            }
        });
    }

    @Test
    public void aWriteWaitsUntilTheOneInFlightIsConfirmed() {
        holdConfirmations(connected());
        service.stopBeep();
        // Type 2 lands in the tone byte of BEEP and 5 in its repeats byte.
        service.sendBeepOfType((byte) 2, (byte) 5);
        // Only the stop beep went out, and the beep waits for that write's confirmation.
        assertEquals(1, button.commands.size());

        confirmations.remove(0).run();
        assertEquals(2, button.commands.size());
        assertArrayEquals(STOP_BEEP, button.commands.get(0));
        assertArrayEquals(BEEP, button.commands.get(1));
    }

    @Test
    public void aRefusedWriteOrOneForAMissingCharacteristicHoldsNothingUp() {
        BluetoothGatt gatt = connected();
        // Busy with another operation, the link refuses the write.
        shadowOf(gatt).setWriteCharacteristicResult(1);
        // This write is made while the link reports failure.
        service.stopBeep();
        shadowOf(gatt).setWriteCharacteristicResult(0);
        // A random UUID matches no characteristic on the button.
        service.bleManager.writeValue(new byte[16], UUID.randomUUID());
        service.sendBeepOfType((byte) 2, (byte) 5);

        // The stop beep and the beep still arrive last and in order.
        int sent = button.commands.size();
        assertArrayEquals(STOP_BEEP, button.commands.get(sent - 2));
        assertArrayEquals(BEEP, button.commands.get(sent - 1));
    }

    @Test
    public void aWriteInFlightWhenTheLinkDropsHoldsUpNothingOnTheNextLink() {
        holdConfirmations(connected());
        service.stopBeep();
        // Cleared so that the await below passes only on a fresh authentication over the new link.
        // That authentication needs writes of its own, even though the old confirmation is still
        // held.
        button.authenticated = false;
        button.leaveRange();
        button.enterRange();
        await(() -> button.authenticated, 5000);
    }
}
