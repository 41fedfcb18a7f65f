/*
 * Maps a stored integer to a reply mode, falling back to a default chosen from a second integer
 * when no constant's value matches.
 */
package com.telvitor.dashlinq.ui.preference;

public enum ReplyOption {
    DISABLED(0),
    PREDEFINED_TEXT(1),
    SPEECH_TO_TEXT(2);

    private final int mReplyOption;

    ReplyOption(int replyOption) {
        mReplyOption = replyOption;
    }

    public int getValue() {
        return mReplyOption;
    }

    /**
     * These input codes differ from the enum's own values: 4 gives PREDEFINED_TEXT, 0 gives
     * SPEECH_TO_TEXT and anything else gives DISABLED.
     */
    public static ReplyOption getDefaultReplyOption(int replyOption) {
        switch (replyOption) {
            case 4:
                return PREDEFINED_TEXT;
            case 0:
                return SPEECH_TO_TEXT;
            default:
                return DISABLED;
        }
    }

    /**
     * For example, getReplyOption(7, 0) matches no constant and so returns SPEECH_TO_TEXT.
     */
    public static ReplyOption getReplyOption(int replyOption, int defaultReplyOption) {
        for (ReplyOption option : ReplyOption.values()) {
            if (option.getValue() == replyOption) {
                return option;
            }
        }
        return getDefaultReplyOption(defaultReplyOption);
    }
}
