/*
 * Provides a comment input row: a text field capped at 200 characters, a counter label, and a
 * delegate told of each edit and of the keyboard's send action. Every constructor inflates the
 * layout and wires the field, so the public methods can use it at once. userSelectedUsername
 * completes an @mention by rewriting the text after the last '@'.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorveno.common.R;

public class FSPostCommentView extends LinearLayout 
{
	public interface FSPostCommentViewDelegate
	{
		public void FSPostCommentView_userChangedText(String text);
		
		public void FSPostCommentView_userPressedSend(String text);
	}
	
	// ----------------------------------------------------------------------------
	//
	// UI hooks
	//
	// ----------------------------------------------------------------------------
	
	private EditText		vwTxtCommentBody = null;
	private TextView		vwTxtCommentCharacterCount = null;
	
	private static final int MAX_CHAR = 200;
	/**
	 * The 200 here is written separately from MAX_CHAR, so changing the limit means changing both.
	 */
	private static final String CHAR_COUNT_MESSAGE = "%d/200";
	
	private FSPostCommentViewDelegate mDelegate = null;
	
	// ----------------------------------------------------------------------------
	//
	// Public Properties
	//
	// ----------------------------------------------------------------------------
	
	public void setDelegate(FSPostCommentViewDelegate delegate)
	{
		mDelegate = delegate;
	}
	
	public void setCommentBody(String body)
	{
		vwTxtCommentBody.setText(body);
		// Puts the cursor at the end of the text as kept by the field, which may be trimmed to
		// 200 characters. Callers pass "" to clear the text.
		vwTxtCommentBody.setSelection( getCommentBody().length() );	
		// The counter shows the length of the text as the field keeps it, not the length of the
		// argument.
		setCommentCharacterCount(getCommentBody().length());
	}
	
	public String getCommentBody()
	{
		return vwTxtCommentBody.getText() != null ? vwTxtCommentBody.getText().toString() : "";
	}
	
	public void setCommentCharacterCount(int count)
	{
		vwTxtCommentCharacterCount.setText(String.format(CHAR_COUNT_MESSAGE, count));
		if (count == 0)
		{
			// An empty field hides the counter instead of showing "0/200".
			vwTxtCommentCharacterCount.setVisibility(View.INVISIBLE);
		}
		else
		{
			vwTxtCommentCharacterCount.setVisibility(View.VISIBLE);
		}
		
	}
	
	@Override
	public void setEnabled(boolean enable)
	{
		// Only the text field is enabled or disabled; super is not called, so this layout's own
		// enabled state does not change.
		vwTxtCommentBody.setEnabled(enable);
	}
	
	public void userSelectedUsername(String username)
	{
		String currentComment = this.getCommentBody();
		
		// Keeps everything up to and including the last '@': "hi @jo" with "john" becomes "hi
		// @john ". With no '@', lastIndexOf gives -1, the cut falls at 0 and the whole text
		// becomes "john ".
		currentComment = currentComment.substring(0, currentComment.lastIndexOf("@") + 1);
		currentComment+= username + " ";
		
		this.setCommentBody(currentComment);
	}
	

	// ----------------------------------------------------------------------------
	//
	// Private Properties
	//
	// ----------------------------------------------------------------------------
	
	private void initalizeUIHooks()
	{
		inflate(this.getContext(), R.layout.view_post_comment, this);
		
		vwTxtCommentBody = (EditText)this.findViewById(R.id.txt_comment_body);
		vwTxtCommentCharacterCount = (TextView)this.findViewById(R.id.txt_comment_character_count);
		
		
        vwTxtCommentBody.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            	String newText = getCommentBody();
            	// Runs on every edit, setCommentBody included, so the delegate also hears changes
            	// made in code, and it hears an over-long text before afterTextChanged trims it.
            	setCommentCharacterCount(newText.length());
            	
            	if (mDelegate != null)
            	{
            		mDelegate.FSPostCommentView_userChangedText(newText);
            	}

            }
            
            @Override
            public void afterTextChanged(Editable s)
            {
            	if(s.length()>MAX_CHAR)
                {
                    // Deleting the excess fires the watcher again: pasting up to 205 characters
                    // reports 205 first, then 200 once trimmed.
                    s.delete(MAX_CHAR, s.length());
                }
            }
         });
        
        vwTxtCommentBody.setOnEditorActionListener(new TextView.OnEditorActionListener() 
        {
	    	@Override
			public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) 
        	{
	            boolean handled = false;
	            // Other editor actions return false so their default handling still runs; the text
	            // stays in place after send for the caller to clear.
	            if (actionId == EditorInfo.IME_ACTION_SEND) 
	            {
	            	if (mDelegate != null)
	            	{
	            		mDelegate.FSPostCommentView_userPressedSend(getCommentBody());
	            	}
	                handled = true;
	            }
	            return handled;
	        }
	    });
	
		  // Lets long comments wrap onto new lines instead of scrolling sideways.
		  vwTxtCommentBody.setHorizontallyScrolling(false);
		  vwTxtCommentBody.setMaxLines(3); //maxLine = 3
		  
		  // Starts empty so the counter is hidden from the first display.
		  setCommentBody("");
	}
	
	// ----------------------------------------------------------------------------
	//
	// Initializers
	//
	// ----------------------------------------------------------------------------
	
	public FSPostCommentView(Context context) 
	{
		super(context);
		
		initalizeUIHooks();
	}
	
	public FSPostCommentView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		initalizeUIHooks();
	}
	
	public FSPostCommentView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		initalizeUIHooks();
	}
	
	

}
