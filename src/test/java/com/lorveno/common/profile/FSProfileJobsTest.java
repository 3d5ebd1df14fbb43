/*
 * Robolectric tests of user profiles, run against the replacement server on a 2000dp-high screen,
 * which one test overrides with 470dp. Each test first seeds users, posts, follows, features and
 * gold through mServer, then signs in and moves through the app with FSHost. It checks the labels,
 * counters and grid cells, and sometimes reads the server's own JSON back. search goes from the
 * main screen to the user search screen. openProfile builds on search and expects exactly one
 * match. backToMain unwinds the activity stack between the parts of a test, and pullToRefresh
 * simulates a finger drag on the refresher.
 */
package com.lorveno.common.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSBlertGenericActivity;
import com.lorveno.common.activities.FSGoldActivity;
import com.lorveno.common.activities.FSMainActivity;
import com.lorveno.common.activities.FSUserGenericActivity;
import com.lorveno.common.activities.FSUserProfile2_1Activity;
import com.lorveno.common.activities.FSUserProfile2_1EditHiglightReelActivity;
import com.lorveno.common.activities.FSUserSearchActivity;
import com.lorveno.common.host.FSHost;
import com.lorveno.common.host.FSHostRunner;
import com.lorveno.common.host.FSSignIn;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.views.FSUserProfile2_1StatsListViewCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import server.ReplacementServer;

/**
 * User profiles: one's own on the profile tab, others' by user, id and name, their tabs and counters,
 * follow and mute, the lists behind the counters, the user search, and the gold gates.
 */
@RunWith(FSHostRunner.class)
@Config(qualifiers = "h2000dp")
public class FSProfileJobsTest {

    /**
     * The running replacement server; JUnit makes a new instance for each test, so each test gets
     * this field afresh.
     */
    private final ReplacementServer mServer = ReplacementServer.running();

    /** From the main screen: profile tab, Settings, "Find friends", the name submitted; returns the results. */
    private static ListView search(String name) {
        // Opens the profile tab and then its Settings menu.
        FSHost.click(R.id.img_profile);
        FSHost.menu(R.id.ab_menu_settings);
        // Position 3 of the settings list is the Find friends entry; the index has to follow that
        // list's order.
        shadowOf((ListView) FSHost.top().findViewById(android.R.id.list)).performItemClick(3);
        Activity search = FSHost.settle();
        assertEquals(FSUserSearchActivity.class, search.getClass());
        ((SearchView) search.findViewById(R.id.search_view)).setQuery(name, true);
        FSHost.settle();
        // The same ListView keeps showing later queries, which userSearchFindsByPartOfTheName
        // relies on when it changes the query.
        return (ListView) search.findViewById(android.R.id.list);
    }

    /** Searches the user's exact name and taps the one result. */
    private static Activity openProfile(String name) {
        ListView results = search(name);
        // Exactly one match is required, so the name searched must be unique on the server.
        assertEquals(1, results.getAdapter().getCount());
        shadowOf(results).performItemClick(0);
        Activity profile = FSHost.settle();
        assertEquals(FSUserProfile2_1Activity.class, profile.getClass());
        return profile;
    }

