/*
 * Abstract dialog-style activity that lists accounts and leaves loading, adding, selecting and
 * logging out to subclasses. onCreate binds the layout's recycler view, empty-state text, add
 * button and close button. refreshDataIntoView or refreshViewsOnly then pulls accounts from
 * loadAccounts and pushes them, with getSelectedAccount, into the nested adapter. A row click
 * reports onAccountSelected, while the row's logout icon stores the account and asks for
 * confirmation before onLogoutAccount runs. On VLine configurations the window is narrowed and the
 * buttons are made focusable.
 */
package com.telvitor.plugin.generic;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.dialogs.BaseDialogActivity;
import com.telvitor.input.FocusHelper;
import com.telvitor.recyclerview.RecyclerViewItemClickSupport;

public abstract class AccountsDialog extends BaseDialogActivity {

    private RecyclerView recyclerView;
    private TextView noAccountsView;
    private View addButton;
    private View closeButton;
    /**
     * Account whose logout icon was tapped last; the confirmation's OK button reads it, so another
     * tap before confirming replaces it.
     */
    private String selectedAccount;

    /**
     * Must stay declared above adapter: field initializers run in textual order and the adapter
     * captures this listener when constructed, so moved below it the adapter would hold null.
     */
    private final AccountsAdapter.OnClickListener adapterOnClickListener = new AccountsAdapter.OnClickListener() {
        @Override
        public void onAccountClicked(String id) {
            selectedAccount = id;
            showLogoutConfirmation();
        }
    };
    private final AccountsAdapter adapter = new AccountsAdapter(adapterOnClickListener);

    private void showLogoutConfirmation() {
        // No confirmation is shown once the activity is finishing.
        if (isFinishing()) return;
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.logout));
        builder.setMessage(getString(R.string.are_you_sure_you_want_to_logout));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (selectedAccount != null) onLogoutAccount(selectedAccount);
            }
        });
        // Cancel has no listener: it only closes the dialog and leaves selectedAccount as it was.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Refreshes without ever starting the add-account flow, unlike refreshDataIntoView.
     */
    protected void refreshViewsOnly() {
        updateView(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getContentView());

        if (Config.isVLine()) {
            // Narrows the dialog to 80% of screen width with wrapped height, e.g. a 1280 px wide
            // screen gives 1024 px.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.8);
            getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
            final LinearLayoutManager layoutMgr = new LinearLayoutManager(this);
            layoutMgr.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(layoutMgr);
            recyclerView.setAdapter(adapter);

            // Row taps go through the click support to itemClickListener, separately from the
            // logout icon listener that the adapter sets on each row.
            RecyclerViewItemClickSupport.addTo(recyclerView)
                    .setOnItemClickListener(itemClickListener);
        }

        noAccountsView = (TextView) findViewById(R.id.no_accounts);

        addButton = findViewById(R.id.addButton);
        // The add button is used without a null check, so the layout must contain it.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddAccount();
            }
        });

        closeButton = findViewById(R.id.closeButton);
        // The close button is wired and shown only in VLine mode; elsewhere it keeps the layout's
        // own visibility.
        if (Config.isVLine()) {
            if (closeButton != null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                closeButton.setVisibility(View.VISIBLE);
                FocusHelper.makeFocusable(closeButton);
                FocusHelper.makeFocusable(addButton);
            }
        }
    }

    public abstract void onAddAccount();
    public abstract void onLogoutAccount(String id);
    public abstract void onAccountSelected(String id);

    public abstract String[] loadAccounts();
    public abstract String getSelectedAccount();

    @Override
    public void refreshDataIntoView() {
        updateView(true);
    }

    // With no accounts, forceAdd starts the add-account flow right away
    private void updateView(boolean forceAdd) {
        // Uses the views assigned in onCreate, so it must run after onCreate.
        final String[] accounts = loadAccounts();
        if (accounts.length == 0) {
            noAccountsView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
            // With forceAdd from refreshDataIntoView an empty list starts the add flow at once;
            // refreshViewsOnly only shows the empty state.
            if (forceAdd) {
                onAddAccount();
            }
        } else {
            noAccountsView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter.updateAccounts(accounts, getSelectedAccount());
            // With accounts present, subclasses decide through isAddButtonVisible; with none the
            // button is shown regardless.
            addButton.setVisibility(isAddButtonVisible() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void refreshTheme() {}

    /**
     * Default keeps the add button shown; overriding it matters only when at least one account
     * exists.
     */
    protected boolean isAddButtonVisible(){
        return true;
    }


    private final RecyclerViewItemClickSupport.OnItemClickListener itemClickListener = new RecyclerViewItemClickSupport.OnItemClickListener() {
        @Override
        public void onItemClicked(RecyclerView recyclerView, int position, View v) {
            // Reads the item from the adapter attached to the clicked list and does nothing if
            // none is attached.
            final AccountsAdapter adapter = (AccountsAdapter) recyclerView.getAdapter();
            if (adapter == null) return;

            final String item = adapter.getItem(position);
            onAccountSelected(item);
        }
    };

    @Override
    public int getContentView() {
        return R.layout.accounts_dialog;
    }

    /**
     * Holds its own copy of the account ids and the selected id; what it shows changes only
     * through updateAccounts.
     */
    public static final class AccountsAdapter extends RecyclerView.Adapter<AccountsAdapter.ViewHolder> {
        private String[] accounts = new String[0];
        private String selectedAccount = "";
        private final OnClickListener clickListener;

        public String getItem(int position) {
            return accounts[position];
        }

        @Override
        public int getItemCount() {
            return accounts.length;
        }

        private AccountsAdapter(OnClickListener clickListener) {
            this.clickListener = clickListener;

        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final String account = getItem(position);
            holder.bind(account, selectedAccount);
            // A new listener is set on each bind and captures this row's account, so a recycled
            // holder reports the account it currently shows.
            holder.logoutIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onAccountClicked(account);
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.accounts_dialog_list_item, parent, false);
            if (Config.isVLine()) {
                FocusHelper.makeFocusable(v);
            }
            return new ViewHolder(v);
        }

        public void updateAccounts(String[] accounts, String selectedAccount) {
            // Cloning means later changes to the caller's array do not reach the list without
            // another update; notifyDataSetChanged then rebinds all rows.
            this.accounts = accounts.clone();
            this.selectedAccount = selectedAccount;
            notifyDataSetChanged();
        }

        public static final class ViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;
            private ImageView selectedIcon;
            private ImageView logoutIcon;

            private ViewHolder(View v) {
                super(v);
                titleView = (TextView) v.findViewById(com.telvitor.utils.R.id.text);
                selectedIcon = (ImageView) v.findViewById(R.id.selectedUser);
                logoutIcon = (ImageView) v.findViewById(R.id.logout);
            }

            public void bind(String accountId, String selectedAccountId) {
                titleView.setText(accountId);
                // The tick appears only on the row equal to the selected id; a null selection
                // leaves every row with the empty radio icon.
                selectedIcon.setImageResource(
                        selectedAccountId != null && selectedAccountId.equals(accountId) ?
                                R.drawable.ic_tick : R.drawable.ic_radiobox_blank
                );
            }
        }

        interface OnClickListener {
            void onAccountClicked(String id);
        }
    }
}
