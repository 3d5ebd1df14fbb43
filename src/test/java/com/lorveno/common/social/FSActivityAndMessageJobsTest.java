/*
 * Robolectric tests of the activity badge on the action bar's emblem, the activity list that the
 * emblem opens, and private messages, which are open only to gold members. Each test instance
 * creates two users when its fields are set up: mMe, whose email is kept for signing in, and
 * mOther. A test seeds follows, creds, gold and messages through the server as mOther, then
 * signInToFeed signs in as mMe and opens the feed. pressEmblem opens the screen with the activity
 * and message tabs. list reads whichever list that screen shows, and tap feeds touch events to
 * cells that act on gestures rather than clicks.
 */
package com.lorveno.common.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSActivityAndPrivateMessageActivity;
import com.lorveno.common.activities.FSBlertDetailActivity;
import com.lorveno.common.activities.FSGoldActivity;
import com.lorveno.common.activities.FSMainActivity;
import com.lorveno.common.activities.FSPrivateMessageActivity;
import com.lorveno.common.activities.FSUserProfile2_1Activity;
import com.lorveno.common.host.FSHost;
import com.lorveno.common.host.FSHostRunner;
import com.lorveno.common.host.FSSignIn;
import com.lorveno.common.utilities.FSUrlHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

import server.ReplacementServer;

/**
 * The activity badge and list, and private messages behind the gold check.
 */
@RunWith(FSHostRunner.class)
public class FSActivityAndMessageJobsTest {

    /**
     * Fields are set in declaration order; mMe is created with mEmail, so mEmail has to come
     * first.
     */
    private final ReplacementServer mServer = ReplacementServer.running();
    private final String mEmail = FSSignIn.newEmail();
    private final int mMe = FSSignIn.newUser(mEmail);
    private final int mOther = FSSignIn.newUser(FSSignIn.newEmail());

    @Test
    public void badgeCountsNewActivitiesAndTheListOpensThem() throws Exception {
        // One follow and one cred by mOther give two new activities, so the badge reads 2.
        int blert = mServer.createBlert(mMe, "catch", "my bass", 0, 0);
        mServer.actAs(mOther, "POST", "/users/" + mMe + "/follow");
        mServer.actAs(mOther, "POST", "/blerts/" + blert + "/cred");
        Activity main = signInToFeed();
        assertEquals("2", badge(main));

        Activity activities = pressEmblem(main);
        // Opening the activity list hides the badge on the main screen.
        assertEquals(null, badge(main));
        ListView list = list(activities);
        assertEquals(2, list.getAdapter().getCount());
        // Position 0 is the cred, made after the follow, and it opens the post's detail; position
        // 1 is the follow, and it opens mOther's profile.
        shadowOf(list).performItemClick(0);
        Activity detail = FSHost.settle();
        assertEquals(FSBlertDetailActivity.class, detail.getClass());
        assertTrue(FSHost.screen().contains("my bass"));
        detail.finish();
        FSHost.settle();
        shadowOf(list).performItemClick(1);
        assertEquals(FSUserProfile2_1Activity.class, FSHost.settle().getClass());
        assertTrue(FSHost.screen().contains(name(mOther)));
    }

