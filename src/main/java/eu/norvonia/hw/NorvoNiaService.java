/*
 * Runs as a bound, sticky background service that tracks whether the phone is near a paired
 * Bluetooth button and turns connects and disconnects into parking stop and start events.
 * BLEManager calls back into the delegate methods: the auth characteristic supplies a challenge,
 * the id characteristic triggers an encrypted reply followed by endParking, and a disconnect
 * fetches a location, asks the backend for a parking type and, unless the spot is excluded or the
 * button reconnects within 30 seconds, runs startParking. The inside-car flag, car location, park
 * time, parking type and connection flag are mirrored in shared preferences and reloaded in
 * onCreate. Outgoing commands are AES-CBC encrypted with the latest challenge as IV, and listeners
 * registered through the local binder receive range and battery events.
 */
package eu.norvonia.hw;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import eu.norvonia.AppConstants;
import eu.norvonia.R;
import eu.norvonia.activity.SplashScreen;
import eu.norvonia.ble.BLEConstants;
import eu.norvonia.ble.BLEManager;
import eu.norvonia.ble.BLEManagerDelegate;
import eu.norvonia.ble.HexAsciiHelper;
import eu.norvonia.ble.Key;
import eu.norvonia.db.entity.ExcludedLocation;
import eu.norvonia.helper.LocationHelper;
import eu.norvonia.util.LogUtil;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.hockeyapp.android.CrashManager;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own BLEManager delegate, passed in onCreate, so every peripheral callback below
 * lands on this instance.
 */
public class NorvoNiaService extends JobIntentService implements BLEManagerDelegate {

    /**
     * Job id handed to enqueueWork; work queued under it reaches onHandleWork, which only logs.
     */
    public static final int JOB_ID = 1;
    private String TAG = "NorvoNia Service";

    /**
     * Channel id shared by the foreground notification and both parking alerts; the channel itself
     * is created in onCreate on Android O and later.
     */
    private final String CHANNEL_ONE_ID = "eu.norvonia.notifications";
    private final String CHANNEL_ONE_NAME = "ChannelOne";

    private PendingIntent pendingIntent = null;

    /**
     * Padded mode used for everything sent to the button; incoming data packets are decrypted with
     * NoPadding instead.
     */
    private final String AES_MODE = "AES/CBC/PKCS7Padding";

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    public BLEManager bleManager = null;

    /**
     * True from endParking until startParking; persisted under isInsideCarKey and checked by
     * endParking to suppress the stop alert when already inside.
     */
    public boolean isInsideCar = false;

    /**
     * Set on connect and cleared on disconnect; peripheralDidDisconnect acts only while it is
     * true, so a repeated disconnect callback does nothing.
     */
    public boolean isConnected = false;

    /**
     * A Vector, so listener calls from BLE callbacks, location callbacks and the parking timer
     * thread go through a synchronized list.
     */
    private Vector<NorvoNiaServiceListener> listeners = new Vector<NorvoNiaServiceListener>();

    /**
     * -1 means no status packet since the last connect; it is reset on disconnect and sent to the
     * backend as 0.
     */
    public int batteryLevel = -1;

    public int firmwareVersion = 0;

    /**
     * Decides which alerts startParking and endParking show; set to ERROR when a park location is
     * taken, then replaced by the backend answer or EXCLUDED, and persisted under parkingTypeKey.
     */
    private ParkingType parkingType = ParkingType.UNKNOWN;

    /**
     * Last value read from the auth characteristic, used as the CBC IV for every encrypt and
     * decrypt; null until received and again after a disconnect, which blocks sendDataEncrypted.
     */
    private byte[] challenge = null;

    /**
     * Raw id read from the id characteristic; getButtonId formats it for preferences and backend
     * requests.
     */
    private byte[] buttonId = null;

    /**
     * One AES key serves the authentication reply, outgoing commands and incoming data.
     */
    private final SecretKeySpec key = new SecretKeySpec(Key.getKey(), "AES");

    public Date parkTime = null;

    /**
     * Epoch zero by default, which puts the stop-alert debounce cutoff far in the past; onCreate
     * sets it to the current time when preferences still record a connection.
     */
    public Date serviceRestartDate = new Date(0);

    /**
     * Where the car was left; restored in onCreate, set after a disconnect and cleared on connect.
     */
    public Location carLocation = null;

