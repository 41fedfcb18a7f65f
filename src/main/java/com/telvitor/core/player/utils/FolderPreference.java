/*
 * A Preference that stores one string, shows it as its summary, and tells dependent preferences
 * when setting it changes whether they should be disabled.
 */
package com.telvitor.core.player.utils;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class FolderPreference  extends Preference
{
    private String mText;

    public FolderPreference(Context context)
    {
        this(context, null);
    }

    public FolderPreference(Context context, AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.editTextPreferenceStyle);
    }

    public FolderPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // mText is still null here, so the summary stays empty until a value is set.
        setSummary(getText());
    }

    public String getText()
    {
        return mText;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        // When restoring, the current mText serves as the fallback for the persisted string;
        // otherwise the default is cast to String.
        setText(restoreValue ? getPersistedString(mText) : (String) defaultValue);
    }

    public void setText(String text)
    {
        // Blocking state is compared before and after the change, so dependents hear only of real
        // changes.
        final boolean wasBlocking = shouldDisableDependents();
        mText = text;
        persistString(text);
        final boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking)
        {
            notifyDependencyChange(isBlocking);
        }
        setSummary(text);
    }
}
