/*
 * Gives callers the currently active Activity and a Context without tying them to a concrete
 * holder class.
 */
package com.telvitor.dashlinq.utils;

import android.app.Activity;
import android.content.Context;

public interface IContextHolder {

    Activity getActiveActivity();

    Context getContext();
}
