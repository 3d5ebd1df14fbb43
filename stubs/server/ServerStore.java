/*
 * Keeps a server's data in memory: reference regions, locales and species indexed by their "id"
 * from the given JSON, and users, blerts, photos, images and activities stored by the add methods.
 * Those add methods draw ids from one counter that starts at 1000, so a later record gets a larger
 * id, and the NEWEST comparators use that as age. The query helpers filter with select and sort
 * only when given a comparator. The ...Json methods nest records into ordered maps, and userJson
 * derives reputation stars from cred received: for example, 12 creds give min(5, 12/5) = 2.
 */
package server;

/*
 * Stands in for the data side of the app's REST server, which can't be had here: the in-memory
 * store of users, blerts, comments, follows, activities and private messages behind
 * ReplacementServer, the reference data of stubs/server/data.json, and the JSON shapes the app's
 * objects/ classes read (FSObject_User, FSObject_Blert, ...).
 */

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

final class ServerStore {

    static final String TYPE_CATCH = "catch";
    static final String TYPE_TEXT = "non catch";
    static final String TYPE_TIP = "location tip";

    static final int ACTIVITY_FOLLOW = 1;
    static final int ACTIVITY_CRED = 2;
    static final int ACTIVITY_COMMENT = 3;
    static final int ACTIVITY_MESSAGE = 4;

    static final class User {
        int mId, mRegionId, mAvatarId;
        String mName, mEmail, mPassword, mFullName = "", mBio = "", mBioLink = "", mPushToken;
        boolean mGold;
        Date mSince = new Date();
        final Set<Integer> mFollowing = new LinkedHashSet<Integer>();
        final Set<Integer> mMuted = new LinkedHashSet<Integer>();
    }

    static final class Blert {
        int mId, mUserId, mLocaleId, mSpecieId, mPhotoId, mViews;
        String mBody = "", mSecondary = "", mType, mLocationType = "not specified", mToken;
        double mLatitude, mLongitude;
        boolean mLocationPublic, mFeatured;
        Date mCreated = new Date(), mUpdated = new Date();
        final Set<Integer> mCredders = new LinkedHashSet<Integer>();
    }

    static final class Comment {
        int mId, mBlertId, mUserId;
        String mBody;
        Date mCreated = new Date();
    }

    static final class Activity {
        int mId, mUserId, mActorId, mBlertId, mType;
        String mBody;
        Date mCreated = new Date();
    }

    static final class Conversation {
        int mId;
        final Set<Integer> mUserIds = new LinkedHashSet<Integer>();
    }

    static final class Message {
        int mId, mConversationId, mFromUserId;
        String mBody;
        boolean mFlagged;
        Date mCreated = new Date();
    }

    static final class Photo {
        int mId, mImageId;
        Date mTakenAt;
    }

    final Map<Integer, JSONObject> mRegions = new LinkedHashMap<Integer, JSONObject>();
    final Map<Integer, JSONObject> mLocales = new LinkedHashMap<Integer, JSONObject>();
    final Map<Integer, JSONObject> mSpecies = new LinkedHashMap<Integer, JSONObject>();
    final JSONArray mChannels;
    final JSONArray mProducts;

    final Map<Integer, User> mUsers = new LinkedHashMap<Integer, User>();
    final Map<Integer, Blert> mBlerts = new LinkedHashMap<Integer, Blert>();
    final Map<Integer, Comment> mComments = new LinkedHashMap<Integer, Comment>();
    final Map<Integer, Photo> mPhotos = new HashMap<Integer, Photo>();
    final List<Activity> mActivities = new ArrayList<Activity>();
    final Map<Integer, Conversation> mConversations = new LinkedHashMap<Integer, Conversation>();
    final Map<Integer, Message> mMessages = new LinkedHashMap<Integer, Message>();
    final Map<Integer, Set<Integer>> mLocaleFollowers = new HashMap<Integer, Set<Integer>>();
    final Map<Integer, byte[]> mImages = new HashMap<Integer, byte[]>();
    final Map<String, Integer> mTokens = new HashMap<String, Integer>();
    final List<String> mShares = new ArrayList<String>();
    Json mNotice;

    private final String mBaseAddress;
    private final int mDefaultImageId;
    private int mNextId = 1000;

    ServerStore(JSONObject inData, String inBaseAddress, byte[] inDefaultImage) {
        mBaseAddress = inBaseAddress;
        index(inData.optJSONArray("regions"), mRegions);
        index(inData.optJSONArray("locales"), mLocales);
        index(inData.optJSONArray("species"), mSpecies);
        mChannels = inData.optJSONArray("channels");
        mProducts = inData.optJSONArray("products");
        mDefaultImageId = addImage(inDefaultImage);
    }