    private LocationHelper locationHelper = null;

    private SharedPreferences preferences = null;

    /**
     * Pending 30-second delay between a disconnect and startParking; peripheralDidConnect cancels
     * it, so a short dropout does not start parking.
     */
    private Timer startParkingTimer = null;

    private NotificationChannel notificationChannel = null;

    /**
     * Registered in onCreate and unregistered in onDestroy; any change must keep both sides.
     */
    private BroadcastReceiver airplaneModeReceiver = null;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, NorvoNiaService.class, JOB_ID, work);
    }

    /**
     * Only logs; this service's state changes come from BLE callbacks and bound clients, not from
     * queued intents.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // We have received work to do.  The system or framework is already
        // holding a wake lock for us at this point, so we can just go.
        Log.d(TAG, "onHandleWork");
    }

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        public NorvoNiaService getService() {
            // Return this instance of NorvoNiaService so clients can call public methods
            return NorvoNiaService.this;
        }
    }

    /**
     * Listeners receive carDidEnterRange, carDidExitRange and batteryUpdated; adding the same
     * listener twice makes it fire twice.
     */
    public void addListener(NorvoNiaServiceListener listener) {

        listeners.add(listener);
    }

    public void removeListener(NorvoNiaServiceListener listener) {

        // Removes one occurrence, so a listener added twice must be removed twice.
        listeners.remove(listener);
    }

    /**
     * Encrypts the data with the current challenge as IV and writes it to the button
     *
     * @param data plain data to send
     */
    public void sendDataEncrypted(byte[] data) {

        // Without a challenge there is no IV, so nothing is sent until the button has delivered
        // its auth value on this connection.
        if (challenge == null) {

            Log.d(TAG, "Encryption not initialized");
            return;
        }

        try {

            // A fresh Cipher per call, initialised with the current challenge; with PKCS7 padding
            // a 4- or 5-byte command becomes one 16-byte block.
            final Cipher cipher = Cipher.getInstance(AES_MODE);
            IvParameterSpec ivSpec = new IvParameterSpec(challenge);
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

            // Encrypt data
            byte[] response = cipher.doFinal(data);

            // Written to the data characteristic; security exceptions are only printed, so a
            // failed encryption sends nothing.
            bleManager.writeValue(response, BLEConstants.UUID_CHAR_DATA);

        } catch (GeneralSecurityException e) {

            // Handle error
            e.printStackTrace();
        }
    }

    /**
     * Sends a beep using the sound and repeats stored in preferences
     */
    private void sendBeep() {

        // Sound comes from alertSoundKey (default 0); the stored repeats value is an index into
        // AppConstants.alertRepeats, and the array entry is what gets sent.
        sendBeepOfType((byte)preferences.getInt(AppConstants.alertSoundKey, 0),
                AppConstants.alertRepeats[(byte)preferences.getInt(AppConstants.alertRepeatsKey, AppConstants.alertRepeatsDefault)]);
    }

    /**
     * Sends a beep of the given type
     */
    public void sendBeepOfType(byte type, byte repeats) {

        // Frame layout: command byte, then 0x03 matching the three bytes that follow, then
        // interval, repeats and sound type.
        byte[] bytes = new byte[5];
        bytes[0] = AppConstants.controlCommand;
        bytes[1] = 0x03;
        bytes[2] = AppConstants.defaultAlarmInterval;
        bytes[3] = repeats;
        bytes[4] = type;
        sendDataEncrypted(bytes);
    }

    /**
     * Stop previously activated alert
     */
    public void stopBeep() {

        // Same control frame as sendBeepOfType, with interval, repeats and type all zero.
        byte[] bytes = new byte[5];
        bytes[0] = AppConstants.controlCommand;
        bytes[1] = 0x03;
        bytes[2] = 0;
        bytes[3] = 0;
        bytes[4] = 0;
        sendDataEncrypted(bytes);
    }

    /**
     * Sends setting to button
     *
     * @param id setting id
     * @param value setting value
     */
    private void sendSetting(byte id, byte value) {

        // Setting frame: command byte, then 0x02 matching the two bytes that follow, then id and
        // value.
        byte[] bytes = new byte[4];
        bytes[0] = AppConstants.settingSetCommand;
        bytes[1] = 0x02;
        bytes[2] = id;
        bytes[3] = value;
        sendDataEncrypted(bytes);
    }

    public String getButtonId() {

        String buttonName = "empty";
        // Returns the literal "empty" while no id has been read.
        if (buttonId != null && buttonId.length != 0) {

            if (buttonId.length == 12) {

                // A 12-byte id becomes three dash-separated parts: bytes 0-3 and 4-7 via
                // HexAsciiHelper, and bytes 8-11 as a signed big-endian integer, e.g. 00 00 01 2C
                // gives 300 and FF FF FF FF gives -1.
                buttonName = HexAsciiHelper.bytesToHex(buttonId, 0, 4) + "-";
                buttonName += HexAsciiHelper.bytesToHex(Arrays.copyOfRange(buttonId, 4, 8)) + "-";
                BigInteger number = new BigInteger(Arrays.copyOfRange(buttonId, 8, 12));
                buttonName += number.intValue();
            } else {

                // An id of any other length goes whole to HexAsciiHelper.
                buttonName = HexAsciiHelper.bytesToHex(buttonId);
            }
        }
        return buttonName;
    }

    /**
     * Unpair the button
     */
    public void unpairDevice() {

        // Clears the stored address as well as the in-memory one, so isPaired is false afterwards.
        SharedPreferences preferences = getSharedPreferences(AppConstants.preferencesKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(AppConstants.pairedUuidKey, null);
        editor.commit();

        // Remove pairing info
        bleManager.pairedAddress = null;
        bleManager.disconnect();
    }

    public boolean isPaired() {

        // Reads only the manager's in-memory address, which pairDevice and unpairDevice keep in
        // step with pairedUuidKey.
        return bleManager.pairedAddress != null;
    }

    public void findDevice() {

        // Any existing pairing and connection are dropped before discovery scanning starts; the
        // scan is bounded by SCAN_TIMEOUT.
        unpairDevice();

        bleManager.discoveryMode = true;
        bleManager.startScanning(BLEConstants.SCAN_TIMEOUT);
    }

    public void stopFinding() {

        bleManager.discoveryMode = false;
        bleManager.stopScanning(false);
    }

    /**
     * Commits pairing with the connected button
     */
    public boolean pairDevice() {

        // Pairing needs a live connection; otherwise nothing is stored and false is returned.
        if (bleManager.isConnected()) {

            bleManager.discoveryMode = false;

            // Store uuid to preferences
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(AppConstants.pairedUuidKey, bleManager.connectedAddress);
            editor.commit();

            // The connected address becomes the paired one in both preferences and memory before
            // the settings are sent.
            bleManager.pairedAddress = bleManager.connectedAddress;

            // These three writes go through sendDataEncrypted, so they are dropped if no challenge
            // has been received on this connection.
            sendSetting(AppConstants.blePairedSettingIndex, (byte) 0x01);

            sendSetting(AppConstants.bleConnectedTxPowerSettingId, (byte) -4);

            sendSetting(AppConstants.bleNotConnectedTxPowerSettingId, (byte) 0);

            return true;
        }
        return false;
    }

    /**
     * Called right after the auth reply is written, so an authenticated button counts as entering
     * the car.
     */
    private void didAuthenticate() {

        endParking();
    }

    /**
     * App comes in car range, stop parking
     */
    private void endParking() {

        // An unpaired button only beeps: no notification and no backend call.
        if (!isPaired()) {

            sendBeep();
        } else if (isPaired()) {

            // Times are in milliseconds. Example: restart time t and alertDebounceTimeout 10 give
            // a cutoff of t + 9000, so an authentication within 9 s of the restart shows no alert;
            // with the default epoch-zero restart date the cutoff has always passed.
            double tNow = new Date().getTime();
            double tDebounce = serviceRestartDate.getTime() + (AppConstants.alertDebounceTimeout - 1) * 1000;

            // Debounce first alert
            if (parkingType.shouldShowStopAlert() && !isInsideCar && tNow > tDebounce) {

                // Show alert
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.noti_icon)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText(getResources().getString(parkingType.stopAlertText()));
                // Tapping opens SplashScreen; request code 0 with FLAG_UPDATE_CURRENT makes both
                // parking alerts share one PendingIntent.
                Intent notificationIntent = new Intent(this, SplashScreen.class);
                PendingIntent contentIntent =
                        PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(contentIntent);

                // The channel id is only set on O and later, where onCreate has created that
                // channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationBuilder.setChannelId(CHANNEL_ONE_ID);
                }
                Notification notification = notificationBuilder.build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.priority = Notification.PRIORITY_MAX;

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification id 0 is shared with the start alert, so each alert replaces the
                // previous one.
                notificationManager.notify(0, notification);

                // The button beeps only together with the alert.
                sendBeep();
            }

            // Inform backend of parking end
            locationHelper.setLocationListener(location -> {

                // Stops further location updates as soon as a fix arrives, then builds the request
                // body from it.
                locationHelper.removeLocationRequest();

                JSONObject jsonObject = new JSONObject();
                JSONObject coordinates = new JSONObject();
                try {

                    coordinates.put("Latitude", location.getLatitude());
                    coordinates.put("Longitude", location.getLongitude());
                    jsonObject.put("Location", coordinates);
                    jsonObject.put("ButtonId", getButtonId());
                    jsonObject.put("MobileDeviceId", Settings.Secure.getString(
                            getContentResolver(), Settings.Secure.ANDROID_ID));
                    jsonObject.put("FirmwareVersion", "" + firmwareVersion);
                    // Battery is sent as a fraction, e.g. 85 becomes 0.85; the unknown value -1 is
                    // sent as 0.0.
                    jsonObject.put("BatteryStatus", (batteryLevel != -1 ? batteryLevel : 0) / 100.0f);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The response body is ignored and failures are only logged; there is no retry.
                AndroidNetworking.post("https://acceptance.parking-backend.example/api/Parking/StopParking")
                        .addJSONObjectBody(jsonObject)
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {

                                Log.d(TAG, "StopParking request successful");
                            }

                            @Override
                            public void onError(ANError error) {

                                Log.d(TAG, "StopParking request failed");
                            }
                        });
            });
            // The listener must be set before this call, since the fix is delivered to it.
            locationHelper.getLocation();
        }

        // Reached for paired and unpaired buttons alike, so listeners hear carDidEnterRange after
        // every authentication.
        isInsideCar = true;

        // Store in preferences
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(AppConstants.isInsideCarKey, isInsideCar);
        editor.commit();

        Log.d(TAG, "Did enter car");

        // Call listeners
        for(NorvoNiaServiceListener listener : listeners) {

            listener.carDidEnterRange();
        }
    }

    /**
     * App left car range, start parking
     */
    private void startParking() {

        // Clears the timer reference first; this runs when the 30 s timer fires, on the timer's
        // own thread.
        startParkingTimer = null;

        isInsideCar = false;

        // Store in preferences
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(AppConstants.isInsideCarKey, isInsideCar);
        editor.commit();

        Log.d(TAG, "Did exit car");
        LogUtil.sharedInstance.appendLog("Did exit car");

        // Sees parkingType as it stands when the timer fires: the backend answer if it arrived
        // within 30 s, otherwise ERROR; EXCLUDED never gets here because excluded spots schedule
        // no timer.
        if (parkingType.shouldShowStartAlert()) {

            LogUtil.sharedInstance.appendLog("Start parking notification displayed");

            // Show alert
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.noti_icon)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(getResources().getString(parkingType.startAlertText()));
            Intent notificationIntent = new Intent(this, SplashScreen.class);
            PendingIntent contentIntent =
                    PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(contentIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setChannelId(CHANNEL_ONE_ID);
            }
            Notification notification = notificationBuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.priority = Notification.PRIORITY_MAX;

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Same id 0 as the stop alert.
            notificationManager.notify(0, notification);
        }

        // Inform backend of parking start
        locationHelper.setLocationListener(location -> {

            locationHelper.removeLocationRequest();

            JSONObject jsonObject = new JSONObject();
            JSONObject coordinates = new JSONObject();
            try {

                coordinates.put("Latitude", location.getLatitude());
                coordinates.put("Longitude", location.getLongitude());
                jsonObject.put("Location", coordinates);
                jsonObject.put("ButtonId", getButtonId());
                jsonObject.put("MobileDeviceId", Settings.Secure.getString(
                        getContentResolver(), Settings.Secure.ANDROID_ID));
                jsonObject.put("FirmwareVersion", "" + firmwareVersion);
                jsonObject.put("BatteryStatus", (batteryLevel != -1 ? batteryLevel : 0) / 100.0f);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reports the start with a fresh location, not the carLocation stored at disconnect.
            AndroidNetworking.post("https://acceptance.parking-backend.example/api/Parking/StartParking")
                    .addJSONObjectBody(jsonObject)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {

                            Log.d(TAG, "StartParking request successful");
                        }

                        @Override
                        public void onError(ANError error) {

                            Log.d(TAG, "StartParking request failed");
                        }
                    });
        });
        locationHelper.getLocation();

        // Call listeners
        for(NorvoNiaServiceListener listener : listeners) {

            // On this path listeners hear carDidExitRange only after the 30 s delay.
            listener.carDidExitRange();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Bound clients get LocalBinder and call public methods directly on this instance.
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "On start");

        // On O and later the service goes foreground with the monitoring notification, using the
        // channel that onCreate created before any start command.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Notification.Builder builder = new Notification.Builder(this, CHANNEL_ONE_ID)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(getResources().getString(R.string.noti_monitoring))
                    .setSmallIcon(R.drawable.noti_icon)
                    .setAutoCancel(true);

            Notification notification = builder.build();

            startForeground(1, notification);
        }

        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // restores state from preferences.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "On create");
        // LogUtil is initialised before any appendLog call here or in the callbacks.
        LogUtil.sharedInstance.init(this);
        LogUtil.sharedInstance.appendLog("");
        LogUtil.sharedInstance.appendLog("Created NorvoNia service");

        // Initialize crash reporter
        CrashManager.register(this);

        // Initialize location helper
        locationHelper = new LocationHelper(this);

        // Initialize networking library
        AndroidNetworking.initialize(getApplicationContext());

        // The channel must exist before startForeground and both alerts refer to CHANNEL_ONE_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_HIGH;
            notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(getResources().getColor(R.color.app_orange));
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Set up BLE manager
        bleManager = new BLEManager(this, this);

        // Load previous state, for crashes also
        preferences = this.getSharedPreferences(AppConstants.preferencesKey, Context.MODE_PRIVATE);
        // A missing parking type falls back to ERROR; it is stored as a long, so the int is read
        // through getLong.
        parkingType = ParkingType.fromInteger((int) preferences.getLong(AppConstants.parkingTypeKey,
                ParkingType.ERROR.getValue()));

        // 0.0 in either coordinate counts as no stored location, matching the zeros written by
        // peripheralDidConnect.
        float latitude = preferences.getFloat(AppConstants.carLatitudeKey, 0.0f);
        float longitude = preferences.getFloat(AppConstants.carLongitudeKey, 0.0f);
        if (latitude != 0.0f && longitude != 0.0f) {

            carLocation = new Location("");
            carLocation.setLatitude(latitude);
            carLocation.setLongitude(longitude);
        }

        // Likewise 0 means no park time.
        long time = preferences.getLong(AppConstants.parkTimeKey, 0);
        if (time != 0) {

            parkTime = new Date(time);
        }

        // Create an OkHttpClient with timeout
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(AppConstants.serverTimeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(AppConstants.serverTimeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(AppConstants.serverTimeoutSeconds, TimeUnit.SECONDS)
                .build();

        // Set the custom client when initializing Fast Android Networking
        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);

        // A connection still recorded means the previous instance ended without a recorded
        // disconnect; stamping the current time starts the stop-alert debounce window used by
        // endParking.
        if (preferences.getBoolean(AppConstants.bleConnectedKey, false))  {

            serviceRestartDate = new Date();
        }

        // React on Airplane mode change while running
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        // Only the switch to on is handled, by dropping the BLE link; turning airplane mode off
        // does nothing here.
        airplaneModeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("AirplaneMode", "Service state changed");

                boolean isEnabled = Settings.Global.getInt(context.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
                if (isEnabled) {

                    // Stop
                    bleManager.disconnect();
                }
            }
        };
        registerReceiver(airplaneModeReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "On Destroy");
        LogUtil.sharedInstance.appendLog("Destroyed NorvoNia service");

        // Disconnect
        bleManager.disconnect();

        // Unregister receivers
        unregisterReceiver(airplaneModeReceiver);

        // When destroyed, tell manager to get us going again
        Intent broadcastIntent = new Intent("eu.norvonia.hw.ActivityRecognition.RestartService");
        // Broadcasts the restart action as the service ends; no restart logic lives in this class.
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void peripheralDidConnect() {

        // Reconnecting ends a parking: the stored location and time are wiped in memory and in
        // preferences, with zeros standing for none as onCreate expects.
        LogUtil.sharedInstance.appendLog("Button connected");

        // Clear car params
        carLocation = null;
        parkTime = null;

        isConnected = true;

        // Clear preferences
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(AppConstants.parkTimeKey, 0);
        // Records the connection for the restart check in onCreate.
        editor.putBoolean(AppConstants.bleConnectedKey, true);
        editor.putFloat(AppConstants.carLongitudeKey, 0.0f);
        editor.putFloat(AppConstants.carLatitudeKey, 0.0f);
        editor.commit();

        // Kill timer
        if (startParkingTimer != null) {

            // Cancelling here stops startParking when the button returns within the 30 s window;
            // endParking itself runs later, after authentication.
            startParkingTimer.cancel();
            startParkingTimer = null;
        }
    }

    @Override
    public void peripheralDidDisconnect() {

        // Disconnects with no prior connect are ignored.
        if (isConnected) {

            LogUtil.sharedInstance.appendLog("Button disconnected");

            // Dropping the challenge stops encrypted sends until the next auth value, and -1 marks
            // the battery as unknown.
            challenge = null;
            batteryLevel = -1;
            isConnected = false;

            // This editor is captured by the location and network callbacks below and committed
            // again from each of them.
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(AppConstants.bleConnectedKey, false);
            editor.commit();

            // Paired
            if (isPaired()) {

                // Get current location and store for later
                locationHelper.setLocationListener(location -> {

                    // The fix may arrive after the button has reconnected; in that case nothing is
                    // stored and no parking starts.
                    locationHelper.removeLocationRequest();

                    // Check if we got connected in the meantime
                    if (bleManager.isConnected())
                        return;

                    LogUtil.sharedInstance.appendLog("Location fix acquired");

                    carLocation = location;
                    parkTime = new Date();
                    // ERROR is the placeholder until the backend answer or the excluded check sets
                    // the type.
                    parkingType = ParkingType.ERROR;

                    // Store in preferences
                    editor.putLong(AppConstants.parkingTypeKey, parkingType.getValue());
                    editor.putFloat(AppConstants.carLongitudeKey, (float)location.getLongitude());
                    editor.putFloat(AppConstants.carLatitudeKey, (float)location.getLatitude());
                    editor.putLong(AppConstants.parkTimeKey, parkTime.getTime());
                    editor.commit();

                    // Check location against excluded list
                    boolean isExcluded = false;
                    // Each entry is parsed by ExcludedLocation; the first one closer than
                    // excludeLocationRadius, in metres as Location.distanceTo returns, marks the
                    // spot EXCLUDED.
                    Set<String> collection = preferences.getStringSet(AppConstants.excludedLocationsKey, new HashSet<String>());
                    for (String s : collection) {

                        ExcludedLocation loc = new ExcludedLocation(s);
                        if (location.distanceTo(loc.getLocation()) < AppConstants.excludeLocationRadius) {

                            isExcluded = true;
                            parkingType = ParkingType.EXCLUDED;
                            editor.putLong(AppConstants.parkingTypeKey, parkingType.getValue());
                            editor.commit();
                            break;
                        }
                    }

                    // Excluded spots skip both the backend request and the timer.
                    if (!isExcluded) {

                        // Get data from backend

                        JSONObject jsonObject = new JSONObject();
                        JSONObject coordinates = new JSONObject();
                        try {

                            coordinates.put("Latitude", location.getLatitude());
                            coordinates.put("Longitude", location.getLongitude());
                            jsonObject.put("Location", coordinates);
                            jsonObject.put("ButtonId", getButtonId());
                            jsonObject.put("MobileDeviceId", Settings.Secure.getString(
                                    getContentResolver(), Settings.Secure.ANDROID_ID));
                            jsonObject.put("FirmwareVersion", "" + firmwareVersion);
                            jsonObject.put("BatteryStatus", (batteryLevel != -1 ? batteryLevel : 0) / 100.0f);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        AndroidNetworking.post("https://acceptance.parking-backend.example/api/Parking/IsParkingSpot")
                                .addJSONObjectBody(jsonObject)
                                .build()
                                .getAsJSONObject(new JSONObjectRequestListener() {
                                    // A response without ParkingType leaves the type as ERROR,
                                    // which is still committed.
                                    @Override
                                    public void onResponse(JSONObject response) {

                                        Log.d(TAG, "Request successful");
                                        LogUtil.sharedInstance.appendLog("IsParkingSpot request successful");

                                        try {

                                            // read ParkingType
                                            parkingType = ParkingType.fromInteger(response.getInt("ParkingType"));
                                            LogUtil.sharedInstance.appendLog("Parking type " + parkingType);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // Store in preferences
                                        editor.putLong(AppConstants.parkingTypeKey, parkingType.getValue());
                                        editor.commit();
                                    }

                                    // On failure the type stays ERROR, which is what startParking
                                    // will see.
                                    @Override
                                    public void onError(ANError error) {

                                        LogUtil.sharedInstance.appendLog("IsParkingSpot request failed");
                                        Log.d(TAG, "Request failed");
                                    }
                                });

                        // Start parking after a delay, the parking type is filled in by the network call
                        startParkingTimer = new Timer();
                        // Runs on the Timer's own thread after 30 000 ms unless
                        // peripheralDidConnect cancels it first.
                        startParkingTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {

                                startParkingTimer = null;
                                startParking();
                            }
                        }, 1000 * 30);
                    } else {

                        LogUtil.sharedInstance.appendLog("Location is excluded");

                        // Call listeners, since there was no connect getting called
                        for (NorvoNiaServiceListener otherListener : listeners) {

                            // For an excluded spot listeners get carDidExitRange at once and no
                            // parking starts.
                            otherListener.carDidExitRange();
                        }
                    }
                });
                locationHelper.getLocation();
            } else {    // Not paired

                // Call listeners, since there was no connect getting called
                for (NorvoNiaServiceListener listener : listeners) {

                    // An unpaired button reports exit immediately, with no location fix and no
                    // backend call.
                    listener.carDidExitRange();
                }
            }
        }
    }

    @Override
    public void peripheralDidUpdateValue(BluetoothGattCharacteristic characteristic) {

        // Empty notifications are ignored.
        if (characteristic.getValue().length == 0)
            return;

        // Handle data packets (battery level and firmware version)
        if (characteristic.getUuid().equals(BLEConstants.UUID_CHAR_DATA)) {

            try {

                // With NoPadding the ciphertext must be whole 16-byte blocks; otherwise the
                // exception is caught and the packet dropped.
                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                IvParameterSpec ivSpec = new IvParameterSpec(challenge);
                cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
                byte[] bytes = cipher.doFinal(characteristic.getValue());
                // Status packets need at least 5 bytes: byte 3 is the firmware version and byte 4
                // the battery level, both read as signed Java bytes.
                if (bytes.length > 0 && bytes[0] == AppConstants.statusCommand && bytes.length > 4) {

                    batteryLevel = bytes[4];
                    firmwareVersion = bytes[3];
                    for(NorvoNiaServiceListener listener : listeners) {

                        listener.batteryUpdated(batteryLevel);
                    }
                }

            } catch (GeneralSecurityException e) {

                e.printStackTrace();
            }
        } else if (characteristic.getUuid().equals(BLEConstants.UUID_CHAR_AUTH)) {

            // Each read replaces the challenge, which then serves as the IV for the auth reply and
            // for all later traffic on this connection.
            challenge = characteristic.getValue();
        } else if (characteristic.getUuid().equals(BLEConstants.UUID_CHAR_ID)) {

            buttonId = characteristic.getValue();

            // Store id for back-end
            final SharedPreferences.Editor editor = preferences.edit();
            // Stored in formatted form, e.g. three dash-separated parts for a 12-byte id.
            editor.putString(AppConstants.pairedDeviceIdKey, getButtonId());
            editor.commit();

            // Try authentication
            try {

                // The auth reply is the id itself, encrypted with the challenge as IV, so the auth
                // value must have arrived before the id value.
                final Cipher cipher = Cipher.getInstance(AES_MODE);
                IvParameterSpec ivSpec = new IvParameterSpec(challenge);
                cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

                byte[] response = cipher.doFinal(characteristic.getValue());

                // endParking runs right after the write is issued, without waiting for any answer
                // from the button.
                bleManager.writeValue(response, BLEConstants.UUID_CHAR_AUTH);

                // Call completion handler
                didAuthenticate();
            } catch (GeneralSecurityException e) {

                // Handle error
                e.printStackTrace();
            }
        }
    }
}
