/*
 * Runs a single test that stores a location, an early alarm and a battery level, then builds each
 * face's engine, makes it visible and saves one natively rendered 320 by 320 frame as PNG. Faces
 * are numbered from 1 by their place in the list.
 */
package name.bralarel.sunrisealarm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.WindowInsets;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The watch app's start: does the watch host's part for each face (create, insets, properties,
 * visibility) with a location and an alarm stored as SyncServiceWear stores them, and writes one
 * frame of each face to target/watch-faces/faceN.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RoosterWearApp.class, qualifiers = "w320dp-h320dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchStart {
    @Test
    public void start() throws Exception {
        RoosterWearApp app = (RoosterWearApp) RuntimeEnvironment.getApplication();
        Calendar alarm = Calendar.getInstance();
        // Set to tomorrow at 6:45; seconds and milliseconds keep their values from test start.
        alarm.add(Calendar.DAY_OF_YEAR, 1);
        alarm.set(Calendar.HOUR_OF_DAY, 6);
        alarm.set(Calendar.MINUTE, 45);
        // apply updates the in-memory preferences at once, so the engines built below already see
        // these values.
        app.getSharedPreferences(Constants.SETUP_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putFloat(Constants.LOCATION_LATITUDE, 52.52f).putFloat(Constants.LOCATION_LONGITUDE, 13.40f)
                .putLong(Constants.EARLY_ALARM_TIME, alarm.getTimeInMillis()).apply();
        // The location is also handed to the application directly, besides the stored copy.
        app.setLocation(52.52f, 13.40f);
        // Level 80 of scale 100, so the faces show 80%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));

        File out = new File("target/watch-faces");
        out.mkdirs();
        List<Class<? extends RacWatchFace>> faces = List.of(WatchFace1.class, WatchFace2.class, WatchFace3.class, WatchFace4.class, WatchFace5.class, WatchFace6.class, WatchFace7.class);
        for (int i = 0; i < faces.size(); i++) {
            CanvasWatchFaceService.Engine engine = Robolectric.buildService(faces.get(i)).create().get().onCreateEngine();
            // Here onCreate gets the engine's own surface holder rather than null.
            engine.onCreate(engine.getSurfaceHolder());
            engine.onApplyWindowInsets(new WindowInsets.Builder().build());
            engine.onPropertiesChanged(new Bundle());
            engine.onVisibilityChanged(true);
            // Runs what the visibility change posted, such as the battery read, before the frame
            // is drawn.
            shadowOf(Looper.getMainLooper()).idle();

            // Same size as the w320dp-h320dp qualifier in the configuration.
            Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
            engine.onDraw(new Canvas(bitmap), new Rect(0, 0, 320, 320));
            try (FileOutputStream png = new FileOutputStream(new File(out, "face" + (i + 1) + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("wrote " + new File(out, "face" + (i + 1) + ".png").getAbsolutePath());
        }
    }
}
