/*
 * Builds a scrolling screen in code for one server message passed in the intent. It shows the
 * message's title and body, a button with the message's url when it has one, and a dismiss button
 * that finishes the activity. Tapping the url button runs openUrl, which lets FSUrlHandler handle
 * app links and otherwise asks the system to view the url.
 */
package com.lorveno.common.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSResponse_Message;
import com.lorveno.common.utilities.FSUrlHandler;

/**
 * Full screen view of a message sent by the server: its title, its body and, when the message has
 * a url, a button that opens it. The views are built in code.
 */
public class FSShowMessageActivity extends FSBaseActivity {

	private static final String MESSAGE_PARAM = "message";

	private FSResponse_Message mMessage;

	/**
	 * Puts the message under the same key that onCreate reads back with getParcelableExtra, so the
	 * message travels as a Parcelable extra.
	 */
	public static Intent createCommentIntent(Intent i, FSResponse_Message message) {
		i.putExtra(MESSAGE_PARAM, message);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mMessage = getIntent().getParcelableExtra(MESSAGE_PARAM);

		final float scale = getResources().getDisplayMetrics().density;
		// Converts 16 density-independent pixels to pixels, and the added 0.5 rounds to the
		// nearest pixel. At density 1.5 this gives 24.5, cast to 24; at density 2.0 it gives 32.5,
		// cast to 32.
		int padding = (int)(16 * scale + 0.5f);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);

		TextView txtTitle = new TextView(this);
		txtTitle.setTextSize(20.0f);
		txtTitle.setText(mMessage.getTitle());
		layout.addView(txtTitle);

		TextView txtBody = new TextView(this);
		txtBody.setTextSize(16.0f);
		txtBody.setPadding(0, padding, 0, padding);
		txtBody.setText(mMessage.getBody());
		layout.addView(txtBody);

		final String url = mMessage.getUrl();
		// A null or empty url adds no button, so the screen then holds only the title, the body
		// and the dismiss button.
		if (url != null && url.length() > 0) {
			Button btnUrl = new Button(this);
			// The button's text is the url itself, which is how the tests find the button and tap
			// it.
			btnUrl.setText(url);
			btnUrl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openUrl(url);
				}
			});
			layout.addView(btnUrl);
		}

		Button btnDismiss = new Button(this);
		btnDismiss.setText(getResources().getString(R.string.dismiss));
		btnDismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layout.addView(btnDismiss);

		ScrollView scrollView = new ScrollView(this);
		// The column fills the width and wraps its height, so a long body scrolls inside the
		// ScrollView instead of being cut off.
		scrollView.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(scrollView);
	}

	/**
	 * An app url opens its own screen; any other url is handed to the system with ACTION_VIEW.
	 */
	private void openUrl(String url) {
		Uri uri = Uri.parse(url);
		if (FSUrlHandler.processUrl(uri, this) == false) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException e) {
				// When no app can view the url, a short toast reports it and the message screen
				// stays open.
				Toast.makeText(getActivity(), "An error occurred while trying to open " + url, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
