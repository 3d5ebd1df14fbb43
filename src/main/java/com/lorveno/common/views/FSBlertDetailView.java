/*
 * Detail panel for one blert that inflates its own layout in every constructor and keeps
 * references to its child views. It redraws them from the model whenever setBlert receives a
 * different object. updateUI fills in the user, species, body, bait text, locale, counters, date
 * and main photo. The signed-in user's gold flag and the canShowMap rule decide which map controls
 * and whether the highlight-reel checkbox appear. Section taps, clickable spans in the body and a
 * double tap all become calls on one optional delegate, and the view never changes the model
 * itself.
 */
package com.lorveno.common.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_Specie;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSObject_Waterbody;
import com.lorveno.common.utilities.FSUtil;
import com.lorveno.common.web.FSPictureAPIHelper;

public class FSBlertDetailView extends LinearLayout {
	private FSObject_Blert mBlert = null;
	
	private RelativeLayout vwTopContainer = null;
	private RelativeLayout vwLocaleContainer = null;
	private RelativeLayout vwUserContainer = null;
	private RelativeLayout vwMapContainer = null;
	private RelativeLayout vwMapButtonContainer = null;
	private RelativeLayout vwHighlightReelContainer = null;
	
	private LinearLayout vwCredContainer = null;
	
	private LinearLayout vwBottomContainer = null;
	private LinearLayout vwBaitContainer = null;
	
	private ImageView vwImgBlert = null;
	private RoundImageView vwImgUser = null;
	
	private TextView vwTxtMapTapText = null;
	private TextView vwTxtSpecie = null;
	private TextView vwTxtUserName = null;
	private TextView vwTxtUserAbility = null;
	private TextView vwTxtLocaleName = null;
	private TextView vwTxtBait = null;
	private TextView vwTxtDescription = null;
	private TextView vwTxtViews = null;
	private TextView vwTxtCredGiven = null;
	private TextView vwTxtPostedAt = null;
	private TextView vwTxtComments = null;
	private CheckBox chkHighlightReel = null;
	
	/**
	 * Receives every touch from onTouchEvent; only its double-tap path leads to a delegate call.
	 */
	private GestureDetector mDetector;
	
	/**
	 * Optional receiver for all user actions; each handler checks it for null and does nothing
	 * when it is unset.
	 */
	private FSBlertDetailViewDelegate mBlertDetailViewDelegate = null;

	/**
	 * Constructors
	 */
	public FSBlertDetailView(Context context) {
		// Each constructor inflates before returning, so the view fields are already set when
		// setBlert or the count setters run.
		super(context);
		
		// Initialize the UI
		initalizeUIHooks();
	}

