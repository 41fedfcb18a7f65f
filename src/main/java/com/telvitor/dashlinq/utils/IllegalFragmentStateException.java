/*
 * Unchecked exception that carries a DialogFragment and a tag string, so whoever catches it can
 * read back which fragment and tag were involved.
 */
package com.telvitor.dashlinq.utils;

import androidx.fragment.app.DialogFragment;

public class IllegalFragmentStateException extends RuntimeException {
    private final DialogFragment mFragment;
    private final String mTag;

    public IllegalFragmentStateException(DialogFragment fragment, String tag) {
        mFragment = fragment;
        mTag = tag;
    }

    public DialogFragment getFragment() {
        return mFragment;
    }

    public String getTag() {
        return mTag;
    }
}
