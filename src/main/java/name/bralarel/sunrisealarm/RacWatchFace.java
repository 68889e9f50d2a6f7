/*
 * Provides a base watch face that keeps four values current and hands them to the subclass's
 * drawWatchFace on every frame: the clock time, the next alarm time, the next sunrise and the next
 * sunset. Subclasses supply the style, the layout setup, the ambient-mode handling, the drawing
 * and the redraw interval. The Engine computes sunrise and sunset from the location stored in the
 * shared preferences and reads the alarm from the same file. It recomputes both whenever any
 * preference changes. In interactive mode a Handler loop redraws at times the subclass chooses and
 * refreshes the battery level at most every two minutes, while in ambient mode redraws come only
 * from onTimeTick. Time-zone broadcasts are received only while the face is visible, and on
 * becoming visible all calendars are reset to the default zone.
 */
package name.bralarel.sunrisealarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import name.bralarel.sunrisealarm.calculator.CalculatorLocation;
import name.bralarel.sunrisealarm.calculator.SunriseSunsetCalculator;
import name.bralarel.sunrisealarm.utils.TimeMapper;

/**
 * Класс основного екрана
 */
public abstract class RacWatchFace extends CanvasWatchFaceService {
    /**
     * The only message code. EngineHandler turns it into handleUpdateTimeMessage, which posts it
     * again, forming the interactive redraw loop.
     */
    private static final int MSG_UPDATE_TIME = 0;

    /**
     * The same instance the application holds, so a location change made through
     * RoosterWearApp.setLocation is seen by subclasses through getColorMapper.
     */
    private TimeMapper colorMapper;

    @Override public void onCreate() {
        // The cast requires the manifest's Application class to be RoosterWearApp; any other class
        // throws ClassCastException here.
        this.colorMapper = ((RoosterWearApp)getApplication()).getColorMapper();

        super.onCreate();
    }

    @Override public Engine onCreateEngine() {
        return new Engine();
    }

    protected abstract WatchFaceStyle getWatchFaceStyle();

    protected abstract void setup(Resources resources, boolean round);

    protected abstract void setupAmbientModeChanged(boolean inAmbientMode, boolean lowBitAmbient);

    /**
     * alarmTime is null when no alarm is stored, and sunriseTime and sunsetTime are both null when
     * no location is known or no event was found. battery is level divided by scale (for example,
     * 45/100 gives 0.45), or NaN before the first read.
     */
    protected abstract void drawWatchFace(Canvas canvas, Rect bounds, Calendar time, Calendar alarmTime, Calendar sunriseTime, Calendar sunsetTime, boolean ambientMode, float battery);

    /**
     * Must return an absolute time in milliseconds, not a delay. The Engine sends target minus now
     * as the delay, so if the subclass returns 11,000 at now 10,250, the next redraw comes after
     * 750 ms.
     */
    protected abstract long  getNextUpdateTime(long timeMs, boolean ambientMode);

    public TimeMapper getColorMapper() {
        return colorMapper;
    }

