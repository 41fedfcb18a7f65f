/*
 * Mutable holder for the text parts of a notification: a title, a text and an array of text lines.
 */
package com.telvitor.dashlinq.uiplugin.messages.entity;

public class NotificationTextInfo {
    private String mTitle;
    private String mText;
    private CharSequence[] mTextLines;

    public String getText() {
        return mText;
    }

    public CharSequence[] getTextLines() {
        return mTextLines;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setTextLines(CharSequence[] textLines) {
        mTextLines = textLines;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Each part is printed only when non-null and is followed by a newline, and the lines get a
     * "Text lines:" heading. A title "Hi" with nothing else yields "NotificationTextInfo {Title:
     * Hi\n}". A null entry inside the array prints as "null".
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("NotificationTextInfo {");
        if (getTitle() != null) {
            sb.append("Title: ");
            sb.append(getTitle());
            sb.append("\n");
        }

        if (getText() != null) {
            sb.append("Text: ");
            sb.append(getText());
            sb.append("\n");
        }

        if (getTextLines() != null) {
            sb.append("Text lines: ");
            sb.append("\n");

            for (CharSequence line : getTextLines()) {
                sb.append(line);
                sb.append("\n");
            }
        }
        sb.append("}");
        return sb.toString();
    }
}
