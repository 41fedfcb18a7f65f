/*
 * Defines string keys for message extras and events, integer codes that identify each message
 * source, and extra keys for up and down actions; the class holds only constants.
 */
package com.telvitor.dashlinq.uiplugin.messages;

public class Constants {

	/* Message extra */
	public static final String EXTRA_MESSAGE_GROUP = "group";
	public static final String EXTRA_MESSAGE_CODE = "code";
	public static final String EXTRA_MESSAGE_APP = "app";
	public static final String EXTRA_MESSAGE_SENDER = "sender";
	public static final String EXTRA_MESSAGE_TEXT = "text";

	/* codes */
	public static final int CODE_SMS = 0;
	/**
	 * Source codes run from 0 to 4, one per app, with SMS at 0, so any new source needs a value
	 * not already taken.
	 */
	public static final int CODE_FACEBOOK_MESSENGER = 1;
	public static final int CODE_TELEGRAM = 2;
	public static final int CODE_WHATSAPP = 3;
	public static final int CODE_SLACK = 4;

	/* Actions */
	public static final String EXTRA_ACTION_UP = "extra_action_up";
	public static final String EXTRA_ACTION_DOWN = "extra_action_down";

	/* Events */
	public static final String EVENT_MESSAGE_INFO = "message_info";
	/**
	 * Event names are plain strings, so sender and receiver must use the same constant to match.
	 */
	public static final String EVENT_MESSAGE_CAME = "message_came";
	public static final String EVENT_BUTTON_DOWN = "button_down";
	public static final String EVENT_BUTTON_UP = "button_up";
	public static final String EVENT_DISMISS = "dismiss";
}
