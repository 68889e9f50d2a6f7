package name.bralarel.sunrisealarm.utils;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * Tells whether one of this app's components is an active device administrator (reported with
 * missed alarms).
 */
public class DeviceAdminCheck {
    public boolean isDeviceAdminActive(Context context) {
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<ComponentName> admins = manager.getActiveAdmins();
        if (admins == null)
            return false;
        for (ComponentName admin : admins) {
            if (context.getPackageName().equals(admin.getPackageName()))
                return true;
        }
        return false;
    }
}
