/*
 * Tests the main screen's channels and the followed-users feed against a ReplacementServer, which
 * is seeded before each test with 16 blerts by one author. These are 14 walleye catches, one far
 * pike catch and one non-catch question. Each test signs in a fresh account, picks a channel from
 * the action bar's navigation list, and reads the blerts that the shown FSBlertMainFragment holds.
 * The helpers step the app with FSHost.settle() and a 100 ms looper advance, because list rows are
 * bound during layout and the next page is requested when the last row is selected. The device's
 * location is a ShadowLocationManager, whose providers and fixes each near-me test sets.
 */
package com.lorveno.common.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.lorveno.common.R;
import com.lorveno.common.fragments.FSBlertListViewFragment;
import com.lorveno.common.fragments.FSBlertMainFragment;
import com.lorveno.common.fragments.FSBlertTextViewFragment;
import com.lorveno.common.host.FSHost;
import com.lorveno.common.host.FSHostRunner;
import com.lorveno.common.host.FSSignIn;
import com.lorveno.common.objects.FSObject_Blert;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import server.ReplacementServer;

/**
 * The main screen's feed and channels: the channel list in the action bar, each channel's
 * blerts page by page as the list scrolls, list and grid, pull to refresh, the followed users' feed,
 * and near me with the device's location.
 */
@RunWith(FSHostRunner.class)
public class FSFeedJobsTest {

    /**
     * Positions in the action bar's navigation list, in the order the app lists them; there are
     * five of them.
     */
    private static final int POPULAR = 0, RECENT = 1, HOME_REGION = 2, NEAR_ME = 3, QUESTION_FORUM = 4;

    private ReplacementServer mServer;
    private int mAuthor;
    private String mAuthorName;
    private ShadowLocationManager mLocation;

