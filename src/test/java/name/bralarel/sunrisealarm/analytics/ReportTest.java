/*
 * Checks how device and alarm state reach the report server and the analytics log. A report server
 * is started once as a child Java process, UserStateSendService is pointed at it through the
 * report.server system property, and the paths the server prints are read back from its output.
 * The tests show records staying pending while the server cannot be reached, being cleared once
 * sent, and a send being skipped until a day has passed since lastSendTime. Other tests follow a
 * crash to UncaughtExceptionActivity, which starts the sender, and check the screen view hit
 * logged under the Analytics tag.
 */
package name.bralarel.sunrisealarm.analytics;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import name.bralarel.sunrisealarm.AboutActivity;
import name.bralarel.sunrisealarm.R;
import name.bralarel.sunrisealarm.dataprovider.AlarmCursorMapper;
import name.bralarel.sunrisealarm.model.Alarm;
import name.bralarel.sunrisealarm.utils.AlarmStateHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private static Process server;
    private static BufferedReader printed;
    private static String address;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs the server's source file with the current JVM's launcher; its output and errors are
        // merged so one reader sees every line.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/report-server/ReportServer.java", "0").redirectErrorStream(true).start();
        printed = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        String first = printed.readLine();
        // The server's address is taken from its first printed line, starting at "http".
        address = first.substring(first.indexOf("http"));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
        // Clearing the property keeps other tests from sending to this server.
        System.clearProperty("report.server");
    }

    // The stand-in prints a request before it answers, so what it got is there once a call returns.
    private static List<String> received() throws Exception {
        List<String> paths = new ArrayList<String>();
        // ready() is true only while buffered output is waiting, so this never blocks; the first
        // word of each line is the request path.
        while (printed.ready()) {
            paths.add(printed.readLine().split(" ")[0]);
        }
        return paths;
    }

    @Test
    public void sendsTheStateOnceADayAndRecordsUntilSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getContentResolver().insert(Uri.parse("content://name.bralarel.sunrisealarm/alarm"),
                AlarmCursorMapper.toContentValues(new Alarm("Work")));
        EventLogger log = new EventLogger(app);
        log.log(AlarmRecord.scheduleError, asList(new Pair<String, String>("deviceName", "d1")));
        log.log(AlarmRecord.wakeupError, asList(new Pair<String, String>("deviceName", "d1")));
        UserStateSendService service = Robolectric.buildService(UserStateSendService.class).create().get();

        // The port of a socket just closed refuses connections, so this send fails and both kinds
        // of record stay pending.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("report.server", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        service.onHandleIntent(new Intent());
        assertEquals(1, log.getPendingDevices().size());
        assertEquals(2, log.getPendingAlarms().size());

        System.setProperty("report.server", address);
        service.onHandleIntent(new Intent());
        // One deviceState and one deviceInfo, then one alarmState for each of the two logged
        // records.
        assertEquals(asList("/deviceState", "/deviceInfo", "/alarmState", "/alarmState"), received());
        assertTrue(log.getPendingDevices().isEmpty() && log.getPendingAlarms().isEmpty());

        // A second send on the same day posts nothing.
        service.onHandleIntent(new Intent());
        assertEquals(asList(), received());
        // Moving lastSendTime back 86400000 ms, one day, allows another send, which posts only
        // deviceState since nothing else is pending.
        app.getSharedPreferences("setup", Context.MODE_PRIVATE).edit()
                .putLong("lastSendTime", System.currentTimeMillis() - 86400000).apply();
        service.onHandleIntent(new Intent());
        assertEquals(asList("/deviceState"), received());
    }

    @Test
    public void crashOpensTheScreenWhichUploadsAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        // Calls the handler the thread has, as a crash on this thread would.
        Thread.currentThread().getUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new RuntimeException("test"));
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(UncaughtExceptionActivity.class.getName(), screen.getComponent().getClassName());
        UncaughtExceptionActivity activity =
                Robolectric.buildActivity(UncaughtExceptionActivity.class, screen).setup().get();
        // Setting the screen up starts the report sender.
        assertEquals(UserStateSendService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenViewReachesTheTrackerWithTheState() {
        // Marking the alarm missed first makes the hit carry cd1=1.
        new AlarmStateHelper(RuntimeEnvironment.getApplication()).markMissed();
        Robolectric.buildActivity(AboutActivity.class).setup();
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Analytics");
        // Only the last Analytics log line is checked, the hit sent when the About screen is
        // shown.
        assertEquals("hit {&cd=About, &cd1=1, &t=screenview}", hits.get(hits.size() - 1).msg);
    }
}
