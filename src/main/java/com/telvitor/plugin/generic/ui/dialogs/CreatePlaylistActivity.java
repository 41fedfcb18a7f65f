/*
 * Lets the user name a new playlist in a dialog and creates it off the main thread. onCreate reads
 * the optional category item and folder from the intent, builds the dialog and wires its controls.
 * Create starts a CreatePlaylistTask, whose result comes back to the activity through
 * onPostExecute. On success onPlaylistCreated copies the item's tracks into the new playlist and
 * finishes; on failure a toast shows and Create is enabled again. The dialog is dismissed on stop
 * and on finish and shown again on restart, and every way out of it ends in finish.
 */
package com.telvitor.plugin.generic.ui.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.telvitor.dashlinq.ui.activity.BaseActivity;
import com.telvitor.dashlinq.ui.customElements.CustomEditText;
import com.telvitor.dashlinq.ui.helpers.DisablePhoneLockHelper;
import com.telvitor.dashlinq.utils.ScreenManager;
import com.telvitor.dashlinq.utils.UtilsOld;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.IMediaControl;
import com.telvitor.utils.Logger;
import com.telvitor.utils.ViewUtils;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Hosts a dialog over a transparent window that names a new playlist. The playlist is created in
 * the media DB (in PLAYLIST_DIRECTORY when given) and the tracks of CATEGORY_ITEM, when given, are
 * added to it.
 */
public class CreatePlaylistActivity extends BaseActivity {

    /**
     * Log tag for failures in track copying and playlist creation.
     */
    public static final String TAG = CreatePlaylistActivity.class.getSimpleName();
    // The keys AddToPlaylistActivity puts in its intent.
    public static final String CATEGORY_ITEM = "CategoryItem";
    public static final String PLAYLIST_DIRECTORY = "PlaylistDirectory";

    private CustomEditText mEditPlaylist;
    private Button mSaveButton;
    /**
     * Null when the intent carries no CATEGORY_ITEM; the new playlist then stays empty.
     */
    private CategoryItem mCategoryItem;
    /**
     * Null when the intent carries no PLAYLIST_DIRECTORY; the task then passes a null folder.
     */
    private File mPlaylistDirectory;
    private AlertDialog mDialog;

    /**
     * Shows the locked-phone toast and is released on every stop.
     */
    private final DisablePhoneLockHelper mPhoneLockHelper = new DisablePhoneLockHelper();