	public FSBlertDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Initialize the UI
		initalizeUIHooks();
	}

	public FSBlertDetailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Initialize the UI
		initalizeUIHooks();
	}
	
	/**
	 * Setters/Getters
	 */
	public void setBlertDetailViewDelegate(FSBlertDetailViewDelegate blertDetailViewDelegate) {
		mBlertDetailViewDelegate = blertDetailViewDelegate;
	}
	
	public void setBlert(FSObject_Blert blert) {
		// This is an identity check, not equals: passing the same object again skips the redraw
		// even if its fields changed. Passing null after a blert hides both containers.
		if (blert != mBlert) {
			mBlert = blert;
			
			updateUI();
		}
	}
	public void setImageWidth(int w) {
		// The top container becomes w pixels high and RATIO times w wide; with RATIO at 1.0, w of
		// 720 gives a 720 by 720 square.
		float RATIO = 1.0F;
		if (vwTopContainer != null) {
			vwTopContainer.setLayoutParams(new LinearLayout.LayoutParams((int)RATIO*w, w));
		}
	}
	
	private void initalizeUIHooks() {
		// Inflates view_blert_detail with this view as the parent, so the findViewById calls below
		// search the newly added children.
		inflate(getContext(), R.layout.view_blert_detail, this);
		
		vwTopContainer = (RelativeLayout)findViewById(R.id.view_top_container);
		vwBottomContainer = (LinearLayout)findViewById(R.id.view_bottom_container);
		vwBaitContainer = (LinearLayout)findViewById(R.id.view_bait_container);
		vwLocaleContainer = (RelativeLayout)findViewById(R.id.view_locale_container);
		vwUserContainer = (RelativeLayout)findViewById(R.id.view_user_container);
		vwCredContainer = (LinearLayout)findViewById(R.id.view_cred_container);
		vwMapContainer = (RelativeLayout)findViewById(R.id.bottom_map_container);
		vwMapButtonContainer = (RelativeLayout)findViewById(R.id.bottom_map_is_gold_container);
		vwHighlightReelContainer = (RelativeLayout)findViewById(R.id.container_highlight_reel);
		
		vwTxtMapTapText = (TextView)findViewById(R.id.bottom_map_tap_text);
		vwImgBlert = (ImageView) findViewById(R.id.img_blert);
		vwImgUser = (RoundImageView) findViewById(R.id.img_user);
		vwTxtSpecie = (TextView) findViewById(R.id.txt_species);
		vwTxtUserName = (TextView) findViewById(R.id.txt_user);
		vwTxtUserAbility = (TextView) findViewById(R.id.txt_user_ability);
		vwTxtLocaleName = (TextView) findViewById(R.id.txt_locale);
		vwTxtBait = (TextView) findViewById(R.id.txt_bait);
		vwTxtViews = (TextView) findViewById(R.id.txt_views);
		vwTxtCredGiven = (TextView) findViewById(R.id.txt_cred);
		vwTxtPostedAt = (TextView) findViewById(R.id.txt_posted_at);
		vwTxtDescription = (TextView) findViewById(R.id.txt_description);
		vwTxtComments = (TextView) findViewById(R.id.txt_comments);
		chkHighlightReel = (CheckBox) findViewById(R.id.chk_highlight_reel);
		
		vwTxtSpecie.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBlertDetailViewDelegate != null) {
					// The listeners read mBlert at click time, so they always report the related
					// object of the blert currently shown.
					mBlertDetailViewDelegate.fsBlertDetailView_userDidPressSpecie(mBlert.getSpecie());
				}
			}
		});
		
		vwLocaleContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBlertDetailViewDelegate != null) {
					mBlertDetailViewDelegate.fsBlertDetailView_userDidPressLocale(mBlert.getWaterbody());
				}
			}
		});

		vwUserContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBlertDetailViewDelegate != null) {
					mBlertDetailViewDelegate.fsBlertDetailView_userDidPressUser(mBlert.getUser());
				}
			}
		});

		vwCredContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBlertDetailViewDelegate != null) {
					mBlertDetailViewDelegate.fsBlertDetailView_userDidPressCred();
				}
			}
		});

		vwMapContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The map tap is forwarded only if canShowMap still holds at tap time, the same
				// rule updateUI uses for the container's visibility.
				if (mBlertDetailViewDelegate != null && canShowMap()) {
					mBlertDetailViewDelegate.fsBlertDetailView_userDidPressMap();
				}
			}
		});
		
		vwMapButtonContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBlertDetailViewDelegate != null) {
					mBlertDetailViewDelegate.fsBlertDetailView_userDidPressGold();
				}
			}
		});
		
		// Setup gesture detector
		DoubleTapListener listener = new DoubleTapListener();
		// The same listener must also be registered as the double-tap listener, or
		// onDoubleTapEvent would never be called.
		mDetector = new GestureDetector(getContext(), listener);
		mDetector.setOnDoubleTapListener(listener);
	}
	
	private boolean canShowMap() {
		boolean isHunting = FSAuthController.getInstance().isHunting();
		// True when the blert belongs to the signed-in user and its shouldBlertShowMap flag is
		// set, or when its location is public and the user is not hunting. Example: another user's
		// blert with a public location is mappable unless isHunting is true.
		return (mBlert.isMyBlert() && mBlert.shouldBlertShowMap()) || (mBlert.getLocationPublic() && !isHunting);
	}
	
	public void setCredCount(int count) {
		if (vwTxtCredGiven != null) {
			vwTxtCredGiven.setText(String.format("%d", count));
		}
	}
	public void setCommentCount(int count) {
		if (vwTxtComments != null) {
			vwTxtComments.setText(String.format("Comments (%d)", count));
		}
	}
	public void setHighlightReel(boolean featured) {
		if (chkHighlightReel != null) {
			chkHighlightReel.setChecked(featured);
		}
	}
	public boolean getHighlightReel() {
		// Reports false when the layout has no checkbox.
		return chkHighlightReel != null ? chkHighlightReel.isChecked() : false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mDetector != null) {
			mDetector.onTouchEvent(event);	
		}
		// Always claims the event, so the view receives the rest of each gesture and the detector
		// can see both taps of a double tap.
		return true;
	}
	
	private void updateUI() {
		if (mBlert != null) {
			
			// The signed-in user's gold flag decides below whether the upgrade button and the
			// highlight reel appear.
			boolean isAuthedUserGold = FSAuthController.getInstance().isGold();
			boolean isHunting = FSAuthController.getInstance().isHunting();
			
			if ("non catch".equals(mBlert.getBlertType()) || "location tip".equals(mBlert.getBlertType())) {
			} else {
			}
			
			vwTopContainer.setVisibility(VISIBLE);
			vwBottomContainer.setVisibility(VISIBLE);

			// update user name
			if (mBlert.getUser()!=null) {
				vwTxtUserName.setText(mBlert.getUser().getName());
				vwTxtUserAbility.setVisibility(View.VISIBLE);
				vwTxtUserAbility.setTextColor(getResources().getColor(R.color.white));
				// Only the first matching role is shown, checked in the order sponsor, staff,
				// admin, pro, gold. For example, a staff user who is also gold shows STAFF in
				// white. With none of these roles, the label is removed from the layout.
				if (mBlert.getUser().isSponsor()) {
					vwTxtUserAbility.setText("sponsor".toUpperCase());
				} else if (mBlert.getUser().isStaff()) {
					vwTxtUserAbility.setText("staff".toUpperCase());
				} else if (mBlert.getUser().isAdmin()) {
					vwTxtUserAbility.setText("admin".toUpperCase());
				} else if (mBlert.getUser().isPro()) {
					vwTxtUserAbility.setText("pro".toUpperCase());
					vwTxtUserAbility.setTextColor(getResources().getColor(R.color.blert_detail_name));
				} else if (mBlert.getUser().isGold()) {
					vwTxtUserAbility.setText("gold".toUpperCase());
					vwTxtUserAbility.setTextColor(getResources().getColor(R.color.gold));
				} else {
					vwTxtUserAbility.setVisibility(View.GONE);
				}
				
				// The avatar stamp is taken from the cache when present. Otherwise the view is
				// cleared first so the previous blert's avatar does not stay, and the request
				// callback sets the bitmap when it arrives.
				Bitmap userPhoto = FSPictureAPIHelper.getInstance().getImageFromCache(mBlert.getUser().getAvatar().getStamp());
				if (userPhoto != null) {
					vwImgUser.setImageBitmap(userPhoto);
				} else {
					vwImgUser.setImageBitmap(null);
					FSPictureAPIHelper.getInstance().getImage(getContext(), new FSPictureAPIHelper.PictureServiceHelperCallback() {
						@Override
						public void imageReceived(String id, int resultCode, Bitmap bmp) {
							if (bmp!=null && vwImgUser!=null) {
								vwImgUser.setImageBitmap(bmp);
							}
						}
					}, mBlert.getUser().getAvatar().getStamp(), true, true);
				}
			}
			
			// Update specie
			if (mBlert.getSpecie() != null && mBlert.getSpecie().getName() != null && mBlert.getSpecie().getName().length()>0) {
				// The species label is removed from the layout when there is no species or its
				// name is null or empty.
				vwTxtSpecie.setText(mBlert.getSpecie().getName());
				vwTxtSpecie.setVisibility(View.VISIBLE);
			} else {
				vwTxtSpecie.setVisibility(View.GONE);
			}
			
			// Update blert body
			updateUIBody();
			
			// Update secondary text
			if (mBlert.getSecondaryText() != null && mBlert.getSecondaryText().length()>0) {
				// The whole bait container hides when the secondary text is null or empty, not
				// just its text view.
				vwTxtBait.setText(mBlert.getSecondaryText());
				vwBaitContainer.setVisibility(View.VISIBLE);
			} else {
				vwBaitContainer.setVisibility(View.GONE);
			}
			
			// Update locale text
			if (mBlert.getWaterbody() != null && mBlert.getWaterbody().getName() != null && mBlert.getWaterbody().getName().length() > 0) {
				vwTxtLocaleName.setText(mBlert.getWaterbody().getName());
				vwLocaleContainer.setVisibility(View.VISIBLE);
			} else {
				vwLocaleContainer.setVisibility(View.GONE);
			}
			
			// Update Cred, views
			this.setCredCount(mBlert.getCredCount());
			this.setCommentCount(mBlert.getCommentCount());
			vwTxtViews.setText(String.format("%d", mBlert.getViewsCount()));
			
			// Post date
			vwTxtPostedAt.setText(FSUtil.relativeDateString(mBlert.getCreatedAt()));
			
			// Update Image
			String blertImage = null;
			// A location tip shows its waterbody's tip image; any other blert uses the full URL of
			// its first photo.
			if (mBlert.isLocationTip() && mBlert.getWaterbody() != null && mBlert.getWaterbody().getTipImage() != null) {
				blertImage = mBlert.getWaterbody().getTipImage().getUrl(); 
			} else if (mBlert.getPhotos().size() > 0) {
				blertImage = mBlert.getPhotos().get(0).getUrl();
			}
			
			if (blertImage != null) {
				Bitmap blertPhoto = FSPictureAPIHelper.getInstance().getImageFromCache(blertImage);
				if (blertPhoto != null) {
					vwImgBlert.setImageBitmap(blertPhoto);
				} else {
					// Cleared before the request, so the old photo does not show while the new one
					// loads; the callback ignores a null bitmap.
					vwImgBlert.setImageBitmap(null);
					FSPictureAPIHelper.getInstance().getImage(getContext(), new FSPictureAPIHelper.PictureServiceHelperCallback() {
						@Override
						public void imageReceived(String id, int resultCode, Bitmap bmp) {
							if (bmp!=null && vwImgBlert!=null) {
								vwImgBlert.setImageBitmap(bmp);
							}
						}
					}, blertImage, true, true);
				}
			}
			
			// Setup the "Map" portion
			if (isAuthedUserGold || mBlert.isMyBlert()) {
				// The upgrade button is hidden for gold users and on the user's own blert, but
				// stays INVISIBLE so its space is kept. The map section, by contrast, is removed
				// with GONE when canShowMap fails.
				vwMapButtonContainer.setVisibility(View.INVISIBLE);
			} else {
				vwMapButtonContainer.setVisibility(View.VISIBLE);
			}
			if (canShowMap()) {
				vwMapContainer.setVisibility(View.VISIBLE);
			} else {
				vwMapContainer.setVisibility(View.GONE);
			}
			
			// Setup highlight reel
			if (isAuthedUserGold && mBlert.isMyBlert()) {
				vwHighlightReelContainer.setVisibility(View.VISIBLE);
				// Detaching before setChecked and re-attaching after means only user taps reach
				// the delegate; in the reverse order, every redraw would be reported as a press.
				chkHighlightReel.setOnCheckedChangeListener(null); // We don't want to fire a press event
				chkHighlightReel.setChecked(mBlert.getFeatured());
				chkHighlightReel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (mBlertDetailViewDelegate != null) {
							// The new checked state is not passed; getHighlightReel exposes it.
							mBlertDetailViewDelegate.fsBlertDetailView_userDidPressHighlighReel();
						}
					}
				});
			} else {
				vwHighlightReelContainer.setVisibility(View.GONE);
			}
		} else {
			// A null blert hides both halves rather than leaving stale content visible.
			vwTopContainer.setVisibility(GONE);
			vwBottomContainer.setVisibility(GONE);
		}
	}
	
	private void updateUIBody() {
		if (mBlert != null) {
			// Starting from an empty string means setSpannableString is still called when the body
			// is null or empty.
			String text = "";
			
			if (mBlert.getBody() != null && mBlert.getBody().length() > 0) {
				text += mBlert.getBody();
			}
			
			// FSUtil calls back with each matched piece of text and its pattern type, and receives
			// the span to attach to it.
			FSUtil.setSpannableString(text, vwTxtDescription, new FSUtil.SpannableStringBuilderFoundItem() {
				@Override
				public ClickableSpan clickableSpan(String match, int clickableSpanType) {
					ClickableSpan cs = null;
					// The type tells which pattern FSUtil matched. A link becomes a link span and a
					// username a username span, and any other type gets no span.
					switch (clickableSpanType) {
					case FSUtil.kFSUtilClickableSpanTypeUrl:
						cs = new HTTPClickableSpan(match);
						break;
					case FSUtil.kFSUtilClickableSpanTypeUsername:
						cs = new UsernameClickableSpan(match);
						break;
					}
					return cs;
				}
			});
		}
	}
	
	/**
	 * Holds the matched username text and passes it to the delegate when the span is tapped.
	 */
	private class UsernameClickableSpan extends ClickableSpan {
		String mUsername = null;
		public UsernameClickableSpan(String username) {
			mUsername = username;
		}
		
	    @Override
        public void onClick(View widget) {
			if (mBlertDetailViewDelegate != null) {
				mBlertDetailViewDelegate.fsBlertDetailView_userDidPressUsername(mUsername);
			}
        }
		
	}

	/**
	 * Holds the matched URL text and hands it to the delegate on tap; the view does not open it
	 * itself.
	 */
	private class HTTPClickableSpan extends ClickableSpan {
		String mUrl = null;
		public HTTPClickableSpan(String urlStr) {
			mUrl = urlStr;
		}
		
	    @Override
        public void onClick(View widget) {
			if (mBlertDetailViewDelegate != null) {
				mBlertDetailViewDelegate.fsBlertDetailView_userDidPressUrl(mUrl);
			}
        }
	}
	
	/**
	 * Double Tap
	 */
	public class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Single taps and downs are marked handled but trigger nothing.
			return true;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			 return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			// onDoubleTapEvent fires for the down, the moves and the up of the second tap, so
			// acting only on ACTION_UP gives one cred press per double tap.
			if (e.getActionMasked() != MotionEvent.ACTION_UP) {
				return true;
			}
			// The context is cast to Activity, so this view needs an Activity context. The
			// delegate hears the double tap only when promptIfNotAuthenticated returns true.
			if (FSAuthController.getInstance().promptIfNotAuthenticated((Activity)getViewContext())) {
				if (mBlertDetailViewDelegate != null) {
					mBlertDetailViewDelegate.fsBlertDetailView_userDidPressCred();
				}	
			}
			return true;
		}
		
	}
	
	/**
	 * Blert Detail View Delegate
	 */
	public interface FSBlertDetailViewDelegate {
		/**
		 * Callbacks come from click, checked-change and gesture handlers. The callbacks that take
		 * an argument receive the current blert's species, waterbody or user, or the tapped span
		 * text.
		 */
		public abstract void fsBlertDetailView_userDidPressGold();
		public abstract void fsBlertDetailView_userDidPressCred();
		public abstract void fsBlertDetailView_userDidPressMap();
		public abstract void fsBlertDetailView_userDidPressSpecie(FSObject_Specie specie);
		public abstract void fsBlertDetailView_userDidPressLocale(FSObject_Waterbody waterbody);
		public abstract void fsBlertDetailView_userDidPressUser(FSObject_User user);
		public abstract void fsBlertDetailView_userDidPressUsername(String username);
		public abstract void fsBlertDetailView_userDidPressUrl(String url);
		public abstract void fsBlertDetailView_userDidPressHighlighReel();
	}
	
	
	/**
	 * Used by the double-tap handler, which casts the result to Activity.
	 */
	private Context getViewContext() {
		return getContext();
	}
}
