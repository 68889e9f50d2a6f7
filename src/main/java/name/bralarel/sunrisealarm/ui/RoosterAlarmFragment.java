/*
 * Edits a rooster alarm's sun event and offset in place. The radio group writes the chosen event
 * straight into the alarm, while the offset goes out to a picker activity and comes back through
 * onActivityResult. The location given by setLocation is kept only to compute the picker's anchor;
 * until it is set, both coordinates are 0.
 */
package name.bralarel.sunrisealarm.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Date;

import name.bralarel.sunrisealarm.R;
import name.bralarel.sunrisealarm.SelectAlarmOffsetActivity;
import name.bralarel.sunrisealarm.calculator.CalculatorLocation;
import name.bralarel.sunrisealarm.model.LocationAlarm;

/**
 * Chooses sunrise or sunset for a rooster alarm and shows its offset; a tap on the offset opens
 * the offset picker anchored at that sun event's next time at the editor's location.
 */
public class RoosterAlarmFragment extends AlarmSettingsFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private static final int PICK_OFFSET = 1;

    private double latitude;
    private double longitude;
    private RadioGroup sunEventGroup;
    private TextView offsetView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rooster_alarm, container, false);
        sunEventGroup = (RadioGroup) view.findViewById(R.id.sunEvent);
        offsetView = (TextView) view.findViewById(R.id.alarmOffset);
        // showAlarm runs before the checked-change listener is attached, so checking the stored
        // event's button here does not call back into onCheckedChanged.
        showAlarm();
        sunEventGroup.setOnCheckedChangeListener(this);
        offsetView.setOnClickListener(this);
        return view;
    }

    @Override
    public void setLocation(double lat, double lon) {
        latitude = lat;
        longitude = lon;
    }

    @Override
    void showAlarm() {
        if (offsetView == null || alarm == null)
            return;
        sunEventGroup.check(LocationAlarm.SUNSET.equals(rooster().getSunEventType()) ? R.id.sunset : R.id.sunrise);
        int offset = rooster().getOffset();
        // Sign and size are formatted apart, because formatTime on a negative value would give
        // negative hours and minutes; -5,400,000 ms shows as -01:30.
        offsetView.setText(getString(R.string.setupOffset, (offset < 0 ? "-" : "+") + formatTime(Math.abs(offset))));
    }

    private LocationAlarm rooster() {
        return (LocationAlarm) alarm;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        rooster().setSunEventType(checkedId == R.id.sunset ? LocationAlarm.SUNSET : LocationAlarm.SUNRISE);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getActivity(), SelectAlarmOffsetActivity.class).putExtra("initialTime", rooster().getOffset());
        // Passing true leaves the offset out, so the anchor is the next sunrise or sunset itself
        // after now, for the event type stored in the alarm.
        Date anchor = alarm.getFireTime(new CalculatorLocation(BigDecimal.valueOf(latitude), BigDecimal.valueOf(longitude)), true);
        // Without a sun event (polar day or night) the picker gets no anchor.
        if (anchor != null)
            intent.putExtra("anchorTime", anchor.getTime());
        startActivityForResult(intent, PICK_OFFSET);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_OFFSET && resultCode == Activity.RESULT_OK) {
            // The picker returns the offset under the same "initialTime" key; if it is missing,
            // the offset stays unchanged.
            rooster().setOffset(data.getIntExtra("initialTime", rooster().getOffset()));
            showAlarm();
        }
    }
}
