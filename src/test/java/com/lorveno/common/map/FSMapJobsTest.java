/*
 * Tests the main screen's map tab against the replacement server. @Before seeds one author with
 * two catches at waterbody 22 and one at 21. Each test then signs in a new angler (optionally
 * gold, with its own catch at 22), opens the map tab and moves the camera with lookAt, which
 * triggers a fetch. The helpers reach the GoogleMap inside the "blertsInAreaFragment" tab, pick
 * pins by a substring of their title (catch pins carry "Cred(", waterbody pins carry the lake's
 * name), and read the exact-locations count. toggleFilter opens the filter panel, and calling it
 * again closes the panel and applies the filter.
 */
package com.lorveno.common.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.ListView;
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
import com.lorveno.common.activities.FSMapActivity;
import com.lorveno.common.fragments.FSBlertMainFragment;
import com.lorveno.common.host.FSHost;
import com.lorveno.common.host.FSHostRunner;
import com.lorveno.common.host.FSSignIn;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_Specie;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.ReplacementServer;

/**
 * The map tab: waterbodies or blerts in the visible area, the filter with its gold check,
 * the grid of the map's blerts, and the single-pin map. The view is centred on Green Lake (22) at a
 * zoom that leaves Lake Winnebago (21) outside.
 */
@RunWith(FSHostRunner.class)
public class FSMapJobsTest {

    private static final LatLng GREEN_LAKE = new LatLng(43.81, -89.0);

    /**
     * JUnit builds a new instance for each test, so seed() sets these fields afresh before every
     * test.
     */
    private ReplacementServer mServer;
    private int mAuthor;

    @Before
    public void seed() {
        mServer = ReplacementServer.running();
        // The one-argument newUser leaves FSSignIn.lastName() untouched.
        mAuthor = FSSignIn.newUser(FSSignIn.newEmail());
        mServer.createBlert(mAuthor, "catch", "green walleye", 22, 1);
        mServer.createBlert(mAuthor, "catch", "green bass", 22, 2);
        mServer.createBlert(mAuthor, "catch", "winnebago bass", 21, 2);
    }

