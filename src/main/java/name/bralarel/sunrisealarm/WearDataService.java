/*
 * Exchanges wearable data on a worker thread. The static loadData and sendLocation queue intents;
 * onCreate starts connecting a GoogleApiClient, and onHandleIntent waits on connectMutex until the
 * connection callbacks either mark it connected or set the client to null. Loading copies the
 * earliest non-zero alarm time and the newest location from Data API items into the "setup"
 * preferences. Sending publishes the location as a timestamped data item.
 */
package name.bralarel.sunrisealarm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

public class WearDataService extends IntentService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private static final String ACTION_LOAD_DATA = "name.bralarel.sunrisealarm.wear.LOAD_DATA";
	private static final String ACTION_SEND_LOCATION = "name.bralarel.sunrisealarm.wear.SEND_LOCATION";
	private static final String LOCATION_LATITUDE_EXTRA = "lat";
	private static final String LOCATION_LONGITUDE_EXTRA = "lon";
	/******************************************************************************************************************
	 * Public API
	 ******************************************************************************************************************/
	public static void loadData(Context context) {
		Intent intent = new Intent(context, WearDataService.class);
		intent.setAction(ACTION_LOAD_DATA);
		context.startService(intent);
	}

	/**
	 * Lat and lon travel as float extras, and onHandleIntent reads them with 0 as the default.
	 */
	public static void sendLocation(Context context, float lat, float lon) {
		Intent intent = new Intent(context, WearDataService.class);
		intent.setAction(ACTION_SEND_LOCATION);
		intent.putExtra(LOCATION_LATITUDE_EXTRA, lat);
		intent.putExtra(LOCATION_LONGITUDE_EXTRA, lon);
		context.startService(intent);
	}

	/******************************************************************************************************************
	 * Actual service
	 ******************************************************************************************************************/

	private final Object connectMutex = new Object();
	/**
	 * Volatile because the callbacks set it to null while onHandleIntent reads it outside the
	 * mutex after the wait.
	 */
	private volatile GoogleApiClient googleApiClient;

	private SharedPreferences preferences;
	public WearDataService() {
		super(WearDataService.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// addApiIfAvailable lets the connection succeed without the Wearable API; onConnected then
		// checks for it and drops the client.
		googleApiClient = new GoogleApiClient.Builder(this)
				.addApiIfAvailable(Wearable.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		googleApiClient.connect();
		preferences = getSharedPreferences("setup", MODE_PRIVATE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The client is null here if connecting failed or the Wearable API was missing.
		if (googleApiClient != null)
			googleApiClient.disconnect();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Block until the client connects or gives up (client becomes null)
		// under the mutex that the callbacks change the client and notify through, so no
		// wake-up is missed and the client can't turn null between the two reads
		synchronized (connectMutex) {
			while (googleApiClient != null && !googleApiClient.isConnected()) {
				try {
					connectMutex.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
		// A null client means the connection failed or lacked the API, so the intent is dropped;
		// intents with other actions are also ignored.
		if (googleApiClient != null && intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_DATA.equals(action)) {
				handleLoadData();
			} else if (ACTION_SEND_LOCATION.equals(action)) {
				final float lat = intent.getFloatExtra(LOCATION_LATITUDE_EXTRA, 0);
				final float lon = intent.getFloatExtra(LOCATION_LONGITUDE_EXTRA, 0);
				handleSendLocation(lat, lon);
			}
		}
	}

	private void handleLoadData() {
		// await blocks, which is allowed because onHandleIntent runs off the main thread. Several
		// items can match this path, hence the loop.
		DataItemBuffer alarm = Wearable.DataApi.getDataItems(googleApiClient, Uri.parse("wear:/alarm")).await();
		long earlyAlarmTime = 0;
		for (DataItem item : alarm) {
			DataMapItem dmi = DataMapItem.fromDataItem(item);
			DataMap map = dmi.getDataMap();
			long alarmTimeToTest = map.getLong("earlyAlarmTime");
			// Zero counts as no alarm, so the minimum is taken over non-zero values only: 0, 500
			// and 300 give 300.
			if (alarmTimeToTest != 0) {
				if (alarmTimeToTest < earlyAlarmTime || earlyAlarmTime == 0)
					earlyAlarmTime = alarmTimeToTest;
			}
		}
		// The buffer must be released once iteration ends.
		alarm.release();
		// Removing the key when no alarm is found clears any value stored earlier.
		if (earlyAlarmTime != 0) {
			preferences.edit().putLong("earlyAlarmTime", earlyAlarmTime).apply();
		} else {
			preferences.edit().remove("earlyAlarmTime").apply();
		}
		DataItemBuffer location = Wearable.DataApi.getDataItems(googleApiClient, Uri.parse("wear:/locdata")).await();
		float lat = 0;
		float lon = 0;
		long lastUpdateTime = 0;
		for (DataItem item : location) {
			DataMapItem dmi = DataMapItem.fromDataItem(item);
			DataMap map = dmi.getDataMap();
			long timeToTest = map.getLong("updateTime");
			if (timeToTest != 0) {
				// Keeps the item with the largest non-zero updateTime; lat and lon from items
				// without a timestamp are ignored.
				if (timeToTest > lastUpdateTime) {
					lastUpdateTime = timeToTest;
					lat = map.getFloat("lat");
					lon = map.getFloat("lon");
				}
			}
		}
		location.release();
		// Location is stored and passed to the application only if some item had a timestamp.
		if (lastUpdateTime > 0) {
			preferences.edit().putFloat("lat", lat).putFloat("lon", lon).apply();
			((RoosterWearApp) getApplication()).setLocation(lat, lon);
		}
	}

	private void handleSendLocation(float lat, float lon) {
		PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/locdata");
		putDataMapReq.getDataMap().putFloat("lat", lat);
		putDataMapReq.getDataMap().putFloat("lon", lon);
		// This timestamp is what handleLoadData compares to pick the newest location.
		putDataMapReq.getDataMap().putLong("updateTime", System.currentTimeMillis());
		PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
		// The result is not awaited, so the worker moves on without checking whether the put
		// succeeded.
		Wearable.DataApi.putDataItem(googleApiClient, putDataReq);
	}

	@Override
	public void onConnected(Bundle bundle) {
		synchronized (connectMutex) {
			// Because of addApiIfAvailable the client may connect without Wearable; that case is
			// treated like a failure, and notifyAll wakes the waiting worker either way.
			if (!googleApiClient.hasConnectedApi(Wearable.API)) {
				googleApiClient.disconnect();
				googleApiClient = null;
			}
			connectMutex.notifyAll();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		synchronized (connectMutex) {
			// closed as it is dropped, since onDestroy only disconnects a client it still holds
			googleApiClient.disconnect();
			googleApiClient = null;
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		synchronized (connectMutex) {
			// Setting the client to null and notifying releases the waiting worker, which then
			// skips the intent.
			googleApiClient = null;
			connectMutex.notifyAll();
		}
	}
}
