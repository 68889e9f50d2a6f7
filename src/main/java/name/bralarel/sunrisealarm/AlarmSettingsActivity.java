/*
 * Edits one alarm received as a serialized "data" extra by binding it to several settings
 * fragments: one chosen by alarm type, plus week, sound-and-repeat and an optional off-type
 * fragment, each also given the current latitude and longitude. A location alarm with no known
 * location first opens the location picker with request code 3, and the screen closes if a
 * location is still missing afterwards. OK writes the alarm to the content provider, updating its
 * row when a nonzero id was passed and inserting otherwise, then returns the alarm and id as the
 * result. A sound controller plays on the ring stream, paused and resumed with the activity.
 */
package name.bralarel.sunrisealarm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import name.bralarel.sunrisealarm.changelocation.SetLocationActivity;
import name.bralarel.sunrisealarm.dataprovider.AlarmCursorMapper;
import name.bralarel.sunrisealarm.location.LocationHelper;
import name.bralarel.sunrisealarm.model.Alarm;
import name.bralarel.sunrisealarm.model.AlarmType;
import name.bralarel.sunrisealarm.model.LocationAlarm;
import name.bralarel.sunrisealarm.sound.SoundController;
import name.bralarel.sunrisealarm.ui.AlarmSettingsFragment;
import name.bralarel.sunrisealarm.ui.ClassicAlarmFragment;
import name.bralarel.sunrisealarm.ui.RoosterAlarmFragment;
import name.bralarel.sunrisealarm.ui.SoundAndRepeatFragment;
import name.bralarel.sunrisealarm.ui.WeekSettingsFragment;

