/*
 * Builds and dispatches in-app deep links of the form <baseAppUrl>://<command>/<key>. createUrl
 * assembles such a link from a command constant and a key. processUrl takes one apart, matches the
 * host against the same constants, builds an Intent for the matching activity and starts it. Both
 * sides read the scheme from FSWebAPIServiceHelper, so they agree only while baseAppUrl returns
 * the same value.
 */
package com.lorveno.common.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorveno.common.activities.FSBlertDetailActivity;
import com.lorveno.common.activities.FSGoldActivity;
import com.lorveno.common.activities.FSLocaleProfile3_3Activity;
import com.lorveno.common.activities.FSPrivateMessageActivity;
import com.lorveno.common.activities.FSShareActivity;
import com.lorveno.common.activities.FSUserProfile2_1Activity;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.web.FSWebAPIServiceHelper;

public class FSUrlHandler {

    /*
    invitefriends
    user {user_id}
    locale {lake_id}
    privatemessage {user_id}
    conversation {conversation_id}
    goldonramp
    blert {token_id}
    */

    public static final String USER = "user";
    public static final String INVITE_FRIENDS = "invitefriends";
    public static final String LOCALE = "locale";
    public static final String PRIVATE_MESSAGE = "privatemessage";
    public static final String CONVERSATION = "conversation";
    public static final String GOLD_ON_RAMP = "goldonramp";
    public static final String BLERT = "blert";

    /**
     * Example: command "user" and key "42" give "<baseAppUrl>://user/42"; the key is concatenated
     * as it is, without encoding.
     */
    public static Uri createUrl(String urlType, String foreignKey) {
        return Uri.parse(
                FSWebAPIServiceHelper.getInstance().baseAppUrl() +
                        "://" +
                        urlType +
                        "/" +
                        foreignKey);
    }

    /**
     * Returns true once a link with the app's scheme and a known command has been turned into an
     * Intent, and false for a null url, a foreign scheme, an unknown host or a non-numeric id.
     */
    public static boolean processUrl(Uri url, Context context) {
        boolean returnValue = false;

        if (url != null) {
            String scheme = url.getScheme();
            if (FSWebAPIServiceHelper.getInstance().baseAppUrl().equals(scheme)) {
                String host = url.getHost();
                // Removing every slash turns a path of "/42" into "42"; a path with inner slashes
                // such as "/4/2" collapses to "42".
                String foreignKey = url.getPath().replace("/", "");

                Intent intent = null;
                try {
                if (BLERT.equals(host)) {
                    intent = FSBlertDetailActivity.createBlertTokenIntent(new Intent(context, FSBlertDetailActivity.class), foreignKey);
                } else if (USER.equals(host)) {
                    // User, locale, private message and conversation keys must parse as an int; a
                    // key such as "abc" throws NumberFormatException, which is caught below.
                    intent = FSUserProfile2_1Activity.createUserIdIntent(new Intent(context, FSUserProfile2_1Activity.class), Integer.valueOf(foreignKey));

                } else if (LOCALE.equals(host)) {
                    intent = FSLocaleProfile3_3Activity.createLocaleIdIntent(new Intent(context, FSLocaleProfile3_3Activity.class), Integer.valueOf(foreignKey));

                } else if (PRIVATE_MESSAGE.equals(host)) {
                    intent = FSPrivateMessageActivity.createUserIdIntent(new Intent(context, FSPrivateMessageActivity.class), Integer.valueOf(foreignKey));

                } else if (CONVERSATION.equals(host)) {
                    intent = FSPrivateMessageActivity.createConversationIdIntent(new Intent(context, FSPrivateMessageActivity.class), Integer.valueOf(foreignKey));

                } else if (GOLD_ON_RAMP.equals(host)) {
                    // The key is ignored here; the upgrade intent is built for the user currently
                    // held by FSAuthController.
                    intent = FSGoldActivity.createGoldUpgradeIntent(new Intent(context, FSGoldActivity.class), FSAuthController.getInstance().getUser());

                } else if (INVITE_FRIENDS.equals(host)) {
                    // The invite command also ignores its key and opens the share screen with no
                    // extras.
                    intent = new Intent(context, FSShareActivity.class);

                } else {
                    // unknown command: not handled
                    return returnValue;
                }
                } catch (NumberFormatException e) {
                    // malformed numeric key: not handled
                    return returnValue;
                }

                if (intent != null) {
                    // The context may not be an Activity, and starting an activity from a
                    // non-Activity context needs the new-task flag.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                // True is reported even when a builder returned null and nothing was started.
                returnValue = true;
            }
        }

        return returnValue;
    }
}
