/*
 * Generic pick-list screen that shows one of three lists chosen by the CHOISE_LIST extra: 1 for
 * parking app labels, 2 for alert tones with play buttons, anything else for repeat counts. The
 * currently saved position from CHOISE_SAVE_ID is passed to the adapter, and a tapped row returns
 * its position under CHOISE_ID. Tone previews come from four asset files loaded into a SoundPool
 * that is released in onDestroy.
 */
package eu.norvonia.activity;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import eu.norvonia.AppConstants;
import eu.norvonia.R;
import eu.norvonia.adapters.ChoiseAdapter;
import eu.norvonia.util.Constants;

import java.io.IOException;
import java.util.Vector;

public class ChoiseActivity extends AppCompatActivity {
    private View back;
    private TextView title;
    private ListView list;

    private AssetManager assetManager;
    private SoundPool mSoundPool;

    private boolean isPlay = false;

    private int choise;
    private Vector<String> listChose;
    private Vector<String> openList = new Vector<>();
    private Vector<String> toneList = new Vector<>();
    private Vector<String> repeateList = new Vector<>();

    private int alarmOneSound;
    private int alarmTwoSound;
    private int alarmThreeSound;
    private int carSound;

    private ChoiseAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_choise);

        // A pool with one stream plays only one sound at a time, so a new preview stops the one
        // playing.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        assetManager = getAssets();

        back = findViewById(R.id.back);
        list = findViewById(R.id.list_item);

        title = findViewById(R.id.title);

        // Loaded in tone-list order; onItemClick maps play positions 0 to 3 to these four ids.
        alarmOneSound = loadSound("alarm_o.mp3");
        alarmTwoSound = loadSound("alarm_two.mp3");
        alarmThreeSound = loadSound("alarm_th.mp3");
        carSound = loadSound("car.mp3");

        for (int val : AppConstants.alertRepeats) {
            String repeat = Integer.toString(val) + "x";
            repeateList.add(repeat);
        }

        for (int str : AppConstants.alertSounds) {
            toneList.add(getResources().getString(str));
        }

        for (int str : AppConstants.parkingAppKeys) {
            openList.add(getResources().getString(str));
        }

        final Intent intent = getIntent();
        title.setText(intent.getStringExtra(Constants.CHOISE_TITLE));

        choise = intent.getIntExtra(Constants.CHOISE_SAVE_ID, 0);

        // A missing extra reads as 3, which selects the repeat list; only value 2 turns on play
        // buttons.
        if (intent.getIntExtra(Constants.CHOISE_LIST, 3) == 1) {
            listChose = openList;
        } else if (intent.getIntExtra(Constants.CHOISE_LIST, 3) == 2) {
            listChose = toneList;
            isPlay = true;
        } else {
            listChose = repeateList;
        }

        // Back returns the position received in CHOISE_SAVE_ID, so leaving without a tap keeps the
        // earlier choice.
        back.setOnClickListener(view -> {
            intent.putExtra(Constants.CHOISE_ID, choise);
            setResult(RESULT_OK, intent);
            finish();
        });

        mAdapter = new ChoiseAdapter(this, listChose, choise, isPlay);
        mAdapter.setOnItemClickListener(new ChoiseAdapter.OnClickItemChoiseListener() {
            @Override
            public void onItemClick(View v, int position) {
                // A tap on the play button only previews the tone at that position; any other tap
                // returns the position and closes the screen.
                if (v.getId() == R.id.play) {
                    if (position == 0) {
                        playSound(alarmOneSound);
                    }
                    if (position == 1) {
                        playSound(alarmTwoSound);
                    }
                    if (position == 2) {
                        playSound(alarmThreeSound);
                    }
                    if (position == 3) {
                        playSound(carSound);
                    }
                } else {
                    intent.putExtra(Constants.CHOISE_ID, position);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        list.setAdapter(mAdapter);

        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                Log.d("PAR", "Complete load sampleId = " + sampleId + " status = " + status);
            }
        });

    }

    /**
     * Returns the SoundPool sample id, or -1 when the asset cannot be opened; playSound ignores
     * ids that are not positive, so a missing file leaves its play button silent. The descriptor
     * is closed right after load, and a failure to close is only logged.
     */
    private int loadSound(String fileName) {
        AssetFileDescriptor afd = null;
        try {
            afd = assetManager.openFd(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        int sound = mSoundPool.load(afd, 1);
        try {
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sound;
    }

    public void playSound(int sound) {
        if (sound > 0)
            mSoundPool.play(sound, 1, 1, 1, 0, 1f);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSoundPool.release();
    }
}
