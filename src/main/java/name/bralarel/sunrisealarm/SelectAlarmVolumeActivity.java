/*
 * Lets the user set alarm volume from 0 to 100 by dragging horizontally on a touch overlay, with a
 * progress bar showing the value. When the finger lifts, a test sample plays through a SoundPool
 * on the alarm stream at the chosen level. OK returns the volume under the key "initialTime", the
 * same key it is read from.
 */
package name.bralarel.sunrisealarm;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SelectAlarmVolumeActivity extends Activity implements GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener{


	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok){
			setResult(RESULT_OK, new Intent().putExtra("initialTime", volume));
			finish();
		}
		if (v.getId() == R.id.cancel){
			finish();
		}
	}

	private ProgressBar volumeBar;

	/**
	 * Percentage 0–100; it is divided by 100 to get the SoundPool channel volume.
	 */
	private int volume;

	private int touchStartX;
	private int startVolume;
	private GestureDetector gestureDetector;
	private SoundPool soundPool;
	private int soundId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_alarm_volume);
		// Allows at most one simultaneous stream on the alarm audio stream, so each preview takes
		// the place of any earlier one.
		soundPool = new SoundPool(1, AudioManager.STREAM_ALARM, 0);
		soundId = soundPool.load(this, R.raw.test, 1);
		gestureDetector = new GestureDetector(this, this);
		volumeBar = (ProgressBar) findViewById(R.id.volumeProgress);
		volume = getIntent().getIntExtra("initialTime", 0);
		volumeBar.setProgress(volume);
		findViewById(R.id.touchOverlay).setOnTouchListener(this);
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		setResult(RESULT_CANCELED);
		Tracker tracker = ((AlarmClockApplication) getApplication()).tracker;
		tracker.set("&cd", "SelectAlarmVolume");
		HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
		((AlarmClockApplication) getApplication()).applyScreenDimension(builder);
		tracker.send(builder.build());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.touchOverlay){
			// play a sample at the chosen volume when the finger is lifted
			if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
				// Runs before the event reaches the detector, using the volume reached by the last
				// scroll; 75 plays both channels at 0.75, with no loop and at normal rate.
				soundPool.play(soundId, volume / 100.0f, volume / 100.0f, 0, 0, 1.0f);
			}
			return gestureDetector.onTouchEvent(event);
		}
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Each drag starts from the current volume, so successive drags add up.
		startVolume = volume;
		touchStartX = (int)e.getX();
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Signed square of the horizontal drag in 20 dp units: 40 dp right adds 4 and 60 dp left
		// subtracts 9. The result is clamped to 0–100 and truncated.
		volume = (int) Math.max(Math.min((startVolume) + Math.abs((e2.getX() - touchStartX)/(getResources().getDisplayMetrics().density * 20f))*((e2.getX() - touchStartX)/(getResources().getDisplayMetrics().density * 20f)), 100), 0);
		volumeBar.setProgress(volume);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the pool and its loaded sample when the screen is destroyed.
		soundPool.release();
	}
}
