/*
 * Provides a text editor capped at a character limit, with a live count of used characters against
 * that limit and a Done action bar item. Initial text, hint and limit come from createArguments
 * and are kept across recreation through the same three keys in onCreate, onViewStateRestored and
 * onSaveInstanceState. The text watcher keeps mText in step with the box. Done hides the keyboard
 * and hands this fragment to the host, which reads the result with getText or saves an image of
 * the box with takeScreenShot.
 */
package com.lorveno.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lorveno.common.R;

import java.io.File;
import java.io.FileOutputStream;

public class FSBlertCreateEditTextEntryFragment extends Fragment {

    public interface FSBlertTextEntryFragmentInterface
    {
        public void FSBlertTextEntryFragment_userPressedDone(FSBlertCreateEditTextEntryFragment fragment);
    }

    /**
     * Fixed name inside the cache directory, so each screenshot overwrites the previous one.
     */
    private static final String TEMP_FILENAME = "Android_Screenshot_Temp";

    private FSBlertTextEntryFragmentInterface mDelegate;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException unless the host activity implements
        // FSBlertTextEntryFragmentInterface.
        mDelegate = (FSBlertTextEntryFragmentInterface) this.getActivity();
    }

    // Inputs / Persisted
    protected String mSuggestedText;
    /**
     * Current text, copied from the box by afterTextChanged and returned by getText.
     */
    protected String mText;
    /**
     * Maximum number of characters the box keeps; the counter shows it as the number after the
     * slash.
     */
    protected int mTextEntryLimit;

    // Input / not persisted
    protected EditText mTxtText = null;

    // Input / not persisted
    protected TextView mTxtTextSize = null;

    public static Bundle createArguments(String suggestedText, String text, int textEntryLimit){
        Bundle args = new Bundle();
        args.putString("suggestedText", suggestedText);
        args.putString("text", text);
        args.putInt("textEntryLimit", textEntryLimit);


        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle argsToUse = savedInstanceState;
        if (savedInstanceState == null) {
            argsToUse = getArguments();
        }

        if (argsToUse != null) {
            mSuggestedText = argsToUse.getString("suggestedText");
            mText = argsToUse.getString("text");
            mTextEntryLimit = argsToUse.getInt("textEntryLimit");
        } else {
            mSuggestedText = null;
            mText = null;
            // Without any bundle, the limit defaults to 100 characters.
            mTextEntryLimit = 100;
        }

        // Required for onCreateOptionsMenu to be called, which adds the Done item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null)
        {
            mSuggestedText = savedInstanceState.getString("suggestedText");
            mText = savedInstanceState.getString("text");
            mTextEntryLimit = savedInstanceState.getInt("textEntryLimit");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("suggestedText", mSuggestedText);
        savedInstanceState.putString("text", mText);
        savedInstanceState.putInt("textEntryLimit", mTextEntryLimit);
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.action_bar_menu_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();

        boolean retVal;

        if (itemId == R.id.ab_menu_done)
        {
            // Without a delegate, the Done item is still consumed by returning true, but nothing
            // else happens, not even hiding the keyboard.
            if (mDelegate != null)
            {
                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(mTxtText.getWindowToken(), 0);
                mDelegate.FSBlertTextEntryFragment_userPressedDone(FSBlertCreateEditTextEntryFragment.this);
            }
            retVal = true;
        }
        else
            retVal = super.onOptionsItemSelected(item);

        return retVal;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Set the text
        mTxtText.setText(mText);
        // The suggested text is only a hint shown while the box is empty; it never becomes mText.
        mTxtText.setHint(mSuggestedText);
        String currentText = mTxtText != null && mTxtText.getText() != null ? mTxtText.getText().toString() : "";
        // The counter reads used/limit, for example 12/100 for twelve characters with the default
        // limit. onStart runs after onCreateView, so both views exist here.
        mTxtTextSize.setText(String.format("%d/%d", currentText.length(), mTextEntryLimit));

        // Focus
        mTxtText.requestFocus();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.blert_text_entry_fragment,
                container, false);

        // In case this layout was poops.
        if (layout != null) {

            mTxtText = (EditText)layout.findViewById(R.id.blert_text_entry_text);
            mTxtTextSize = (TextView)layout.findViewById(R.id.blert_text_entry_text_size);

            // Watch for textbox changed and react on it
            mTxtText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Fires before afterTextChanged trims the text. A paste that brings the length
                    // to 105 with a limit of 100 briefly shows 105/100; the delete below changes
                    // the text again, and the counter then shows 100/100.
                    String currentText = mTxtText != null && mTxtText.getText() != null ? mTxtText.getText().toString() : "";
                    mTxtTextSize.setText(String.format("%d/%d", currentText.length(), mTextEntryLimit));
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Cuts everything past the limit; 105 characters with a limit of 100 loses the
                    // characters at indexes 100 to 104. The delete re-enters this watcher, which
                    // then finds the length within the limit.
                    if (s.length() > mTextEntryLimit)
                        s.delete(mTextEntryLimit, s.length());

                    // Copies the trimmed text so getText matches what the box shows.
                    mText = mTxtText != null && mTxtText.getText() != null ? mTxtText.getText().toString() : "";
                }
            });
        }
        return layout;
    }

    public String getText()
    {
        return mText;
    }

    /**
     * Draws the text box at its current size into an ARGB bitmap, writes it as a JPEG at quality
     * 90 to the cache file, and returns that path. It returns null only when there is no cache
     * directory; if writing fails, the error is printed and the path is still returned. The box
     * must already be laid out, since createBitmap rejects a zero width or height.
     */
    public String takeScreenShot()
    {
        Bitmap bitmap = Bitmap.createBitmap(mTxtText.getWidth(), mTxtText.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        mTxtText.draw(canvas);

        FileOutputStream fos = null;
        String filename = null;

        File file = getActivity().getCacheDir();
        if (file != null) {
            filename = file.getPath() + "/" + TEMP_FILENAME;
        }

        if (filename != null)
        {
            try {
                fos = new FileOutputStream(filename);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                fos.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return filename;
    }
}
