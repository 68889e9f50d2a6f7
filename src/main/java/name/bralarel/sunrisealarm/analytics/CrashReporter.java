package name.bralarel.sunrisealarm.analytics;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

/**
 * Crash handler of the thread it is installed on: logs the exception, opens
 * UncaughtExceptionActivity in a new task and kills the process. The system starts the process
 * again for that screen, without its own crash dialog.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private final Context context;

    public CrashReporter(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("CrashReporter", "Uncaught exception in " + thread.getName(), ex);
        Intent intent = new Intent(context, UncaughtExceptionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        Process.killProcess(Process.myPid());
    }
}
