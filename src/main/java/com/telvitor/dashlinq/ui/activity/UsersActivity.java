/*
 * Shows the device's users as a fixed three-by-two grid where a user can switch to another user
 * and an admin can add, rename and remove users. The nested adapter keeps its own copy of the list
 * from MultiuserManager. Its view holders report taps through ClickListener, and the activity
 * turns each tap into a confirmation dialog or an EditUserDialog launch. The tapped position is
 * stored in mEditPosition so that onActivityResult can tell which cell a returned name or PIN
 * belongs to, where an empty cell means a new user. Each add, rename or removal re-reads the user
 * list into the adapter. A switch closes the screen before calling switchUser.
 */
package com.telvitor.dashlinq.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.dialogs.EditUserDialog;
import com.telvitor.dashlinq.ui.helpers.SystemPanelController;
import com.telvitor.dashlinq.ui.views.statusbar.StatusBar;
import com.telvitor.dashlinq.utils.ShortcutUtil;
import com.telvitor.dashlinq.utils.SidePanelHelper;
import com.telvitor.input.FocusHelper;
import com.telvitor.storage.MultiuserManager;
import com.telvitor.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class UsersActivity extends BaseStatusBarActivity {
    /**
     * Cell size is the RecyclerView's measured size divided by these counts, so a 900x600 px list
     * gives 300x300 px cells.
     */
    private final static int USERS_COLUMNS = 3;
    private final static int USERS_ROWS = 2;
    private UsersAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private View mEdit;
    /**
     * Mirrored into the adapter by toggleEditMode. While true, tapping a user opens the rename
     * dialog instead of switching to that user.
     */
    private boolean mEditMode;
    /**
     * Receives adapter positions from the view holders and turns them into dialogs or
     * EditUserDialog launches.
     */
    ClickListener mClickListener = new ClickListener() {
        @Override
        public void onActionCLick(int position) {
            final MultiuserManager.User user = mAdapter.getItem(position);
            if (user != null) {
                showDeleteUserDialog(user);
            }
        }

        @Override
        public void onItemClick(int position) {
            final MultiuserManager.User user = mAdapter.getItem(position);
            // Recorded before branching, even for empty cells, because onActivityResult uses it to
            // decide between creating and editing.
            mEditPosition = position;
            // An empty cell is clickable in two cases: in edit mode, where a tap leaves edit mode,
            // and as the admin's add slot, where a tap opens creation with an empty name.
            if (user == null) {
                if (mEditMode)
                    toggleEditMode();
                else
                    startEditUserActivity("");
            } else {
                if (mEditMode) {
                    startEditUserActivity(user.getName());
                } else if (!user.isActive()) {
                    showChangeUserDialog(user);
                }
            }
        }
    };
    /**
     * Stays -1 until a cell is tapped, and onActivityResult ignores results while it is negative.
     */
    private int mEditPosition = -1;

    public static ShortcutInfo createShortcut(Context context) {
        return ShortcutUtil.createShortcut(context, UsersActivity.class.getSimpleName(), UsersActivity.class, R.drawable.ic_user, R.string.users);
    }

    /**
     * The dialog first confirms the switch. An admin is then asked whether to protect the switch
     * with a PIN. A non-admin with a stored PIN must re-enter it in EditUserDialog, which receives
     * that PIN as the only list entry.
     */
    private void showChangeUserDialog(final MultiuserManager.User user) {
        showDialog(getString(R.string.activate_user, user.getName()), null, true, new Runnable() {
            @Override
            public void run() {
                if (MultiuserManager.getInstance().isAdmin()) {
                    showUsePinDialog(user);
                } else {
                    final String pin = MultiuserManager.getInstance().getPin();
                    if (!TextUtils.isEmpty(pin)) {
                        startActivityForResult(EditUserDialog.getStartIntent(UsersActivity.this, EditUserDialog.ACTION_VALIDATE_PIN, "", new ArrayList<String>() {{
                            add(pin);
                        }}), 1005);
                    } else {
                        // When no PIN is stored, the screen closes and the switch happens without
                        // a second dialog.
                        finish();
                        MultiuserManager.getInstance().removePin();
                        MultiuserManager.getInstance().switchUser(user);
                    }
                }
            }
        }, null);
    }

    private void showDeleteUserDialog(final MultiuserManager.User user) {
        // On confirmation the user is removed and the grid is reloaded from MultiuserManager.
        showDialog(getString(R.string.remove_user, user.getName()), null, true, new Runnable() {
            @Override
            public void run() {
                MultiuserManager.getInstance().removeUser(user);
                mAdapter.setData(MultiuserManager.getInstance().getUsers());
            }
        }, null);
    }

    /**
     * Does nothing once the activity is finishing. isOkCancel picks OK/Cancel labels over Yes/No.
     * Each button dismisses the dialog before running its Runnable, and a null Runnable is
     * skipped.
     */
    private void showDialog(String title, String msg, boolean isOkCancel, final Runnable runOk, final Runnable runCancel) {
        if (isFinishing())
            return;
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(title);
        if (!TextUtils.isEmpty(msg))
            dialogBuilder.setMessage(msg);
        dialogBuilder.setPositiveButton(isOkCancel ? R.string.ok : R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (runOk != null) {
                    runOk.run();
                }
            }
        });
        dialogBuilder.setNegativeButton(isOkCancel ? R.string.cancel : R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (runCancel != null) {
                    runCancel.run();
                }
            }
        });

        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        // Text sizes are applied after show(), when the dialog's title, message and button views
        // exist.
        final TextView titleView = dialog.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dialog_title_size));
            titleView.setGravity(4);
        }
        final TextView messageView = dialog.findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dialog_message_size));
            messageView.setGravity(4);
        }
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dialog_buttons_size));
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dialog_buttons_size));
    }

    private void showUsePinDialog(final MultiuserManager.User user) {
        // Yes opens EditUserDialog to enter a new PIN, which onActivityResult handles in its
        // ACTION_ENTER_PIN branch. No stores an empty PIN for the user and switches at once.
        showDialog(getString(R.string.ask_pin_title), getString(R.string.ask_pin_body), false, new Runnable() {
            @Override
            public void run() {
                startActivityForResult(EditUserDialog.getStartIntent(UsersActivity.this, EditUserDialog.ACTION_ENTER_PIN, "", new ArrayList<String>()), EditUserDialog.REQUEST_CODE);
            }
        }, new Runnable() {
            @Override
            public void run() {
                finish();
                MultiuserManager.getInstance().setPin("", user);
                MultiuserManager.getInstance().switchUser(user);
            }
        });
    }

    /**
     * Builds the list of names the dialog must reject: every user except the one being renamed,
     * compared case-insensitively. With users Ann and Bob, editing "ann" passes ["Bob"]. An empty
     * name keeps all names and selects the create action.
     */
    private void startEditUserActivity(String currentName) {
        final ArrayList<String> exceptedNames = new ArrayList<>();
        for (MultiuserManager.User user : MultiuserManager.getInstance().getUsers()) {
            if (!user.getName().equalsIgnoreCase(currentName))
                exceptedNames.add(user.getName());
        }
        final int action = TextUtils.isEmpty(currentName) ? EditUserDialog.ACTION_CREATE_USER : EditUserDialog.ACTION_EDIT_USER;
        final Intent startIntent = EditUserDialog.getStartIntent(this, action, currentName, exceptedNames);
        startActivityForResult(startIntent, EditUserDialog.REQUEST_CODE);
    }

    /**
     * setEditMode rebinds every cell. The status bar is dimmed to 0.75 and made unclickable for as
     * long as edit mode lasts.
     */
    private void toggleEditMode() {
        mEditMode = !mEditMode;
        mAdapter.setEditMode(mEditMode);
        if (mStatusBar != null) {
            if (mEditMode) {
                ViewUtils.applyDimAndDisableClick(mStatusBar, 0.75f);
            } else {
                ViewUtils.clearDimAndEnableClick(mStatusBar);
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful EditUserDialog results that carry data and a non-empty name are acted
        // on.
        if (requestCode == EditUserDialog.REQUEST_CODE
                && resultCode == Activity.RESULT_OK
                && data != null) {
            final int action = data.getIntExtra("extra_action", 0);
            final String name = data.getStringExtra("extra_current_user");
            if (!TextUtils.isEmpty(name) && mEditPosition >= 0) {
                // A null item means the tapped cell was empty. For example, with two users,
                // tapping position 2 makes getItem(2) return null, so a user is created.
                final MultiuserManager.User user = mAdapter.getItem(mEditPosition);
                if (user == null) {
                    MultiuserManager.getInstance().createUser(name);
                    mAdapter.setData(MultiuserManager.getInstance().getUsers());
                } else {
                    if (action == EditUserDialog.ACTION_ENTER_PIN) {
                        MultiuserManager.getInstance().setPin(name, user);
                        // The screen is finished before switchUser runs, as in the other switch
                        // paths.
                        finish();
                        MultiuserManager.getInstance().switchUser(user);
                    } else if (action == EditUserDialog.ACTION_VALIDATE_PIN) { // change user
                        MultiuserManager.getInstance().removePin();
                        finish();
                        MultiuserManager.getInstance().switchUser(user);
                    } else if (action == EditUserDialog.ACTION_EDIT_USER) { // edit
                        MultiuserManager.getInstance().editUser(user, name);
                        mAdapter.setData(MultiuserManager.getInstance().getUsers());
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode, which also restores the status bar, and only closes the
        // screen when edit mode is off.
        if (mEditMode) {
            toggleEditMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);
        // Launched from the shortcut picker: only the shortcut result is set up, so the rest of
        // onCreate is skipped. mSystemPanelController (the base screen's field, which this screen's
        // own controller replaces below, so panel clicks are handled once) then stays the base's.
        if (Intent.ACTION_PICK.equals(getIntent().getAction())) {
            setupShortcut();
            finish();
            return;
        }
        initStatusBar((StatusBar) findViewById(R.id.status_bar));
        if (mStatusBar != null) {
            if (Config.isVLine())
                mStatusBar.madeTitleFocusable();
        }
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The grid always has six cells with fixed sizes, so the RecyclerView's size does not
        // depend on its contents.
        mRecyclerView.setHasFixedSize(true);
        final GridLayoutManager mLayoutManager = new GridLayoutManager(this, USERS_COLUMNS);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new UsersAdapter(MultiuserManager.getInstance().getUsers(), mClickListener, mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);
        ViewUtils.forceRequestFocus(mRecyclerView);
        mEdit = findViewById(R.id.edit_mode);
        // Only an admin can see the edit-mode button, so only an admin can enter edit mode.
        mEdit.setVisibility(MultiuserManager.getInstance().isAdmin() ? View.VISIBLE : View.GONE);
        FocusHelper.makeFocusable(mEdit);
        mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditMode();
            }
        });

        mSystemPanelController = new SystemPanelController(new SystemPanelController.ButtonListener() {
            @Override
            public void onPanelButtonClicked(int buttonId) {
                // Panel clicks are passed back to the controller itself, together with this
                // activity.
                mSystemPanelController.onPanelButtonClicked(buttonId, UsersActivity.this);
            }
        }, new SystemPanelController.UpdatePanelListener() {
            @Override
            public void onReceiveUpdatePanelEvent() {
                SidePanelHelper.applyDefaultSidePanel(UsersActivity.this);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop so that the controller only listens while the screen is visible. The
        // null check is needed because the field comes from the base class when onCreate returns
        // early.
        if (mSystemPanelController != null) {
            mSystemPanelController.observe(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mSystemPanelController != null) {
            mSystemPanelController.stopObserve(this);
        }
    }

    void setupShortcut() {
        ShortcutUtil.setupShortcut(this, UsersActivity.class, R.drawable.ic_user, R.string.users);
    }

    /**
     * Always shows six cells. Positions past the user list bind a null user, which build draws as
     * the add slot or a blank cell.
     */
    static final class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.ViewHolder> {
        private final RecyclerView mRecyclerView;
        private final List<MultiuserManager.User> mUsers = new ArrayList<>();
        private boolean mEditMode;
        private final ClickListener mClickListener;
        /**
         * Zero until a positive measured size has been seen. After that, cells keep their first
         * computed size.
         */
        private int mCachedWidth;
        private int mCachedHeight;

        /**
         * Before layout the measured width is 0, so the width falls back to the screen width
         * divided by the column count without caching it, and the next bind tries again. A
         * measured 1200 px gives 400 px cells.
         */
        private int getWidth(ViewGroup parent) {
            if (mCachedWidth > 0)
                return mCachedWidth;
            if (parent != null) {
                final int width = parent.getMeasuredWidth();
                if (width > 0) {
                    mCachedWidth = width / USERS_COLUMNS;
                    return mCachedWidth;
                }
            }
            return getScreenWidth() / USERS_COLUMNS;
        }

        private int getHeight(ViewGroup parent) {
            if (mCachedHeight > 0)
                return mCachedHeight;
            if (parent != null) {
                final int height = parent.getMeasuredHeight();
                if (height > 0) {
                    mCachedHeight = height / USERS_ROWS;
                    return mCachedHeight;
                }
            }
            return getScreenHeight() / USERS_ROWS;
        }

        private static int getScreenHeight() {
            return Resources.getSystem().getDisplayMetrics().heightPixels;
        }

        private static int getScreenWidth() {
            return Resources.getSystem().getDisplayMetrics().widthPixels;
        }

        private void setEditMode(boolean editMode) {
            this.mEditMode = editMode;
            notifyDataSetChanged();
        }

        /**
         * Returns null for every empty cell past the list.
         */
        public MultiuserManager.User getItem(int position) {
            if (position >= mUsers.size())
                return null;
            return mUsers.get(position);
        }

        /**
         * Returns the adapter's own list, not a copy.
         */
        public List<MultiuserManager.User> getUsers() {
            return mUsers;
        }

        /**
         * Replaces the contents of the adapter's list rather than keeping the caller's list, then
         * rebinds everything.
         */
        public void setData(List<MultiuserManager.User> users) {
            mUsers.clear();
            mUsers.addAll(users);
            notifyDataSetChanged();
        }

        private UsersAdapter(List<MultiuserManager.User> users, ClickListener clickListener, RecyclerView recyclerView) {
            mUsers.addAll(users);
            mClickListener = clickListener;
            mRecyclerView = recyclerView;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final MultiuserManager.User user = getItem(position);
            holder.build(user, position, mEditMode);
            // Layout params are changed after build, on every bind, so recycled cells get the
            // current cell size.
            holder.itemView.getLayoutParams().width = getWidth(mRecyclerView);
            holder.itemView.getLayoutParams().height = getHeight(mRecyclerView);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_user, parent, false);
            return new ViewHolder(itemView, mClickListener);
        }

        @Override
        public int getItemCount() {
            // Six equals USERS_COLUMNS × USERS_ROWS, so only the first six users get a cell.
            return 6;
        }

        public static final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private ImageView mIcon;
            private TextView mLabel;
            private ImageView mAction;
            private ClickListener mClickListener;

            /**
             * A cell can be clickable but not focusable when it has no selector. Edit mode uses
             * this for empty cells.
             */
            private void setClickable(boolean clickable, boolean setSelector) {
                itemView.setClickable(clickable);
                itemView.setFocusable(clickable && setSelector);
                if (setSelector) {
                    itemView.setBackgroundResource(R.drawable.grid_item_selector);
                } else {
                    itemView.setBackground(null);
                }
            }

            public void build(MultiuserManager.User user, int position, boolean editMode) {
                // The colour filter is cleared first because holders are recycled, and a
                // greyed-out icon would otherwise carry over to the next user bound.
                final boolean isAdmin = MultiuserManager.getInstance().isAdmin();
                mIcon.clearColorFilter();
                if (user != null) {
                    setClickable(true, true);
                    mIcon.setImageResource(R.drawable.ic_user);
                    if (user.isActive()) {
                        mLabel.setText(App.get().getString(R.string.user_active) + user.getName());
                    } else {
                        mLabel.setText(user.getName());
                    }

                    // The active user, and other users when not admin, are greyed out and only clickable in edit mode
                    if (user.isActive() || (!user.isActive() && !user.isAdmin() && !isAdmin)) {
                        // Replaces the earlier setClickable(true, true), so outside edit mode
                        // these cells cannot be tapped.
                        setClickable(editMode, editMode);
                        final ColorMatrix matrix = new ColorMatrix();
                        matrix.setSaturation(0);
                        mIcon.setColorFilter(new ColorMatrixColorFilter(matrix));
                    }
                    mAction.setVisibility(editMode && isAdmin && !user.isAdmin() ? View.VISIBLE : View.GONE);
                } else {
                    mAction.setVisibility(View.GONE);
                    // The add icon appears only in the first empty cell, only for an admin, and
                    // only outside edit mode. With two users, position 2 shows it and positions 3
                    // to 5 are blank.
                    if (isAdmin && position == MultiuserManager.getInstance().getUsers().size() && !editMode) {
                        setClickable(true, true);
                        mIcon.setImageResource(R.drawable.ic_add_gray_24dp);
                    } else {
                        mIcon.setImageDrawable(null);
                        setClickable(false, false);
                    }
                    mLabel.setText(null);
                    // In edit mode every empty cell accepts a tap, without showing a selector.
                    // onItemClick treats that tap as leaving edit mode.
                    if (editMode) {
                        setClickable(true, false);
                    }
                }
            }

            @Override
            public void onClick(View v) {
                final int position = getAdapterPosition();
                // The delete icon and the whole cell share this handler, and they are told apart
                // by view id.
                if (v.getId() == mAction.getId()) {
                    mClickListener.onActionCLick(position);
                } else {
                    mClickListener.onItemClick(position);
                }
            }

            private ViewHolder(View itemView, ClickListener clickListener) {
                super(itemView);
                mIcon = (ImageView) itemView.findViewById(R.id.icon);
                mLabel = (TextView) itemView.findViewById(R.id.name);
                mAction = (ImageView) itemView.findViewById(R.id.edit);
                mClickListener = clickListener;

                // The holder itself listens to both views and forwards its adapter position
                // through ClickListener.
                itemView.setOnClickListener(this);
                mAction.setOnClickListener(this);
                FocusHelper.makeFocusable(mAction);
            }
        }
    }

    public interface ClickListener {
        void onActionCLick(int position);

        void onItemClick(int position);
    }
}
