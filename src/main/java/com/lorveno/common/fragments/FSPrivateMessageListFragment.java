/*
 * Shows the messages of one conversation with the newest at the bottom, loading older pages of 20
 * as the user scrolls toward the top. The conversation comes from the fragment arguments. Messages
 * live in mPrivateMessages, which the array adapter wraps, so both new pages and locally added
 * messages change that list. Each start rebuilds the adapter after dropping messages the object
 * manager marks deleted. Delete and flag requests go out through the same web helper; dataReceived
 * routes their replies by fetch id and hands everything else to the paging base class, and a
 * pending delete is kept in the saved state and sent again after a restore.
 */
package com.lorveno.common.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSUserProfile2_1Activity;
import com.lorveno.common.objects.FSObject_Conversation;
import com.lorveno.common.objects.FSObject_PrivateMessage;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_PrivateMessageArray;
import com.lorveno.common.views.FSPrivateMessageViewCell;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSObjectManager;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;

public class FSPrivateMessageListFragment extends FSPagingListFragment implements FSPrivateMessageViewCell.FSPrivateMessageViewCellInterface {
    public static final String CONVERSATION_PARAM = "conversation";
    /**
     * Backing list of the adapter, saved and restored as a whole with the instance state.
     */
    protected ArrayList<FSObject_PrivateMessage> mPrivateMessages;
    private FSObject_Conversation mConversation;
    private PrivateMessageArrayAdapter mAdapter;
    protected static final int mPageSize = 20;
    /**
     * First visible row, recorded on stop and on state save and selected again on the next
     * rebuild.
     */
    private int mLastIndex = 0;
    /**
     * Kept apart from mFetchId so that delete and flag replies are never taken for a page of
     * messages.
     */
    private String mPrivateMessageDeleteFetchId = null;
    private String mPrivateMessageFlagFetchId = null;
    /**
     * Message whose delete request is outstanding; it goes into the saved state so the delete can
     * be sent again.
     */
    private FSObject_PrivateMessage mDeletedPrivateMessage = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a fresh fragment reads the conversation from its arguments, which must then be set;
        // a restored one gets it from the saved state.
        if (savedInstanceState == null) {
            mPrivateMessages = new ArrayList<FSObject_PrivateMessage>();
            Bundle arguments = getArguments();
            mConversation = (FSObject_Conversation) arguments.getParcelable(CONVERSATION_PARAM);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = getListView();
        // Horizontal padding of 30 on each side, in raw pixels as setPadding takes them.
        listView.setPadding(30,0,30,0);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            mPrivateMessages = savedInstanceState.getParcelableArrayList("messages");
            mConversation = savedInstanceState.getParcelable("conversation");
            mLastIndex = savedInstanceState.getInt("list_index");
            mDeletedPrivateMessage = (FSObject_PrivateMessage)savedInstanceState.getParcelable("deleted_message");

            // if we have a message that must be deleted, trigger the delete again
            if (mDeletedPrivateMessage != null) {
                // The earlier request id was not saved, so a new request is made and its reply
                // handled by dataReceived.
                deletePrivateMessage(mDeletedPrivateMessage);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Records the scroll position so the restored list reopens at the same row.
        mLastIndex = getListView().getFirstVisiblePosition();
        savedInstanceState.putParcelableArrayList("messages", mPrivateMessages);
        savedInstanceState.putParcelable("conversation", mConversation);
        savedInstanceState.putInt("list_index", mLastIndex);
        savedInstanceState.putParcelable("deleted_message", mDeletedPrivateMessage);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a conversation no adapter is set, and fetchPageOfItems also requests nothing.
        if (mConversation != null) {
            refreshThePrivateMessagesList();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mLastIndex = getListView().getFirstVisiblePosition();
    }

    /**
     * Appends at the bottom, where the newest message belongs, then scrolls to the end; the
     * adapter sees the addition because it wraps mPrivateMessages.
     */
    public void privateMessageAdded(FSObject_PrivateMessage message) {
        if (mPrivateMessages != null) {
            mPrivateMessages.add(message);
            mAdapter.notifyDataSetChanged();
            if (getListView() != null) {
                getListView().setSelection(mAdapter.getCount());
            }
        }
    }


    private void refreshThePrivateMessagesList() {
        if (mPrivateMessages == null) {
            mPrivateMessages = new ArrayList<FSObject_PrivateMessage>();
        }

        // Messages deleted locally are dropped, a new adapter over the filtered list replaces the
        // old one, and the remembered scroll row is selected.
        mPrivateMessages = FSObjectManager.getInstance().filterDeletedPrivateMessages(mPrivateMessages);
        mAdapter = new PrivateMessageArrayAdapter(mPrivateMessages);
        setListAdapter(mAdapter);

        if (getListView() != null) {
            getListView().setSelection(mLastIndex);
        }

        setLoading(mIsFetching);
    }

    public ArrayList<FSObject_PrivateMessage> getPrivateMessages() {
        return this.mPrivateMessages;
    }

    /// private array adapter for private messages
    public class PrivateMessageArrayAdapter extends ArrayAdapter<FSObject_PrivateMessage> {
        public PrivateMessageArrayAdapter(ArrayList<FSObject_PrivateMessage> privateMessages) {
            super(getActivity(), 0, privateMessages);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // if we weren't given a view, inflate one
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.private_message_cell, null);
            }

            FSPrivateMessageViewCell privateMessageView = (FSPrivateMessageViewCell) convertView;
            if (privateMessageView != null) {
                FSObject_PrivateMessage privateMessage = getItem(position);
                setPrivateMessageInCell(privateMessageView, privateMessage);
                // Every row offers both the delete and the flag action.
                privateMessageView.setIsDeleteable(true);
                privateMessageView.setIsFlaggable(true);
            }

            //only load more if toward the top of the loaded messages
            if (position < 4) {
                // Drawing any of the top four rows asks for the next, older page; the base class
                // ignores the call while a request runs or after the last page.
                getNextPageOfItems();
            }

            return convertView;
        }
    }