    private static void index(JSONArray inArray, Map<Integer, JSONObject> outMap) {
        for (int i = 0; i < inArray.length(); i++) {
            JSONObject lItem = inArray.optJSONObject(i);
            outMap.put(lItem.optInt("id"), lItem);
        }
    }

    int nextId() {
        return mNextId++;
    }

    int addImage(byte[] inData) {
        int lId = nextId();
        mImages.put(lId, inData);
        return lId;
    }

    String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /*************************************************************************/
    /* Records                                                               */
    /*************************************************************************/

    User addUser(String inName, String inEmail, String inPassword, int inRegionId, byte[] inAvatar) {
        User lUser = new User();
        lUser.mId = nextId();
        lUser.mName = inName;
        lUser.mEmail = inEmail;
        lUser.mPassword = inPassword;
        lUser.mRegionId = mRegions.containsKey(inRegionId) ? inRegionId : 0;
        lUser.mAvatarId = (inAvatar != null && inAvatar.length > 0) ? addImage(inAvatar) : mDefaultImageId;
        mUsers.put(lUser.mId, lUser);
        return lUser;
    }

    User userNamed(String inName) {
        for (User iUser : mUsers.values()) {
            if (iUser.mName.equalsIgnoreCase(inName)) return iUser;
        }
        return null;
    }

    User userWithEmail(String inEmail) {
        for (User iUser : mUsers.values()) {
            if (iUser.mEmail.equalsIgnoreCase(inEmail)) return iUser;
        }
        return null;
    }

    /**
     * Stores a blert that its creator has filled in, giving it an id and a share token.
     */
    Blert addBlert(Blert inBlert) {
        inBlert.mId = nextId();
        inBlert.mToken = newToken().substring(0, 10);
        mBlerts.put(inBlert.mId, inBlert);
        return inBlert;
    }

    Photo addPhoto(byte[] inImage, Date inTakenAt) {
        Photo lPhoto = new Photo();
        lPhoto.mId = nextId();
        lPhoto.mImageId = (inImage != null) ? addImage(inImage) : mDefaultImageId;
        lPhoto.mTakenAt = inTakenAt;
        mPhotos.put(lPhoto.mId, lPhoto);
        return lPhoto;
    }

    /**
     * Records what a user sees in the activity list. Nothing is recorded for one's own actions.
     */
    void addActivity(int inUserId, User inActor, int inType, Blert inBlert, String inBody) {
        if (inUserId == inActor.mId) return;
        Activity lActivity = new Activity();
        lActivity.mId = nextId();
        lActivity.mUserId = inUserId;
        lActivity.mActorId = inActor.mId;
        lActivity.mType = inType;
        lActivity.mBlertId = (inBlert != null) ? inBlert.mId : 0;
        lActivity.mBody = inBody;
        mActivities.add(lActivity);
    }

    List<Comment> commentsOf(int inBlertId) {
        return select(mComments.values(), c -> c.mBlertId == inBlertId, NEWEST_COMMENT);
    }

    List<Message> messagesOf(int inConversationId) {
        return select(mMessages.values(), m -> m.mConversationId == inConversationId, NEWEST_MESSAGE);
    }

    Set<Integer> localeFollowers(int inLocaleId) {
        return mLocaleFollowers.computeIfAbsent(inLocaleId, k -> new LinkedHashSet<Integer>());
    }

    List<User> followersOf(int inUserId) {
        return select(mUsers.values(), u -> u.mFollowing.contains(inUserId), null);
    }

    List<Blert> blerts(Predicate<Blert> inFilter, Comparator<Blert> inOrder) {
        return select(mBlerts.values(), inFilter, inOrder);
    }

    static <T> List<T> select(Iterable<T> inItems, Predicate<T> inFilter, Comparator<T> inOrder) {
        List<T> lList = new ArrayList<T>();
        for (T iItem : inItems) {
            if (inFilter.test(iItem)) lList.add(iItem);
        }
        if (inOrder != null) lList.sort(inOrder);
        return lList;
    }

