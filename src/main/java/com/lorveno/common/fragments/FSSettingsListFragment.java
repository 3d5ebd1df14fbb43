/*
 * Builds a settings menu as one flat list of rows split into sections, and turns each tap on a row
 * into a navigation action. refreshListAdapter asks FSAuthController whether a user is signed in
 * and picks an adapter to match. Signed out shows a three-row account section and signed in shows
 * a four-row angler section; both are followed by the same six support rows and five link rows.
 * The setup helpers label rows and the userSelected helpers act on them, and both turn a flat
 * position into a section index with the same count constants, so the two sides must stay in step.
 * A receiver registered with FSAuthController rebuilds the adapter on each broadcast, and the
 * first visible row is saved and restored when the fragment is recreated.
 */
package com.lorveno.common.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSAuthCreateAccountActivity;
import com.lorveno.common.activities.FSAuthEditAccountActivity;
import com.lorveno.common.activities.FSAuthLoginActivity;
import com.lorveno.common.activities.FSShareActivity;
import com.lorveno.common.activities.FSUserSearchActivity;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.views.FSSettingsViewCell;

public class FSSettingsListFragment extends ListFragment {

    /**
     * Signed-out header section: sign in, create account, and a third row that opens the FAQ
     * link.
     */
    protected static final int mNonAuthSectionCount = 3;
    /**
     * Support section, shared by both adapters: header, rate, share, invite friends, open the
     * companion app, FAQ.
     */
    protected static final int mSupportFishingScoutCount = 6;
    /**
     * Signed-in header section: angler settings header, edit profile, change password, find
     * friends.
     */
    protected static final int mAuthSectionCount = 4;
    /**
     * Links section, always the last five rows: header, about, send feedback, terms of service,
     * privacy policy.
     */
    protected static final int mLinksSectionCount = 5;
    /**
     * First visible row to scroll back to. It is written on save, read back on restore and applied
     * in refreshListAdapter.
     */
    protected int mLastIndex = 0;


    /**
     * This runs before onStart, so the restored index is already in place when onStart calls
     * refreshListAdapter and scrolls to it.
     */
    public void onViewStateRestored (Bundle savedInstanceState){
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null){
            mLastIndex = savedInstanceState.getInt("list_index");
        }
    }

    public void onSaveInstanceState (Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // Records where the list is scrolled right now rather than the last applied index, so
        // recreation returns to the same spot.
        mLastIndex = getListView().getFirstVisiblePosition();
        savedInstanceState.putInt("list_index", mLastIndex);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = getListView();
        listView.setPadding(30, 0, 30, 0);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The raw position is passed straight through; userSelectedTableCell works out
                // which section it falls in.
                userSelectedTableCell(position);

            }
        });

        // From here on, each FSAuthController notification rebuilds the list through
        // mMessageReceiver; onDestroy unregisters it.
        FSAuthController.getInstance().addListener(mMessageReceiver);
    }

    public void onStart(){
        super.onStart();
        // The adapter is rebuilt on every start, so the rows match the current sign-in state even
        // if it changed while the fragment was stopped.
        refreshListAdapter();
    }

    public void onDestroy(){
        super.onDestroy();
        FSAuthController.getInstance().removeListener(mMessageReceiver);
    }

    /**
     * The intent's contents are ignored; any broadcast only triggers a rebuild, which reads
     * isAuthenticated again.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshListAdapter();
        }
    };

/*
 ************************************
 * Adapters
 ************************************
 */

    public class NonAuthenticatedBaseAdapter extends BaseAdapter {

        /**
         * Three plus six plus five gives 14 rows when signed out.
         */
        public int getCount() {
            return mNonAuthSectionCount + mSupportFishingScoutCount + mLinksSectionCount ;
        }

        public Object getItem(int position) {
            // Rows carry no data object; getView labels each one from its position alone.
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Every row uses the same settings_cell layout, so a recycled view is reused as is
                // and only relabelled below.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.settings_cell, null);
            }

            //SETUP INDIVIDUAL CELLS
            FSSettingsViewCell profileCell = (FSSettingsViewCell) convertView;
            // Example: position 10 is not below 3 or below 9, so it becomes link index 10 - 9 = 1,
            // the about row.
            if (position < mNonAuthSectionCount) {
                setupNonAuthSection(position, profileCell);
            } else if (position <  mNonAuthSectionCount + mSupportFishingScoutCount) {
                setupSupportSection(position - mNonAuthSectionCount, profileCell);
            } else if (position < mNonAuthSectionCount + mSupportFishingScoutCount + mLinksSectionCount) {
                setupLinkSection(position - (mNonAuthSectionCount + mSupportFishingScoutCount), profileCell);
            }

            return convertView;
        }

    }


    /**
     * Keeps getItem and getItemId from the signed-out adapter and only swaps the header section,
     * which shifts every later row down by one.
     */
    public class AuthenticatedBaseAdapter extends NonAuthenticatedBaseAdapter {

        public int getCount() {
            // Four plus six plus five gives 15 rows when signed in.
            return mAuthSectionCount + mSupportFishingScoutCount + mLinksSectionCount;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.settings_cell, null);
            }

            //SETUP INDIVIDUAL CELLS
            FSSettingsViewCell settingsCell = (FSSettingsViewCell) convertView;
            // Example: position 10 is not below 4 or below 10, so it becomes link index 0, the
            // links header. Position 5 becomes support index 1, the rate row.
            if (position < mAuthSectionCount) {
                setupAuthSection(position, settingsCell);
            } else if (position < mAuthSectionCount + mSupportFishingScoutCount) {
                setupSupportSection(position - mAuthSectionCount, settingsCell);
            } else if (position < mAuthSectionCount + mSupportFishingScoutCount + mLinksSectionCount) {
                setupLinkSection((position - (mAuthSectionCount + mSupportFishingScoutCount )) , settingsCell);
            }

            return convertView;
        }


    }


