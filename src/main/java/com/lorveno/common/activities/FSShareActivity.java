/*
 * Builds a list of contacts to invite by SMS or email and submits it through the web API helper.
 * After the user picks a mode in a dialog, each pick from the system contact picker is read in
 * onActivityResult. It is then added to mSelectedUsers through the adapter, which also shows a
 * trailing "click to add" row. submitButtonPressed sends the stored phone numbers or addresses.
 * The activity is its own web callback and closes once the request succeeds. The chosen mode and
 * the selected contacts are kept in the saved instance state.
 */
package com.lorveno.common.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSWebAPIServiceHelper;
import com.lorveno.common.web.FSWebAPIServiceHelper.WebServiceHelperCallback;

import java.util.ArrayList;

public class FSShareActivity extends FSBaseSubmitFragmentActivity implements WebServiceHelperCallback {

	/**
	 * -1 means no mode has been chosen yet, 0 means SMS and 1 means email; -1 makes onStart ask.
	 */
	private int mShareBySelection=-1;
	/**
	 * Shared with the adapter, which adds to and removes from this same list, so it holds what is
	 * shown, saved and submitted.
	 */
	private ArrayList<SelectedUser> mSelectedUsers;
	private SelectedUserAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		
		// Restore values from bundle
		if (savedInstanceState != null) {
			mShareBySelection = savedInstanceState.getInt("shareBySelection");
			mSelectedUsers = savedInstanceState.getParcelableArrayList("selectedUsers");
		} else {
			mShareBySelection = -1;
			mSelectedUsers = new ArrayList<SelectedUser>();
		}

		// Set title for action bar
		if (getActionBar() != null) {
			getActionBar().setTitle(getResources().getString(R.string.invite_friends));
		}

	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Fill values in bundle
		savedInstanceState.putInt("shareBySelection", mShareBySelection);
		savedInstanceState.putParcelableArrayList("selectedUsers",mSelectedUsers);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// A new adapter is made on every start, wrapping the existing list so earlier picks stay
		// visible.
		mAdapter = new SelectedUserAdapter(mSelectedUsers);
		