    /**
     * Resources.getColor(int, Theme) exists only from API 23. Older devices fall back to the
     * theme-less overload.
     */
    protected int getColorCompat(int resourceId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getResources().getColor(resourceId, getTheme());
        } else {
            return getResources().getColor(resourceId);
        }
    }

    protected Drawable getDrawableCompat(int resourceId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getResources().getDrawable(resourceId, getTheme());
        } else {
            return getResources().getDrawable(resourceId);
        }
    }

    /**
     * Holds the Engine only weakly, so a pending delayed message does not keep a destroyed Engine
     * alive. Once the Engine has been collected, its messages are dropped.
     */
    private static class EngineHandler extends Handler {
        private final WeakReference<RacWatchFace.Engine> mWeakReference;

        public EngineHandler(RacWatchFace.Engine reference) {
            mWeakReference = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            RacWatchFace.Engine engine = mWeakReference.get();
            if (engine != null) {
                switch (msg.what) {
                    case MSG_UPDATE_TIME:
                        engine.handleUpdateTimeMessage();
                        break;
                }
            }
        }
    }

    private class Engine extends CanvasWatchFaceService.Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
        boolean mAmbient;
        boolean mLowBitAmbient;
        Calendar time;
        Calendar alarmTime;
        Calendar sunriseTime;
        Calendar sunsetTime;
        private boolean isRound;
        boolean locationDetected;
        boolean alarmTimeDetected;
        private SharedPreferences sharedPreferences;
        /**
         * NaN marks "not yet read" and forces a battery read on the next interactive tick,
         * whatever the timestamp.
         */
        float batteryLevel = Float.NaN;
        long lastBatteryLevelUpdate = 0L;

        final Handler mUpdateTimeHandler = new EngineHandler(this);
        /**
         * Applies the broadcast's zone to all four calendars, so times already computed are shown
         * in the new zone without being recomputed.
         */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                time.setTimeZone(TimeZone.getTimeZone(intent.getStringExtra("time-zone")));
                sunriseTime.setTimeZone(TimeZone.getTimeZone(intent.getStringExtra("time-zone")));
                sunsetTime.setTimeZone(TimeZone.getTimeZone(intent.getStringExtra("time-zone")));
                alarmTime.setTimeZone(TimeZone.getTimeZone(intent.getStringExtra("time-zone")));
                time.setTimeInMillis(System.currentTimeMillis());
            }
        };

        boolean mRegisteredTimeZoneReceiver = false;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            setWatchFaceStyle(RacWatchFace.this.getWatchFaceStyle());

            // These calendars are created once and then only mutated. The same instances are
            // passed to drawWatchFace on every frame.
            time = Calendar.getInstance();
            alarmTime = Calendar.getInstance();
            sunriseTime = Calendar.getInstance();
            sunsetTime = Calendar.getInstance();

            sharedPreferences = getSharedPreferences(Constants.SETUP_PREFERENCES_NAME, MODE_PRIVATE);

            // Both values are loaded before the listener is registered, so the first frame already
            // has data. Later changes arrive through onSharedPreferenceChanged.
            setSunriseTime(sharedPreferences);
            setAlarmTime(sharedPreferences);

            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onDestroy() {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
            // Clears any pending redraw so the handler stops posting to a destroyed Engine.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            // The subclass hook and the redraw run only on a real change, while updateTimer runs
            // every time to start or stop the loop.
            if (mAmbient != inAmbientMode) {
                mAmbient = inAmbientMode;

                setupAmbientModeChanged(inAmbientMode, mLowBitAmbient);

                invalidate();
            }

			/* Check and trigger whether or not timer should be running (only
			 * in active mode).
			 */
            updateTimer();
        }

        // Detect round display
        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            isRound = insets.isRound();
            // Runs each time insets are applied, so the subclass may be set up more than once.
            setup(getResources(), isRound);
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            // The clock is refreshed at draw time, so redraws from onTimeTick, the handler loop
            // and invalidate all show the current time.
            time.setTimeInMillis(System.currentTimeMillis());

            drawWatchFace(canvas, bounds, time, alarmTimeDetected ? alarmTime : null, locationDetected ? sunriseTime : null, locationDetected ? sunsetTime : null, isInAmbientMode(), batteryLevel);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (visible) {
                // While hidden, the receiver is unregistered and zone broadcasts are missed, so
                // the zones are reset to the default below.
                registerReceiver();

                // Update time zone in case it changed while we weren't visible.
                time.setTimeZone(TimeZone.getDefault());
                sunriseTime.setTimeZone(TimeZone.getDefault());
                sunsetTime.setTimeZone(TimeZone.getDefault());
                alarmTime.setTimeZone(TimeZone.getDefault());
                time.setTimeInMillis(System.currentTimeMillis());
            } else {
                unregisterReceiver();
            }

			/* Check and trigger whether or not timer should be running (only
			 * in active mode).
			 */
            updateTimer();
        }

        private void registerReceiver() {
            // The flag makes repeated calls harmless. Unregistering a receiver that is not
            // registered would throw IllegalArgumentException.
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            RacWatchFace.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            RacWatchFace.this.unregisterReceiver(mTimeZoneReceiver);
        }

        private void updateTimer() {
            // Removing first keeps at most one pending message, so repeated calls never start
            // parallel loops.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                // An immediate message starts the loop; each run then schedules the next one.
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Returns whether the {@link #mUpdateTimeHandler} timer should be running. The timer
         * should only run in active mode.
         */
        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }

        /**
         * Handle updating the time periodically in interactive mode.
         */
        private void handleUpdateTimeMessage() {
            // Redraws before scheduling, so the frame appears even if the loop stops because the
            // face turned ambient or hidden.
            invalidate();

            long timeMs = System.currentTimeMillis();

            if (shouldTimerBeRunning()) {
                final long timeTarget = getNextUpdateTime(timeMs, isInAmbientMode());
                mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, timeTarget - timeMs);
            }

            // Refreshes the battery when more than 120,000 ms have passed since the last read, or
            // when the level is still NaN. It never refreshes in ambient mode.
            if (((timeMs - lastBatteryLevelUpdate) > TimeUnit.MINUTES.toMillis(2) || Float.isNaN(batteryLevel)) && !isInAmbientMode()) {
                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // Registering a null receiver for this sticky action returns the last battery
                // intent without registering anything.
                Intent batteryStatus = RacWatchFace.this.registerReceiver(null, intentFilter);

                if (batteryStatus != null) {
                    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                    batteryLevel = (float) level / (float) scale;
                } else {
                    batteryLevel = Float.NaN;
                }
                // The timestamp is updated even when no intent came back, but the NaN level still
                // forces a retry on the next tick.
                lastBatteryLevelUpdate = timeMs;
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Every key change recomputes both sunrise/sunset and alarm, whichever key changed,
            // and then restarts the loop.
            setSunriseTime(sharedPreferences);
            setAlarmTime(sharedPreferences);
            updateTimer();
        }

        private void setAlarmTime(SharedPreferences sharedPreferences) {
            if (sharedPreferences.contains(Constants.EARLY_ALARM_TIME)) {
                alarmTimeDetected = true;
                alarmTime.setTimeInMillis(sharedPreferences.getLong(Constants.EARLY_ALARM_TIME, 0));
            } else {
                alarmTimeDetected = false;
            }
        }

        private void setSunriseTime(SharedPreferences sharedPreferences) {
            // Presence of the longitude key alone marks a location as known. A missing latitude
            // would be read as 0.
            if (sharedPreferences.contains(Constants.LOCATION_LONGITUDE)) {
                locationDetected = true;
                CalculatorLocation location = new CalculatorLocation(BigDecimal.valueOf(sharedPreferences.getFloat(Constants.LOCATION_LATITUDE, 0)), BigDecimal.valueOf(sharedPreferences.getFloat(Constants.LOCATION_LONGITUDE, 0)));
                // Sunrise and sunset are computed in the default zone at this moment. A later zone
                // change only re-labels them; it does not recompute them.
                SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(location, TimeZone.getDefault());

                Calendar todayDate = Calendar.getInstance();
                // A fixed "now" against which each candidate day's event is compared.
                Date answerDate = new Date();
                todayDate.setTimeInMillis(System.currentTimeMillis());
                Calendar answer;

                // Look for the first sunrise that is not in the past
                while ((answer = calculator.getOfficialSunriseCalendarForDate(todayDate)) != null) {
                    // The day is advanced after each candidate, and the loop stops at the first
                    // sunrise not before now. For example, at 20:00 today's sunrise has passed, so
                    // tomorrow's is taken. A null answer ends the loop and marks the location
                    // unknown.
                    todayDate.add(Calendar.DAY_OF_YEAR, 1);

                    if (!answer.getTime().before(answerDate)) {
                        break;
                    }
                }

                if (answer != null) {
                    sunriseTime.setTime(answer.getTime());

                    // The sunset search restarts from today on its own. At noon, for instance, the
                    // next sunrise is tomorrow while the next sunset is today.
                    todayDate.setTimeInMillis(System.currentTimeMillis());

                    while ((answer = calculator.getOfficialSunsetCalendarForDate(todayDate)) != null) {
                        todayDate.add(Calendar.DAY_OF_YEAR, 1);
                        if (!answer.getTime().before(answerDate)) {
                            break;
                        }
                    }

                    if (answer != null) {
                        sunsetTime.setTime(answer.getTime());
                    } else {
                        // Both events must be found; if either is missing, neither is shown.
                        locationDetected = false;
                    }
                } else {
                    locationDetected = false;
                }
            } else {
                locationDetected = false;
            }
        }
    }
}