public class AlarmSettingsActivity extends FragmentActivity implements TextWatcher, View.OnClickListener {
    private TextView titleView;
    LocationHelper locationHelper;
    AlarmSettingsFragment alarmFragment;
    AlarmSettingsFragment weekFragment;
    private AlarmSettingsFragment offTypeFragment;
    AlarmSettingsFragment soundFragment;
    private EditText nameEdit;
    private SoundController soundController;
    private Alarm alarm;
	private SharedPreferences prefs;
	private int alarmId;
	
	
	/**
	 * Created with the activity, registered in onCreate and unregistered in onDestroy, so the same
	 * instance is used for both calls.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new AlarmPrefsListener(this);
						
	final void updateTitle()
	{
        // Shows the helper's place name, or the platform's unknown-name string when no location is
        // known.
        if(!locationHelper.hasLocation())
        	titleView.setText(android.R.string.unknownName);
        else
        	titleView.setText(locationHelper.getLocationName());
	}

    @Override
    public void afterTextChanged(Editable s) {
        // Either default name is shown in grey and any other text in black; onCreate applies the
        // same rule to the initial name.
        if (s.toString().equals(getString(R.string.defaultAlarmName)) || s.toString().equals(getString(R.string.defaultRoosterAlarmName)))
            nameEdit.setTextColor(0xffa5a2a9);
        else
            nameEdit.setTextColor(Color.BLACK);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    	
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    	
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 3 is the location picker started from onCreate; a location alarm that still lacks a
        // location cannot be edited, so the screen closes, otherwise the new coordinates are
        // pushed into the fragments.
        if (requestCode == 3) {
            if ((!locationHelper.hasLocation()) && alarm instanceof LocationAlarm) {
                finish();
            } else {
                double lat = locationHelper.getLatitude();
                double lon = locationHelper.getLongitude();
                alarmFragment.setLocation(lat, lon);
                weekFragment.setLocation(lat, lon);
                soundFragment.setLocation(lat, lon);
            }
        }
    }

	@Override
    public void onClick(View v) {
        if (R.id.ok == v.getId()) {
            // The name is copied from the field only here, so name edits are kept only when OK is
            // pressed.
            alarm.setName(nameEdit.getText().toString());
            
            // Id 0 marks an alarm with no row yet; e.g. id 5 updates alarm/5, while id 0 inserts
            // into the alarm collection.
            if (alarmId != 0) {
                getContentResolver().update(Uri.parse("content://name.bralarel.sunrisealarm/alarm/" + alarmId), AlarmCursorMapper.toContentValues(alarm), null, null);
            }
            else
            	getContentResolver().insert(Uri.parse("content://name.bralarel.sunrisealarm/alarm"), AlarmCursorMapper.toContentValues(alarm));
            
            // For a new alarm the returned id is still 0, since the inserted row's id is not read
            // back.
            setResult(RESULT_OK, new Intent().putExtra("data", alarm).putExtra("id", alarmId));
            finish();
        }
        if (R.id.cancel == v.getId()) {
            finish();
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
    	
    	DisplayMetrics metrics = getResources().getDisplayMetrics();
        float width = metrics.widthPixels/metrics.density;
        float height = metrics.heightPixels/metrics.density;
        float min = Math.min(width,height);
        
        // Same rule as the alarm screen: a shorter side under 500 dp locks portrait, larger
        // screens may rotate.
        if(min>=500)
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        else
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_setup);

        boolean addSettings = false;
        boolean addWeek = false;
        boolean addSoundAndRepeat = false;
        boolean addOffType = false;
        
        locationHelper = new LocationHelper(this);
        soundController = new AlarmListController();
        prefs = getSharedPreferences("setup", MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        
        alarmId = getIntent().getIntExtra("id", 0);
    	alarm = (Alarm)getIntent().getSerializableExtra("data");

        nameEdit = (EditText) findViewById(R.id.name);
        titleView = (TextView) findViewById(R.id.title);
        
        // No end-of-sound listener is passed here, unlike the alarm screen, which closes when its
        // sound ends.
        soundController.start(this, null, AudioManager.STREAM_RING);

        // Fragments are looked up by tag first because the fragment manager restores them after
        // recreation; only those not found are created and added below, so none is added twice.
        alarmFragment = (AlarmSettingsFragment) getSupportFragmentManager().findFragmentByTag("alarm");
        weekFragment = (AlarmSettingsFragment) getSupportFragmentManager().findFragmentByTag("week");
        soundFragment = (AlarmSettingsFragment) getSupportFragmentManager().findFragmentByTag("soundAndRepeat");
        offTypeFragment = (AlarmSettingsFragment) getSupportFragmentManager().findFragmentByTag("offType");
        if (alarmFragment == null) {            
            if (AlarmType.rooster == alarm.getType()) {
            	alarmFragment = new RoosterAlarmFragment();
            } else if (AlarmType.classic == alarm.getType()) {
            	alarmFragment = new ClassicAlarmFragment();
            } else {
                // Only rooster and classic alarms have a settings fragment; any other type stops
                // creation with an exception.
                throw new IllegalArgumentException("Unknown alarm type");
            }
            addSettings = true;
        }
        if (weekFragment == null) {
            weekFragment = new WeekSettingsFragment();
            addWeek = true;
        }
        if (soundFragment == null) {
            soundFragment = new SoundAndRepeatFragment();
            addSoundAndRepeat = true;
        }
        if (offTypeFragment == null) {
            try {
                // The off-type fragment is loaded by class name, so its class may be absent; the
                // field then stays null and the fragment is neither added nor bound.
                Class<?> offTypeFragmentClass = Class.forName("name.bralarel.sunrisealarm.fragments.AlarmSettingsOffTypeFragment");
                offTypeFragment = (AlarmSettingsFragment) offTypeFragmentClass.newInstance();
                addOffType = true;
            } catch (ClassNotFoundException ignored) {
                // The off type fragment is optional
            } catch (InstantiationException e) {
                throw new IllegalStateException(e);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        // Every newly created fragment is added in one transaction, which is committed only when
        // at least one was created.
        if (addSettings || addWeek || addOffType || addSoundAndRepeat) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (addSettings)
                transaction = transaction.add(R.id.alarmArea, alarmFragment, "alarm");
            if (addWeek)
                transaction.add(R.id.weekArea, weekFragment, "week");
            if (addSoundAndRepeat)
                transaction.add(R.id.soundAndRepeatArea, soundFragment, "soundAndRepeat");
            if (addOffType)
                transaction.add(R.id.offTypeArea, offTypeFragment, "offType");
            transaction.commit();
        }

        // The picker is started without waiting, so the coordinates read below may be the unknown
        // ones until onActivityResult passes in the chosen location.
        if (!locationHelper.hasLocation() && alarm instanceof LocationAlarm)
            startActivityForResult(new Intent(this, SetLocationActivity.class), 3);

        double lat = locationHelper.getLatitude();
        double lon = locationHelper.getLongitude();
        // Binding runs on every creation, restored fragments included, so each one works on the
        // alarm object read from this intent.
        alarmFragment.bindAlarm(alarm);
        alarmFragment.setLocation(lat, lon);
        weekFragment.bindAlarm(alarm);
        weekFragment.setLocation(lat, lon);
        soundFragment.bindAlarm(alarm);
        soundFragment.setLocation(lat, lon);
        if(offTypeFragment!=null) {
            offTypeFragment.bindAlarm(alarm);
            offTypeFragment.setLocation(lat, lon);
        }
        
        nameEdit.setText(alarm.getName());
        if (alarm.getName().equals(getString(R.string.defaultAlarmName)) || alarm.getName().equals(getString(R.string.defaultRoosterAlarmName)))
            nameEdit.setTextColor(0xffa5a2a9);
        else
            nameEdit.setTextColor(Color.BLACK);

        // Cancelled is the default result, so Cancel, Back or any exit other than OK reports no
        // change.
        setResult(RESULT_CANCELED);

        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        nameEdit.addTextChangedListener(this);

        updateTitle();

        Tracker t = ((AlarmClockApplication)getApplication()).tracker;
    	t.set("&cd", "AlarmSettings");
    	HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
    	((AlarmClockApplication)getApplication()).applyScreenDimension(builder);
    	t.send(builder.build());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        soundController.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        soundController.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        soundController.resume();
    }
}
