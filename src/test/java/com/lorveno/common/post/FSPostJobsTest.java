/*
 * Robolectric tests that make posts through the app's own screens and then read back what the
 * replacement server stored. Each test starts from a freshly signed-in user. It drives screens
 * with FSHost clicks, menu taps and settle calls. It checks the toast, the screen that ends on
 * top, and the post's JSON fields from myPosts or newestPost. postTab and enter bundle the steps
 * that recur: choosing a post type from the post tab's dialog, and filling in a text entry.
 * FSShutterCamera supplies the camera's picture through the jpeg callback.
 */
package com.lorveno.common.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.AbsListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.lorveno.common.R;
import com.lorveno.common.activities.FSBlertCreateEdit2_3Activity;
import com.lorveno.common.activities.FSBlertDetailActivity;
import com.lorveno.common.activities.FSMainActivity;
import com.lorveno.common.fragments.FSBlertMainFragment;
import com.lorveno.common.host.FSHost;
import com.lorveno.common.host.FSHostRunner;
import com.lorveno.common.host.FSSignIn;
import com.lorveno.common.objects.FSObject_Blert;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import server.ReplacementServer;

/**
 * Post a catch photo, a text question, a location tip, an image shared from another app,
 * and edit a post, each from the app's start against the replacement server; and the checks that
 * hold a submit back.
 */
@RunWith(FSHostRunner.class)
@Config(shadows = FSPostJobsTest.FSShutterCamera.class)
public class FSPostJobsTest {

    /** The device's back camera: the shutter hands over a JPEG of the picture size, as a camera does. */
    @Implements(Camera.class)
    public static class FSShutterCamera extends ShadowCamera {
        /**
         * Robolectric injects the Camera object that this shadow stands in for; its parameters
         * carry whatever picture size the app set.
         */
        @RealObject
        private Camera mCamera;

        /**
         * Only the jpeg callback is invoked; shutter and raw are accepted but never called.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The size is read at shutter time, so a picture size of 1600x1200 set by the app
            // yields a 1600x1200 JPEG.
            Camera.Size size = mCamera.getParameters().getPictureSize();
            // The callback runs synchronously, inside takePicture, before it returns.
            jpeg.onPictureTaken(jpeg(size.width, size.height), mCamera);
        }
    }

    /**
     * Server id of the user signed in by signIn; myPosts filters the server's search by it.
     */
    private int mMe;

    /**
     * Runs before every test, so each test starts with a new user and no posts of its own.
     */
    @Before
    public void signIn() {
        // Registers camera id 0 as a back-facing camera, so camera queries in the app find one.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // signInNewUser returns the id of the user it created.
        mMe = FSSignIn.signInNewUser();
    }

    /**
     * Builds real JPEG bytes for a blank bitmap of the given size; the pixels keep their initial
     * value, so only the dimensions matter to the tests.
     */
    static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Opens a text entry with its button, types the text and taps done. */
    static Activity enter(int button, String text) {
        ((TextView) FSHost.click(button).findViewById(R.id.blert_text_entry_text)).setText(text);
        // The text is set before done is tapped, so done commits it; the activity left on top
        // after done is returned.
        return FSHost.menu(R.id.ab_menu_done);
    }

    /** The main screen's post tab and one of its choices: 0 "Photo", 1 "Text / Question". */
    static Activity postTab(int choice) {
        // choice is an index into the items of the latest alert dialog, which this click is
        // expected to open.
        FSHost.click(R.id.img_post);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        // settle returns the activity on top once the choice has been handled.
        return FSHost.settle();
    }

    /** The posts of the signed-in user as the server holds them, newest first. */
    JSONArray myPosts() throws Exception {
        // The id is turned into a string for the user_ids query parameter, and the server's text
        // reply is parsed as a JSON array.
        return new JSONArray(ReplacementServer.running().actAs(mMe, "GET", "/blerts/search", "user_ids", "" + mMe));
    }

    /**
     * Throws JSONException when the user has no posts, because index 0 then does not exist.
     */
    JSONObject newestPost() throws Exception {
        return myPosts().getJSONObject(0);
    }

