package com.lorveno.common.host;

import android.app.Activity;
import android.widget.TextView;

import com.lorveno.common.R;

import org.robolectric.fakes.RoboMenuItem;

import java.util.concurrent.atomic.AtomicInteger;

import server.ReplacementServer;

/**
 * Signs a test user in as a user does: from the app's start through the sign-in wall, the sign-in
 * screen and its action-bar submit. Accounts are seeded on the replacement server with unique names.
 */
public final class FSSignIn {

    public static final String PASSWORD = "catch-and-release";

    private static final AtomicInteger sCount = new AtomicInteger();
    /**
     * This is static and set only by newUser(), so it holds that method's latest call.
     * newUser(email) leaves it unchanged.
     */
    private static String sLastName;

    private FSSignIn() {
    }

    /** An email no account has yet in this run. */
    public static String newEmail() {
        return "angler" + System.nanoTime() + "x" + sCount.incrementAndGet() + "@example.com";
    }

    /** Seeds an account with this email, a name made from it and PASSWORD; returns its id. */
    public static int newUser(String email) {
        // The name is the part before '@', e.g. "angler123x1".
        return ReplacementServer.running().createUser(email.substring(0, email.indexOf('@')), email, PASSWORD);
    }

    /** Seeds an account as newUser(email) does, with a new email; returns its id, and lastName() its name. */
    public static int newUser() {
        String email = newEmail();
        sLastName = email.substring(0, email.indexOf('@'));
        return newUser(email);
    }

    /** The name of the account newUser() seeded last. */
    public static String lastName() {
        return sLastName;
    }

    /** Seeds a new account, starts the app and signs it in; returns the account's id. */
    public static int signInNewUser() {
        String email = newEmail();
        int id = newUser(email);
        signIn(email, PASSWORD);
        return id;
    }

    /**
     * Starts the app, taps "Sign In" on the sign-in wall, fills email and password, submits from the
     * action bar and lets all settle; returns the activity on top (the main screen on success).
     */
    public static Activity signIn(String email, String password) {
        // start() resets the host, so every sign-in begins from a new launch.
        Activity wall = FSHost.start();
        wall.findViewById(R.id.auth_btn_sign_in).performClick();
        Activity login = FSHost.settle();
        ((TextView) login.findViewById(R.id.auth_login_email)).setText(email);
        ((TextView) login.findViewById(R.id.auth_login_password)).setText(password);
        // The submit is the action bar's menu item, so it is selected as a menu item rather than
        // clicked.
        login.onOptionsItemSelected(new RoboMenuItem(R.id.ab_menu_submit));
        return FSHost.settle();
    }
}
