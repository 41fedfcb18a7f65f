/*
 * Sizes a grid RecyclerView to wrap its items instead of filling the parent. onMeasure asks
 * measureScrapChild to measure every item with an unconstrained spec, and each result lands in the
 * shared mMeasuredDimension array. Along the scroll axis, onMeasure adds the size of the first
 * item of each row or column. Across it, the first item's size is multiplied by the span count. A
 * measure spec whose mode is EXACTLY overrides the computed size for that dimension.
 */
package com.telvitor.recyclerview;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class WrappableGridLayoutManager extends GridLayoutManager {
      /**
       * Scratch output reused for every item: index 0 holds the width and index 1 the height, both
       * including margins.
       */
      private final int[] mMeasuredDimension = new int[2];


   public WrappableGridLayoutManager(Context context, int spanCount) {
      super(context, spanCount);
   }

   /**
    * Gets the view for the adapter position from the recycler, measures it against the given
    * parent specs minus this manager's padding, and writes the size plus margins into
    * measuredDimension.
    */
   private void measureScrapChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] measuredDimension) {
      View view = recycler.getViewForPosition(position);

      if (null != view) {
         RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
         int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(), p.width);
         int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), p.height);

         view.measure(childWidthSpec, childHeightSpec);

         // Margins are added so that the sums in onMeasure cover the full space each cell takes.
         measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
         measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;

         // Hands the view back to the recycler, so measuring every item does not keep them all
         // attached.
         recycler.recycleView(view);
      }
   }

   @Override
   public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
      final int widthMode = MeasureSpec.getMode(widthSpec);
      final int heightMode = MeasureSpec.getMode(heightSpec);
      final int widthSize = MeasureSpec.getSize(widthSpec);
      final int heightSize = MeasureSpec.getSize(heightSpec);

      int width = 0;
      int height = 0;

      // An item whose measurement throws is skipped and adds nothing; if that is item 0, the
      // cross-axis size stays 0 unless the spec is EXACTLY.
      for (int i = 0; i < getItemCount(); i++) {
         try {
            measureScrapChild(recycler, i, MeasureSpec.makeMeasureSpec(i, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(i, MeasureSpec.UNSPECIFIED), mMeasuredDimension);
         } catch (Throwable e) {
            continue;
         }

         if (getOrientation() == HORIZONTAL) {
            if (i % getSpanCount() == 0) {
               width = width + mMeasuredDimension[0];
            }
            if (i == 0) {
               height = mMeasuredDimension[1] * getSpanCount();
            }
         } else {
            // Only the items that start a row are counted, so each row adds its first item's
            // height. Example: vertical, span 3, seven items of 100x50 each: rows start at 0, 3
            // and 6, so height is 150 and width is 100*3 = 300.
            if (i % getSpanCount() == 0) {
               height = height + mMeasuredDimension[1];
            }
            if (i == 0) {
               width = mMeasuredDimension[0] * getSpanCount();
            }
         }
      }

      // The EXACTLY case falls through to empty cases, so AT_MOST and UNSPECIFIED keep the
      // computed size, which may be larger than widthSize.
      switch (widthMode) {
         case MeasureSpec.EXACTLY:
            width = widthSize;
         case MeasureSpec.AT_MOST:
         case MeasureSpec.UNSPECIFIED:
      }

      switch (heightMode) {
         case MeasureSpec.EXACTLY:
            height = heightSize;
         case MeasureSpec.AT_MOST:
         case MeasureSpec.UNSPECIFIED:
      }

      setMeasuredDimension(width, height);
   }
}
