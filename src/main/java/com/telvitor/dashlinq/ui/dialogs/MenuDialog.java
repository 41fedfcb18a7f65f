/*
 * Dialog-styled Activity that lists MENU_ITEM entries passed in its intent extras and returns the
 * one tapped. The grid extra (default true) chooses a grid with a header showing the category's
 * title and icon, or a vertical list that can be placed at a given window offset. Setup runs in
 * refreshTheme. It finishes at once when there are no extras or no items. A tap goes from the
 * click support listener to returnResult. That method sets RESULT_OK with the menu item and the
 * category item only when a category item was supplied, then finishes either way.
 */
package com.telvitor.dashlinq.ui.dialogs;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.model.MENU_ITEM;
import com.telvitor.dashlinq.utils.DataBindingAdapters;
import com.telvitor.db.IMediaDB;
import com.telvitor.recyclerview.RecyclerViewItemClickSupport;
import com.telvitor.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class MenuDialog extends BaseDialogActivity {
	public static final String EXTRA_KEY_ITEMS = "items";
	public static final String EXTRA_KEY_GRID = "grid";
	public static final String EXTRA_KEY_OFFSET = "offset";
    public static final String EXTRA_KEY_CATEGORY_ITEM = "category_item";
	public static final String RETURN_VALUE_MENU_ITEM = "return_value_menu_item";
    public static final String RETURN_VALUE_CATEGORY_ITEM = "return_value_category_item";

	public static final String TAG = "MenuDialog";

    /**
     * Resolves the tapped position through the adapter. If no adapter is attached yet, the tap is
     * ignored.
     */
    private RecyclerViewItemClickSupport.OnItemClickListener mOnClickListener = new RecyclerViewItemClickSupport.OnItemClickListener() {
        @Override
        public void onItemClicked(RecyclerView recyclerView, int position, View v) {
			MenuItemsAdapter adapter = (MenuItemsAdapter) recyclerView.getAdapter();
			if (adapter == null) return;
			MENU_ITEM item = adapter.getItem(position);
			Logger.d(TAG, "[click item] [send result] = " + item);
			returnResult(item);
        }
    };

    /**
     * Without a category item in the extras no result is set, so the caller receives the
     * activity's default RESULT_CANCELED with no data.
     */
    private void returnResult(MENU_ITEM item) {
        Bundle data = getIntent().getExtras();
        if (data != null) {
            IUICategoryItem categoryItem = (IUICategoryItem) data.getSerializable(EXTRA_KEY_CATEGORY_ITEM);
            if (categoryItem != null) {
                Bundle extra = new Bundle();
                extra.putSerializable(RETURN_VALUE_MENU_ITEM, item);
                extra.putSerializable(RETURN_VALUE_CATEGORY_ITEM, categoryItem);
                setResult(RESULT_OK, new Intent().putExtras(extra));
            }
        }
        finish();
    }

    @Override
	protected void onStart() {
		super.onStart();
		if (!isFinishing()) {
			checkFocusView();
		}
	}

	private void checkFocusView() {
	}

	@Override
	public int getContentView() {
		return R.layout.custom_menu_activity;
	}

	@Override
	public void refreshDataIntoView() {

	}

	@Override
	public void refreshTheme() {
		TextView title = (TextView) findViewById(R.id.title);
		ImageView icon = (ImageView) findViewById(R.id.icon);
        // These sizes are only logged. For example, 1080 px at density 2.625 logs about 411.4 dp.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float heightInPx = metrics.heightPixels;
        float dens = metrics.density;
        float widthInPx = metrics.widthPixels;

        float widthDp = widthInPx / dens;
        float heightDp = heightInPx / dens;

        Configuration config = getResources().getConfiguration();
        // Despite the Px in their names, these values are the configuration's usable size in dp.
        int usableHeightPx = config.screenHeightDp;
        int usableWidthPx = config.screenWidthDp;
        Logger.d(TAG, "Actual. Width: " + widthDp + ". Height: " + heightDp + ". Usable. Width: " + usableWidthPx + ". Height: " + usableHeightPx);


        Bundle args = getIntent().getExtras();
		if (args != null) {
			// A missing grid flag means grid mode.
			boolean grid = args.getBoolean(EXTRA_KEY_GRID, true);
            IUICategoryItem categoryItem = (IUICategoryItem) args.getSerializable(EXTRA_KEY_CATEGORY_ITEM);
            // The header with title and icon appears only in grid mode with a category item; in
            // every other case the whole header is hidden.
            if (categoryItem != null && grid) {
                title.setText(categoryItem.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_TITLE));
                icon.setVisibility(View.VISIBLE);
                DataBindingAdapters.loadImage(icon, categoryItem);
            } else {
				findViewById(R.id.header).setVisibility(View.GONE);
			}
			ArrayList<MENU_ITEM> items;
			if (!grid) {
				// In list mode a Point offset places the window at the top right with a fixed
				// width from resources. Under RIGHT gravity, x counts inward from the right edge
				// and y downward from the top.
				Parcelable point = args.getParcelable(EXTRA_KEY_OFFSET);
				if (point != null) {
					Point offset = (Point) point;
					Window window = getWindow();
					WindowManager.LayoutParams wlp = window.getAttributes();
					wlp.width = getResources().getDimensionPixelSize(R.dimen.longclick_menu_linear_max_width);
					wlp.gravity = Gravity.TOP | Gravity.RIGHT;
					wlp.x = offset.x;
					wlp.y = offset.y;
				}
			}
			items = args.getParcelableArrayList(EXTRA_KEY_ITEMS);
			// A missing or empty item list finishes the activity instead of showing an empty menu.
			if (items != null && items.size() > 0) {
                RecyclerView mRecyclerView = findViewById(R.id.recycler_view);
                RecyclerViewItemClickSupport.addTo(mRecyclerView).setOnItemClickListener(mOnClickListener);
                mRecyclerView.setHasFixedSize(true);
                GridLayoutManager layoutManager;
				if (grid) {
					// The column count comes from an integer resource, so it can differ between
					// resource configurations.
					layoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.gridViewColumnsForCustomMenu));
					mRecyclerView.setLayoutManager(layoutManager);
				} else {
					mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
				}
				// specify an adapter
				RecyclerView.Adapter mAdapter = new MenuItemsAdapter(items, grid);
				mRecyclerView.setAdapter(mAdapter);
				checkFocusView();
			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	/**
	 * Wraps the item list received from the extras. The grid flag picks the grid or linear item
	 * layout for every row.
	 */
	final class MenuItemsAdapter extends RecyclerView.Adapter<ViewHolder> {
		private List<MENU_ITEM> mItems;
		private boolean mGrid;

		MENU_ITEM getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public int getItemCount() {
			return mItems.size();
		}

		private MenuItemsAdapter(List<MENU_ITEM> items, boolean grid) {
			mItems = items;
			mGrid = grid;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			MENU_ITEM item = getItem(position);
			// A null entry clears both icon and title, so a recycled holder shows no stale
			// content.
			if (item != null) {
				holder.mIcon.setImageResource(item.getIcon());
                holder.mTitle.setText(getString(item.getTitle()));
			} else {
				holder.mIcon.setImageDrawable(null);
				holder.mTitle.setText("");
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View contextView = inflater.inflate(mGrid ? R.layout.custom_menu_item_grid : R.layout.custom_menu_item_linear, parent, false);
            return new ViewHolder(contextView);
		}

	}

	/**
	 * Caches the icon and title views of one item layout. Both layouts must use the ids icon and
	 * title.
	 */
	static final class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mIcon;
        private TextView mTitle;

		private ViewHolder(View itemView) {
			super(itemView);
			mIcon = itemView.findViewById(R.id.icon);
			mTitle = itemView.findViewById(R.id.title);
		}
	}

}
