/*
 * Lets the user pick the parking app, alert tone and alert repeat count, manage a list of excluded
 * locations, and start unpairing. Each choice opens ChoiseActivity or AddActivity with a request
 * code, and onActivityResult saves the returned index or location to preferences and refreshes the
 * label. Excluded locations are kept as a set of JSON strings that is rewritten in full on each
 * change. The bound NorvoNiaService supplies the battery percentage and receives the chosen tone.
 */
package eu.norvonia.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.norvonia.AppConstants;
import eu.norvonia.R;
import eu.norvonia.adapters.rv.ExcludedLocationsRVAdapter;
import eu.norvonia.db.entity.ExcludedLocation;
import eu.norvonia.hw.NorvoNiaService;
import eu.norvonia.util.Constants;

import java.util.HashSet;

/**
 * Settings screen. Every choice is stored in the "norvoNiaPreferencesKey" preferences file, the
 * same file MapActivity reads "parkingAppKey" from.
 */
public class SettingsActivity extends AppCompatActivity {

    private TextView done;
    private View add;
    private View open;
    private View tone;
    private View repeat;
    private View unpair;

    private TextView choiseOpen;
    private TextView choiseTone;
    private TextView choiseRepeat;
    private TextView version;
    private TextView deviceStatus;
    private TextView percent;

    private SharedPreferences preferences;
    private HashSet<String> excludedLocations;

    /**
     * Indexes into the AppConstants label arrays; onCreate replaces these starting values with the
     * ones stored in preferences.
     */
    private int choiseOpenId = 0;
    private int choiseToneId = 1;
    private int choiseRepeatId = 2;

    public static final int REQUEST_CODE_OPEN = 1;
    public static final int REQUEST_CODE_TONE = 2;
    public static final int REQUEST_CODE_REPEAT = 3;
    public static final int REQUEST_CODE_ADD = 4;

    @BindView(R.id.rvLocations)
    RecyclerView rvLocations;
    private ExcludedLocationsRVAdapter locationsRVAdapter;
    NorvoNiaService bleService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        preferences = getSharedPreferences(AppConstants.preferencesKey, Context.MODE_PRIVATE);
        // Copy, since the set returned by SharedPreferences must not be modified
        excludedLocations = new HashSet<>(preferences.getStringSet(AppConstants.excludedLocationsKey, new HashSet<>()));

        // Defaults when nothing is stored: the first parking app, the first tone, and
        // alertRepeatsDefault for the repeats.
        choiseOpenId = preferences.getInt(AppConstants.parkingAppKey, 0);
        choiseToneId = preferences.getInt(AppConstants.alertSoundKey, 0);
        choiseRepeatId = preferences.getInt(AppConstants.alertRepeatsKey, AppConstants.alertRepeatsDefault);

        // ButterKnife fills only rvLocations; the other views are looked up by hand below.
        ButterKnife.bind(this);
        done = findViewById(R.id.done);
        add = findViewById(R.id.add);
        open = findViewById(R.id.open);
        tone = findViewById(R.id.tone);
        repeat = findViewById(R.id.repeat);
        unpair = findViewById(R.id.unpair);

        choiseOpen = findViewById(R.id.choise_app);
        choiseTone = findViewById(R.id.choise_tone);
        choiseRepeat = findViewById(R.id.choise_repeat);
        deviceStatus = findViewById(R.id.device_status);

        String pairedDeviceId = preferences.getString(AppConstants.pairedDeviceIdKey, "");
        // With no paired id stored, the bare status text is shown; otherwise the id is appended in
        // parentheses.
        if (pairedDeviceId.length() == 0)
            deviceStatus.setText(R.string.device_status);
        else
            deviceStatus.setText(getString(R.string.device_status) + " (" + pairedDeviceId + ")");

        percent = findViewById(R.id.percent);

        // The stored indexes are used directly as array positions, so they must lie within the
        // AppConstants arrays.
        choiseOpen.setText(AppConstants.parkingAppKeys[choiseOpenId]);
        choiseTone.setText(AppConstants.alertSounds[choiseToneId]);
        choiseRepeat.setText(AppConstants.alertRepeats[choiseRepeatId] + "x");

        int verCode = 40;
        String version = "1.5";

        this.version = findViewById(R.id.version);
        // Displays as "1.5(40)".
        this.version.setText(version + "(" + verCode + ")");

        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        add.setOnClickListener(view -> {
            Intent i = new Intent(getApplicationContext(), AddActivity.class);
            startActivityForResult(i, REQUEST_CODE_ADD);
        });

        open.setOnClickListener(view -> {
            Intent i = new Intent(this, ChoiseActivity.class);
            i.putExtra(Constants.CHOISE_TITLE, getString(R.string.payment_service));
            // Each chooser launch sends a title, a list number (1 for the parking app, 2 for the
            // tone, 3 for repeats) and the current index; the answer returns to onActivityResult
            // under the matching request code.
            i.putExtra(Constants.CHOISE_LIST, 1);
            i.putExtra(Constants.CHOISE_SAVE_ID, choiseOpenId);
            startActivityForResult(i, REQUEST_CODE_OPEN);

        });

