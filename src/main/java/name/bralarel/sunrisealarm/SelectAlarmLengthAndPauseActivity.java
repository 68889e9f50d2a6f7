/*
 * Lets the user pick an alarm length and a pause interval from two radio groups. The incoming
 * "initialLength" and "initialPause" extras, in milliseconds, preselect the nearest offered
 * buttons, and OK returns the chosen values in milliseconds under the same extra names. Cancel or
 * any other exit keeps the default cancelled result.
 */
package name.bralarel.sunrisealarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SelectAlarmLengthAndPauseActivity extends Activity implements View.OnClickListener{

    private RadioGroup lengthGroup;
    private RadioGroup pauseGroup;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok) {
        	int addlength;
        	
        	// Each length button maps to its minutes in milliseconds, e.g. time7 to 7 * 60000 =
        	// 420000; with no selection it falls back to one minute.
        	switch(lengthGroup.getCheckedRadioButtonId())
        	{
        	case R.id.time1:
        		addlength = 60000;
        		break;
        	case R.id.time3:
        		addlength = 180000;
        		break;
        	case R.id.time5:
        		addlength = 300000;
        		break;
        	case R.id.time7:
        		addlength = 420000;
        		break;
        	case R.id.time10:
        		addlength = 600000;
        		break;
        	default:
        		addlength = 60000;
        	}
        	
        	int pause;
        	// pause1 has no case of its own and gets 60000 through the default branch, as does no
        	// selection.
        	switch(pauseGroup.getCheckedRadioButtonId())
        	{
        	case R.id.pause2:
        		pause = 120000;
        		break;
        	case R.id.pause3:
        		pause = 180000;
        		break;
        	case R.id.pause5:
        		pause = 300000;
        		break;
        	case R.id.pause7:
        		pause = 420000;
        		break;
        	default:
        		pause = 60000;
        	}
        	
            setResult(RESULT_OK,new Intent().putExtra("initialLength",addlength).putExtra("initialPause", pause));
            finish();
        }

        if (v.getId() == R.id.cancel) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_alarm_intervals);

        lengthGroup = (RadioGroup)findViewById(R.id.time);
        pauseGroup = (RadioGroup)findViewById(R.id.pause);
        
        int length = getIntent().getIntExtra("initialLength", 0);
        // Incoming lengths round up to the next offered button: 240000 (4 min) is above 3 min but
        // not above 5, so time5 is checked; anything over 7 min selects 10, and 0 or a missing
        // extra selects 1 min.
        if(length>7*60*1000){
        	lengthGroup.check(R.id.time10);
        }else if(length>5*60*1000){
        	lengthGroup.check(R.id.time7);
        }else if(length>3*60*1000){
        	lengthGroup.check(R.id.time5);
        }else if(length>1*60*1000){
        	lengthGroup.check(R.id.time3);
        }else {
            lengthGroup.check(R.id.time1);
        	
        }
        int pause = getIntent().getIntExtra("initialPause", 0);
        // The pause rounds up the same way: 150000 (2.5 min) is above 2 min but not 3, so pause3
        // is checked.
        if(pause>5*60*1000){
        	pauseGroup.check(R.id.pause7);
        }else if(pause>3*60*1000){
        	pauseGroup.check(R.id.pause5);
        }else if(pause>2*60*1000){
        	pauseGroup.check(R.id.pause3);
        }else if(pause>1*60*1000){
        	pauseGroup.check(R.id.pause2);
        }else {
            pauseGroup.check(R.id.pause1);
        	
        }

        
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);

        setResult(RESULT_CANCELED);

        Tracker t = ((AlarmClockApplication)getApplication()).tracker;
    	t.set("&cd", "SelectAlarmLengthAndPause");
    	HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
    	((AlarmClockApplication)getApplication()).applyScreenDimension(builder);
    	t.send(builder.build());
    }
}
