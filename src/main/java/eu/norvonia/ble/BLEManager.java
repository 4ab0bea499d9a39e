/*
 * Drives one Bluetooth LE link through the states in BLEState: the constructor enables the adapter
 * and connects straight to a stored paired address; scanning either waits for that address or, in
 * discoveryMode, picks the strongest signal seen. A link counts as CONNECTED only after service
 * discovery finds the service and its three characteristics and subscribes to data notifications.
 * Writes queue up with one in flight at a time, each write callback sending the next. A disconnect
 * clears the link and queue, then reconnects or rescans after a pause; the delegate hears of
 * connects, disconnects and every value read or notified.
 */
package eu.norvonia.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.util.Log;

import eu.norvonia.AppConstants;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class BLEManager {
    private String TAG = "BLE Manager";

    /**
     * Read and written from scan callbacks, GATT callbacks and timer threads; startScanning acts
     * only from INITIALIZED, and scan results are handled only in SCANNING or INITIALIZED.
     */
    public BLEState state = BLEState.NOT_INITIALIZED;
    /**
     * Set only once service discovery succeeds, and cleared on disconnect.
     */
    public String connectedAddress = null;
    /**
     * Loaded once from preferences in the constructor; when non-null, scans look only for this
     * address and reconnects go straight to it.
     */
    public String pairedAddress = null;
    /**
     * Pending writes in FIFO order; the head is removed before it is written.
     */
    private Vector<BLEPacket> messageQueue = new Vector<>();
    /**
     * True while a write has been issued and its onCharacteristicWrite is awaited; writeValue
     * starts the pump only when this is false.
     */
    private boolean isStreaming = false;

    /**
     * Records every scan result by signal strength instead of waiting for the paired address, and
     * shortens scan restart and reconnect pauses to one second.
     */
    public boolean discoveryMode = false;
    /**
     * Address to the RSSI of its latest sighting, so repeated sightings overwrite; concurrent
     * because the scan callback writes it while the scan timer thread reads it.
     */
    private Map<String, Integer> scannedPeripherals = new ConcurrentHashMap<>();

    private Context mContext = null;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattService mBluetoothGattService;

    private UUID[] serviceUUIDs = new UUID[]{BLEConstants.UUID_SERVICE};
    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;
    private Timer connectTimer = null;
    private Timer scanTimer = null;
    /**
     * Counts disconnects since the last successful service discovery; the first three retry after
     * one second.
     */
    private int reconnectAttempts = 0;

    private BLEManagerDelegate mDelegate;

    public enum BLEState {
        NOT_INITIALIZED,
        INITIALIZED,
        SCANNING,
        CONNECTING,
        CONNECTED
    }

    /**
     * Builds a low-latency scan that reports only devices advertising UUID_SERVICE. With no
     * adapter the state stays NOT_INITIALIZED, so later startScanning calls do nothing.
     */
    public BLEManager(Context context, BLEManagerDelegate delegate) {
        mContext = context;
        mDelegate = delegate;

        // Set scan settings
        scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // Set filters
        scanFilters = new ArrayList<>();
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUUIDs[0])).build();
        scanFilters.add(filter);

        // Initializes a Bluetooth adapter. For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        // Retrieve paired address from preferences
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.preferencesKey, Context.MODE_PRIVATE);
        pairedAddress = preferences.getString(AppConstants.pairedUuidKey, null);

        // Check if success
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "No bluetooth available");
        } else {
            Log.d(TAG, "BLEManager initialized");

            // Enable Bluetooth
            mBluetoothAdapter.enable();
            // enable() returns before the radio is actually on, so the connect below may start
            // while Bluetooth is still powering up.
            state = BLEState.INITIALIZED;

            // Check if we are paired
            if (pairedAddress != null) {
                // Connect right away
                connect(pairedAddress);
            }
        }
    }

    public void startScanning(long timeout) {
        // Ends any running scan first, without a restart, so a second call restarts the scan
        // window instead of running two.
        stopScanning(false);

        if (state == BLEState.INITIALIZED) {
            Log.d(TAG, "Started Scanning");
            scannedPeripherals.clear();

            state = BLEState.SCANNING;
            // The scanner is fetched on each start; if it is null the state still becomes SCANNING
            // and the timer still runs, so the next cycle tries again.
            bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

            // Start scan for devices offering the service
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.startScan(scanFilters, scanSettings, scanCallback);
            }

            // Stop scanning after a specific amount of time
            if (scanTimer != null) {
                scanTimer.cancel();
            }
            scanTimer = new Timer();
            scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cleared first so the stopScanning call below finds no timer to cancel from
                    // inside its own task.
                    scanTimer = null;

                    // Example: entries A at -70 and B at -55; starting from -1000, A raises the
                    // best to -70, then B beats it at -55, so B is connected. With no discovery
                    // results the scan ends and restarts after a pause.
                    if (discoveryMode && scannedPeripherals.size() > 0) {
                        stopScanning(false);

                        // Retrieve the device with strongest signal
                        String address = "";
                        int rssi = -1000;
                        Iterator<Map.Entry<String, Integer>> itr = scannedPeripherals.entrySet().iterator();
                        while (itr.hasNext()) {
                            Map.Entry<String, Integer> pair = itr.next();
                            String pairAddress = pair.getKey();
                            Integer pairRssi = pair.getValue();
                            if (pairRssi > rssi) {
                                rssi = pairRssi;
                                address = pairAddress;
                            }
                        }
                        // Connect to BLE with strongest signal
                        connect(address);
                    } else {
                        stopScanning(true);
                    }
                }
            }, timeout);
        }
    }

    /**
     * Does nothing unless the state is SCANNING; otherwise ends the scan window and returns to
     * INITIALIZED.
     */
    public void stopScanning(boolean restart) {
        if (state == BLEState.SCANNING) {
            if (scanTimer != null) {
                scanTimer.cancel();
                scanTimer = null;
            }
            state = BLEState.INITIALIZED;
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(scanCallback);
            }
            Log.d(TAG, "Scanning stopped");

            // After a scan, start again if requested
            if (restart) {
                PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                boolean screenOn = powerManager.isInteractive();

                // Restart delay is 1000 ms in discoveryMode, otherwise PAUSE_TIMEOUT_ACTIVE (5000
                // ms) with the screen on or PAUSE_TIMEOUT_INACTIVE (20000 ms) with it off. The
                // one-shot timer cancels itself after the start to end its thread.
                Timer startTimer = new Timer();
                startTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        startScanning(BLEConstants.SCAN_TIMEOUT);
                        startTimer.cancel();
                    }
                }, discoveryMode ? 1000 : screenOn ? BLEConstants.PAUSE_TIMEOUT_ACTIVE : BLEConstants.PAUSE_TIMEOUT_INACTIVE);
            }
        }
    }

    /**
     * Returns false only for a missing adapter or address; true means the attempt was started, not
     * that a link exists. autoConnect is false, so a direct connection is tried, and TRANSPORT_LE
     * forces LE. Moving to CONNECTING makes later scan results and startScanning calls do nothing.
     */
    private boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
        mBluetoothGatt = bluetoothDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        // Drops cached GATT services so the coming discovery reads the peripheral's current table.
        refreshDeviceCache(mBluetoothGatt);
        Log.d(TAG, "Trying to create a new connection.");

        state = BLEState.CONNECTING;

        return true;
    }

    /**
     * Only requests the disconnect; closing the GATT, clearing state and scheduling the retry
     * happen in onConnectionStateChange.
     */
    public void disconnect() {
        if (mBluetoothGatt == null) {
            Log.w(TAG, "Bluetooth Gatt not initialized");
            return;
        }
        Log.w(TAG, "Disconnecting");
        mBluetoothGatt.disconnect();
    }

    public boolean isConnected() {
        return state == BLEState.CONNECTED;
    }

    /**
     * Sends the queue head, if any; synchronized with writeValue so the queue and isStreaming
     * change together. A packet whose characteristic is absent is dropped and the next one tried
     * at once; an empty queue clears isStreaming, ending the pump.
     */
    public synchronized void writeNextInQueue() {
        if (mBluetoothGatt == null) {
            Log.w(TAG, "Bluetooth Gatt not initialized");
            return;
        }

        if (!messageQueue.isEmpty()) {
            BLEPacket packet = messageQueue.get(0);
            messageQueue.remove(0);
            isStreaming = true;

            Log.w(TAG, "Writing " + packet.data.length + " bytes to UUID: " + packet.uuid.toString());

            BluetoothGattCharacteristic send = mBluetoothGattService
                    .getCharacteristic(packet.uuid);
            if (send == null) {
                Log.w(TAG, "Send characteristic not found");
                // No write callback follows, so the next packet goes now.
                writeNextInQueue();
                return;
            }

            send.setValue(packet.data);
            send.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            if (!mBluetoothGatt.writeCharacteristic(send)) {
                // A busy GATT refuses the write and sends no callback; the packet goes first with
                // the next write.
                messageQueue.add(0, packet);
                isStreaming = false;
            }
        } else {
            isStreaming = false;
        }
    }

    /**
     * Example: three calls in a row send the first at once, the second from the first write's
     * callback and the third from the second's.
     */
    public synchronized void writeValue(byte[] data, UUID uuid) {
        messageQueue.add(new BLEPacket(data, uuid));

        if (!isStreaming) {
            writeNextInQueue();
        }
    }

    /**
     * Starts one asynchronous read whose value arrives in onCharacteristicRead; a missing
     * characteristic is logged and skipped.
     */
    public void readValue(UUID uuid) {
        if (mBluetoothGatt == null) {
            Log.w(TAG, "Bluetooth Gatt not initialized");
            return;
        }

        BluetoothGattCharacteristic characteristic = mBluetoothGattService
                .getCharacteristic(uuid);
        if (characteristic == null) {
            Log.w(TAG, "Send characteristic not found");
            return;
        }

        mBluetoothGatt.readCharacteristic(characteristic);
    }

    // Clears the cached GATT services through the hidden refresh method
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // refresh is a hidden method of BluetoothGatt reached by reflection; any exception
            // from the lookup or the call is logged and reported as false.
            final Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return ((Boolean) refresh.invoke(gatt));
            }
        } catch (Exception e) {
            Log.e(TAG, "An exception occured while refreshing device");
        }
        return false;
    }

    // Device scan callback.
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            ScanRecord record = result.getScanRecord();
            if (record != null) {
                // Only read from peripherals when in scanning state
                if (state == BLEState.SCANNING || state == BLEState.INITIALIZED) {
                    String address = result.getDevice().getAddress();
                    Log.d(TAG, "Found BLE Device: " + address);

                    // In discoveryMode every result is only recorded for the timer to judge;
                    // otherwise only the paired address counts, and it ends the scan and connects
                    // at once.
                    if (discoveryMode) {
                        // Add device to map and RSSI to map
                        scannedPeripherals.put(address, result.getRssi());
                    } else if (pairedAddress != null && pairedAddress.equals(address)) {
                        // The scan stops first so the state leaves SCANNING before connect sets
                        // CONNECTING, after which further results are ignored.
                        stopScanning(false);

                        // Connect to BLE device now
                        connect(address);
                    }
                }
            }
        }
    };

    // Various callback methods defined by the BLE API.
    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    // The state stays CONNECTING until onServicesDiscovered accepts the
                    // peripheral.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Log.i(TAG, "Connected to peripheral.");
                        Log.i(TAG, "Attempting to start service discovery:" +
                                gatt.discoverServices());
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // A failed connection attempt also arrives here, so this path runs whether
                        // or not the link ever reached CONNECTED.
                        Log.i(TAG, "Disconnected from peripheral.");

                        // Cancel the connect timeout
                        if (connectTimer != null) {
                            connectTimer.cancel();
                            connectTimer = null;
                        }

                        // Notify delegate
                        mDelegate.peripheralDidDisconnect();

                        // close releases the GATT client; the next attempt needs a fresh
                        // connectGatt, which connect supplies.
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        connectedAddress = null;
                        // Pending writes are dropped with the link, and so is the one in flight.
                        messageQueue.clear();
                        isStreaming = false;
                        state = BLEState.INITIALIZED;

                        // Reconnect or scan again after a pause
                        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                        boolean screenOn = powerManager.isInteractive();

                        // Delay is 1000 ms in discoveryMode or while reconnectAttempts is below 3,
                        // so the first three disconnects see 0, 1 and 2 and retry quickly; the
                        // fourth and later wait 5000 ms with the screen on or 20000 ms with it
                        // off. A paired address is reconnected directly, otherwise scanning
                        // starts.
                        Timer startTimer = new Timer();
                        startTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (pairedAddress != null) {
                                    connect(pairedAddress);
                                } else {
                                    startScanning(BLEConstants.SCAN_TIMEOUT);
                                }
                                startTimer.cancel();
                            }
                        }, discoveryMode || reconnectAttempts < 3 ? 1000 :
                                screenOn ? BLEConstants.PAUSE_TIMEOUT_ACTIVE : BLEConstants.PAUSE_TIMEOUT_INACTIVE);

                        // Incremented after scheduling, so the count checked above excludes this
                        // disconnect.
                        reconnectAttempts++;
                    }
                }

                @Override
                // New services discovered
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    // Any failed check disconnects, which leads back through the disconnect path
                    // to a retry.
                    boolean success = true;
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        mBluetoothGattService = gatt.getService(BLEConstants.UUID_SERVICE);
                        if (mBluetoothGattService == null) {
                            Log.e(TAG, "GATT service not found!");
                            success = false;
                        } else {
                            // Check data characteristic
                            BluetoothGattCharacteristic responseChar = mBluetoothGattService
                                    .getCharacteristic(BLEConstants.UUID_CHAR_DATA);
                            if (responseChar != null) {
                                BluetoothGattDescriptor config = responseChar.
                                        getDescriptor(BLEConstants.UUID_CLIENT_CONFIGURATION);
                                if (config != null) {
                                    // subscription
                                    gatt.setCharacteristicNotification(responseChar, true);
                                    config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    gatt.writeDescriptor(config);
                                } else {
                                    Log.e(TAG, "Data config descriptor not found!");
                                    success = false;
                                }
                            } else {
                                Log.e(TAG, "Data characteristic not found!");
                                success = false;
                            }

                            // Check auth and id characteristic
                            if (mBluetoothGattService
                                    .getCharacteristic(BLEConstants.UUID_CHAR_AUTH) == null) {
                                Log.w(TAG, "Auth characteristic not found");
                                success = false;
                            }
                            if (mBluetoothGattService
                                    .getCharacteristic(BLEConstants.UUID_CHAR_ID) == null) {
                                Log.w(TAG, "Id characteristic not found");
                                success = false;
                            }
                        }
                    } else {
                        Log.w(TAG, "onServicesDiscovered received: " + status);
                        success = false;
                    }

                    if (!success) {
                        disconnect();
                    } else {
                        // A full discovery resets the retry counter so the next disconnect retries
                        // after one second.
                        reconnectAttempts = 0;

                        Log.w(TAG, "Service discovery complete.");
                        connectedAddress = gatt.getDevice().getAddress();
                        state = BLEState.CONNECTED;

                        // Notify delegate
                        mDelegate.peripheralDidConnect();

                        // Stop timeout
                        if (connectTimer != null) {
                            connectTimer.cancel();
                            connectTimer = null;
                        }
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {
                    // Failed reads are not forwarded. A successful auth read triggers the id read,
                    // so after subscribing the delegate sees auth and then id.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        mDelegate.peripheralDidUpdateValue(characteristic);
                        Log.w(TAG, "Read " + characteristic.getValue().length + " bytes from UUID: " + characteristic.getUuid().toString());

                        if (characteristic.getUuid().equals(BLEConstants.UUID_CHAR_AUTH)) {
                            // In case the characteristic is auth, read id
                            readValue(BLEConstants.UUID_CHAR_ID);
                        }
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {

                    // Notifications from the subscribed data characteristic land here and reach
                    // the delegate the same way reads do.
                    mDelegate.peripheralDidUpdateValue(characteristic);
                    Log.w(TAG, "Updated " + characteristic.getValue().length + " bytes from UUID: " + characteristic.getUuid().toString());
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic,
                                                  int status) {
                    // The write status is not checked; every completed write moves the queue on
                    // while streaming.
                    if (isStreaming) {
                        writeNextInQueue();
                    }
                }

                // Runs after the notification descriptor write from onServicesDiscovered, whatever
                // its status, and starts the auth-then-id read chain.
                @Override
                public void onDescriptorWrite(BluetoothGatt gatt,
                                              BluetoothGattDescriptor descriptor,
                                              int status) {

                    // Subscribe succeeded, read auth code
                    readValue(BLEConstants.UUID_CHAR_AUTH);
                }
            };
}
