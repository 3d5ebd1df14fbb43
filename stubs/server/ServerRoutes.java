package server;

/*
 * Stands in for the endpoints of the app's REST server, which can't be had here: the route table
 * under /api/v1 that FSWebAPIServiceHelper calls, each route doing its work on the ServerStore.
 */

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.ServerStore.Activity;
import server.ServerStore.Blert;
import server.ServerStore.Comment;
import server.ServerStore.Conversation;
import server.ServerStore.Json;
import server.ServerStore.Message;
import server.ServerStore.User;

final class ServerRoutes {

    /**
     * One call as the server sees it: the path after /api/v1, the query, form and multipart
     * fields in one map, the uploaded files, and the user its Auth-Token names (or null).
     */
    static final class Request {
        final String mMethod, mPath, mToken;
        final Map<String, String> mParams;
        final Map<String, byte[]> mFiles;
        final User mUser;

        Request(String inMethod, String inPath, Map<String, String> inParams, Map<String, byte[]> inFiles,
                User inUser, String inToken) {
            mMethod = inMethod;
            mPath = inPath;
            mParams = inParams;
            mFiles = inFiles;
            mUser = inUser;
            mToken = inToken;
        }

        boolean has(String inKey) {
            return mParams.containsKey(inKey);
        }

        String text(String inKey) {
            String lValue = mParams.get(inKey);
            return (lValue == null) ? "" : lValue;
        }

