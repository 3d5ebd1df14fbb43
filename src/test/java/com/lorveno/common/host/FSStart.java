package com.lorveno.common.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start: the replacement server on loopback, then the app as its launcher starts it under Robolectric;
 * prints what the screen shows.
 */
@RunWith(FSHostRunner.class)
public class FSStart {

    @Test
    public void start() {
        // No one is signed in here, so this shows the first screen a new launch reaches.
        Activity top = FSHost.start();
        System.out.println("== " + top.getClass().getSimpleName() + " ==\n" + FSHost.screen());
    }
}
