/*
 * Lets the user choose a signed offset from an anchor instant using two selectors, one stepping in
 * hours and one in 5-minute steps, where position 6 of each means no change. onCreate reads the
 * anchor instant and the starting offset from the intent, maps the offset onto the two selector
 * positions and draws it once without animation. Each later selector move goes through
 * onTimeChanged, which turns the positions back into milliseconds and redraws the resulting clock
 * time, background colour and labels with animation. OK returns that offset under the same
 * "initialTime" key it was read from.
 */
package name.bralarel.sunrisealarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.TimeZone;

import name.bralarel.sunrisealarm.colors.SunColors;
import name.bralarel.sunrisealarm.location.LocationHelper;
import name.bralarel.sunrisealarm.ui.AnimatedColorChanger;
import name.bralarel.sunrisealarm.ui.TimeChangeListener;
import name.bralarel.sunrisealarm.ui.TimeSelectorFrame;

public class SelectAlarmOffsetActivity extends Activity implements View.OnClickListener, TimeChangeListener {

	/**
	 * Indexed by the selector's current position, so both tables need one entry for each position
	 * 0 to 12; position 6 stands for no offset in currentOffsetMillis.
	 */
	private static final int[] hourOffsetLabels = {R.string.setupOffsetHoursOffset0, R.string.setupOffsetHoursOffset1, R.string.setupOffsetHoursOffset2, R.string.setupOffsetHoursOffset3, R.string.setupOffsetHoursOffset4, R.string.setupOffsetHoursOffset5, R.string.setupOffsetHoursOffset6, R.string.setupOffsetHoursOffset7, R.string.setupOffsetHoursOffset8, R.string.setupOffsetHoursOffset9, R.string.setupOffsetHoursOffset10, R.string.setupOffsetHoursOffset11, R.string.setupOffsetHoursOffset12};
	private static final int[] minuteOffsetLabels = {R.string.setupOffsetMinutesOffset0, R.string.setupOffsetMinutesOffset1, R.string.setupOffsetMinutesOffset2, R.string.setupOffsetMinutesOffset3, R.string.setupOffsetMinutesOffset4, R.string.setupOffsetMinutesOffset5, R.string.setupOffsetMinutesOffset6, R.string.setupOffsetMinutesOffset7, R.string.setupOffsetMinutesOffset8, R.string.setupOffsetMinutesOffset9, R.string.setupOffsetMinutesOffset10, R.string.setupOffsetMinutesOffset11, R.string.setupOffsetMinutesOffset12};
	private AnimatedColorChanger hoursColorChanger;
	private AnimatedColorChanger minutesColorChanger;
	private TimeSelectorFrame hoursSelector;
	private TimeSelectorFrame minutesSelector;
	private TextView selectedHoursView;
	private TextView selectedMinutesView;
	/**
	 * Milliseconds since local midnight of anchorTime, used to show the anchor and the shifted
	 * time as HH:MM; anchorTime itself stays absolute for colour lookups.
	 */
	private int anchorMillisOfDay;
	private long anchorTime;

	/**
	 * Prepends a zero and keeps the last two characters, so 7 gives "07" and 23 gives "23"; it
	 * only pads correctly for values 0 to 99.
	 */
	private static String formatTwoDigits(int value) {
		String prefix = "0";
		String str = prefix + value;
		return str.substring(str.length() - 2);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_alarm_offset);
		hoursColorChanger = (AnimatedColorChanger) findViewById(R.id.hoursSelector);
		minutesColorChanger = (AnimatedColorChanger) findViewById(R.id.minutesSelector);
		hoursSelector = (TimeSelectorFrame) findViewById(R.id.hoursSelectorFrame);
		minutesSelector = (TimeSelectorFrame) findViewById(R.id.minutesSelectorFrame);
		selectedHoursView = (TextView) findViewById(R.id.selectedHours);
		selectedMinutesView = (TextView) findViewById(R.id.selectedMinutes);
		hoursOffsetLabel = (TextView) findViewById(R.id.hoursOffsetLabel);
		minutesOffsetLabel = (TextView) findViewById(R.id.minutesOffsetLabel);

		sunColors = new SunColors(new LocationHelper(this).getLocation());
		TextView anchorHours = (TextView) findViewById(R.id.anchorHours);
		TextView anchorMinutes = (TextView) findViewById(R.id.anchorMinutes);
		anchorTime = getIntent().getLongExtra("anchorTime", 0);
		// Shifts the absolute instant by the default zone's offset at that instant, then drops
		// whole days; for example, 05:30 UTC in a zone at +2 hours gives 27,000,000 ms, which is
		// 07:30.
		anchorMillisOfDay = (int) ((getIntent().getLongExtra("anchorTime", 0) + TimeZone.getDefault().getOffset(getIntent().getLongExtra("anchorTime", 0))) % (24 * 3600 * 1000));
		anchorHours.setText(formatTwoDigits((anchorMillisOfDay / 1000 / 60 / 60 % 24)));
		anchorMinutes.setText(formatTwoDigits((anchorMillisOfDay / 1000 / 60 % 60)));

		// The starting offset is signed milliseconds; it is split into a sign (polarity) and a
		// magnitude so the rounding below works the same in both directions.
		int initial = getIntent().getIntExtra("initialTime", 0);
		int polarity = 0;
		if (initial > 0) {
			polarity = 1;
		}
		int absInitial = initial;
		if (initial < 0) {
			polarity = -1;
			absInitial = -initial;
		}
		// round to the nearest 5 minutes
		int correction = 5 * 1000 * 60 / 2;
		// Adding half a step (150,000 ms) and then flooring to 5 minutes rounds to the nearest
		// step: 7 minutes becomes 5, 7 minutes 30 seconds becomes 10.
		int unpacked = (absInitial + correction) / 1000 / 60;
		int alignedInitial = 5 * (unpacked / 5);