    @Test
    public void badgeCountsOnlyWhatCameSinceTheLastFetch() throws Exception {
        mServer.actAs(mOther, "POST", "/users/" + mMe + "/follow");
        // Sleeps until the next whole second; at 12.300 s it sleeps 700 ms.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000); // the app keeps the fetch time to the second
        Activity main = signInToFeed();
        assertEquals("1", badge(main));
        // Profile tab, then Settings, then Log out, each pressed directly through
        // onOptionsItemSelected.
        main.findViewById(R.id.img_profile).performClick();
        FSHost.settle();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.ab_menu_settings));
        FSHost.settle();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.ab_menu_logout));
        FSHost.settle();
        // A follow made after the last fetch; the badge counts only this one, not the follow
        // already fetched before logging out.
        mServer.actAs(FSSignIn.newUser(FSSignIn.newEmail()), "POST", "/users/" + mMe + "/follow");
        assertEquals("1", badge(signInToFeed()));
    }

    @Test
    public void messagesStandBehindTheGoldCheck() throws Exception {
        // Only mOther has gold; mMe, who is signed in, does not.
        mServer.grantGold(mOther);
        mServer.actAs(mOther, "POST", "/users/" + mMe + "/follow");
        Activity activities = pressEmblem(signInToFeed());
        activities.findViewById(R.id.btn_messages).performClick();
        Activity gold = FSHost.settle();
        // Without gold, the messages tab opens the gold screen.
        assertEquals(FSGoldActivity.class, gold.getClass());
        assertTrue(FSHost.screen().contains(name(mMe)));
        gold.finish();
        FSHost.settle();
        // Back on the activity list, the follow is still its single item.
        assertEquals(1, list(activities).getAdapter().getCount());

        shadowOf(list(activities)).performItemClick(0);
        // The profile's private message button is gated by gold as well.
        FSHost.settle().findViewById(R.id.user_profile_send_pm).performClick();
        assertEquals(FSGoldActivity.class, FSHost.settle().getClass());
    }

    @Test
    public void privateMessagesForAGoldMember() throws Exception {
        mServer.grantGold(mMe);
        mServer.grantGold(mOther);
        // Looks up the conversation between mOther and mMe and keeps its id.
        int conversation = new JSONObject(mServer.actAs(mOther, "GET", "/conversations/lookup", "subject_user_ids", "" + mMe)).getInt("id");
        mServer.actAs(mOther, "POST", "/conversations/" + conversation + "/messages", "body", "hello angler");
        Activity activities = pressEmblem(signInToFeed());
        activities.findViewById(R.id.btn_messages).performClick();
        FSHost.settle();
        ListView conversations = list(activities);
        assertEquals(1, conversations.getAdapter().getCount());
        // A single tap on the only conversation opens its thread.
        tap(conversations.getChildAt(0), 1);
        Activity thread = FSHost.settle();
        assertEquals(FSPrivateMessageActivity.class, thread.getClass());

        ((EditText) thread.findViewById(R.id.activity_private_message_edit_message)).setText("tight lines");
        thread.findViewById(R.id.activity_private_message_btn_post).performClick();
        FSHost.settle();
        ListView messages = list(thread);
        // The thread holds mOther's message and the one just posted, oldest first on the server.
        assertEquals(2, messages.getAdapter().getCount());
        assertEquals("hello angler,tight lines", bodies(conversation));

        // A double tap shows delete on one's own message and flag on the other's.
        tap(messages.getChildAt(0), 2);
        // Child 0 is mOther's message; its delete button stays hidden, and it is flagged below.
        assertEquals(View.INVISIBLE, messages.getChildAt(0).findViewById(R.id.close_button).getVisibility());
        messages.getChildAt(0).findViewById(R.id.flag_button).performClick();
        tap(messages.getChildAt(1), 2);
        assertEquals(View.INVISIBLE, messages.getChildAt(1).findViewById(R.id.flag_button).getVisibility());
        // Child 1 is mMe's own message; deleting it leaves one message.
        messages.getChildAt(1).findViewById(R.id.close_button).performClick();
        FSHost.settle();
        assertEquals(1, messages.getAdapter().getCount());
        assertEquals("hello angler", bodies(conversation));
        // The server lists the newest message first, and after the delete the one left is the
        // flagged one.
        assertTrue(new JSONArray(mServer.actAs(mMe, "GET", "/conversations/" + conversation + "/messages")).getJSONObject(0).getBoolean("flagged"));

        // From the other's profile, reached from the activity list, the same conversation opens.
        thread.finish();
        FSHost.settle();
        activities.findViewById(R.id.btn_activity).performClick();
        FSHost.settle();
        // The follow in the activity list opens mOther's profile, and its message button reaches
        // the same thread.
        shadowOf(list(activities)).performItemClick(0);
        FSHost.settle().findViewById(R.id.user_profile_send_pm).performClick();
        assertEquals(FSPrivateMessageActivity.class, FSHost.settle().getClass());
        assertEquals(1, list(FSHost.top()).getAdapter().getCount());

        // By id, as a link to the conversation.
        String link = FSUrlHandler.createUrl(FSUrlHandler.CONVERSATION, "" + conversation).toString();
        // Starts the main activity with the link in ACTION_URL, which routes to the conversation.
        FSHost.top().startActivity(new Intent(FSHost.top(), FSMainActivity.class).setAction(FSMainActivity.ACTION_URL).putExtra(FSMainActivity.ACTION_URL, link));
        assertEquals(FSPrivateMessageActivity.class, FSHost.settle().getClass());
        assertTrue(FSHost.screen().contains("hello angler"));
    }

    private Activity signInToFeed() {
        Activity main = FSSignIn.signIn(mEmail, FSSignIn.PASSWORD);
        main.findViewById(R.id.img_feed).performClick();
        return FSHost.settle();
    }

    /** The badge's number on the action bar's emblem, or null when the badge is hidden. */
    private static String badge(Activity main) {
        View emblem = main.getActionBar().getCustomView();
        // Any visibility other than VISIBLE, whether INVISIBLE or GONE, counts as hidden.
        if (emblem.findViewById(R.id.abe_badge_wrapper).getVisibility() != View.VISIBLE) return null;
        return ((TextView) emblem.findViewById(R.id.abe_badge_text)).getText().toString();
    }

    private static Activity pressEmblem(Activity main) {
        main.getActionBar().getCustomView().findViewById(R.id.abe_fs_emblem).performClick();
        Activity top = FSHost.settle();
        assertEquals(FSActivityAndPrivateMessageActivity.class, top.getClass());
        return top;
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private String name(int userId) throws Exception {
        // The user's JSON is read as that user; optString gives an empty string when there is no
        // name.
        return new JSONObject(mServer.actAs(userId, "GET", "/users/" + userId)).optString("name");
    }

    /** The conversation's messages on the server, oldest first. */
    private String bodies(int conversation) throws Exception {
        JSONArray messages = new JSONArray(mServer.actAs(mMe, "GET", "/conversations/" + conversation + "/messages"));
        StringBuilder out = new StringBuilder();
        // Walks the server's array from last to first, so a reply of tight lines, hello angler
        // gives "hello angler,tight lines", with commas only between bodies.
        for (int i = messages.length() - 1; i >= 0; i--) out.append(out.length() > 0 ? "," : "").append(messages.getJSONObject(i).getString("body"));
        return out.toString();
    }

    /** Taps (or double-taps) a list cell as a finger does; the cells read gestures, not clicks. */
    private static void tap(View cell, int taps) {
        long time = SystemClock.uptimeMillis();
        // Each tap is a DOWN, then an UP 10 ms later, and taps start 100 ms apart.
        for (int i = 0; i < taps; i++, time += 100) {
            cell.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
            cell.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        // Idling 500 ms on the main looper lets the delayed gesture callbacks run before the test
        // checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
