/*
 * Mirrors data-layer items into the shared preferences file. It receives location and alarm items,
 * writes them under the matching keys and updates the application's TimeMapper location. Writing
 * the preferences triggers RacWatchFace.Engine's listener, which recomputes sunrise, sunset and
 * the alarm. A TYPE_DELETED event for an item removes its keys. When a peer connects, it calls
 * WearDataService.loadData.
 */
package name.bralarel.sunrisealarm;

import android.content.SharedPreferences;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

public class SyncServiceWear extends WearableListenerService {
    SharedPreferences preferences;

    @Override public void onCreate() {
        super.onCreate();

        preferences = getSharedPreferences(Constants.SETUP_PREFERENCES_NAME, MODE_PRIVATE);
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        super.onDataChanged(dataEvents);

        // One editor collects every event in the buffer and is applied once at the end. A later
        // event for the same key overrides an earlier one in the same batch.
        SharedPreferences.Editor editor = preferences.edit();

        for (DataEvent event : dataEvents) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem item = event.getDataItem();
                // Items at "/locdata" carry latitude and longitude as floats, stored under the
                // same key names as in preferences.
                if (item.getUri().getPath().equals("/locdata")) {
                    DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();

                    float latitude = dataMap.getFloat(Constants.LOCATION_LATITUDE);
                    float longitude = dataMap.getFloat(Constants.LOCATION_LONGITUDE);

                    editor.putFloat(Constants.LOCATION_LATITUDE, latitude);
                    editor.putFloat(Constants.LOCATION_LONGITUDE, longitude);

                    ((RoosterWearApp)getApplication()).setLocation(latitude, longitude);
                }

                // Items at "/alarm" carry the alarm instant as a long, stored under
                // EARLY_ALARM_TIME.
                if (item.getUri().getPath().equals("/alarm")) {
                    DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();

                    long earlyAlarm = dataMap.getLong(Constants.EARLY_ALARM_TIME);

                    editor.putLong(Constants.EARLY_ALARM_TIME, earlyAlarm);
                }
            }

            // Deleting an item removes its keys, so the watch face's contains checks stop finding
            // a location or alarm.
            if (event.getType() == DataEvent.TYPE_DELETED) {
                DataItem item = event.getDataItem();
                if (item.getUri().getPath().equals("/locdata")) {
                    editor.remove(Constants.LOCATION_LATITUDE);
                    editor.remove(Constants.LOCATION_LONGITUDE);

                    ((RoosterWearApp)getApplication()).clearLocation();
                }
                if (item.getUri().getPath().equals("/alarm")) {
                    editor.remove(Constants.EARLY_ALARM_TIME);
                }
            }
        }

        // apply writes asynchronously. The preference listeners are still notified, so the watch
        // face recomputes its values.
        editor.apply();
    }

    @Override
    public void onPeerConnected(Node node) {
        super.onPeerConnected(node);

        WearDataService.loadData(this);
    }
}