/*
 ************************************
 * Adapter Helpers
 ************************************
 */

    public void setupLinkSection(int position, FSSettingsViewCell profileCell) {
        // Each section helper passes true as the second setProfile argument only for its index 0
        // row, and the click handlers do nothing for those same rows. An index of 5 or more leaves
        // the cell as it was.
        if (position < mLinksSectionCount){
            if (position == 0){
                profileCell.setProfile(getResources().getString(R.string.links), true);
            }else if (position == 1){
                profileCell.setProfile(getResources().getString(R.string.about_fs), false);
            }else if (position == 2) {
                profileCell.setProfile(getResources().getString(R.string.send_feedback), false);
            }else if (position == 3) {
                profileCell.setProfile(getResources().getString(R.string.terms_of_service), false);
            }else if(position == 4){
                profileCell.setProfile(getResources().getString(R.string.privacy_policy), false);
            }
        }
    }

    public void setupNonAuthSection(int position, FSSettingsViewCell settingsCell) {
        // Index 2 uses the same FAQ label as support index 5, and both rows open the FAQ link.
        if (position < mNonAuthSectionCount){
            if (position == 0) {
                settingsCell.setProfile(getResources().getString(R.string.sign_in), false);
            } else if (position == 1) {
                settingsCell.setProfile(getResources().getString(R.string.create_account), false);
            } else if (position == 2) {
                settingsCell.setProfile(getResources().getString(R.string.faq_fs), false);
            }
        }
    }

    public void setupSupportSection(int position, FSSettingsViewCell settingsCell) {
        // Six rows; only the header at index 0 gets true.
        if (position < mSupportFishingScoutCount){
            if (position == 0) {
                settingsCell.setProfile(getResources().getString(R.string.support_fs), true);

            }else if (position == 1) {
                settingsCell.setProfile(getResources().getString(R.string.rate_fs), false);

            }else if (position == 2){
                settingsCell.setProfile(getResources().getString(R.string.share_fs), false);

            } else if (position == 3) {
                settingsCell.setProfile(getResources().getString(R.string.invite_friends), false);

            }else if (position == 4) {
                settingsCell.setProfile(getResources().getString(R.string.open_fs), false);

            }else if(position == 5){
                settingsCell.setProfile(getResources().getString(R.string.faq_fs), false);
            }
        }
    }

    public void setupAuthSection(int position, FSSettingsViewCell settingsCell) {

        // Index 0 is the angler settings header and gets true, like the other section headers.
        if (position < mAuthSectionCount){
            if (position == 0){
                settingsCell.setProfile(getResources().getString(R.string.angler_settings), true);
            }else if (position == 1){
                settingsCell.setProfile(getResources().getString(R.string.edit_angler_profile), false);
            }else if(position == 2){
                settingsCell.setProfile(getResources().getString(R.string.change_password), false);
            }else if(position == 3){
                settingsCell.setProfile(getResources().getString(R.string.find_friends), false);
            }
        }
    }