		if (polarity == 0) {
			hoursSelector.setCurrentElement(6);
			minutesSelector.setCurrentElement(6);
		} else {
			if (polarity > 0) {
				// Above 30 minutes the hours go one too far and the minutes selector subtracts the
				// rest: 100 minutes gives hours position 8 (+2 h) and minutes position 2 (−20
				// min). Hours are capped at position 12.
				if (alignedInitial % 60 > 30) {
					hoursSelector.setCurrentElement(alignedInitial / 60 + 1 + 6 > 12 ? 12 : alignedInitial / 60 + 1 + 6);
					minutesSelector.setCurrentElement(6 - (60 - alignedInitial % 60) / 5);
				} else {
					hoursSelector.setCurrentElement(alignedInitial / 60 + 6 > 12 ? 12 : alignedInitial / 60 + 6);
					minutesSelector.setCurrentElement((alignedInitial % 60) / 5 + 6);
				}
			} else {
				// Mirrors the positive case: −80 minutes gives hours 5 and minutes 2, i.e. −1 h
				// −20 min, while −100 minutes takes the else branch with hours 4 and minutes 10,
				// i.e. −2 h +20 min. Hours stop at position 0.
				if (alignedInitial % 60 < 30) {
					hoursSelector.setCurrentElement(6 - alignedInitial / 60 < 0 ? 0 : 6 - alignedInitial / 60);
					minutesSelector.setCurrentElement(6 - ((alignedInitial) % 60) / 5);
				} else {
					hoursSelector.setCurrentElement(5 - alignedInitial / 60 < 0 ? 0 : 5 - alignedInitial / 60);
					minutesSelector.setCurrentElement(6 + (60 - (alignedInitial) % 60) / 5);
				}
			}
		}

		// Draws from the requested offset rather than from the selector positions, and without
		// animation, so the first frame shows final colours.
		updateOffset(initial, false);
		// The listeners are attached only after the initial setCurrentElement calls above.
		hoursSelector.setListener(this);
		minutesSelector.setListener(this);

		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		// Leaving by Back or Cancel therefore reports RESULT_CANCELED; only OK replaces it.
		setResult(RESULT_CANCELED);
		Tracker tracker = ((AlarmClockApplication) getApplication()).tracker;
		tracker.set("&cd", "SelectAlarmOffset");
		HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
		((AlarmClockApplication) getApplication()).applyScreenDimension(builder);
		tracker.send(builder.build());
	}

	private SunColors sunColors;
	private TextView hoursOffsetLabel;
	private TextView minutesOffsetLabel;

	/**
	 * Rounds the magnitude to 5 minutes, shows anchor plus signed offset as a local clock time,
	 * colours both panels for that absolute instant and sets the labels from the selector
	 * positions, not from the argument.
	 */
	private void updateOffset(int offset, boolean needAnimation) {
		int polarity = 0;
		if (offset > 0) {
			polarity = 1;
		}
		if (offset < 0) {
			polarity = -1;
			offset = -offset;
		}
		int timeQuantum = 5 * 1000 * 60;
		// round to the nearest 5 minutes
		int maskedOffset = 5 * ((offset + timeQuantum / 2) / 1000 / 60 / 5);
		int rawOffset = maskedOffset * 1000 * 60;
		// Adding a full day before the modulo keeps early-morning anchors positive: anchor 00:10
		// with −30 minutes gives 600,000 − 1,800,000 + 86,400,000 = 85,200,000 ms, shown as 23:40.
		selectedHoursView.setText(formatTwoDigits(((anchorMillisOfDay + polarity * rawOffset + 24 * 3600 * 1000) / 1000 / 60 / 60 % 24)));
		selectedMinutesView.setText(formatTwoDigits(((anchorMillisOfDay + polarity * rawOffset + 24 * 3600 * 1000) / 1000 / 60 % 60)));

		int color = sunColors.getPrimaryColor(getResources(), anchorTime + polarity * rawOffset);
		if (needAnimation) {
			hoursColorChanger.setBackgroundColorAnimated(color);
			minutesColorChanger.setBackgroundColorAnimated(color);
		} else {
			hoursColorChanger.setBackgroundColor(color);
			minutesColorChanger.setBackgroundColor(color);
		}
		hoursOffsetLabel.setText(hourOffsetLabels[hoursSelector.getCurrentElement()]);
		minutesOffsetLabel.setText(minuteOffsetLabels[minutesSelector.getCurrentElement()]);
	}

	private int currentOffsetMillis() {
		// Each hour position away from 6 counts 60 minutes and each minute position 5 minutes;
		// hours at 8 and minutes at 2 give 120 − 20 = 100 minutes, i.e. 6,000,000 ms.
		return (60 * (hoursSelector.getCurrentElement() - 6) + 5 * (minutesSelector.getCurrentElement() - 6)) * 60 * 1000;
	}

	@Override
	public final void onTimeChanged() {
		updateOffset(currentOffsetMillis(), true);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok) {
			// The result is built from the current selector positions, so it is always a multiple
			// of 5 minutes between −390 and +390 minutes.
			setResult(RESULT_OK, new Intent().putExtra("initialTime", currentOffsetMillis()));
			finish();
		}
		if (v.getId() == R.id.cancel) {
			finish();
		}
	}
}