    static final Comparator<Blert> NEWEST = (a, b) -> Integer.compare(b.mId, a.mId);
    static final Comparator<Blert> MOST_CRED =
            Comparator.<Blert>comparingInt(b -> -b.mCredders.size()).thenComparing(NEWEST);
    static final Comparator<Comment> NEWEST_COMMENT = (a, b) -> Integer.compare(b.mId, a.mId);
    static final Comparator<Message> NEWEST_MESSAGE = (a, b) -> Integer.compare(b.mId, a.mId);

    /**
     * The blert's position as others may see it: its own when shared, else its waterbody's. Null
     * when it has neither.
     */
    double[] publicPosition(Blert inBlert) {
        if (inBlert.mLocationPublic && (inBlert.mLatitude != 0 || inBlert.mLongitude != 0)) {
            return new double[] { inBlert.mLatitude, inBlert.mLongitude };
        }
        JSONObject lLocale = mLocales.get(inBlert.mLocaleId);
        return (lLocale == null) ? null
                : new double[] { lLocale.optDouble("latitude"), lLocale.optDouble("longitude") };
    }

    static double distanceKm(double inLat1, double inLng1, double inLat2, double inLng2) {
        double lDLat = Math.toRadians(inLat2 - inLat1);
        double lDLng = Math.toRadians(inLng2 - inLng1);
        double lA = Math.sin(lDLat / 2) * Math.sin(lDLat / 2) + Math.cos(Math.toRadians(inLat1))
                * Math.cos(Math.toRadians(inLat2)) * Math.sin(lDLng / 2) * Math.sin(lDLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(lA), Math.sqrt(1 - lA));
    }

    /*************************************************************************/
    /* JSON as the app's objects/ classes read it                            */
    /*************************************************************************/

    /**
     * Dates as FSUtil writes and reads them: "yyyy-MM-dd'T'HH:mm:ssZ", e.g. 2015-03-10T14:22:05+0000.
     */
    static String date(Date inDate) {
        SimpleDateFormat lFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        lFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return lFormat.format(inDate);
    }

