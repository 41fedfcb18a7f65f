/*
 * Contract a paged drag-and-drop grid relies on: it asks for page, row and column counts, items
 * per page, page widths, views by row and column, and per-item movable and draggable flags, and it
 * asks for swaps, deletions and moves of an item to the previous or next page. Both getItemAt
 * variants report bad positions through the checked GridArrayIndexOutOfBoundsException.
 */
package com.telvitor.dashlinq.ui.customElements.DinamicPageDragDropGrid;

import android.view.View;

public interface PagedDragDropGridAdapter {
    int TOP = 1, BOTTOM = 2, AUTOMATIC = -1;

    /*pagedgrid*/
    int pageCount();

    int rowCount();

    int columnCount();

    int itemCountInPage(int page);

    int getPageWidth(int page);

    /*adapter*/
    void swapItems(int page, int index1, int index2);

    void deleteItem(int page, int index);

    View view(int row, int col);

    void moveItemToPreviousPage(int fromPage, int index);

    void moveItemToNextPage(int fromPage, int index);

    /*others*/
    int deleteDropZoneLocation();

    int getItemsInPage();

    boolean isItemMovable(int index);

    boolean showRemoveDropZone();

    boolean isItemDraggable(int index);

    boolean disableZoomAnimationsOnChangePage();

    Object getItemAt(int row, int col) throws GridArrayIndexOutOfBoundsException;

    Object getItemAt(int index) throws GridArrayIndexOutOfBoundsException;
}
