/*
 * Keeps a single eagerly created FIFO of NewMessage objects. Every method synchronizes on that
 * instance, so workers adding messages and a reader peeking or removing them can run on different
 * threads.
 */
package com.telvitor.dashlinq.uiplugin.messages.tts;

import com.telvitor.dashlinq.uiplugin.messages.entity.NewMessage;

import java.util.LinkedList;

/**
 * The process-wide queue of messages waiting to be read out, oldest first.
 */
public class MessagesQueue {
    private static final MessagesQueue sInstance = new MessagesQueue();

    private final LinkedList<NewMessage> mQueue = new LinkedList<>();

    public static MessagesQueue getInstance() {
        return sInstance;
    }

    public synchronized void add(NewMessage message) {
        mQueue.add(message);
    }

    /**
     * The oldest message, left in the queue; null when empty.
     */
    public synchronized NewMessage peek() {
        return mQueue.peek();
    }

    /**
     * Removes the oldest message; null when empty.
     */
    public synchronized NewMessage remove() {
        // poll, not LinkedList.remove, so an empty queue returns null instead of throwing
        // NoSuchElementException.
        return mQueue.poll();
    }

    public synchronized boolean isEmpty() {
        return mQueue.isEmpty();
    }

    public synchronized int size() {
        return mQueue.size();
    }
}
