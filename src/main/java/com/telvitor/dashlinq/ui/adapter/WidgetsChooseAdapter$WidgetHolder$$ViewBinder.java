/*
 * Fills a WidgetHolder from its row view: bind finds the views with ids icon and name in the
 * source, fails if either is missing, and casts each into the matching holder field.
 */
package com.telvitor.dashlinq.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telvitor.dashlinq.R;

public class WidgetsChooseAdapter$WidgetHolder$$ViewBinder<T extends WidgetsChooseAdapter.WidgetHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.icon, "field 'icon'");
    target.icon = finder.castView(view, R.id.icon, "field 'icon'");
    view = finder.findRequiredView(source, R.id.name, "field 'name'");
    target.name = finder.castView(view, R.id.name, "field 'name'");
  }

  /**
   * Drops both view references so the holder no longer points at the row's views.
   */
  @Override public void unbind(T target) {
    target.icon = null;
    target.name = null;
  }
}
