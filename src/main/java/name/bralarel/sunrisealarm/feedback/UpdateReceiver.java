/*
 * Records in the "setup" preferences the version "2.1.2" and the current time when a broadcast
 * arrives and the stored version is missing, has the wrong number of parts, or is older than
 * "2.1.2" by major or minor. A newer or equal stored version is left alone, and the patch part is
 * never compared.
 */
package name.bralarel.sunrisealarm.feedback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class UpdateReceiver extends BroadcastReceiver {
    public UpdateReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = context.getSharedPreferences("setup", Context.MODE_PRIVATE);
        String recordedVersion = preferences.getString("appVersion", "");
        if(recordedVersion.length() == 0){//first launch
            preferences.edit().putLong("applicationUpdateTime", System.currentTimeMillis()).putString("appVersion", "2.1.2").apply();
            return;
        }
        String[] params = recordedVersion.split("\\.");
        // Only two or three dot-separated parts are accepted, such as "2.1" or "2.1.2"; anything
        // else is overwritten at once.
        if(params.length < 2 || params.length > 3){
            preferences.edit().putLong("applicationUpdateTime", System.currentTimeMillis()).putString("appVersion", "2.1.2").apply();
            return;
        }

        // If the first part fails to parse, both values keep their sentinels, and MAX_VALUE makes
        // the stored version never look older. If only the second part fails, as in "2.x", minor
        // stays MIN_VALUE, so 2.1 counts as newer and the value is replaced.
        int major = Integer.MAX_VALUE, minor = Integer.MIN_VALUE;//maximum values as invalid number
        try{
            major = Integer.parseInt(params[0]);
            minor = Integer.parseInt(params[1]);
        }catch (NumberFormatException ignored){}

        recordedVersion = "2.1.2";

        if(recordedVersion.length() == 0)
            throw new IllegalArgumentException("Invalid current version");
        params = recordedVersion.split("\\.");
        if(params.length < 2 || params.length > 3)
            throw new IllegalArgumentException("Invalid current version");
        int currentMajor, currentMinor;
        try{
            currentMajor = Integer.parseInt(params[0]);
            currentMinor = Integer.parseInt(params[1]);
        }catch (NumberFormatException e){
            throw new IllegalArgumentException("Invalid current version");
        }

        // Example: a stored "2.0" is replaced (1 > 0). A stored "2.1.0" is kept, because the patch
        // part is ignored.
        if(currentMajor > major || (currentMajor == major && currentMinor > minor)){
            preferences.edit().putLong("applicationUpdateTime", System.currentTimeMillis()).putString("appVersion", "2.1.2").apply();
        }
    }
}
