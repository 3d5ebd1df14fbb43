/*
 * Shows one conversation as a list row built from its last private message: the body, the relative
 * time, and the other participant's name and avatar. setConversation binds these views and builds
 * a gesture detector that the touch handler feeds, so a confirmed single tap reports the
 * conversation to the delegate. The avatar comes from the shared picture cache or from an async
 * request whose id is kept, so imageReceived applies only the matching answer. Double taps and the
 * close button work from the delete state held in mIsDeleteable and mIsDeleteShown.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_Conversation;
import com.lorveno.common.objects.FSObject_PrivateMessage;
import com.lorveno.common.utilities.FSUtil;
import com.lorveno.common.web.FSPictureAPIHelper;

public class FSConversationViewCell extends RelativeLayout implements FSPictureAPIHelper.PictureServiceHelperCallback{

	private FSObject_Conversation mConversation;
	/**
	 * Id of the pending avatar request; it stays null until a cache miss starts one.
	 */
	private String			 mUserPhotoId	= null;
	private GestureDetector mDetector;
	/**
	 * Set by setIsDeleteable and read on double tap.
	 */
	private boolean			mIsDeleteable	= false;
	/**
	 * Whether the close button is meant to be visible.
	 */
	private boolean			mIsDeleteShown	= false;
	private FSConversationViewCellInterface mDelegate	= null;


	public FSConversationViewCell(Context context) {
		super(context);
	}

	public FSConversationViewCell(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public FSConversationViewCell(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		// setConversation must have run first, because it creates the detector. Returning true
		// keeps the whole gesture coming to this view.
		mDetector.onTouchEvent(event);

		return true;
	}

	public void setConversation(FSObject_Conversation conversation, Context context, FSConversationViewCellInterface delegate){
		if(conversation != null){
			// A conversation with the same id as the bound one is skipped entirely, delegate
			// included.
			if(mConversation == null || mConversation.getId() != conversation.getId()){
				mConversation = conversation;
				mDelegate = delegate;
				// The row's body and time come from this last message, not from the conversation
				// itself.
				FSObject_PrivateMessage lastMessage = mConversation.getLastMessage();
				//Body Gesture Detector
				SwipeListener listener = new SwipeListener();
				mDetector = new GestureDetector(getContext(), listener);
				mDetector.setOnDoubleTapListener(listener);

				// Detaches this cell from the previous avatar request and blanks the image, so a
				// reused row does not show the old photo.
				FSPictureAPIHelper.getInstance().removeListener(this, mUserPhotoId);
				ImageView imageView = (ImageView)findViewById(R.id.conversation_image_user);
				imageView.setImageBitmap(null);

				//Body
				TextView body = (TextView)findViewById(R.id.conversation_txt_body);
				body.setText(lastMessage.getBody());
				
				//Date
				TextView postDate = (TextView)findViewById(R.id.conversation_txt_time_ago);
				postDate.setText(FSUtil.relativeDateString(lastMessage.getCreatedAt()));
				//Name
				TextView userName = (TextView)findViewById(R.id.conversation_txt_username);
				// When there is no non-authed user, the name is cleared and the avatar stays blank.
				if(mConversation.getNonAuthedUser() != null)
					userName.setText(mConversation.getNonAuthedUser().getName());
				else
					userName.setText("");

				// A cache hit sets the photo at once; a miss stores the request id for
				// imageReceived.
				if(mConversation.getNonAuthedUser() != null){
					Bitmap userPhoto =
							FSPictureAPIHelper.getInstance().getImageFromCache(mConversation.getNonAuthedUser().getAvatar().getUrl());
					if(userPhoto != null) {
						ImageView image = (ImageView)findViewById(R.id.conversation_image_user);
						image.setImageBitmap(userPhoto);
					}
					else {
						mUserPhotoId = FSPictureAPIHelper.getInstance()
								.getImage(context, this, mConversation.getNonAuthedUser().getAvatar().getUrl(), true, true);
					}
				}
			    // Each new bind starts with the close button hidden.
			    setDeleteable(false);
			}
		}
	} 

	public FSObject_Conversation getConversation(){
		return mConversation;
	}

	@Override
	public void imageReceived(String id, int resultCode, Bitmap bmp){
		// Answers for ids from earlier binds are ignored.
		if(mUserPhotoId != null && mUserPhotoId.equals(id)) {
			ImageView imageView = (ImageView)findViewById(R.id.conversation_image_user);
			if(imageView != null){
				imageView.setImageBitmap(bmp);
			}
		}
	}

	public class SwipeListener extends GestureDetector.SimpleOnGestureListener{

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e){
			if(mDelegate != null){
				// Reports the conversation currently bound to the cell.
				mDelegate.FSConversationViewCell_userDidSelectConversation(getConversation());
			}
			return true;
		}

		@Override 
		public boolean onDoubleTap(MotionEvent e){
			if(mIsDeleteable){
				// Works out the toggled state. A shown button becomes hidden; a hidden one becomes
				// shown only if the authed user may delete the last message.
				mIsDeleteShown = !mIsDeleteShown && getConversation().getLastMessage().canAuthedUserDelete();
			}
			else{
				// When deletion is not enabled, the close button is forced hidden.
				setDeleteable(false);
			}

			return true;
		}
	}

	/**
	 * INVISIBLE keeps the button's layout space, so hiding it does not shift the row.
	 */
	private void setDeleteable(boolean deleteable){
		Button deleteBtn = (Button)findViewById(R.id.close_button);
		if(deleteable){
			deleteBtn.setVisibility(View.VISIBLE);
			// A new listener is attached each time the button is shown.
			deleteBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if(mDelegate != null) {
						//TODO: MESSAGES: Implement delegate dispatch for deleting message 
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
		// Read only on the next double tap.
		mIsDeleteable = isDeletable;
	}

	/*
	 *  DELEGATES AND INTERFACES:
	 */
	// Interface Definition
	public interface FSConversationViewCellInterface {
		/**
		 * The only callback, fired on a confirmed single tap.
		 */
		public void FSConversationViewCell_userDidSelectConversation(FSObject_Conversation conversation);
	}
}
