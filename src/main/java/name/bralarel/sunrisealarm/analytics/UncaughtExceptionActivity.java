/*
 * Shows the activity_uncaught_exception layout, closes itself when the close view is tapped, and
 * starts UserStateSendService each time it is created.
 */
package name.bralarel.sunrisealarm.analytics;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import name.bralarel.sunrisealarm.R;

public class UncaughtExceptionActivity extends Activity implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float widthDp = dm.widthPixels / dm.density;
        float heightDp = dm.heightPixels / dm.density;
        // The smaller side in dp decides the orientation. A 360 x 640 dp phone gives 360, which is
        // below 500, so the screen is locked to portrait; a side of 600 dp or more may rotate.
        // This is set before super.onCreate.
        float screenWidth = Math.min(widthDp, heightDp);
        if (screenWidth >= 500) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uncaught_exception);

        findViewById(R.id.close).setOnClickListener(this);
        startService(new Intent(this, UserStateSendService.class));
    }
}