        tone.setOnClickListener(view -> {
            Intent i = new Intent(this, ChoiseActivity.class);
            i.putExtra(Constants.CHOISE_TITLE, getString(R.string.alert_tone));
            i.putExtra(Constants.CHOISE_LIST, 2);
            i.putExtra(Constants.CHOISE_SAVE_ID, choiseToneId);
            startActivityForResult(i, REQUEST_CODE_TONE);
        });

        repeat.setOnClickListener(view -> {
            Intent i = new Intent(this, ChoiseActivity.class);
            i.putExtra(Constants.CHOISE_TITLE, getString(R.string.alert_repeats));
            i.putExtra(Constants.CHOISE_LIST, 3);
            i.putExtra(Constants.CHOISE_SAVE_ID, choiseRepeatId);
            startActivityForResult(i, REQUEST_CODE_REPEAT);
        });

        unpair.setOnClickListener(view -> {
            // Confirming only starts WelcomeActivity; this screen clears no preference.
            AlertDialog.Builder alert = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.disconnect_norvonia_title))
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        dialog.cancel();
                        Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
                        startActivity(intent);
                    })
                    .setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel());

            alert.show();
        });

        initRV();

        Intent bindIntent = new Intent(this, NorvoNiaService.class);
        bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds the connection made in onCreate.
        unbindService(mConnection);
    }

    private void initRV() {
        // One row is added per stored JSON string, in the HashSet's iteration order.
        locationsRVAdapter = new ExcludedLocationsRVAdapter(this);
        for (String jsonLocation : excludedLocations) {
            locationsRVAdapter.add(new ExcludedLocation(jsonLocation));
        }
        rvLocations.setLayoutManager(new LinearLayoutManager(this));
        locationsRVAdapter.setOnItemClickListener((location, position, isAddressCompleted) -> {
            AlertDialog.Builder alert = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.remove_address))
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        // Removes the first stored string that contains the row's address text.
                        // The loop breaks right after the removal because changing a HashSet
                        // during iteration would make the next step throw
                        // ConcurrentModificationException. If no string matches, nothing changes.
                        for (String jsonEl : excludedLocations){
                            if (jsonEl.contains(((ExcludedLocation) location).getAddress())){
                                excludedLocations.remove(jsonEl);
                                locationsRVAdapter.remove(position);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putStringSet(AppConstants.excludedLocationsKey, excludedLocations);
                                // commit writes synchronously, so the reduced set is saved before
                                // the dialog closes.
                                editor.commit();
                                break;
                            }
                        }
                        dialog.cancel();
                    })
                    .setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel());

            alert.show();

        });
        rvLocations.setAdapter(locationsRVAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled chooser leaves preferences and labels untouched, and a missing CHOISE_ID
        // extra reads as index 0.
        if (resultCode == RESULT_OK) {
            SharedPreferences.Editor editor = preferences.edit();
            switch (requestCode) {
                case REQUEST_CODE_OPEN:
                    choiseOpenId = data.getIntExtra(Constants.CHOISE_ID, 0);
                    editor.putInt(AppConstants.parkingAppKey, choiseOpenId);
                    editor.commit();

                    choiseOpen.setText(AppConstants.parkingAppKeys[choiseOpenId]);
                    break;
                case REQUEST_CODE_TONE:
                    choiseToneId = data.getIntExtra(Constants.CHOISE_ID, 0);
                    editor.putInt(AppConstants.alertSoundKey, choiseToneId);
                    editor.commit();
                    // Sends the newly chosen tone index to the device through the service right
                    // after it is saved, when the service is connected.
                    if (bleService != null) {
                        // The tone index is narrowed to a byte before it is sent.
                        bleService.sendBeepOfType((byte) choiseToneId, (byte) 0x01);
                    }

                    choiseTone.setText(AppConstants.alertSounds[choiseToneId]);
                    break;
                case REQUEST_CODE_REPEAT:
                    choiseRepeatId = data.getIntExtra(Constants.CHOISE_ID, 0);
                    editor.putInt(AppConstants.alertRepeatsKey, choiseRepeatId);
                    editor.commit();

                    choiseRepeat.setText(AppConstants.alertRepeats[choiseRepeatId] + "x");
                    break;
                case REQUEST_CODE_ADD:
                    // AddActivity returns an ExcludedLocation. It is shown at once, and its JSON
                    // form is added to the set before the whole set is saved.
                    Parcelable locationsParcel = data.getParcelableExtra(AddActivity.BUNDLE_EXCLUDE_LOCATION);
                    locationsRVAdapter.add(locationsParcel);
                    excludedLocations.add(((ExcludedLocation) locationsParcel).toJSON());
                    editor.putStringSet(AppConstants.excludedLocationsKey, excludedLocations);
                    editor.commit();
                    break;
                default:
                    break;
            }
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bleService = ((NorvoNiaService.LocalBinder) service).getService();
            // A level of -1 is shown as "-". The value is read once on connect and is not
            // refreshed while the screen is open.
            if (bleService.batteryLevel != -1) {
                percent.setText(bleService.batteryLevel + "%");
            } else {
                percent.setText("-");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes the tone branch of onActivityResult skip sending.
            bleService = null;
        }
    };
}
