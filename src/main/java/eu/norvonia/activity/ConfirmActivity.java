/*
 * Pairing confirmation screen with two states held in screenId: 0 shows the welcome title with
 * confirm and try-again buttons, 1 shows the ready title with start and settings buttons. It binds
 * to NorvoNiaService and registers a listener; confirm stops the beep and asks the service to
 * pair, moving to state 1 on success and back to WelcomeActivity on failure. If the car leaves
 * range while state 0 is shown, the screen also returns to WelcomeActivity. screenId is saved and
 * restored across recreation, and back from state 1 returns to state 0.
 */
package eu.norvonia.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import eu.norvonia.R;
import eu.norvonia.hw.NorvoNiaService;
import eu.norvonia.hw.NorvoNiaServiceListener;
import eu.norvonia.util.Constants;

public class ConfirmActivity extends AppCompatActivity {

    static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 99;

    private Button confirm;
    private Button tryAgain;
    private Button start;
    private Button settings;

    private View titleWelcome;
    private View titleReady;
    private View buttonsConfirm;
    private View buttonsReady;
    /**
     * updateUI reads only this value: 1 shows the ready views, any other value the confirm views.
     */
    private int screenId = 0;

    NorvoNiaService bleService = null;

    /**
     * Only range exit is acted on; back() runs on the UI thread and only in state 0, so a user
     * already on the ready screen stays there.
     */
    NorvoNiaServiceListener listener = new NorvoNiaServiceListener() {
        @Override
        public void carDidEnterRange() {

        }

        @Override
        public void carDidExitRange() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (screenId == 0) {
                        back();
                    }
                }
            });
        }

        @Override
        public void batteryUpdated(int percent) {

        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder b) {
            // bleService stays null until this callback; the listener is registered here because
            // the service is not available in onCreate.
            bleService = ((NorvoNiaService.LocalBinder)b).getService();
            bleService.addListener(listener);
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // do nothing
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);

        buttonsConfirm = findViewById(R.id.buttons_confirm);
        buttonsReady = findViewById(R.id.buttons_ready);
        titleReady = findViewById(R.id.title_ready);
        titleWelcome = findViewById(R.id.title_welcome);

        confirm = findViewById(R.id.confirm);
        confirm.setOnClickListener(v -> {
            bleService.stopBeep();
            boolean isPaired = bleService.pairDevice();
            if (isPaired) {
                screenId = 1;
                updateUI();
            } else {
                back();
            }
        });

        tryAgain = findViewById(R.id.try_again);
        tryAgain.setOnClickListener(v -> {
            bleService.stopBeep();
            back();
        });

        start = findViewById(R.id.start);
        start.setOnClickListener(v -> {
            // SINGLE_TOP reuses a MapActivity already at the top of the stack, and finish keeps
            // this screen out of the back stack.
            Intent intent = new Intent(getApplicationContext(), MapActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        });

        settings = findViewById(R.id.settings);
        settings.setOnClickListener(v -> {
            // Settings opens on top without finishing, so returning from it comes back to this
            // screen.
            Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(intent);
        });

        Intent bindIntent = new Intent(this, NorvoNiaService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives later
        // through mConnection.
        bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);

        // Shows state 0 at start; onRestoreInstanceState replaces it with the saved state after
        // recreation.
        updateUI();
    }

    /**
     * Returns to WelcomeActivity and closes this screen, used on failed pairing, try-again, range
     * exit and back in state 0.
     */
    protected void back() {
        Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
        startActivity(intent);
        finish();
    }

    protected void updateUI() {
        if (screenId == 1) {
            titleWelcome.setVisibility(View.GONE);
            titleReady.setVisibility(View.VISIBLE);
            buttonsReady.setVisibility(View.VISIBLE);
            buttonsConfirm.setVisibility(View.GONE);
        } else {
            titleWelcome.setVisibility(View.VISIBLE);
            titleReady.setVisibility(View.GONE);
            buttonsReady.setVisibility(View.GONE);
            buttonsConfirm.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the service may not be connected yet when the activity closes early
        if (bleService != null) {
            bleService.removeListener(listener);
        }
        bleService = null;
        // The bind in onCreate always happens, so it is always undone here, whether or not the
        // service connected.
        unbindService(mConnection);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(Constants.SCREEN_ID, screenId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the state stored by onSaveInstanceState and redraws to match it.
        screenId = savedInstanceState.getInt(Constants.SCREEN_ID);
        updateUI();
    }

    @Override
    public void onBackPressed() {
        // In state 1, back returns to the confirm views without calling the service; in state 0 it
        // leaves for WelcomeActivity.
        if (screenId == 1) {
            screenId = 0;
            updateUI();
        } else {
            back();
        }
    }

}
