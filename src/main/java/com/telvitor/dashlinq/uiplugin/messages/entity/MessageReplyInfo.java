/*
 * Empty abstract base shared by the SMS and notification reply-detail types.
 */
package com.telvitor.dashlinq.uiplugin.messages.entity;

public abstract class MessageReplyInfo {
}
