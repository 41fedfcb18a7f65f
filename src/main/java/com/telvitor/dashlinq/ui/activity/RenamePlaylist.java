/*
 * Shows a rename dialog for a playlist inside a transparent activity, then writes the new title to
 * the media database off the main thread. onCreate takes the playlist id and title from the
 * launching intent, or the id and typed text from saved state. It strips a recognised playlist
 * extension from the title to prefill the editor, looks the playlist up by id, and finishes at
 * once without a valid id and title. The save button starts RenamePlaylistTask, which sets the
 * title in the background and on success returns RESULT_OK and finishes; on failure it shows the
 * error as a toast. Cancelling the dialog finishes the activity, and the dialog is dismissed in
 * onStop and shown again in onRestart.
 */
package com.telvitor.dashlinq.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.customElements.CustomEditText;
import com.telvitor.dashlinq.ui.helpers.DisablePhoneLockHelper;
import com.telvitor.dashlinq.utils.ScreenManager;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.IMediaControl;
import com.telvitor.parser.content.type.ContentType;
import com.telvitor.parser.playlist.SpecificPlaylistFactory;
import com.telvitor.parser.playlist.SpecificPlaylistProvider;
import com.telvitor.utils.Logger;
import com.telvitor.utils.ViewUtils;

import java.lang.ref.WeakReference;

public class RenamePlaylist extends BaseActivity {

    public static final String TAG = RenamePlaylist.class.getSimpleName();
    public static final String PLAYLIST_TITLE = "pl_title";
    public static final String PLAYLIST_ID = "pl_id";
    public static final String PLAYLIST_DEFAULT_NAME = "pl_default_name";

    private CustomEditText mEditPlaylist;
    private Button mSaveButton;
    private CategoryItem mPlaylist;
    private int mRenameId;
    private AlertDialog mDialog;

    private final DisablePhoneLockHelper mPhoneLockHelper = new DisablePhoneLockHelper();

    /**
     * Re-evaluates the save button on every edit so it is disabled whenever the text is blank.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            initStateSaveButton();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private View.OnTouchListener mEditTextTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Reacts only on ACTION_DOWN so one tap gives one toast; returning false lets the edit
            // text still handle the touch and take focus.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                showToastOnLockScreen();
            }
            return false;
        }
    };

    /**
     * Enables save only when the trimmed text is non-empty, so "   " disables it; the button label
     * is set to the create text each time it is enabled.
     */
    private void initStateSaveButton() {
        if (mEditPlaylist.getText().toString().trim().length() == 0) {
            mSaveButton.setEnabled(false);
        } else {
            mSaveButton.setEnabled(true);
            mSaveButton.setText(R.string.create_playlist_create_text);
        }
    }

    private void showToastOnLockScreen() {
        if (DisablePhoneLockHelper.isPhoneLocked(this)) {
            mPhoneLockHelper.showToast(this, R.string.your_phone_is_locked);
        }
    }

    @Override
    public void finish() {
        // The dialog is dismissed before finishing so it does not outlive the activity window.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }

        super.finish();
    }

