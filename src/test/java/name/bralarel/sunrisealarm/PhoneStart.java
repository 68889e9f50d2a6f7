/*
 * Runs the app's start once with two stored alarms, one of them switched off, and prints what
 * happened instead of asserting it. After launch, the services started are drained and printed.
 * The window is then laid out at the configured screen size, its visible texts are walked and
 * printed, and the same view tree is drawn into a bitmap saved as PNG.
 */
package name.bralarel.sunrisealarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import name.bralarel.sunrisealarm.model.Alarm;
import name.bralarel.sunrisealarm.model.LocationAlarm;

/**
 * The phone app's start: stores a classic and a rooster alarm through the provider, starts the
 * launcher by its MAIN/LAUNCHER intent, prints what the screen shows and the services it started,
 * and writes the screen to target/phone-start.png (native graphics: x86_64 only).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {
    @Test
    public void start() throws Exception {
        Alarm work = new Alarm("Work");
        work.setTime(6 * 3600000 + 45 * 60000);
        LauncherTest.insert(work);
        LocationAlarm dawn = new LocationAlarm("Dawn");
        // A rooster alarm 30 minutes before its sun event, stored disabled, which gives an
        // unchecked row next to the checked one.
        dawn.setOffset(-30 * 60000);
        dawn.setEnabled(false);
        LauncherTest.insert(dawn);
        // Forgets services started while storing the alarms, so the loop below lists only those
        // started with the launcher.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        Activity launcher = LauncherTest.launch();
        System.out.println("started " + launcher.getClass().getName());
        Intent service;
        // getNextStartedService removes each recorded intent in turn and gives null once none are
        // left.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            System.out.println("service " + service.getComponent().getShortClassName() + " " + service.getAction());

        View decor = launcher.getWindow().getDecorView();
        // 1080 x 1920 px is the configured 360 x 640 dp at xxhdpi's density of 3. Measure and
        // layout have to run before draw, because the window is never shown on a screen.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        print(decor);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/phone-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // Hidden and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // CheckBox is tested before TextView because a CheckBox is also a TextView and would
        // otherwise print without its checked mark.
        if (view instanceof CheckBox)
            System.out.println("[" + (((CheckBox) view).isChecked() ? "x" : " ") + "] " + ((CheckBox) view).getText());
        else if (view instanceof TextView)
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
