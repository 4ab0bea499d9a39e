/*
 * Stand-in for the car's Bluetooth LE button, a device, on Robolectric's Bluetooth shadows. It
 * advertises UUID_SERVICE to scans; serves the data characteristic with its 0x2902 descriptor, the
 * auth characteristic (a fresh 16-byte challenge on each connection) and the 12-byte id
 * characteristic; decrypts with Key what the app writes so that it can be read back; and sends
 * encrypted status notifications. While out of range it takes no connection; made, or back in
 * range, it completes the connection that the app is waiting for.
 */
package eu.norvonia.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.SystemClock;

import eu.norvonia.ble.BLEConstants;
import eu.norvonia.ble.Key;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CarButton {
    private final String address;
    private final byte[] id;
    /** The decrypted commands that the app wrote to the data characteristic, in order. */
    public final List<byte[]> commands = new CopyOnWriteArrayList<>();
    /** Whether the app's last answer to the challenge was the encrypted id. */
    public volatile boolean authenticated;

    private final Characteristic data = new Characteristic(BLEConstants.UUID_CHAR_DATA);
    private final Characteristic auth = new Characteristic(BLEConstants.UUID_CHAR_AUTH);
    private final Characteristic idCharacteristic = new Characteristic(BLEConstants.UUID_CHAR_ID);
    private final BluetoothGattService service =
            new BluetoothGattService(BLEConstants.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    /** The button's radio: a connection is made a moment after the app asks for it. */
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "button radio");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean inRange = true;
    private volatile BluetoothGatt gatt;
    private byte[] challenge;

    public CarButton(Context context, String address, byte[] id, int rssi) {
        this.address = address;
        this.id = id;
        data.addDescriptor(new BluetoothGattDescriptor(BLEConstants.UUID_CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        service.addCharacteristic(auth);
        service.addCharacteristic(idCharacteristic);

        BluetoothAdapter adapter =
                ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        // Coming into range completes a connection that the app already asked for.
        List<BluetoothGatt> pending = shadowOf(device).getBluetoothGatts();
        if (!pending.isEmpty()) {
            onNewGattConnection(pending.get(pending.size() - 1));
        }
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi,
                        SystemClock.elapsedRealtimeNanos()));
    }

    /** Flags, then the complete list of 128-bit service UUIDs, least significant byte first. */
    private static byte[] advertisement() {
        UUID uuid = BLEConstants.UUID_SERVICE;
        return ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] {2, 0x01, 0x06, 17, 0x07})
                .putLong(uuid.getLeastSignificantBits())
                .putLong(uuid.getMostSignificantBits())
                .array();
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(data);
        if (inRange) {
            radio.schedule(this::connect, 50, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void connect() {
        challenge = new byte[16];
        new SecureRandom().nextBytes(challenge);
        auth.serve(challenge);
        idCharacteristic.serve(id);
        shadowOf(gatt).notifyConnection(address);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The car drives off, or the phone walks away: the link drops. */
    public void leaveRange() {
        inRange = false;
        if (isConnected()) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    /** Back in range: a connection the app is waiting for goes through. */
    public void enterRange() {
        inRange = true;
        if (gatt != null && !isConnected() && !shadowOf(gatt).isClosed()) {
            radio.execute(this::connect);
        }
    }

    /** Notifies the status: 'B', firmware version at byte 3, battery percent at byte 4. */
    public void sendStatus(int firmwareVersion, int batteryPercent) throws GeneralSecurityException {
        byte[] status = new byte[16];
        status[0] = 'B';
        status[3] = (byte) firmwareVersion;
        status[4] = (byte) batteryPercent;
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding").doFinal(status);
        data.serve(encrypted);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data, encrypted);
    }

    private Cipher cipher(int mode, String transformation) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, new SecretKeySpec(Key.getKey(), "AES"), new IvParameterSpec(challenge));
        return cipher;
    }

    private void written(UUID uuid, byte[] value) {
        try {
            byte[] plain = cipher(Cipher.DECRYPT_MODE, "AES/CBC/PKCS5Padding").doFinal(value);
            if (uuid.equals(BLEConstants.UUID_CHAR_AUTH)) {
                authenticated = Arrays.equals(plain, id);
            } else {
                commands.add(plain);
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("The app wrote what the button can't decrypt", e);
        }
    }

    /** Values the button serves go through serve; what the app sets is a write to the button. */
    private final class Characteristic extends BluetoothGattCharacteristic {
        Characteristic(UUID uuid) {
            super(uuid, PROPERTY_READ | PROPERTY_WRITE | PROPERTY_NOTIFY,
                    PERMISSION_READ | PERMISSION_WRITE);
        }

        void serve(byte[] value) {
            super.setValue(value);
        }

        @Override
        public boolean setValue(byte[] value) {
            written(getUuid(), value);
            return super.setValue(value);
        }
    }
}
