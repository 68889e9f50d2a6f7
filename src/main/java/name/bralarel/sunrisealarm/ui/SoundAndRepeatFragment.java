/*
 * Lets the user see and change an alarm's sound, volume, ring length with pause, and repeat count
 * from four text views. onCreateView makes this fragment the click listener of each view. onClick
 * starts the matching picker activity with the alarm's current value as an extra and a request
 * code. onActivityResult reads the same extra keys back into the alarm and redraws through
 * showAlarm. showAlarm returns early while either the views or the inherited alarm is still null,
 * so it can be called at any point.
 */
package name.bralarel.sunrisealarm.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import name.bralarel.sunrisealarm.R;
import name.bralarel.sunrisealarm.SelectAlarmLengthAndPauseActivity;
import name.bralarel.sunrisealarm.SelectAlarmRepeatCountActivity;
import name.bralarel.sunrisealarm.SelectAlarmSoundActivity;
import name.bralarel.sunrisealarm.SelectAlarmVolumeActivity;
import name.bralarel.sunrisealarm.sound.SoundManager;

/**
 * Shows the alarm's sound, volume, ring length and pause, and repeat count; a tap on one opens
 * its picker.
 */
public class SoundAndRepeatFragment extends AlarmSettingsFragment implements View.OnClickListener {
    /**
     * Request codes that pair each started picker with its result in onActivityResult; they only
     * need to differ from one another.
     */
    private static final int PICK_SOUND = 1;
    private static final int PICK_VOLUME = 2;
    private static final int PICK_LENGTH_AND_PAUSE = 3;
    private static final int PICK_REPEAT_COUNT = 4;

    private TextView soundView;
    private TextView volumeView;
    private TextView lengthView;
    private TextView repeatView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sound_and_repeat, container, false);
        soundView = (TextView) view.findViewById(R.id.alarmSound);
        volumeView = (TextView) view.findViewById(R.id.alarmVolume);
        lengthView = (TextView) view.findViewById(R.id.alarmLength);
        repeatView = (TextView) view.findViewById(R.id.alarmRepeatCount);
        soundView.setOnClickListener(this);
        volumeView.setOnClickListener(this);
        lengthView.setOnClickListener(this);
        repeatView.setOnClickListener(this);
        // Fills the texts now, because a showAlarm call made before the view existed returned
        // without drawing anything.
        showAlarm();
        return view;
    }

    @Override
    void showAlarm() {
        if (soundView == null || alarm == null)
            return;
        soundView.setText(getString(R.string.setupSound, getString(SoundManager.findSoundChoice(alarm.getSound()).labelId)));
        volumeView.setText(getString(R.string.setupVolume, alarm.getVolume()));
        // Length and pause are held in milliseconds and shown as whole minutes by integer
        // division: 420000 ms shows as 7, and 150000 ms would show as 2.
        lengthView.setText(getString(R.string.setupLengthAndPause, alarm.getLength() / 60000, alarm.getRepeatTime() / 60000));
        repeatView.setText(getString(R.string.setupRepeatCount, alarm.getRepeatCount()));
    }

    @Override
    public void onClick(View v) {
        // Each picker gets the current value under the same key it sends back, so it can open on
        // that value; the volume picker's key is "initialTime" as written.
        if (v.getId() == R.id.alarmSound) {
            startActivityForResult(new Intent(getActivity(), SelectAlarmSoundActivity.class).putExtra("sound", alarm.getSound()), PICK_SOUND);
        }
        if (v.getId() == R.id.alarmVolume) {
            startActivityForResult(new Intent(getActivity(), SelectAlarmVolumeActivity.class).putExtra("initialTime", alarm.getVolume()), PICK_VOLUME);
        }
        if (v.getId() == R.id.alarmLength) {
            startActivityForResult(new Intent(getActivity(), SelectAlarmLengthAndPauseActivity.class)
                    .putExtra("initialLength", alarm.getLength()).putExtra("initialPause", alarm.getRepeatTime()), PICK_LENGTH_AND_PAUSE);
        }
        if (v.getId() == R.id.alarmRepeatCount) {
            startActivityForResult(new Intent(getActivity(), SelectAlarmRepeatCountActivity.class).putExtra("initialTimes", alarm.getRepeatCount()), PICK_REPEAT_COUNT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves the alarm untouched; the result data is only read on
        // RESULT_OK.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (requestCode == PICK_SOUND)
            alarm.setSound(data.getStringExtra("sound"));
        if (requestCode == PICK_VOLUME)
            alarm.setVolume(data.getIntExtra("initialTime", alarm.getVolume()));
        if (requestCode == PICK_LENGTH_AND_PAUSE) {
            alarm.setLength(data.getIntExtra("initialLength", alarm.getLength()));
            alarm.setRepeatTime(data.getIntExtra("initialPause", alarm.getRepeatTime()));
        }
        if (requestCode == PICK_REPEAT_COUNT)
            alarm.setRepeatCount(data.getIntExtra("initialTimes", alarm.getRepeatCount()));
        // Redraws after an accepted result so the texts match the alarm again.
        showAlarm();
    }
}
