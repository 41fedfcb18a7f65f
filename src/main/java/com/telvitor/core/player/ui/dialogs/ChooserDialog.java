/*
 * Shows a dialog-styled activity that lets the user pick one storage entry from a two-column grid
 * and returns the picked position to the caller. The static startActivity converts each Storage
 * into a Serializable Item. It puts the list, the title and the index to highlight into the intent
 * and starts the activity for a result under REQUEST_CODE. onCreate unpacks them into a
 * RecyclerViewAdapter, whose ViewHolder colours the checked row differently. ItemClickSupport
 * wires a click on any row to set RESULT_OK with KEY_RESULT_POSITION and finish. Touches outside
 * the window close it without setting a result. WrappableGridLayoutManager sizes the grid to its
 * content.
 */
package com.telvitor.core.player.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvitor.config.Config;
import com.telvitor.core.R;
import com.telvitor.core.player.App;
import com.telvitor.utils.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tools.environment.Storage;

public class ChooserDialog extends AppCompatActivity {

    /**
     * The caller compares this against the request code in onActivityResult to recognise the
     * chooser's answer.
     */
    final public static int REQUEST_CODE = 0xF001;

    final public static String KEY_DATA = "data";
    final public static String KEY_TITLE = "title";
    final public static String KEY_CHECKED_ITEM = "checked_item";
    final public static String KEY_RESULT_POSITION = "result_position";
    final public String TAG = "ChooserDialog";

