/*
 * Drives waterbody profile screens end to end against the replacement server that the runner
 * starts. Each test seeds accounts, tips, catches and follows on the server, signs a fresh user in
 * through the UI, and then reaches a profile in one of two ways: through a blert's detail screen
 * (openFromBlert) or through a link button on a message the server sends (openLink). Expected
 * values are read back from the server with actAs as user 0 and compared with what FSHost reads
 * off the screen, so counts are not hard-coded. Every test runs at a 2000dp screen height.
 */
package com.lorveno.common.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSBlertDetailActivity;
import com.lorveno.common.activities.FSBlertGenericActivity;
import com.lorveno.common.activities.FSLocaleProfile3_3Activity;
import com.lorveno.common.activities.FSMapActivity;
import com.lorveno.common.activities.FSUserGenericActivity;
import com.lorveno.common.host.FSHost;
import com.lorveno.common.host.FSHostRunner;
import com.lorveno.common.host.FSSignIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import server.ReplacementServer;

/**
 * Waterbody profiles: opened from a blert's detail and by id from a link, their tabs, the lists
 * behind their counters, follow and the map.
 */
@RunWith(FSHostRunner.class)
@Config(qualifiers = "h2000dp")
public class FSLocaleJobsTest {

    /**
     * The runner has already started the server before any test instance is built, so running() is
     * non-null here and every test shares the same server.
     */
    private final ReplacementServer mServer = ReplacementServer.running();

    /**
     * Finishing the top activity and settling makes the screen below it the top one, and that
     * screen is what gets returned.
     */
    private static Activity back() {
        FSHost.top().finish();
        return FSHost.settle();
    }

    /** From the main screen: the Recent channel, the blert's cell, then its waterbody on the detail. */
    private static Activity openFromBlert(int blertId) {
        // Both class checks must pass. The first shows that the Recent channel opened the blert's
        // detail, and the second shows that the detail's location button opened the profile.
        assertEquals(FSBlertDetailActivity.class, FSHost.openBlertFromRecent(blertId).getClass());
        Activity locale = FSHost.click(R.id.btn_bottom_location);
        assertEquals(FSLocaleProfile3_3Activity.class, locale.getClass());
        return locale;
    }

    /** The counters shown match the waterbody's details on the server. */
    private void assertCounters(int localeId) throws Exception {
        // getString turns a numeric count into its text, so a blerts_count of 2 must appear on
        // screen as exactly "2". The counter block must also be visible.
        JSONObject details = new JSONObject(mServer.actAs(0, "GET", "/locales/" + localeId + "/details"));
        assertEquals(View.VISIBLE, FSHost.top().findViewById(R.id.locale_profile_blerts_buttons).getVisibility());
        assertEquals(details.getString("blerts_count"), FSHost.text(R.id.locale_profile_blerts_text));
        assertEquals(details.getString("location_tips_count"), FSHost.text(R.id.locale_profile_tips_text));
        assertEquals(details.getString("followers_count"), FSHost.text(R.id.locale_profile_followers_text));
    }

    @Test
    public void waterbodyFromABlertShowsItsTabs() throws Exception {
        // Everything is seeded on waterbody 21 before the viewer signs in: a tip whose secondary
        // text is set by PUT, a catch, and a follow from a second account. The profile therefore
        // loads with non-empty tabs and counters.
        int author = FSSignIn.newUser();
        int tip = mServer.createBlert(author, "location tip", "fish the drop-off", 21, 0);
        mServer.actAs(author, "PUT", "/locales/21/tips/" + tip, "secondary_text", "North shore drop-off");
        int blert = mServer.createBlert(author, "catch", "evening bite", 21, 2);
        mServer.actAs(FSSignIn.newUser(), "POST", "/locales/21/follow");
        FSSignIn.signInNewUser();
        openFromBlert(blert);
        assertEquals("Lake Winnebago", FSHost.text(R.id.locale_profile_name));
        assertEquals("WI", FSHost.text(R.id.locale_profile_state));
        assertCounters(21);
        int recent = new JSONArray(mServer.actAs(0, "GET", "/locales/21/blerts/recent")).length();
        assertEquals(recent, FSHost.gridCells());
        FSHost.click(R.id.locale_profile_tab_stats_button);
        FSHost.assertShows("Top Species", "Largemouth Bass", "Top Anglers", "Most Cred");
        FSHost.click(R.id.locale_profile_tab_tips_button);
        FSHost.assertShows("North shore drop-off");
    }

