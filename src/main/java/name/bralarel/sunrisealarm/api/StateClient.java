/*
 * Posts the request objects to the report server, one HTTP POST per call. Each public method turns
 * its request into JSON and hands it to post under a path name. Any JSON, I/O or status failure
 * reaches the caller as an ApiException. No state is kept between calls.
 */
package name.bralarel.sunrisealarm.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import name.bralarel.common.api.ApiException;

/**
 * Client of the report server: each call is one HTTP POST of its request as a JSON body. The
 * server address, ending in "/", is the system property "report.server", read at each call;
 * without it the client talks to this machine.
 */
public class StateClient {
    public void sendDeviceState(DeviceStateRequest request) throws ApiException {
        try {
            post("deviceState", request.toJson());
        } catch (JSONException e) {
            // Wrapping the JSONException means callers deal with one checked exception type.
            throw new ApiException("Device state could not be written", e);
        }
    }

    public void sendDeviceInfo(DeviceInfo info) throws ApiException {
        try {
            post("deviceInfo", info.toJson());
        } catch (JSONException e) {
            throw new ApiException("Device info could not be written", e);
        }
    }

    public void sendAlarmState(AlarmStateRequest request) throws ApiException {
        try {
            post("alarmState", request.toJson());
        } catch (JSONException e) {
            throw new ApiException("Alarm state could not be written", e);
        }
    }

    private void post(String path, JSONObject body) throws ApiException {
        String address = System.getProperty("report.server", "http://127.0.0.1:8089/") + path;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            // Connecting and reading each time out after 15 seconds, raised as an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.toString().getBytes("UTF-8"));
            } finally {
                // The stream is closed even if the write fails, before the response is read.
                out.close();
            }
            // getResponseCode sends the request and blocks until the status line arrives.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                // Any code outside 200–299, for example 404 or 500, is a failure; this exception
                // is not an IOException, so it passes the catch below unchanged.
                throw new ApiException("POST " + address + " answered " + code);
            }
        } catch (IOException e) {
            throw new ApiException("POST " + address + " failed", e);
        } finally {
            if (connection != null) {
                // Disconnecting in finally frees the connection on success and on every failure
                // path.
                connection.disconnect();
            }
        }
    }
}
