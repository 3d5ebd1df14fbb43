/*
 * Robolectric tests drive the sign-in, account-creation, account-editing and sign-out screens
 * through clicks and typed text, starting from the app's first screen, then check the auth
 * controller singleton, its shared preferences, toasts and dialogs. Every step that may change
 * screens is followed by FSHost.settle, and the next step uses the activity it returns. The small
 * helpers read the controller's preferences file, set field text, fire options-menu items and
 * rebuild the profile list's bio row. Tests that need an account create one through FSSignIn
 * before starting the app or signing in.
 */
package com.lorveno.common.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSAuthActivity;
import com.lorveno.common.activities.FSAuthLoginActivity;
import com.lorveno.common.activities.FSMainActivity;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.host.FSHost;
import com.lorveno.common.host.FSHostRunner;
import com.lorveno.common.host.FSSignIn;
import com.lorveno.common.objects.FSObject_User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/**
 * Sign in, create an account, edit the account, change the password, sign out, each from
 * the app's start against the replacement server.
 */
@RunWith(FSHostRunner.class)
public class FSAuthJobsTest {

    /**
     * Opens the preferences file under the controller's own name, so the assertions read exactly
     * what sign-in, password change and sign-out stored.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(FSAuthController.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Sets the text straight on the view, skipping any typing events; the id must belong to a
     * TextView in this activity or the cast or call throws.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The profile's bio, the list's second row, as scrolling to it shows it. */
    private static View bioRow(Activity main) {
        // Searches the whole window for the list, so the helper works whichever tab the profile
        // screen has open.
        ListView list = FSHost.findList(main.getWindow().getDecorView());
        // Asks the adapter for position 1 with no recycled view, so a fresh row is built from the
        // current data; that is why the edit test calls this again after submitting instead of
        // reusing an older row.
        return list.getAdapter().getView(1, null, list);
    }

    private static Activity menu(Activity activity, int id) {
        // Delivers the item as if tapped in the action bar, so the menu never has to be inflated
        // or shown.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        // Settling afterwards makes the returned activity the one on top once any screen change
        // has run.
        return FSHost.settle();
    }

