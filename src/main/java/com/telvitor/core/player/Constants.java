/*
 * Holds shared values for the player: a report file name and app data path, analytics labels,
 * intent actions and extra keys, request codes, panel timing, repeat and shuffle modes, and menu
 * item ids. Every interface field is implicitly public static final, so classes read these by name
 * or by implementing the interface.
 */
package com.telvitor.core.player;

import android.os.Environment;

public interface Constants {

    String REPORT_ERROR_FILE = "report_error.txt";

    /**
     * Computed once, when the interface is first initialised, from the external storage root; the
     * trailing slash lets file names be appended directly.
     */
    String appDataPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.telvitor/";

    /**** Current code state ****/
    boolean RELEASE_0_1_0 = false;

    String GA_CATEGORY_PLUGINS = "Plugins";
    String GA_SPEECH_TO_TEXT = "SpeechToText";

    String INTENT_ACTION_FULL_UPDATE = "aalinq.intent.action.FULL_UPDATE";

    String INTENT_CATEGORY_INSTANCE = "categoryInstance";
    String INTENT_CATEGORY_TYPE = "categoryType";

    String INTENT_TRACK_INDEX = "track_index";

    String INTENT_ID_KEY = "id";

    String DATA = "data";

    String INTENT_START_PLAYING = "start_playing";

    int VERSION_CODE = 1;

    /** Application **/

    int START_ACTIVITY_WITH_MAIN_ACTIVITY = 0xFF00;

    int NEED_JUMP_ON_FRAGMENT = 0xFF01;
    int NEED_HIDE_PANELS = 0xFF02;
    int REQUEST_CODE_ASK_PERMISSIONS = 1280;

    int PANELS_DELAY = 5000;
    float HIDE_PIXELS_OFFSET = 85;

    /** Repeat modes **/
    int REPEAT_NONE = 0x53;
    int REPEAT_CURRENT = 0x54;
    int REPEAT_ALL = 0x55;

    /** Repeat shuffle modes **/
    int SHUFFLE_NONE = 0x50;
    int SHUFFLE_NORMAL = 0x51;
    int SHUFFLE_AUTO = 0x52;

    /** Options menu **/

    // General
    int OPTIONS_APP_SETTINGS = 0x05;
    int OPTIONS_ABOUT = 0x06;
    int OPTIONS_EXIT = 0x07;

    int OPTIONS_GOOGLE_ACCOUNTS = 0x08;
    int OPTIONS_GOOGLE_SYNC = 0x09;
    int OPTIONS_CHOOSE_PLUGIN = 0x0A;

    // Coverart
    int COVER_ART_SHORT_CLICK = 0x05;
    int COVER_ART_LONG_CLICK = 0x06;

    // Other
    int OPTIONS_GO_TO_LIBRARY = 0x01;
    int OPTIONS_PARTY_SHUFFLE = 0x02;
    int OPTIONS_USE_AS_RINGTONE = 0x03;
    int OPTIONS_HELP = 0x04;

}