    /**
     * Items keep the order of data, so the returned position indexes straight into the caller's
     * Storage list. Each storage's size string becomes the item description.
     */
    public static void startActivity(Activity context, String title, List<Storage> data, int checkedItem) {
        List<Item> list = new ArrayList<Item>();
        for (Storage item : data) {
            list.add(new Item(item.getName(), item.getSize(), item.getIconResID()));
        }
        Intent intent = new Intent(context, ChooserDialog.class);

        intent.putExtra(KEY_TITLE, title);
        // The list is wrapped in Data so it travels as a single Serializable extra.
        intent.putExtra(KEY_DATA, new Data(list));
        intent.putExtra(KEY_CHECKED_ITEM, checkedItem);
        context.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation is locked before super.onCreate, so the activity does not first lay out in
        // another orientation.
        if (Config.isVLine()) {
            Config.lockOrientationLandscape(this);
        }

        super.onCreate(savedInstanceState);

        // A close caused by an outside touch sets no result, so the caller receives
        // RESULT_CANCELED.
        setFinishOnTouchOutside(true);

        setContentView(R.layout.choose_dialog);

        WrappableGridLayoutManager layoutManager = new WrappableGridLayoutManager(this, 2);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        // The click listener is set before the adapter creates any rows, so every attached row
        // gets a click handler.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(mOnClickListener);

        Intent dataIntent = getIntent();
        if (dataIntent != null) {
            setTitle(dataIntent.getStringExtra(KEY_TITLE));
            Data data = (Data) dataIntent.getSerializableExtra(KEY_DATA);
            // A default of -1 matches no position, so nothing is highlighted when the extra is
            // absent.
            int checkedItem = dataIntent.getIntExtra(KEY_CHECKED_ITEM, -1);
            // Without data no adapter is set, and the grid stays empty.
            if (data != null && data.mData != null) {
                List<Item> list = data.mData;
                recyclerView.setAdapter(new RecyclerViewAdapter(list, checkedItem));
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Visibility flag 0 clears any hidden or immersive system bar state each time the activity
        // resumes.
        showSystemUI();
    }

    private ItemClickSupport.OnItemClickListener mOnClickListener = new ItemClickSupport.OnItemClickListener() {
        @Override
        public void onItemClicked(RecyclerView recyclerView, int position, View v) {
            RecyclerViewAdapter adapter = (RecyclerViewAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                Intent intent = new Intent();
                intent.putExtra(KEY_RESULT_POSITION, position);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            finish();
            handled = true;
        }
        if (!handled) {
            handled = super.onTouchEvent(event);
        }

        return handled;

    }

    /**
     * Any failure while resetting the flags is logged and ignored, so resume never fails because
     * of it.
     */
    protected void showSystemUI() {
        try {
            View view = getWindow().getDecorView();
            if (view != null) {
                view.setSystemUiVisibility(0);
            }
        } catch (Throwable ex) {
            Logger.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Serializable, so that, together with Data, the list can be carried in an Intent extra.
     */
    public static class Item implements Serializable {

        public String mTitle;
        public String mDescription;
        public int mIconResID;

        public Item(String title, String description, int resID) {
            this.mTitle = title;
            this.mIconResID = resID;
            this.mDescription = description;
        }
    }

    public static class Data implements Serializable {

        public List<Item> mData;

        public Data(List<Item> data) {
            this.mData = data;
        }
    }

    /**
     * Attaches item click and long-click callbacks to a RecyclerView. At most one instance exists
     * per view, stored in the view's tag. Handlers are set on each child view as it attaches, so a
     * listener must be registered before rows attach to reach them.
     */
    public static class ItemClickSupport {
        private final RecyclerView mRecyclerView;
        private OnItemClickListener mOnItemClickListener;
        private OnItemLongClickListener mOnItemLongClickListener;
        private View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    // The position is read from the holder at click time, so it reflects the row's
                    // current adapter position rather than one captured when it was bound.
                    RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(v);
                    mOnItemClickListener.onItemClicked(mRecyclerView, holder.getAdapterPosition(), v);
                }
            }
        };
        private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnItemLongClickListener != null) {
                    RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(v);
                    return mOnItemLongClickListener.onItemLongClicked(mRecyclerView, holder.getAdapterPosition(), v);
                }
                // Returns false when no long-click listener is set, so the event is not consumed.
                return false;
            }
        };
        private RecyclerView.OnChildAttachStateChangeListener mAttachListener
                = new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                if (mOnItemClickListener != null) {
                    view.setOnClickListener(mOnClickListener);
                }
                if (mOnItemLongClickListener != null) {
                    view.setOnLongClickListener(mOnLongClickListener);
                }
            }

            // Nothing is undone on detach; the handlers stay on the view and are reused if it
            // reattaches.
            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        };

        /**
         * Private, so instances come from addTo. It stores itself in the tag, which lets addTo
         * return the existing instance instead of registering a second attach listener.
         */
        private ItemClickSupport(RecyclerView recyclerView) {
            mRecyclerView = recyclerView;
            mRecyclerView.setTag(R.id.item_click_support, this);
            mRecyclerView.addOnChildAttachStateChangeListener(mAttachListener);
        }

        public static ItemClickSupport addTo(RecyclerView view) {
            ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
            if (support == null) {
                support = new ItemClickSupport(view);
            }
            return support;
        }

        /**
         * Reverses the constructor's registration. Handlers already set on attached children are
         * left as they are.
         */
        private void detach(RecyclerView view) {
            view.removeOnChildAttachStateChangeListener(mAttachListener);
            view.setTag(R.id.item_click_support, null);
        }

        public static ItemClickSupport removeFrom(RecyclerView view) {
            ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
            if (support != null) {
                support.detach(view);
            }
            return support;
        }

        public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
            mOnItemClickListener = listener;
            return this;
        }

        public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
            mOnItemLongClickListener = listener;
            return this;
        }

        public interface OnItemClickListener {
            void onItemClicked(RecyclerView recyclerView, int position, View v);
        }

        public interface OnItemLongClickListener {
            boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
        }
    }

    public static class RecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {

        /**
         * The empty default is replaced by the constructor's list, which is held directly, not
         * copied.
         */
        private List<Item> mItems = new ArrayList<>();
        private int mCheckedItem;

        public RecyclerViewAdapter(List<Item> list, int checkedItem) {
            mItems = list;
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
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // The checked state is decided by position alone, so the highlight tracks the index,
            // not the item.
            holder.update(mItems.get(position), mCheckedItem == position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // attachToRoot is false because RecyclerView adds the row to the parent itself.
            View view = inflater.inflate(R.layout.choose_dialog_item, parent, false);
            ViewHolder holder = new ViewHolder(view);
            return holder;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView mTitle;
        private TextView mDescription;
        private ImageView mIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            mIcon = (ImageView) itemView.findViewById(R.id.itemIcon);
            mTitle = (TextView) itemView.findViewById(R.id.itemTitle);
            mDescription = (TextView) itemView.findViewById(R.id.itemDescription);
        }

        /**
         * The checked row uses the title colour for both texts and enables its icon; other rows
         * use the text colour and a disabled icon.
         */
        public void update(Item item, boolean checked) {
            mTitle.setText(item.mTitle);
            mDescription.setText(item.mDescription);
            int color = checked ? R.color.choose_dialog_title : R.color.choose_dialog_text;
            color = App.get().getResources().getColor(color);
            mTitle.setTextColor(color);
            mDescription.setTextColor(color);
            mIcon.setImageResource(item.mIconResID);
            mIcon.setEnabled(checked);
        }
    }

    /**
     * Grid manager that sizes the RecyclerView to its content instead of filling the parent.
     * Vertically, one item height is added per row (items where i % span == 0), and the width is
     * item 0's width times the span. Example: 5 items of 100x40, span 2 → rows start at 0, 2 and
     * 4, giving 200 wide and 120 high.
     */
    public static class WrappableGridLayoutManager extends GridLayoutManager {

        /**
         * Scratch buffer that measureScrapChild fills: index 0 is width and index 1 is height,
         * both including margins.
         */
        private int[] mMeasuredDimension = new int[2];

        public WrappableGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        @Override
        public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
            final int widthMode = View.MeasureSpec.getMode(widthSpec);
            final int heightMode = View.MeasureSpec.getMode(heightSpec);
            final int widthSize = View.MeasureSpec.getSize(widthSpec);
            final int heightSize = View.MeasureSpec.getSize(heightSpec);

            int width = 0;
            int height = 0;

            // Each item is measured in turn. An item whose measuring throws is skipped and adds
            // nothing, but the index still counts toward row starts.
            for (int i = 0; i < getItemCount(); i++) {
                try {
                    measureScrapChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
                            mMeasuredDimension);
                } catch (Throwable e) {
                    continue;
                }

                // Horizontal mode mirrors the vertical rule: each column start adds one item
                // width, and the height is item 0's height times the span.
                if (getOrientation() == HORIZONTAL) {
                    if (i % getSpanCount() == 0) {
                        width = width + mMeasuredDimension[0];
                    }
                    if (i == 0) {
                        height = mMeasuredDimension[1] * getSpanCount();
                    }
                } else {
                    if (i % getSpanCount() == 0) {
                        height = height + mMeasuredDimension[1];
                    }
                    if (i == 0) {
                        width = mMeasuredDimension[0] * getSpanCount();
                    }
                }
            }

            // Only EXACTLY replaces the content size with the parent's. AT_MOST and UNSPECIFIED
            // keep the content size, without clamping it to the AT_MOST limit. The fall-through
            // into the empty cases has no effect.
            switch (widthMode) {
                case View.MeasureSpec.EXACTLY:
                    width = widthSize;
                case View.MeasureSpec.AT_MOST:
                case View.MeasureSpec.UNSPECIFIED:
            }

            switch (heightMode) {
                case View.MeasureSpec.EXACTLY:
                    height = heightSize;
                case View.MeasureSpec.AT_MOST:
                case View.MeasureSpec.UNSPECIFIED:
            }

            setMeasuredDimension(width, height);
        }

        private void measureScrapChild(RecyclerView.Recycler recycler, int position, int widthSpec,
                                       int heightSpec, int[] measuredDimension) {
            // getViewForPosition returns a bound view for the position. It is recycled after
            // measuring, so the real layout pass can reuse it.
            View view = recycler.getViewForPosition(position);
            if (view != null) {
                RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
                // Combines the given spec, this manager's padding and the child's layout width or
                // height into the child's measure spec.
                int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                        getPaddingLeft() + getPaddingRight(), p.width);
                int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                        getPaddingTop() + getPaddingBottom(), p.height);
                view.measure(childWidthSpec, childHeightSpec);
                measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
                measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
                recycler.recycleView(view);
            }
        }
    }
}