    @Test
    public void signInWithTheKeyboardAndAgainOnANewStart() {
        String email = FSSignIn.newEmail();
        // The account must exist before the app starts, so the sign-in screen has something to
        // match.
        int id = FSSignIn.newUser(email);
        FSHost.start().findViewById(R.id.auth_btn_sign_in).performClick();
        Activity login = FSHost.settle();
        type(login, R.id.auth_login_email, email);
        type(login, R.id.auth_login_password, FSSignIn.PASSWORD);
        ((TextView) login.findViewById(R.id.auth_login_password)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        Activity main = FSHost.settle();

        assertEquals(FSMainActivity.class, main.getClass());
        assertEquals(id, FSAuthController.getInstance().getUserId());
        assertEquals(email, prefs().getString("email", null));
        // The token is kept so that, after the restart, a different value shows that a new
        // background sign-in happened rather than the old session being reused.
        String token = FSAuthController.getInstance().getToken();

        // a new start signs in again in the background, without the sign-in wall
        Activity again = FSHost.restart();
        assertEquals(FSMainActivity.class, again.getClass());
        assertEquals(id, FSAuthController.getInstance().getUser().getId());
        assertNotEquals(token, FSAuthController.getInstance().getToken());
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndStays() {
        String email = FSSignIn.newEmail();
        FSSignIn.newUser(email);
        Activity top = FSSignIn.signIn(email, "not-the-password");

        assertEquals(FSAuthLoginActivity.class, top.getClass());
        // The toast combines the HTTP status, a short title and the server's own message.
        assertEquals("Error 401: Sign in failed - The email or password is not right.", ShadowToast.getTextOfLatestToast());
        // An enabled field shows the form was unlocked again after the failed request.
        assertTrue(top.findViewById(R.id.auth_login_email).isEnabled());
        assertFalse(FSAuthController.getInstance().isAuthenticated());
        // Reading with a default of false also passes when the key was never written.
        assertFalse(prefs().getBoolean("hasStoredAuth", false));
    }

    @Test
    public void signOutFromTheProfileTabsMenu() {
        FSSignIn.signInNewUser();
        Activity main = FSHost.top();
        main.findViewById(R.id.img_profile).performClick();
        FSHost.settle();
        // The settings menu is opened before logout so the test follows the same path a user
        // takes.
        menu(main, R.id.ab_menu_settings);
        Activity top = menu(main, R.id.ab_menu_logout);

        assertEquals(FSAuthActivity.class, top.getClass());
        assertFalse(FSAuthController.getInstance().isAuthenticated());
        // contains, not getBoolean, because sign-out must remove these keys rather than just set
        // them to false.
        assertFalse(prefs().contains("hasStoredAuth"));
        assertFalse(prefs().contains("password"));
    }

    /** A photo in the gallery, as a file the picker hands back. */
    private static Uri galleryPhoto() throws Exception {
        // A 640 by 480 bitmap filled with one colour stands in for the photo; only its bytes
        // matter later.
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(40, 120, 90));
        // The nano-time suffix gives each call its own file in the external cache, so a second
        // pick never overwrites the first.
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "gallery-" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90 produces the file content the picker's answer points to.
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** On the camera screen: the album button, the gallery's answer, the crop screen, then confirm. */
    private static Activity pickFromAlbum(Activity screen) throws Exception {
        screen.findViewById(R.id.activity_camera_button_album).performClick();
        FSHost.settle();
        // The newest outside intent is the one the album button just fired.
        Intent pick = FSHost.outsideIntents().get(FSHost.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery's answer reaches the camera screen as a result carrying the photo's file
        // Uri.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryPhoto()));
        FSHost.settle();
        screen.findViewById(R.id.activity_camera_button_confirm).performClick();
        return FSHost.settle();
    }

    @Test
    public void createAnAccountWithARegionAndAnAvatar() throws Exception {
        FSHost.start().findViewById(R.id.auth_btn_create_account).performClick();
        Activity create = FSHost.settle();
        String email = FSSignIn.newEmail();
        String name = "newangler" + System.nanoTime();
        type(create, R.id.auth_create_email, email);
        type(create, R.id.auth_create_username, name);
        type(create, R.id.auth_create_password, "s3cret");
        type(create, R.id.auth_create_confirm_password, "s3cret");
        create.findViewById(R.id.auth_create_region).performClick();
        FSHost.settle();
        // The reference from the first recreation is dropped; only the second one is the live
        // screen.
        FSHost.recreateTop(); // the phone turns twice while the region list shows
        create = FSHost.recreateTop();
        // The first region row is picked, and its name is read back from the form so the user's
        // region can be checked after sign-up.
        FSHost.tapRow(0);
        String region = ((TextView) create.findViewById(R.id.auth_create_selected_region)).getText().toString();
        create.findViewById(R.id.auth_create_select_image).performClick();
        FSHost.settle();
        // The host has no usable camera: a retake after an album photo shows the album button again.
        create.findViewById(R.id.activity_camera_button_album).performClick();
        FSHost.settle();
        // The same gallery round trip as pickFromAlbum, repeated here so a retake can follow
        // before confirming.
        shadowOf(create).receiveResult(FSHost.outsideIntents().get(FSHost.outsideIntents().size() - 1), Activity.RESULT_OK, new Intent().setData(galleryPhoto()));
        FSHost.settle();
        create.findViewById(R.id.activity_camera_button_retake).performClick();
        FSHost.settle();
        assertEquals(View.VISIBLE, create.findViewById(R.id.activity_camera_button_album).getVisibility());
        pickFromAlbum(create);
        // The email survives both recreations and the camera round trip.
        assertEquals(email, ((TextView) create.findViewById(R.id.auth_create_email)).getText().toString());
        Activity main = menu(create, R.id.ab_menu_submit);

        assertEquals(FSMainActivity.class, main.getClass());
        FSObject_User user = FSAuthController.getInstance().getUser();
        assertEquals(name, user.getName());
        assertEquals(region, user.getRegion().getName());
        // The bytes the app wrote to its upload file in the cache are compared with the bytes
        // served at the avatar's URL, which proves the server stored the upload unchanged.
        byte[] sent = Files.readAllBytes(new File(create.getCacheDir(), "Android_Post_Image_Temp").toPath());
        try (InputStream in = new URL(user.getAvatar().getUrl()).openStream()) {
            assertArrayEquals(sent, in.readAllBytes());
        }
    }

    @Test
    public void createAccountChecksStopIt() {
        String taken = FSSignIn.newEmail();
        FSSignIn.newUser(taken);
        FSHost.start().findViewById(R.id.auth_btn_create_account).performClick();
        Activity create = FSHost.settle();
        type(create, R.id.auth_create_email, taken);
        type(create, R.id.auth_create_username, "other" + System.nanoTime());
        type(create, R.id.auth_create_password, "s3cret");
        type(create, R.id.auth_create_confirm_password, "s3cret");
        ((TextView) create.findViewById(R.id.auth_create_confirm_password)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        FSHost.settle();
        // A missing region is caught on the device with a dialog, before any request with the
        // taken email is sent.
        assertEquals("You must select a home region.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        create.findViewById(R.id.auth_create_region).performClick();
        FSHost.settle();
        FSHost.tapRow(0);
        Activity top = menu(create, R.id.ab_menu_submit);
        // The 422 leaves the create screen on top and unlocks its fields again.
        assertEquals(create, top);
        assertEquals("Error 422: Invalid - Email has already been taken.", ShadowToast.getTextOfLatestToast());
        assertTrue(create.findViewById(R.id.auth_create_email).isEnabled());
        assertFalse(FSAuthController.getInstance().isAuthenticated());
    }

    @Test
    public void editTheAccountFromTheProfilesBio() {
        FSSignIn.signInNewUser();
        Activity main = FSHost.top();
        main.findViewById(R.id.img_profile).performClick();
        FSHost.settle();
        main.findViewById(R.id.user_profile_tab_bio_button).performClick();
        FSHost.settle();
        // The edit button lives inside the bio row, so the row is built first and the click is
        // made on it.
        bioRow(main).findViewById(R.id.user_profile_bio_edit_bio_button).performClick();
        Activity edit = FSHost.settle();
        type(edit, R.id.auth_update_full_name, "Walter Pike");
        type(edit, R.id.auth_update_about_yourself, "Fly fishing at dawn");
        Activity top = menu(edit, R.id.ab_menu_submit);

        assertEquals(main, top);
        assertEquals("Walter Pike", FSAuthController.getInstance().getUser().getFullname());
        // Rows rebuilt after returning must show the saved values, not the values from before the
        // edit.
        TextView name = bioRow(main).findViewById(R.id.user_profile_bio_name_text);
        TextView about = bioRow(main).findViewById(R.id.user_profile_bio_details_text);
        assertEquals("Walter Pike", name.getText().toString());
        assertEquals("Fly fishing at dawn", about.getText().toString());
    }

    /** Opens the account editor from the profile's settings and submits a new password with a wrong current one. */
    private static Activity changeThePasswordWithAWrongCurrentOne(Activity main) {
        main.findViewById(R.id.img_profile).performClick();
        FSHost.settle();
        menu(main, R.id.ab_menu_settings);
        // The settings list's third row opens the account editor, and tapRow returns that editor.
        Activity edit = FSHost.tapRow(2);
        type(edit, R.id.auth_update_current_password, "wrong");
        type(edit, R.id.auth_update_password, "new-s3cret");
        type(edit, R.id.auth_update_confirm_password, "new-s3cret");
        // The submit result is ignored; callers check the screen, the toast and the preferences
        // themselves.
        menu(edit, R.id.ab_menu_submit);
        return edit;
    }

    @Test
    public void changeThePasswordFromTheSettings() {
        String email = FSSignIn.newEmail();
        FSSignIn.newUser(email);
        Activity main = FSSignIn.signIn(email, FSSignIn.PASSWORD);
        Activity edit = changeThePasswordWithAWrongCurrentOne(main);
        // The full-name field is hidden in this editor, which is the password-only form.
        assertEquals(View.GONE, edit.findViewById(R.id.auth_update_full_name).getVisibility());
        assertEquals(edit, FSHost.top());
        assertEquals("Error 422: Invalid - The current password is not right.", ShadowToast.getTextOfLatestToast());

        type(edit, R.id.auth_update_current_password, FSSignIn.PASSWORD);
        // With the right current password, submitting returns to the main screen.
        assertEquals(main, menu(edit, R.id.ab_menu_submit));
        // After a successful change, the stored password is the new one.
        assertEquals("new-s3cret", prefs().getString("password", null));
        menu(main, R.id.ab_menu_logout);
        // Signing in with the new password after logout confirms the server accepted the change.
        assertEquals(FSMainActivity.class, FSSignIn.signIn(email, "new-s3cret").getClass());
    }

    @Test
    public void aRefusedPasswordChangeStillSignsInOnTheNextStart() {
        String email = FSSignIn.newEmail();
        FSSignIn.newUser(email);
        Activity main = FSSignIn.signIn(email, FSSignIn.PASSWORD);
        // The refused change must leave a sign-in with the original password working.
        changeThePasswordWithAWrongCurrentOne(main);
        menu(main, R.id.ab_menu_logout);
        FSSignIn.signIn(email, FSSignIn.PASSWORD);
        String token = FSAuthController.getInstance().getToken();

        FSHost.restart();
        // A new token after the restart shows that the background sign-in still succeeded after
        // the refused change.
        assertNotEquals(token, FSAuthController.getInstance().getToken());
    }
}
