/*
 * Starts the background Bluetooth service, binds to it, and once the binding delivers the service
 * instance sends the user onward: to WelcomeActivity when the service reports no pairing,
 * otherwise to MapActivity. The binder callbacks set and clear bleService on the main thread,
 * while a separate polling thread reads it, starts the next activity and finishes this screen.
 */
package eu.norvonia.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

import eu.norvonia.R;
import eu.norvonia.hw.NorvoNiaService;

public class SplashScreen extends AppCompatActivity {

    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected; while it is null the polling
     * thread keeps waiting.
     */
    NorvoNiaService bleService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Start service on first launch
        Intent serviceStartIntent = new Intent(this, NorvoNiaService.class);

        // From Android 8.0 the service has to be started as a foreground service, which must then
        // call startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceStartIntent);
        } else {
            startService(serviceStartIntent);
        }

        // Then bind to it
        Intent serviceBindIntent = new Intent(this, NorvoNiaService.class);
        // BIND_AUTO_CREATE creates the service if needed; the binder arrives later,
        // asynchronously, through mConnection.
        bindService(serviceBindIntent, mConnection, Context.BIND_AUTO_CREATE);

        // Polls once per second until the binding delivers the service, then hands off exactly
        // once; it stops when the screen is gone.
        Thread myThread = new Thread() {
            @Override
            public void run() {
                while (!isDestroyed()) {
                    try {
                        // The sleep comes first, so even an immediate binding waits one full
                        // second before moving on.
                        sleep(1000);

                        if (bleService == null) continue;

                        // Choose the next activity
                        Intent startactivity = null;
                        if (!bleService.isPaired()) {
                            // Start Welcome Activity
                            startactivity = new Intent(getApplicationContext(), WelcomeActivity.class);
                        } else {
                            // Start Main Map Activity
                            startactivity = new Intent(getApplicationContext(), MapActivity.class);
                        }
                        startActivity(startactivity);

                        // Finish Activity from stack
                        finish();
                        break;

                    } catch (InterruptedException e) {
                        // An interrupt is only logged, and the loop runs again.
                        e.printStackTrace();
                    }
                }
            }
        };
        myThread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbind Background service
        unbindService(mConnection);
    }

    // BLE Background service connect
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // The cast assumes the service runs in this process and returns its LocalBinder.
            bleService = ((NorvoNiaService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            bleService = null;
        }
    };
}
