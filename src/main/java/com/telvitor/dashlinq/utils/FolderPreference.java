/*
 * Stores one string, persists it and shows it as the summary; onSetInitialValue supplies the first
 * value and setText supplies later ones.
 */
package com.telvitor.dashlinq.utils;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class FolderPreference extends Preference {

	private String mText;

    public FolderPreference(Context context) {
        this(context, null);
    }

    public FolderPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextPreferenceStyle);
    }

    public FolderPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

	    // Show the current text as the summary right from creation
        setSummary(getText());
    }

	public String getText() {
		return mText;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// On restore the stored string is read with the in-memory text as fallback; otherwise the
		// default is cast to String, so a non-string default throws ClassCastException.
		setText(restoreValue ? getPersistedString(mText) : (String) defaultValue);
	}

	public void setText(String text) {
		// Blocking is sampled before and after the write so dependents are told only when it
		// actually flips, not on every set.
		final boolean wasBlocking = shouldDisableDependents();

		mText = text;

		persistString(text);

		final boolean isBlocking = shouldDisableDependents();
		if (isBlocking != wasBlocking) {
			notifyDependencyChange(isBlocking);
		}

		setSummary(text);
	}
}
