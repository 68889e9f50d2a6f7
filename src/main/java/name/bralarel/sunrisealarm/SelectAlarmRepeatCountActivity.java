/*
 * Lets the user choose how many times the alarm repeats from the fixed choices 1, 3, 5, 7 or 10,
 * shown as a radio group. onCreate checks the button for the incoming "initialTimes" value, and OK
 * returns the checked choice under the same key.
 */
package name.bralarel.sunrisealarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SelectAlarmRepeatCountActivity extends Activity implements View.OnClickListener {

	private RadioGroup timesGroup;

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok) {
			Intent data = new Intent();
			// Stays 1 if the checked id matches none of the cases, for example when no button is
			// checked.
			int initialTimes = 1;
			switch (timesGroup.getCheckedRadioButtonId()) {
				case R.id.timesCount1: {
					initialTimes = 1;
					break;
				}
				case R.id.timesCount3: {
					initialTimes = 3;
					break;
				}
				case R.id.timesCount5: {
					initialTimes = 5;
					break;
				}
				case R.id.timesCount7: {
					initialTimes = 7;
					break;
				}
				case R.id.timesCount10: {
					initialTimes = 10;
					break;
				}
			}
			setResult(Activity.RESULT_OK, data.putExtra("initialTimes", initialTimes));
			finish();
		}
		if (v.getId() == R.id.cancel) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_alarm_times_count);
		timesGroup = (RadioGroup) findViewById(R.id.timesCount);
		int initialTimes = getIntent().getIntExtra("initialTimes", 0);

		// Values between choices round up to the next choice: 4 selects 5 and 8 selects 10; zero,
		// negative values and a missing extra select 1.
		if (initialTimes > 7) {
			timesGroup.check(R.id.timesCount10);
		} else if (initialTimes > 5) {
			timesGroup.check(R.id.timesCount7);
		} else if (initialTimes > 3) {
			timesGroup.check(R.id.timesCount5);
		} else if (initialTimes > 1) {
			timesGroup.check(R.id.timesCount3);
		} else {
			timesGroup.check(R.id.timesCount1);
		}
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		// Back or Cancel thus yields RESULT_CANCELED with no data.
		setResult(Activity.RESULT_CANCELED);
		Tracker tracker = ((AlarmClockApplication) getApplication()).tracker;
		tracker.set("&cd", "SelectAlarmRepeatCount");
		HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
		((AlarmClockApplication) getApplication()).applyScreenDimension(builder);
		tracker.send(builder.build());
	}

}
