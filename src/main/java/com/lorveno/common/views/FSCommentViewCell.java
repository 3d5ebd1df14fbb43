/*
 * Shows one comment as a list row. setComment fills in the body text, the relative post time, the
 * author's name and the avatar, and builds a gesture detector that the row's touch handler feeds.
 * A confirmed single tap reports the comment to the delegate. A double tap toggles a delete button
 * when the host has enabled deletion and the comment allows it, and usernames in the body report
 * the tapped name. The avatar comes from the shared picture cache or, on a miss, from an async
 * request whose id is kept so that imageReceived ignores answers meant for an earlier comment.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_Comment;
import com.lorveno.common.utilities.FSUtil;
import com.lorveno.common.web.FSPictureAPIHelper;

public class FSCommentViewCell extends RelativeLayout implements FSPictureAPIHelper.PictureServiceHelperCallback{

	private FSObject_Comment mComment;
	/**
	 * Id of the pending avatar request; it stays null until a cache miss starts one.
	 */
	private String			 mUserPhotoId	= null;
	private GestureDetector mDetector;
	/**
	 * Set by setIsDeleteable and read only on double tap, where it decides whether the delete
	 * button may appear.
	 */
	private boolean			mIsDeleteable	= false;
	/**
	 * Whether the delete button is visible right now.
	 */
	private boolean			mIsDeleteShown	= false;
	private FSCommentViewCellInterface mDelegate	= null;


	public FSCommentViewCell(Context context) {
		super(context);
	}

	public FSCommentViewCell(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public FSCommentViewCell(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		// setComment must have run first, because the detector is created there.
		mDetector.onTouchEvent(event);

		// Every touch is consumed, so the down event is kept and the detector also gets the later
		// events it needs to recognise taps and double taps.
		return true;
	}

	public void setComment(FSObject_Comment comment, Context context, FSCommentViewCellInterface delegate){
		if(comment != null){
			// If the new comment has the same id as the current one, nothing is rebound, not even
			// the delegate. The first call, or a different id, rebuilds everything.
			if(mComment == null || mComment.getId() != comment.getId()){
				mComment = comment;
				mDelegate = delegate;

				//Body Gesture Detector
				SwipeListener listener = new SwipeListener();
				mDetector = new GestureDetector(getContext(), listener);
				// The same listener also handles double taps, which need this separate
				// registration.
				mDetector.setOnDoubleTapListener(listener);

				// Stops listening for the previous avatar request and blanks the image, so a
				// reused cell does not show the old author's photo while the new one loads.
				FSPictureAPIHelper.getInstance().removeListener(this, mUserPhotoId);
				RoundImageView imageView = (RoundImageView)findViewById(R.id.img_user);
				imageView.setImageBitmap(null);

				//Body
				TextView body = (TextView)findViewById(R.id.txt_body);
				String strBody = getComment().getBody();
				
				// A null body shows as empty text. Otherwise FSUtil finds items in the text and
				// asks this callback for a span for each one.
				if (strBody == null) {
					body.setText("");
				}
				else {
					FSUtil.setSpannableString(strBody, body, new FSUtil.SpannableStringBuilderFoundItem() {
						
						@Override
						public ClickableSpan clickableSpan(String str, int type) {
							// Type 1 marks a username
							if (type == FSUtil.kFSUtilClickableSpanTypeUsername) {
								// Only usernames get a span, which reports the name to the
								// delegate; any other type returns null.
								return new UsernameClickableSpan(str);
							}
							else
								return null;
						}
					});
				}



				//Date
				TextView postDate = (TextView)findViewById(R.id.txt_posted_at);
				postDate.setText(FSUtil.relativeDateString(getComment().getCreatedAt()));
				//Name
				TextView userName = (TextView)findViewById(R.id.txt_username);
				userName.setText(getComment().getUser().getName());

				Bitmap userPhoto =
						FSPictureAPIHelper.getInstance().getImageFromCache(getComment().getUser().getAvatar().getUrl());
				// On a cache hit the photo is set at once. On a miss the returned request id is
				// kept, so imageReceived can match the answer.
				if(userPhoto != null) {
					RoundImageView image = (RoundImageView)findViewById(R.id.img_user);
					image.setImageBitmap(userPhoto);
				}
				else {
					mUserPhotoId = FSPictureAPIHelper.getInstance()
							.getImage(context, this, getComment().getUser().getAvatar().getUrl(), true, true);
				}
			    // Each new bind starts with the delete button hidden and mIsDeleteShown cleared.
			    setDeleteable(false);
			}
		}
	} 

	public FSObject_Comment getComment(){
		return mComment;
	}

	@Override
	public void imageReceived(String id, int resultCode, Bitmap bmp){
		// Only the answer for the latest request is applied; ids from earlier binds are dropped.
		if(mUserPhotoId != null && mUserPhotoId.equals(id)) {
			ImageView imageView = (ImageView)findViewById(R.id.img_user);
			if(imageView != null){
				imageView.setImageBitmap(bmp);
			}
		}
	}

	public class SwipeListener extends GestureDetector.SimpleOnGestureListener{

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e){
			if(mDelegate != null){
				mDelegate.FSCommentViewCell_userDidSelectComment(getComment());
			}
			return true;
		}

		@Override 
		public boolean onDoubleTap(MotionEvent e){
			if(mIsDeleteable){
				// Toggles the button. A shown button becomes hidden; a hidden one becomes shown
				// only if the authed user may delete this comment. For example, hidden and
				// deletable gives true, and the next double tap gives false.
				mIsDeleteShown = !mIsDeleteShown && mComment.canAuthedUserDelete();
				setDeleteable(mIsDeleteShown);
			}
			else{
				// When deletion is not enabled, the button is forced hidden.
				setDeleteable(false);
			}

			return true;
		}
	}

	/**
	 * Shows or hides the delete button and records the state. INVISIBLE keeps the button's layout
	 * space, so the row does not reflow.
	 */
	private void setDeleteable(boolean deleteable){
		Button deleteBtn = (Button)findViewById(R.id.btn_delete);
		if(deleteable){
			deleteBtn.setVisibility(View.VISIBLE);
			// A new click listener is attached each time the button is shown, and it reports the
			// current comment.
			deleteBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					//Dispatch through delegate

					if(mDelegate != null) {
						mDelegate.FSCommentViewCell_userDidSelectDeleteComment(getComment());
					}

				}
			});
		}
		else{
			deleteBtn.setVisibility(View.INVISIBLE);
		}
		mIsDeleteShown = deleteable;
	}

	/*
	 *  PUBLIC SETTERS:
	 */
	public void setIsDeleteable(boolean isDeletable){
		// Takes effect at the next double tap; a button already visible stays until then.
		mIsDeleteable = isDeletable;
	}

	/*
	 *  DELEGATES AND INTERFACES:
	 */
	// Interface Definition
	public interface FSCommentViewCellInterface {
		public void FSCommentViewCell_userDidSelectComment(FSObject_Comment comment);
		public void FSCommentViewCell_userDidSelectDeleteComment(FSObject_Comment comment);
		public void FSCommentViewCell_userDidSelectUsername(String username);
	}

	/**
	 * Holds the username found in the body and reports it on click.
	 */
	private class UsernameClickableSpan extends ClickableSpan {
		
		String mUsername = null;
		
		public UsernameClickableSpan(String username) {
			mUsername = username;
		}

		@Override
		public void onClick(View widget) {
			if (mDelegate != null) {
				mDelegate.FSCommentViewCell_userDidSelectUsername(mUsername);
			}
		}

		@Override
	    public void updateDrawState(TextPaint ds) {
	    	super.updateDrawState(ds);
	    	// The default link drawing is kept, but the text is recoloured from the app's link
	    	// colour resource.
	    	ds.setColor(getResources().getColor(R.color.blert_detail_link));
	    }
	}
}
