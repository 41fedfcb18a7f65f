/*
 * Follows music players that announce track and play-state changes by broadcast, and drives
 * playback by injecting media key events through the shell input command. init registers a
 * receiver for a fixed list of player actions, and the receiver passes each intent back to
 * handleIntent through a weak reference. handleIntent keeps the last player, play state, action
 * and metadata in fields and compares each new intent against them before notifying the listener.
 * close unregisters the receiver, so it has to follow init.
 */
package com.telvitor.plugin.a2dpsink2;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import static com.telvitor.plugin.a2dpsink2.RemoteControllerLogger.debugEnabled;
import static com.telvitor.plugin.a2dpsink2.RemoteControllerLogger.logError;
import static com.telvitor.plugin.a2dpsink2.RemoteControllerLogger.logInfo;

@TargetApi(Build.VERSION_CODES.FROYO)
class RemoteControllerApi8 implements IRemoteController {

    private static final String logTag = "RemoteControllerApi8";
    private final Context context;
    /**
     * Holds this object only weakly once setApi runs, so the registered receiver does not keep the
     * controller alive.
     */
    private final MediaBroadcastReceiver receiver;
    private final IRemoteControllerListener listener;
    private PlayerInfo playerInfo;
    private PlayState playState;
    /**
     * The last action that produced a play-state update; it is used to detect a switch between
     * sources.
     */
    private String lastAction;
    private Metadata metadata;

    RemoteControllerApi8(Context context, IRemoteControllerListener listener) {
        if (debugEnabled) {
            logInfo(logTag, "RemoteControllerImplApi8()");
        }
        this.context = context;
        this.listener = listener;
        receiver = new MediaBroadcastReceiver();
    }

    @Override
    public void close() {
        if (debugEnabled) {
            logInfo(logTag, "close()");
        }
        // unregisterReceiver throws IllegalArgumentException if init never registered the
        // receiver.
        context.unregisterReceiver(receiver);
    }

    @Override
    public void init() {
        if (debugEnabled) {
            logInfo(logTag, "init()");
        }
        // The back-reference is set before registration, so the first delivered broadcast already
        // reaches handleIntent.
        receiver.setApi(this);
        IntentFilter iF = new IntentFilter();
        iF.addAction("com.android.music.metachanged");
        iF.addAction("com.android.music.playstatechanged");
        iF.addAction("com.telvitor.dashlinq.player.metachanged");
        iF.addAction("com.telvitor.dashlinq.player.playstatechanged");
        iF.addAction("com.htc.music.metachanged");
        iF.addAction("fm.last.android.metachanged");
        iF.addAction("com.sec.android.app.music.metachanged");
        iF.addAction("com.nullsoft.winamp.metachanged");
        iF.addAction("com.amazon.mp3.metachanged");
        iF.addAction("com.miui.player.metachanged");
        iF.addAction("com.real.IMP.metachanged");
        iF.addAction("com.sonyericsson.music.metachanged");
        iF.addAction("com.rdio.android.metachanged");
        iF.addAction("com.samsung.sec.android.MusicPlayer.metachanged");
        iF.addAction("com.andrew.apollo.metachanged");
        context.registerReceiver(receiver, iF);
    }

