/*
 * Shows a dialog activity that lists the Spotify accounts known to UserManager and lets the user
 * pick, add or delete one. onCreate fetches the UserManager that every later step depends on.
 * updateUsers fills the adapter, or starts LoginActivity when there are no accounts. A login
 * result is matched by request code, and a returned user ID is refreshed and then selected.
 * Selecting a user, whether by tapping a row or after a login, makes it current and closes the
 * dialog.
 */
package com.telvitor.plugin.spotify.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.dialogs.BaseDialogActivity;
import com.telvitor.dashlinq.utils.cover.GlideApp;
import com.telvitor.dashlinq.utils.login.LoginActivity;
import com.telvitor.dashlinq.utils.login.LoginArgs;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.spotify.Plugin;
import com.telvitor.plugin.spotify.impl.User;
import com.telvitor.plugin.spotify.impl.UserManager;
import com.telvitor.plugin.spotify.utils.SpotifyLogger;
import com.telvitor.plugin.spotify.utils.SpotifyLoginController;
import com.telvitor.recyclerview.RecyclerViewItemClickSupport;

import de.hdodenhof.circleimageview.CircleImageView;

public class UsersDialog extends BaseDialogActivity implements RadioGroup.OnCheckedChangeListener {

    public static final String TAG = "UsersDialog";

    /**
     * Matches the login result in onActivityResult to the request made in updateUsers or
     * onAddUserClick.
     */
    private static final int REQUEST_LOGIN_CODE = 1001;

    private RecyclerView mRecyclerView;

    /**
     * Created once and attached in onCreate. Later refreshes only swap its data through setData.
     */
    private final UserAdapter mUserAdapter = new UserAdapter();
    private TextView mNoUsersView;
    private UserManager mUserManager;
    /**
     * Set from the checked radio button in onCheckedChanged and read by onDeleteUserClick. It
     * stays null until a radio change occurs.
     */
    private String mSelectedUserId;

    /**
     * Maps the tapped position to a User through the list's adapter, then selects that user, which
     * also closes the dialog.
     */
    private RecyclerViewItemClickSupport.OnItemClickListener mOnClickListener = new RecyclerViewItemClickSupport.OnItemClickListener() {
        @Override
        public void onItemClicked(RecyclerView parent, int position, View view) {
            final UserAdapter adapter = (UserAdapter) parent.getAdapter();
            if (adapter == null) return;

            User user = adapter.getItem(position);

            selectUser(user.getID());
        }
    };

    public static void launch(Context context) {
        Intent intent = new Intent(context, UsersDialog.class);
        // SINGLE_TOP reuses an instance that is already on top of the stack instead of stacking a
        // second dialog.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    private void addUser(String accessToken, String refreshToken, String tokenExpiresAt) {
    }

    /**
     * An unknown ID only prints the exception. The dialog closes either way.
     */
    private void selectUser(String userID) {
        try {
            mUserManager.setCurrentUser(userID);
        } catch (UserManager.UserDoesNotExistException e) {
            e.printStackTrace();
        }
        shutdown();
    }

    private void shutdown() {
        cleanup();

        finish();
    }

    private void cleanup() {
    }

    /**
     * Requires mUserManager, so it can run only after onCreate has obtained it. An empty list
     * hides the list, shows the no-users view and starts a login. Otherwise the rows are shown
     * with the current user's ID so its row gets the checkmark.
     */
    private void updateUsers() {
        final User[] users = mUserManager.getUsers();
        if (users.length == 0) {
            mNoUsersView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);

            LoginActivity.launch(this, new LoginArgs(new SpotifyLoginController(false), R.string.spotify), REQUEST_LOGIN_CODE);
        } else {
            mNoUsersView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);

