/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Play services push
 * messaging), written from the app's callers. No push service is reached: register gives a
 * registration id derived from the package name and the sender ids, the same on every call, and
 * getMessageType reads the "message_type" extra of a received push intent ("gcm", a data message,
 * when absent).
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        // Never throws here. The real call blocks on the network and can fail with
        // SERVICE_NOT_AVAILABLE.
        String key = mContext.getPackageName() + "/" + TextUtils.join(",", senderIds);
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
