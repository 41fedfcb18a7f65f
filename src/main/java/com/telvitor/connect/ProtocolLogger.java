/*
 * Turns raw connection-protocol frames into readable log lines, and sends every log call through
 * one fixed tag. As the decoders read a frame, byte 0 is the group, bytes 1–2 are a length read
 * with ProtocolHelper.parseShort, byte 3 is the command and the payload starts at byte 4. printMsg
 * is the entry point: it drops frequent frames, builds a hex prefix and calls messageToString.
 * messageToString dispatches on the group to that group's command and payload decoders, and hands
 * ACK frames to ackToString. Codes a decoder doesn't know are shown as ":0xNN"; the class is
 * static and keeps no mutable state.
 */
package com.telvitor.connect;

import com.telvitor.utils.Logger;

import java.util.Locale;

/** @noinspection UnusedDeclaration*/
class ProtocolLogger {
    /**
     * printMsg and every log* method write under this one tag; the caller's own tag goes into the
     * message text instead.
     */
    private static final String TAG = "ConnectionLog";

    static final boolean DEBUG = Logger.DEBUG;
    static final boolean DEBUG_FOR_FREQUENT_MSG = true;
    static final boolean DEBUG_FOR_STATUS_MSG = false;
    static final boolean DEBUG_CONNECTION_MANAGER_FOR_FREQUENT_MSG = true;

    /**
     * Decodes an ACK frame: byte 3 must be 0x00, byte 4 names the acknowledged command and byte 5
     * is its result, so at least 6 bytes are required. For example {0x80, x, x, 0x00, 0x09, 0x00}
     * gives ":ACK:GET_TRACK_INFO:COMMAND_RESULT_OK".
     */
    private static String ackToString(byte[] message) {
		if (message.length <= 5 || message[3] != (byte)0x00) {
			return "ACK NULL";
		}
		
		StringBuilder str = new StringBuilder(":ACK"); 

		// The acknowledged command id is read with the decoder of the frame's own group, because
		// the same id means different commands in different groups (0x09 is GET_TRACK_INFO in
		// MEDIA but PREV_TRACK in CONTROL).
		switch (message[0]) {
			case (byte)0x80: // MEDIA
				str.append(mediaCommand(message[4]));
				break;
				
			case (byte)0xC0: // CONTROL 
				str.append(controlCommand(message[4]));
				break;
			
			case (byte)0x10: // CAPABILITIES 
				str.append(capabilitiesCommand(message[4]));
				break;
			
			case (byte)0xF0: // LOG
				str.append(logCommand(message[4]));
				break;
				
			case (byte)0x40: // BULK
				str.append(bulkCommand(message[4]));
				break;
				
			default:
				str.append(String.format(":0x%02X", message[0]));
				break;
		}
		
		str.append(commandResult(message[5]));
		
		return str.toString();
	}
	
    /**
     * Reads the mode at byte 4. Only mode 0x40 has an extra argument at byte 5, so it alone needs
     * the second length check.
     */
    private static String audioModeToString(byte[] message) {
		if (message.length <= 4) {
			return "No audio mode";
		}
		
		switch(message[4]) {
			case 0x00:
				return ":DIGITAL_AUDIO_AOA_V1";
			case 0x01:
				return ":DIGITAL_AUDIO_AOA_V2";
			case 0x40:
				if (message.length <= 5) {
					return ":DIGITAL_AUDIO_AOA_V2_PIE - no iso args";
				}
				switch(message[5]) {
					case 0x00:
						return ":DIGITAL_AUDIO_AOA_V2_PIE:NO_ISO";
					case 0x01:
						return ":DIGITAL_AUDIO_AOA_V2_PIE:ISO";
					default:
						// Unlike the ":0x%02X" fallbacks, string concatenation prints the signed
						// decimal value, so a byte 0x90 shows as "-112".
						return ":DIGITAL_AUDIO_AOA_V2_PIE - unknown arg:" + message[5];
				}
			case 0x41:
				return ":DIGITAL_AUDIO_AOA_V2_EXT";
			default:
				return ":Unknown audio mode:" + message[4];
		}
	}
	