    @Override
    public boolean next() {
        return sendKeyEvent(KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    @Override
    public boolean pause() {
        return sendKeyEvent(KeyEvent.KEYCODE_MEDIA_PAUSE);
    }

    @Override
    public boolean play() {
        return sendKeyEvent(KeyEvent.KEYCODE_MEDIA_PLAY);
    }

    @Override
    public boolean previous() {
        return sendKeyEvent(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    @Override
    public boolean seekTo(long l) {
        return sendKeyEvent(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
    }

    @Override
    public boolean stop() {
        return sendKeyEvent(KeyEvent.KEYCODE_MEDIA_STOP);
    }

    /**
     * Each intent updates up to three things in order: player info every time, the play state for
     * actions without "metachanged", and metadata when artist, album and track are all present. It
     * returns at once when there is no listener or no action.
     */
    private void handleIntent(Intent intent) {
        if (listener == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        // Missing extras default to false and 0, so a broadcast without "playing" counts as
        // paused.
        boolean playing = intent.getBooleanExtra("playing", false);
        String artist = intent.getStringExtra("artist");
        String album = intent.getStringExtra("album");
        String track = intent.getStringExtra("track");
        String genre = intent.getStringExtra("genre");
        Long duration = intent.getLongExtra("duration", 0L);
        Long position = intent.getLongExtra("position", 0L);
        Long albumId = intent.getLongExtra("albumid", 0L);

        String sPackageName = Utils.getSourcePackage(intent);

        // A paused playstatechanged broadcast with no identifiable source is ignored entirely,
        // before player info is touched.
        if (TextUtils.isEmpty(sPackageName)) {
            if (!playing && action.contains("com.android.music.playstatechanged")) {
                return;
            }
        }

        if (TextUtils.isEmpty(sPackageName)) {
            // Any other broadcast without a source package is attributed to a fixed placeholder
            // package name.
            sPackageName = "some.unknown.player";
        }
        PlayerInfo playerInfo = new PlayerInfo();
        playerInfo.packageName = sPackageName;
        Utils.getPlayerId(sPackageName);

        PlayerInfo previousPlayerInfo = this.playerInfo;
        this.playerInfo = playerInfo;
        listener.onPlayerInfoUpdate(playerInfo);

        if (!action.contains("metachanged")) {
            boolean isFirst = false;
            // isFirst is set when the announcing package differs from the previous one, or
            // otherwise when the action differs from the last play-state action. For example, if
            // the previous player is "com.a" and "com.b" now reports playing=false while the
            // stored state is playing, the update is dropped and lastAction stays unchanged,
            // although the new player info has already been sent.
            if (previousPlayerInfo != null && previousPlayerInfo.packageName != null && !previousPlayerInfo.packageName.equals(sPackageName)) {
                isFirst = true;
            } else if (lastAction != null && !lastAction.equals(action)) {
                isFirst = true;
            }

            // After a change of source, a pause does not override a playing state.
            if (isFirst && playState != null && playState.state == PlayState.STATE_PLAYING && !playing) {
                return;
            }
            lastAction = action;

            playState = new PlayState();
            playState.state = playing ? PlayState.STATE_PLAYING : PlayState.STATE_PAUSED;
            playState.position = position;
            listener.onPlayStateUpdate(playState);
        }

        // Broadcasts missing any of artist, album or track stop here, after the player and play
        // state have been reported.
        if (artist == null || album == null || track == null) {
            return;
        }

        Metadata metadata = new Metadata();
        metadata.album = album;
        metadata.artist = artist;
        metadata.title = track;
        metadata.genres = genre == null ? "" : genre;
        metadata.duration = duration;
        // The album id is stored in the position field, and later intents compare against it to
        // reuse album art.
        metadata.position = albumId;

        // With a non-zero album id, the art comes from the media store album-art URI, or is reused
        // from the previous metadata when the id matches. A failed lookup leaves the art null.
        if (albumId != 0) {
            if (this.metadata != null && this.metadata.position == albumId) {
                metadata.albumArt = this.metadata.albumArt;
            } else {
                try {
                    Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                    Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);
                    metadata.albumArt = BitmapFactory.decodeStream(context.getContentResolver().
                            openInputStream(uri));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Without an album id, the albumCoverFile path is kept in albumArtist. The cached
            // bitmap is reused when the path matches the previous one and a bitmap is stored;
            // otherwise the file is decoded, unless it lies inside the app's data directory.
            metadata.albumArtist = intent.getStringExtra("albumCoverFile");
            if (metadata.albumArtist != null) {
                if (this.metadata != null && this.metadata.albumArt != null && metadata.albumArtist.equals(this.metadata.albumArtist)) {
                    metadata.albumArt = this.metadata.albumArt;
                } else if (!isInAppDataDir(metadata.albumArtist)) {
                    try {
                        metadata.albumArt = BitmapFactory.decodeFile(metadata.albumArtist);
                    } catch (Throwable error) {
                        logError(logTag, error.getMessage());
                    }
                }
            }

            try {
                // A bitmap sent in the albumCoverBitmap extra replaces any art obtained from the
                // file.
                Bitmap bitmap = intent.getParcelableExtra("albumCoverBitmap");
                if (bitmap != null) {
                    metadata.albumArt = bitmap;
                }
            } catch (Exception error) {
                logError(logTag, error.getMessage());
            }
        }

        // Stored before notifying so that the next intent can reuse its art.
        this.metadata = metadata;
        listener.onMetadataUpdate(metadata);
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the prefix test. The
     * separator suffix keeps a sibling such as "/data/data/app2" from matching "/data/data/app". A
     * path that cannot be resolved counts as inside, so it is not decoded.
     */
    private boolean isInAppDataDir(String path) {
        try {
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Runs the shell input command with the key code; for example, KEYCODE_MEDIA_NEXT gives "input
     * keyevent 87". Returns true once the process starts, whether or not the key is delivered, and
     * false only when exec throws IOException.
     */
    private static boolean sendKeyEvent(int keyCode) {
        try {
            Runtime.getRuntime().exec("input keyevent " + keyCode);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public int getVersion() {
        return Build.VERSION_CODES.FROYO;
    }

    private static class MediaBroadcastReceiver extends BroadcastReceiver {

        private WeakReference<RemoteControllerApi8> apiRef;

        @Override
        public void onReceive(Context context, Intent intent) {
            // A reference that was never set or has been cleared makes the broadcast a no-op.
            RemoteControllerApi8 api = apiRef != null ? apiRef.get() : null;
            if (api != null) {
                api.handleIntent(intent);
            }
        }

        private void setApi(RemoteControllerApi8 api) {
            apiRef = new WeakReference<>(api);
        }
    }
}
