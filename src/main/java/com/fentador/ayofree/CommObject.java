/*
 * Handles the app's network traffic with the game server. The constructor loads `username` and
 * `regID` from the "MyPrefsFile" preferences. `getNewRegistrationID` gets a push id from Google
 * Cloud Messaging, then posts the name and id through `sendMessage`. It saves both to preferences
 * and fields only when the server replies "0". `sendMessage` returns either the reply body or the
 * "msg_send_error" marker. `analyticsEvent` and `isConnected` are small helpers around the tracker
 * and the connectivity service.
 */
package com.fentador.ayofree;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the game server: registration with the push service and the server, form posts, and
 * analytics events. The username and registration id are kept in "MyPrefsFile".
 */
public class CommObject {
    /**
     * Both hold "" until a registration has succeeded, because the constructor's preference reads
     * default to an empty string. After that, `getNewRegistrationID` alone updates them.
     */
    public String username;
    public String regID;
    private final String SENDER_ID = "000000000000";
    private Context context;
    private Tracker mTracker;

    public CommObject(Context context, Tracker tracker) {
        this.context = context;
        mTracker = tracker;
        // These are read once per object, so a registration made through another `CommObject` is
        // seen only by objects built after its commit.
        SharedPreferences settings = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        username = settings.getString("username", "");
        regID = settings.getString("regID", "");
    }

    // Registers this device with the push service, then the name and id with the game server.
    // Returns "0" on success, else the text to show.
    public String getNewRegistrationID(String name) {
        String id;
        try {
            // This call does network work. An `IOException` from it is reported with the same
            // connection-error text as an HTTP failure.
            id = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
        } catch (IOException e) {
            return context.getString(R.string.txt_connection_err);
        }
        // With `json` false the body goes out exactly as built; for example, "ann" with id "x"
        // sends "data=ann|x".
        String response = sendMessage("data=" + name + "|" + id, "https://gamer1.example/register", false);
        if ("msg_send_error".equals(response)) {
            return context.getString(R.string.txt_connection_err);
        }
        // Any reply other than "0" or the error marker is returned unchanged for display, and
        // preferences and fields stay as they were.
        if ("0".equals(response)) {
            // `commit` writes synchronously, so a `CommObject` constructed right after this sees
            // the new name and id.
            context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()
                    .putString("username", name).putString("regID", id).commit();
            username = name;
            regID = id;
        }
        return response;
    }

    // POSTs a form body and returns the reply. With json the message goes as the field "data".
    // MyPrefsFile's "server" (such as http://127.0.0.1:8080) stands in for the url's host.
    public String sendMessage(String message, String url, boolean json) {
        try {
            // The preference is read on every call, so changing "server" redirects the very next
            // request without building a new object.
            String server = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString("server", "");
            if (!server.equals("")) {
                url = server + new URL(url).getFile();
            }
            // When `json` is false, the caller must pass an already form-encoded body such as
            // "data=...".
            String body = json ? "data=" + URLEncoder.encode(message, "UTF-8") : message;
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // A connect or read timeout after 15 s throws `IOException` and so ends in the error
            // marker.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Any status other than 200 returns the marker without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "msg_send_error";
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // The reply is gathered in 1024-byte chunks and decoded as UTF-8 only once at the end,
            // so a character split across chunks still decodes correctly.
            for (int n; (n = in.read(buf)) != -1; ) {
                reply.write(buf, 0, n);
            }
            in.close();
            return reply.toString("UTF-8");
        } catch (IOException e) {
            // A malformed url or server preference also lands here, because
            // `MalformedURLException` is an `IOException`.
            return "msg_send_error";
        }
    }

    /**
     * With a null tracker, as `OnlineTest` passes, no event is sent.
     */
    public void analyticsEvent(Context ctx, String category, String action, String label) {
        if (mTracker == null) {
            return;
        }
        mTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action)
                .setLabel(label).build());
    }

    public boolean isConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // `getActiveNetworkInfo` is null when no network is active, which counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
