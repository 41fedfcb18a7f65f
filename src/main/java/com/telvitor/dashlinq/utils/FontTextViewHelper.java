/*
 * Sets a FontTextView's text. When a search substring is given, the matches are highlighted in the
 * given color through StringUtils; otherwise the text is set plainly.
 */
package com.telvitor.dashlinq.utils;

import android.text.TextUtils;

import com.telvitor.customElements.FontTextView;
import com.telvitor.utils.StringUtils;

public class FontTextViewHelper {
    public static void setIlluminatedText(FontTextView v, String text, String subStr, int color) {
        // Null text clears the view and returns before any span building, which would otherwise
        // receive a null string.
        if (text == null) {
            v.setText(null);
            return;
        }
        if (!TextUtils.isEmpty(subStr)) {
            v.setText(StringUtils.buildSpanStringBySearchText(text, subStr, color));
        } else {
            v.setText(text);
        }
    }
}
