package name.bralarel.sunrisealarm.alarms;

import android.os.Binder;

/**
 * The local binder that AlarmService hands to the ringing screen. getService gives the controller
 * of the runner that rings alarmId, or one that reports nothing ringing once that ring is over.
 */
public class AlarmBinder extends Binder {
    private static final AlarmController NOT_RINGING = new AlarmController() {
        @Override
        public boolean isRinging() {
            return false;
        }

        @Override
        public void snooze() {
        }

        @Override
        public void dismiss() {
        }

        @Override
        public void pause() {
        }

        @Override
        public void resume() {
        }
    };

    private final AlarmService service;
    private final int alarmId;

    public AlarmBinder(AlarmService service, int alarmId) {
        this.service = service;
        this.alarmId = alarmId;
    }

    public AlarmController getService() {
        AlarmRunner runner = service.runningAlarms.get(alarmId);
        return runner != null ? runner : NOT_RINGING;
    }
}
