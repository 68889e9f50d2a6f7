/*
 * Shows the about screen and routes clicks on its contact and navigation views to one handler,
 * which acts on the clicked view's id. Depending on the id it opens a web page in a browser, opens
 * an email chooser or closes the screen. On creation it also records an "About" screen view
 * through the application's shared tracker, tagged with the application's state dimension.
 */
package name.bralarel.sunrisealarm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AboutActivity extends Activity implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        // Each id is tested in its own if rather than else-if, but the ids are distinct, so at
        // most one branch runs per click.
        if (v.getId() == R.id.logo || v.getId() == R.id.name) {
            startActivity(new Intent(Intent.ACTION_VIEW).setData(
                    Uri.parse("http://sampleuser.example/")));
        }
        if (v.getId() == R.id.facebook) {
            startActivity(new Intent(Intent.ACTION_VIEW).setData(
                    Uri.parse("http://www.facebook.com/sampleuser")));
        }
        if (v.getId() == R.id.liveJournal) {
            startActivity(new Intent(Intent.ACTION_VIEW).setData(
                    Uri.parse("http://sampleuser.livejournal.com/")));

        }
        if (v.getId() == R.id.twitter) {
            startActivity(new Intent(Intent.ACTION_VIEW).setData(
                    Uri.parse("http://twitter.com/sampleuser")));
        }
        if (v.getId() == R.id.mail) {
            // ACTION_SENDTO with a mailto URI limits the handlers to mail apps, and the chooser
            // with an empty title asks for an app every time instead of using a saved default.
            startActivity(Intent.createChooser(
                    new Intent(Intent.ACTION_SENDTO).setData(
                            Uri.parse("mailto:sampleuser@mail.example")), ""));
        }
        if (v.getId() == R.id.back) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findViewById(R.id.logo).setOnClickListener(this);
        findViewById(R.id.name).setOnClickListener(this);
        findViewById(R.id.mail).setOnClickListener(this);
        findViewById(R.id.skype).setOnClickListener(this);
        findViewById(R.id.facebook).setOnClickListener(this);
        findViewById(R.id.liveJournal).setOnClickListener(this);
        findViewById(R.id.twitter).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);

    	// Get tracker.
    	Tracker t = ((AlarmClockApplication)getApplication()).tracker;
    	
    	// Screen name
    	t.set("&cd", "About");

    	// The application's state dimension is added to the builder before builder.build() is handed
    	// to the tracker, so this screen hit carries it.
    	HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
    	((AlarmClockApplication)getApplication()).applyScreenDimension(builder);
    	t.send(builder.build());
    }
}
