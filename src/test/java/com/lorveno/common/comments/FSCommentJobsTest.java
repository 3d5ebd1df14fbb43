/*
 * Seeds users, a blert and its comments directly on ReplacementServer, signs in a new user, and
 * then opens the blert's comments from the main screen. The tests check the list's adapter, the
 * @-mention suggestions and the comment box. Counts are checked twice: on the server, through the
 * blert's comments_count, and on the detail screen after going back. Each test gets its own name
 * suffix, so seeded names and emails never clash with those of other tests.
 */
package com.lorveno.common.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSCommentActivity;
import com.lorveno.common.host.FSHost;
import com.lorveno.common.host.FSHostRunner;
import com.lorveno.common.host.FSSignIn;
import com.lorveno.common.objects.FSObject_Comment;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.views.FSCommentViewCell;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import server.ReplacementServer;

/**
 * A blert's comments: all of them page after page, posting one with an @-mention picked from the
 * suggestions, deleting one's own.
 */
@RunWith(FSHostRunner.class)
public class FSCommentJobsTest {

    private final ReplacementServer mServer = ReplacementServer.running();
    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh nanoTime suffix.
     */
    private final String mSuffix = String.valueOf(System.nanoTime());

    /** Seeds a user named name + a unique suffix; returns its id. */
    private int user(String name) {
        return mServer.createUser(name + mSuffix, name + mSuffix + "@example.com", "secret");
    }

    private int commentCount(int blertId) throws Exception {
        // The count comes from the server's JSON for the blert, not from the screen, so it shows
        // what was really stored or deleted.
        return new JSONObject(mServer.blert(blertId)).getInt("comments_count");
    }

    /** From the main screen: the "Recent" channel, the blert's cell, then the detail's comments button. */
    private static Activity openComments(int blertId) {
        FSHost.openBlertFromRecent(blertId);
        return FSHost.click(R.id.btn_top_comment);
    }

    private static List<String> shownBodies(Activity comments) {
        List<String> bodies = new ArrayList<String>();
        // Reads the adapter's items rather than the laid-out rows, so comments scrolled out of
        // view are included, in adapter order.
        Adapter adapter = ((ListView) comments.findViewById(R.id.activity_comment_container).findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) bodies.add(((FSObject_Comment) adapter.getItem(i)).getBody());
        return bodies;
    }

    @Test
    public void commentsScreenShowsEveryCommentPageAfterPageOldestOnTop() throws Exception {
        int author = user("Walt");
        int other = user("Wanda");
        int blert = mServer.createBlert(author, "catch", "a walleye", 11, 1);
        List<String> all = new ArrayList<String>();
        for (int i = 0; i < 25; i++) {
            all.add("reef note " + i);
            // Even indexes are written by the blert's author and odd ones by the other user, so
            // the list mixes both.
            mServer.createComment(i % 2 == 0 ? author : other, blert, all.get(i));
        }
        FSSignIn.signInNewUser();
        Activity comments = openComments(blert);
        assertTrue(comments instanceof FSCommentActivity);
        // The first page holds only the 20 newest comments, indexes 5 to 24, with the oldest of
        // them on top.
        assertEquals(all.subList(5, 25), shownBodies(comments));
        // The user scrolls up to the top of the first page; the older one is fetched above it.
        ListView list = (ListView) comments.findViewById(android.R.id.list);
        list.setSelection(0);
        FSHost.settle();
        assertEquals(all, shownBodies(comments));
        // After the five older comments are inserted above, the first visible row is still note 5,
        // now at position 5, so the list kept the reader's place.
        assertEquals("reef note 5", ((FSObject_Comment) list.getItemAtPosition(list.getFirstVisiblePosition())).getBody()); // the reader's place
        comments.onBackPressed();
        FSHost.settle();
        // The failure message is the screen dump. Back on the detail screen, both counters must
        // show all 25 comments.
        assertTrue(FSHost.screen(), FSHost.screen().contains("Comments (25)") && FSHost.screen().contains("See all 25 comments"));
    }

    /** The users the @-mention list offers, or null while it is hidden. */
    private static List<String> suggested(Activity comments) {
        View container = comments.findViewById(R.id.activity_comment_user_select_container);
        // Both INVISIBLE and GONE count as hidden here.
        if (container.getVisibility() != View.VISIBLE) return null;
        List<String> names = new ArrayList<String>();
        Adapter adapter = ((ListView) container.findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) names.add(((FSObject_User) adapter.getItem(i)).getName());
        return names;
    }

