/*
 * Pairs a fixed Locale with text that can be replaced later through setText; toString prints them
 * as "locale: text".
 */
package com.telvitor.dashlinq.uiplugin.messages.entity;

import java.util.Locale;

/**
 * A piece of text to be spoken in one language.
 */
public class Idiom {
    private final Locale mLocale;
    private String mText;

    public Idiom(Locale locale, String text) {
        mLocale = locale;
        mText = text;
    }

    public Locale getLocale() {
        return mLocale;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    @Override
    public String toString() {
        return mLocale + ": " + mText;
    }
}
