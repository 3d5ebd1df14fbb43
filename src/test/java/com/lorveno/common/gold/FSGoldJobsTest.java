/*
 * Drives FSGoldActivity, reached either by a chain of taps or by a gold on-ramp link, and checks
 * its product buttons and what a purchase leads to. FSHost.start binds UnpaidBillingService to the
 * billing intent, so a purchase ends in an error toast. The user then stays without gold, both in
 * FSAuthController and in the server's capabilities. products() joins the button titles into one
 * string, so that the offer can be compared, including whether the free trial is shown.
 */
package com.lorveno.common.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSGoldActivity;
import com.lorveno.common.activities.FSMainActivity;
import com.lorveno.common.activities.FSShareActivity;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.host.FSHost;
import com.lorveno.common.host.FSHostRunner;
import com.lorveno.common.host.FSSignIn;
import com.lorveno.common.utilities.FSUrlHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

/**
 * The gold screen and its purchase, against the billing stand-in that answers unpaid.
 */
@RunWith(FSHostRunner.class)
public class FSGoldJobsTest {

    /**
     * Field initializers run in declaration order for each test instance: the server first, then
     * an email, then the account made with it.
     */
    private final ReplacementServer mServer = ReplacementServer.running();
    private final String mEmail = FSSignIn.newEmail();
    private final int mMe = FSSignIn.newUser(mEmail);

    @Test
    public void goldScreenFromAGoldCheckBuysNothing() throws Exception {
        // The feed, then the action bar's emblem, then the messages button lead to the gold
        // screen.
        FSSignIn.signIn(mEmail, FSSignIn.PASSWORD).findViewById(R.id.img_feed).performClick();
        FSHost.settle().getActionBar().getCustomView().findViewById(R.id.abe_fs_emblem).performClick();
        FSHost.settle().findViewById(R.id.btn_messages).performClick();
        Activity gold = FSHost.settle();
        assertEquals(FSGoldActivity.class, gold.getClass());
        assertTrue(FSHost.screen().contains(FSAuthController.getInstance().getUser().getName()));
        assertEquals("Start Free Trial|Gold, one month|Gold, one year", products(gold));

        // Index 1 is the monthly product; buying it leaves the app on the gold screen with an
        // error toast.
        product(gold, 1).performClick();
        assertEquals(gold, FSHost.settle());
        assertEquals("An unknown IAP error occurred.  Error 3", ShadowToast.getTextOfLatestToast());
        assertFalse(FSAuthController.getInstance().isGold());
        // The server also records no capability for the account.
        assertEquals(0, new JSONObject(mServer.actAs(mMe, "GET", "/users/" + mMe)).getJSONArray("capabilities").length());

        // Index 0 is the free trial, which leads to the share screen instead of a purchase.
        product(gold, 0).performClick();
        assertEquals(FSShareActivity.class, FSHost.settle().getClass());
    }

    @Test
    public void goldOnRampLinkOpensTheScreenForTheSignedInUserWithoutTrialForGold() {
        mServer.grantGold(mMe);
        Activity gold = openGoldLink();
        assertTrue(FSHost.screen().contains(FSAuthController.getInstance().getUser().getName()));
        // An account that already has gold is offered no free trial.
        assertEquals("Gold, one month|Gold, one year", products(gold));
    }

    @Test
    public void aPurchaseReportedBackIsStillRefusedByTheServer() throws Exception {
        Activity gold = openGoldLink();
        // Purchase data as the billing result's extra carries it; purchaseTime is put as a string.
        String purchase = new JSONObject().put("productId", "gold_monthly").put("purchaseToken", "token-1")
                .put("purchaseTime", "" + System.currentTimeMillis()).toString();
        // Hands the gold screen a successful activity result carrying that data, as though the
        // purchase had gone through.
        shadowOf(gold).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", purchase));
        assertEquals(gold, FSHost.settle());
        // The server refuses it, so the screen stays, shows the server error, and the user gets no
        // gold.
        assertEquals("There was an error contacting the server.", ShadowToast.getTextOfLatestToast());
        assertFalse(FSAuthController.getInstance().isGold());
    }

    /** Signs in and opens the gold screen by its link, as a notification's link reaches the app. */
    private Activity openGoldLink() {
        Activity main = FSSignIn.signIn(mEmail, FSSignIn.PASSWORD);
        String link = FSUrlHandler.createUrl(FSUrlHandler.GOLD_ON_RAMP, null).toString();
        // The link reaches FSMainActivity as an ACTION_URL intent; settle() launches it, and it
        // opens the gold screen.
        main.startActivity(new Intent(main, FSMainActivity.class).setAction(FSMainActivity.ACTION_URL).putExtra(FSMainActivity.ACTION_URL, link));
        Activity gold = FSHost.settle();
        assertEquals(FSGoldActivity.class, gold.getClass());
        return gold;
    }

    private static Button product(Activity gold, int index) {
        return (Button) ((ViewGroup) gold.findViewById(R.id.products_container)).getChildAt(index);
    }

    /** The buttons' titles, without the products' descriptions. */
    private static String products(Activity gold) {
        ViewGroup container = (ViewGroup) gold.findViewById(R.id.products_container);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < container.getChildCount(); i++) {
            // Keeps each title up to " Exact" and joins them with '|', for example "Gold, one
            // month|Gold, one year" when there is no trial.
            out.append(i > 0 ? "|" : "").append(product(gold, i).getText().toString().split(" Exact")[0]);
        }
        return out.toString();
    }
}
