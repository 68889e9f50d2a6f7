/*
 * Keeps seven toggle buttons and the alarm's week-day bit mask in step: showAlarm copies bit i
 * onto button i, and onCheckedChanged writes a toggle back to bit i. For example, a mask of 127
 * checks every day, and clearing Sunday (bit 0) and Saturday (bit 6) leaves 127 - 1 - 64 = 62.
 */
package name.bralarel.sunrisealarm.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import name.bralarel.sunrisealarm.R;

/**
 * Seven toggles for the days the alarm rings on. Day i (Calendar.DAY_OF_WEEK - 1, Sunday = 0) is
 * bit i of the alarm's week-day mask.
 */
public class WeekSettingsFragment extends AlarmSettingsFragment implements CompoundButton.OnCheckedChangeListener {
    private static final int[] DAY_IDS = {R.id.sunday, R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday, R.id.saturday};

    private CompoundButton[] dayButtons;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_week_settings, container, false);
        dayButtons = new CompoundButton[DAY_IDS.length];
        for (int i = 0; i < DAY_IDS.length; i++)
            dayButtons[i] = (CompoundButton) view.findViewById(DAY_IDS[i]);
        // Runs before the listeners are attached, so checking the buttons for the initial state
        // does not call onCheckedChanged. Later showAlarm calls do call it, but they only rewrite
        // bits that already match.
        showAlarm();
        for (CompoundButton button : dayButtons)
            button.setOnCheckedChangeListener(this);
        return view;
    }

    @Override
    void showAlarm() {
        if (dayButtons == null || alarm == null)
            return;
        for (int i = 0; i < dayButtons.length; i++)
            dayButtons[i].setChecked((alarm.getWDays() & (1 << i)) != 0);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        for (int i = 0; i < dayButtons.length; i++) {
            // The button is matched by identity to find its bit; unchecking Monday (i = 1) on 127
            // gives 127 & ~2 = 125.
            if (dayButtons[i] == buttonView) {
                if (isChecked)
                    alarm.setWDays(alarm.getWDays() | (1 << i));
                else
                    alarm.setWDays(alarm.getWDays() & ~(1 << i));
            }
        }
    }
}