    @Before
    public void seed() {
        // Runs before every test, so each test starts with a new server, a new author and the GPS
        // provider on.
        mServer = ReplacementServer.running();
        mAuthor = FSSignIn.newUser();
        mAuthorName = FSSignIn.lastName();
        // Together these make 16 blerts, of which 15 are catches; that is more than one page of
        // 12, so paging can be tested.
        for (int i = 0; i < 14; i++) mServer.createBlert(mAuthor, "catch", "walleye " + i, 11, 1);
        mServer.createBlert(mAuthor, "catch", "far pike", 31, 3);
        mServer.createBlert(mAuthor, "non catch", "which jig?", 0, 0);
        mLocation = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // GPS is on by default; the near-me tests that need it off, or absent, change it after
        // this.
        mLocation.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void channelsFromTheStartPageAsTheListScrolls() throws Exception {
        Activity main = FSSignIn.signIn(newAccount(), FSSignIn.PASSWORD);
        assertEquals(5, main.getActionBar().getNavigationItemCount());
        assertEquals(POPULAR, main.getActionBar().getSelectedNavigationIndex());
        // The fragment tagged "popularChannelFragment" holds whichever channel is picked, so this
        // same reference is read again after pickChannel.
        FSBlertMainFragment channel = channel();
        // The first load is a whole number of pages of 12.
        assertEquals(0, channel.getBlerts().size() % 12);
        // Asks the server directly how many blerts Popular holds, then scrolls page by page until
        // the app has them all, for at most 50 pages.
        int popular = new JSONArray(mServer.actAs(mAuthor, "GET", "/channels/popular")).length();
        for (int page = 0; page < 50 && channel.getBlerts().size() < popular; page++) scrollToEnd();
        assertEquals(popular, channel.getBlerts().size());
        // More than 12 blerts proves that at least one further page was loaded.
        assertTrue(popular > 12);
        for (FSObject_Blert blert : channel.getBlerts()) assertEquals("catch", blert.getBlertType());

        pickChannel(HOME_REGION);
        assertFalse(channel.getBlerts().isEmpty());
        for (FSObject_Blert blert : channel.getBlerts()) assertEquals("MN", blert.getWaterbody().getState());

        pickChannel(QUESTION_FORUM);
        assertTrue(FSHost.screen().contains("which jig?"));
        // The question forum shows its blerts in a text list rather than in the grid.
        assertTrue(childOf(channel) instanceof FSBlertTextViewFragment);
        for (FSObject_Blert blert : channel.getBlerts()) assertEquals("non catch", blert.getBlertType());
    }

    @Test
    public void feedShowsTheFollowedAnglersBlerts() {
        String email = FSSignIn.newEmail();
        int me = FSSignIn.newUser(email);
        // Makes the new account follow the author on the server, before it signs in.
        mServer.actAs(me, "POST", "/users/" + mAuthor + "/follow");
        FSSignIn.signIn(email, FSSignIn.PASSWORD).findViewById(R.id.img_feed).performClick();
        FSHost.settle();
        FSBlertMainFragment feed = shown("feedBlertFragment");
        scrollToEnd();
        // All 16 of the author's blerts: the first page of 12, then 4 more after one scroll to the
        // end.
        assertEquals(16, feed.getBlerts().size()); // two pages of 12
        for (FSObject_Blert blert : feed.getBlerts()) assertEquals(mAuthor, blert.getUser().getId());
        // With someone followed, the notice about having no followed users stays hidden.
        assertEquals(View.INVISIBLE, FSHost.top().findViewById(R.id.activity_main_no_followers).getVisibility());
    }

    @Test
    public void feedOfNobodyFollowedAsksToFollow() {
        FSSignIn.signIn(newAccount(), FSSignIn.PASSWORD).findViewById(R.id.img_feed).performClick();
        FSHost.settle();
        assertEquals(0, shown("feedBlertFragment").getBlerts().size());
        assertEquals(View.VISIBLE, FSHost.top().findViewById(R.id.activity_main_no_followers).getVisibility());
    }

    @Test
    public void listAndGridToggleAndPullToRefresh() {
        FSSignIn.signIn(newAccount(), FSSignIn.PASSWORD);
        pickChannel(RECENT);
        FSBlertMainFragment channel = channel();
        shadowOf(FSHost.top()).clickMenuItem(R.id.ab_menu_grid_list);
        FSHost.settle();
        assertTrue(childOf(channel) instanceof FSBlertListViewFragment);
        assertTrue(FSHost.screen().contains(mAuthorName));
        scrollToEnd();
        // One scroll to the end brought a second page past the first 12.
        assertTrue(channel.getBlerts().size() > 12);

        // Created after the list has loaded, so the app only shows it once it refreshes.
        int fresh = mServer.createBlert(mAuthor, "catch", "fresh catch", 12, 2);
        ((AbsListView) FSHost.top().findViewById(android.R.id.list)).setSelection(0);
        frames();
        pullDown(FSHost.top().findViewById(R.id.refresher));
        // A refresh replaces the loaded pages with a new first page of 12, which has the new blert
        // first.
        assertEquals(12, channel.getBlerts().size());
        assertEquals(fresh, channel.getBlerts().get(0).getId());
    }

    @Test
    public void nearMeSendsTheDevicesLocation() {
        // The last known fix is set before sign-in, so near me can use it at once.
        mLocation.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(46.1, -93.7));
        FSSignIn.signIn(newAccount(), FSSignIn.PASSWORD);
        pickChannel(NEAR_ME);
        assertNearMe(channel());
    }

