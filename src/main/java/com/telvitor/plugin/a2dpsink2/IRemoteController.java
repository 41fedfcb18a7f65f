/*
 * Defines the contract for a media remote controller: transport commands that report success as a
 * boolean and throw NotInitializedException when no controller is ready, plus init, close and
 * getVersion. A listener receives player, play-state and metadata updates as the plain value
 * classes declared here.
 */
package com.telvitor.plugin.a2dpsink2;

import android.graphics.Bitmap;

interface IRemoteController {
    void close();

    boolean next() throws NotInitializedException;

    boolean pause() throws NotInitializedException;

    boolean play() throws NotInitializedException;

    boolean previous() throws NotInitializedException;

    boolean seekTo(long pos) throws NotInitializedException;

    boolean stop() throws NotInitializedException;

    /**
     * Returns an Android SDK version code for the implementation; RemoteController compares it
     * with the version it wants to decide whether to rebuild.
     */
    int getVersion() throws NotInitializedException;

    void init();

    interface IRemoteControllerListener {
        void onPlayerInfoUpdate(PlayerInfo info);

        void onPlayStateUpdate(PlayState state);

        void onMetadataUpdate(Metadata metadata);
    }

    class PlayerInfo {
        String packageName;
    }

    class PlayState {
        /**
         * Values 1, 2, 3 and 8 are among the codes RemoteControllerApi19 passes through unchanged;
         * any other code is printed as its raw number by toString.
         */
        static final int STATE_UNKNOWN = -1;
        static final int STATE_STOPPED = 1;
        static final int STATE_PAUSED = 2;
        static final int STATE_PLAYING = 3;
        static final int STATE_BUFFERING = 8;

        int state = STATE_UNKNOWN;
        /**
         * Stays -1 when the source reports no position, as RemoteControllerApi19 does for the
         * single-argument state update.
         */
        long position = -1;

        @Override
        public String toString() {
            String strRet;
            switch (state) {
                case STATE_UNKNOWN:
                    strRet = "PLAYSTATE_UNKNOWN";
                    break;
                case STATE_BUFFERING:
                    strRet = "PLAYSTATE_BUFFERING";
                    break;
                case STATE_STOPPED:
                    strRet = "PLAYSTATE_STOPPED";
                    break;
                case STATE_PAUSED:
                    strRet = "PLAYSTATE_PAUSED";
                    break;
                case STATE_PLAYING:
                    strRet = "PLAYSTATE_PLAYING";
                    break;
                default:
                    // For example state 5 with position 1200 prints "5/1200", while STATE_PLAYING
                    // with the same position prints "PLAYSTATE_PLAYING/1200".
                    strRet = Integer.toString(state);
                    break;
            }

            return strRet + "/" + position;
        }
    }

    class Metadata {
        String artist = "";
        String album = "";
        String title = "";
        String genres = "";
        long duration = 0;
        Bitmap albumArt = null;
        long position = 0;
        String albumArtist = "";
    }

    class NotInitializedException extends RemoteControllerException {
    }

    class RemoteControllerException extends Exception {
    }
}