    static Date parseDate(String inText) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(inText);
        } catch (Exception e) {
            return new Date();
        }
    }

    String imageUrl(int inImageId, String inSize) {
        return mBaseAddress + "/images/" + inImageId + "/" + inSize + ".jpg";
    }

    String defaultImageUrl() {
        return imageUrl(mDefaultImageId, "thumb");
    }

    Json image(int inImageId) {
        return new Json().with("id", inImageId).with("image_url", imageUrl(inImageId, "full"))
                .with("thumb_url", imageUrl(inImageId, "thumb")).with("stamp_url", imageUrl(inImageId, "stamp"));
    }

    Json photoJson(Photo inPhoto) {
        return image(inPhoto.mImageId).with("id", inPhoto.mId).with("taken_at", date(inPhoto.mTakenAt));
    }

    Json regionJson(JSONObject inRegion) {
        int lId = inRegion.optInt("id");
        return new Json().with("id", lId).with("name", inRegion.optString("name"))
                .with("blert_count", blerts(b -> regionOf(b) == lId, null).size())
                .with("latitude", inRegion.optDouble("latitude")).with("longitude", inRegion.optDouble("longitude"));
    }

    int regionOf(Blert inBlert) {
        JSONObject lLocale = mLocales.get(inBlert.mLocaleId);
        return (lLocale == null) ? 0 : lLocale.optInt("region_id");
    }

    Json localeJson(JSONObject inLocale) {
        int lId = inLocale.optInt("id");
        return new Json().with("id", lId).with("name", inLocale.optString("name"))
                .with("blert_count", blerts(b -> b.mLocaleId == lId, null).size())
                .with("latitude", inLocale.optDouble("latitude")).with("longitude", inLocale.optDouble("longitude"))
                .with("state", inLocale.optString("state")).with("secondary_text", inLocale.optString("secondary_text"))
                .with("map_image", image(mDefaultImageId)).with("tip_image", image(mDefaultImageId));
    }

    Json specieJson(JSONObject inSpecie) {
        int lId = inSpecie.optInt("id");
        return new Json().with("id", lId).with("name", inSpecie.optString("name"))
                .with("blert_count", blerts(b -> b.mSpecieId == lId, null).size());
    }

    /**
     * A user always carries id, name and avatar; home_region only when set (null crashes the app's
     * parser), capabilities always as an array.
     */
    Json userJson(User inUser) {
        List<Blert> lBlerts = blerts(b -> b.mUserId == inUser.mId, null);
        int lCred = 0;
        for (Blert iBlert : lBlerts) lCred += iBlert.mCredders.size();
        Json lJson = new Json().with("id", inUser.mId).with("name", inUser.mName)
                .with("blert_count", lBlerts.size()).with("full_name", inUser.mFullName).with("resume_url", "")
                .with("avatar", image(inUser.mAvatarId));
        if (mRegions.containsKey(inUser.mRegionId)) {
            lJson.with("home_region", regionJson(mRegions.get(inUser.mRegionId)));
        }
        List<Object> lCapabilities = new ArrayList<Object>();
        if (inUser.mGold) lCapabilities.add("gold");
        return lJson.with("capabilities", lCapabilities).with("bio", inUser.mBio).with("bio_link", inUser.mBioLink)
                .with("reputation_stars", Math.min(5, lCred / 5)).with("member_since", date(inUser.mSince));
    }

    /**
     * A blert as inViewer may see it: its exact position only when shared or when it is the
     * viewer's own (0,0 makes the app pin it at its waterbody).
     */
    Json blertJson(Blert inBlert, User inViewer) {
        boolean lShowPosition = inBlert.mLocationPublic || (inViewer != null && inViewer.mId == inBlert.mUserId);
        List<Object> lPhotos = new ArrayList<Object>();
        if (mPhotos.containsKey(inBlert.mPhotoId)) lPhotos.add(photoJson(mPhotos.get(inBlert.mPhotoId)));
        JSONObject lSpecie = mSpecies.get(inBlert.mSpecieId);
        JSONObject lLocale = mLocales.get(inBlert.mLocaleId);
        return new Json().with("id", inBlert.mId).with("body", inBlert.mBody)
                .with("created_at", date(inBlert.mCreated)).with("updated_at", date(inBlert.mUpdated))
                .with("token", inBlert.mToken).with("secondary_text", inBlert.mSecondary)
                .with("featured", inBlert.mFeatured)
                .with("is_complete", inBlert.mPhotoId > 0 && inBlert.mSpecieId > 0 && inBlert.mLocaleId > 0)
                .with("has_intel", false).with("is_muted", false).with("type", inBlert.mType)
                .with("location_type", inBlert.mLocationType).with("force_popular", false)
                .with("location_public", inBlert.mLocationPublic).with("location_trusted", false)
                .with("comments_count", commentsOf(inBlert.mId).size()).with("votes_count", inBlert.mCredders.size())
                .with("views_count", inBlert.mViews)
                .with("latitude", lShowPosition ? inBlert.mLatitude : 0.0)
                .with("longitude", lShowPosition ? inBlert.mLongitude : 0.0)
                .with("specie", (lSpecie != null) ? specieJson(lSpecie) : null)
                .with("user", userJson(mUsers.get(inBlert.mUserId)))
                .with("locale", (lLocale != null) ? localeJson(lLocale) : null)
                .with("photos", lPhotos);
    }

    Json commentJson(Comment inComment) {
        return new Json().with("id", inComment.mId).with("body", inComment.mBody)
                .with("created_at", date(inComment.mCreated)).with("commentable_id", inComment.mBlertId)
                .with("user", userJson(mUsers.get(inComment.mUserId)));
    }

    Json activityJson(Activity inActivity, User inViewer) {
        Blert lBlert = mBlerts.get(inActivity.mBlertId);
        return new Json().with("id", inActivity.mId).with("created_at", date(inActivity.mCreated))
                .with("activity_type", inActivity.mType).with("body", inActivity.mBody)
                .with("blert", (lBlert != null) ? blertJson(lBlert, inViewer) : null)
                .with("user", userJson(mUsers.get(inActivity.mActorId)));
    }

    Json messageJson(Message inMessage) {
        return new Json().with("id", inMessage.mId).with("from_user_id", inMessage.mFromUserId)
                .with("conversation_id", inMessage.mConversationId).with("flagged", inMessage.mFlagged)
                .with("body", inMessage.mBody).with("read_at", date(inMessage.mCreated))
                .with("created_at", date(inMessage.mCreated))
                .with("from_user", userJson(mUsers.get(inMessage.mFromUserId)));
    }

    Json conversationJson(Conversation inConversation) {
        List<Message> lMessages = messagesOf(inConversation.mId);
        List<Object> lUsers = new ArrayList<Object>();
        for (int iUserId : inConversation.mUserIds) lUsers.add(userJson(mUsers.get(iUserId)));
        Message lLast = lMessages.isEmpty() ? null : lMessages.get(0);
        return new Json().with("id", inConversation.mId)
                .with("last_message", (lLast != null) ? messageJson(lLast) : null)
                .with("last_message_at", date((lLast != null) ? lLast.mCreated : new Date()))
                .with("key", conversationKey(inConversation.mUserIds)).with("message_count", lMessages.size())
                .with("users", lUsers);
    }

    static String conversationKey(Set<Integer> inUserIds) {
        List<Integer> lIds = new ArrayList<Integer>(inUserIds);
        lIds.sort(null);
        StringBuilder lKey = new StringBuilder();
        for (int iId : lIds) lKey.append(lKey.length() > 0 ? "-" : "").append(iId);
        return lKey.toString();
    }

    /**
     * Counts as FSObject_SportDetails reads them, over the given blerts.
     */
    Json detailsJson(int inId, List<Blert> inBlerts, int inFollowers, int inFollowings) {
        int lComplete = 0, lShared = 0, lTips = 0;
        for (Blert iBlert : inBlerts) {
            if (iBlert.mPhotoId > 0 && iBlert.mSpecieId > 0 && iBlert.mLocaleId > 0) lComplete++;
            if (iBlert.mLocationPublic) lShared++;
            if (TYPE_TIP.equals(iBlert.mType)) lTips++;
        }
        return new Json().with("id", inId).with("blerts_count", inBlerts.size() - lTips)
                .with("blerts_complete_count", lComplete).with("blerts_with_intel_count", 0)
                .with("blerts_with_shared_locations_count", lShared).with("location_tips_count", lTips)
                .with("followers_count", inFollowers).with("followings_count", inFollowings);
    }

    /**
     * Stats as FSObject_Stat reads them ("type" before "data"): top species and waterbodies of the
     * given blerts as lists, their top anglers when asked for, and their most credded blerts.
     */
    List<Object> statsJson(List<Blert> inBlerts, User inViewer, boolean inWithWaterbodies, boolean inWithAnglers) {
        List<Object> lStats = new ArrayList<Object>();
        lStats.add(stat("Top Species", "list", countList(inBlerts, b -> mSpecies.get(b.mSpecieId))));
        if (inWithWaterbodies) {
            lStats.add(stat("Top Waterbodies", "list", countList(inBlerts, b -> mLocales.get(b.mLocaleId))));
        }
        if (inWithAnglers) {
            Map<Integer, Integer> lCounts = new HashMap<Integer, Integer>();
            for (Blert iBlert : inBlerts) lCounts.merge(iBlert.mUserId, 1, Integer::sum);
            List<Integer> lIds = new ArrayList<Integer>(lCounts.keySet());
            lIds.sort((a, b) -> lCounts.get(b) - lCounts.get(a));
            List<Object> lUsers = new ArrayList<Object>();
            for (int iId : lIds.subList(0, Math.min(5, lIds.size()))) lUsers.add(userJson(mUsers.get(iId)));
            lStats.add(stat("Top Anglers", "users", lUsers));
        }
        List<Blert> lTop = new ArrayList<Blert>(inBlerts);
        lTop.sort(MOST_CRED);
        List<Object> lBlerts = new ArrayList<Object>();
        for (Blert iBlert : lTop.subList(0, Math.min(3, lTop.size()))) lBlerts.add(blertJson(iBlert, inViewer));
        lStats.add(stat("Most Cred", "blerts", lBlerts));
        return lStats;
    }

    private static Json stat(String inName, String inType, List<Object> inData) {
        return new Json().with("name", inName).with("type", inType).with("data", inData);
    }

    private List<Object> countList(List<Blert> inBlerts, Function<Blert, JSONObject> inKey) {
        Map<String, Integer> lCounts = new LinkedHashMap<String, Integer>();
        for (Blert iBlert : inBlerts) {
            JSONObject lKey = inKey.apply(iBlert);
            if (lKey != null) lCounts.merge(lKey.optString("name"), 1, Integer::sum);
        }
        List<String> lNames = new ArrayList<String>(lCounts.keySet());
        lNames.sort((a, b) -> lCounts.get(b) - lCounts.get(a));
        List<Object> lList = new ArrayList<Object>();
        for (String iName : lNames.subList(0, Math.min(5, lNames.size()))) {
            lList.add(new Json().with("title", iName).with("title_image", defaultImageUrl()).with("value", lCounts.get(iName)));
        }
        return lList;
    }

    /**
     * A JSON object under construction; org.json turns it (and nested lists) into text, keeping
     * the order of the keys.
     */
    static final class Json extends LinkedHashMap<String, Object> {
        Json with(String inKey, Object inValue) {
            put(inKey, inValue);
            return this;
        }
    }
}