/*
 ************************************
 * Table View Cell Actions
 ************************************
 */

    public void userSelectedTableCell(int position){

        // The same count constants that the adapters' getView uses map the position here. A tap
        // therefore resolves to the row's label only while the sign-in state read now matches the
        // one the current adapter was built from.
        if (FSAuthController.getInstance().isAuthenticated() ){
            if (position < mAuthSectionCount){
                  userSelectedAuthenticatedCell(position);
            }
            else if (position < mAuthSectionCount + mSupportFishingScoutCount){
                userSelectedSupportCell(position - mAuthSectionCount);
            }
            else if (position < mAuthSectionCount + mSupportFishingScoutCount + mLinksSectionCount){
                // Example: signed in, position 12 becomes link index 12 - 10 = 2, send feedback.
                userSelectedLinkCell(position - (mAuthSectionCount + mSupportFishingScoutCount));
            }

        } else {

            if (position < mNonAuthSectionCount){
                userSelectedNonAuthenticatedCell(position);
            }
            else if (position < mNonAuthSectionCount + mSupportFishingScoutCount){
                userSelectedSupportCell(position - mNonAuthSectionCount);
            }
            else if (position < mNonAuthSectionCount + mSupportFishingScoutCount + mLinksSectionCount){
                // Example: signed out, position 12 becomes link index 12 - 9 = 3, terms of
                // service.
                userSelectedLinkCell(position - (mNonAuthSectionCount + mSupportFishingScoutCount));
            }
        }
    }

    public void userSelectedAuthenticatedCell(int position){
        if (position < mAuthSectionCount) {
            if (position == 0){
                // Angler settings header, no action

            }else if (position == 1){
                // Edit Angler profile
                Intent intent = new Intent(getActivity(), FSAuthEditAccountActivity.class);
                startActivity(intent);
                // Each in-app screen opened from this list slides in from the right with this same
                // pair of animations. The call must come right after startActivity to apply to
                // that transition.
                getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);


            }else if (position == 2){
                //Change Password
                Intent intent = FSAuthEditAccountActivity.createPasswordOnly(new Intent(getActivity(), FSAuthEditAccountActivity.class));
                // The intent goes through FSAuthEditAccountActivity.createPasswordOnly before it
                // starts, so change password and edit profile open the same activity with
                // different intents.
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);


            }else if(position == 3){
                // Find friends
                Intent intent = new Intent(getActivity(), FSUserSearchActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);

            }
        }

    }

    public void userSelectedNonAuthenticatedCell(int position){

        if (position < mNonAuthSectionCount){
            if (position == 0){
                // Sign In
                Intent intent = new Intent(getActivity(), FSAuthLoginActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);


            } else if (position == 1){
                // Create account
                Intent intent = new Intent(getActivity(), FSAuthCreateAccountActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);


            }else if (position == 2){
                //Help
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.fs_faqs_link)));
                // Opens the FAQ address from resources in whatever app handles ACTION_VIEW. No
                // slide animation is set because the user leaves this app.
                startActivity(browserIntent);
            }
        }
    }

    public void userSelectedLinkCell(int position){
        if (position < mLinksSectionCount){
            if (position == 0){
                // Index 0 is the links header and does nothing.
                return;
            }
            if (position == 1){
                // About FishingScout
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.fs_about_link)));
                startActivity(browserIntent);

            }else if (position == 2){
                //Send feedback

                String version = "";
                try {
                    PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    // Reads the versionName of this app's own package. If the lookup throws,
                    // version stays empty and the mail body reads only "App Version ".
                    version = pInfo.versionName;

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();

                }

                // ACTION_SENDTO with a mailto URI narrows the handlers to apps that accept that
                // scheme.
                Intent email = new Intent(android.content.Intent.ACTION_SENDTO);
                email.setType("text/plain");
                email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " Feedback");
                email.putExtra(Intent.EXTRA_TEXT, "\n" + "App Version " + version);
                email.setData(Uri.parse("mailto:feedback@app.example"));
                email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(email);

            }else if (position == 3){
                // Terms of service
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.fs_terms_of_service_link)));
                startActivity(browserIntent);

            }else if (position == 4 ){
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.fs_privacy_policies_link)));
                startActivity(browserIntent);
            }
        }
    }

    public void userSelectedSupportCell(int position){
        if (position < mSupportFishingScoutCount){

            // Store page address for this app's package, built on each tap. The rate row, the copy
            // option and the share message all use it.
            final String shareUrl = "https://play.google.com/store/apps/details?id=" + getActivity().getApplicationContext().getPackageName();
            String appName = getResources().getString(R.string.app_title);
            String sport = getResources().getString(R.string.sport);

            // The message joins the sport and app title from resources around the store address;
            // the SMS and email options send it.
            final String shareMessage = "Check out my " + sport + " on the " + appName + " mobile app! " + shareUrl;
            String otherAppPackageName = "";
            String otherAppName = "";
            // Chooses which package index 4 launches: the hunting package when not in hunting
            // mode, otherwise the fishing package.
            if (!FSAuthController.getInstance().isHunting()){
                otherAppPackageName = "com.lorveno.huntingscout";
                otherAppName = "HuntingSkout";
            }else{
                otherAppPackageName = "com.lorveno.fishingscout";
                otherAppName = "FishingSkout";
            }



            // Index 0 is the support header and does nothing, although the values above are still
            // computed for it.
            if (position == 0 ){
                // noop
            }else if (position == 1){
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl));
                startActivity(browserIntent);

            }else if (position == 2) {

                // The which values handled below are the indexes of these labels. Cancel at index
                // 3 has no branch, so choosing it only closes the dialog.
                final CharSequence[] items = {"Copy Share Url", "SMS", "Email", "Cancel"};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Share by").setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // Copy
                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("text/plain", shareUrl);
                            // Copies only the store address, not the full share message.
                            clipboard.setPrimaryClip(clip);

                        } else if (which == 1) {
                            // SMS
                            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                                Intent sendIntent = new Intent(android.content.Intent.ACTION_VIEW);
                                sendIntent.putExtra("sms_body", shareMessage);
                                sendIntent.setType("vnd.android-dir/mms-sms");
                                startActivity(sendIntent);

                            } else {

                                Toast toast = Toast.makeText(getActivity(), "Sending via SMS is not supported on this device.", Toast.LENGTH_SHORT);
                                toast.show();

                            }

                        } else if (which == 2) {
                            String subject = "";
                            FSObject_User currentUser = FSAuthController.getInstance().getUser();
                            // When no user is loaded, the subject falls back to a generic
                            // invitation without a name.
                            if (currentUser == null){
                                subject = "Invitation to join " + appName;
                            }else{
                                subject = currentUser.getFullname() + " has invited you to join " + appName;
                            }

                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                            emailIntent.setType("text/html");
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            // Html.fromHtml turns the message into styled text before it goes into
                            // EXTRA_TEXT.
                            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareMessage));
                            emailIntent.setData(Uri.parse("mailto:"));
                            startActivity(emailIntent);

                        }
                    }
                }).show();
            } else if (position == 3) {
                Intent i = new Intent(getActivity(), FSShareActivity.class);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);


            } else if (position == 4) {

                PackageManager manager = getActivity().getPackageManager();
                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher entry, and the toast below handles that case.
                Intent i = manager.getLaunchIntentForPackage(otherAppPackageName);
                if (i != null) {
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(i);

                }else{
                    Toast toast = Toast.makeText(getActivity(), otherAppName + " is not installed.",Toast.LENGTH_SHORT);
                    toast.show();
                }


            } else if(position == 5){
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.fs_faqs_link)));
                startActivity(browserIntent);

            }
        }
    }


    /**
     * Each call creates a fresh adapter instead of updating the old one, so the row count and
     * header section always follow isAuthenticated at that moment.
     */
    public void refreshListAdapter(){

        if (FSAuthController.getInstance().isAuthenticated()){
            AuthenticatedBaseAdapter baseAdapter = new AuthenticatedBaseAdapter();
            setListAdapter(baseAdapter);
        }else{
            NonAuthenticatedBaseAdapter baseAdapter = new NonAuthenticatedBaseAdapter();
            setListAdapter(baseAdapter);
        }

        // Scrolls to the last saved first visible row, not the current scroll position. A refresh
        // from a broadcast therefore jumps back to that row, or to 0 if nothing was saved.
        getListView().setSelection(mLastIndex);
    }

}