    @Test
    public void tipsTabLoadsTheNextPageAtItsEnd() throws Exception {
        int author = FSSignIn.newUser();
        // Thirteen tips are seeded, so the tips list has a further page to load when it is
        // scrolled to its end.
        for (int i = 0; i < 13; i++) mServer.createBlert(author, "location tip", "tip " + i, 11, 0);
        int blert = mServer.createBlert(author, "catch", "shore bite", 11, 1);
        FSSignIn.signInNewUser();
        openFromBlert(blert);
        FSHost.click(R.id.locale_profile_tab_tips_button);
        ListView list = (ListView) FSHost.top().findViewById(android.R.id.list);
        // Selecting the last row counts as reaching the end of the list, and the settle that
        // follows lets the next page arrive. The list should then hold one more row than the
        // server's tips.
        list.setSelection(list.getAdapter().getCount() - 1);
        FSHost.settle();
        int tips = new JSONArray(mServer.actAs(0, "GET", "/locales/11/tips")).length();
        assertEquals(1 + tips, list.getAdapter().getCount());
    }

    @Test
    public void countersOpenListsAndFollowAndMapWork() throws Exception {
        int author = FSSignIn.newUser();
        mServer.createBlert(author, "location tip", "cast at the inlet", 22, 0);
        int blert = mServer.createBlert(author, "catch", "morning pike", 22, 3);
        mServer.actAs(FSSignIn.newUser(), "POST", "/locales/22/follow");
        // lastName() must be read now, while it still names the follower seeded on the line above.
        String fan = FSSignIn.lastName();
        int me = FSSignIn.signInNewUser();
        openFromBlert(blert);

        // Each counter button opens its own list, and back() returns to the profile before the
        // next one is tried. startsWith checks that the first cell is the seeded item.
        assertEquals(FSBlertGenericActivity.class, FSHost.click(R.id.locale_profile_blerts_button).getClass());
        assertTrue(FSHost.gridBodies().startsWith("morning pike|"));
        back();
        FSHost.click(R.id.locale_profile_blerts_shared_location_button);
        assertTrue(FSHost.gridBodies().startsWith("morning pike|"));
        back();
        FSHost.click(R.id.locale_profile_tips_button);
        assertTrue(FSHost.gridBodies().startsWith("cast at the inlet|"));
        back();
        assertEquals(FSUserGenericActivity.class, FSHost.click(R.id.locale_profile_followers_button).getClass());
        FSHost.assertShows(fan);
        back();

        // The follow button toggles between "+ Follow" and "- Follow". After each toggle the
        // server's followers list is searched for this user's id, and the counters are checked
        // again so the follower count shown tracks the server.
        String followers = "/locales/22/followers";
        assertEquals("+ Follow", FSHost.text(R.id.locale_profile_follow_button));
        FSHost.click(R.id.locale_profile_follow_button);
        assertEquals("- Follow", FSHost.text(R.id.locale_profile_follow_button));
        assertTrue(mServer.actAs(me, "GET", followers).contains("\"id\":" + me + ","));
        assertCounters(22);
        FSHost.click(R.id.locale_profile_follow_button);
        assertEquals("+ Follow", FSHost.text(R.id.locale_profile_follow_button));
        assertTrue(!mServer.actAs(me, "GET", followers).contains("\"id\":" + me + ","));
        assertCounters(22);

        assertEquals(FSMapActivity.class, FSHost.click(R.id.locale_profile_image).getClass());
    }

    /** The link's button on the server's message opens the waterbody by its id alone. */
    private static Activity openLink() {
        assertEquals("FSShowMessageActivity", FSHost.top().getClass().getSimpleName());
        for (View v : FSHost.top().getWindow().getDecorView().getTouchables()) {
            if (v instanceof Button && ((Button) v).getText().toString().startsWith("fsapp://")) v.performClick();
        }
        return FSHost.settle();
    }

    @Test
    public void waterbodyOpensByIdFromALink() throws Exception {
        // The notice is set before sign-in so that the sign-in's answer brings the message with a
        // link to waterbody 31.
        int blert = mServer.createBlert(FSSignIn.newUser(), "catch", "by the dam", 31, 5);
        mServer.setNotice("Ice is out", "See the lake", "fsapp://locale/31");
        FSSignIn.signInNewUser(); // the sign-in's answer brings the message
        assertEquals(FSLocaleProfile3_3Activity.class, openLink().getClass());
        assertEquals("Lake Nipissing", FSHost.text(R.id.locale_profile_name));
        assertCounters(31);
        assertTrue(FSHost.gridCells() > 0);
        assertEquals(blert, new JSONArray(mServer.actAs(0, "GET", "/locales/31/blerts/recent")).getJSONObject(0).getInt("id"));
        // Two backs close the profile and then the message screen.
        back();
        back();
        // No waterbody 999 is seeded. The profile screen still opens, but its name view never
        // appears, so findViewById returns null.
        mServer.setNotice("Ice is out", "See the lake", "fsapp://locale/999");
        FSHost.click(R.id.img_profile); // the next call brings the message
        assertEquals(FSLocaleProfile3_3Activity.class, openLink().getClass());
        assertEquals(null, FSHost.top().findViewById(R.id.locale_profile_name)); // no such waterbody: nothing loads
    }
}
