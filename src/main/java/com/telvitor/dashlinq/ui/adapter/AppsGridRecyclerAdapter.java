/*
 * Feeds a RecyclerView grid of AppDetail cells and sizes each cell so that a fixed number of
 * columns and rows, taken from GridSnapLayoutManager, fill the RecyclerView. Clicks go from each
 * Holder's view listeners to the adapter-owned mAdapterClickListener. That listener drops long
 * presses on empty cells and forwards the rest to whatever listener was set through
 * setItemClickListener. Holder.draw shows empty cells as an add icon and other cells with their
 * title and icon, greying plugin icons the stream service does not report as ready. Cell sizes are
 * cached after the first nonzero measurement.
 */
package com.telvitor.dashlinq.ui.adapter;

import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.aalinq.service.IPluginManager;
import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.entity.AppDetail;
import com.telvitor.dashlinq.entity.TYPE;

import java.util.ArrayList;
import java.util.List;

public class AppsGridRecyclerAdapter extends RecyclerView.Adapter<AppsGridRecyclerAdapter.Holder> {

    /**
     * Owned by the adapter: it is filled only through setItems and handed out as a copy by
     * getItems.
     */
    private final ArrayList<AppDetail> mAppDetails = new ArrayList<>();
    /**
     * A grey (saturation 0) filter, built once here and passed to every Holder.draw call.
     */
    private final ColorFilter mInactiveColorFilter;
    private final int mColumns;
    private final int mRows;
    private OnItemClickListener mItemClickListener;
    /**
     * Every Holder is bound to this single listener, so setItemClickListener can swap the outer
     * listener without rebinding any holders.
     */
    private final OnItemClickListener mAdapterClickListener = new OnItemClickListener() {
        @Override
        public void onDeleteClick(int position) {

        }

        @Override
        public void onItemClick(int position) {
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(position);
            }
        }

