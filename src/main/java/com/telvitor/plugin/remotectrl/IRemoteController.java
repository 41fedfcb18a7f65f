/*
 * Contract for a media remote controller. It has init and close for its lifecycle, and transport
 * commands that throw NotInitializedException when no controller is ready. A listener receives
 * player, play-state and metadata updates as plain field holders. getVersion reports which
 * implementation level is active, and callers compare it when deciding whether to rebuild.
 */
package com.telvitor.plugin.remotectrl;

import android.graphics.Bitmap;

interface IRemoteController {

    class RemoteControllerException extends Exception {
    }

    class NotInitializedException extends RemoteControllerException {
    }

    class PlayState {
        /**
         * -1 marks an unknown state, printed as PLAYSTATE_UNKNOWN. A statePosition of -1 likewise
         * means no position was reported.
         */
        int state = -1;
        long statePosition = -1L;

        @Override
        public String toString() {
            // States not matched below print as their number. For example, state 5 with the
            // default position gives "5/-1".
            String status = "" + state;
            switch (state) {
                case 3:
                    status = "PLAYSTATE_PLAYING";
                    break;
                case 2:
                    status = "PLAYSTATE_PAUSED";
                    break;
                case 1:
                    status = "PLAYSTATE_STOPPED";
                    break;
                case 8:
                    status = "PLAYSTATE_BUFFERING";
                    break;
                case -1:
                    status = "PLAYSTATE_UNKNOWN";
                    break;
            }
            return status + "/" + statePosition;
        }
    }

    class PlayerInfo {
        String packageName;
    }

    class Metadata {
        /**
         * Text fields default to empty strings and numbers to zero. Only artwork starts as null,
         * so it is the one field readers must null-check.
         */
        String artist = "";
        String album = "";
        String title = "";
        String albumArtist = "";
        long duration = 0;
        Bitmap artwork = null;
        long position = 0;
        String genre = "";
    }

    interface IRemoteControllerListener {

        void onPlayerInfoUpdate(PlayerInfo info);

        void onPlayStateUpdate(PlayState info);

        void onMetadataUpdate(Metadata metadata);
    }

    void init();

    void close();

    boolean play() throws NotInitializedException;

    boolean pause() throws NotInitializedException;

    boolean stop() throws NotInitializedException;

    boolean seekTo(long newPosition) throws NotInitializedException;

    boolean next() throws NotInitializedException;

    boolean previous() throws NotInitializedException;

    int getVersion() throws NotInitializedException;
}
