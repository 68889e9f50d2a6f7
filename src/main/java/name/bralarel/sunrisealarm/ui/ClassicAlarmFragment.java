/*
 * Shows and changes the bound alarm's time within the editor. onCreateView keeps the time view and
 * shows the alarm, a tap sends the current time to the picker activity, and an OK result is
 * written into the alarm in place and shown again.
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
import name.bralarel.sunrisealarm.SelectAlarmTimeActivity;

/**
 * Shows the time of a classic alarm; a tap opens the time picker.
 */
public class ClassicAlarmFragment extends AlarmSettingsFragment implements View.OnClickListener {
    private static final int PICK_TIME = 1;

    private TextView timeView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_classic_alarm, container, false);
        timeView = (TextView) view.findViewById(R.id.alarmTime);
        timeView.setOnClickListener(this);
        // bindAlarm may have run before this view existed, when showAlarm could do nothing, so the
        // alarm is shown here once the view is ready.
        showAlarm();
        return view;
    }

    @Override
    void showAlarm() {
        if (timeView != null && alarm != null)
            timeView.setText(formatTime(alarm.getTime()));
    }

    @Override
    public void onClick(View v) {
        startActivityForResult(new Intent(getActivity(), SelectAlarmTimeActivity.class).putExtra("initialTime", alarm.getTime()), PICK_TIME);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_TIME && resultCode == Activity.RESULT_OK) {
            // The picker answers under the same "initialTime" key; if the extra is missing, the
            // time stays as it was.
            alarm.setTime(data.getIntExtra("initialTime", alarm.getTime()));
            showAlarm();
        }
    }
}
