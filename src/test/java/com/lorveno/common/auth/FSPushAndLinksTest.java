/*
 * Drives the app end to end from sign-in. GCM data messages are broadcast as intents, the posted
 * notification is read through Robolectric's shadow NotificationManager, and its pending intent is
 * fired to see which screen opens. Server notices are set on ReplacementServer and appear when a
 * main-screen button is clicked; the notice's url button is then found by its text and clicked.
 * After each step the tests compare the activity that FSHost.settle returns with the screen they
 * expect.
 */
package com.lorveno.common.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSBlertDetailActivity;
import com.lorveno.common.activities.FSLocaleProfile3_3Activity;
import com.lorveno.common.activities.FSMainActivity;
import com.lorveno.common.activities.FSPrivateMessageActivity;
import com.lorveno.common.activities.FSShareActivity;
import com.lorveno.common.activities.FSShowMessageActivity;
import com.lorveno.common.activities.FSUserProfile2_1Activity;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.host.FSHost;
import com.lorveno.common.host.FSHostRunner;
import com.lorveno.common.host.FSSignIn;
import com.lorveno.common.utilities.FSUrlHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.ReplacementServer;

/**
 * Push registration, a push and its notification, the app's deep links, and the server's
 * messages, each from the app's start against the replacement server.
 */
@RunWith(FSHostRunner.class)
public class FSPushAndLinksTest {

    /** A GCM data message with the app's fields. */
    private static Intent gcm(String alert, String extra) {
        // The category is the app's package name, and the two extras carry the alert text and the
        // JSON extra. The extra may be null, as pushRules passes for a message that should post
        // nothing.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("alert", alert).putExtra("extra", extra);
    }

