/*
 * Exercises the blert detail screen end to end against a ReplacementServer, signing in through
 * FSSignIn and stepping the app with FSHost. FSHost.settle() launches the activities the app
 * starts and runs its looper, background tasks and services until nothing is pending. Each test
 * calls seed() first, which makes one author with two catch blerts, and then opens one of them
 * from the Recent channel. It then acts on the blert with clicks, menu items or raw touch events.
 * Results are checked both in the visible text FSHost.screen() gathers and in the server's JSON
 * for the blert, such as its view and vote counts.
 */
package com.lorveno.common.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lorveno.common.R;
import com.lorveno.common.activities.FSBlertDetailActivity;
import com.lorveno.common.activities.FSBlertGenericActivity;
import com.lorveno.common.activities.FSGoldActivity;
import com.lorveno.common.activities.FSMainActivity;
import com.lorveno.common.activities.FSUserGenericActivity;
import com.lorveno.common.activities.FSUserProfile2_1Activity;
import com.lorveno.common.host.FSHost;
import com.lorveno.common.host.FSHostRunner;
import com.lorveno.common.host.FSSignIn;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.utilities.FSUrlHandler;
import com.lorveno.common.views.FSBlertListViewCell;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import server.ReplacementServer;

/**
 * A blert's detail from a list, with a swipe to the next one and the views uploaded; cred from the
 * detail and from a list cell; the detail's links; the blert deep link.
 */
@RunWith(FSHostRunner.class)
public class FSBlertDetailJobsTest {

    /**
     * Built anew for each test method, since JUnit makes a fresh instance per test; seed() then
     * fills the two fields below.
     */
    private final ReplacementServer mServer = ReplacementServer.running();
    private int mAuthor;
    private String mAuthorName;

    /** An author with two catches (the newer of walleye at Mille Lacs, the older of pike at Leech Lake). */
    private int[] seed() {
        mAuthor = FSSignIn.newUser();
        // Read right after newUser(), so it is the author's name, which the detail and the profile
        // are expected to show.
        mAuthorName = FSSignIn.lastName();
        // The older blert is created first so that the second one is the later; the swipe test
        // expects the newer one to come first in Recent and the older to follow it.
        int older = mServer.createBlert(mAuthor, "catch", "older pike", 13, 3);
        int newer = mServer.createBlert(mAuthor, "catch", "newer walleye", 11, 1);
        // Index 0 is always the newer blert and index 1 the older; every test reads them in that
        // order.
        return new int[] {newer, older};
    }

    private JSONObject blert(int id) throws Exception {
        // Fetches the blert's current JSON from the server, so counts such as views_count and
        // votes_count are the server's record, not what the app shows.
        return new JSONObject(mServer.blert(id));
    }

    /** A right-to-left fling across the screen, as a finger swipes to the next blert. */
    private static void swipeLeft(Activity activity) {
        long t = SystemClock.uptimeMillis();
        // Down at x 400, moves to 300 and 200, up at 100, all at y 300 and 10 ms apart: 300 px to
        // the left in 30 ms, sent to the whole activity so whichever view takes swipes receives
        // it.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 300, 0));
        // Runs whatever the swipe started, such as loading the next blert, before the caller reads
        // the screen.
        FSHost.settle();
    }

    @Test
    public void detailFromListSwipesAndUploadsViews() throws Exception {
        int[] ids = seed();
        // Five comments on the newer blert let the test check that the detail shows some of them
        // (comment 4 and comment 2) and a link to all five, rather than the whole thread.
        for (int i = 0; i < 5; i++) mServer.createComment(mAuthor, ids[0], "comment " + i);
        // The viewer is a second, new user and not the author, so the views and cred below are a
        // visitor's.
        FSSignIn.signInNewUser();
        Activity detail = FSHost.openBlertFromRecent(ids[0]);
        assertTrue(detail instanceof FSBlertDetailActivity);
        String screen = FSHost.screen();
        for (String shown : new String[] {mAuthorName, "newer walleye", "Walleye", "Mille Lacs Lake", "Give Cred (0)",
                "Comments (5)", "comment 4", "comment 2", "See all 5 comments"}) {
            assertTrue(shown + " in\n" + screen, screen.contains(shown));
        }
        swipeLeft(detail);
        screen = FSHost.screen();
        // After the swipe, the same detail activity shows the older blert in place of the newer
        // one.
        assertTrue(screen, screen.contains("older pike") && screen.contains("Northern Pike") && !screen.contains("newer walleye"));
        detail.onBackPressed();
        // settle() returns the main screen the first back press uncovered, and that screen takes
        // the second back press; the counts are read only after both screens close.
        FSHost.settle().onBackPressed();
        FSHost.settle();
        // Each blert counts exactly one view: the one opened from the list and the one reached by
        // swiping.
        assertEquals(1, blert(ids[0]).getInt("views_count"));
        assertEquals(1, blert(ids[1]).getInt("views_count"));
    }

