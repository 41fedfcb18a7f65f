/*
 * One spinner entry: icon resource, id and title, bound into each row.
 */
package com.telvitor.dashlinq.ui.views.spinner;

public interface ICustomSpinnerItem {

    int getIconRes();

    long getId();

    String getTitle();
}