    @Test
    public void postACatchPhoto() throws Exception {
        // The camera button calls takePicture, which FSShutterCamera answers at once with a JPEG.
        postTab(0).findViewById(R.id.activity_camera_button_camera).performClick();
        FSHost.settle();
        Activity create = FSHost.click(R.id.activity_camera_button_confirm);
        // Reads the cached image that the confirm step left for the create screen.
        Bitmap photo = BitmapFactory.decodeFile(new File(create.getCacheDir(), "Android_Post_Image_Temp").getPath());
        // Whatever the shutter's picture size, the image saved for posting must be square.
        assertEquals(photo.getWidth(), photo.getHeight());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(46.1);
        here.setLongitude(-93.7);
        shadowOf((LocationManager) create.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        FSHost.settle();
        FSHost.click(R.id.blert_create_btn_selected_specie);
        FSHost.tapRow(0);
        FSHost.click(R.id.blert_create_btn_selected_body_of_water);
        FSHost.tapRow(0);
        FSHost.tapRow(1); // row 0 is "Not Listed"
        enter(R.id.blert_create_btn_selected_bait, "Jig and minnow");
        enter(R.id.blert_create_btn_selected_description, "Evening bite on the flats");
        FSHost.click(R.id.blert_create_btn_selected_map_private);
        Activity map = FSHost.click(R.id.blert_create_btn_selected_map);
        // The pin screen holds a fragment tagged map_view, whose child fragment tagged
        // map_fragment is the SupportMapFragment; its GoogleMap can be inspected and clicked.
        Fragment pin = ((FragmentActivity) map).getSupportFragmentManager().findFragmentByTag("map_view");
        GoogleMap google = ((SupportMapFragment) pin.getChildFragmentManager().findFragmentByTag("map_fragment")).getMap();
        assertEquals(46.1, google.getMarkers().get(0).getPosition().latitude, 1e-9);
        // Clicking the map moves the pin, so the saved 46.2, -93.6 differs from the GPS fix: the
        // pin is posted, not the fix.
        google.clickMap(new LatLng(46.2, -93.6));
        FSHost.menu(R.id.ab_menu_done);
        String details = FSHost.screen();
        // The whole screen text is the assertion message, so a failure prints what was shown.
        assertTrue(details, details.contains("Mille Lacs Lake") && details.contains("Walleye") && details.contains("Jig and minnow"));
        // Submitting a new post returns to the main screen.
        Activity main = FSHost.menu(R.id.ab_menu_submit);

        assertEquals(FSMainActivity.class, main.getClass());
        assertEquals("Post created", ShadowToast.getTextOfLatestToast());
        JSONObject post = newestPost();
        assertEquals("catch", post.getString("type"));
        assertEquals("Evening bite on the flats", post.getString("body"));
        assertEquals("Jig and minnow", post.getString("secondary_text"));
        assertEquals(1, post.getJSONObject("specie").getInt("id"));
        assertEquals(11, post.getJSONObject("locale").getInt("id"));
        assertEquals(1, post.getJSONArray("photos").length());
        assertEquals(false, post.getBoolean("location_public"));
        assertEquals(46.2, post.getDouble("latitude"), 1e-9);
        assertEquals(-93.6, post.getDouble("longitude"), 1e-9);

        // The Recent channel lists the new post first; its id must match the one the server
        // assigned.
        main.getActionBar().setSelectedNavigationItem(1); // the "Recent" channel
        FSHost.settle();
        assertEquals(post.getInt("id"), shownBlerts(main).get(0).getId());
    }

    /**
     * Returns the blerts of the first visible FSBlertMainFragment, or null when none is visible; a
     * null makes the caller's get(0) throw NullPointerException.
     */
    static List<FSObject_Blert> shownBlerts(Activity main) {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof FSBlertMainFragment && f.isVisible()) return ((FSBlertMainFragment) f).getBlerts();
        }
        return null;
    }

    @Test
    public void askATextQuestion() throws Exception {
        // Choice 1 opens the text post form without the camera step.
        postTab(1);
        enter(R.id.blert_create_text_btn_selected_title, "Best spoon for pike?");
        enter(R.id.blert_create_text_btn_selected_description, "Fishing weedlines in June");
        Activity main = FSHost.menu(R.id.ab_menu_submit);

        assertEquals(FSMainActivity.class, main.getClass());
        JSONObject post = newestPost();
        assertEquals("non catch", post.getString("type"));
        // The title is stored as secondary_text and the description as body.
        assertEquals("Best spoon for pike?", post.getString("secondary_text"));
        assertEquals("Fishing weedlines in June", post.getString("body"));
        // A text post still carries one photo entry on the server.
        assertEquals(1, post.getJSONArray("photos").length());
    }