    /** A finger pulling the list down from its top. */
    private static void pullToRefresh() {
        View refresher = FSHost.top().findViewById(R.id.refresher);
        // One start time for the whole gesture; each event's time is measured from it.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            // Eleven events: DOWN at i = 0, MOVE for i = 1 to 9, UP at i = 10.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The finger stays at x = 100 and moves y from 50 to 650 in steps of 60 px, 10 ms
            // apart, which is a downward pull of 600 px over 100 ms.
            refresher.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 100, 50 + i * 60, 0));
        }
        FSHost.settle();
    }

    private static FSMainActivity backToMain() {
        // Each pass finishes the top activity and settles, so the next check sees the activity
        // below it.
        while (!(FSHost.top() instanceof FSMainActivity)) {
            FSHost.top().finish();
            FSHost.settle();
        }
        return (FSMainActivity) FSHost.top();
    }

    @Test
    public void ownProfileShowsCountersStatsAndPagedBlerts() {
        String email = FSSignIn.newEmail();
        int me = FSSignIn.newUser(email);
        // Fourteen catches and one tip; the blerts counter shows 14, so the tip is counted only
        // under tips.
        for (int i = 0; i < 14; i++) mServer.createBlert(me, "catch", "catch " + i, 11, 1);
        mServer.createBlert(me, "location tip", "a tip", 12, 0);
        // A freshly created user follows this one, which gives exactly one follower.
        mServer.actAs(FSSignIn.newUser(), "POST", "/users/" + me + "/follow");
        // Signing in after all the seeding, so the first fetch already sees every post and the
        // follow.
        FSSignIn.signIn(email, FSSignIn.PASSWORD);
        // The profile is a tab of the main screen, so the main activity stays on top.
        assertEquals(FSMainActivity.class, FSHost.click(R.id.img_profile).getClass());
        assertEquals(email.substring(0, email.indexOf('@')), FSHost.text(R.id.user_profile_name));
        assertEquals("14", FSHost.text(R.id.user_profile_blerts_text));
        assertEquals("1", FSHost.text(R.id.user_profile_followers_text));
        assertEquals("1", FSHost.text(R.id.user_profile_tips_text));
        FSHost.click(R.id.user_profile_tab_stats_button);
        FSHost.assertShows("Top Species", "Walleye", "Mille Lacs Lake", "Followers", "Following");
        FSHost.click(R.id.user_profile_tab_blerts_button);
        // All 15 posts, catches and tip together, fill the grid across two pages: 12 and then 3.
        assertEquals(15, FSHost.gridCells()); // two pages of 12
    }

    @Test
    public void anotherProfileOpensByUserIdAndName() {
        int other = FSSignIn.newUser();
        String name = FSSignIn.lastName();
        mServer.createBlert(other, "catch", "first", 12, 2);
        mServer.createBlert(other, "catch", "second", 12, 2);
        // A question by a third user that mentions the other user by name; its locale and the last
        // argument are 0.
        mServer.createBlert(FSSignIn.newUser(), "non catch", "ask @" + name + " about it", 0, 0);
        FSSignIn.signInNewUser();

        FSMainActivity main = (FSMainActivity) FSHost.top();
        // Selects the Recent channel by calling the navigation callback directly rather than
        // through the action bar.
        main.onNavigationItemSelected(1, 1); // the Recent channel
        FSHost.settle();
        AbsListView grid = (AbsListView) main.findViewById(R.id.gridview);
        // Clicks every cell whose body contains the mention; only the question contains it.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((FSObject_Blert) grid.getAdapter().getItem(i)).getBody().contains("@" + name)) grid.performItemClick(null, i, 0);
        }
        // settle returns the detail screen; its body text is a Spanned that has a ClickableSpan on
        // the mention.
        TextView body = (TextView) FSHost.settle().findViewById(R.id.txt_bottom_info);
        Spanned spanned = (Spanned) body.getText();
        // Clicks the first ClickableSpan; an array with no spans would throw
        // ArrayIndexOutOfBoundsException here.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(body);
        FSHost.settle(); // by name, from a mention
        assertEquals(name, FSHost.text(R.id.user_profile_name));
        assertEquals("2", FSHost.text(R.id.user_profile_blerts_text));

        backToMain();
        // The server's next reply carries a notice whose link is the other user's id.
        mServer.setNotice("Meet an angler", "Have a look", "fsapp://user/" + other);
        FSHost.click(R.id.img_profile); // the next call brings the notice
        for (View v : FSHost.top().getWindow().getDecorView().getTouchables()) {
            if (v instanceof Button && ((Button) v).getText().toString().startsWith("fsapp://")) v.performClick();
        }
        assertEquals(FSUserProfile2_1Activity.class, FSHost.settle().getClass()); // by id, from a link
        assertEquals(name, FSHost.text(R.id.user_profile_name));
        assertEquals("2", FSHost.text(R.id.user_profile_blerts_text));

        backToMain();
        // The third way in: searching the name and tapping the result.
        openProfile(name); // by user, from a list
        FSHost.assertShows(name, "Minnesota", "Member since");
        assertEquals("2", FSHost.text(R.id.user_profile_blerts_text));
        FSHost.click(R.id.user_profile_tab_stats_button);
        FSHost.assertShows("Largemouth Bass", "Lake Minnetonka");
        FSHost.click(R.id.user_profile_tab_blerts_button);
        // Only this user's two catches show in the grid.
        assertEquals(2, FSHost.gridCells());
    }

    @Test
    public void followAndMuteShowTheServersState() {
        int other = FSSignIn.newUser();
        String name = FSSignIn.lastName();
        int me = FSSignIn.signInNewUser();
        // The other user's followers and this user's muted list, read back from the server as
        // JSON.
        String followers = "/users/" + other + "/followers", muted = "/users/" + me + "/muted";
        openProfile(name);
        assertEquals("+ Follow", FSHost.text(R.id.user_profile_follow_button));
        // Before muting, the options menu offers Mute.
        assertTrue(shadowOf(FSHost.top()).getOptionsMenu().findItem(R.id.action_mute_user).isVisible());
        FSHost.click(R.id.user_profile_follow_button);
        assertEquals("- Follow", FSHost.text(R.id.user_profile_follow_button));
        // The trailing comma keeps ids from matching by prefix: with me = 12, the string "id":12,
        // does not match "id":123,.
        assertTrue(mServer.actAs(me, "GET", followers).contains("\"id\":" + me + ","));
        FSHost.menu(R.id.action_mute_user);
        assertTrue(mServer.actAs(me, "GET", muted).contains("\"id\":" + other + ","));

        backToMain();
        // A fresh profile screen reads the follow and mute state from the server, not from the
        // previous screen.
        openProfile(name); // a new screen shows what the server holds
        assertEquals("- Follow", FSHost.text(R.id.user_profile_follow_button));
        assertTrue(shadowOf(FSHost.top()).getOptionsMenu().findItem(R.id.action_unmute_user).isVisible());
        // While the user is muted, Unmute shows and Mute is hidden.
        assertFalse(shadowOf(FSHost.top()).getOptionsMenu().findItem(R.id.action_mute_user).isVisible());
        FSHost.click(R.id.user_profile_follow_button);
        FSHost.menu(R.id.action_unmute_user);
        assertEquals("+ Follow", FSHost.text(R.id.user_profile_follow_button));
        // After unfollowing and unmuting, both lists on the server are empty JSON arrays.
        assertEquals("[]", mServer.actAs(me, "GET", followers));
        assertEquals("[]", mServer.actAs(me, "GET", muted));
    }

    @Test
    public void countersOpenFollowersFollowingSharedAndTips() {
        int other = FSSignIn.newUser();
        String name = FSSignIn.lastName();
        int fan = FSSignIn.newUser();
        String fanName = FSSignIn.lastName();
        int idol = FSSignIn.newUser();
        String idolName = FSSignIn.lastName();
        // fan follows other and other follows idol, so other has one follower and follows one
        // user.
        mServer.actAs(fan, "POST", "/users/" + other + "/follow");
        mServer.actAs(other, "POST", "/users/" + idol + "/follow");
        // One catch and one tip, both at locale 13.
        mServer.createBlert(other, "catch", "shared catch", 13, 3);
        mServer.createBlert(other, "location tip", "troll the weed edge", 13, 0);
        FSSignIn.signInNewUser();
        openProfile(name);

        assertEquals(FSBlertGenericActivity.class, FSHost.click(R.id.user_profile_blerts_shared_location_button).getClass());
        // gridBodies ends each body with a bar, so one post gives "shared catch|".
        assertEquals("shared catch|", FSHost.gridBodies());
        FSHost.top().finish();
        FSHost.settle();
        FSHost.click(R.id.user_profile_tips_button);
        assertEquals("troll the weed edge|", FSHost.gridBodies());
        FSHost.top().finish();
        FSHost.settle();

        FSHost.click(R.id.user_profile_tab_stats_button);
        // Finds the touchable whose parent is the stats cell titled Following and clicks it; that
        // cell opens the list of users being followed.
        for (View v : FSHost.top().getWindow().getDecorView().getTouchables()) {
            if (v.getParent() instanceof FSUserProfile2_1StatsListViewCell
                    && ((FSUserProfile2_1StatsListViewCell) v.getParent()).getListStat().getTitle().equals("Following")) v.performClick();
        }
        assertEquals(FSUserGenericActivity.class, FSHost.settle().getClass());
        FSHost.assertShows(idolName);
        FSHost.top().finish();
        FSHost.settle();

        assertEquals(FSUserGenericActivity.class, FSHost.click(R.id.user_profile_followers_button).getClass());
        FSHost.assertShows(fanName);
        // Opens the first follower's profile, which is fan's.
        shadowOf((ListView) FSHost.top().findViewById(android.R.id.list)).performItemClick(0);
        FSHost.settle();
        assertEquals(fanName, FSHost.text(R.id.user_profile_name));
        assertEquals("0", FSHost.text(R.id.user_profile_followers_text));
        // fan has no followers, so the followers button leaves fan's profile on top.
        Activity fansProfile = FSHost.click(R.id.user_profile_followers_button); // no followers: nothing opens
        assertEquals(FSUserProfile2_1Activity.class, fansProfile.getClass());
        assertEquals(fanName, FSHost.text(R.id.user_profile_name));
    }

    @Test
    public void userSearchFindsByPartOfTheName() {
        // nanoTime makes the names unique on a shared server, so exactly the two users made here
        // match the tag.
        String tag = "walleyefan" + System.nanoTime();
        mServer.createUser(tag + "a", tag + "a@example.com", FSSignIn.PASSWORD);
        mServer.createUser(tag + "b", tag + "b@example.com", FSSignIn.PASSWORD);
        FSSignIn.signInNewUser();
        ListView results = search(tag);
        assertEquals(2, results.getAdapter().getCount());
        FSHost.assertShows(tag + "a", tag + "b");
        SearchView field = (SearchView) FSHost.top().findViewById(R.id.search_view);
        // Adding x matches neither name, so the same list becomes empty.
        field.setQuery(tag + "x", true);
        FSHost.settle();
        assertEquals(0, results.getAdapter().getCount());
        // The b suffix narrows the results to one user, which the tap then opens.
        field.setQuery(tag + "b", true);
        FSHost.settle();
        shadowOf(results).performItemClick(0);
        FSHost.settle();
        assertEquals(tag + "b", FSHost.text(R.id.user_profile_name));
    }

    @Test
    public void highlightReelEditAndMessagesStandBehindGold() {
        int gold = FSSignIn.newUser();
        String goldName = FSSignIn.lastName();
        mServer.grantGold(gold);
        int featured = mServer.createBlert(gold, "catch", "in the reel", 11, 1);
        mServer.createBlert(gold, "catch", "not in the reel", 11, 1);
        // Only the gold user's feature is expected to show in a reel.
        mServer.actAs(gold, "POST", "/blerts/" + featured + "/feature");
        int plain = FSSignIn.newUser();
        String plainName = FSSignIn.lastName();
        mServer.actAs(plain, "POST", "/blerts/" + mServer.createBlert(plain, "catch", "featured, no gold", 11, 1) + "/feature");
        FSSignIn.signInNewUser();
        FSHost.click(R.id.img_profile);
        // The signed-in user has no gold, so the reel button opens the gold screen instead of the
        // editor.
        assertEquals(FSGoldActivity.class, FSHost.click(R.id.user_profile_bio_reel_button).getClass());
        backToMain();
        openProfile(plainName);
        assertEquals(0, FSHost.gridCells()); // a reel shows only for gold users
        // The private message button is hidden on a profile without gold and opens the gold screen
        // on a gold profile.
        assertEquals(View.INVISIBLE, FSHost.top().findViewById(R.id.user_profile_send_pm).getVisibility());
        backToMain();
        openProfile(goldName);
        assertEquals(1, FSHost.gridCells()); // a gold user's highlight reel
        assertEquals(FSGoldActivity.class, FSHost.click(R.id.user_profile_send_pm).getClass());
    }

    /**
     * Taps the editor's cell at the position in a later whole second than the server's last change
     * (its dates count whole seconds); returns the visibility of the cell's star.
     */
    private static int tapInReelEditor(int position) throws InterruptedException {
        FSHost.nextSecond();
        // Reads the child view at the same index as the position, which is the tapped cell while
        // the grid is scrolled to its top.
        AbsListView grid = (AbsListView) FSHost.top().findViewById(R.id.gridview);
        grid.performItemClick(null, position, 0);
        FSHost.settle();
        // The star's visibility tells whether the tap featured the post or took it out of the
        // reel.
        return grid.getChildAt(position).findViewById(R.id.image_featured).getVisibility();
    }

    @Test
    public void goldMemberEditsTheHighlightReel() throws InterruptedException {
        String email = FSSignIn.newEmail();
        int me = FSSignIn.newUser(email);
        mServer.grantGold(me);
        int blert = mServer.createBlert(me, "catch", "my best", 12, 4);
        int newer = mServer.createBlert(me, "catch", "my second best", 12, 4);
        FSSignIn.signIn(email, FSSignIn.PASSWORD);
        FSHost.click(R.id.img_profile);
        // Nothing is featured yet, so the reel grid is empty.
        assertEquals(0, FSHost.gridCells());
        Activity edit = FSHost.click(R.id.user_profile_bio_reel_button);
        assertEquals(FSUserProfile2_1EditHiglightReelActivity.class, edit.getClass());
        assertEquals(View.VISIBLE, tapInReelEditor(0)); // the newer one
        assertEquals(View.VISIBLE, tapInReelEditor(1));
        assertEquals(View.INVISIBLE, tapInReelEditor(0)); // taken out again
        assertTrue(mServer.blert(blert).contains("\"featured\":true"));
        assertTrue(mServer.blert(newer).contains("\"featured\":false"));
        edit.finish();
        FSHost.settle();
        // After the editor closes, the profile only shows the change once it is pulled to refresh.
        pullToRefresh(); // the reel comes anew
        assertEquals(1, FSHost.gridCells());
    }

    @Test
    @Config(qualifiers = "h470dp")
    public void reelEditorPagesOnAfterAChangeWithEachBlertOnce() throws InterruptedException {
        String email = FSSignIn.newEmail();
        int me = FSSignIn.newUser(email);
        mServer.grantGold(me);
        for (int i = 0; i < 30; i++) mServer.createBlert(me, "catch", "catch " + i, 12, 4);
        FSSignIn.signIn(email, FSSignIn.PASSWORD);
        FSHost.click(R.id.img_profile);
        FSHost.click(R.id.user_profile_bio_reel_button);
        // The first tap changes the reel before paging starts.
        assertEquals(View.VISIBLE, tapInReelEditor(0));
        AbsListView grid = (AbsListView) FSHost.top().findViewById(R.id.gridview);
        // Scrolls to the last cell and settles, repeating until a settle adds no more cells; count
        // starts at 0, so at least one pass runs.
        for (int count = 0; count != grid.getAdapter().getCount(); FSHost.settle()) {
            count = grid.getAdapter().getCount();
            grid.setSelection(count - 1);
        }
        // Exactly 30 cells means every blert appears once, with none lost or repeated across
        // pages.
        assertEquals(30, grid.getAdapter().getCount());
    }
}
