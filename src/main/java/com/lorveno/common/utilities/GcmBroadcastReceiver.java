/*
 * Turns incoming push messages into a single system notification. onReceive accepts only messages
 * whose type is "gcm" and whose extras are non-empty, and it uses the "alert" text as the
 * notification body. getActionURLForNotification turns the JSON in the "extra" field into a deep
 * link built by FSUrlHandler.createUrl. sendNotification then attaches that link to an intent for
 * FSMainActivity, so tapping the notification hands the link to the main activity.
 */
package com.lorveno.common.utilities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.JsonReader;
import android.util.JsonToken;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lorveno.common.R;
import com.lorveno.common.activities.FSMainActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

/*

Receiver to handle the receiving of GCM messages.

*/

public class GcmBroadcastReceiver extends BroadcastReceiver {

    /**
     * One fixed id means each new push replaces the notification already shown instead of
     * stacking.
     */
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

        String messageType = gcm.getMessageType(intent);

        // Other message types, and pushes with no extras, post nothing; a missing "alert" gives a
        // null body text.
        if (!extras.isEmpty()) {
            if ("gcm".equals(messageType)) {
                sendNotification(context, extras.getString("alert"), getActionURLForNotification(extras));
            }
        }

    }

    // Put the message into a notification and post it.
    private void sendNotification(Context context, String msg, String actionURL) {

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Without a link, the intent only opens FSMainActivity and sets no action.
        Intent notifyIntent = new Intent(context, FSMainActivity.class);
        if (actionURL != null) {
            // The action and the extra share the key "ACTION_URL"; the extra holds the link as a
            // string.
            notifyIntent.setAction("ACTION_URL");
            notifyIntent.putExtra("ACTION_URL", actionURL);
        }
        // Each push replaces the last one's PendingIntent, so its own URL is the one delivered.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Resources res = context.getResources();
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(res, R.drawable.logo_white_small);

        // setAutoCancel removes the notification when it is tapped; the same drawable serves as
        // both the large and the small icon.
        Notification notification = new NotificationCompat.Builder(context).setContentIntent(contentIntent).setContentTitle(context.getResources().getString(R.string.app_title)).setContentText(msg).setTicker(msg).setLargeIcon(largeIconBitmap).setSmallIcon(R.drawable.logo_white_small).setAutoCancel(true).build();

        // The sound and vibration defaults are OR-ed into the built notification rather than set
        // on the builder.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Returns the deep link as a string, or null when "extra" is missing, holds JSON null, or has
     * no usable field.
     */
    private String getActionURLForNotification(Bundle extras) {
        String returnValue = null;

        String extraString = extras.getString("extra");

        if (extraString != null) {

            String blert_token = null;

            String user_id = null;

            String private_message_id = null;
            String from_user_id = null;

            String conversation_id = null;

            try {

                InputStream is = new ByteArrayInputStream(extraString.getBytes("UTF-8"));
                JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));

                // A JSON null payload is consumed without reading any fields, so every id stays
                // null.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                } else {

                    reader.beginObject();
                    while (reader.hasNext()) {
                        String attributeName = reader.nextName();

                        // nextString also returns numbers as text, so "42" and 42 both work; a
                        // JSON null value here throws, and the fields read before it are kept.
                        if ("blert_token".equals(attributeName))
                            blert_token = reader.nextString();
                        else if ("user_id".equals(attributeName))
                            user_id = reader.nextString();
                        else if ("private_message_id".equals(attributeName))
                            private_message_id = reader.nextString();
                        else if ("from_user_id".equals(attributeName))
                            from_user_id = reader.nextString();
                        else if ("conversation_id".equals(attributeName))
                            conversation_id = reader.nextString();
                        else
                            reader.skipValue();
                    }
                    reader.endObject();
                }
            } catch (Exception e) {
                // Parse errors are only logged; the link choice below still runs with whatever
                // fields were read.
                e.printStackTrace();
            }

            Uri url = null;

            // The order of preference is blert token, then user, then conversation, then private
            // message. Example: {"user_id":"42","conversation_id":"7"} yields a user link for 42.
            if (blert_token != null && blert_token.length() > 0) {
                url = FSUrlHandler.createUrl(FSUrlHandler.BLERT, blert_token);
            } else if (user_id != null && user_id.length() > 0) {
                url = FSUrlHandler.createUrl(FSUrlHandler.USER, user_id);
            } else if (conversation_id != null && conversation_id.length() > 0) {
                url = FSUrlHandler.createUrl(FSUrlHandler.CONVERSATION, conversation_id);
            } else if (private_message_id != null && private_message_id.length() > 0 && from_user_id != null && from_user_id.length() > 0) {
                url = FSUrlHandler.createUrl(FSUrlHandler.PRIVATE_MESSAGE, from_user_id);
            }

            if (url != null) {
                returnValue = url.toString();
            }
        }
        return returnValue;
    }
}