    /**
     * Has no case for 0x00, which is why messageToString routes BULK ACK frames to ackToString
     * instead of this method.
     */
    private static String bulkCommand(byte commandId) {
		switch (commandId) {
			case 0x01:
				return ":COMMAND_READ_STREAM_DATA";
				
			case 0x02:
				return ":COMMAND_STREAM_DATA";
				
			case 0x03:
				return ":COMMAND_READ_PICTURE_DATA";
				
			case 0x04:
				return ":COMMAND_PICTURE_DATA";
			
			case 0x05:
				return ":COMMAND_READ_SCREEN_DATA";
			
			case 0x06:
				return ":COMMAND_SCREEN_DATA";
			
			default:
				// %X formats a negative byte as its unsigned value, so (byte)0x9F prints ":0x9F"
				// rather than a sign-extended number.
				return String.format(":0x%02X", commandId);
		}
	}
	
    private static String capabilitiesCommand(byte commandId) {
		switch (commandId) {
			case 0x00:
				return ":ACK";
			
			case 0x07: 
				return ":VERSION"; 
			
			case 0x09: 
				return ":GET_DEVICE_NAME";
			
			case 0x0A: 
				return ":DEVICE_NAME";
			
			case 0x0B: 
				return ":SET_DIGITAL_AUDIO_MODE";
			
			case 0x17:
				return ":SET_AUDIO_ROUTING";			
			
			case 0x10:
				return ":ACTIVE_APP_ID";
			case 0x0F:
				return ":GET_ACTIVE_APP_ID";
			
			default: 
				return String.format(":0x%02X", commandId);
		}
	}
	
    /**
     * Codes with the high bit set need the (byte) cast, because Java bytes are signed and an int
     * literal such as 0x81 would never equal a byte value.
     */
    private static String commandResult(byte result) {
		switch (result) {
			case 0x00:
				return ":COMMAND_RESULT_OK";
				
			case 0x01: 
				return ":COMMAND_RESULT_PENDING";
				
			case (byte)0x81: 
				return ":COMMAND_RESULT_PARAMS_INVALID"; 
			
			case (byte)0x82: 
				return ":COMMAND_RESULT_COMMAND_UNRECOGNIZED"; 
			
			case (byte)0x83: 
				return ":COMMAND_RESULT_PARAMS_DECLINED"; 
			

			case (byte)0x80: 
				return ":COMMAND_RESULT_PARAMS_OUT_OF_BOUNDS";

			case (byte)0xEE: 
				return ":COMMAND_RESULT_INTERNAL_ERROR";
				
			default:
				return String.format(":0x%02X", result);
		}
	}
	
    private static String controlCommand(byte commandId) {
		switch (commandId) {
			case 0x00:
				return ":ACK";
			
			case 0x01: 
				return ":PLAY"; 
			
			case 0x03: 
				return ":PAUSE"; 
			
			case 0x05: 
				return ":STOP"; 
				
			case 0x07: 
				return ":NEXT_TRACK"; 
			
			case 0x09: 
				return ":PREV_TRACK"; 
			
			case 0x2F: 
				return ":FORCE_TRACK_CHANGED_STATUS"; 
			
			case 0x30: 
				return ":TRACK_CHANGED"; 
			
			case 0x32: 
				return ":TRACK_STATE_CHANGED"; 
			
			case 0x34: 
				return ":AUDIOFOCUS_CHANGED"; 
			
			case 0x0D: 
				return ":FFW"; 
				
			case 0x0F: 
				return ":FRW"; 

			case 0x11: 
				return ":SET_RND"; 
				
			case 0x13:
				return ":GET_RND";
				
			case 0x14:
				return ":RND";

			case 0x15:
				return ":SET_RPT";
			case 0x17:
				return ":GET_RPT";
			case 0x18:
				return ":RPT";

			default: 
				return String.format(":0x%02X", commandId);
		}
	}
	
