/*
 * Builds the ringing step from an Alarm placed in the fragment's arguments, then reads it back in
 * onCreateView to fill the name and time text and to wire both buttons to the hosting activity.
 * That activity has to implement AlarmCallbacks, because onClick casts it to that type without a
 * check and would throw ClassCastException otherwise.
 */
package name.bralarel.sunrisealarm.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import name.bralarel.sunrisealarm.R;
import name.bralarel.sunrisealarm.model.Alarm;
import name.bralarel.sunrisealarm.model.AlarmType;
import name.bralarel.sunrisealarm.model.LocationAlarm;

/**
 * The ringing screen's content: the alarm's name and time (for a rooster alarm its sun event and
 * offset), with snooze and dismiss handed to the activity through AlarmCallbacks.
 */
public class AlarmStepFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_ALARM = "alarm";

    /**
     * One step per ring; chainId (the ring's number) shows the same step.
     */
    public static AlarmStepFragment create(Alarm alarm, int chainId) {
        AlarmStepFragment fragment = new AlarmStepFragment();
        Bundle args = new Bundle();
        // Keeping the alarm in the arguments bundle lets the fragment be rebuilt from it after the
        // system recreates it, which is why onCreateView reads the alarm from there and not from a
        // field.
        args.putSerializable(ARG_ALARM, alarm);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alarm_step, container, false);
        Alarm alarm = (Alarm) getArguments().getSerializable(ARG_ALARM);

        ((TextView) view.findViewById(R.id.alarmStepName)).setText(alarm.getName());
        ((TextView) view.findViewById(R.id.alarmStepTime)).setText(timeText(alarm));
        view.findViewById(R.id.alarmStepSnooze).setOnClickListener(this);
        view.findViewById(R.id.alarmStepDismiss).setOnClickListener(this);
        return view;
    }

    private String timeText(Alarm alarm) {
        // A rooster alarm shows its sun event and offset rather than a clock time; toMinutes
        // truncates toward zero, so an offset of -90,000 ms shows as -1 minute.
        if (alarm.getType() == AlarmType.rooster) {
            LocationAlarm locationAlarm = (LocationAlarm) alarm;
            String event = getString(LocationAlarm.SUNSET.equals(locationAlarm.getSunEventType())
                    ? R.string.ringing_sunset : R.string.ringing_sunrise);
            return getString(R.string.ringing_sun_event_offset, event,
                    (int) TimeUnit.MILLISECONDS.toMinutes(locationAlarm.getOffset()));
        }
        // Only the hour and minute of the current moment are replaced, and the format shows no
        // seconds; 27,000,000 ms gives hour 7 and minute 30, printed in the device's 12- or
        // 24-hour style.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, (int) TimeUnit.MILLISECONDS.toHours(alarm.getTime()));
        time.set(Calendar.MINUTE, (int) (TimeUnit.MILLISECONDS.toMinutes(alarm.getTime()) % 60));
        return android.text.format.DateFormat.getTimeFormat(getActivity()).format(time.getTime());
    }

    @Override
    public void onClick(View v) {
        // Only the snooze and dismiss buttons get this listener, so any other id means dismiss.
        if (v.getId() == R.id.alarmStepSnooze)
            ((AlarmCallbacks) getActivity()).snooze();
        else
            ((AlarmCallbacks) getActivity()).dismiss();
    }
}
