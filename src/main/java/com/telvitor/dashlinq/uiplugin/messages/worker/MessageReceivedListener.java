/*
 * Callback interface whose single method, onMessageReceived, takes no arguments and returns
 * nothing.
 */
package com.telvitor.dashlinq.uiplugin.messages.worker;

public interface MessageReceivedListener {
    void onMessageReceived();
}