    /**
     * Treats the short at offset 1 as the payload length and copies that many bytes from offset 4.
     * The count must therefore lie between 0 and message.length - 4, or the allocation or the copy
     * throws.
     */
    private static String getDataString(final byte[] message) {
		int count = ProtocolHelper.parseShort(message, 1);
		byte[] data = new byte[count];
		System.arraycopy(message, 4, data, 0, count);
		// Decodes with the platform default charset.
		return new String(data);
	}	
	
    private static String groupID(final  byte groupId) {
		switch (groupId) {
			case 0x00: 
				return ":ALL_FILES"; 
			
			case 0x01: 
				return ":PLAYLISTS";
			
			case 0x02: 
				return ":ARTISTS";
			
			case 0x03: 
				return ":ALBUMS";
			
			case 0x04: 
				return ":GENRES";
			
			case 0x05: 
				return ":FILES";
			
			case 0x06: 
				return ":FAVORITES";
			
			case 0x07: 
				return ":GROUP_NOW_PLAYING";
			
			case 0x08: 
				return ":MESSAGES";
			
			case 0x10:  
				return ":APPS";

			default: 
				return String.format(":0x%02X", groupId);
		}
	}
	
    private static String logCommand(byte commandId) {
		switch (commandId) {
			case 0x00:
				return ":ACK";
				
			case 0x01:
				return ":START_SESSION";

			case 0x03:
				return ":LOG_DATA";

			default: 
				return String.format(":0x%02X", commandId);
		}
	}

    /**
     * Each wrapper joins the caller's tag and the text with ":", so logD("Usb", "open") logs
     * "Usb:open" under ConnectionLog.
     */
    static void logD(String tag, String message) {
        Logger.d(TAG, tag + ":" + message);
    }

    static void logI(String tag, String message) {
        Logger.i(TAG, tag + ":" + message);
    }

	static void logE(String tag, String message) {
		Logger.e(TAG, tag + ":" + message);
	}

    static void logE(String tag, String message, Throwable th) {
        Logger.e(TAG, tag + ":" + message, th);
    }

    static void logV(String tag, String message) {
        Logger.v(TAG, tag + ":" + message);
    }

	
    private static String mediaCommand(byte commandId) {
		switch (commandId) {
			case 0x00:
				return ":ACK";
				
			case 0x01: 
				return ":GET_GROUP_ITEMS_COUNT"; 
				
			case 0x02: 
				return ":GROUP_ITEMS_COUNT"; 
				
			case 0x03: 
				return ":GET_GROUP_ITEMS"; 
				
			case 0x04: 
				return ":GROUP_ITEMS";

			case 0x05:
				return ":SET_ACTIVE_GROUP_ITEM";
			
			case 0x07: 
				return ":GET_TRACK_COUNT"; 
				
			case 0x08: 
				return ":TRACK_COUNT"; 
				
			case 0x09: 
				return ":GET_TRACK_INFO"; 
				
			case 0x0A: 
				return ":TRACK_INFO"; 
			
			case 0x0B: 
				return ":GET_TRACK_ID3_INFO"; 
				
			case 0x0C: 
				return ":TRACK_ID3_INFO"; 
				
			case 0x0D: 
				return ":SET_CUR_TRACK"; 
				
			case 0x0F: 
				return ":GET_CUR_TRACK"; 
			
			case 0x10: 
				return ":CUR_TRK"; 
				
			case 0x11: 
				return ":GET_STATUS"; 
			
			case 0x12:
				return ":STATUS";
				
			case 0x16: 
				return ":TRACK_NAME"; 
				
			case 0x15: 
				return ":GET_TRACK_NAME"; 
				
			case 0x1B: 
				return ":GET_TRACK_COVER";

			case 0x13: 
				return ":SET_TRACK_TIME";
			
			case 0x21:
				return ":SET_STATUS";

			default: 
				return String.format(":0x%02X", commandId);
		}
	}
	
