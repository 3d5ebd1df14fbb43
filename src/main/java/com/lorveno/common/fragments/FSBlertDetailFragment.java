/*
 * Shows the full detail screen for one blert: its photo or text title, author, species, waterbody,
 * body text with tappable links and @mentions, a location map, the cred count and a short preview
 * of comments. The blert comes from the fragment arguments or saved state in onCreate.
 * onCreateView binds the views, onActivityCreated attaches the child map fragment, onStart
 * refreshes the blert and starts the cred and comment requests before updateUI fills the views,
 * and onResume places the map marker. Replies arrive later through imageReceived, dataReceived and
 * the cred broadcast receiver, each matched against a request id stored in a field. mBlert,
 * mComments and mHasUserGivenCred are shared by all of these paths, and onStop detaches the
 * receiver and the comment listener.
 */
package com.lorveno.common.fragments;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorveno.common.R;
import com.lorveno.common.activities.FSBlertGenericActivity;
import com.lorveno.common.activities.FSCommentActivity;
import com.lorveno.common.activities.FSLocaleProfile3_3Activity;
import com.lorveno.common.activities.FSMapActivity;
import com.lorveno.common.activities.FSUserGenericActivity;
import com.lorveno.common.activities.FSUserProfile2_1Activity;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_Comment;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_CommentArray;
import com.lorveno.common.utilities.FSUtil;
import com.lorveno.common.views.FSCommentViewCell;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSCredHelper;
import com.lorveno.common.web.FSObjectManager;
import com.lorveno.common.web.FSPictureAPIHelper;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as the callback for picture downloads, web API replies and taps inside the comment preview
 * cells, so every asynchronous result for this screen comes back to this one object.
 */
public class FSBlertDetailFragment extends Fragment implements FSPictureAPIHelper.PictureServiceHelperCallback, FSWebAPIServiceHelper.WebServiceHelperCallback, FSCommentViewCell.FSCommentViewCellInterface {

    private Button mBtnCommentSelected;
    private Button mBtnTopGiveCredSelected;
    private ImageView mImgTopUser;
    private ImageView mImgTopMain;
    private ImageView mImgHasIntelImage;
    private ImageView mImgCompleteImage;
    private ImageView mImgBottomUser;
    private ImageView mImgLocationPublicImage;
    private ImageView mImgUserGold;
    private ImageView mImgUserPro;

    /**
     * The blert on display. onStart replaces it with the object manager's copy, and
     * onSaveInstanceState saves it so a recreated fragment shows the same blert.
     */
    private FSObject_Blert mBlert = null;
    /**
     * Comments from the latest preview fetch, or from saved state. It stays null until one of
     * these arrives, and setupComments drops deleted entries from it.
     */
    private ArrayList<FSObject_Comment> mComments = null;

    /**
     * Whether the signed-in user has given cred, as last reported through the cred broadcast. It
     * decides whether the top button offers to give or to remove cred, and userSelectedGiveCred
     * asks for the opposite value.
     */
    private boolean mHasUserGivenCred = false;

    /**
     * Set in onStart from the sport string resource. When true, a public location alone is not
     * enough to show the map.
     */
    private boolean mIsHunting = false;

    private TextView mTxtTitle;
    private TextView mTxtGivenCredBy;
    private TextView mTxtCityState;
    private TextView mTxtFishType;
    private TextView mTxtUserNameTop;
    private LinearLayout mViewCommentLayout;
    private RelativeLayout mViewCreddersLayout;
    private RelativeLayout mTopDetailsContainer;
    private RelativeLayout mViewDetailsContainer;
    private RelativeLayout mHighlightReelContainer;
    private CheckBox mChkIncludeInHighlightReel;
    private TextView mTxtBody;
    private TextView mTxtBottomUserName;
    private TextView mTxtBottomFishType;
    private TextView mTxtTimeAgo;
    private TextView mTxtPostedOn;
    private RelativeLayout mMapButtonContainer;
    private RelativeLayout mMapContainer;
    private RelativeLayout mSpecieLayout;
    TextView mTxtWaterbody;
    RelativeLayout mWaterbodyLayout;
    TextView mTxtWaterbodyState;

    private SupportMapFragment mMapFragment = null;

