/*
 * Shared constants for a playback service: broadcast and command intent actions, intent extra keys
 * and command words, preference keys for saved playback and queue state, and small integer codes
 * for shuffle, repeat and NOW/NEXT/LAST. Every field is a compile-time constant, so the compiler
 * copies its value into each class that uses it, and a changed value takes effect only in classes
 * recompiled against it.
 */
package com.telvitor.player;

public interface IStreamServiceConstants {

    // General receivers.
    public static final String BROADCAST_STATE_ACTION = "com.telvitor.aalinq.musicservicecommand.broadcaststate";

    /**
     * The action strings further down for next, previous, toggle pause, pause, activate and voice
     * all extend this value with a dot and a suffix.
     */
    public static final String SERVICECMD = "com.telvitor.aalinq.musicservicecommand";

    
    public static final String CMDNAME = "command";
    public static final String CMDNEXT = "next";
    public static final String CMDPREVIOUS = "previous";
    public static final String CMDSTOP = "stop";
    public static final String CMDSTOPSEEK = "stopseek";
    public static final String CMDPAUSE = "pause";
    public static final String CMDPAUSE_IF_PLAYING = "pauseifplaying";
    public static final String CMDRESUME_IF_PAUSED = "resumeifpaused";
    public static final String CMDTOGGLEPAUSE = "togglepause";
    public static final String CMDREWIND = "rewind";
    public static final String CMDFASTFORWARD = "fastforward";
    public static final String CMDRESET = "reset";
    public static final String CMDNEXTLIST = "nextlist";
    public static final String CMDPREVIOUSLIST = "previouslist";


    // Preferences
    public static final String PREF_CURRENT_POSITION = "curpos";
    public static final String PREF_SHUFFLE_MODE = "shufflemode";
    public static final String PREF_REPEAT_MODE = "repeatmode";
    public static final String PREF_SEEK = "seek";

    public static final String PREF_QUEUE_SIZE = "qsize";
    public static final String PREF_QUEUE_HISTORY_SIZE = "qhsize";
    public static final String PREF_QUEUE_EL_PREFIX = "qel";
    public static final String PREF_QUEUE_EL_HISTORY = "qor";

    // INTENT EXTRA
    public static final String CMDPARAM = "name";
    /**
     * These two values repeat their constant names exactly, unlike the lower-case or camel-case
     * command words around them.
     */
    public static final String CMD_VLINE_PL = "CMD_VLINE_PL";
    public static final String CMD_VLINE_ST = "CMD_VLINE_ST";
    public static final String CMD_ADB_CONNECTED = "adbconnected";
    public static final String CMD_ACCESSORY_CONNECTED = "accessoryconnected";
    public static final String CMD_PLAY_SOMETHING = "playSomething";
    public static final String CMD_PLAY_ALBUM = "playAlbum";
    public static final String CMD_PLAY_ARTIST = "playArtist";
    public static final String CMD_PLAY_PLAYLIST = "playPlaylist";
    public static final String CMD_PLAY_ALL = "playAll";
    public static final String CMD_PLAY_NEXTFOLDER = "playNextFolder";
    public static final String CMD_PLAY_PREVFOLDER = "playPrevFolder";
    public static final String CMD_TOGGLE_RANDOM = "togglerandom";

    /**
     * These notification actions share the com.telvitor.aalinq prefix but not the
     * musicservicecommand segment that the command actions use.
     */
    public static final String MEDIA_DB_REFRESH = "com.telvitor.aalinq.mediadbrefresh";
    public static final String META_CHANGED = "com.telvitor.aalinq.metachanged";
    public static final String QUEUE_CHANGED = "com.telvitor.aalinq.queuechanged";
    public static final String GROUP_CHANGED = "com.telvitor.aalinq.groupchanged";
    public static final String PLAYBACK_COMPLETE = "com.telvitor.aalinq.playbackcomplete";
    public static final String PLAYSTATE_CHANGED = "com.telvitor.aalinq.playstatechanged";

    public static final String NEXT_ACTION = "com.telvitor.aalinq.musicservicecommand.next";
    public static final String PREVIOUS_ACTION = "com.telvitor.aalinq.musicservicecommand.previous";

    public static final String TOGGLEPAUSE_ACTION = "com.telvitor.aalinq.musicservicecommand.togglepause";
    public static final String PAUSE_ACTION = "com.telvitor.aalinq.musicservicecommand.pause";
    public static final String ACTIVATE_ACTION = "com.telvitor.aalinq.musicservicecommand.activate";
    public static final String VOICE_ACTION = "com.telvitor.aalinq.musicservicecommand.voice";

    public static final String REFRESH_THEME = "com.telvitor.aalinq.refreshtheme";

    /**
     * Shuffle, repeat and NOW/NEXT/LAST codes reuse the same small numbers, so an int alone does
     * not tell which group it belongs to; NOW/NEXT/LAST start at 1, not 0.
     */
    public static final int SHUFFLE_NONE = 0;
    public static final int SHUFFLE_NORMAL = 1;
    public static final int SHUFFLE_AUTO = 2;

    public static final String MODE_CHANGED = "com.telvitor.aalinq.modechanged";

    /**
     * Its value 1 equals SHUFFLE_NORMAL, REPEAT_ALL and NOW.
     */
    public static final int PLAYBACKSERVICE_STATUS = 1;

    /**
     * These repeat the platform UsbManager action strings, so they match the accessory broadcasts
     * the system sends.
     */
    public static final String ACTION_USB_ACCESSORY_DETACHED = "android.hardware.usb.action.USB_ACCESSORY_DETACHED";
    public static final String ACTION_USB_ACCESSORY_ATTACHED = "android.hardware.usb.action.USB_ACCESSORY_ATTACHED";

    public final static int REPEAT_NONE = 0;
    public final static int REPEAT_ALL = 1;
    public final static int REPEAT_CURRENT = 2;

    public final static int NOW = 1;
    public final static int NEXT = 2;
    public final static int LAST = 3;


    /**
     * This action sits in the app's own namespace, so the platform's becoming-noisy broadcast,
     * which uses a different action string, does not match it.
     */
    public static final String ACTION_AUDIO_BECOMING_NOISY = "com.telvitor.aalinq.musicservicecommand.audio_becoming_noisy";
    public static final String ACC_CONNECTED = "com.telvitor.aalinq.accessoryconnect";
    public static final String ACC_DISCONNECTED = "com.telvitor.aalinq.accessorydisconnect";

    /**
     * Uses the com.telvitor.action namespace rather than the com.telvitor.aalinq one shared by the
     * other actions here.
     */
    public static final String ACTIVATE_MEDIA_SESSION_FOR_PLUGIN = "com.telvitor.action.ACTIVATE_MEDIA_SESSION_FOR_PLUGIN";
}
