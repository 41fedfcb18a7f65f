/*
 * Lays out children on a grid of rows and columns, where each child's LayoutParams gives its
 * top-left cell and its span in cells. Every constructor first fills the grid with focusable
 * InvisibleButton placeholders that are two columns wide and one row high. A placeholder whose
 * top-left cell is covered by a real child is hidden and left out of the focus order. onMeasure
 * derives the cell size from the width, and onLayout places each child on its cells. Free-slot
 * queries ignore placeholders, and onMouseScroll steps focus through children sorted by screen
 * position.
 */
package com.telvitor.dashlinq.ui.customElements;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.telvitor.dashlinq.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CellLayout extends ViewGroup {

    /**
     * Fallback cell edge in dp, used when the width is not bounded.
     */
    private static final int DEFAULT_CELL_SIZE = 48;
    /**
     * Cell height and width in pixels, computed in onMeasure; getPosition, getViewSize and
     * onLayout depend on them, so they only make sense after a measure pass.
     */
    private float cellH;
    private float cellW;
    private float cellSize;
    /**
     * Placeholder buttons are also ordinary children, so code that looks at real content removes
     * them first.
     */
    private List<InvisibleButton> layoutButtonsList = new ArrayList<>();
    private int columns = 4;
    private int rows = 4;
    /**
     * Inset in pixels applied on every side of every child, read from the space attribute.
     */
    private int spacing = 0;

    public CellLayout(Context context) {
        super(context);
        // With the default 4x4 grid this adds 8 placeholders, at columns 0 and 2 in each of rows 0
        // to 3. This constructor skips initAttrs, so the default grid always applies here.
        for (int i = 0; i < columns; i += 2) {
            for (int j = 0; j < rows; j++) {
                LayoutParams layoutParams = new LayoutParams(2, 1, j, i);
                InvisibleButton button = new InvisibleButton(context);
                addView(button, layoutParams);
                layoutButtonsList.add(button);
            }
        }
    }

    public CellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read before the loop because the loop sizes the placeholder grid from
        // columns and rows.
        initAttrs(context, attrs);
        for (int i = 0; i < columns; i += 2) {
            for (int j = 0; j < rows; j++) {
                LayoutParams layoutParams = new LayoutParams(2, 1, j, i);
                InvisibleButton button = new InvisibleButton(context);
                addView(button, layoutParams);
                layoutButtonsList.add(button);
            }
        }
    }

    public CellLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
        for (int i = 0; i < columns; i += 2) {
            for (int j = 0; j < rows; j++) {
                LayoutParams layoutParams = new LayoutParams(2, 1, j, i);
                InvisibleButton button = new InvisibleButton(context);
                addView(button, layoutParams);
                layoutButtonsList.add(button);
            }
        }
    }

    /**
     * Returns children in reading order, by current Y and then X; the sort is stable, so before
     * the first layout, when every position is 0, insertion order is kept. As a side effect it
     * hides any placeholder whose top-left cell is covered by real content and leaves it out of
     * the result.
     */
    private ArrayList<View> getSortedChild() {
        ArrayList<View> sortedChildren = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            sortedChildren.add(getChildAt(i));
        }
        Collections.sort(sortedChildren, new Comparator<View>() {
            @Override
            public int compare(View o1, View o2) {
                if (o1.getY() < o2.getY()) return -1;
                else if (o1.getY() > o2.getY()) return 1;
                else {
                    if (o1.getX() < o2.getX()) return -1;
                    else if (o1.getX() > o2.getX()) return 1;
                    return 0;
                }
            }
        });
        for (InvisibleButton layoutButton : layoutButtonsList) {
            int[] pos = ((LayoutParams) layoutButton.getLayoutParams()).getPos();
            // The public isPosFree skips placeholders, so only real children can hide a
            // placeholder.
            if (!isPosFree(pos[0], pos[1], 1, 1)) {
                sortedChildren.remove(layoutButton);
                layoutButton.setVisibility(INVISIBLE);
            } else {
                layoutButton.setVisibility(VISIBLE);
            }
        }
        return sortedChildren;
    }

    /**
     * Two ranges overlap on an axis when they start at the same cell, or when one starts first and
     * reaches past the other's start. For row 1 with spanY 2 against a child with top 2 and height
     * 1, 1 < 2 and 1 + 2 > 2, so the rows overlap.
     */
    private boolean isPosFree(int row, int col, int spanX, int spanY, ArrayList<View> sortedChildren) {
        boolean isFree = true;
        for (View child : sortedChildren) {
            LayoutParams childLP = (LayoutParams) child.getLayoutParams();
            if (((row == childLP.top) || (row < childLP.top && row + spanY > childLP.top) || (childLP.top < row && childLP.top + childLP.height > row))
                    && ((col == childLP.left) || (col < childLP.left && col + spanX > childLP.left) || (childLP.left < col && childLP.left + childLP.width > col)))
                isFree = false;
        }
        return isFree;
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // Every insertion, the constructors' placeholders included, refreshes placeholder
        // visibility and then requests focus for the new child.
        super.addView(child, params);
        getSortedChild();
        child.requestFocus();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only this class's LayoutParams are accepted, because onMeasure and onLayout cast every
        // child's params to it.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return new LayoutParams(lp);
    }

    @Nullable
    public int[] getFreePosition(int spanX, int spanY, int row, int col) {
        ArrayList<View> sortedChildren = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            sortedChildren.add(getChildAt(i));
        }
        for (InvisibleButton layoutButton : layoutButtonsList) {
            sortedChildren.remove(layoutButton);
        }
        if (isPosFree(row, col, spanX, spanY, sortedChildren) && (row <= rows - spanY) && (col <= columns - spanX))
            return new int[]{row, col};
        int[] pos = new int[2];
        for (int i = 0; i <= rows - spanY; i++) {
            for (int j = 0; j <= columns - spanX; j++) {
                pos[0] = i;
                pos[1] = j;
                if (isPosFree(i, j, spanX, spanY, sortedChildren))
                    return pos;
            }
        }
        return null;
    }

    /**
     * Converts pixel coordinates to [row, col] by truncating division, without subtracting
     * padding; with cellW 100 and cellH 80, (250, 170) gives [2, 2].
     */
    public int[] getPosition(float x, float y) {
        return new int[]{(int) (y / cellH), (int) (x / cellW)};
    }

    /**
     * Returns the [columns, rows] a pixel size spans, rounded to the nearest cell; with cellW 100,
     * 150 gives 2 and 149 gives 1.
     */
    public int[] getViewSize(float w, float h) {
        return new int[]{Math.round(w / cellW), Math.round(h / cellH)};
    }

    /**
     * Unset attributes default to 4 columns, 4 rows and no spacing; the TypedArray is recycled
     * even if a read throws.
     */
    public void initAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CellLayout,
                0, 0);

        try {
            columns = a.getInt(R.styleable.CellLayout_num_columns, 4);
            rows = a.getInt(R.styleable.CellLayout_num_rows, 4);
            spacing = a.getDimensionPixelSize(R.styleable.CellLayout_space, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * Same overlap test as the private overload, run against every child except the placeholders.
     */
    public boolean isPosFree(int row, int col, int spanX, int spanY) {
        boolean isFree = true;
        ArrayList<View> sortedChildren = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            sortedChildren.add(getChildAt(i));
        }
        for (InvisibleButton layoutButton : layoutButtonsList) {
            sortedChildren.remove(layoutButton);
        }
        for (View child : sortedChildren) {
            LayoutParams childLP = (LayoutParams) child.getLayoutParams();
            if (((row == childLP.top) || (row < childLP.top && row + spanY > childLP.top) || (childLP.top < row && childLP.top + childLP.height > row))
                    && ((col == childLP.left) || (col < childLP.left && col + spanX > childLP.left) || (childLP.left < col && childLP.left + childLP.width > col)))
                isFree = false;
        }
        return isFree;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Scroll events are reported as unhandled instead of scrolling this layout.
        if (event.getAction() == MotionEvent.ACTION_SCROLL) return false;
        else return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Arrow keys skip the base class and are reported unhandled.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
            return false;
        else return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each child's box is its cell rectangle offset by padding and shrunk by spacing on every
        // side; with cellW 100, no padding and spacing 4, left 1 and width 2 give left 104 and
        // right 296.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            LayoutParams childLP = (LayoutParams) child.getLayoutParams();
            int top = (int) (childLP.top * cellH) + getPaddingTop() + spacing;
            int bottom = (int) ((childLP.top + childLP.height) * cellH) + getPaddingTop() - spacing;
            int left = (int) (childLP.left * cellW) + getPaddingLeft() + spacing;
            int right = (int) ((childLP.left + childLP.width) * cellW) + getPaddingLeft() - spacing;
            child.layout(left, top,
                    right, bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightSize;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // A bounded width fixes the cell width; the cell height follows the height spec, or equals
        // the cell width when the height is unspecified.
        if ((widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY)) {
            widthSize = MeasureSpec.getSize(widthMeasureSpec);
            heightSize = MeasureSpec.getSize(heightMeasureSpec);
            cellSize = (float) (widthSize - getPaddingLeft() - getPaddingRight()) / columns;
            cellW = (float) (widthSize - getPaddingLeft() - getPaddingRight()) / columns;
            cellH = heightMode == MeasureSpec.UNSPECIFIED ? cellW
                    : (float) (heightSize - getPaddingTop() - getPaddingBottom()) / rows;
        } else {
            // An unbounded width falls back to square 48 dp cells and a size of exactly columns by
            // rows cells.
            cellSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    DEFAULT_CELL_SIZE, getResources().getDisplayMetrics());
            cellW = cellSize;
            cellH = cellSize;
            widthSize = (int) (cellW * columns);
            heightSize = (int) (cellH * rows);
        }
        int count = getChildCount();
        int maxHeight = 0;
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            LayoutParams childLP = (LayoutParams) child.getLayoutParams();
            int childTop = childLP.top;
            int childWidth = childLP.width;
            int childHeight = childLP.height;
            if (childTop + childHeight > maxHeight)
                maxHeight = childTop + childHeight;
            // Each child gets exactly its span minus both spacing insets, matching the box
            // onLayout gives it.
            child.measure(
                    MeasureSpec.makeMeasureSpec((int) (cellW * childWidth) - 2 * spacing, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) (cellH * childHeight) - 2 * spacing, MeasureSpec.EXACTLY));
        }
        // This replaces the heights computed above with one that reaches the lowest child's bottom
        // row. Placeholders fill every row, so it is at least rows cells whenever columns is
        // positive.
        heightSize = Math.round(maxHeight * cellH);

        heightSize += getPaddingTop() + getPaddingBottom();

        // An exact height spec wins, and an at-most spec caps the content height.
        if (heightMode == MeasureSpec.EXACTLY) {
            heightSize = MeasureSpec.getSize(heightMeasureSpec);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            heightSize = Math.min(MeasureSpec.getSize(heightMeasureSpec), heightSize);
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Moves focus by action steps in reading order, starting from the last entry that has focus,
     * or index 0 if none, and clamping to the list. With 5 entries, focus on the fourth and action
     * +2, index 5 is clamped to 4.
     */
    public void onMouseScroll(int action) {
        ArrayList<View> sortedChildren = getSortedChild();
        int index = 0;
        for (int i = 0; i < sortedChildren.size(); i++) {
            if (sortedChildren.get(i).hasFocus()) index = i;
        }
        index += action;
        if (index < 0) index = 0;
        else if (index > sortedChildren.size() - 1) index = sortedChildren.size() - 1;
        sortedChildren.get(index).requestFocus();
        requestLayout();
    }

    /**
     * Uses the widget_cell dimension rather than the measured cell size, and divides both axes by
     * it. (size + cell) / cell in integer math adds one cell: with a 100 px cell, 250 gives 3 and
     * 0 gives 1.
     */
    public int[] rectToCell(int width, int height) {
        int cellWidth = getResources().getDimensionPixelSize(R.dimen.widget_cell);
        width = (width + cellWidth) / cellWidth;
        height = (height + cellWidth) / cellWidth;
        return new int[]{width, height};
    }

    /**
     * The first entry in reading order may be a visible placeholder; the list must not be empty.
     */
    public void requestFocusOnFirstChild() {
        ArrayList<View> sortedChildren = getSortedChild();
        sortedChildren.get(0).requestFocus();
        requestLayout();
    }

    public void setLayoutClickListener(OnClickListener listener) {
        // Every placeholder gets the listener, hidden ones included.
        for (InvisibleButton button : layoutButtonsList) {
            button.setOnClickListener(listener);
        }
    }

    /**
     * top and left are the row and column of the child's top-left cell; width and height are its
     * span in cells.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        int top = 0;
        int left = 0;

        /**
         * These fields hide ViewGroup.LayoutParams.width and height: code in this class sees the
         * span, while code reading through the base type sees the pixel or MATCH_PARENT value
         * passed to super.
         */
        int width = 1;
        int height = 1;

        public LayoutParams() {
            this(MATCH_PARENT, MATCH_PARENT);
        }

        /**
         * Sets only the inherited pixel size; the cell position stays 0,0 with a 1x1 span.
         */
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        /**
         * Argument order is spanX, spanY, row, col.
         */
        public LayoutParams(int spanX, int spanY, int row, int col) {
            super(MATCH_PARENT, MATCH_PARENT);
            this.left = col;
            this.top = row;
            this.width = spanX;
            this.height = spanY;
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CellLayout);
            left = typedArray.getInt(R.styleable.CellLayout_layout_column, 0);
            top = typedArray.getInt(R.styleable.CellLayout_layout_row, 0);
            // A missing span attribute yields the field default of 1.
            height = typedArray.getInt(R.styleable.CellLayout_layout_rowSpan, 1);
            width = typedArray.getInt(R.styleable.CellLayout_layout_columnSpan, 1);
            typedArray.recycle();
        }

        /**
         * Grid fields are copied only from another CellLayout.LayoutParams; any other source gets
         * cell 0,0 and a 1x1 span.
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams) {
                LayoutParams params = (LayoutParams) source;
                left = params.left;
                top = params.top;
                height = params.height;
                width = params.width;
            }
        }

        /**
         * Returns [row, col], the same order that getFreePosition and getPosition use.
         */
        public int[] getPos() {
            return new int[]{top, left};
        }
    }
}
