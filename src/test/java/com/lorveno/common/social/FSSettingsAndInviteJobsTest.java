/*
 * Drives the signed-in settings screen and checks what each row does, the three choices of the
 * share-the-app dialog, and the invite screen's contact list and submit. Each test signs in a new
 * user and opens settings. FSHost.settle runs pending work and returns the activity on top, and
 * FSHost.outsideIntents records intents meant for other apps. The contacts picker is played by
 * answering its last request with a data URI whose id indexes the Contacts rows. The server's
 * recorded shares then confirm what was sent.
 */
package com.lorveno.common.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSMainActivity;
import com.lorveno.common.activities.FSShareActivity;
import com.lorveno.common.host.FSHost;
import com.lorveno.common.host.FSSignIn;
import com.lorveno.common.host.FSHostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import server.ReplacementServer;

/**
 * The settings list, sharing the app, and inviting friends by SMS or email.
 */
@RunWith(FSHostRunner.class)
public class FSSettingsAndInviteJobsTest {

    /**
     * Each test instance gets a new account; mMe is the number newUser returns for it, and it
     * appears after "by" in the server's share records.
     */
    private final String mEmail = FSSignIn.newEmail();
    private final int mMe = FSSignIn.newUser(mEmail);

    @Before
    public void contacts() {
        // Registers Contacts under the contacts authority so that queries for the picked data URIs
        // reach its fixed rows.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void settingsRowsDoWhatTheySay() {
        Activity main = openSettings();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        StringBuilder did = new StringBuilder();
        for (int row = 0; row < list.getAdapter().getCount(); row++) did.append(row).append(' ').append(tapRow(main, list, row)).append('\n');
        // Rows 0, 4 and 10 give "-" because a tap on them opens nothing, sends nothing and shows
        // no toast or dialog; row 7 is the invite row that invite() taps.
        assertEquals("0 -\n1 FSAuthEditAccountActivity false\n2 FSAuthEditAccountActivity true\n3 FSUserSearchActivity false\n4 -\n"
                + "5 android.intent.action.VIEW https://play.google.com/store/apps/details?id=com.lorveno.fishingscout\n"
                + "6 dialog\n7 FSShareActivity false\n8 toast\n9 android.intent.action.VIEW https://www.example.com/faq\n10 -\n"
                + "11 android.intent.action.VIEW https://www.example.com/about\n12 android.intent.action.SENDTO mailto:feedback@app.example\n"
                + "13 android.intent.action.VIEW https://www.example.com/terms\n14 android.intent.action.VIEW https://www.example.com/privacy\n", did.toString());

        // Sharing the app: the store address to the clipboard, by SMS where the device has telephony, by mail.
        assertEquals("dialog", tapRow(main, list, 6));
        // Item 0 puts the store address on the clipboard.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith("?id=com.lorveno.fishingscout"));
        // Without the telephony feature, the SMS choice only shows a toast and no intent goes out.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        tapRow(main, list, 6);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Sending via SMS is not supported on this device.", ShadowToast.getTextOfLatestToast());
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        tapRow(main, list, 6);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Settle before reading outsideIntents so that the send posted by the dialog choice has
        // run.
        FSHost.settle();
        assertTrue(lastOutside().getStringExtra("sms_body").endsWith("?id=com.lorveno.fishingscout"));
        tapRow(main, list, 6);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        FSHost.settle();
        assertEquals("mailto:", lastOutside().getDataString());

        // Signed out, the list below the sign-in wall is rebuilt with the signed-out rows.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.ab_menu_logout));
        // Logging out rebuilds the same ListView's adapter, so the old reference now shows 14 rows
        // with Sign In first.
        FSHost.settle();
        assertEquals(14, list.getAdapter().getCount());
        assertEquals("Sign In", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.region_txt_title)).getText().toString());
    }

    @Test
    public void inviteFriendsBySms() {
        // Choosing SMS (0) sends a pick request at once, which pick answers with contact 0.
        Activity share = invite(openSettings(), 0);
        pick(share, 0);
        // Position 1 is the row after the one picked contact; tapping it asks the picker again,
        // and the next pick answers that request.
        shadowOf(inviteList(share)).performItemClick(1);
        FSHost.settle();
        pick(share, 1);
        // Two contacts plus the row that reopens the picker.
        assertEquals(3, inviteList(share).getAdapter().getCount());
        share.onOptionsItemSelected(new RoboMenuItem(R.id.ab_menu_submit));
        assertEquals(FSMainActivity.class, FSHost.settle().getClass());
        assertEquals("Contacts were invited successfully!", ShadowToast.getTextOfLatestToast());
        // The numbers are joined by commas in the order they were picked.
        assertTrue(ReplacementServer.running().shares().contains("sms application by " + mMe + ": 5551234,5555678"));
    }

    @Test
    public void inviteByEmailKeepsOneOfEachAndNeedsAContact() {
        Activity main = openSettings();
        Activity share = invite(main, 1);
        assertEquals(Intent.ACTION_PICK, lastOutside().getAction());
        pick(share, 2);
        shadowOf(inviteList(share)).performItemClick(1);
        FSHost.settle();
        // Picking the same contact again adds nothing, so the list stays at one contact plus the
        // picker row.
        pick(share, 2);
        assertEquals(2, inviteList(share).getAdapter().getCount());
        // Tapping a contact row removes it from the list.
        shadowOf(inviteList(share)).performItemClick(0);
        assertEquals(1, inviteList(share).getAdapter().getCount());

        // Submitting with no contact left keeps the share screen on top and shows the server's 422
        // error.
        share.onOptionsItemSelected(new RoboMenuItem(R.id.ab_menu_submit));
        assertEquals(share, FSHost.settle());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error 422"));
        // With no contacts, row 0 is the one that reopens the picker.
        shadowOf(inviteList(share)).performItemClick(0);
        FSHost.settle();
        pick(share, 2);
        share.onOptionsItemSelected(new RoboMenuItem(R.id.ab_menu_submit));
        assertEquals(main, FSHost.settle());
        assertTrue(ReplacementServer.running().shares().contains("email application by " + mMe + ": cy@example.com"));

        // Cancel (2) closes the share screen and leaves main on top.
        invite(main, 2);
        assertEquals(main, FSHost.settle());
    }

    /**
     * Signs in, taps the profile image and chooses Settings from the menu. The settings list is
     * android.R.id.list in the returned activity.
     */
    private Activity openSettings() {
        Activity main = FSSignIn.signIn(mEmail, FSSignIn.PASSWORD);
        main.findViewById(R.id.img_profile).performClick();
        FSHost.settle();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.ab_menu_settings));
        FSHost.settle();
        return main;
    }

    /** Taps a settings row and tells what came of it: a screen (closed again), an intent for another app, a toast, a dialog. */
    private static String tapRow(Activity main, ListView list, int row) {
        // The count and the resets mean only what this tap produces is reported.
        int outside = FSHost.outsideIntents().size();
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        shadowOf(list).performItemClick(row);
        Activity top = FSHost.settle();
        // A new screen on top is reported with its class and passwordOnly extra, then closed so
        // that main is on top for the next row.
        if (top != main) {
            String screen = top.getClass().getSimpleName() + " " + top.getIntent().getBooleanExtra("passwordOnly", false);
            top.finish();
            FSHost.settle();
            return screen;
        }
        // The checks run in order: an intent for another app wins over a toast, and a toast wins
        // over a dialog.
        if (FSHost.outsideIntents().size() > outside) return lastOutside().getAction() + " " + lastOutside().getDataString();
        if (ShadowToast.getTextOfLatestToast() != null) return "toast";
        return ShadowAlertDialog.getLatestAlertDialog() != null ? "dialog" : "-";
    }

    /** Opens the invite screen from the settings and answers its "Share by" dialog (0 SMS, 1 email, 2 cancel). */
    private static Activity invite(Activity main, int by) {
        shadowOf((ListView) main.findViewById(android.R.id.list)).performItemClick(7);
        Activity share = FSHost.settle();
        assertEquals(FSShareActivity.class, share.getClass());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(by);
        FSHost.settle();
        return share;
    }

    private static ListView inviteList(Activity share) {
        return (ListView) share.findViewById(R.id.list_view);
    }

    private static Intent lastOutside() {
        ArrayList<Intent> outside = FSHost.outsideIntents();
        // Throws IndexOutOfBoundsException if nothing has gone out yet.
        return outside.get(outside.size() - 1);
    }

    /** The contacts picker (another app) answers the last pick request with one of Contacts' rows. */
    private static void pick(Activity share, int contact) {
        // receiveResult ties the result to the request intent, so the last outside intent must be
        // the picker's request.
        shadowOf(share).receiveResult(lastOutside(), Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, contact)));
        FSHost.settle();
    }

    /** The device's contacts, which the host gives through the content resolver: a data row's name and number or address. */
    public static class Contacts extends ContentProvider {
        /**
         * Index i answers data id i. The third row's second column holds an email address, which
         * is read through the number column.
         */
        private static final String[][] ROWS = { { "Ann Reel", "5551234" }, { "Bob Cast", "5555678" }, { "Cy Hook", "cy@example.com" } };

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { Phone.DISPLAY_NAME, Phone.NUMBER });
            // Projection and selection are ignored; an id outside 0 to 2 throws
            // ArrayIndexOutOfBoundsException.
            cursor.addRow(ROWS[(int) ContentUris.parseId(uri)]);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