    /**
     * Re-evaluates Create on every change, so its state always follows the trimmed text.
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
        public void afterTextChanged(Editable arg0) {
        }
    };

    /**
     * On a touch-down, warns when the phone is locked. Returning false lets the edit text still
     * handle the touch, so focus and the keyboard work as usual.
     */
    private View.OnTouchListener mEditTextTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                showToastOnLockScreen();
            }
            return false;
        }
    };

    /**
     * Create stays disabled while the name is empty or only whitespace.
     */
    private void initStateSaveButton() {
        mSaveButton.setEnabled(mEditPlaylist.getText().toString().trim().length() != 0);
    }

    private void showToastOnLockScreen() {
        // The toast shows only while DisablePhoneLockHelper reports the phone locked.
        if (DisablePhoneLockHelper.isPhoneLocked(this)) {
            mPhoneLockHelper.showToast(this, R.string.your_phone_is_locked);
        }
    }

    @Override
    public void finish() {
        // mDialog is created in onCreate before any path can call finish, so it is non-null here.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }

        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this runs ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Both extras are optional, and a missing key gives null.
        mCategoryItem = (CategoryItem) getIntent().getSerializableExtra(CATEGORY_ITEM);
        mPlaylistDirectory = (File) getIntent().getSerializableExtra(PLAYLIST_DIRECTORY);

        // Inflated with no parent, since setView on the dialog supplies the container.
        View view = getLayoutInflater().inflate(R.layout.create_playlist, null);
        // Back or the cancel button cancels the dialog, and cancelling finishes the activity.
        mDialog = new AlertDialog.Builder(this, R.style.DeviceDefaultDialog).setView(view)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).create();

        TextView prompt = (TextView) view.findViewById(R.id.prompt);
        prompt.setText(R.string.create_playlist_prompt);
        mEditPlaylist = (CustomEditText) view.findViewById(R.id.playlist);
        mSaveButton = (Button) view.findViewById(R.id.create);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The raw text becomes the title, with any leading and trailing spaces kept; the
                // button state has already ruled out blank names.
                String playlistTitle = mEditPlaylist.getText().toString();
                if (!TextUtils.isEmpty(playlistTitle)) {
                    // The button stays disabled until the task ends, so one click creates one
                    // playlist.
                    mSaveButton.setEnabled(false);
                    new CreatePlaylistTask(CreatePlaylistActivity.this, mPlaylistDirectory,
                            playlistTitle).execute();
                }
            }
        });

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mDialog.cancel();
            }
        });

        // Names are capped at 100 characters, whether typed or pasted.
        mEditPlaylist.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(100)
        });
        mEditPlaylist.addTextChangedListener(mTextWatcher);
        mEditPlaylist.setListener(new CustomEditText.ICustomEditTextListener() {
            @Override
            public void onHideKeyboard() {
                // When the keyboard hides, full-screen mode is set up again, unless the activity
                // is already finishing.
                if (!isFinishing()) {
                    ScreenManager.configureActivityFullScreenMode(CreatePlaylistActivity.this);
                }
            }
        });

        // Sets Create's state from whatever text the field holds before any typing.
        initStateSaveButton();

        // Both the activity window and the dialog window are transparent, so only the dialog's own
        // layout shows over the screen beneath.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (mDialog.getWindow() != null) {
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        mEditPlaylist.setOnTouchListener(mEditTextTouchListener);

        mDialog.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The lock helper is released on each stop, before the dialog goes.
        mPhoneLockHelper.release();

        // Dismissing on stop keeps the dialog window from outliving the visible activity.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The dialog dismissed in onStop is shown again when the activity comes back.
        if (!isFinishing() && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    /**
     * Adds the long-clicked item's tracks to the new playlist, as AddToPlaylistActivity does for an
     * existing one, and closes.
     */
    private void onPlaylistCreated(CategoryItem playlist) {
        // Without a source item, the new playlist is left empty.
        if (mCategoryItem != null) {
            try {
                // Copies the tracks of the source item, found by its type and id, into the
                // playlist with the new id.
                UtilsOld.addTracksToPlaylist(mCategoryItem.getType(), mCategoryItem.getID(), playlist.getID());
            } catch (MediaDBException e) {
                // A failed copy is only logged; the playlist already exists and the activity still
                // finishes.
                Logger.e(TAG, e.getMessage(), e);
            }
        }
        finish();
    }

    /**
     * Static, with a weak reference, so a creation still running does not keep a finished activity
     * alive. The playlist is created off the main thread.
     */
    private static class CreatePlaylistTask extends AsyncTask<Void, Void, CategoryItem> {

        /**
         * Weak, so once the activity is gone onPostExecute drops the result; the playlist is still
         * created.
         */
        private final WeakReference<CreatePlaylistActivity> mWeakRef;
        private final File mDirectory;
        private final String mTitle;

        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes writes in the former
         * visible to the latter.
         */
        private MediaDBException mException;

        CreatePlaylistTask(CreatePlaylistActivity activity, File directory, String title) {
            mWeakRef = new WeakReference<>(activity);
            mDirectory = directory;
            mTitle = title;
        }

        @Override
        protected CategoryItem doInBackground(Void... params) {
            try {
                // The first argument is the folder of the playlist file (null lets the media DB
                // choose), the second its name.
                return StreamServiceConnection.get().getMediaDB()
                        .getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                                IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS)
                        .addItem(mDirectory != null ? mDirectory.getAbsolutePath() : null, mTitle);
            } catch (MediaDBException e) {
                // The error is kept and reported on the main thread in onPostExecute.
                mException = e;
                Logger.e(TAG, e.getMessage(), e);
            }

            // Reached only after a failure, so a null result here always comes with mException
            // set.
            return null;
        }

        @Override
        protected void onPostExecute(CategoryItem playlist) {
            super.onPostExecute(playlist);

            CreatePlaylistActivity activity = mWeakRef.get();
            // With the activity collected, nothing is shown and the created playlist gets no
            // tracks.
            if (activity == null) return;

            if (mException != null) {
                // On failure the dialog stays open so the user can pick another name.
                ViewUtils.showToast(activity.getApplicationContext(), mException.getMessage());
                activity.initStateSaveButton();
            } else {
                // Success: add the tracks and close.
                activity.onPlaylistCreated(playlist);
            }
        }
    }
}