    @Test
    public void leaveATipAtAWaterbody() throws Exception {
        ReplacementServer.running().createBlert(FSSignIn.newUser(FSSignIn.newEmail()), "catch", "Perch at the reef", 12, 5);
        // The main screen of the user that signIn signed in.
        Activity main = FSHost.top();
        main.getActionBar().setSelectedNavigationItem(1); // the "Recent" channel
        FSHost.settle();
        ((AbsListView) main.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        FSHost.settle();
        FSHost.click(R.id.btn_bottom_location); // the detail's waterbody opens its profile
        // The profile's leave-tip button opens the same create/edit activity that posts use.
        assertEquals(FSBlertCreateEdit2_3Activity.class, FSHost.click(R.id.locale_profile_leave_tip_button).getClass());
        // The form names the waterbody whose profile it came from, and the tip is saved with that
        // locale id, 12.
        assertTrue(FSHost.screen().contains("Lake Minnetonka"));
        enter(R.id.blert_create_text_btn_selected_title, "Launch at the north ramp");
        enter(R.id.blert_create_text_btn_selected_description, "Weeds thin out past the point");
        FSHost.menu(R.id.ab_menu_submit);

        assertEquals("Post created", ShadowToast.getTextOfLatestToast());
        JSONObject tip = newestPost();
        assertEquals("location tip", tip.getString("type"));
        assertEquals(12, tip.getJSONObject("locale").getInt("id"));
        assertEquals("Launch at the north ramp", tip.getString("secondary_text"));
        assertEquals("Weeds thin out past the point", tip.getString("body"));
    }

    @Test
    public void shareAnImageFromAnotherApp() throws Exception {
        // Each open of this content Uri returns a new stream of a 1600x1200 JPEG, because the
        // supplier builds one on every call.
        Uri shared = Uri.parse("content://another.gallery/images/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(shared,
                () -> new ByteArrayInputStream(jpeg(1600, 1200)));
        // ACTION_SEND with an image type, as a share from another app; FLAG_ACTIVITY_NEW_TASK is
        // required when an activity is started from the application context rather than an
        // Activity.
        RuntimeEnvironment.getApplication().startActivity(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, shared).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // The share skips the post tab and lands directly on the create screen.
        assertEquals(FSBlertCreateEdit2_3Activity.class, FSHost.settle().getClass());
        // Confirming accepts the shared image as the post's photo.
        FSHost.click(R.id.activity_camera_button_confirm);
        enter(R.id.blert_create_btn_selected_description, "Shared from the gallery");
        FSHost.menu(R.id.ab_menu_submit);

        assertEquals("Post created", ShadowToast.getTextOfLatestToast());
        JSONObject post = newestPost();
        assertEquals("Shared from the gallery", post.getString("body"));
        // A post made from a shared image is stored as a catch.
        assertEquals("catch", post.getString("type"));
        assertEquals(1, post.getJSONArray("photos").length());
    }

    /** Own blerts open in the editor from their detail's Edit item; another user's detail has no Edit. */
    @Test
    public void editACatchAndATip() throws Exception {
        // All three posts share locale 11; the last one belongs to another user, so its detail
        // must offer no Edit item.
        ReplacementServer server = ReplacementServer.running();
        int catchId = server.createBlert(mMe, "catch", "Two walleye", 11, 1);
        int tipId = server.createBlert(mMe, "location tip", "Ramp is open", 11, 0);
        int othersId = server.createBlert(FSSignIn.newUser(FSSignIn.newEmail()), "catch", "Not mine", 11, 1);
        FSHost.openBlertFromRecent(othersId);
        // findItem returns null because the options menu of another user's detail has no Edit
        // item.
        assertEquals(null, shadowOf(FSHost.top()).getOptionsMenu().findItem(R.id.ab_menu_edit));
        // Going back returns to the list, so the next openBlertFromRecent starts from there.
        FSHost.top().onBackPressed();
        FSHost.settle();

        FSHost.openBlertFromRecent(catchId);
        assertEquals(FSBlertCreateEdit2_3Activity.class, FSHost.menu(R.id.ab_menu_edit).getClass());
        enter(R.id.blert_create_btn_selected_description, "Three walleye");
        FSHost.click(R.id.blert_create_btn_selected_specie);
        FSHost.tapRow(2);
        // Moves to a later whole second before submitting, as tapInReelEditor does for the reel
        // editor, because the server's dates count whole seconds.
        FSHost.nextSecond();
        // Submitting an edit returns to the post's detail, not to the main screen.
        assertEquals(FSBlertDetailActivity.class, FSHost.menu(R.id.ab_menu_submit).getClass());
        assertEquals("Post updated", ShadowToast.getTextOfLatestToast());
        FSHost.assertShows("Three walleye", "Northern Pike");
        JSONObject edited = new JSONObject(server.blert(catchId));
        assertEquals("Three walleye", edited.getString("body"));
        assertEquals(3, edited.getJSONObject("specie").getInt("id"));
        // The locale was not touched, so it stays 11, and the single photo is kept as well.
        assertEquals(11, edited.getJSONObject("locale").getInt("id"));
        assertEquals(1, edited.getJSONArray("photos").length());

        // The tip is reached through the waterbody's tips grid; its first cell is opened and
        // edited.
        FSHost.click(R.id.btn_bottom_location); // the waterbody's profile, then its tips
        FSHost.click(R.id.locale_profile_tips_button);
        ((AbsListView) FSHost.top().findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        FSHost.settle();
        FSHost.menu(R.id.ab_menu_edit);
        enter(R.id.blert_create_text_btn_selected_description, "Ramp closed for repairs");
        // Again a later whole second, so this change is dated after the previous update.
        FSHost.nextSecond();
        FSHost.menu(R.id.ab_menu_submit);
        assertEquals("Post updated", ShadowToast.getTextOfLatestToast());
        FSHost.assertShows("Ramp closed for repairs");
        JSONObject tip = new JSONObject(server.blert(tipId));
        assertEquals("Ramp closed for repairs", tip.getString("body"));
        assertEquals("location tip", tip.getString("type"));
    }

    @Test
    public void aSubmitWaitsForThePhotoPickedFromTheAlbum() throws Exception {
        // A 1200x1600 portrait JPEG written to app storage, to be handed back as the album's pick.
        File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "album.jpg");
        Files.write(picked.toPath(), jpeg(1200, 1600));
        Activity create = postTab(0);
        create.findViewById(R.id.activity_camera_button_album).performClick();
        FSHost.settle();
        // The last intent sent out of the app must be the album picker; its result is delivered
        // back to the create screen with the file's Uri.
        Intent pick = FSHost.outsideIntents().get(FSHost.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        FSHost.settle();
        create.findViewById(R.id.activity_camera_button_confirm).performClick();
        // Only the main looper is idled, not settled, so the photo upload is still running when
        // submit is pressed.
        shadowOf(Looper.getMainLooper()).idle(); // the details show while the upload is still on its way
        // The shadow's clickMenuItem presses submit on this exact activity, without FSHost's
        // settling.
        shadowOf(create).clickMenuItem(R.id.ab_menu_submit);

        // The submit is refused with this toast instead of posting without the photo.
        assertEquals("A photo upload operation is still in progress. Please try again in a few seconds...", ShadowToast.getTextOfLatestToast());
        // Once everything settles, the create screen is still on top and nothing has reached the
        // server.
        assertEquals(create, FSHost.settle());
        assertEquals(0, myPosts().length());
        // The upload has finished by now, so the same submit succeeds and the post carries one
        // photo.
        FSHost.menu(R.id.ab_menu_submit);
        assertEquals("Post created", ShadowToast.getTextOfLatestToast());
        assertEquals(1, newestPost().getJSONArray("photos").length());
    }

    @Test
    public void anEmptyQuestionIsRefusedWithTheServersMessage() throws Exception {
        Activity create = postTab(1);
        // Submitting an empty question keeps the create screen on top.
        assertEquals(create, FSHost.menu(R.id.ab_menu_submit));

        // The toast shows the server's status code and its message for an empty post.
        assertEquals("Error 422: Invalid - The blert is empty.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, myPosts().length());
    }
}