    /**
     * Output is the group name, then the command name, then any decoded payload fields, e.g.
     * "CONTROL:TRACK_STATE_CHANGED:STATUS_PAUSED".
     */
    private static String messageToString(byte[] message, int MAX_MSG_PRINTING_LEN) {
		StringBuilder str = new StringBuilder();
		
		int msgLen = message.length;
		
		// Only the sign of MAX_MSG_PRINTING_LEN matters here: zero or negative gives "message
		// NULL", as does an empty array. It doesn't cap how much is decoded.
		if (MAX_MSG_PRINTING_LEN <= 0 || msgLen == 0)
		{
			return "message NULL";
		}
		
		switch (message[0]) {
			case (byte)0x80: // MEDIA
				str.append("MEDIA");
				
				if (msgLen > 3) {
					
					byte commandId = message[3];
					
					str.append(mediaCommand(commandId));
		
					// Only the read of byte 3 is length-checked; the payload decoders below read
					// fixed offsets from byte 4 onward, so the frame must actually contain those
					// fields.
					switch (commandId) {
						case 0x00: // ACK
							str.append(ackToString(message));
							break;
							
						case 0x01: // GET_GROUP_ITEMS_COUNT
							// Group ID
							str.append(groupID(message[4]));
							break;
							
						case 0x09: // GET_TRACK_INFO
							str.append(", track index= ");
							str.append(ProtocolHelper.parseShort(message, 4));
							break;

						case 0x0B: // GET_TRACK_ID3_INFO
						case 0x0D: // SET_CUR_TRACK
							str.append(", track index= ");
							str.append(ProtocolHelper.parseShort(message, 4));
							break;
							
						// Layout: group id at byte 4, then two shorts, "from" at bytes 5–6 and
						// "to" at bytes 7–8.
						case 0x03: // GET_GROUP_ITEMS
							// Group ID
							str.append(groupID(message[4]));
							str.append(", from= ");
							str.append(ProtocolHelper.parseShort(message, 5));
							str.append(", to= ");
							str.append(ProtocolHelper.parseShort(message, 7));
							break;
							
						case 0x02: // GROUP_ITEMS_COUNT
							// Items count
							str.append(", count= ");
							// Count is a 4-byte value starting at byte 4.
							str.append(ProtocolHelper.parseInt(message, 4));
							break;
						
						case 0x04: // GROUP_ITEMS
							str.append(", items= ");
							str.append(getDataString(message));
							break;
							
						case 0x08: // TRACK_COUNT
							str.append(", count= ");
							str.append(ProtocolHelper.parseInt(message, 4));
							break;

						case 0x15: // GET_TRACK_NAME
							str.append(", from= ");
							str.append(ProtocolHelper.parseShort(message, 4));
							str.append(", to= ");
							str.append(ProtocolHelper.parseShort(message, 6));
							break;
							
						case 0x16: // TRACK_NAME
							str.append(", track= ");
							str.append(getDataString(message));
							break;

						case 0x05: // SET_ACTIVE_GROUP_ITEM
							// Group ID
							str.append(groupID(message[4]));
							str.append(", groupNum= ");
							str.append(ProtocolHelper.parseShort(message, 5));
							break;
					}
				}
				
				break;
		
			case (byte)0xC0: // CONTROL 
				str.append("CONTROL");
				
				if (msgLen > 3) {  
					byte commandId = message[3];
					str.append(controlCommand(commandId));
					switch (commandId) {
						case 0x00: // ACK
							str.append(ackToString(message));
							break;
							
						case 0x30: // TRACK_CHANGED
							// Fixed layout ending at byte 11, so the frame needs at least 12
							// bytes: group byte, three shorts at 5, 7 and 9, then the flags byte.
							byte groupId = message[4];
							short groupNum = ProtocolHelper.parseShort(message, 5);
							short trackNum = ProtocolHelper.parseShort(message, 7);
							short trackIndex = ProtocolHelper.parseShort(message, 9);
							byte trkChgFlags = message[11];
							
							str.append(", groupId= "); 		str.append(groupID(groupId)); 
							str.append(", groupNum= "); 	str.append(groupNum);
							str.append(", trackNum= "); 	str.append(trackNum);
							str.append(", trackIndexAll= "); str.append(trackIndex);
							str.append(", trkChgFlags= "); 	str.append(trkChgFlags(trkChgFlags));
							break;
							
						case 0x32: // TRACK_STATE_CHANGED
							// The only payload read here with its own length guard; a frame
							// without byte 4 prints just the command name.
							if (msgLen > 4) {
								str.append(trackStatus(message[4]));
							}
							break;
							
					}
				}
				
				break;
			
			case (byte)0x10: // CAPABILITIES
				str.append("CAPABILITIES");
				
				if (msgLen > 3) {
					
					byte commandId = message[3];
					
					str.append(capabilitiesCommand(commandId));
		
					switch (commandId) {
						case 0x00: // ACK
							str.append(ackToString(message));
							break;
	
						case 0x0B: // SET_DIGITAL_AUDIO_MODE
							str.append(audioModeToString(message));
							break;
					}
				}
				
				break;
			
			case (byte)0xF0: // LOGGER		
				str.append("LOGGER");

                if (msgLen > 3) {

                    byte commandId = message[3];

                    str.append(logCommand(commandId));

                    switch (commandId) {
                        case 0x00: // ACK
                            str.append(ackToString(message));
                            break;
                    }
                }

				break;
				
			case (byte)0x40: // BULK
				str.append("BULK");
				
				if (msgLen > 3) {
					
					byte commandId = message[3];
					
					// An ACK gets no bulk command name first, so it reads "BULK:ACK:..." while
					// other groups print ":ACK" twice, e.g. "MEDIA:ACK:ACK:...".
					switch (commandId) {
						case 0x00: // ACK
							str.append(ackToString(message));
							break;
							
						default:
							str.append(bulkCommand(commandId));
							break;
					}
				}
				
				break;
				
			default:
				// An unknown group prints only its hex code; neither the command nor the payload
				// is decoded.
				str.append(String.format(":0x%02X", message[0]));
				break;
		}
		
		return str.toString();					
	}
	