    /** The push service hands the message to the receiver the manifest declares; returns the app's notification. */
    private static Notification push(Intent message) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(message);
        FSHost.settle();
        // Reads only the notification posted under id 1001, so this returns null when the
        // broadcast posted nothing there.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
    }

    /** A tap on the notification sends its intent, which starts the app's screen. */
    private static Activity tap(Notification notification) throws Exception {
        // send fires the PendingIntent the same way the system does on a tap, and settling lets
        // the started activities come up.
        notification.contentIntent.send();
        return FSHost.settle();
    }

    /** Taps the view on the screen that shows this text. */
    private static Activity tapText(String text) {
        View view = withText(FSHost.top().getWindow().getDecorView(), text);
        // On failure the message carries the whole screen dump, so a missing text shows what was
        // there instead.
        assertNotNull(text + " in\n" + FSHost.screen(), view);
        view.performClick();
        return FSHost.settle();
    }

    /**
     * A depth-first search that checks each view before its children and returns the first exact
     * whole-text match in child order. A Button is a TextView, so the message screen's url button
     * is found by the url it shows.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void signingInRegistersForPush() {
        int id = FSSignIn.signInNewUser();
        // The empty default makes a missing registration id fail the isEmpty check instead of
        // throwing.
        String regId = RuntimeEnvironment.getApplication().getSharedPreferences(FSAuthController.PREFS_NAME, Context.MODE_PRIVATE)
                .getString("registration_id", "");
        assertFalse(regId.isEmpty());
        // The server must hold, for this user, the same id that the app saved locally.
        assertEquals(regId, ReplacementServer.running().pushToken(id));
    }

    @Test
    public void aPushOpensItsBlert() throws Exception {
        ReplacementServer server = ReplacementServer.running();
        FSSignIn.signInNewUser();
        int other = FSSignIn.newUser(FSSignIn.newEmail());
        int blert = server.createBlert(other, "catch", "A walleye at dusk", 11, 0);
        // A push refers to a blert by its token, so the token is read back from the server's JSON
        // for the blert.
        String token = new JSONObject(server.blert(blert)).getString("token");

        Notification notification = push(gcm("Someone gave you cred", "{\"blert_token\":\"" + token + "\"}"));
        assertEquals("Someone gave you cred", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification does not open the blert directly. Its saved intent targets
        // FSMainActivity with the ACTION_URL action, and only firing it shows that the app then
        // lands on the blert's detail screen.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(FSMainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("ACTION_URL", opens.getAction());

        assertEquals(FSBlertDetailActivity.class, tap(notification).getClass());
        assertTrue(FSHost.screen().contains("A walleye at dusk"));
    }

    @Test
    public void deepLinksOpenTheUserTheConversationAndTheInvite() throws Exception {
        ReplacementServer server = ReplacementServer.running();
        int me = FSSignIn.signInNewUser();
        String otherEmail = FSSignIn.newEmail();
        int other = FSSignIn.newUser(otherEmail);
        // The other user looks up, acting as themselves, the conversation with the signed-in user,
        // so that a message can be posted into it and its id can be sent in a push.
        int conversation = new JSONObject(server.actAs(other, "GET", "/conversations/lookup", "subject_user_ids", String.valueOf(me))).getInt("id");
        server.actAs(other, "POST", "/conversations/" + conversation + "/messages", "body", "Meet at the dock at six");
        String invite = FSUrlHandler.createUrl(FSUrlHandler.INVITE_FRIENDS, "").toString();
        server.setNotice("Invite", "Bring a friend along.", invite);
        // Clicking the feed button brings up the pending notice, and the notice's button carries
        // the invite link, which must open the share screen.
        FSHost.top().findViewById(R.id.img_feed).performClick();
        FSHost.settle();
        assertEquals(FSShareActivity.class, tapText(invite).getClass());

        assertEquals(FSUserProfile2_1Activity.class, tap(push(gcm("New follower", "{\"user_id\":\"" + other + "\"}"))).getClass());
        // The profile must show the part of the other user's email before the at sign.
        assertTrue(FSHost.screen().contains(otherEmail.substring(0, otherEmail.indexOf('@'))));
        assertEquals(FSPrivateMessageActivity.class, tap(push(gcm("New message", "{\"conversation_id\":\"" + conversation + "\"}"))).getClass());
        assertTrue(FSHost.screen().contains("Meet at the dock at six"));
        // With no conversation id, a private message id together with its sender still opens the
        // same conversation.
        String byUser = "{\"private_message_id\":\"1\",\"from_user_id\":\"" + other + "\"}";
        assertEquals(FSPrivateMessageActivity.class, tap(push(gcm("New message", byUser))).getClass());
        assertTrue(FSHost.screen().contains("Meet at the dock at six"));
    }

    @Test
    public void pushRules() throws Exception {
        ReplacementServer server = ReplacementServer.running();
        FSSignIn.signInNewUser();
        int other = FSSignIn.newUser(FSSignIn.newEmail());
        String token = new JSONObject(server.blert(server.createBlert(other, "catch", "Two pounder", 12, 0))).getString("token");

        // a blert goes before a user
        assertEquals(FSBlertDetailActivity.class, tap(push(gcm("Cred", "{\"user_id\":\"" + other + "\",\"blert_token\":\"" + token + "\"}"))).getClass());
        // a private message without its sender gives no link: the app just opens
        Notification plain = push(gcm("Hi", "{\"private_message_id\":\"3\"}"));
        // This saved intent has no action, unlike the ACTION_URL intent a linked push gets, so the
        // tap only brings up FSMainActivity.
        assertNull(shadowOf(plain.contentIntent).getSavedIntent().getAction());
        assertEquals(FSMainActivity.class, tap(plain).getClass());
        // a message of another type than a data message posts nothing
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Every earlier notification was cancelled, so a null here can only mean this broadcast
        // posted none.
        assertNull(push(gcm("Gone", null).putExtra("message_type", "deleted_messages")));
    }

    @Test
    public void aServerMessageShowsAndItsLinkOpens() {
        FSSignIn.signInNewUser();
        String url = FSUrlHandler.createUrl(FSUrlHandler.LOCALE, "11").toString();
        ReplacementServer.running().setNotice("Ice out", "The ice is off the big lake.", url);
        FSHost.top().findViewById(R.id.img_feed).performClick();
        Activity message = FSHost.settle();
        assertEquals(FSShowMessageActivity.class, message.getClass());
        // The screen dump lists the title and body TextViews one after the other, so this checks
        // both their texts and their order.
        assertTrue(FSHost.screen().contains("TextView: Ice out\nTextView: The ice is off the big lake."));

        // The LOCALE link with argument 11 is one of the app's own links, so FSUrlHandler handles
        // it and the locale profile screen opens.
        assertEquals(FSLocaleProfile3_3Activity.class, tapText(url).getClass());
        assertTrue(FSHost.screen().contains("Mille Lacs Lake"));
    }

    @Test
    public void serverMessageRules() {
        ReplacementServer server = ReplacementServer.running();
        FSSignIn.signInNewUser();
        Activity main = FSHost.top();
        // a message without a body shows nothing
        server.setNotice("Empty", "", null);
        main.findViewById(R.id.img_feed).performClick();
        // The same main activity is still on top, so no message screen was started, and that
        // activity is clicked again next.
        assertEquals(main, FSHost.settle());
        // a link that is not the app's goes to the browser
        server.setNotice("Rules", "New size limits.", "https://example.com/rules");
        // The notice set above appears after a click on img_profile as well.
        main.findViewById(R.id.img_profile).performClick();
        FSHost.settle();
        tapText("https://example.com/rules");
        // The last intent sent outside the app is the tap's: a plain ACTION_VIEW of the url, which
        // is the fallback openUrl takes when FSUrlHandler does not handle the url.
        Intent browser = FSHost.outsideIntents().get(FSHost.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/rules", browser.getDataString());
    }
}
