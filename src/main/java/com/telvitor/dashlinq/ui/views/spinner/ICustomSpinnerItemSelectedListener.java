/*
 * Receives the tapped item; CustomSpinner calls it after hiding the list.
 */
package com.telvitor.dashlinq.ui.views.spinner;

public interface ICustomSpinnerItemSelectedListener {

    void onItemSelected(ICustomSpinnerItem item);
}