    @Test
    public void waterbodiesInTheVisibleArea() {
        // Before the camera is moved, no pins are shown and the zoom-not-supported message appears
        // instead.
        signIn(false).findViewById(R.id.img_locations).performClick();
        FSHost.settle();
        assertTrue(map().getMarkers().isEmpty());
        assertTrue(FSHost.screen().contains(FSHost.top().getString(R.string.zoom_level_not_supported)));

        lookAt(GREEN_LAKE);
        Marker green = pin("Green Lake(");
        assertEquals(43.81, green.getPosition().latitude, 1e-6);
        assertTrue(pins("Lake Winnebago(").isEmpty());
        // The server lives for the whole run, so catches seeded at 22 by earlier tests can remain.
        // The test therefore asserts only a lower bound of 2.
        assertTrue(Integer.parseInt(exactLocations()) >= 2);

        // The info window opens the waterbody's blert grid, found by the tag "fragmentTag". Every
        // blert in it must belong to waterbody 22.
        map().clickInfoWindow(green);
        Activity waterbody = FSHost.settle();
        assertEquals(FSBlertGenericActivity.class, waterbody.getClass());
        List<FSObject_Blert> blerts = ((FSBlertMainFragment) ((FragmentActivity) waterbody).getSupportFragmentManager()
                .findFragmentByTag("fragmentTag")).getBlerts();
        assertFalse(blerts.isEmpty());
        for (FSObject_Blert blert : blerts) assertEquals(22, blert.getWaterbody().getId());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void waterbodiesShowOnAPhoneThatWritesDecimalCommas() {
        // Under the de-rDE locale, Green Lake's pin must still come out at latitude 43.81.
        signIn(false).findViewById(R.id.img_locations).performClick();
        FSHost.settle();
        lookAt(GREEN_LAKE);
        assertEquals(43.81, pin("Green Lake(").getPosition().latitude, 1e-6);
    }

    @Test
    public void filterKeepsGoldOnlyModesForGoldAndRefetchesBySpeciesAndTime() {
        signIn(false).findViewById(R.id.img_locations).performClick();
        FSHost.settle();
        lookAt(GREEN_LAKE);
        // For a non-gold angler, both modes open the gold screen. Once it is closed and the filter
        // is applied, the map still shows the waterbody pin and no catch pins.
        for (int mode : new int[] { R.id.btn_exact_catch_locations, R.id.btn_my_catch_locations }) {
            toggleFilter();
            FSHost.top().findViewById(mode).performClick();
            assertEquals(FSGoldActivity.class, FSHost.settle().getClass());
            FSHost.top().finish();
            FSHost.settle();
            toggleFilter();
            assertTrue(pins("Cred(").isEmpty());
            pin("Green Lake(");
        }

        toggleFilter();
        FSHost.top().findViewById(R.id.btn_select_specie).performClick();
        FSHost.settle();
        ListView species = (ListView) FSHost.top().findViewById(android.R.id.list);
        for (int i = 0; i < species.getAdapter().getCount(); i++) {
            // Only the row named Largemouth Bass is clicked, and the done action applies the
            // species choice.
            if (((FSObject_Specie) species.getAdapter().getItem(i)).getName().equals("Largemouth Bass")) shadowOf(species).performItemClick(i);
        }
        shadowOf(FSHost.top()).clickMenuItem(R.id.ab_menu_done);
        FSHost.settle();
        assertEquals("Largemouth Bass", ((TextView) FSHost.top().findViewById(R.id.txt_selected_specie)).getText().toString());
        FSHost.top().findViewById(R.id.btn_date_month).performClick();
        toggleFilter();
        int before = Integer.parseInt(exactLocations());

        // Three catches are added: a bass, a walleye and a backdated bass. Moving the camera
        // slightly causes a refetch, and the count must rise by exactly one, so only the new bass
        // passes both the species filter and the month filter.
        mServer.createBlert(mAuthor, "catch", "new green bass", 22, 2);
        mServer.createBlert(mAuthor, "catch", "new green walleye", 22, 1);
        mServer.backdateBlert(mServer.createBlert(mAuthor, "catch", "old green bass", 22, 2), 40);
        lookAt(new LatLng(43.82, -89.0));
        assertEquals(before + 1, Integer.parseInt(exactLocations()));
    }

    @Test
    public void goldSeesExactCatchesAndTheirGrid() {
        signIn(true).findViewById(R.id.img_locations).performClick();
        FSHost.settle();
        lookAt(GREEN_LAKE);
        toggleFilter();
        FSHost.top().findViewById(R.id.btn_exact_catch_locations).performClick();
        toggleFilter();
        List<Marker> catches = pins("Cred(");
        assertFalse(catches.isEmpty());
        // Every catch pin must sit at Green Lake's 43.81.
        for (Marker pin : catches) assertEquals(43.81, pin.getPosition().latitude, 1e-6);

        // The grid-map action shows the map's blerts as a grid. The fragment's list and the
        // GridView must both hold as many entries as there were catch pins. The second press
        // returns to the map.
        shadowOf(FSHost.top()).clickMenuItem(R.id.ab_menu_grid_map);
        FSHost.settle();
        FSBlertMainFragment grid = (FSBlertMainFragment) ((FragmentActivity) FSHost.top()).getSupportFragmentManager()
                .findFragmentByTag("mapBlertsFragment");
        assertEquals(catches.size(), grid.getBlerts().size());
        assertEquals(catches.size(), ((GridView) FSHost.top().findViewById(R.id.gridview)).getAdapter().getCount());

        shadowOf(FSHost.top()).clickMenuItem(R.id.ab_menu_grid_map);
        FSHost.settle();
        map().clickInfoWindow(pins("Cred(").get(0));
        assertEquals(FSBlertDetailActivity.class, FSHost.settle().getClass());
    }

    @Test
    public void myCatchOpensItsSinglePinMap() {
        signIn(true).findViewById(R.id.img_locations).performClick();
        FSHost.settle();
        lookAt(GREEN_LAKE);
        toggleFilter();
        FSHost.top().findViewById(R.id.btn_my_catch_locations).performClick();
        toggleFilter();
        // In "my catch" mode, only the gold angler's pike (species 3 at waterbody 22) appears, as
        // a single catch pin.
        Marker mine = pin("Northern Pike Cred(");
        assertEquals(1, pins("Cred(").size());

        map().clickInfoWindow(mine);
        // The detail's map button opens a single-pin map that must hold one marker at 43.81 with
        // its camera at zoom 13.
        FSHost.settle().findViewById(R.id.btn_bottom_map).performClick();
        Activity single = FSHost.settle();
        assertEquals(FSMapActivity.class, single.getClass());
        Fragment pinned = ((FragmentActivity) single).getSupportFragmentManager().findFragmentByTag("map");
        GoogleMap map = ((SupportMapFragment) pinned.getChildFragmentManager().findFragmentByTag("map_fragment")).getMap();
        assertEquals(1, map.getMarkers().size());
        assertEquals(43.81, map.getMarkers().get(0).getPosition().latitude, 1e-6);
        assertEquals(13f, map.getCameraPosition().zoom, 0f);
    }

    /** Signs a new angler in, with gold given by the test or without; a gold angler has a catch at Green Lake. */
    private Activity signIn(boolean gold) {
        String email = FSSignIn.newEmail();
        int me = FSSignIn.newUser(email);
        // Only a gold angler gets its own catch, with species 3 at waterbody 22.
        if (gold) {
            mServer.grantGold(me);
            mServer.createBlert(me, "catch", "my pike", 22, 3);
        }
        return FSSignIn.signIn(email, FSSignIn.PASSWORD);
    }

    private static GoogleMap map() {
        // The map is looked up on the top activity, so the map tab must be the current screen.
        Fragment tab = ((FragmentActivity) FSHost.top()).getSupportFragmentManager().findFragmentByTag("blertsInAreaFragment");
        return ((SupportMapFragment) tab.getChildFragmentManager().findFragmentByTag("map_fragment")).getMap();
    }

    /** The user pans and zooms the map onto the point, close enough for results. */
    private static void lookAt(LatLng point) {
        // Two separate camera moves are made: one to centre the map and one to set zoom 9. The
        // settle then lets the area fetch complete.
        map().moveCamera(CameraUpdateFactory.newLatLng(point));
        map().moveCamera(CameraUpdateFactory.zoomTo(9));
        FSHost.settle();
    }

    /** The action bar's filter button: opens the filter, or closes it and applies it. */
    private static void toggleFilter() {
        FSHost.top().getActionBar().getCustomView().performClick();
        FSHost.settle();
        // Advancing the main looper's clock by 100ms runs work that was posted with a delay, and
        // the second settle handles anything that work starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        FSHost.settle();
    }

    private static List<Marker> pins(String title) {
        List<Marker> found = new ArrayList<Marker>();
        for (Marker pin : map().getMarkers()) if (pin.getTitle().contains(title)) found.add(pin);
        return found;
    }

    private static Marker pin(String title) {
        List<Marker> found = pins(title);
        // Exactly one pin may match, so both a missing pin and a duplicate pin fail the test.
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static String exactLocations() {
        // The count can only be read while the main screen is on top.
        assertEquals(FSMainActivity.class, FSHost.top().getClass());
        return ((TextView) FSHost.top().findViewById(R.id.waterbody_map_exact_locations_count)).getText().toString();
    }
}
