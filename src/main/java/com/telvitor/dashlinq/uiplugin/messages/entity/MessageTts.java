/*
 * Bundles a received message with the header and body idiom queues, its reply details and an icon.
 * The header and body getters return fresh LinkedList copies, so callers can poll them without
 * draining the stored queues. The other getters hand back the stored objects.
 */
package com.telvitor.dashlinq.uiplugin.messages.entity;

import android.graphics.drawable.Drawable;

import java.util.LinkedList;
import java.util.Queue;

public class MessageTts {
    private NewMessage mMessage;
    private Queue<Idiom> mHeader;
    private Queue<Idiom> mBody;
    private MessageReplyInfo mReplyInfo;
    private Drawable mIcon;

    public MessageTts(NewMessage message, Queue<Idiom> header, Queue<Idiom> body, MessageReplyInfo replyInfo, Drawable icon) {
        mMessage = message;
        mHeader = header;
        mBody = body;
        mReplyInfo = replyInfo;
        mIcon = icon;
    }

    /**
     * A null stored body makes this copy constructor throw NullPointerException; the same holds
     * for the header getter.
     */
    public Queue<Idiom> getBody() {
        return new LinkedList<>(mBody);
    }

    public Queue<Idiom> getHeader() {
        return new LinkedList<>(mHeader);
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public NewMessage getMessage() {
        return mMessage;
    }

    public MessageReplyInfo getReplyInfo() {
        return mReplyInfo;
    }

    @Override
    public String toString() {
        return "MessageTts{"
                + "mMessage="
                + mMessage
                + ", mHeader="
                + mHeader
                + ", mBody="
                + mBody
                + ", mReplyInfo="
                + mReplyInfo
                + '}';
    }
}