        int number(String inKey) {
            try {
                return Integer.parseInt(text(inKey).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** The app sends "nil" for no position. */
        double decimal(String inKey) {
            try {
                return Double.parseDouble(text(inKey).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        boolean flag(String inKey) {
            return "true".equals(text(inKey));
        }

        List<Integer> ids(String inKey) {
            List<Integer> lIds = new ArrayList<Integer>();
            for (String iPart : text(inKey).split(",")) {
                try {
                    lIds.add(Integer.parseInt(iPart.trim()));
                } catch (NumberFormatException e) {
                    // empty or garbled entries are left out
                }
            }
            return lIds;
        }

        /** The signed-in user; a call that needs one answers 401 without a valid token. */
        User user() {
            if (mUser == null) throw new Refusal(401, "Not signed in", "Please sign in again.");
            return mUser;
        }
    }

    /**
     * A 2xx answer: the result, the metadata, and the paging figures sent as X-Page headers.
     */
    static final class Reply {
        final Object mResult;
        final Json mMetadata = new Json();
        int mPage, mPerPage, mTotal;

        Reply(Object inResult) {
            mResult = inResult;
        }

        Reply meta(String inKey, Object inValue) {
            mMetadata.with(inKey, inValue);
            return this;
        }
    }

    /**
     * An error answer, sent as {"error":{"title","description"}} with no metadata key.
     */
    static final class Refusal extends RuntimeException {
        final int mStatus;
        final String mTitle;

        Refusal(int inStatus, String inTitle, String inDescription) {
            super(inDescription);
            mStatus = inStatus;
            mTitle = inTitle;
        }
    }

    interface Handler {
        Reply handle(Request inRequest, Matcher inPath);
    }

    private static final class Route {
        final String mMethods;
        final Pattern mPattern;
        final Handler mHandler;

        Route(String inMethods, String inPattern, Handler inHandler) {
            mMethods = inMethods;
            mPattern = Pattern.compile(inPattern);
            mHandler = inHandler;
        }
    }

    private static final double NEAR_ME_KM = 160;
    private static final int LOCALE_BLERTS = 25;

    private final List<Route> mRoutes = new ArrayList<Route>();
    private final ServerStore mStore;

    ServerRoutes(ServerStore inStore) {
        mStore = inStore;
        accountRoutes();
        userRoutes();
        blertRoutes();
        listRoutes();
        localeRoutes();
        purchaseAndShareRoutes();
        conversationRoutes();
    }

    private void on(String inMethods, String inPattern, Handler inHandler) {
        mRoutes.add(new Route(inMethods, inPattern, inHandler));
    }

    Reply dispatch(Request inRequest) {
        for (Route iRoute : mRoutes) {
            Matcher lMatcher = iRoute.mPattern.matcher(inRequest.mPath);
            if (inRequest.mMethod.matches(iRoute.mMethods) && lMatcher.matches()) {
                return iRoute.mHandler.handle(inRequest, lMatcher);
            }
        }
        throw new Refusal(404, "Not found", "No endpoint " + inRequest.mMethod + " " + inRequest.mPath);
    }

    /*************************************************************************/
    /* Accounts                                                              */
    /*************************************************************************/

    private void accountRoutes() {
        on("POST", "/auth/login", (r, m) -> {
            User lUser = mStore.userWithEmail(r.text("email").trim());
            if (lUser == null || !lUser.mPassword.equals(r.text("password"))) {
                throw new Refusal(401, "Sign in failed", "The email or password is not right.");
            }
            return signedIn(lUser, newSession(lUser));
        });
        on("DELETE", "/auth/logout", (r, m) -> {
            if (r.mToken != null) mStore.mTokens.remove(r.mToken);
            return new Reply((r.mUser != null) ? mStore.userJson(r.mUser) : null);
        });
        on("PUT", "/auth/push_token", (r, m) -> {
            r.user().mPushToken = r.text("device_push_token");
            return new Reply(null);
        });
        on("POST", "/users", (r, m) -> {
            String lName = r.text("name").trim(), lEmail = r.text("email").trim(), lPassword = r.text("password");
            if (lName.isEmpty() || lEmail.isEmpty() || lPassword.isEmpty()) {
                throw invalid("Name, email and password are needed.");
            }
            checkPasswordConfirmation(r);
            checkNameAndEmailFree(lName, lEmail, null);
            User lUser = mStore.addUser(lName, lEmail, lPassword, r.number("home_region_id"), r.mFiles.get("avatar"));
            return signedIn(lUser, newSession(lUser));
        });
        on("PUT", "/users/(\\d+)", (r, m) -> {
            User lUser = ownAccount(r, m);
            checkNameAndEmailFree(r.text("name").trim(), r.text("email").trim(), lUser);
            if (r.has("password")) {
                if (!lUser.mPassword.equals(r.text("current_password"))) throw invalid("The current password is not right.");
                checkPasswordConfirmation(r);
                lUser.mPassword = r.text("password");
            }
            if (r.has("email")) lUser.mEmail = r.text("email").trim();
            if (r.has("name")) lUser.mName = r.text("name").trim();
            if (r.has("full_name")) lUser.mFullName = r.text("full_name");
            if (r.has("bio")) lUser.mBio = r.text("bio");
            if (r.has("bio_link")) lUser.mBioLink = r.text("bio_link");
            if (mStore.mRegions.containsKey(r.number("home_region_id"))) lUser.mRegionId = r.number("home_region_id");
            if (r.mFiles.containsKey("avatar")) lUser.mAvatarId = mStore.addImage(r.mFiles.get("avatar"));
            return signedIn(lUser, r.mToken);
        });
    }

    private String newSession(User inUser) {
        String lToken = mStore.newToken();
        mStore.mTokens.put(lToken, inUser.mId);
        return lToken;
    }

    /** Sign-in, sign-up and account updates answer with the user and metadata.auth_token. */
    private Reply signedIn(User inUser, String inToken) {
        return new Reply(mStore.userJson(inUser)).meta("auth_token", inToken);
    }

    private void checkPasswordConfirmation(Request inRequest) {
        if (inRequest.has("password_confirmation") && !inRequest.text("password").equals(inRequest.text("password_confirmation"))) {
            throw invalid("The password confirmation doesn't match the password.");
        }
    }

    private void checkNameAndEmailFree(String inName, String inEmail, User inSelf) {
        for (User iUser : mStore.mUsers.values()) {
            if (iUser == inSelf) continue;
            if (!inEmail.isEmpty() && iUser.mEmail.equalsIgnoreCase(inEmail)) throw invalid("Email has already been taken.");
            if (!inName.isEmpty() && iUser.mName.equalsIgnoreCase(inName)) throw invalid("Name has already been taken.");
        }
    }

    private User ownAccount(Request inRequest, Matcher inPath) {
        User lUser = userAt(inPath, 1);
        if (inRequest.user() != lUser) throw forbidden();
        return lUser;
    }

    /*************************************************************************/
    /* Users                                                                 */
    /*************************************************************************/

    private void userRoutes() {
        on("GET", "/users/search", (r, m) -> {
            String lName = (r.text("name") + r.text("query")).trim().toLowerCase();
            List<User> lUsers = ServerStore.select(mStore.mUsers.values(), u -> (u.mName + " " + u.mFullName).toLowerCase().contains(lName),
                    Comparator.comparing(u -> u.mName.toLowerCase()));
            return page(r, lUsers, mStore::userJson);
        });
        on("GET", "/users/lookup/([^/]+)", (r, m) -> {
            User lUser = mStore.userNamed(m.group(1));
            if (lUser == null) throw notFound("user");
            return new Reply(mStore.userJson(lUser));
        });
        on("GET", "/users/(\\d+)", (r, m) -> new Reply(mStore.userJson(userAt(m, 1))));
        on("GET", "/users/(\\d+)/stats", (r, m) -> {
            User lUser = userAt(m, 1);
            List<Object> lStats = mStore.statsJson(mStore.blerts(b -> b.mUserId == lUser.mId, null), r.mUser, true, false);
            // The app opens the follower lists from the rows titled "Followers" and "Following".
            List<Object> lCounts = new ArrayList<Object>();
            lCounts.add(new Json().with("title", "Followers").with("title_image", "").with("value", mStore.followersOf(lUser.mId).size()));
            lCounts.add(new Json().with("title", "Following").with("title_image", "").with("value", lUser.mFollowing.size()));
            lStats.add(0, new Json().with("name", "Community").with("type", "list").with("data", lCounts));
            return new Reply(lStats);
        });
        on("GET", "/users/(\\d+)/details", (r, m) -> {
            User lUser = userAt(m, 1);
            return new Reply(mStore.detailsJson(lUser.mId, mStore.blerts(b -> b.mUserId == lUser.mId, null),
                    mStore.followersOf(lUser.mId).size(), lUser.mFollowing.size()));
        });
        on("GET", "/users/(\\d+)/activities", (r, m) -> {
            User lUser = ownAccount(r, m);
            long lSince = r.has("since") ? Long.parseLong(r.text("since").trim()) : 0;
            List<Activity> lActivities = ServerStore.select(mStore.mActivities,
                    a -> a.mUserId == lUser.mId && a.mCreated.getTime() > lSince, (a, b) -> Integer.compare(b.mId, a.mId));
            return page(r, lActivities, a -> mStore.activityJson(a, lUser));
        });
        on("GET", "/users/(\\d+)/(follow|mute)", (r, m) -> {
            User lUser = userAt(m, 1);
            User lSubject = r.has("subject_user_id") ? user(r.number("subject_user_id")) : r.user();
            Set<Integer> lSet = m.group(2).equals("follow") ? lSubject.mFollowing : lSubject.mMuted;
            return new Reply(mStore.userJson(lUser)).meta("status", lSet.contains(lUser.mId));
        });
        on("POST|DELETE", "/users/(\\d+)/(follow|mute)", (r, m) -> {
            User lMe = r.user();
            User lUser = userAt(m, 1);
            if (lUser == lMe) throw invalid("You can't " + m.group(2) + " yourself.");
            boolean lFollow = m.group(2).equals("follow");
            Set<Integer> lSet = lFollow ? lMe.mFollowing : lMe.mMuted;
            boolean lOn = r.mMethod.equals("POST");
            if (lOn && lSet.add(lUser.mId) && lFollow) {
                mStore.addActivity(lUser.mId, lMe, ServerStore.ACTIVITY_FOLLOW, null, lMe.mName + " started following you");
            } else if (!lOn) {
                lSet.remove(lUser.mId);
            }
            return new Reply(mStore.userJson(lUser)).meta("status", lOn);
        });
        on("GET", "/users/(\\d+)/(followers|followings|muted)", (r, m) -> {
            User lUser = userAt(m, 1);
            List<User> lUsers;
            switch (m.group(2)) {
                case "followers": lUsers = mStore.followersOf(lUser.mId); break;
                case "followings": lUsers = usersWithIds(lUser.mFollowing); break;
                default: lUsers = usersWithIds(lUser.mMuted); break;
            }
            return page(r, lUsers, mStore::userJson);
        });
    }

    private List<User> usersWithIds(Set<Integer> inIds) {
        List<User> lUsers = new ArrayList<User>();
        for (int iId : inIds) lUsers.add(mStore.mUsers.get(iId));
        return lUsers;
    }

    /*************************************************************************/
    /* Blerts                                                                */
    /*************************************************************************/

    private void blertRoutes() {
        on("GET", "/blerts/feed", (r, m) -> {
            User lUser = r.has("user_id") ? user(r.number("user_id")) : r.user();
            return page(r, mStore.blerts(b -> lUser.mFollowing.contains(b.mUserId) && visible(b, lUser), ServerStore.NEWEST),
                    b -> mStore.blertJson(b, r.mUser));
        });
        on("GET", "/blerts/search", (r, m) -> page(r, mStore.blerts(b -> matchesSearch(r, b), ServerStore.NEWEST),
                b -> mStore.blertJson(b, r.mUser)));
        on("POST", "/blerts/views", (r, m) -> {
            List<Object> lBlerts = new ArrayList<Object>();
            for (int iId : r.ids("blert_ids")) {
                Blert lBlert = mStore.mBlerts.get(iId);
                if (lBlert == null) continue;
                lBlert.mViews++;
                lBlerts.add(mStore.blertJson(lBlert, r.mUser));
            }
            return new Reply(lBlerts);
        });
        on("POST", "/blerts/create_photo", (r, m) -> {
            r.user();
            if (!r.mFiles.containsKey("image")) throw invalid("The photo is missing.");
            Date lTakenAt = r.has("taken_at") ? ServerStore.parseDate(r.text("taken_at")) : new Date();
            return new Reply(mStore.photoJson(mStore.addPhoto(r.mFiles.get("image"), lTakenAt)));
        });
        on("GET", "/blerts/lookup/([^/]+)", (r, m) -> {
            for (Blert iBlert : mStore.mBlerts.values()) {
                if (iBlert.mToken.equals(m.group(1))) return new Reply(mStore.blertJson(iBlert, r.mUser));
            }
            throw notFound("blert");
        });
        on("POST", "/blerts", (r, m) -> {
            Blert lBlert = new Blert();
            lBlert.mUserId = r.user().mId;
            lBlert.mType = r.has("photo_id") ? ServerStore.TYPE_CATCH : ServerStore.TYPE_TEXT;
            fillBlert(r, lBlert, 0);
            return new Reply(mStore.blertJson(mStore.addBlert(lBlert), r.mUser));
        });
        on("GET", "/blerts/(\\d+)", (r, m) -> new Reply(mStore.blertJson(blertAt(m, 1), r.mUser)));
        on("PUT", "/blerts/(\\d+)", (r, m) -> {
            Blert lBlert = ownBlert(r, blertAt(m, 1));
            fillBlert(r, lBlert, lBlert.mLocaleId);
            return new Reply(mStore.blertJson(lBlert, r.mUser));
        });
        on("DELETE", "/blerts/(\\d+)", (r, m) -> {
            deleteBlert(ownBlert(r, blertAt(m, 1)));
            return new Reply(null);
        });
        on("GET", "/blerts/(\\d+)/comments", (r, m) -> page(r, mStore.commentsOf(blertAt(m, 1).mId), mStore::commentJson));
        on("POST", "/blerts/(\\d+)/comments", (r, m) -> {
            User lMe = r.user();
            Blert lBlert = blertAt(m, 1);
            if (r.text("body").trim().isEmpty()) throw invalid("The comment is empty.");
            Comment lComment = new Comment();
            lComment.mId = mStore.nextId();
            lComment.mBlertId = lBlert.mId;
            lComment.mUserId = lMe.mId;
            lComment.mBody = r.text("body");
            mStore.mComments.put(lComment.mId, lComment);
            mStore.addActivity(lBlert.mUserId, lMe, ServerStore.ACTIVITY_COMMENT, lBlert, lMe.mName + " commented: " + lComment.mBody);
            return new Reply(mStore.commentJson(lComment));
        });
        on("DELETE", "/blerts/(\\d+)/comments/(\\d+)", (r, m) -> {
            Comment lComment = commentAt(m);
            int lMe = r.user().mId;
            if (lComment.mUserId != lMe && mStore.mBlerts.get(lComment.mBlertId).mUserId != lMe) throw forbidden();
            mStore.mComments.remove(lComment.mId);
            return new Reply(null);
        });
        on("POST|DELETE", "/blerts/(\\d+)/feature", (r, m) -> {
            Blert lBlert = ownBlert(r, blertAt(m, 1));
            lBlert.mFeatured = r.mMethod.equals("POST");
            lBlert.mUpdated = new Date();
            return new Reply(mStore.blertJson(lBlert, r.mUser)).meta("status", lBlert.mFeatured);
        });
        on("GET", "/blerts/(\\d+)/credders", (r, m) -> page(r, usersWithIds(blertAt(m, 1).mCredders), mStore::userJson));
        on("GET", "/blerts/(\\d+)/cred", (r, m) -> {
            Blert lBlert = blertAt(m, 1);
            int lSubject = r.has("subject_user_id") ? r.number("subject_user_id") : r.user().mId;
            return new Reply(mStore.blertJson(lBlert, r.mUser)).meta("status", lBlert.mCredders.contains(lSubject));
        });
        on("POST|DELETE", "/blerts/(\\d+)/cred", (r, m) -> {
            User lMe = r.user();
            Blert lBlert = blertAt(m, 1);
            boolean lOn = r.mMethod.equals("POST");
            if (lOn && lBlert.mCredders.add(lMe.mId)) {
                mStore.addActivity(lBlert.mUserId, lMe, ServerStore.ACTIVITY_CRED, lBlert, lMe.mName + " gave cred to your blert");
            } else if (!lOn) {
                lBlert.mCredders.remove(lMe.mId);
            }
            return new Reply(mStore.blertJson(lBlert, r.mUser)).meta("status", lOn);
        });
    }

    /**
     * Fills a new or edited blert (or tip) from the form, after checking what it needs: a catch
     * its photo, a tip its waterbody, a question its text.
     */
    private void fillBlert(Request inRequest, Blert inBlert, int inLocaleId) {
        String lType = inRequest.has("type") ? inRequest.text("type") : inBlert.mType;
        int lLocaleId = inRequest.has("locale_id") ? inRequest.number("locale_id") : inLocaleId;
        int lSpecieId = inRequest.has("specie_id") ? inRequest.number("specie_id") : inBlert.mSpecieId;
        int lPhotoId = inRequest.has("photo_id") ? inRequest.number("photo_id") : inBlert.mPhotoId;
        String lBody = inRequest.has("body") ? inRequest.text("body") : inBlert.mBody;
        String lSecondary = inRequest.has("secondary_text") ? inRequest.text("secondary_text") : inBlert.mSecondary;
        if (lLocaleId != 0 && !mStore.mLocales.containsKey(lLocaleId)) throw invalid("Unknown waterbody.");
        if (lSpecieId != 0 && !mStore.mSpecies.containsKey(lSpecieId)) throw invalid("Unknown species.");
        if (lPhotoId != 0 && !mStore.mPhotos.containsKey(lPhotoId)) throw invalid("Unknown photo.");
        if (ServerStore.TYPE_CATCH.equals(lType) && lPhotoId == 0) throw invalid("A catch needs its photo.");
        if (ServerStore.TYPE_TIP.equals(lType) && lLocaleId == 0) throw invalid("A tip needs its waterbody.");
        if ((lBody + lSecondary).trim().isEmpty() && lPhotoId == 0) throw invalid("The blert is empty.");
        inBlert.mType = lType;
        inBlert.mLocaleId = lLocaleId;
        inBlert.mSpecieId = lSpecieId;
        inBlert.mPhotoId = lPhotoId;
        inBlert.mBody = lBody;
        inBlert.mSecondary = lSecondary;
        if (inRequest.has("location_type")) inBlert.mLocationType = inRequest.text("location_type");
        if (inRequest.has("latitude")) {
            inBlert.mLatitude = inRequest.decimal("latitude");
            inBlert.mLongitude = inRequest.decimal("longitude");
        }
        if (inRequest.has("location_public")) inBlert.mLocationPublic = inRequest.flag("location_public");
        inBlert.mUpdated = new Date();
    }

    private Blert ownBlert(Request inRequest, Blert inBlert) {
        if (inBlert.mUserId != inRequest.user().mId) throw forbidden();
        return inBlert;
    }

    private void deleteBlert(Blert inBlert) {
        mStore.mBlerts.remove(inBlert.mId);
        mStore.mComments.values().removeIf(c -> c.mBlertId == inBlert.mId);
    }

    private boolean matchesSearch(Request inRequest, Blert inBlert) {
        String lQuery = inRequest.text("query").toLowerCase();
        return (!inRequest.has("user_ids") || inRequest.ids("user_ids").contains(inBlert.mUserId))
                && (!inRequest.has("locale_ids") || inRequest.ids("locale_ids").contains(inBlert.mLocaleId))
                && (!inRequest.has("specie_ids") || inRequest.ids("specie_ids").contains(inBlert.mSpecieId))
                && (!inRequest.has("type") || inRequest.text("type").equals(inBlert.mType))
                && (!inRequest.has("location_public") || inRequest.flag("location_public") == inBlert.mLocationPublic)
                && (!inRequest.has("featured") || inRequest.flag("featured") == inBlert.mFeatured)
                && (!inRequest.has("has_intel") || !inRequest.flag("has_intel"))
                && (inBlert.mBody + " " + inBlert.mSecondary).toLowerCase().contains(lQuery);
    }

    /** Blerts of users the viewer muted stay out of the viewer's feed and channels. */
    private static boolean visible(Blert inBlert, User inViewer) {
        return inViewer == null || !inViewer.mMuted.contains(inBlert.mUserId);
    }

    /*************************************************************************/
    /* Channels, species, regions and the map                                */
    /*************************************************************************/

    private void listRoutes() {
        on("GET", "/channels", (r, m) -> new Reply(mStore.mChannels));
        on("GET", "/channels/([^/]+)", (r, m) -> page(r, channelBlerts(r, m.group(1)), b -> mStore.blertJson(b, r.mUser)));
        on("GET", "/species", (r, m) -> new Reply(render(mStore.mSpecies.values(), mStore::specieJson)));
        on("GET", "/regions", (r, m) -> new Reply(render(mStore.mRegions.values(), mStore::regionJson)));
        on("GET", "/regions/(\\d+)/locales", (r, m) -> {
            int lRegionId = Integer.parseInt(m.group(1));
            if (!mStore.mRegions.containsKey(lRegionId)) throw notFound("region");
            return new Reply(render(ServerStore.select(mStore.mLocales.values(), l -> l.optInt("region_id") == lRegionId, null),
                    mStore::localeJson));
        });
        on("GET", "/maps/search", (r, m) -> mapSearch(r));
    }

    /**
     * The blerts of a channel, worked out from its token.
     */
    private List<Blert> channelBlerts(Request inRequest, String inToken) {
        User lViewer = inRequest.mUser;
        switch (inToken) {
            case "popular":
                return mStore.blerts(b -> ServerStore.TYPE_CATCH.equals(b.mType) && visible(b, lViewer), ServerStore.MOST_CRED);
            case "recent":
                return mStore.blerts(b -> !ServerStore.TYPE_TIP.equals(b.mType) && visible(b, lViewer), ServerStore.NEWEST);
            case "question_forum":
                return mStore.blerts(b -> ServerStore.TYPE_TEXT.equals(b.mType) && visible(b, lViewer), ServerStore.NEWEST);
            case "home_region":
                User lUser = inRequest.user();
                return mStore.blerts(b -> lUser.mRegionId > 0 && mStore.regionOf(b) == lUser.mRegionId && visible(b, lUser),
                        ServerStore.NEWEST);
            case "near_me":
                if (!inRequest.has("latitude")) throw invalid("Your location is needed for the blerts near you.");
                double lLat = inRequest.decimal("latitude"), lLng = inRequest.decimal("longitude");
                Map<Blert, Double> lDistances = new HashMap<Blert, Double>();
                for (Blert iBlert : mStore.mBlerts.values()) {
                    double[] lPosition = mStore.publicPosition(iBlert);
                    if (lPosition == null || !visible(iBlert, lViewer)) continue;
                    double lKm = ServerStore.distanceKm(lLat, lLng, lPosition[0], lPosition[1]);
                    if (lKm <= NEAR_ME_KM) lDistances.put(iBlert, lKm);
                }
                List<Blert> lNear = new ArrayList<Blert>(lDistances.keySet());
                lNear.sort(Comparator.comparing(lDistances::get));
                return lNear;
            default:
                throw notFound("channel");
        }
    }

    /**
     * GET /maps/search: what lies in the ne/sw box. Blerts are placed at their waterbody, except
     * for blert_filter "public" (shared exact positions) and "my" (one's own, exact); results
     * "locales" gives the waterbodies, with the count of shared positions among their blerts.
     */
    private Reply mapSearch(Request inRequest) {
        double[] lNe = corner(inRequest, "ne"), lSw = corner(inRequest, "sw");
        String lFilter = inRequest.text("blert_filter");
        User lMe = lFilter.equals("my") ? inRequest.user() : null;
        long lSince = inRequest.has("since") ? Long.parseLong(inRequest.text("since")) : Long.MIN_VALUE;
        long lUntil = inRequest.has("until") ? Long.parseLong(inRequest.text("until")) : Long.MAX_VALUE;
        List<Integer> lSpecies = inRequest.ids("specie_ids"), lLocales = inRequest.ids("locale_ids"), lUsers = inRequest.ids("user_ids");
        List<Blert> lBlerts = mStore.blerts(b -> {
            double[] lPosition;
            if (lFilter.equals("public")) {
                lPosition = (b.mLocationPublic && (b.mLatitude != 0 || b.mLongitude != 0)) ? new double[] { b.mLatitude, b.mLongitude } : null;
            } else if (lMe != null) {
                lPosition = (b.mUserId != lMe.mId) ? null : (b.mLatitude != 0 || b.mLongitude != 0)
                        ? new double[] { b.mLatitude, b.mLongitude } : mStore.publicPosition(b);
            } else {
                JSONObject lLocale = mStore.mLocales.get(b.mLocaleId);
                lPosition = (lLocale == null) ? null : new double[] { lLocale.optDouble("latitude"), lLocale.optDouble("longitude") };
            }
            return lPosition != null && inBox(lPosition[0], lPosition[1], lNe, lSw)
                    && b.mCreated.getTime() >= lSince && b.mCreated.getTime() <= lUntil
                    && (lSpecies.isEmpty() || lSpecies.contains(b.mSpecieId))
                    && (lLocales.isEmpty() || lLocales.contains(b.mLocaleId))
                    && (lUsers.isEmpty() || lUsers.contains(b.mUserId));
        }, ServerStore.NEWEST);
        if (!inRequest.text("results").equals("locales")) {
            return page(inRequest, lBlerts, b -> mStore.blertJson(b, inRequest.mUser));
        }
        List<JSONObject> lWaterbodies = ServerStore.select(mStore.mLocales.values(),
                l -> inBox(l.optDouble("latitude"), l.optDouble("longitude"), lNe, lSw), null);
        int lShared = 0;
        for (Blert iBlert : lBlerts) {
            if (iBlert.mLocationPublic && (iBlert.mLatitude != 0 || iBlert.mLongitude != 0)) lShared++;
        }
        return page(inRequest, lWaterbodies, mStore::localeJson).meta("blerts_location_public", lShared);
    }

    /** "45.123457,-93.000000" as the app formats it (an English locale's "%f"). */
    private static double[] corner(Request inRequest, String inKey) {
        String[] lParts = inRequest.text(inKey).split(",");
        try {
            return new double[] { Double.parseDouble(lParts[0]), Double.parseDouble(lParts[1]) };
        } catch (RuntimeException e) {
            throw invalid("The map area is missing.");
        }
    }

    private static boolean inBox(double inLat, double inLng, double[] inNe, double[] inSw) {
        return inLat <= inNe[0] && inLat >= inSw[0] && inLng <= inNe[1] && inLng >= inSw[1];
    }

    /*************************************************************************/
    /* Waterbodies (locales)                                                 */
    /*************************************************************************/

    private void localeRoutes() {
        on("GET", "/locales/(\\d+)", (r, m) -> new Reply(mStore.localeJson(localeAt(m))));
        on("GET", "/locales/(\\d+)/blerts/recent", (r, m) -> {
            int lId = localeAt(m).optInt("id");
            List<Blert> lBlerts = mStore.blerts(b -> b.mLocaleId == lId && !ServerStore.TYPE_TIP.equals(b.mType), ServerStore.NEWEST);
            return new Reply(render(lBlerts.subList(0, Math.min(LOCALE_BLERTS, lBlerts.size())), b -> mStore.blertJson(b, r.mUser)));
        });
        on("GET", "/locales/(\\d+)/stats", (r, m) -> {
            int lId = localeAt(m).optInt("id");
            return new Reply(mStore.statsJson(mStore.blerts(b -> b.mLocaleId == lId, null), r.mUser, false, true));
        });
        on("GET", "/locales/(\\d+)/details", (r, m) -> {
            int lId = localeAt(m).optInt("id");
            return new Reply(mStore.detailsJson(lId, mStore.blerts(b -> b.mLocaleId == lId, null), mStore.localeFollowers(lId).size(), 0));
        });
        on("GET", "/locales/(\\d+)/tips", (r, m) -> {
            int lId = localeAt(m).optInt("id");
            return page(r, mStore.blerts(b -> b.mLocaleId == lId && ServerStore.TYPE_TIP.equals(b.mType), ServerStore.NEWEST),
                    b -> mStore.blertJson(b, r.mUser));
        });
        on("POST", "/locales/(-?\\d+)/tips", (r, m) -> {
            Blert lTip = new Blert();
            lTip.mUserId = r.user().mId;
            lTip.mType = ServerStore.TYPE_TIP;
            fillBlert(r, lTip, Math.max(0, Integer.parseInt(m.group(1))));
            return new Reply(mStore.blertJson(mStore.addBlert(lTip), r.mUser));
        });
        on("PUT", "/locales/(-?\\d+)/tips/(\\d+)", (r, m) -> {
            Blert lTip = ownBlert(r, tipAt(m));
            fillBlert(r, lTip, lTip.mLocaleId);
            return new Reply(mStore.blertJson(lTip, r.mUser));
        });
        on("GET", "/locales/(\\d+)/follow", (r, m) -> {
            JSONObject lLocale = localeAt(m);
            int lSubject = r.has("subject_user_id") ? r.number("subject_user_id") : r.user().mId;
            return new Reply(mStore.localeJson(lLocale)).meta("status", mStore.localeFollowers(lLocale.optInt("id")).contains(lSubject));
        });
        on("POST|DELETE", "/locales/(\\d+)/follow", (r, m) -> {
            JSONObject lLocale = localeAt(m);
            Set<Integer> lFollowers = mStore.localeFollowers(lLocale.optInt("id"));
            boolean lOn = r.mMethod.equals("POST");
            if (lOn) lFollowers.add(r.user().mId); else lFollowers.remove(r.user().mId);
            return new Reply(mStore.localeJson(lLocale)).meta("status", lOn);
        });
        on("GET", "/locales/(\\d+)/followers", (r, m) -> page(r, usersWithIds(mStore.localeFollowers(localeAt(m).optInt("id"))), mStore::userJson));
    }

    /*************************************************************************/
    /* Gold purchases and shares                                             */
    /*************************************************************************/

    private void purchaseAndShareRoutes() {
        on("GET", "/purchases/play_store/products", (r, m) -> new Reply(mStore.mProducts)
                .meta("is_eligible_for_gold_trial", r.mUser != null && !r.mUser.mGold));
        // Verifying a receipt needs the Play Store's servers, so none is ever verified here and
        // no gold is given.
        on("POST", "/purchases/play_store/receipts", (r, m) -> {
            throw new Refusal(422, "Purchase not verified", "The receipt could not be verified, so no gold was given.");
        });
        on("POST", "/shares/application/(sms|email)", (r, m) -> {
            recordShare(r, m.group(1), "application");
            return new Reply(null);
        });
    }

    /**
     * No mail or SMS service can be had, so a share is recorded as "kind what by user: list".
     */
    private void recordShare(Request inRequest, String inKind, String inWhat) {
        String lList = inRequest.text(inKind + "_list").trim();
        if (lList.isEmpty()) throw invalid("Pick at least one contact.");
        String lBy = (inRequest.mUser != null) ? String.valueOf(inRequest.mUser.mId) : "nobody";
        mStore.mShares.add(inKind + " " + inWhat + " by " + lBy + ": " + lList);
    }

    /*************************************************************************/
    /* Private messages                                                      */
    /*************************************************************************/

    private void conversationRoutes() {
        on("GET", "/conversations", (r, m) -> {
            int lMe = r.user().mId;
            // A looked-up conversation shows in the list once it has a message.
            List<Conversation> lMine = ServerStore.select(mStore.mConversations.values(),
                    c -> c.mUserIds.contains(lMe) && lastMessageId(c) > 0,
                    Comparator.comparing(c -> -lastMessageId(c)));
            return page(r, lMine, mStore::conversationJson);
        });
        on("GET", "/conversations/lookup", (r, m) -> {
            Set<Integer> lUserIds = new LinkedHashSet<Integer>();
            lUserIds.add(r.user().mId);
            for (int iId : r.ids("subject_user_ids")) lUserIds.add(user(iId).mId);
            if (lUserIds.size() < 2) throw invalid("Pick whom to write to.");
            for (Conversation iConversation : mStore.mConversations.values()) {
                if (iConversation.mUserIds.equals(lUserIds)) return new Reply(mStore.conversationJson(iConversation));
            }
            Conversation lConversation = new Conversation();
            lConversation.mId = mStore.nextId();
            lConversation.mUserIds.addAll(lUserIds);
            mStore.mConversations.put(lConversation.mId, lConversation);
            return new Reply(mStore.conversationJson(lConversation));
        });
        on("GET", "/conversations/(\\d+)", (r, m) -> new Reply(mStore.conversationJson(conversationAt(r, m))));
        on("GET", "/conversations/(\\d+)/messages", (r, m) -> page(r, mStore.messagesOf(conversationAt(r, m).mId), mStore::messageJson));
        on("POST", "/conversations/(\\d+)/messages", (r, m) -> {
            Conversation lConversation = conversationAt(r, m);
            if (r.text("body").trim().isEmpty()) throw invalid("The message is empty.");
            Message lMessage = new Message();
            lMessage.mId = mStore.nextId();
            lMessage.mConversationId = lConversation.mId;
            lMessage.mFromUserId = r.mUser.mId;
            lMessage.mBody = r.text("body");
            mStore.mMessages.put(lMessage.mId, lMessage);
            for (int iUserId : lConversation.mUserIds) {
                mStore.addActivity(iUserId, r.mUser, ServerStore.ACTIVITY_MESSAGE, null, r.mUser.mName + " sent you a message");
            }
            return new Reply(mStore.messageJson(lMessage));
        });
        on("DELETE", "/conversations/(\\d+)/messages/(\\d+)", (r, m) -> {
            mStore.mMessages.remove(messageAt(r, m).mId);
            return new Reply(null);
        });
        on("POST", "/conversations/(\\d+)/messages/(\\d+)/flag", (r, m) -> {
            Message lMessage = messageAt(r, m);
            lMessage.mFlagged = true;
            return new Reply(mStore.messageJson(lMessage));
        });
    }

    private int lastMessageId(Conversation inConversation) {
        List<Message> lMessages = mStore.messagesOf(inConversation.mId);
        return lMessages.isEmpty() ? 0 : lMessages.get(0).mId;
    }

    /*************************************************************************/
    /* Lookups, paging and errors                                            */
    /*************************************************************************/

    private User user(int inId) {
        User lUser = mStore.mUsers.get(inId);
        if (lUser == null) throw notFound("user");
        return lUser;
    }

    private User userAt(Matcher inPath, int inGroup) {
        return user(Integer.parseInt(inPath.group(inGroup)));
    }

    private Blert blertAt(Matcher inPath, int inGroup) {
        Blert lBlert = mStore.mBlerts.get(Integer.parseInt(inPath.group(inGroup)));
        if (lBlert == null) throw notFound("blert");
        return lBlert;
    }

    private Blert tipAt(Matcher inPath) {
        Blert lTip = blertAt(inPath, 2);
        if (!ServerStore.TYPE_TIP.equals(lTip.mType)) throw notFound("tip");
        return lTip;
    }

    private Comment commentAt(Matcher inPath) {
        Comment lComment = mStore.mComments.get(Integer.parseInt(inPath.group(2)));
        if (lComment == null || lComment.mBlertId != blertAt(inPath, 1).mId) throw notFound("comment");
        return lComment;
    }

    private JSONObject localeAt(Matcher inPath) {
        JSONObject lLocale = mStore.mLocales.get(Integer.parseInt(inPath.group(1)));
        if (lLocale == null) throw notFound("waterbody");
        return lLocale;
    }

    /** A conversation of the signed-in user; others' answer 403. */
    private Conversation conversationAt(Request inRequest, Matcher inPath) {
        Conversation lConversation = mStore.mConversations.get(Integer.parseInt(inPath.group(1)));
        if (lConversation == null) throw notFound("conversation");
        if (!lConversation.mUserIds.contains(inRequest.user().mId)) throw forbidden();
        return lConversation;
    }

    private Message messageAt(Request inRequest, Matcher inPath) {
        Conversation lConversation = conversationAt(inRequest, inPath);
        Message lMessage = mStore.mMessages.get(Integer.parseInt(inPath.group(2)));
        if (lMessage == null || lMessage.mConversationId != lConversation.mId) throw notFound("message");
        return lMessage;
    }

    private static <T> List<Object> render(Iterable<T> inItems, Function<T, Object> inRender) {
        List<Object> lList = new ArrayList<Object>();
        for (T iItem : inItems) lList.add(inRender.apply(iItem));
        return lList;
    }

    /**
     * One page when the call has "page" (1-based, per_page items), with its paging figures;
     * otherwise the whole list and no paging figures. The total of pages is never below the
     * page asked for, since the app stops when they are equal (an empty list has 0 pages).
     */
    private static <T> Reply page(Request inRequest, List<T> inItems, Function<T, Object> inRender) {
        if (!inRequest.has("page")) return new Reply(render(inItems, inRender));
        int lPage = Math.max(1, inRequest.number("page"));
        int lPerPage = (inRequest.number("per_page") > 0) ? inRequest.number("per_page") : 25;
        int lFrom = Math.min(inItems.size(), (lPage - 1) * lPerPage);
        Reply lReply = new Reply(render(inItems.subList(lFrom, Math.min(inItems.size(), lFrom + lPerPage)), inRender));
        lReply.mPage = lPage;
        lReply.mPerPage = lPerPage;
        lReply.mTotal = inItems.size();
        return lReply;
    }

    private static Refusal invalid(String inDescription) {
        return new Refusal(422, "Invalid", inDescription);
    }

    private static Refusal forbidden() {
        return new Refusal(403, "Not allowed", "That belongs to someone else.");
    }

    private static Refusal notFound(String inWhat) {
        return new Refusal(404, "Not found", "No such " + inWhat + ".");
    }
}