            String id = mUserManager.getCurrentUserId();
            mUserAdapter.setData(users, id);
        }
    }

    @Override
    public int getContentView() {
        return R.layout.spotify_users_dialog;
    }

    @Override
    public void refreshDataIntoView() {
        updateUsers();
    }

    @Override
    public void refreshTheme() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only login requests are handled. RESULT_OK with a non-empty "user_id" extra adds the
        // user. A cancelled login, missing data or an empty ID closes the dialog, so backing out
        // of login when there are no accounts leaves nothing open.
        if (requestCode == REQUEST_LOGIN_CODE) {
            SpotifyLogger.debug(TAG, "Login: " + requestCode);
            if (resultCode == RESULT_OK && data != null) {
                String userId = data.getStringExtra("user_id");
                if (TextUtils.isEmpty(userId))
                    shutdown();
                else
                    onUserAdded(userId);
            } else {
                shutdown();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.spotify_users_dialog);

        mRecyclerView = findViewById(R.id.recycler_view);
        if (mRecyclerView != null) {
            // Устанавливаем фиксированный размер списка
            mRecyclerView.setHasFixedSize(true);

            // Устанавливаем вертикальный LayoutManager
            final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            mRecyclerView.setLayoutManager(layoutManager);

            // Устанавливаем Adapter
            mRecyclerView.setAdapter(mUserAdapter);


            // Row taps reach mOnClickListener through this helper rather than through the adapter.
            RecyclerViewItemClickSupport.addTo(mRecyclerView).setOnItemClickListener(mOnClickListener);
        }

        mNoUsersView = findViewById(R.id.no_users);

        // The close button is shown only when Config.isVLine() is true.
        if (Config.isVLine())
            findViewById(R.id.closeButton).setVisibility(View.VISIBLE);

        // If the plugin is not initialized, the activity finishes and mUserManager stays null.
        try {
            mUserManager = Plugin.getInstance().getUserManager();
        } catch (IPlugin.NotInitializedException e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Starts the same login flow that updateUsers starts for an empty list, and its result arrives
     * in onActivityResult.
     */
    public void onAddUserClick(View view) {
        LoginActivity.launch(this, new LoginArgs(new SpotifyLoginController(false), R.string.spotify), REQUEST_LOGIN_CODE);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // The selected ID is taken from the checked radio button's displayed text.
        mSelectedUserId = ((RadioButton) findViewById(radioGroup.getCheckedRadioButtonId())).getText().toString();
    }

    public void onCloseClick(View view) {
        shutdown();
    }

    /**
     * Does nothing until a selection exists. After a delete the list refreshes, and it starts a
     * login if no accounts remain.
     */
    public void onDeleteUserClick(View view) {
        if (mSelectedUserId != null) {
            mUserManager.deleteUser(mSelectedUserId);
            updateUsers();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        cleanup();
    }

    /**
     * Refreshes first so the list includes the new account, then selects it, which closes the
     * dialog.
     */
    public void onUserAdded(String userId) {
        updateUsers();
        selectUser(userId);
    }

    /**
     * Shows one row per User and marks the row whose ID equals the stored selected ID. Its
     * constructor is private, so only UsersDialog creates it.
     */
    public static final class UserAdapter extends RecyclerView.Adapter<UserAdapter.ViewHolder> {

        /**
         * Starts empty, so the item count is 0 until setData is called.
         */
        private User[] mUsers = new User[0];

        private String mSelectedUserId = "";

        private UserAdapter() {
        }

        public User getItem(int position) {
            return mUsers[position];
        }

        @Override
        public int getItemCount() {
            return mUsers.length;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {

            viewHolder.build(getItem(i), mSelectedUserId);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // create a new view
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.users_dialog_list_item, viewGroup, false);

            return new ViewHolder(v);
        }

        /**
         * Keeps the given array reference and the selected ID, then rebinds every row.
         */
        public void setData(User[] users, String selectedId) {
            mUsers = users;
            mSelectedUserId = selectedId;
            notifyDataSetChanged();
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public static final class ViewHolder extends RecyclerView.ViewHolder {

            private CircleImageView mIconView;
            private TextView mTextView;
            private ImageView mSelectedUser;

            private ViewHolder(View v) {
                super(v);

                mIconView = v.findViewById(com.telvitor.utils.R.id.image);
                mTextView = v.findViewById(android.support.v4.R.id.text);
                mSelectedUser = v.findViewById(R.id.selectedUser);
            }


            /**
             * Each row shows the user ID as text and loads the ic_no_cover drawable as its icon
             * through Glide. The selection mark is visible only when selectedUserId is non-null
             * and equals this user's ID.
             */
            public void build(User user, String selectedUserId) {
                mTextView.setText(user.getID());

                GlideApp.with(mIconView)
                        .load(R.drawable.ic_no_cover)
                        .into(mIconView);

                if (selectedUserId != null && selectedUserId.equals(user.getID()))
                    mSelectedUser.setVisibility(View.VISIBLE);
                else
                    mSelectedUser.setVisibility(View.GONE);
            }


        }

    }
}
