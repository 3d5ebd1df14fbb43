/*
 * Checks FSUtil's conversion between Date and the server's date string, and which wording
 * relativeDateString picks for each range.
 */
package com.lorveno.common.utilities;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class FSUtilTest {

    // The server's dates are read and written in one form; a round trip keeps the second.
    @Test
    public void datesRoundTripThroughTheServerForm() {
        // 1400000000000 ms is a whole second, so the round trip loses no milliseconds.
        Date date = new Date(1400000000000L);
        assertEquals(date, FSUtil.dateFromString(FSUtil.stringFromDate(date)));
    }

    @Test
    public void relativeDatesFollowTheirRanges() {
        long now = System.currentTimeMillis();
        assertEquals("now", FSUtil.relativeDateString(new Date(now + 60000)));
        assertEquals("an hour ago", FSUtil.relativeDateString(new Date(now - 60 * 60 * 1000)));
        assertEquals("yesterday", FSUtil.relativeDateString(new Date(now - 30 * 60 * 60 * 1000)));
        // 95L keeps the product long, since 95 days is 8,208,000,000 ms, past int's maximum; a
        // minute ahead reads as "now" and 30 hours back as "yesterday".
        assertEquals("3 months ago", FSUtil.relativeDateString(new Date(now - 95L * 24 * 60 * 60 * 1000)));
    }
}