    @Test
    public void nearMeWaitsForAFixWhenNoneIsKnown() {
        // With no known fix the app shows a toast and loads nothing, until simulateLocation
        // delivers a fix and settle() runs the load.
        mLocation.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        FSSignIn.signIn(newAccount(), FSSignIn.PASSWORD);
        pickChannel(NEAR_ME);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.refreshing_location), ShadowToast.getTextOfLatestToast());
        assertEquals(0, channel().getBlerts().size());
        mLocation.simulateLocation(at(46.1, -93.7));
        FSHost.settle();
        assertNearMe(channel());
    }

    @Test
    public void nearMeWithLocationOffCanBeCancelled() {
        mLocation.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers off the app asks to enable location; the negative button falls back
        // to Popular with its catches.
        mLocation.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        FSSignIn.signIn(newAccount(), FSSignIn.PASSWORD);
        pickChannel(NEAR_ME);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.enable_location_prompt), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        FSHost.settle();
        assertEquals(POPULAR, FSHost.top().getActionBar().getSelectedNavigationIndex());
        assertFalse(channel().getBlerts().isEmpty());
        assertEquals("catch", channel().getBlerts().get(0).getBlertType());
    }

    @Test
    public void nearMeNeedsADeviceWithGps() {
        // Without a GPS provider at all the app refuses near me in a dialog, and the channel keeps
        // its catch blerts.
        mLocation.removeProvider(LocationManager.GPS_PROVIDER);
        FSSignIn.signIn(newAccount(), FSSignIn.PASSWORD);
        pickChannel(NEAR_ME);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.device_does_not_have_gps), shadowOf(refusal).getMessage().toString());
        assertEquals("catch", channel().getBlerts().get(0).getBlertType());
    }

    /** All within the server's near-me radius of the fix: the angler's far pike is left out. */
    private static void assertNearMe(FSBlertMainFragment channel) {
        assertFalse(channel.getBlerts().isEmpty());
        for (FSObject_Blert blert : channel.getBlerts()) {
            assertFalse(blert.getBody().equals("far pike"));
            // A blert's own latitude is used when it has no waterbody; for example, a fix at 46.1
            // accepts latitudes strictly between 44.6 and 47.6.
            double latitude = (blert.getWaterbody() != null) ? blert.getWaterbody().getLatitude() : blert.getLatitude();
            assertTrue(Math.abs(latitude - 46.1) < 1.5);
        }
    }

    /**
     * Each call makes a new account that shares FSSignIn.PASSWORD, and returns its email for
     * signIn.
     */
    private static String newAccount() {
        String email = FSSignIn.newEmail();
        FSSignIn.newUser(email);
        return email;
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static FSBlertMainFragment shown(String tag) {
        return (FSBlertMainFragment) ((FragmentActivity) FSHost.top()).getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static FSBlertMainFragment channel() {
        return shown("popularChannelFragment");
    }

    /** The grid, list or text list the channel fragment shows its blerts in. */
    private static Object childOf(FSBlertMainFragment main) {
        // Looked up in the fragment manager that holds the channel fragment, in the container
        // blert_main_frag_container.
        return main.getFragmentManager().findFragmentById(R.id.blert_main_frag_container);
    }

    /** The user picks a channel from the action bar's drop-down list. */
    private static void pickChannel(int position) {
        // Setting the selected item runs the action bar's navigation callback, as a pick from the
        // drop-down would.
        FSHost.top().getActionBar().setSelectedNavigationItem(position);
        frames();
    }

    /** The user scrolls the shown grid or list to its last item, and the next page comes in. */
    private static void scrollToEnd() {
        View grid = FSHost.top().findViewById(R.id.gridview);
        // The grid is taken when it is present, and otherwise the list that the grid/list toggle
        // shows.
        AbsListView list = (AbsListView) (grid != null ? grid : FSHost.top().findViewById(android.R.id.list));
        // Selecting the last item is what makes the channel ask for its next page.
        list.setSelection(list.getAdapter().getCount() - 1);
        frames();
    }

    /** A finger drags the list down from its top and lets go. */
    private static void pullDown(View refresher) {
        long now = SystemClock.uptimeMillis();
        refresher.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        // Drags from y 10 to y 400 at x 50 over 200 ms: a 390 px pull down, then lets go.
        refresher.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 50, 400, 0));
        refresher.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 50, 400, 0));
        frames();
    }

    /** Lets layout passes run (list rows are bound there), then all that follows. */
    private static void frames() {
        FSHost.settle();
        // Advancing the clock runs delayed posts such as layout passes; the second settle() then
        // runs whatever they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        FSHost.settle();
    }
}