    /** Two taps in quick succession on the view, as a finger double-taps it. */
    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        // Events at t, t+100, t+200 and t+300 ms, all at (10, 10) in the view: down, up, down, up,
        // so the second tap starts 100 ms after the first ends.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, actions[i], 10, 10, 0));
        }
        FSHost.settle();
    }

    @Test
    public void credFromDetailAndByDoubleTapOnListCell() throws Exception {
        int[] ids = seed();
        FSSignIn.signInNewUser();
        Activity detail = FSHost.openBlertFromRecent(ids[0]);
        // The same button toggles cred: the first click gives it and the second removes it, and
        // both the labels and the server's votes_count follow each click.
        detail.findViewById(R.id.btn_top_give_cred).performClick();
        FSHost.settle();
        assertTrue(FSHost.screen(), FSHost.screen().contains("Remove Cred (1)") && FSHost.screen().contains("Cred given by 1"));
        assertEquals(1, blert(ids[0]).getInt("votes_count"));
        detail.findViewById(R.id.btn_top_give_cred).performClick();
        FSHost.settle();
        assertTrue(FSHost.screen(), FSHost.screen().contains("Give Cred (0)") && !FSHost.screen().contains("Cred given by"));
        assertEquals(0, blert(ids[0]).getInt("votes_count"));

        detail.onBackPressed();
        Activity main = FSHost.settle();
        // Switches the channel from grid to list, so that its rows are FSBlertListViewCell views
        // with their own cred count and details button.
        shadowOf(main).clickMenuItem(R.id.ab_menu_grid_list);
        FSHost.settle();
        ViewGroup list = (ViewGroup) main.findViewById(android.R.id.list);
        FSBlertListViewCell cell = null;
        // Only the rows laid out as children are searched; if the newer blert's row is not among
        // them, cell stays null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof FSBlertListViewCell && ((FSBlertListViewCell) list.getChildAt(i)).getBlert().getId() == ids[0]) {
                cell = (FSBlertListViewCell) list.getChildAt(i);
            }
        }
        doubleTap(cell);
        // The double tap gives cred straight from the row: its count shows 1 and the server
        // records one vote.
        assertEquals("1", ((TextView) cell.findViewById(R.id.text_cred_count)).getText().toString());
        assertEquals(1, blert(ids[0]).getInt("votes_count"));
        cell.findViewById(R.id.button_see_details).performClick();
        FSHost.settle();
        // The detail opened from the row shows the cred that was given in the list.
        assertTrue(FSHost.screen(), FSHost.screen().contains("newer walleye") && FSHost.screen().contains("Remove Cred (1)"));
    }

    /** The map child of the detail shown now. */
    private static GoogleMap detailMap(Activity detail) {
        // The detail's content fragment has the tag "fragment" and holds the map as a child tagged
        // "map_fragment".
        Fragment fragment = ((FragmentActivity) detail).getSupportFragmentManager().findFragmentByTag("fragment");
        return ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentByTag("map_fragment")).getMap();
    }

    /** The ids of the blerts a grid screen holds. */
    private static List<Integer> shownIds(Activity activity) {
        List<Integer> ids = new ArrayList<Integer>();
        Adapter adapter = ((AbsListView) activity.findViewById(R.id.gridview)).getAdapter();
        // Reads the adapter rather than the laid-out cells, so blerts scrolled out of view count
        // too.
        for (int i = 0; i < adapter.getCount(); i++) ids.add(((FSObject_Blert) adapter.getItem(i)).getId());
        return ids;
    }

    @Test
    public void detailLinksOpenProfileSpeciesListCreddersAndGoldScreen() throws Exception {
        int[] ids = seed();
        // A named account is used instead of signInNewUser(), so that the test knows the email and
        // can look for its name in the credders list.
        String email = FSSignIn.newEmail();
        FSSignIn.newUser(email);
        FSSignIn.signIn(email, FSSignIn.PASSWORD);
        Activity detail = FSHost.openBlertFromRecent(ids[0]);

        // FSHost.click returns the top activity once all has settled, so the type check names the
        // screen the link opened.
        assertTrue(FSHost.click(R.id.btn_top_user) instanceof FSUserProfile2_1Activity);
        assertTrue(FSHost.screen(), FSHost.screen().contains(mAuthorName));
        FSHost.top().onBackPressed();
        FSHost.settle();

        Activity species = FSHost.click(R.id.btn_bottom_specie);
        assertTrue(species instanceof FSBlertGenericActivity);
        // The species link lists the walleye's species: the newer blert is in it and the older
        // pike is not.
        assertTrue(shownIds(species).contains(ids[0]));
        assertFalse(shownIds(species).contains(ids[1]));
        species.onBackPressed();
        FSHost.settle();

        // Gives cred first, so that the viewer appears in the list the given-cred link opens.
        FSHost.click(R.id.btn_top_give_cred);
        assertTrue(FSHost.click(R.id.btn_bottom_given_cred) instanceof FSUserGenericActivity);
        // The credders list is expected to show the viewer under the part of the email before '@'.
        assertTrue(FSHost.screen(), FSHost.screen().contains(email.substring(0, email.indexOf('@'))));
        FSHost.top().onBackPressed();
        FSHost.settle();

        // Neither gold nor the author: no pin, and the map offers gold instead.
        assertEquals(0, detailMap(detail).getMarkers().size());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.bottom_map_is_gold_container).getVisibility());
        assertTrue(FSHost.click(R.id.btn_bottom_map_is_gold) instanceof FSGoldActivity);
    }

    @Test
    public void goldViewerSeesThePinAndNoGoldOffer() {
        int[] ids = seed();
        String email = FSSignIn.newEmail();
        // Gold is granted on the server to the new account before it signs in.
        mServer.grantGold(FSSignIn.newUser(email));
        FSSignIn.signIn(email, FSSignIn.PASSWORD);
        Activity detail = FSHost.openBlertFromRecent(ids[0]);
        assertEquals(1, detailMap(detail).getMarkers().size());
        // For a gold viewer the offer is INVISIBLE, not GONE, and the map holds exactly one pin.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.bottom_map_is_gold_container).getVisibility());
    }

    @Test
    public void waterbodyListFromTheMapHoldsItsBlerts() {
        int[] ids = seed();
        FSSignIn.signInNewUser();
        Activity main = FSHost.top();
        // Opens the main screen's map tab; its SupportMapFragment is the child "map_fragment" of
        // the fragment in frag_container.
        main.findViewById(R.id.img_locations).performClick();
        FSHost.settle();
        Fragment mapTab = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.frag_container);
        GoogleMap map = ((SupportMapFragment) mapTab.getChildFragmentManager().findFragmentByTag("map_fragment")).getMap();
        // Centers, then zooms, then settles, so that the markers for that view are on the map
        // before they are read.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(47.15, -94.4)));
        map.moveCamera(CameraUpdateFactory.zoomTo(9));
        FSHost.settle();
        Marker leech = null;
        for (Marker marker : map.getMarkers()) {
            // Keeps the last marker whose title starts with "Leech Lake"; clicking its info window
            // opens that waterbody's blert list.
            if (marker.getTitle().startsWith("Leech Lake")) leech = marker;
        }
        map.clickInfoWindow(leech);
        Activity list = FSHost.settle();
        assertTrue(list instanceof FSBlertGenericActivity);
        assertTrue(shownIds(list).contains(ids[1]));
        assertFalse(shownIds(list).contains(ids[0]));
    }

    @Test
    public void blertDeepLinkOpensTheDetailByToken() throws Exception {
        int[] ids = seed();
        FSSignIn.signInNewUser();
        Application app = RuntimeEnvironment.getApplication();
        // As the push notification's tap does (GcmBroadcastReceiver.sendNotification).
        app.startActivity(new Intent(app, FSMainActivity.class).setAction(FSMainActivity.ACTION_URL)
                .putExtra(FSMainActivity.ACTION_URL, FSUrlHandler.createUrl(FSUrlHandler.BLERT, blert(ids[1]).getString("token")).toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // The link carries the blert's token from the server's JSON, not its numeric id; settle()
        // launches FSMainActivity, which routes the link to the detail of the older blert.
        assertTrue(FSHost.settle() instanceof FSBlertDetailActivity);
        assertTrue(FSHost.screen(), FSHost.screen().contains("older pike") && FSHost.screen().contains("Leech Lake"));
    }
}
