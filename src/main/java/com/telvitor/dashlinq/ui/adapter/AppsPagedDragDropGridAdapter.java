/*
 * Supplies a PagedDragDropGrid with AppDetail cells split into pages of six, laid out 3 by 2 in
 * landscape or 2 by 3 in portrait. setData chunks a flat list into LauncherAppsPage objects. The
 * grid then reads items by page and slot or by flat index, and calls back to swap items within a
 * page, move them across page edges or delete them. Every swap and move also exchanges the two
 * items' position fields, so those fields follow the new layout. Cell views are inflated fresh in
 * view(). Clicks reach OnItemClickListener through the grid's positionForView, and long presses
 * are first offered to the grid so it can start a drag.
 */
package com.telvitor.dashlinq.ui.adapter;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.telvitor.aalinq.service.IPluginManager;
import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.entity.AppDetail;
import com.telvitor.dashlinq.entity.TYPE;
import com.telvitor.dashlinq.ui.customElements.DinamicPageDragDropGrid.GridArrayIndexOutOfBoundsException;
import com.telvitor.dashlinq.ui.customElements.DinamicPageDragDropGrid.PagedDragDropGrid;
import com.telvitor.dashlinq.ui.customElements.DinamicPageDragDropGrid.PagedDragDropGridAdapter;
import com.telvitor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppsPagedDragDropGridAdapter implements PagedDragDropGridAdapter {

    public static final String TAG = AppsPagedDragDropGridAdapter.class.getSimpleName();
    public static final int PAGE = 3;
    /**
     * Page capacity, and also the divisor getItemAt(int) uses to split a flat index; that split is
     * only correct when every earlier page holds exactly this many items.
     */
    public static final int ITEMS_IN_PAGE = 6;
    private OnItemClickListener mListener;
    private PagedDragDropGrid mGridView;
    /**
     * Pages in display order; setData rebuilds them and the swap, move and delete callbacks change
     * them in place.
     */
    private List<LauncherAppsPage> mPages = new ArrayList<>();
    private int mColumns;
    private int mRows;
    private LayoutInflater mInflater;

    public AppsPagedDragDropGridAdapter(PagedDragDropGrid gridView) {
        mGridView = gridView;

        // Both orientations give six cells, matching ITEMS_IN_PAGE; they are read once, here in
        // the constructor.
        mColumns = Utils.isLandscape(App.get()) ? 3 : 2;
        mRows = Utils.isLandscape(App.get()) ? 2 : 3;

        // Inflater from the application context, used for every cell in view().
        mInflater = LayoutInflater.from(App.get());
    }

    /**
     * Builds a new grey (saturation 0) filter on each call and applies it to the icon.
     */
    private static void applyInactiveColorFilter(ImageView imageView) {
        final ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorFilter inactiveColorFilter = new ColorMatrixColorFilter(matrix);
        imageView.setColorFilter(inactiveColorFilter);
    }

    private AppDetail getItem(int pageNumber, int position) {
        // Has no bounds check: a page past the end yields an empty list, so get throws
        // IndexOutOfBoundsException.
        return itemsInPage(pageNumber).get(position);
    }

    private LauncherAppsPage getPage(int pageNumber) {
        return mPages.get(pageNumber);
    }

    /**
     * A service failure or unknown plugin is printed and treated as not ready.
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

    private List<AppDetail> itemsInPage(int pageNumber) {
        // Pages past the end give an immutable empty list, so itemCountInPage reports 0 for them;
        // negative page numbers still throw from mPages.get.
        if (mPages.size() > pageNumber) {
            return mPages.get(pageNumber).getItems();
        } else {
            return Collections.emptyList();
        }
    }


    @Override
    public int columnCount() {
        return mColumns;
    }

    @Override
    public void deleteItem(int pageNumber, int position) {
        getPage(pageNumber).deleteItem(position);
    }

    @Override
    public boolean disableZoomAnimationsOnChangePage() {
        return true;
    }

    @Override
    public int getItemsInPage() {
        return ITEMS_IN_PAGE;
    }

    public List<AppDetail> getItems() {
        // Flattens all pages in order into a new list with no filtering by type, e.g. pages of 6
        // and 2 items give 8 entries.
        List<AppDetail> list = new ArrayList<>();
        for (LauncherAppsPage page : mPages) {
            list.addAll(page.getItems());
        }
        return list;
    }

    @Override
    public int getPageWidth(int pageNumber) {
        // All pages share the grid's width; getWidth is 0 before layout, so the measured width is
        // used, and 0 is returned if both are unavailable or the grid is null.
        int width = 0;
        if (mGridView != null) {
            width = mGridView.getWidth();
            if (width == 0) {
                width = mGridView.getMeasuredWidth();
            }
        }

        return width;
    }

    @Override
    public boolean isItemDraggable(int position) {
        // Only app, shortcut and plugin items can be dragged; a flat index outside the pages is
        // caught and reported as not draggable.
        boolean result = false;
        try {
            final AppDetail item = getItemAt(position);
            if (item != null) {
                final TYPE type = item.getType();
                if (type == TYPE.TYPE_APP || type == TYPE.TYPE_SHORTCUT || type == TYPE.TYPE_PLUGIN) {
                    result = true;
                }
            }
        } catch (GridArrayIndexOutOfBoundsException ignored) {
        }
        return result;
    }

    @Override
    public boolean isItemMovable(int position) {
        return true;
    }

    @Override
    public int itemCountInPage(int pageNumber) {
        return itemsInPage(pageNumber).size();
    }

    @Override
    public void moveItemToNextPage(int pageNumber, int position) {
        // Swaps the dragged item with the first item of the next page instead of shifting items
        // along, so both pages keep their sizes. For example, moving page 0 slot 4 puts the item
        // at page 1 slot 0, and page 1's former first item lands at page 0 slot 4. Nothing happens
        // on the last page.
        final int nextPageIndex = pageNumber + 1;
        if (nextPageIndex < pageCount()) {
            final LauncherAppsPage currPage = getPage(pageNumber);
            final LauncherAppsPage nextPage = getPage(nextPageIndex);

            final AppDetail currItem = currPage.removeItem(position);
            AppDetail replaceItem = nextPage.removeItem(0);

            currPage.addItem(position, replaceItem);
            nextPage.addItem(0, currItem);

            // The position fields are exchanged too, so each item records the slot it now
            // occupies.
            int currPosition = currItem.position;
            currItem.position = replaceItem.position;
            replaceItem.position = currPosition;
        }
    }

    @Override
    public void moveItemToPreviousPage(int pageNumber, int position) {
        // Mirror of the next-page move: the previous page's last item fills the vacated slot, and
        // the dragged item is appended to the end of the previous page. Nothing happens on page 0.
        final int prevPageIndex = pageNumber - 1;
        if (prevPageIndex >= 0) {
            final LauncherAppsPage currPage = getPage(pageNumber);
            final LauncherAppsPage prevPage = getPage(prevPageIndex);

            final AppDetail currItem = currPage.removeItem(position);
            AppDetail replaceItem = prevPage.removeItem(prevPage.getItems().size() - 1);

            currPage.addItem(position, replaceItem);
            prevPage.addItem(currItem);

            int currPosition = currItem.position;
            currItem.position = replaceItem.position;
            replaceItem.position = currPosition;
        }
    }

    @Override
    public int pageCount() {
        return mPages.size();
    }

    @Override
    public int rowCount() {
        return mRows;
    }

    public void setData(List<AppDetail> appDetails) {
        // Rebuilds the pages from scratch. Each new page of capacity ITEMS_IN_PAGE takes items
        // until addItem refuses one, and that item then starts the next page. If addItem refuses
        // only when a page is full, 14 items give pages of 6, 6 and 2. An empty list leaves no
        // pages; a null list throws.
        mPages.clear();

        int pos = 0;
        while (pos < appDetails.size()) {

            LauncherAppsPage page = new LauncherAppsPage(ITEMS_IN_PAGE);
            mPages.add(page);

            while (pos < appDetails.size()) {
                if (!page.addItem(appDetails.get(pos))) {
                    break;
                }
                pos++;
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public boolean showRemoveDropZone() {
        return true;
    }

    @Override
    public int deleteDropZoneLocation() {
        return 2;
    }

    @Override
    public void swapItems(int pageNumber, int position1, int position2) {
        // The page swaps its entries first, so getItem(position1) then returns the item that was
        // at position2; exchanging the position fields makes each item record its new slot.
        getPage(pageNumber).swapItems(position1, position2);

        AppDetail pos1 = getItem(pageNumber, position1);
        AppDetail pos2 = getItem(pageNumber, position2);

        int currPosition = pos1.position;
        pos1.position = pos2.position;
        pos2.position = currPosition;
    }

    @Override
    public View view(int pageNumber, int position) {
        // A new view is inflated with a null parent on every call, so nothing is recycled and the
        // layout root's XML layout parameters are not applied.
        final View layout = mInflater.inflate(R.layout.grid_item, null);
        new AppDetailViewHolder(layout).build(getItem(pageNumber, position));

        return layout;
    }

    @Override
    public AppDetail getItemAt(int pageNumber, int position) throws GridArrayIndexOutOfBoundsException {
        // Both page and slot are bounds-checked, so the grid gets its own exception type rather
        // than IndexOutOfBoundsException.
        if (pageNumber >= 0 && pageNumber < mPages.size()) {
            List<AppDetail> items = getPage(pageNumber).getItems();
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
        }
        throw new GridArrayIndexOutOfBoundsException("pageIndex= " + pageNumber + " index= " + position);
    }

    @Override
    public AppDetail getItemAt(int index) throws GridArrayIndexOutOfBoundsException {
        // Splits a flat index into page and slot: e.g. 14 gives page 2, slot 2, and out-of-range
        // results throw from the two-argument form.
        int pageNumber = index / ITEMS_IN_PAGE;
        int position = index - pageNumber * ITEMS_IN_PAGE;
        return getItemAt(pageNumber, position);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);

        boolean onItemLongClick(int position);

        void onDeleteClick(int position);
    }

    /**
     * Binds one freshly inflated cell; a new holder is made for each view() call and is not kept
     * afterwards.
     */
    private final class AppDetailViewHolder {

        private AppCompatImageView mImage;
        private View mRootItemView;
        private TextView mTitleText;

        private AppDetailViewHolder(View rootItemView) {
            this.mRootItemView = rootItemView;

            mTitleText = (TextView) rootItemView.findViewById(R.id.name);
            mImage = (AppCompatImageView) rootItemView.findViewById(R.id.icon);
        }

        private void build(final AppDetail appDetail) {
            mRootItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is looked up through the grid at click time rather than
                    // captured when the cell was built.
                    mListener.onItemClick(mGridView.positionForView(v));
                }
            });

            if (appDetail.getType() == TYPE.TYPE_EMPTY) {
                mTitleText.setText("");
                mImage.setImageResource(R.drawable.ic_add_gray_24dp);
            } else {
                mTitleText.setText(appDetail.getTitle());

                if (appDetail.getIconRes() != -1) {
                    mImage.setImageResource(appDetail.getIconRes());
                } else {
                    mImage.setImageDrawable(appDetail.getIcon());
                }
            }

            mRootItemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    v.setPressed(false);

                    if (mListener != null) {
                        if (appDetail.getType() != TYPE.TYPE_EMPTY) {
                            // Let the grid start the drag and drop before notifying the listener
                            if(mGridView.onLongClick(v)){
                                int position = mGridView.positionForView(v);
                                if(position >= 0)
                                    mListener.onItemLongClick(position);
                            }

                        }
                    }
                    // The press is always reported as unconsumed. The listener hears about it only
                    // for non-empty cells, and only after the grid accepts the long press and
                    // positionForView finds the view.
                    return false;
                }
            });

            mImage.clearColorFilter();
            // Plugins the stream service does not report as ready, or cannot be queried about, are
            // shown greyed.
            if (appDetail.getType() == TYPE.TYPE_PLUGIN && !isPluginReady(appDetail)) {
                AppsPagedDragDropGridAdapter.applyInactiveColorFilter(mImage);
            }
        }
    }
}