    /**
     * Searches the extensions of every content type of every registered playlist provider.
     * onCreate passes the suffix including its leading dot, so a match needs the providers'
     * extensions in that same form.
     */
    boolean isExtensionValid(String extension) {
        for (SpecificPlaylistProvider playlistProvider : SpecificPlaylistFactory.getInstance()
                .getProviders()) {
            for (ContentType contentType : playlistProvider.getContentTypes()) {
                for (String ext : contentType.getExtensions()) {
                    if (ext.equals(extension)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is added, hence before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        View view = getLayoutInflater().inflate(R.layout.create_playlist, null);
        mDialog = new AlertDialog.Builder(this, R.style.DeviceDefaultDialog).setView(view)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).create();

        TextView prompt = (TextView) view.findViewById(R.id.prompt);
        mEditPlaylist = (CustomEditText) view.findViewById(R.id.playlist);
        mSaveButton = (Button) view.findViewById(R.id.create);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String playlistTitle = mEditPlaylist.getText().toString();
                // Also requires mPlaylist, which stays null if the lookup in onCreate failed.
                if (!TextUtils.isEmpty(playlistTitle) && mPlaylist != null) {
                    new RenamePlaylistTask(RenamePlaylist.this, mPlaylist, playlistTitle)
                            .execute();
                }
            }
        });

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mDialog.cancel();
            }
        });

        // Existing names.
        String title = getIntent().getStringExtra(PLAYLIST_TITLE);
        String oldName = title;

        if (oldName != null) {
            // Only a known extension is stripped: "Road Trip.m3u" becomes "Road Trip" if ".m3u" is
            // registered, while "Vol. 2" is kept whole because " 2" matches no extension.
            if (oldName.contains(".") && isExtensionValid(oldName.substring(oldName.lastIndexOf('.'))))
                oldName = oldName.substring(0, oldName.lastIndexOf('.'));
        }

        String defaultName = oldName;
        // On first launch the id comes from the intent and the field shows the stripped old name.
        // After recreation the id and the text the user had typed come from the bundle. A missing
        // intent id gives -1, which fails the check below.
        if (savedInstanceState == null) {
            mRenameId = getIntent().getIntExtra(PLAYLIST_ID, -1);
        } else {
            mRenameId = savedInstanceState.getInt(PLAYLIST_ID);
            defaultName = savedInstanceState.getString(PLAYLIST_DEFAULT_NAME);
        }

        // The same-name prompt is used when the prefilled text equals the stripped old name,
        // otherwise the different-name prompt. Both are formatted with the full original title and
        // the prefilled text.
        if ((mRenameId >= 0) && (oldName != null) && (defaultName != null)) {
            prompt.setText(String.format(
                    oldName.equals(defaultName) ? getString(R.string.rename_playlist_same_prompt)
                            : getString(R.string.rename_playlist_diff_prompt), title, defaultName));

            mEditPlaylist.setText(defaultName);

            // cursor at the end
            mEditPlaylist.setSelection(mEditPlaylist.getEditableText().length());

            // Caps the new title at 100 characters.
            mEditPlaylist.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(100)
            });

            mEditPlaylist.addTextChangedListener(mTextWatcher);
            // When the soft keyboard hides, full-screen mode is restored unless the activity is
            // already finishing.
            mEditPlaylist.setListener(new CustomEditText.ICustomEditTextListener() {
                @Override
                public void onHideKeyboard() {
                    if (!isFinishing()) {
                        ScreenManager.configureActivityFullScreenMode(RenamePlaylist.this);
                    }
                }
            });

            // Sets the button state for the prefilled text, since the watcher was attached after
            // setText and only fires on later edits.
            initStateSaveButton();

            // On a database error the activity is finished and mPlaylist stays null, which the
            // save handler checks before starting the task.
            try {
                mPlaylist = StreamServiceConnection.get().getMediaDB()
                        .getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS)
                        .getItem(mRenameId);
            } catch (MediaDBException e) {
                Logger.e(TAG, e.getMessage(), e);
                finish();
            }

            // Both the activity window and the dialog window are made transparent so only the
            // dialog layout is visible.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (mDialog.getWindow() != null) {
                mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            mEditPlaylist.setOnTouchListener(mEditTextTouchListener);

            mDialog.show();
        } else {
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current text rather than the old name, so the user's edit is restored as
        // defaultName after recreation.
        outState.putString(PLAYLIST_DEFAULT_NAME, mEditPlaylist.getText().toString());
        outState.putInt(PLAYLIST_ID, mRenameId);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the phone-lock helper and hides the dialog while the activity is not visible;
        // onRestart shows it again.
        mPhoneLockHelper.release();

        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Not reshown when the activity is finishing, for example after the dialog was cancelled.
        if (!isFinishing() && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    /**
     * Static and holding only a weak reference, so the pending task does not keep the activity
     * alive; its result is dropped if the activity is gone.
     */
    private static class RenamePlaylistTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<RenamePlaylist> mWeakRef;
        private CategoryItem mPlaylist;
        private String mTitle;

        private MediaDBException mException;

        RenamePlaylistTask(RenamePlaylist activity, CategoryItem playlist, String title) {
            mWeakRef = new WeakReference<>(activity);
            mPlaylist = playlist;
            mTitle = title;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Runs on a background thread; a MediaDBException is kept for onPostExecute, which
                // runs on the main thread.
                mPlaylist.setTitle(mTitle);
            } catch (MediaDBException e) {
                mException = e;
                Logger.e(TAG, e.getMessage(), e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            RenamePlaylist activity = mWeakRef.get();
            if (activity == null) return;

            if (mException != null) {
                ViewUtils.showToast(activity.getApplicationContext(), mException.getMessage());
            } else {
                // The result intent carries no data; the caller only learns that the rename
                // succeeded.
                activity.setResult(Activity.RESULT_OK, new Intent());
                activity.finish();
            }
        }
    }
}
