/*
 * Lets the user pick the alarm sound from predefined sounds, a system ringtone or a custom file,
 * and hear it before confirming. The current choice is the string in SoundManager.sound; the radio
 * group is kept in sync with it, and the system and custom options launch pickers whose answers
 * come back in onActivityResult. The playback callbacks switch the start/stop label, and OK
 * returns the current sound string under "sound".
 */
package name.bralarel.sunrisealarm;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;

import name.bralarel.sunrisealarm.player.PlaybackListener;
import name.bralarel.sunrisealarm.sound.SoundChoice;
import name.bralarel.sunrisealarm.sound.SoundManager;

public class SelectAlarmSoundActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, PlaybackListener {

	/**
	 * Radio ids for every option in the layout; ids with no matching entry in the manager's
	 * available sounds are hidden in onCreate.
	 */
	public static final int[] soundRadioIds = new int[] {R.id.alarm1, R.id.alarm2, R.id.alarm3, R.id.alarm4, R.id.alarm5, R.id.system, R.id.custom};

	private RadioGroup soundGroup;
	private TextView startStopButton;
	private TextView selectButton;
	private SoundManager soundManager;
	/**
	 * True only while the group is checked from code, so onCheckedChanged does not treat that as a
	 * user pick and restart playback or reopen a picker.
	 */
	private boolean ignoreCheckChanges = false;

	/**
	 * Shows the extra select button only for choices marked selectable, which lets the user pick
	 * again without changing the radio selection.
	 */
	private void applySoundChoice(SoundChoice sound) {
		ignoreCheckChanges = true;
		soundGroup.check(sound.radioId);
		ignoreCheckChanges = false;
		if (sound.selectable) {
			selectButton.setVisibility(View.VISIBLE);
		} else {
			selectButton.setVisibility(View.GONE);
		}
	}

	@Override
	public final void onPlaybackStarted() {
		if (startStopButton != null) {
			startStopButton.setText(R.string.stopButton);
		}
	}

	@Override
	public final void onPlaybackStopped() {
		if (startStopButton != null) {
			startStopButton.setText(R.string.playButton);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both picker results end in applySoundChoice, so a cancelled or failed pick sets the
		// radio group back to whatever sound is still current.
		if (requestCode == SoundManager.REQUEST_CUSTOM_SOUND || requestCode == SoundManager.REQUEST_SYSTEM_SOUND) {
			// a file picked from a content provider or the file system
			if (requestCode == SoundManager.REQUEST_CUSTOM_SOUND && resultCode == RESULT_OK) {
				Uri uri = data.getData();
				// Content URIs are copied into the private file "ext.snd" and its path is stored;
				// each new content pick overwrites that same file. If the copy fails, the sound
				// stays unchanged.
				if ("content".equals(uri.getScheme())) {
					File soundFile = soundManager.context.getFileStreamPath("ext.snd");
					if (soundManager.copyToFile(uri, soundFile)) {
						soundManager.sound = soundFile.getAbsolutePath();
						soundManager.player.stop();
						soundManager.play(false);
					}
				} else if ("file".equals(uri.getScheme())) {
					// A file URI is stored as its URI string without copying.
					soundManager.sound = data.getData().toString();
					soundManager.player.stop();
					soundManager.play(false);
				}
			}
			// a system ringtone
			if (requestCode == SoundManager.REQUEST_SYSTEM_SOUND && resultCode == RESULT_OK) {
				Uri uri = (Uri) data.getExtras().get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				// A null picked URI leaves the previous sound in place.
				if (uri != null) {
					soundManager.sound = uri.toString();
					soundManager.player.stop();
					soundManager.play(false);
				}
			}
			applySoundChoice(SoundManager.findSoundChoice(soundManager.sound));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group.getId() == R.id.sound) {
			if (!ignoreCheckChanges) {
				// Predefined options map straight to a sound; the system and custom ids have no
				// entry here and open a picker instead.
				String sound = SoundManager.predefinedSounds.get(checkedId);
				if (sound != null) {
					soundManager.sound = sound;
					soundManager.player.stop();
					soundManager.play(false);
				} else if (checkedId == R.id.custom) {
					soundManager.player.stop();
					SoundManager.pickCustomSound(this);
				} else if (checkedId == R.id.system) {
					soundManager.player.stop();
					soundManager.pickSystemSound(this);
				}
				// For picker options the sound string has not changed yet, so visibility reflects
				// the previous sound until the result arrives and applySoundChoice runs.
				if (SoundManager.findSoundChoice(soundManager.sound).selectable) {
					selectButton.setVisibility(View.VISIBLE);
				} else {
					selectButton.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (R.id.selectButton == v.getId()) {
			soundManager.player.stop();
			// Reopens the picker of the kind the current sound belongs to; for predefined sounds
			// nothing is launched.
			SoundChoice choice = SoundManager.findSoundChoice(soundManager.sound);
			if (choice.radioId == R.id.custom) {
				SoundManager.pickCustomSound(this);
			} else if (choice.radioId == R.id.system) {
				soundManager.pickSystemSound(this);
			}
		}
		if (R.id.startStopButton == v.getId()) {
			// Only starts or stops the player; the button text changes through the playback
			// callbacks.
			if (soundManager.player.isPlaying()) {
				soundManager.player.stop();
			} else {
				soundManager.play(false);
			}
		}

		if (v.getId() == R.id.ok) {
			setResult(RESULT_OK, new Intent().putExtra("sound", soundManager.sound));
			finish();
		}
		if (v.getId() == R.id.cancel) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_alarm_sound);
		soundGroup = (RadioGroup) findViewById(R.id.sound);
		startStopButton = (TextView) findViewById(R.id.startStopButton);
		selectButton = (TextView) findViewById(R.id.selectButton);
		soundManager = new SoundManager(this, this);
		// The incoming sound string may be missing; whatever choice selectSound returns is shown.
		// The group listener is not yet attached at this point.
		applySoundChoice(soundManager.selectSound(getIntent().getStringExtra("sound")));

		soundGroup.setOnCheckedChangeListener(this);
		startStopButton.setOnClickListener(this);
		selectButton.setOnClickListener(this);

		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		// hide the radio buttons of sounds that are not available
		SoundChoice[] availableSounds = soundManager.availableSounds;
		for (int i : soundRadioIds) {
			boolean soundFound = false;
			for (SoundChoice choice : availableSounds) {
				if (choice.radioId == i) {
					soundFound = true;
					break;
				}
			}
			if (!soundFound) {
				soundGroup.findViewById(i).setVisibility(View.GONE);
			}
		}

		setResult(RESULT_CANCELED);
		Tracker tracker = ((AlarmClockApplication) getApplication()).tracker;
		tracker.set("&cd", "SelectAlarmSound");
		HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
		((AlarmClockApplication) getApplication()).applyScreenDimension(builder);
		tracker.send(builder.build());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The manager is released after the activity's own teardown.
		soundManager.release();
	}
}
