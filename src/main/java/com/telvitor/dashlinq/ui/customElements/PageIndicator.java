/*
 * Contract for a page indicator bound to a PagedDragDropGrid: it receives page changes itself,
 * binds optionally at a start page, forwards changes to another listener and refreshes on data
 * changes.
 */
package com.telvitor.dashlinq.ui.customElements;

import com.telvitor.dashlinq.ui.customElements.DinamicPageDragDropGrid.OnPageChangedListener;
import com.telvitor.dashlinq.ui.customElements.DinamicPageDragDropGrid.PagedDragDropGrid;

public interface PageIndicator extends OnPageChangedListener {
    void notifyDataSetChanged();

    void setCurrentItem(int item);

    void setOnPageChangeListener(OnPageChangedListener listener);

    void setViewPager(PagedDragDropGrid viewPager);

    void setViewPager(PagedDragDropGrid viewPager, int initialPosition);
}