		ListView listView = (ListView)findViewById(R.id.list_view);
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The last row is the add row. For example, with two contacts the count is 3:
				// position 2 opens the picker, while 0 or 1 removes that contact.
				if (position == mAdapter.getCount()-1) {
					showUserSelectionView();
				} else {
					mAdapter.remove(mAdapter.getItem(position));
				}						
			}

		});
		listView.setAdapter(mAdapter);
		
		// Show dialog to select the way to add contacts if not selected yet
		if (mShareBySelection == -1) {
			
			final CharSequence[] items = {"SMS", "Email", "Cancel"};
			new AlertDialog.Builder(this)
			.setTitle("Share by")
			.setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						mShareBySelection = 0;
						showUserSelectionView();
					} else if (which == 1) {
						mShareBySelection = 1;
						showUserSelectionView();
					} else if (which == 2) {
						finish();
					}
				}
			}).show();			
		}
		
	}
	
	private boolean shareBySms() {
		return mShareBySelection == 0;
	}
	
	private boolean shareByEmail() {
		return mShareBySelection == 1;
	}
	
	private void showUserSelectionView() {
		if (shareBySms()) {
			// Show contact screen
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			startActivityForResult(intent, 1001);
		} else if (shareByEmail()) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
			startActivityForResult(intent, 1001);
		}
	}
	
	@Override
	public void submitButtonPressed() {
		// Send out invitation
		String[] extras = new String[mSelectedUsers.size()];
		for (int i=0; i<mSelectedUsers.size(); i++) {
			extras[i] = mSelectedUsers.get(i).getExtra();
		}
		if (shareBySms()) {
			FSWebAPIServiceHelper.getInstance().sendShareSmsForApplication(this, extras, false, false);
		} else if (shareByEmail()) {
			FSWebAPIServiceHelper.getInstance().sendShareEmailForApplication(this, extras, false, false);
		}
		setLoading(true);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Parse result from contact id
		switch (requestCode) {
			case 1001:
				// Cancelled picks and empty results are ignored, leaving the list unchanged.
				if (resultCode == RESULT_OK) { 
					Uri contact = data.getData();
					if (contact != null) {
						// Parse contact details
			            Cursor cursor = getContentResolver().query(contact, null, null, null, null);
			            if (cursor != null) {
				            if (cursor.moveToFirst()) {
				               
				                // Only the first row is read. The Phone column names serve both
				                // modes, since Phone.NUMBER is the same data1 column that holds
				                // Email.ADDRESS.
				                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				                String extra = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				                userSelectedNumber(name, extra);
				            }
			            }
					}
				}					
				break;
		}
	}
	
	private void userSelectedNumber(String name, String number) {
		SelectedUser newUser = new SelectedUser(name, number);
		// Check if number is already in list
		for (SelectedUser tempUser : mSelectedUsers) {
			if (tempUser.getExtra().equals(newUser.getExtra())) {
				return;
			}
		}
		// Adding through the adapter updates the shared list and refreshes the list view.
		mAdapter.add(newUser);		
	}

	@Override
	public void dataReceived(String requestId, int resultCode,
			int responseType, FSResponse response) {
		
		// Loading is cleared for every result; on failure the screen stays open with the list
		// intact for another submit.
		setLoading(false);
				
		if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {

			// Show success and close activity
			Toast toast = Toast.makeText(this, "Contacts were invited successfully!", Toast.LENGTH_SHORT);
			toast.show();

			finish();
			
		}
	}

	
	/**
	 * Reports one row more than it holds, so getView can draw the add row at the end.
	 */
	private class SelectedUserAdapter extends ArrayAdapter<SelectedUser> {

		public SelectedUserAdapter(ArrayList<SelectedUser> selectedUsers) {
			super(getActivity(), 0, selectedUsers);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View returnView;
			
			// Positions below the real item count are contacts; the one extra position is the add
			// row.
			if (position < super.getCount()) {

				// Inflate view for this user
				returnView = getActivity().getLayoutInflater().inflate(R.layout.selected_user_share_cell, null);
				
				SelectedUser user = getItem(position);
				if (returnView != null) {
					TextView name = (TextView)returnView.findViewById(R.id.name);
					TextView extra = (TextView)returnView.findViewById(R.id.extra);
					name.setText(user.getName());
					extra.setText(user.getExtra());
				}
				
			} else {
				
				// Add the "click to add" button
				returnView = getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
				if (returnView != null) {
					returnView.setBackgroundResource(android.R.color.white);
					TextView text = (TextView)returnView.findViewById(android.R.id.text1);
					text.setText(getActivity().getResources().getString(R.string.click_to_add));
				}
				
			}

			return returnView;
		}
		
	    @Override
	    public int getCount() {
	        return super.getCount()+1;
	    }

	}
	
	private static class SelectedUser implements Parcelable {

		private String mName=null;
		private String mExtra=null;

		public SelectedUser(Parcel in) {
			readFromParcel(in);
		}
		
		public SelectedUser(String name, String extra) {
			mName = name;
			mExtra = extra;
		}		
		
		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Fields are written name first, then extra, which is the order readFromParcel reads them
		 * back.
		 */
		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(getName());
			out.writeString(getExtra());
		}

		public void readFromParcel(Parcel in) {
			mName = in.readString();
			mExtra = in.readString();
		}

		public String getName() {
			return mName;
		}

		public String getExtra() {
			return mExtra;
		}
		
		/**
		 * Needed to rebuild the list from getParcelableArrayList in onCreate.
		 */
		public static final Parcelable.Creator<SelectedUser> CREATOR = new Parcelable.Creator<SelectedUser>() {
			public SelectedUser createFromParcel(Parcel in) {
				return new SelectedUser(in);
			}

			public SelectedUser[] newArray(int size) {
				return new SelectedUser[size];
			}
		};

	}
	
}
