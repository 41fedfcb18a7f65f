/*
 * Lets the user pick one storage from a list that a fragment passes in, and hands the pick back as
 * an activity result. startActivity packs the title, the storages and the current storage into the
 * intent. refreshDataIntoView unpacks them and fills a two-column grid. A click there sets
 * RESULT_OK with the chosen storage and finishes; if the list extra is missing, the dialog
 * finishes with no result.
 */
package com.telvitor.dashlinq.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.dashlinq.R;
import com.telvitor.plugin.local.ChooseStorageDialog;
import com.telvitor.recyclerview.RecyclerViewItemClickSupport;
import com.telvitor.recyclerview.WrappableGridLayoutManager;
import com.telvitor.storage.Storage;

import java.util.Collection;

/**
 * Dialog-style activity that lists the storages a plugin's cache can move to. The storage picked goes back to the
 * fragment that started it (request code 61441, extra "result_storage"); a touch outside closes it with no result.
 */
public class CacheStorageChooserDialog extends BaseDialogActivity {

    private static final int REQUEST_CODE = 61441;
    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_STORAGES = "extra_storages";
    private static final String EXTRA_SELECTED = "extra_selected";
    private static final String RESULT_STORAGE = "result_storage";

    /**
     * The result arrives in the framework fragment's onActivityResult with REQUEST_CODE, and the
     * chosen storage is under RESULT_STORAGE.
     */
    public static void startActivity(Fragment fragment, String title, Collection<Storage> storages, Storage selected) {
        Intent intent = new Intent(fragment.getActivity(), CacheStorageChooserDialog.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_STORAGES, storages.toArray(new Storage[storages.size()]));
        // The cast picks the Parcelable overload of putExtra, so Storage must implement
        // Parcelable; the same cast is used for the result extra.
        intent.putExtra(EXTRA_SELECTED, (Parcelable) selected);
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public int getContentView() {
        return R.layout.choose_storage_dialog_layout;
    }

    @Override
    public void refreshTheme() {
    }

    @Override
    public void refreshDataIntoView() {
        Intent intent = getIntent();
        setTitle(intent.getStringExtra(EXTRA_TITLE));
        // An unparceled array comes back as Parcelable[], not Storage[], so the elements are cast
        // one at a time below; casting the whole array would throw ClassCastException.
        Parcelable[] list = intent.getParcelableArrayExtra(EXTRA_STORAGES);
        // Without the list there is nothing to show, so the dialog closes with no result set.
        if (list == null) {
            finish();
            return;
        }
        final Storage[] storages = new Storage[list.length];
        for (int i = 0; i < list.length; i++) {
            storages[i] = (Storage) list[i];
        }
        final Storage selected = intent.getParcelableExtra(EXTRA_SELECTED);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Two columns: for example, five storages fill three rows, and the last row has one cell.
        recyclerView.setLayoutManager(new WrappableGridLayoutManager(this, 2));
        recyclerView.setAdapter(new RecyclerView.Adapter<ChooseStorageDialog.ViewHolder>() {
            @Override
            public ChooseStorageDialog.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ChooseStorageDialog.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.choose_storage_dialog_item, parent, false));
            }

            @Override
            public void onBindViewHolder(ChooseStorageDialog.ViewHolder holder, int position) {
                // The current storage is marked by equals, not ==, because the selected extra is a
                // separate unparceled instance from the array elements.
                holder.update(storages[position], storages[position].equals(selected));
            }

            @Override
            public int getItemCount() {
                return storages.length;
            }
        });
        RecyclerViewItemClickSupport.addTo(recyclerView).setOnItemClickListener(
                new RecyclerViewItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView parent, int position, View view) {
                        // position indexes the same storages array that the adapter binds, so the
                        // storage returned is the one whose cell was clicked.
                        setResult(Activity.RESULT_OK, new Intent().putExtra(RESULT_STORAGE, (Parcelable) storages[position]));
                        finish();
                    }
                });
    }
}
