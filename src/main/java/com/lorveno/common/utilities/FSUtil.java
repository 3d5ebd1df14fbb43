package com.lorveno.common.utilities;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FSUtil {

    /**
     * Null means the current time; the result is milliseconds since the epoch.
     */
    public static long epochTimeFromDate(Date date) {
        // Convert a date object into epoch time (UTC)
        if (date == null) date = new Date();
        return date.getTime();
    }

    public static String stringFromDate(Date date) {
        if (date == null) date = new Date();
        // Z writes the offset as +hhmm, e.g. 2020-01-02T03:04:05-0500; dateFromString expects this
        // form.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        return format.format(date);

    }

    public static String stringNormalFromDate(Date date) {
        if (date == null) date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        return format.format(date);

    }

    /**
     * A null string throws; an empty or unparseable one gives the current time instead of failing.
     */
    public static Date dateFromString(String dateString) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        Date convertedDate = new Date();
        if (dateString.length() > 0) {
            try {
                convertedDate = format.parse(dateString);

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return convertedDate;
    }

    public static String stringSinceFromDate(Date date) {
        if (date == null) date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("MMM yyyy", Locale.US);
        return format.format(date);

    }

    public static String relativeDateString(Date postDate) {

        long long_postDate = postDate.getTime();
        long long_currentDate = System.currentTimeMillis();

        // Seconds elapsed; negative when postDate is after now.
        long long_timeInterval = (long_currentDate - long_postDate) / 1000;

        double c_seconds;
        double c_minutes;
        double c_hours;
        double c_days;
        double c_months;
        double c_years;

        c_seconds = long_timeInterval;
        // These are integer divisions, so floor has no effect; months are 30-day and years 360-day
        // periods.
        c_minutes = Math.floor(long_timeInterval / 60);
        c_hours = Math.floor(long_timeInterval / 3600);
        c_days = Math.floor(long_timeInterval / 86400);
        c_months = Math.floor(long_timeInterval / 2592000);
        c_years = Math.floor(long_timeInterval / 31104000);

        // Avoid showing a negative value for sub-second clock differences
        if (long_timeInterval < 0 && long_timeInterval > -1) {
            long_timeInterval *= -1;

            c_seconds = 1;
        }


        // Relative dates fall within these ranges: now, seconds, minutes, hours, yesterday, days, months, years
        String returnValue = "";
        // Thresholds use the raw seconds count, e.g. 5400 s (90 min) gives "1 hours ago", and 29
        // days gives "29d ago".
        if (long_timeInterval < 0)                                     // post time lies in the future
            returnValue = "now";
        else if (long_timeInterval < 60) {                             // seconds
            if (c_seconds == 1)
                returnValue = "One second ago";
            else
                returnValue = String.format(Locale.US, "%d seconds ago", (int) c_seconds);
        } else if (long_timeInterval < 120) {                           // a minute
            returnValue = "a minute ago";
        } else if (long_timeInterval < 45 * 60) {                       // minutes
            returnValue = String.format(Locale.US, "%dm ago", (int) c_minutes);
        } else if (long_timeInterval < 90 * 60) {                       // an hour
            returnValue = "an hour ago";
        } else if (long_timeInterval < 24 * 60 * 60) {                  // hours
            returnValue = String.format(Locale.US, "%d hours ago", (int) c_hours);
        } else if (long_timeInterval < 2 * 24 * 60 * 60) {              // yesterday
            returnValue = "yesterday";
        } else if (long_timeInterval < 30 * 24 * 60 * 60) {             // days
            returnValue = String.format(Locale.US, "%dd ago", (int) c_days);
        } else if (long_timeInterval < 360 * 24 * 60 * 60) {            // months
            // 30 to 59 days give one month; 359 days give "11 months ago".
            if (c_months <= 1)
                returnValue = "one month ago";
            else
                returnValue = String.format(Locale.US, "%d months ago", (int) c_months);
        } else {                                            // years
            if (c_years <= 1)
                returnValue = "one year ago";
            else
                returnValue = String.format(Locale.US, "%d years ago", (int) c_years);
        }


        return returnValue;
    }

    /**
     * Returns lower-case hex of the MD5 of the string's default-charset bytes, or "" if MD5 is
     * unavailable.
     */
    public static String md5Hash(String value) {
        String returnValue = "";
        try {
            MessageDigest digest;
            digest = MessageDigest.getInstance("MD5");
            digest.update(value.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                // toHexString drops the leading zero, so 0x0A gives "a"; padding keeps two
                // characters per byte.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            returnValue = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Delimiter goes only between items: {"a","b"} with "," gives "a,b"; an empty array gives "".
     */
    public static String join(String[] array, String delim) {
        StringBuilder sb = new StringBuilder();
        String loopDelim = "";

        for (String s : array) {

            sb.append(loopDelim);
            sb.append(s);

            loopDelim = delim;
        }

        return sb.toString();
    }


    /*
    * setSpannableString scans a string for urls and usernames, turns them into clickable spans and sets the result on the target view.
    */

    public static final int kFSUtilClickableSpanTypeUrl = 0;
    public static final int kFSUtilClickableSpanTypeUsername = 1;

    public interface SpannableStringBuilderFoundItem {
        ClickableSpan clickableSpan(String item, int clickableSpanType);
    }


    public static void setSpannableString(String originalString, TextView target, SpannableStringBuilderFoundItem foundItemDelegate) {
        SpannableStringBuilder spannableString = null;


        int link_LocationStart = originalString.indexOf("http://", 0);
        int username_locationStart = originalString.indexOf("@", 0);

        if (link_LocationStart >= 0 || username_locationStart >= 0) {  // check whether there is a link or username to parse
            spannableString = new SpannableStringBuilder(originalString);


            // Continue with the next start location until none is left in the string
            int locationStart;
            // Each pass handles whichever match starts first, then searches again from its end.
            do {
                if (link_LocationStart < 0)            // check to make sure there is a value to compare
                    locationStart = username_locationStart;
                else if (username_locationStart < 0)   // check to make sure there is a value to compare
                    locationStart = link_LocationStart;
                else if (link_LocationStart < username_locationStart)  // if both are greater than -1, than pick the lowest one
                    locationStart = link_LocationStart;
                else                                  // if both are greater than -1, than pick the lowest one
                    locationStart = username_locationStart;

                // find the first beginning of whitespace or newline or end of string or
                int location_end1 = originalString.indexOf("\n", locationStart + 1);         // check for a newline
                int location_end2 = originalString.indexOf("\r", locationStart + 1);         // check for carriage return
                int location_end3 = originalString.indexOf(" ", locationStart + 1);          // check for white space
                int location_end4 = originalString.indexOf(". ", locationStart + 1);         // check for '. '
                int location_end5 = originalString.indexOf(".\n", locationStart + 1);        // check for '.\n'
                int location_end6 = originalString.indexOf("..", locationStart + 1);         // check for '..'
                int location_end7 = originalString.indexOf("@", locationStart + 1);          // check for a subsequent tag; tags without a space in between are split apart

                int[] lengthArray = {location_end1, location_end2, location_end3, location_end4, location_end5, location_end6, location_end7};
                int locationEnd = originalString.length();                                   // set the end length first

                for (int thisLength : lengthArray) {
                    // Zero is excluded, but since searches start past locationStart a hit can
                    // never be zero.
                    if (thisLength > 0 && thisLength < locationEnd)
                        locationEnd = thisLength;                                        // found a lower expression
                }

                // Only a trailing period at the very end of the string is trimmed; "@bob." gives
                // "@bob".
                if (locationEnd == originalString.length() && originalString.endsWith(".")) // found the end of the string, and the last character happens to be a period and the preceeding wasn't white space
                    locationEnd--;                                                       // lets remove the period

                String tempString = originalString.substring(locationStart, locationEnd);

                if (foundItemDelegate != null) {

                    ClickableSpan clickableSpan = null;
                    // When a link and an "@" share a start they cannot, so equality identifies the
                    // link case.
                    if (locationStart == link_LocationStart) {     // we are dealing with an url

                        clickableSpan = foundItemDelegate.clickableSpan(tempString, kFSUtilClickableSpanTypeUrl);

                    } else {                                        // we are dealing with a username

                        // The leading "@" is dropped before the name goes to the delegate.
                        clickableSpan = foundItemDelegate.clickableSpan(tempString.substring(1), kFSUtilClickableSpanTypeUsername);
                    }

                    if (clickableSpan != null) {
                        spannableString.setSpan(clickableSpan, locationStart, locationEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                }

                // Lets set up the loop for the next possible one
                link_LocationStart = originalString.indexOf("http://", locationEnd);
                username_locationStart = originalString.indexOf("@", locationEnd);

            } while (link_LocationStart >= 0 || username_locationStart >= 0);

            // Without this the spans draw but do not react to taps.
            target.setMovementMethod(LinkMovementMethod.getInstance());   // Make the links clickable.
        }

        // Hide the view is nothing is there to display
        if (originalString.length() == 0)
            target.setVisibility(View.GONE);
        else {
            target.setVisibility(View.VISIBLE);
            if (spannableString != null)
                target.setText(spannableString);
            else
                target.setText(originalString);
        }

    }
}