    private void setPrivateMessageInCell(FSPrivateMessageViewCell privateMessageView, FSObject_PrivateMessage privateMessage) {
        privateMessageView.setPrivateMessage(privateMessage, getActivity(), this);
    }

    /////////////////////
    // pagination
    ///////////////////////

    @Override
    protected String fetchPageOfItems() {
        // Asks for page mPageNumber of mPageSize messages; with no conversation it returns null,
        // so the base class undoes its page increment.
        return mConversation != null ? FSWebAPIServiceHelper.getInstance().getConversationMessages(this, mConversation.getId(), mPageNumber, mPageSize, mShouldUseCache, true) : null;
    }

    @Override
    protected void parseResponse(FSResponse response) {
        // The reply to a conversation messages request is read as a private message array.
        FSResponse_PrivateMessageArray responseArray = (FSResponse_PrivateMessageArray)response;
        ArrayList<FSObject_PrivateMessage> privateMessages = responseArray.getPrivateMessages();
        privateMessages = FSObjectManager.getInstance().filterDeletedPrivateMessages(privateMessages);

        // insert new private messages into list
        int tempCount = mAdapter.getCount();
        // Each message is inserted at index 0, so a page lands above the older rows in reverse of
        // its reply order; a reply of A, B, C puts C, B, A on top.
        for (FSObject_PrivateMessage message : privateMessages) {
            mAdapter.insert(message, 0);
        }
        if (getListView() != null) {
            // On the first page the list jumps to its end; otherwise selecting the count of new
            // rows keeps the former top row in view, e.g. 20 inserted rows move it from index 0 to
            // 20.
            if (tempCount == 0) {
                getListView().setSelection(mAdapter.getCount());
            } else {
                getListView().setSelection(privateMessages.size());
            }
        }
    }

    @Override
    protected void clearItems() {
        if (mAdapter != null) {
            mAdapter.clear();
        }
    }

    //////////////////////////////////////
    // deletion
    //////////////////////////////////////

    private void deletePrivateMessage(FSObject_PrivateMessage privateMessage) {
        // must cache this in case state is lost
        mDeletedPrivateMessage = privateMessage;

        mPrivateMessageDeleteFetchId = FSWebAPIServiceHelper.getInstance().deleteConversationMessage(this, privateMessage.getConversationId(), privateMessage.getId(), false);

        Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.deleting_message), Toast.LENGTH_SHORT);
        toast.show();
    }

    ///////////////////////
    // flagging
    ///////////////////////

    private void flagPrivateMessage(FSObject_PrivateMessage privateMessage) {
        mPrivateMessageFlagFetchId = FSWebAPIServiceHelper.getInstance().flagConversationMessage(this, privateMessage.getConversationId(), privateMessage.getId(), false);

        Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.flagging_message), Toast.LENGTH_SHORT);
        toast.show();
    }

    ////////////////////////////////////
    // private message cell interface
    ////////////////////////////////////

    @Override
    public void FSPrivateMessageViewCell_useDidSelectPrivateMessage(FSObject_PrivateMessage privateMessage) {
        // Tapping a message opens the sender's profile with a slide-in transition.
        Intent i = FSUserProfile2_1Activity.createUserIntent(new Intent(getActivity(), FSUserProfile2_1Activity.class), privateMessage.getFromUser());
        getActivity().startActivity(i);
        getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
    }

    @Override
    public void FSPrivateMessageViewCell_useDidSelectDeletePrivateMessage(FSObject_PrivateMessage privateMessage) {
        deletePrivateMessage(privateMessage);
    }

    @Override
    public void FSPrivateMessageViewCell_useDidSelectFlagPrivateMessage(FSObject_PrivateMessage privateMessage) {
        flagPrivateMessage(privateMessage);
    }

    ///////////////////////////
    // data received
    //////////////////////////

    @Override
    public void dataReceived(String fetchId, int resultCode, int responseType, FSResponse response) {
        // is this our deletion call?
        if (mPrivateMessageDeleteFetchId != null && mPrivateMessageDeleteFetchId.equals(fetchId)) {

            // if it succeeded
            if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
                // The object manager records the deletion so the rebuild below filters the message
                // out; the scroll row is captured first so the list stays in place.
                FSObjectManager.getInstance().deletePrivateMessage(mDeletedPrivateMessage.getId());
                mLastIndex = getListView().getFirstVisiblePosition();
                refreshThePrivateMessagesList();
            }

            // Both fields are cleared on success or failure, so a failed delete is not sent again
            // after a restore.
            mPrivateMessageDeleteFetchId = null;
            mDeletedPrivateMessage = null;
        } else if (fetchId.equals(mPrivateMessageFlagFetchId)) {
            mPrivateMessageFlagFetchId = null;
        } else {
            // Every other reply, including pages of messages, goes through the base class's fetch
            // id check.
            super.dataReceived(fetchId, resultCode, responseType, response);
        }
    }
}
