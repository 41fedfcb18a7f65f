/*
 * Provides the shared behaviour of the notification parsers. It resolves a display name from a
 * string resource once, at construction. It reports no extra permissions by default. It treats a
 * parser as enabled unless the saved reply option for its getCode() value is DISABLED.
 */
package com.telvitor.dashlinq.uiplugin.messages.parser;

import android.content.Context;

import com.telvitor.dashlinq.ui.preference.ReplyOption;
import com.telvitor.dashlinq.utils.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseParser implements NotificationParser {
    private final String mApplicationName;

    BaseParser(Context context, int application) {
        mApplicationName = context.getString(application);
    }

    @Override
    public String getApplication() {
        return mApplicationName;
    }

    @Override
    public List<String> getPermissions() {
        return new ArrayList<>();
    }

    @Override
    public boolean isEnabled(Context context) {
        // Subclasses supply getCode(), so this setting is looked up separately for each parser.
        return AppPreferences.getReplyOption(context, getCode()) != ReplyOption.DISABLED;
    }
}
