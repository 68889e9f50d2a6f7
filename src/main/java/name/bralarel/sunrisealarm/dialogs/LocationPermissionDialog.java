package name.bralarel.sunrisealarm.dialogs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import name.bralarel.sunrisealarm.R;

/**
 * Explains why the location permission is needed and asks the system for it. The dialog stays
 * until the system's answer arrives (this fragment receives it), then tells the listener.
 */
public class LocationPermissionDialog extends DialogFragment {
    private static final int REQUEST_LOCATION = 1;

    private AlarmActionListener listener;

    /**
     * null below API 23, where location permissions are granted at install.
     */
    public static LocationPermissionDialog create(AlarmActionListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        LocationPermissionDialog dialog = new LocationPermissionDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // after recreation the screen is the listener
        if (listener == null) {
            listener = (AlarmActionListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.locationPermissionTitle)
                .setMessage(R.string.locationPermissionText)
                .setPositiveButton(R.string.locationPermissionAllow, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here rather than in the builder, which would close the dialog on the click.
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_LOCATION) {
            return;
        }
        boolean granted = false;
        for (int result : grantResults) {
            granted |= result == PackageManager.PERMISSION_GRANTED;
        }
        dismissAllowingStateLoss();
        if (granted) {
            listener.onProviderReady();
        } else {
            listener.onProviderUnavailable();
        }
    }
}