    @Test
    public void postCommentWithMentionPickedFromSuggestions() throws Exception {
        int author = user("Walt");
        int blert = mServer.createBlert(author, "catch", "a walleye", 11, 1);
        mServer.createComment(user("Wanda"), blert, "nice one");
        mServer.createComment(user("Bob"), blert, "where?");
        FSSignIn.signInNewUser();
        Activity comments = openComments(blert);
        EditText box = (EditText) comments.findViewById(R.id.txt_comment_body);

        box.setText("Great fish @wa");
        FSHost.settle();
        // Of the three seeded users, only the two whose names start with "wa" are offered, in this
        // order.
        assertEquals(List.of("Walt" + mSuffix, "Wanda" + mSuffix), suggested(comments));
        box.setText("Great fish @wan");
        FSHost.settle();
        assertEquals(List.of("Wanda" + mSuffix), suggested(comments));
        ListView users = (ListView) comments.findViewById(R.id.activity_comment_user_select_container).findViewById(android.R.id.list);
        // Clicking the first row replaces the typed "@wan" with the full name plus a trailing
        // space, and then hides the list.
        users.performItemClick(null, 0, 0);
        FSHost.settle();
        assertEquals("Great fish @Wanda" + mSuffix + " ", box.getText().toString());
        assertEquals(null, suggested(comments));

        // The send action posts the box's text. The server then holds three comments, and the box
        // is empty and enabled again.
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        FSHost.settle();
        assertEquals(3, commentCount(blert));
        assertTrue(shownBodies(comments).contains("Great fish @Wanda" + mSuffix + " "));
        assertEquals("", box.getText().toString());
        assertTrue(box.isEnabled());

        // A picked name that takes the comment past its 200 characters is cut at the limit.
        box.setText("x".repeat(185) + " @wan");
        FSHost.settle();
        users = (ListView) comments.findViewById(R.id.activity_comment_user_select_container).findViewById(android.R.id.list);
        users.performItemClick(null, 0, 0);
        FSHost.settle();
        assertEquals(("x".repeat(185) + " @Wanda" + mSuffix).substring(0, 200), box.getText().toString());
        // The cut text is never sent, so the count after going back is still 3.
        comments.onBackPressed();
        FSHost.settle();
        assertTrue(FSHost.screen(), FSHost.screen().contains("Comments (3)"));
    }

    @Test
    public void refusedEmptyCommentLeavesTheBoxUsable() throws Exception {
        int blert = mServer.createBlert(user("Walt"), "catch", "a walleye", 11, 1);
        FSSignIn.signInNewUser();
        Activity comments = openComments(blert);
        EditText box = (EditText) comments.findViewById(R.id.txt_comment_body);
        // A body of spaces only is refused: nothing reaches the server, and the box stays enabled.
        box.setText("   ");
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        FSHost.settle();
        assertEquals(0, commentCount(blert));
        assertTrue(box.isEnabled());
        assertTrue(shownBodies(comments).isEmpty());
    }

    /** Double-taps the shown cell of the comment with that body; returns the cell. */
    private static FSCommentViewCell doubleTap(Activity comments, String body) {
        ListView list = (ListView) comments.findViewById(android.R.id.list);
        FSCommentViewCell cell = null;
        // Only laid-out rows are searched, so the comment must be on screen; if two rows match,
        // the last one wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((FSCommentViewCell) list.getChildAt(i)).getComment().getBody().equals(body)) cell = (FSCommentViewCell) list.getChildAt(i);
        }
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        // Two down-up pairs at the same point, 100 ms apart and all sharing downTime t, form the
        // double tap the cell reacts to.
        for (int i = 0; i < actions.length; i++) cell.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, actions[i], 10, 10, 0));
        FSHost.settle();
        return cell;
    }

    @Test
    public void deleteOwnCommentOnlyCountsTheCommentsNotLoaded() throws Exception {
        int blert = mServer.createBlert(user("Walt"), "catch", "a walleye", 11, 1);
        int other = user("Wanda");
        for (int i = 0; i < 21; i++) mServer.createComment(other, blert, "not mine " + i);
        int me = FSSignIn.signInNewUser();
        // Created after sign-in, this comment belongs to the signed-in user and is the newest of
        // the 22.
        mServer.createComment(me, blert, "mine");
        Activity comments = openComments(blert);

        // The first page holds the 20 newest comments: the user's own and "not mine 2" to "not
        // mine 20". On another user's comment, a double tap leaves the delete button invisible.
        assertEquals(View.INVISIBLE, doubleTap(comments, "not mine 20").findViewById(R.id.btn_delete).getVisibility());
        View delete = doubleTap(comments, "mine").findViewById(R.id.btn_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        FSHost.settle();
        assertFalse(shownBodies(comments).contains("mine"));
        // The row is gone from the list, and the server count drops from 22 to 21.
        assertEquals(21, commentCount(blert));
        comments.onBackPressed();
        FSHost.settle();
        assertTrue(FSHost.screen(), FSHost.screen().contains("Comments (21)"));
    }
}