    /**
     * Fetch id returned by the last cred setValue call. The receiver compares it so that only the
     * reply to the user's own change adjusts the cred count.
     */
    private String mSetCredId = null;
    /**
     * Request ids from the picture helper for the main photo and the two avatar views.
     * imageReceived routes each bitmap by comparing against them.
     */
    private String mBlertTopPhotoId = null;
    private String mUserTopPhotoId = null;
    private String mUserBottomPhotoId = null;
    /**
     * Id of the pending comment preview request. dataReceived ignores replies that don't match it,
     * and onStop clears it so late replies are dropped.
     */
    private String mCommentId = null;

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh creation has only the arguments. mComments stays null here, so the fetch started
        // in onStart fills it.
        if (savedInstanceState == null) {
            // Retrieve the blert that was passed into the fragment on creation
            mHasUserGivenCred = false;
            Bundle args = getArguments();
            if (args != null) {
                mBlert = args.getParcelable("blert");
            }
        } else {
            // Recreating the fragment
            mBlert = savedInstanceState.getParcelable("blert");
            // These keys must match the ones written in onSaveInstanceState, or the cred state and
            // comments are lost on recreation.
            mHasUserGivenCred = savedInstanceState.getBoolean("hasUserGivenCredit");
            mComments = savedInstanceState.getParcelableArrayList("comments");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the blert, the cred flag and the comment preview so onCreate can restore them
        // without waiting on the network.
        savedInstanceState.putParcelable("blert", mBlert);
        savedInstanceState.putBoolean("hasUserGivenCredit", mHasUserGivenCred);
        savedInstanceState.putParcelableArrayList("comments", mComments);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //  Get Map Fragment
        FragmentManager fm = getChildFragmentManager();
        // After recreation the child fragment manager has already restored the map fragment, so it
        // is found by tag rather than added a second time.
        mMapFragment = (SupportMapFragment) fm.findFragmentByTag("map_fragment");
        if (mMapFragment == null) {
            mMapFragment = SupportMapFragment.newInstance();
            FragmentTransaction ft = fm.beginTransaction();
            // The bottom_map container comes from the layout inflated in onCreateView, which runs
            // before onActivityCreated in the fragment lifecycle.
            ft.replace(R.id.bottom_map, mMapFragment, "map_fragment");
            ft.commit();
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        //  Setup map for location display
        GoogleMap map = mMapFragment.getMap();
        // getMap can return null when the map is not ready, and in that case no marker or camera
        // move happens during this resume.
        if (map != null) {
            UiSettings uiSettings = map.getUiSettings();
            uiSettings.setZoomControlsEnabled(false);

            // Same test that updateUI uses to show the map container, so the camera is only set up
            // for a visible map. For example, another user's public blert is shown in a fishing
            // build, but hidden when the sport string is "hunting".
            if ((mBlert.isMyBlert() && mBlert.shouldBlertShowMap()) || (mBlert.getLocationPublic() && !mIsHunting)) {
                // The map centers on the blert's own coordinates when it has a location value,
                // otherwise on its waterbody. With neither, it falls back to the blert's latitude
                // and longitude anyway.
                LatLng latLng = null;
                if (mBlert.doesBlertHaveLocationValue() == true) {
                    latLng = new LatLng(mBlert.getLatitude(), mBlert.getLongitude());
                } else if (mBlert.getWaterbody() != null) {
                    latLng = new LatLng(mBlert.getWaterbody().getLatitude(), mBlert.getWaterbody().getLongitude());
                } else {
                    latLng = new LatLng(mBlert.getLatitude(), mBlert.getLongitude());
                }

                // Only gold users and the blert's owner get a pin. The owner sees a blue pin and a
                // gold user viewing someone else's blert sees a purple one.
                if (FSAuthController.getInstance().isGold() == true || mBlert.isMyBlert() == true) {
                    int drawableId = (mBlert.isMyBlert()) ? R.drawable.icon_pin_blue : R.drawable.icon_pin_purple;
                    map.addMarker(new MarkerOptions()
                    .position(new LatLng(latLng.latitude, latLng.longitude))
                    .icon(BitmapDescriptorFactory.fromResource(drawableId))
                    .draggable(false));
                }

                //  Focus on blert location
                map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                // Zooms to level 14 with a 1 ms animation and no callback.
                map.animateCamera(CameraUpdateFactory.zoomTo(14.0f), 1, null);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so the map rule in updateUI and onResume follows the resource of
        // the running build.
        mIsHunting = getResources().getString(R.string.sport).equals("hunting");

        if (mBlert != null) {
            //  Refresh Blert info
            mBlert = FSObjectManager.getInstance().updateBlert(mBlert);

            // The receiver is keyed to this blert's id. The current cred value is only requested
            // for authenticated users, and its answer comes back through mCredValueReceiver.
            FSCredHelper.getInstance().registerValueReceiver(mBlert.getId(), mCredValueReceiver);
            if (FSAuthController.getInstance().isAuthenticated()) {
                FSCredHelper.getInstance().getValue(mBlert.getId());
            }
        }

        // The returned request id is kept so dataReceived can tell this reply from any other.
        mCommentId = FSWebAPIServiceHelper.getInstance().getBlertComments(this, getBlert().getId(), 1, 3, false, false);
        // Restored comments are drawn right away while the new fetch runs, and the reply redraws
        // them.
        if (mComments != null) {
            setupComments();
        }

        // Runs after the views were bound in onCreateView, because updateUI writes to all of them.
        updateUI();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Detaches both listeners so cred broadcasts and comment replies that arrive after the
        // fragment stops no longer touch its views.
        FSCredHelper.getInstance().unregisterValueReceiver(mCredValueReceiver);
        FSWebAPIServiceHelper.getInstance().removeListener(this, mCommentId);
        mCommentId = null;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Without a blert there is nothing to show, and the fragment provides no view.
        if (mBlert == null) {
            return null;
        }

        //  Setup layout from XML configuration
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.blert_detail_fragment, container, false);
        if (root == null) {
            return null;
        }

        //  Setup views
        mViewCreddersLayout = (RelativeLayout)root.findViewById(R.id.view_bottom_credders);
        mTxtGivenCredBy = (TextView)root.findViewById(R.id.txt_bottom_given_cred);
        mTxtTitle = (TextView)root.findViewById(R.id.txt_top_title);
        mTopDetailsContainer = (RelativeLayout)root.findViewById(R.id.top_details_container);
        mBtnCommentSelected = (Button)root.findViewById(R.id.btn_top_comment);
        mBtnTopGiveCredSelected = (Button)root.findViewById(R.id.btn_top_give_cred);
        Button btnUserTopSelected = (Button)root.findViewById(R.id.btn_top_user);
        Button btnUserBottomSelected = (Button)root.findViewById(R.id.btn_bottom_user);
        Button btnSpecieSelected = (Button)root.findViewById(R.id.btn_bottom_specie);
        Button btnWaterbodySelected = (Button)root.findViewById(R.id.btn_bottom_location);
        Button btnMapSelected = (Button)root.findViewById(R.id.btn_bottom_map);
        Button btnGivenCredSelected = (Button)root.findViewById(R.id.btn_bottom_given_cred);
        Button btnMapInAppPurchase = (Button)root.findViewById(R.id.btn_bottom_map_is_gold);
        mViewCommentLayout = (LinearLayout)root.findViewById(R.id.layout_bottom_comments);
        mChkIncludeInHighlightReel = (CheckBox)root.findViewById(R.id.view_top_chk_highlight_reel);
        mHighlightReelContainer = (RelativeLayout)root.findViewById(R.id.view_top_highlight_reel_container);
        mTxtCityState = (TextView)root.findViewById(R.id.txt_top_city_state);
        mTxtFishType = (TextView)root.findViewById(R.id.txt_top_fish_type);
        mTxtUserNameTop = (TextView)root.findViewById(R.id.txt_top_user_name);
        mImgBottomUser = (ImageView)root.findViewById(R.id.img_bottom_user);
        mImgTopUser = (ImageView)root.findViewById(R.id.img_top_user);
        mImgTopMain = (ImageView)root.findViewById(R.id.img_top_main);
        mImgHasIntelImage = (ImageView)root.findViewById(R.id.img_top_intel);
        mImgCompleteImage = (ImageView)root.findViewById(R.id.img_top_complete);
        mImgLocationPublicImage = (ImageView)root.findViewById(R.id.img_top_location_shared);
        mViewDetailsContainer = (RelativeLayout)root.findViewById(R.id.view_details_container);

        mImgTopUser = (ImageView)root.findViewById(R.id.img_top_user);
        mImgTopMain = (ImageView)root.findViewById(R.id.img_top_main);
        mImgBottomUser = (ImageView)root.findViewById(R.id.img_bottom_user);
        mImgUserGold = (ImageView)root.findViewById(R.id.img_bottom_user_gold);
        mImgUserPro = (ImageView)root.findViewById(R.id.img_bottom_user_pro);

        //  Set click listeners
        mBtnCommentSelected.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                userSelectedShowComments();
            }
        });

