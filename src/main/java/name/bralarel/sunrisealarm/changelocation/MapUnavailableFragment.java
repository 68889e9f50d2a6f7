package name.bralarel.sunrisealarm.changelocation;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stands where the map would be when Google Play services can't show one: a notice naming the
 * problem and, when there is a remedy, a button that opens it (the store page, or the app's
 * settings page for a "package:" link). The screen works without the map.
 */
public class MapUnavailableFragment extends MapFragment implements View.OnClickListener {
    private static final String ARG_TEXT = "text";
    private static final String ARG_BUTTON = "button";
    private static final String ARG_LINK = "link";

    /**
     * @param buttonId 0 for no button
     */
    public static MapUnavailableFragment create(int textId, int buttonId, String link) {
        Bundle args = new Bundle();
        args.putInt(ARG_TEXT, textId);
        args.putInt(ARG_BUTTON, buttonId);
        args.putString(ARG_LINK, link);
        MapUnavailableFragment fragment = new MapUnavailableFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));

        TextView text = new TextView(getActivity());
        text.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        text.setGravity(Gravity.CENTER);
        // Some of Play services' notices name the app.
        text.setText(getString(getArguments().getInt(ARG_TEXT), getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager())));
        layout.addView(text);

        int buttonId = getArguments().getInt(ARG_BUTTON);
        if (buttonId != 0) {
            Button button = new Button(getActivity());
            button.setText(buttonId);
            button.setOnClickListener(this);
            layout.addView(button);
        }
        return layout;
    }

    @Override
    public void onClick(View v) {
        String link = getArguments().getString(ARG_LINK);
        Intent intent = new Intent(link.startsWith("package:") ? Settings.ACTION_APPLICATION_DETAILS_SETTINGS : Intent.ACTION_VIEW, Uri.parse(link));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no store on this device
        }
    }

    @Override
    public void showMarker(GeoPoint location) {
    }

    @Override
    public void hideMarker() {
    }

    @Override
    public void centerOn(GeoPoint location) {
    }
}