	/**
	 * Needs at least 4 bytes, because byte 3 is read before any check.
	 */
	static void printMsg(final String componentName, final String tag, final byte[] message, int length) {
        // Frequent status messages and bulk transfers are not logged
        if (message[3] != 0x12 && message[3] != 0x11 && message[3] != 0x21 && message[0] != (byte) 0x40) {
            String dots = "";
            // When the length field exceeds 15, only 12 bytes are dumped and " ... " marks the
            // cut. A frame with length 40 thus shows its first 12 bytes followed by the dots.
            if (ProtocolHelper.parseShort(message, 1) > 15) {
                length = 12;
                dots = " ... ";
            }
            // %-60s left-aligns the hex dump in a 60-character column so the decoded text lines
            // up; Locale.US keeps formatting independent of the device locale.
            String tagMsg = componentName + " : " + tag + " : %-60s" + " --- %s";
            Logger.v(TAG, String.format(Locale.US,
                    tagMsg,
                    Logger.bytesToHex(message, length, ' ') + dots,
                    messageToString(message, length)));
        }
	}
	
    /**
     * Matches exact values only, so a combined value such as 0x05 falls through to ":0x05".
     */
    private static String trackStatus(byte status) {
		switch (status) {
			case 0x01: 
				return ":STATUS_PLAY";
			
			case 0x02: 
				return ":STATUS_PAUSED";
			
			case 0x00: 
				return ":STATUS_STOP";
				
			case 0x04: 
				return ":STATUS_FF";
				
			case 0x08: 
				return ":STATUS_FR";
				
			case 0x10: 
				return ":STATUS_POS_CHANGED";
				
			default:
				return String.format(":0x%02X", status);
		}
	}
	
    /**
     * Only 0x00 and 0x01 have names; any other value, including combinations, prints as hex.
     */
    private static String trkChgFlags(byte status) {
		switch (status) {
			case 0x00: 
				return ":NO_FLAGS";
			
			case 0x01: 
				return ":OTG_CHANGED";
			
			default:
				return String.format(":0x%02X", status);
		}
	}
}