        @Override
        public boolean onItemLongClick(int position) {
            // Long presses on TYPE_EMPTY cells are not forwarded; position must be a valid index
            // or mAppDetails.get throws.
            if (mItemClickListener != null && mAppDetails.get(position).getType() != TYPE.TYPE_EMPTY) {
                return mItemClickListener.onItemLongClick(position);
            }
            // Returns false when the press is dropped, so the view treats the long press as not
            // consumed.
            return false;
        }
    };
    private final RecyclerView mRecyclerView;
    /**
     * Per-cell sizes stay 0 until the RecyclerView has been measured; once set, they are never
     * recomputed.
     */
    private int mCachedHeight;
    private int mCachedWidth;

    public AppsGridRecyclerAdapter(RecyclerView recyclerView) {
        final ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        mInactiveColorFilter = new ColorMatrixColorFilter(matrix);
        mColumns = GridSnapLayoutManager.getColumnCount(recyclerView.getContext());
        mRows = GridSnapLayoutManager.getRowCount(recyclerView.getContext());

        mRecyclerView = recyclerView;
    }

    /**
     * Divides the parent's measured height by mRows, e.g. 1000 px over 3 rows gives 333. Before
     * measurement (height 0) it falls back to the screen height divided by mRows without caching,
     * so a later bind can still pick up the real size.
     */
    private int getHeight(ViewGroup parent) {
        if (mCachedHeight > 0) {
            return mCachedHeight;
        }

        int height = 0;
        if (parent != null) {
            height = parent.getMeasuredHeight();
        }
        if (height > 0) {
            mCachedHeight = height / mRows;
            return mCachedHeight;
        }
        return getScreenHeight() / mRows;
    }

    /**
     * Uses the system display metrics, so this is the whole display in pixels, not the
     * RecyclerView's area.
     */
    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Same scheme as getHeight, applied across mColumns: e.g. 1200 px over 4 columns gives 300 per
     * cell.
     */
    private int getWidth(ViewGroup parent) {
        if (mCachedWidth > 0) {
            return mCachedWidth;
        }

        int width = 0;
        if (parent != null) {
            width = parent.getMeasuredWidth();
        }
        if (width > 0) {
            mCachedWidth = width / mColumns;
            return mCachedWidth;
        }

        return getScreenWidth() / mColumns;
    }

    public AppDetail getItem(int position) {
        // Returns null instead of throwing for any position outside the list, including negatives.
        return mAppDetails.size() > position && position >= 0 ? mAppDetails.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return mAppDetails.size();
    }

    public ArrayList<AppDetail> getItems() {
        // A shallow copy: callers can reorder or resize it freely, but the AppDetail objects are
        // the adapter's own.
        return new ArrayList<>(mAppDetails);
    }

    public boolean isSetItemForCell(int position) {
        // position must lie in 0 to getItemCount()-1; unlike getItem, out-of-range values throw.
        return mAppDetails.get(position).getType() != TYPE.TYPE_EMPTY;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    public void setItems(List<AppDetail> appDetails) {
        // Replaces the whole contents with a copy of the given list; null leaves the adapter
        // empty.
        mAppDetails.clear();
        if (appDetails != null) {
            mAppDetails.addAll(appDetails);
        }
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Rebound on every bind because holders are recycled; the listener reads the position at
        // click time, not bind time.
        holder.bindListener(mAdapterClickListener);
        holder.draw(mAppDetails.get(position), mInactiveColorFilter);

        // Sizes are taken from the RecyclerView rather than the per-cell parent, so each cell is
        // one column wide and one row high.
        holder.itemView.getLayoutParams().width = getWidth(mRecyclerView);
        holder.itemView.getLayoutParams().height = getHeight(mRecyclerView);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is ignored; every cell is inflated from grid_item.
        return Holder.init(LayoutInflater.from(parent.getContext()), parent);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
        boolean onItemLongClick(int position);
        void onDeleteClick(int position);
    }

    static final class Holder extends RecyclerView.ViewHolder {

        private final AppCompatImageView mImage;
        private final TextView mTitleText;
        private OnItemClickListener mItemClickListener;

        private Holder(View itemView) {
            super(itemView);
            mTitleText = (TextView) itemView.findViewById(R.id.name);
            mImage = (AppCompatImageView) itemView.findViewById(R.id.icon);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItemClickListener != null) {
                        // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the holder is
                        // being laid out or removed, so such taps are dropped.
                        final int position = getAdapterPosition();
                        if (position >= 0) {
                            mItemClickListener.onItemClick(position);
                        }
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Haptic feedback and clearing the pressed state happen even when no listener
                    // handles the press.
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    v.setPressed(false);

                    if (mItemClickListener != null) {
                        final int position = getAdapterPosition();
                        if (position >= 0) {
                            return mItemClickListener.onItemLongClick(position);
                        }
                    }
                    return false;
                }
            });

        }

        private void bindListener(OnItemClickListener listener) {
           mItemClickListener = listener;
        }

        private void draw(AppDetail detail, ColorFilter inactiveColorFilter) {
            // Cleared first because holders are recycled, and a previous plugin cell may have left
            // this icon greyed.
            mImage.clearColorFilter();
            if (detail.getType() == TYPE.TYPE_EMPTY) {
                mTitleText.setText("");
                mImage.setImageResource(R.drawable.ic_add_gray_24dp);
            } else {
                mTitleText.setText(detail.getTitle());

                // An iconRes of -1 means there is no resource id, so the Drawable from getIcon is
                // shown instead.
                if (detail.getIconRes() != -1) {
                    mImage.setImageResource(detail.getIconRes());
                } else {
                    mImage.setImageDrawable(detail.getIcon());
                }

                if (detail.getType() == TYPE.TYPE_PLUGIN && !isPluginReady(detail)) {
                    mImage.setColorFilter(inactiveColorFilter);
                }
            }
        }

        private static Holder init(LayoutInflater inflater, ViewGroup viewGroup) {
            return new Holder(inflater.inflate(R.layout.grid_item, viewGroup, false));
        }

        /**
         * Queries the stream service's plugin manager by package name; a service error or unknown
         * plugin is printed and reported as not ready, which greys the icon.
         */
        private static boolean isPluginReady(AppDetail appDetail) {
            try {
                return StreamServiceConnection.getService().getPluginManager().isPluginReady(appDetail.getPkg());
            } catch (IStreamService.StreamServiceException e) {
                e.printStackTrace();
            } catch (IPluginManager.PluginNotFoundException e) {
                e.printStackTrace();
            }
            return false;
        }

    }
}
