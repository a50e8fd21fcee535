// Stand-in for the GCM client and the push service behind it (not served on the registry).
// register() gives this device a registration id, made once and then kept. send() is the push
// service: a message for this device's id arrives as the com.google.android.c2dm.intent.RECEIVE
// broadcast with the data as string extras; one for any other id is kept for that id, where
// received() reads it.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static Context device;
    private static final Map<String, List<Bundle>> kept = new HashMap<String, List<Bundle>>();

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        device = context.getApplicationContext();
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        return deviceId();
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }

    private static synchronized String deviceId() {
        String id = device.getSharedPreferences("gcm", 0).getString("registration_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            device.getSharedPreferences("gcm", 0).edit().putString("registration_id", id).commit();
        }
        return id;
    }

    public static synchronized void send(String registrationId, Map<String, String> data) {
        Bundle extras = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            extras.putString(entry.getKey(), entry.getValue());
        }
        if (device != null && registrationId.equals(deviceId())) {
            final Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .setPackage(device.getPackageName()).addCategory(device.getPackageName())
                    .putExtras(extras);
            final Context target = device;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    target.sendOrderedBroadcast(intent, null);
                }
            });
        } else {
            if (!kept.containsKey(registrationId)) {
                kept.put(registrationId, new ArrayList<Bundle>());
            }
            kept.get(registrationId).add(extras);
        }
    }

    public static synchronized List<Bundle> received(String registrationId) {
        List<Bundle> messages = kept.get(registrationId);
        return messages == null ? new ArrayList<Bundle>() : new ArrayList<Bundle>(messages);
    }
}
