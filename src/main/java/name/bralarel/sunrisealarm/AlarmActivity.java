/*
 * Shows a ringing alarm: it loads the alarm row by id from the content provider, plays sound
 * through a sound controller, binds to the already running alarm service and shows the alarm's
 * steps as fragments. Snooze and dismiss go to the service's controller while it rings; otherwise,
 * and also when the sound ends or the service disconnects, the screen simply closes. Pause and
 * resume are forwarded to both controllers, and the paused flag lets a late service connection
 * match the activity's current lifecycle state.
 */
package name.bralarel.sunrisealarm;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import name.bralarel.sunrisealarm.alarms.AlarmBinder;
import name.bralarel.sunrisealarm.alarms.AlarmController;
import name.bralarel.sunrisealarm.alarms.AlarmService;
import name.bralarel.sunrisealarm.dataprovider.AlarmCursorMapper;
import name.bralarel.sunrisealarm.model.Alarm;
import name.bralarel.sunrisealarm.sound.SoundController;
import name.bralarel.sunrisealarm.ui.AlarmCallbacks;

public class AlarmActivity extends FragmentActivity implements AlarmCallbacks {

    private AlarmServiceConnection serviceConnection;
    AlarmController alarmController;

    @Override
    public final void snooze() {
        // With no connected controller, or one that has stopped ringing, there is nothing to
        // snooze, so the screen is closed instead.
        if (alarmController != null && alarmController.isRinging())
            alarmController.snooze();
        else
            finish();
    }

    @Override
    public final void dismiss() {
        if (alarmController != null && alarmController.isRinging())
            alarmController.dismiss();
        else
            finish();
    }

    @Override
    public void onBackPressed() {
        //Do nothing
    }

    private class AlarmStopListener implements AlarmListener {
        @Override
        public void onSoundEnded() {
            finish();
        }
    }

    private class AlarmServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            alarmController = ((AlarmBinder) service).getService();
            // The connection may arrive after onResume has already run; resuming only when not
            // paused keeps the controller in step with the activity, and onResume covers the
            // opposite order.
            if (!paused)
                alarmController.resume();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Without the service there is no controller to snooze or dismiss, so the screen
            // closes.
            alarmController = null;
            finish();
        }
    }

    private Fragment[] steps;
    private int stepIndex;
    private int chainId;
    private Alarm alarm;
    private SoundController soundController;
    /**
     * Starts true because the activity is not yet resumed when the service can first connect.
     */
    boolean paused = true;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Step fragments are rebuilt for the new configuration, and the current step's fragment,
        // found by its "alarmStep" plus index tag, is removed and added again so it is created
        // anew under the new configuration.
        steps = alarm.createAlarmSteps(chainId);
        Fragment alarmStep = getSupportFragmentManager().findFragmentByTag("alarmStep" + stepIndex);
        if (alarmStep != null) {
            getSupportFragmentManager().beginTransaction().remove(alarmStep).commit();
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.alarmContent, steps[stepIndex], "alarmStep" + stepIndex);
        transaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These flags are added before super.onCreate so the alarm turns the screen on, shows
        // above the lock screen and keeps the display lit while it is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Pixels are divided by density to get dp; e.g. 1200x1920 px at density 2 gives a shorter
        // side of 600 dp, which is at least 500, so rotation stays free, while smaller screens are
        // locked to portrait.
        float width = metrics.widthPixels/metrics.density;
        float height = metrics.heightPixels/metrics.density;
        float min = Math.min(width,height);
        
        if(min>=500)
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        else
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);

        int id = getIntent().getIntExtra("id", 0);
        chainId = getIntent().getExtras().getInt("num");
        Cursor cursor = getContentResolver().query(Uri.parse("content://name.bralarel.sunrisealarm/alarm/" + id), null, null, null, null);
        // A null or empty cursor means the alarm row does not exist, so the cursor is closed if
        // present and the screen ends before any layout, binding or sound starts.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null)
                cursor.close();
            finish();
            return;
        } else {
            cursor.moveToFirst();
            alarm = AlarmCursorMapper.fromCursor(cursor);
            cursor.close();
        }

        setContentView(R.layout.alarm);

        soundController = new AlarmListController();

        serviceConnection = new AlarmServiceConnection();
        // Flags of 0 mean this bind does not create the service; if the bind is refused the screen
        // closes before sound starts.
        if (!bindService(new Intent(this, AlarmService.class).putExtra("id", id), serviceConnection, 0)) {
            finish();
            return;
        }

        soundController.start(this, new AlarmStopListener(), AudioManager.STREAM_MUSIC);

        steps = alarm.createAlarmSteps(chainId);
        // The saved index restores the step shown before recreation, and the tag check below keeps
        // a restored fragment from being added a second time.
        if (savedInstanceState != null)
            stepIndex = savedInstanceState.getInt("alarmChainIndex", 0);
        else
            stepIndex = 0;
        if (getSupportFragmentManager().findFragmentByTag("alarmStep" + stepIndex) == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.alarmContent, steps[stepIndex], "alarmStep" + stepIndex);
            transaction.commit();
        }

        Tracker t = ((AlarmClockApplication) getApplication()).tracker;
        t.set("&cd", "Alarm");
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        ((AlarmClockApplication) getApplication()).applyScreenDimension(builder);
        t.send(builder.build());
    }

    @Override
    protected void onDestroy() {
        // Either field can still be null when onCreate returned early, hence both checks.
        if (soundController != null)
            soundController.release();
        if (serviceConnection != null)
            unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Home key events are reported as handled in each key callback, so the default handling
        // never receives them.
        return keyCode == KeyEvent.KEYCODE_HOME || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_HOME || super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_HOME || super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_HOME || super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        soundController.pause();
        if (alarmController != null)
            alarmController.pause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        soundController.resume();
        if (alarmController != null)
            alarmController.resume();
        paused = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("alarmChainIndex", stepIndex);
    }
}
