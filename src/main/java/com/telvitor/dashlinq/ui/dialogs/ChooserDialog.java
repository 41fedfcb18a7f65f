/*
 * Shows a list of storages as a two-column picker dialog and hands back the index the user tapped.
 * startActivity turns each Storage into a serializable Item and packs the title, the item list and
 * the highlighted index into the Intent. onCreate reads them back and builds a
 * RecyclerViewAdapter, whose ViewHolders colour the highlighted row. A tap sets RESULT_OK with the
 * position under KEY_RESULT_POSITION and finishes, while a touch outside just finishes, so the
 * caller gets no OK result.
 */
package com.telvitor.dashlinq.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.recyclerview.RecyclerViewItemClickSupport;
import com.telvitor.recyclerview.WrappableGridLayoutManager;
import com.telvitor.utils.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tools.environment.Storage;

public class ChooserDialog extends AppCompatActivity {

    public final String TAG = "ChooserDialog";
    public static final String KEY_TITLE = "title";
    public static final String KEY_DATA = "data";
    public static final String KEY_CHECKED_ITEM = "checked_item";
    public static final String KEY_RESULT_POSITION = "result_position";
    /**
     * The caller should compare this against the requestCode it receives in onActivityResult to
     * tell this dialog's result apart.
     */
    public static final int REQUEST_CODE = 0xF000 | 0x001;

    /**
     * Items are added in the same order as storages, so the position returned on a tap indexes
     * straight into the caller's storages list; checkedItem uses the same indexing.
     */
    public static void startActivity(final Activity activity, String title, List<Storage> storages, int checkedItem) {

        List<Item> items = new ArrayList<>();

        for (Storage st : storages) {
            // The storage size string goes into the item's description line, under the name.
            items.add(new Item(st.getName(), st.getSize(), st.getIconResID()));
        }

        Intent intent = new Intent(activity, ChooserDialog.class);

        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_DATA, new Data(items));
        intent.putExtra(KEY_CHECKED_ITEM, checkedItem);

        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // This runs before super.onCreate, so the orientation is already fixed by the time the
        // content view is built.
        if (Config.isVLine()) {
            Config.lockOrientationLandscape(this);
        }

        super.onCreate(savedInstanceState);

        // Together with ACTION_OUTSIDE handling in onTouchEvent, tapping outside the dialog closes
        // it without calling setResult.
        setFinishOnTouchOutside(true);

        setContentView(R.layout.choose_dialog);

        final WrappableGridLayoutManager layoutManager = new WrappableGridLayoutManager(this, 2);
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        RecyclerViewItemClickSupport
                .addTo(recyclerView)
                .setOnItemClickListener(mOnClickListener);

        Intent intent = getIntent();
        if (null != intent) {
            setTitle(intent.getStringExtra(KEY_TITLE));
            final Data data = (Data) intent.getSerializableExtra(KEY_DATA);
            // The default of -1 matches no adapter position, so no row is highlighted when the
            // extra is missing.
            final int checkedItem = intent.getIntExtra(KEY_CHECKED_ITEM, -1);
            // With no data no adapter is set, the grid stays empty, and the click listener's
            // null-adapter check returns early.
            if (null != data && null != data.mData) {
                final List<Item> listData = data.mData;
                RecyclerViewAdapter adapter = new RecyclerViewAdapter(listData, checkedItem);
                recyclerView.setAdapter(adapter);
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        showSystemUI();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            finish();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Throwables are caught and logged, so a failure here never stops the resume path that calls
     * it.
     */
    protected void showSystemUI() {
        try {
            View decorView = getWindow().getDecorView();
            if (null != decorView) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        } catch (Throwable e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    private RecyclerViewItemClickSupport.OnItemClickListener mOnClickListener = new RecyclerViewItemClickSupport.OnItemClickListener() {
        @Override
        public void onItemClicked(RecyclerView recyclerView, int position, View v) {
            // The position is returned as is, never looked up through getItem, so callers map it
            // to their own list.
            RecyclerViewAdapter adapter = (RecyclerViewAdapter) recyclerView.getAdapter();

            if (null == adapter) {
                return;
            }

            Intent data = new Intent();
            data.putExtra(KEY_RESULT_POSITION, position);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    };

    /**
     * Holds the item list and one highlighted position; a row is drawn as selected only when its
     * position equals mCheckedItem.
     */
    public static class RecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {

        /**
         * The empty list set here is always replaced by the constructor argument.
         */
        private List<Item> mItems = new ArrayList<Item>();
        private int mCheckedItem;

        public RecyclerViewAdapter(List<Item> items, int checkedItem) {
            mItems = items;
            mCheckedItem = checkedItem;
        }

        public Item getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.update(mItems.get(position), mCheckedItem == position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.choose_dialog_item, parent, false);
            return new ViewHolder(mView);
        }


    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView mIcon;
        private TextView mTitle;
        private TextView mDescription;

        public ViewHolder(View itemView) {
            super(itemView);

            mIcon = (ImageView) itemView.findViewById(R.id.itemIcon);
            mTitle = (TextView) itemView.findViewById(R.id.itemTitle);
            mDescription = (TextView) itemView.findViewById(R.id.itemDescription);
        }

        /**
         * The selected row uses the title colour for both texts, the others the plain text colour;
         * for example, with checkedItem 1, only the row at position 1 gets choose_dialog_title.
         */
        public void update(Item item, boolean selected) {
            mTitle.setText(item.mTitle);
            mDescription.setText(item.mDescription);

            int textColor;
            if (selected) {
                textColor = R.color.choose_dialog_title;
            } else {
                textColor = R.color.choose_dialog_text;
            }
            // The colour ids above are resource ids, turned here into actual colour values through
            // the application's resources.
            textColor = App.get().getResources().getColor(textColor);
            mTitle.setTextColor(textColor);
            mDescription.setTextColor(textColor);

            mIcon.setImageResource(item.mIconResID);

            // The icon is left enabled only on the selected row, so icons with state-based
            // drawables can look different there.
            mIcon.setEnabled(selected);
        }
    }

    public static class Item implements Serializable {
        public String mTitle;
        public String mDescription;
        public int mIconResID;

        public Item(String title, String description, int iconResID) {
            mTitle = title;
            mIconResID = iconResID;
            mDescription = description;
        }
    }

    /**
     * Wraps the item list so the whole list fits in one serializable Intent extra.
     */
    public static class Data implements Serializable {
        public List<Item> mData;

        public Data(List<Item> data) {
            mData = data;
        }
    }
}
