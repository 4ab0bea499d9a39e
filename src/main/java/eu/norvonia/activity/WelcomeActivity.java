/*
 * Binding in onCreate drives the whole flow: when the connection hands over the service, the
 * activity registers its listener and starts the search, and the listener's enter-range callback
 * switches screens. The service reference is the state shared between the connection callback and
 * onDestroy, which stops the search and detaches the listener before unbinding.
 */
package eu.norvonia.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

import eu.norvonia.R;
import eu.norvonia.hw.NorvoNiaService;
import eu.norvonia.hw.NorvoNiaServiceListener;

/**
 * Searches for a button once the service is bound and opens ConfirmActivity when one is found.
 */
public class WelcomeActivity extends AppCompatActivity {

    /**
     * Null until onServiceConnected runs, so a destroy that comes before binding completes skips
     * the service calls in onDestroy.
     */
    NorvoNiaService bleService = null;

    NorvoNiaServiceListener listener = new NorvoNiaServiceListener() {
        @Override
        public void carDidEnterRange() {
            // A button answered the challenge and beeps.
            runOnUiThread(() -> {
                // runOnUiThread runs this at once when already on the main thread and otherwise
                // posts it there, so the screen change always happens on the main thread.
                startActivity(new Intent(getApplicationContext(), ConfirmActivity.class));
                // Finishing takes this screen off the back stack, so pressing back in
                // ConfirmActivity does not return here.
                finish();
            });
        }

        @Override
        public void carDidExitRange() {

        }

        @Override
        public void batteryUpdated(int percent) {

        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder b) {
            bleService = ((NorvoNiaService.LocalBinder) b).getService();
            bleService.addListener(listener);
            bleService.findDevice();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // do nothing
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        Intent bindIntent = new Intent(this, NorvoNiaService.class);
        bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bleService != null) {
            bleService.stopFinding();
            bleService.removeListener(listener);
        }
        bleService = null;
        // Unbinding is unconditional and pairs with the bindService call in onCreate.
        unbindService(mConnection);
    }
}
