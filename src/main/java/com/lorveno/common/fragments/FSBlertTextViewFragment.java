/*
 * Shows blerts as text rows in a list. Each start builds a new adapter over the inherited list,
 * installs it and scrolls to the inherited last index. Rows ask the delegate for more data as the
 * user scrolls near the end.
 */
package com.lorveno.common.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.views.FSBlertTextViewCell;

import java.util.ArrayList;

public class FSBlertTextViewFragment extends FSBlertListViewFragment {
	
	////////////////////////////////////////////////
	// Fragment method overrides 
	////////////////////////////////////////////////
	@Override
	public void onStart() {
		super.onStart();		

		// Rebuilt on every start so the adapter wraps the current list; this fragment itself is
		// the delegate.
		mAdapter = new BlertTextArrayAdapter(mBlerts, this);
		setListAdapter(mAdapter);
		// Puts the saved row at the top edge of the list.
		getListView().setSelectionFromTop(mLastIndex, 0);
	}

	////////////////////////////////////////////////
	// Inner classes 
	////////////////////////////////////////////////
	public class BlertTextArrayAdapter extends ArrayAdapter<FSObject_Blert> {
		private FSBlertMainInterfaces.BlertMainFragmentCallback mDelegate;

		public void setDelegate(FSBlertMainInterfaces.BlertMainFragmentCallback delegate) {
			mDelegate = delegate;
		}

		public BlertTextArrayAdapter(ArrayList<FSObject_Blert> blerts, FSBlertMainInterfaces.BlertMainFragmentCallback delegate) {
			super(getActivity(),  0, blerts);
			setDelegate(delegate);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows are reused; the layout root must be an FSBlertTextViewCell for the
			// cast below.
			if(convertView == null)
				convertView = getActivity().getLayoutInflater().inflate(R.layout.blert_text_cell, null);
			FSBlertTextViewCell blertView = (FSBlertTextViewCell)convertView;
			if(blertView != null) {
				FSObject_Blert blert = getItem(position);
				blertView.setBlert(blert, mDelegate, getActivity());
			}
			// ask for the next page when nearing the end of the list
			if (position > getCount()-4 && mDelegate!=null) {
				mDelegate.BlertMainFragmentCallback_fragmentNeeedsMoreData(this);
			}
			return convertView;
		}
	}

}
