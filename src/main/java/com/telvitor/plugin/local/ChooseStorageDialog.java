/*
 * Lets the user pick one of the device's storages from a grid of tiles. launch puts the storage
 * array and the current index into the intent. onCreate reads them back, builds the adapter and
 * grid, and wires a click listener. A click passes the chosen storage to Plugin.applyStorage and
 * then closes. The current storage is marked by putting its icon into pressed state. A touch
 * outside the window, or an intent with no storage list, closes the activity without applying
 * anything.
 */
package com.telvitor.plugin.local;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.customElements.SquareImageView;
import com.telvitor.dashlinq.utils.ScreenManager;
import com.telvitor.plugin.IPlugin;
import com.telvitor.recyclerview.RecyclerViewItemClickSupport;
import com.telvitor.recyclerview.WrappableGridLayoutManager;
import com.telvitor.storage.Storage;
import com.telvitor.utils.Utils;

public class ChooseStorageDialog extends AppCompatActivity {

    /**
     * These keys are written only by launch and read only by onCreate, so both sides must use the
     * same constants.
     */
    final private static String EXTRA_STORAGE_LIST = "extra_storage_list";
    final private static String EXTRA_ACTIVE_STORAGE_INDEX = "extra_active_storage_index";

    /**
     * Storage travels as a Parcelable array in the intent. An index of -1, or any other value
     * outside the array, leaves no tile marked as active.
     */
    public static void launch(Activity activity, Storage[] storageList, int activeStorageIndex) {
        Intent intent = new Intent(activity, ChooseStorageDialog.class);
        intent.putExtra(EXTRA_STORAGE_LIST, storageList);
        intent.putExtra(EXTRA_ACTIVE_STORAGE_INDEX, activeStorageIndex);
        activity.startActivity(intent);
    }

    /**
     * setFinishOnTouchOutside exists only from API level 11, and the annotation tells lint that
     * this call is meant for that level.
     */
    @TargetApi(11)
    private void setFinishActivityOnTouchOutside(boolean isFinish) {
        setFinishOnTouchOutside(isFinish);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation is locked before super.onCreate, so the activity is built in landscape
        // from the start.
        if (Config.isVLine())
            ScreenManager.lockOrientationLandscape(this);
        super.onCreate(savedInstanceState);

        setFinishActivityOnTouchOutside(true);
        setContentView(R.layout.choose_storage_dialog_layout);

        String title = getString(R.string.select_storage);
        setTitle(title);

        Intent intent = getIntent();
        // After unparceling, the extra comes back as a Parcelable[], not a Storage[]. Casting the
        // whole array would fail, so each element is cast on its own in the loop below.
        Parcelable[] storageList = intent.getParcelableArrayExtra(EXTRA_STORAGE_LIST);
        // Without a list there is nothing to show, so the activity closes at once and never sets
        // up the grid.
        if (storageList == null) {
            finish();
            return;
        }

        Storage[] storages = new Storage[storageList.length];
        for (int i = 0; i < storageList.length; i++)
            storages[i] = (Storage) storageList[i];

        // The default of -1 matches no adapter position, so no tile is marked when the extra is
        // missing.
        int activeIndex = intent.getIntExtra(EXTRA_ACTIVE_STORAGE_INDEX, -1);

        // In landscape with 3 or more storages there are 3 columns. In landscape with 2 storages
        // there are 2 columns, and in portrait there are always 2.
        int columns = Utils.isLandscape(this) && storages.length > 2 ? 3 : 2;

        StorageAdapter adapter = new StorageAdapter(storages, activeIndex);
        WrappableGridLayoutManager layoutManager = new WrappableGridLayoutManager(this, columns);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // If the layout has no view with this id, the activity stays open but shows no tiles.
        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            RecyclerViewItemClickSupport.addTo(recyclerView).setOnItemClickListener(clickListener);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An outside touch closes the activity here as well, in addition to the
        // finish-on-touch-outside setting in onCreate.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            finish();
            return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * The second argument to applyStorage is true on every pick. If the plugin is not initialized,
     * the error is only printed, and the activity closes either way.
     */
    private RecyclerViewItemClickSupport.OnItemClickListener clickListener = new RecyclerViewItemClickSupport.OnItemClickListener() {
        @Override
        public void onItemClicked(RecyclerView parent, int position, View view) {
            StorageAdapter adapter = (StorageAdapter) parent.getAdapter();
            if (adapter == null)
                return;

            Storage storage = adapter.getItem(position);
            try {
                Plugin.getInstance().applyStorage(storage, true);
            } catch (IPlugin.NotInitializedException ex) {
                ex.printStackTrace();
            }
            finish();
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Full-screen mode is applied again each time the window regains focus.
        if (hasFocus) {
            ScreenManager.configureActivityFullScreenMode(this);
        }
    }

    /**
     * Holds the storage array and the active index as given. The adapter position is used directly
     * as the array index.
     */
    private static final class StorageAdapter extends RecyclerView.Adapter<ViewHolder> {

        private final Storage[] storages;
        private final int activeIndex;

        private StorageAdapter(Storage[] storages, int activeIndex) {
            this.storages = storages;
            this.activeIndex = activeIndex;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.choose_storage_dialog_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final boolean isActive = position == activeIndex;
            final Storage storage = getItem(position);
            holder.update(storage, isActive);
        }

        @Override
        public int getItemCount() {
            return storages.length;
        }

        /**
         * There is no bounds check, so position must be from 0 to storages.length - 1.
         */
        public Storage getItem(int position) {
            return storages[position];
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView titleText;
        private TextView descriptionText;
        private SquareImageView icon;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = (SquareImageView) itemView.findViewById(R.id.itemIcon);
            titleText = (TextView) itemView.findViewById(R.id.itemTitleText);
            descriptionText = (TextView) itemView.findViewById(R.id.itemDescriptionText);
        }

        public void update(Storage storage, boolean isActive) {

            final Context context = itemView.getContext();
            // The background and pressed state are set on every bind, because recycled holders
            // would otherwise keep the marking from an earlier position.
            icon.setBackgroundResource(R.drawable.choose_storage_item_background);
            icon.setPressed(isActive);

            // A null storage clears the icon and both texts, so a recycled tile shows nothing
            // stale.
            if (storage == null) {
                icon.setImageDrawable(null);
                titleText.setText(null);
                descriptionText.setText(null);
            } else {

                if (storage.getType() == Storage.TYPE.INTERNAL)
                    icon.setImageResource(R.drawable.choose_storage_item_internal);
                else if (storage.getType() == Storage.TYPE.EXTERNAL_USB)
                    icon.setImageResource(R.drawable.choose_storage_item_usb);
                else if (storage.getType() == Storage.TYPE.EXTERNAL_SD)
                    icon.setImageResource(R.drawable.choose_storage_item_sd);

                titleText.setText(storage.getUserLabel());

                final int count = storage.getTrackCount();
                // -1 means the track count is not known yet
                final String trackCount = count == -1 ? "..." : String.valueOf(count);
                // A count of 12 gives "12 " followed by the tracks string. A count of -1 gives
                // "... " followed by the same string.
                final String desc = trackCount + " " + context.getString(R.string.tracks);

                final SpannableString spannableString = new SpannableString(desc);
                final StyleSpan bss = new StyleSpan(Typeface.BOLD);
                // Only the leading count is bold. The span runs from 0 to the length of the count
                // text, for example 2 characters for "12" and 3 for "...".
                spannableString.setSpan(bss, 0, trackCount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                final TextView descriptionText = this.descriptionText;
                descriptionText.setText(spannableString);
            }
        }
    }
}
