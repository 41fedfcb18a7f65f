/*
 * Shows a list of accounts as radio buttons in a RecyclerView and checks the row whose user id
 * equals the selected id. setData replaces the list and the selected id together, then rebinds
 * every row. Each view holder sets the username text and the checked state when it is bound.
 */
package com.telvitor.plugin.pandora.ui;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.telvitor.dashlinq.R;
import com.telvitor.plugin.pandora.network.Account;

import java.util.Collections;
import java.util.List;

public class PandoraAccountsAdapter extends RecyclerView.Adapter<PandoraAccountsAdapter.PandoraAccountVH> {


    /**
     * Starts empty, so getItemCount returns 0 until setData is called.
     */
    private List<Account> mAccounts = Collections.emptyList();
    private String mSelectedUserID = "";

    PandoraAccountsAdapter() {}

    public Account getItem(int position) {
        return mAccounts.get(position);
    }

    @Override
    public int getItemCount() {
        return mAccounts.size();
    }

    @Override
    public void onBindViewHolder(PandoraAccountVH vh, int i) {
        vh.bind(getItem(i), mSelectedUserID);
    }

    @Override
    public PandoraAccountVH onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.account_list_item, viewGroup, false);
        return new PandoraAccountVH(itemView);
    }

    /**
     * The list is kept by reference, not copied, so changes made to it later only show after
     * another setData or notify call.
     */
    public void setData(List<Account> accounts, String selectedUserID) {
        mAccounts = accounts;
        mSelectedUserID = selectedUserID;
        notifyDataSetChanged();
    }

    static final class PandoraAccountVH extends RecyclerView.ViewHolder {

        private RadioButton mTextView;

        private PandoraAccountVH(View itemView) {
            super(itemView);
            mTextView = (RadioButton) itemView.findViewById(com.google.android.gms.R.id.email);
        }

        private void bind(Account account, String selectedUserID) {
            mTextView.setText(account.getUsername());
            // TextUtils.equals treats two nulls as equal, so a null selected id checks any row
            // whose user id is also null.
            mTextView.setChecked(TextUtils.equals(selectedUserID, account.getUserId()));
        }
    }
}