        mBtnTopGiveCredSelected.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                userSelectedGiveCred();
            }
        });

        // The top and bottom user buttons both open the blert author's profile.
        btnUserTopSelected.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                userSelectedUser(mBlert.getUser());
            }
        });

        btnUserBottomSelected.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                userSelectedUser(mBlert.getUser());
            }
        });

        btnSpecieSelected.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                userSelectedSpecie();
            }
        });

        btnWaterbodySelected.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                userSelectedWaterbody();
            }
        });

        btnMapSelected.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                userSelectedMap();
            }
        });

        btnGivenCredSelected.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                userSelectedGivenCred();
            }
        });

        // Shown to non-gold viewers of other users' blerts in place of the pin, and prompts them
        // to become gold members.
        btnMapInAppPurchase.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                userSelectedInAppPurchase();
            }
        });

        // By the time onClick runs the checkbox has already toggled, so userSelectedHighlightReel
        // sends the new checked state.
        mChkIncludeInHighlightReel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                userSelectedHighlightReel();
            }
        });

        mMapButtonContainer = (RelativeLayout)root.findViewById(R.id.bottom_map_is_gold_container);
        mMapContainer = (RelativeLayout)root.findViewById(R.id.bottom_map_container);
        mTxtBottomUserName = (TextView)root.findViewById(R.id.txt_bottom_user);
        mTxtTimeAgo = (TextView)root.findViewById(R.id.txt_bottom_time_ago);
        mTxtBody = (TextView)root.findViewById(R.id.txt_bottom_info);
        mTxtPostedOn = (TextView)root.findViewById(R.id.txt_bottom_date);
        mSpecieLayout = (RelativeLayout)root.findViewById(R.id.view_bottom_specie);
        mTxtBottomFishType = (TextView)root.findViewById(R.id.txt_bottom_specie);
        mWaterbodyLayout = (RelativeLayout)root.findViewById(R.id.view_bottom_location);
        mTxtWaterbody = (TextView)root.findViewById(R.id.txt_bottom_location);
        mTxtWaterbodyState = (TextView)root.findViewById(R.id.txt_bottom_sub_location);

        return root;
    }

    /**
     * Update the screen UI
     */
    private void updateUI() {
        // Rebuilds every view from mBlert and can be called repeatedly. It first detaches pending
        // image callbacks and clears the images, then issues fresh requests at the end.
        boolean isUserGold = FSAuthController.getInstance().isGold();
        // "non catch" and "location tip" blerts are text posts. They show their secondary text as
        // the title in place of the top details, and that text is not repeated in the body.
        boolean isBlertText = ("non catch".equals(getBlert().getBlertType()) == true || "location tip".equals(getBlert().getBlertType()) == true);

        //  Clear and remove all images
        FSPictureAPIHelper.getInstance().removeListener(this, mUserTopPhotoId);
        // Removing the listener first means a reply to an older request can no longer reach
        // imageReceived after the id fields are overwritten below.
        mImgTopUser.setImageBitmap(null);
        FSPictureAPIHelper.getInstance().removeListener(this, mBlertTopPhotoId);
        mImgTopMain.setImageBitmap(null);
        FSPictureAPIHelper.getInstance().removeListener(this, mUserBottomPhotoId);
        mImgBottomUser.setImageBitmap(null);

        if (isBlertText == true) {
            mTopDetailsContainer.setVisibility(View.GONE);
            mTxtTitle.setVisibility(View.VISIBLE);
            mTxtTitle.setText(getBlert().getSecondaryText());
        } else {
            mTopDetailsContainer.setVisibility(View.VISIBLE);
            mTxtTitle.setVisibility(View.GONE);
            // Builds "name, state" from the waterbody. For example, name "Lake A" and state "MN"
            // give "Lake A, MN", a name with no state leaves a trailing ", ", and no waterbody
            // gives an empty caption.
            String caption = "";
            if (getBlert().getWaterbody() != null) {
                if (getBlert().getWaterbody().getName() != null) {
                    //  City
                    caption = caption + getBlert().getWaterbody().getName() + ", ";
                }
                if (getBlert().getWaterbody().getState() != null) {
                    //  State
                    caption = caption + getBlert().getWaterbody().getState();
                }
            }
            mTxtCityState.setText(caption);
            if (getBlert().getSpecie() != null) {
                mTxtFishType.setText(getBlert().getSpecie().getName());
            } else {
                mTxtFishType.setText("");
            }
            mTxtUserNameTop.setText(getBlert().getUser().getName());
        }
        mBtnCommentSelected.setText(String.format(getResources().getString(R.string.comments_x), getBlert().getCommentCount()));

        // Starts with the give label. The cred receiver switches it to the remove label once the
        // user's cred state is known.
        setGiveCred(true);

        // Counts hidden icons, since it is incremented in each INVISIBLE branch. When all three
        // icons are hidden (count 3) the whole container is hidden. For example, no intel but
        // complete and public gives 1, so the container stays visible.
        int numVisibleDetailImages = 0;
        mImgUserGold.setVisibility(View.INVISIBLE);
        mImgUserPro.setVisibility(View.INVISIBLE);
        // The pro badge takes precedence over the gold badge, so at most one of them is shown.
        if (mBlert.getUser().isPro() == true) {
            mImgUserPro.setVisibility(View.VISIBLE);
        } else if (mBlert.getUser().isGold() == true){
            mImgUserGold.setVisibility(View.VISIBLE);
        }
        if (mBlert.getHasIntel() == true) {
            mImgHasIntelImage.setVisibility(View.VISIBLE);
        } else {
            mImgHasIntelImage.setVisibility(View.INVISIBLE);
            numVisibleDetailImages++;
        }
        if (mBlert.getIsComplete() == true) {
            mImgCompleteImage.setVisibility(View.VISIBLE);
        } else {
            mImgCompleteImage.setVisibility(View.INVISIBLE);
            numVisibleDetailImages++;
        }
        if (mBlert.getLocationPublic() == true) {
            mImgLocationPublicImage.setVisibility(View.VISIBLE);
        } else {
            mImgLocationPublicImage.setVisibility(View.INVISIBLE);
            numVisibleDetailImages++;
        }
        if (numVisibleDetailImages == 3) {
            mViewDetailsContainer.setVisibility(View.INVISIBLE);
        } else {
            mViewDetailsContainer.setVisibility(View.VISIBLE);
        }

        // The upgrade button is hidden for gold users and for the owner, the same two cases in
        // which onResume adds a pin.
        if (isUserGold == true || mBlert.isMyBlert() == true) {
            mMapButtonContainer.setVisibility(View.INVISIBLE);
        } else {
            mMapButtonContainer.setVisibility(View.VISIBLE);
        }
        // Must stay in step with the condition in onResume, which sets up the camera only for this
        // visible case.
        if ((mBlert.isMyBlert() && mBlert.shouldBlertShowMap()) || (mBlert.getLocationPublic() && !mIsHunting)) {
            mMapContainer.setVisibility(View.VISIBLE);
        } else {
            mMapContainer.setVisibility(View.GONE);
        }

        // Only a gold owner can feature a blert. The checkbox starts from the blert's stored
        // featured flag.
        if (isUserGold == true && mBlert.isMyBlert() == true) {
            mHighlightReelContainer.setVisibility(View.VISIBLE);
            mChkIncludeInHighlightReel.setChecked(mBlert.getFeatured());
        } else {
            mHighlightReelContainer.setVisibility(View.GONE);
        }

        //  Update Blert info
        mTxtBottomUserName.setText(getBlert().getUser().getName());
        mTxtTimeAgo.setText(FSUtil.relativeDateString(getBlert().getCreatedAt()));

        // Body first, then a blank line and the labeled secondary text for non-text blerts. For
        // example, body "Nice fish" with secondary text "Worm" gives "Nice fish\n\n<label>: Worm".
        String postBlertText = "";
        if (getBlert().getBody() != null && getBlert().getBody().length() > 0) {
            postBlertText = postBlertText + getBlert().getBody();
        }
        if (getBlert().getSecondaryText() != null && getBlert().getSecondaryText().length() > 0 && isBlertText == false) {
            if (postBlertText.length() > 0) {
                postBlertText = postBlertText + "\n\n";
            }
            postBlertText = postBlertText + getResources().getString(R.string.secondary_text) + ": " + getBlert().getSecondaryText();
        }

        SpannableStringBuilder linkSsb = null;
        int beginURL = postBlertText.indexOf("http://", 0);
        int beginMentionsURL = postBlertText.indexOf("@", 0);
        if (beginURL >= 0 || beginMentionsURL >= 0) {
            linkSsb = new SpannableStringBuilder(postBlertText);
            do {
                int beginMentionsEnd;
                // Each pass takes whichever of the next URL and the next mention starts first.
                // Both can't start at the same index, since one begins with 'h' and the other with
                // '@'.
                if (beginURL >= 0 && (beginMentionsURL < 0 || beginMentionsURL >= beginURL)) {
                    beginMentionsEnd = beginURL;
                } else {
                    beginMentionsEnd = beginMentionsURL;
                }

                //  The link ends at the earliest line break, space or sentence end
                int[] endCandidates = new int[] {
                        postBlertText.indexOf("\n", beginMentionsEnd + 1),
                        postBlertText.indexOf("\r", beginMentionsEnd + 1),
                        postBlertText.indexOf(" ", beginMentionsEnd + 1),
                        postBlertText.indexOf(". ", beginMentionsEnd + 1),
                        postBlertText.indexOf(".\n", beginMentionsEnd + 1)
                };
                int endURL = postBlertText.length();
                for (int candidate : endCandidates) {
                    if (candidate > 0 && candidate < endURL) {
                        endURL = candidate;
                    }
                }
                // When nothing ends the link early and the text ends with a period, that period is
                // left out. For example, "ask @sam." links "@sam".
                if (endURL == postBlertText.length() && postBlertText.endsWith(".") == true) {
                    --endURL;
                }

                // A mention span gets the name without its leading '@', while a URL span gets the
                // full matched text.
                String tempStr = postBlertText.substring(beginMentionsEnd, endURL);
                linkSsb.setSpan(
                        (beginMentionsEnd == beginURL) ? new HTTPClickableSpan(tempStr) : new UserClickableSpan(tempStr.substring(1)),
                        beginMentionsEnd,
                        endURL,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                beginURL = postBlertText.indexOf("http://", endURL);
                beginMentionsURL = postBlertText.indexOf("@", endURL);
            } while (beginURL >= 0 || beginMentionsURL >= 0);

            // Without LinkMovementMethod the TextView would draw the spans but ignore taps on
            // them.
            mTxtBody.setMovementMethod(LinkMovementMethod.getInstance());
        }

        //  Update body text
        if (postBlertText.length() == 0) {
            // Hidden when there is neither a body nor secondary text to add, including text blerts
            // that have no body.
            mTxtBody.setVisibility(View.GONE);
        } else {
            mTxtBody.setVisibility(View.VISIBLE);
            if (linkSsb != null) {
                mTxtBody.setText(linkSsb);
            } else {
                mTxtBody.setText(postBlertText);
            }
        }

        // Fixed month/day/year pattern in the US locale, whatever the device's locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        mTxtPostedOn.setText("Posted on " + simpleDateFormat.format(getBlert().getCreatedAt()));

        // The species row needs a positive id. A species with id 0 or less hides the row, even
        // though the top fish type text still shows its name.
        if (getBlert().getSpecie() != null && getBlert().getSpecie().getId() > 0) {
            mSpecieLayout.setVisibility(View.VISIBLE);
            mTxtBottomFishType.setText(getBlert().getSpecie().getName());
        } else {
            mSpecieLayout.setVisibility(View.GONE);
        }

        if (getBlert().getWaterbody() != null && getBlert().getWaterbody().getId() > 0) {
            mWaterbodyLayout.setVisibility(View.VISIBLE);
            mTxtWaterbody.setText(getBlert().getWaterbody().getName());
            mTxtWaterbodyState.setText(getBlert().getWaterbody().getState());
        } else {
            mWaterbodyLayout.setVisibility(View.GONE);
        }

        // A cache hit is shown at once. Otherwise the request id is stored so imageReceived can
        // place the bitmap when it arrives.
        Bitmap image = FSPictureAPIHelper.getInstance().getImageFromCache(getBlert().getUser().getAvatar().getStamp());
        if (image != null) {
            mImgTopUser.setImageBitmap(image);
        } else {
            mUserTopPhotoId = FSPictureAPIHelper.getInstance().getImage(getActivity(), this, getBlert().getUser().getAvatar().getStamp(), true, true);
        }
        // Only the first photo is shown, and blerts with no photos keep the cleared main image.
        if (getBlert().getPhotos().size() > 0) {
            image = FSPictureAPIHelper.getInstance().getImageFromCache(getBlert().getPhotos().get(0).getUrl());
            if (image != null) {
                mImgTopMain.setImageBitmap(image);
            } else {
                mBlertTopPhotoId = FSPictureAPIHelper.getInstance().getImage(getActivity(), this, getBlert().getPhotos().get(0).getUrl(), true, true);
            }
        }
        // The bottom avatar repeats the same lookup for the same avatar stamp under its own
        // request id.
        image = FSPictureAPIHelper.getInstance().getImageFromCache(getBlert().getUser().getAvatar().getStamp());
        if (image != null) {
            mImgBottomUser.setImageBitmap(image);
        } else {
            mUserBottomPhotoId = FSPictureAPIHelper.getInstance().getImage(getActivity(), this, getBlert().getUser().getAvatar().getStamp(), true, true);
        }
    }

    /* (non-Javadoc)
     * @see com.lorveno.common.web.FSPictureAPIHelper.PictureServiceHelperCallback#imageReceived(java.lang.String, int, android.graphics.Bitmap)
     */
    @Override
    public void imageReceived(String id, int resultCode, Bitmap bmp) {
        // Null bitmaps are ignored. Each stored id is checked on its own, so the bitmap goes to
        // whichever views requested that id.
        if (bmp != null) {
            if (mBlertTopPhotoId != null && mBlertTopPhotoId.equals(id) == true) {
                mImgTopMain.setImageBitmap(bmp);
            }
            if (mUserTopPhotoId != null && mUserTopPhotoId.equals(id) == true) {
                mImgTopUser.setImageBitmap(bmp);
            }
            if (mUserBottomPhotoId != null && mUserBottomPhotoId.equals(id) == true) {
                mImgBottomUser.setImageBitmap(bmp);
            }
        }
    }

    /**
     * Handle received data
     *
     * @param id - string that owns the received data
     * @param response - information retrieved from the API server
     */
    @Override
    public void dataReceived(String id, int resultCode, int responseType, FSResponse response) {
        // Accepts only a successful reply to the current preview request. A reply after onStop
        // fails the id test because mCommentId is then null, and the cast relies on this request
        // returning a comment array.
        if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS && id.equals(mCommentId) == true) {
            FSResponse_CommentArray responseArray = (FSResponse_CommentArray)response;
            mComments = responseArray.getComments();
            if (mComments != null) {
                setupComments();
            }
        }
    }

    public FSObject_Blert getBlert() {
        return mBlert;
    }

    /**
     * true shows the give-cred label and false the remove-cred label, both with the current count.
     * The "given cred by" row is hidden while the count is zero or less.
     */
    public void setGiveCred(boolean give) {
        if (give == true) {
            mBtnTopGiveCredSelected.setText(String.format(getResources().getString(R.string.give_cred_x), getBlert().getCredCount()));
        } else {
            mBtnTopGiveCredSelected.setText(String.format(getResources().getString(R.string.remove_cred_x), getBlert().getCredCount()));
        }

        if (getBlert().getCredCount() <= 0) {
            mViewCreddersLayout.setVisibility(View.GONE);
        } else {
            mViewCreddersLayout.setVisibility(View.VISIBLE);
            mTxtGivenCredBy.setText(String.format(getResources().getString(R.string.given_cred_by), getBlert().getCredCount()));
        }
    }

    /**
     * Handles every cred value broadcast for this blert. The fetch id tells the reply to the
     * user's own toggle apart from the plain value lookup started in onStart.
     */
    private BroadcastReceiver mCredValueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean hasUserGivenCred = FSCredHelper.getInstance().getValue(intent);
            String fetchId = FSCredHelper.getInstance().getFetchId(intent);

            // Only the reply to the user's own change adjusts the count, and only if the state
            // really flipped. For example, with count 5 and a stored false, a reply of true stores
            // 6, while a repeated true leaves it at 5.
            if (fetchId.equals(mSetCredId) == true) {
                if (mHasUserGivenCred != hasUserGivenCred) {
                    int count = (hasUserGivenCred == true) ? getBlert().getCredCount() + 1 : getBlert().getCredCount() - 1;
                    getBlert().setCredCount(count);
                    getBlert().setUpdatedAt(new Date());
                    FSObjectManager.getInstance().updateBlert(getBlert());
                }
                mHasUserGivenCred = hasUserGivenCred;
            } else {
                mHasUserGivenCred = hasUserGivenCred;
            }

            // If the user has given cred but the stored count is 0, it is raised to 1 so the count
            // and the credders row agree with the user's own cred.
            if (mHasUserGivenCred == true && getBlert().getCredCount() == 0) {
                getBlert().setCredCount(1);
                getBlert().setUpdatedAt(new Date());
                FSObjectManager.getInstance().updateBlert(getBlert());
            }

            // The label offers removal while the user has given cred and offers giving otherwise.
            setGiveCred((mHasUserGivenCred == true) ? false : true);
        }
    };

    private void userSelectedGiveCred() {
        // Nothing happens unless the user is signed in. The prompt method is expected to handle
        // the sign-in request.
        if (FSAuthController.getInstance().promptIfNotAuthenticated(getActivity()) == true) {
            // Asks for the opposite of the current state and keeps the fetch id so the receiver
            // can recognise the reply.
            mSetCredId = FSCredHelper.getInstance().setValue(mBlert.getId(), !mHasUserGivenCred);
            // When giving cred, the success alert and remove label appear at once without waiting.
            // The count and mHasUserGivenCred only change when the broadcast arrives. When
            // removing, the label waits for the broadcast.
            if (mHasUserGivenCred == false) {
                FSCredHelper.getInstance().alertUserOfSuccess();
                setGiveCred(mHasUserGivenCred);
            }
        }
    }

    private void userSelectedUser(FSObject_User user) {
        // Opens the profile from the full user object, with the same slide-from-right transition
        // used by the other navigation methods.
        Intent i = FSUserProfile2_1Activity.createUserIntent(new Intent(getActivity(), FSUserProfile2_1Activity.class), user);
        startActivity(i);
        getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
    }

    private void userSelectedSpecie() {
        Intent i = FSBlertGenericActivity.createSpecieIntent(new Intent(getActivity(), FSBlertGenericActivity.class), mBlert.getSpecie());
        startActivity(i);
        getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
    }

    private void userSelectedWaterbody() {
        Intent i = FSLocaleProfile3_3Activity.createLocaleIntent(new Intent(getActivity(), FSLocaleProfile3_3Activity.class), mBlert.getWaterbody());
        startActivity(i);
        getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
    }

    private void userSelectedGivenCred() {
        Intent i = FSUserGenericActivity.createCredderListIntent(new Intent(getActivity(), FSUserGenericActivity.class), mBlert);
        startActivity(i);
        getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
    }

    private void userSelectedInAppPurchase() {
        FSAuthController.getInstance().promptIfNotGoldMember(getActivity());
    }

    private void userSelectedMap() {
        // Same location priority as onResume: the blert's own coordinates, or the waterbody's when
        // the blert has no location value and a waterbody exists.
        double latitude = mBlert.getLatitude();
        double longitude = mBlert.getLongitude();
        if (mBlert.doesBlertHaveLocationValue() == false && mBlert.getWaterbody() != null) {
            latitude = mBlert.getWaterbody().getLatitude();
            longitude = mBlert.getWaterbody().getLongitude();
        }

        Intent i = FSMapActivity.createMapIntent(new Intent(getActivity(), FSMapActivity.class), latitude, longitude, mBlert.isMyBlert(), false);
        startActivity(i);
    }

    private void userSelectedShowComments() {
        // Comments need a signed-in user, and the prompt path leaves the screen unchanged.
        if (FSAuthController.getInstance().promptIfNotAuthenticated(getActivity()) == true) {
            ArrayList<FSObject_Comment> comments = null;
            // Passes a reversed copy, so mComments keeps its order for the preview and username
            // lookups. The intent gets null when no comments have been fetched yet.
            if (mComments != null) {
                comments = new ArrayList<FSObject_Comment>(mComments.size());
                for (int i=mComments.size()-1; i >= 0; --i) {
                    comments.add(mComments.get(i));
                }
            }

            Intent i = FSCommentActivity.createCommentIntent(new Intent(getActivity(), FSCommentActivity.class), mBlert, comments);
            startActivity(i);
            getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
        }
    }

    private void userSelectedHighlightReel() {
        // Sends the checkbox's new state. The reply only needs a success test, so the request id
        // is ignored.
        FSWebAPIServiceHelper.getInstance().setBlertFeatured(new FSWebAPIServiceHelper.WebServiceHelperCallback(){

            /* (non-Javadoc)
             * @see com.lorveno.common.web.FSWebAPIServiceHelper.WebServiceHelperCallback#dataReceived(java.lang.String, int, int, com.lorveno.common.objects.FSResponse)
             */
            @Override
            public void dataReceived(String id, int resultCode, int responseType,
                    FSResponse response) {
                // On success the blert stores the featured flag and is saved through the object
                // manager so other screens see it.
                if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
                    mBlert.setFeatured(mChkIncludeInHighlightReel.isChecked());
                    mBlert.setUpdatedAt(new Date());
                    FSObjectManager.getInstance().updateBlert(mBlert);
                } else {
                    // On failure the checkbox is toggled back to its state before the tap.
                    mChkIncludeInHighlightReel.setChecked(!mChkIncludeInHighlightReel.isChecked());
                }
            }
        }, mBlert.getId(), mChkIncludeInHighlightReel.isChecked(), false);
    }

    /**
     * Rebuilds the comment preview from mComments. Callers are onStart with restored comments and
     * dataReceived after a fetch.
     */
    protected void setupComments() {
        if (mComments != null) {
            // The fetched comments are only a preview; the counts shown are the blert's own.
            mBtnCommentSelected.setText(String.format(getResources().getString(R.string.comments_x), mBlert.getCommentCount()));

            //  Ensure comments are not marked as deleted
            mComments = FSObjectManager.getInstance().filterDeletedComments(mComments);

            //  Update count just to be safe: never fewer than the comments shown
            if (mComments.size() > mBlert.getCommentCount()) {
                // The blert's count is raised when more comments are held than it reports. For
                // example, 4 comments against a count of 2 store 4, but the count is never lowered
                // here.
                mBlert.setCommentCount(mComments.size());
                mBlert.setUpdatedAt(new Date());
                FSObjectManager.getInstance().updateBlert(mBlert);
            }

            //  Remove all existing views
            mViewCommentLayout.removeAllViews();

            //  Update screen
            if (mComments.size() == 0) {
                //  No comments to show

            } else {
                final float scale = getResources().getDisplayMetrics().density;

                //  Add the "See All Comments" button
                int pixels = (int)(40 * scale + 0.5f);
                Button seeAllCommentsButton = new Button(getActivity());
                seeAllCommentsButton.setText(String.format(getResources().getString(R.string.see_all_x_comments), mBlert.getCommentCount()));
                seeAllCommentsButton.setTextColor(getResources().getColor(R.color.blue));
                seeAllCommentsButton.setBackgroundResource(R.drawable.background_blert_details);
                seeAllCommentsButton.setTextSize(16.0f);
                seeAllCommentsButton.setTypeface(Typeface.DEFAULT_BOLD);
                seeAllCommentsButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels));
                // Every view is inserted at index 0, so each later insert lands above the earlier
                // ones. With three comments the final order from the top is header, comment 2,
                // comment 1, comment 0, then this button at the bottom.
                mViewCommentLayout.addView(seeAllCommentsButton, 0);

                seeAllCommentsButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        userSelectedShowComments();
                    }
                });

                //  Limit showing only upto three comments
                int commentCount = mComments.size();
                // At most the first three comments of the list are drawn, whatever their total.
                if (commentCount > 3) {
                    commentCount = 3;
                }

                //  Add each comment to the view
                for (int i=0; i < commentCount; i++) {
                    FSObject_Comment comment = mComments.get(i);

                    LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Each cell is inflated without a parent and placed by the addView call below.
                    FSCommentViewCell commentCell = (FSCommentViewCell)inflater.inflate(R.layout.comment_cell, null);
                    if (commentCell != null) {
                        // Passing this as the cell interface routes taps inside the cell back to
                        // the FSCommentViewCell_ methods below.
                        commentCell.setComment(comment, getActivity(), this);
                        mViewCommentLayout.addView(commentCell, 0);
                    }
                }

                //  Add the header for all comments
                pixels = (int)(30 * scale + 0.5f);
                TextView commentsHeader = new TextView(getActivity());
                commentsHeader.setText(String.format(getResources().getString(R.string.comments_x), mBlert.getCommentCount()));
                commentsHeader.setTextSize(18.0f);
                commentsHeader.setGravity(Gravity.CENTER_VERTICAL);
                commentsHeader.setBackgroundColor(Color.WHITE);
                commentsHeader.setTextColor(Color.BLACK);
                commentsHeader.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels));
                mViewCommentLayout.addView(commentsHeader, 0);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.lorveno.common.views.FSCommentViewCell.FSCommentViewCellInterface#FSCommentViewCell_userDidSelectComment(com.lorveno.common.objects.FSObject_Comment)
     */
    @Override
    public void FSCommentViewCell_userDidSelectComment(FSObject_Comment comment) {
        // Tapping a comment opens its author's profile.
        userSelectedUser(comment.getUser());
    }

    /* (non-Javadoc)
     * @see com.lorveno.common.views.FSCommentViewCell.FSCommentViewCellInterface#FSCommentViewCell_userDidSelectDeleteComment(com.lorveno.common.objects.FSObject_Comment)
     */
    @Override
    public void FSCommentViewCell_userDidSelectDeleteComment(FSObject_Comment comment) {
        //  Not used in this fragment
    }

    /* (non-Javadoc)
     * @see com.lorveno.common.views.FSCommentViewCell.FSCommentViewCellInterface#FSCommentViewCell_userDidSelectUsername(java.lang.String)
     */
    @Override
    public void FSCommentViewCell_userDidSelectUsername(String username) {
        // A tapped name is matched first against the preview comment authors, then the blert's
        // author. A match opens the profile from the user object, and otherwise a profile intent
        // is built from the name alone.
        if (username != null) {
            FSObject_User selectedUser = null;
            // The loop stops at the first author whose name equals the tapped name exactly.
            for (int index=0; selectedUser == null && index < mComments.size(); ++index) {
                FSObject_Comment comment = mComments.get(index);
                if (username.equals(comment.getUser().getName()) == true) {
                    selectedUser = comment.getUser();
                }
            }
            if (selectedUser == null && username.equals(mBlert.getUser().getName()) == true) {
                selectedUser = mBlert.getUser();
            }
            if (selectedUser != null) {
                Intent intent = FSUserProfile2_1Activity.createUserIntent(new Intent(getActivity(),FSUserProfile2_1Activity.class), selectedUser);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
            } else {
                Intent intent = FSUserProfile2_1Activity.createUserNameIntent(new Intent(getActivity(),FSUserProfile2_1Activity.class), username);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
            }
        }
    }

    private class UserClickableSpan extends ClickableSpan {
        String mUsername = null;

        public UserClickableSpan(String username) {
            mUsername = username;
        }

        /* (non-Javadoc)
         * @see android.text.style.ClickableSpan#onClick(android.view.View)
         */
        @Override
        public void onClick(View widget) {
            Intent intent = FSUserProfile2_1Activity.createUserNameIntent(new Intent(getActivity(),FSUserProfile2_1Activity.class), mUsername);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
        }
    }

    private class HTTPClickableSpan extends ClickableSpan {
        String mUrl = null;

        public HTTPClickableSpan(String url) {
            mUrl = url;
        }

        /* (non-Javadoc)
         * @see android.text.style.ClickableSpan#onClick(android.view.View)
         */
        @Override
        public void onClick(View widget) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(mUrl));
                getActivity().startActivity(i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), "An error occurred while trying to open " + mUrl, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
