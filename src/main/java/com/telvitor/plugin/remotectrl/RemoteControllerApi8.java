/*
 * Turns media-player broadcasts into listener callbacks and sends transport commands as shell key
 * events. init binds a MediaBroadcastReceiver to this object through a weak reference and
 * registers it for the listed player actions. Each received intent goes to handleBroadcast, which
 * publishes player info, then a play state for actions not containing "metachanged", then metadata
 * when artist, album and track are all present. The last published player info, action, play state
 * and metadata stay in fields, so later broadcasts can drop a stop from another source and reuse
 * decoded artwork.
 */
package com.telvitor.plugin.remotectrl;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.telvitor.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.FROYO)
class RemoteControllerApi8 implements IRemoteController {

    private static final String TAG = RemoteControllerApi8.class.getSimpleName();

    private final IRemoteControllerListener listener;

    private final Context context;
    private final MediaBroadcastReceiver receiver;

    /**
     * Last metadata sent to the listener; its position and genre are compared with the next
     * broadcast to reuse its artwork bitmap instead of decoding again.
     */
    private Metadata metadata;
    private PlayerInfo playerInfo;
    /**
     * Action of the last accepted play-state broadcast; it is checked together with playerInfo to
     * detect a change of action or source.
     */
    private String lastAction;
    private PlayState playState;

    RemoteControllerApi8(Context context, IRemoteControllerListener listener) {
        if (RemoteControllerLogger.enabled) {
            RemoteControllerLogger.logInfo(TAG, "RemoteControllerImplApi8()");
        }

        this.context = context;
        this.listener = listener;
        // Created here but registered only in init, so no broadcast reaches this object before
        // init.
        this.receiver = new MediaBroadcastReceiver();
    }

    // IRemoteController

    @Override
    public void close() {
        if (RemoteControllerLogger.enabled) {
            RemoteControllerLogger.logInfo(TAG, "close()");
        }

        // Android throws IllegalArgumentException when the receiver was never registered, so close
        // must follow init.
        context.unregisterReceiver(receiver);
    }

    @Override
    public void init() {
        if (RemoteControllerLogger.enabled) {
            RemoteControllerLogger.logInfo(TAG, "init()");
        }

        // Binding before registering lets the first broadcast find this object; the weak reference
        // keeps the receiver from holding this controller alive.
        receiver.bindApi(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.music.metachanged");
        filter.addAction("com.android.music.playstatechanged");
        filter.addAction("com.telvitor.dashlinq.player.metachanged");
        filter.addAction("com.telvitor.dashlinq.player.playstatechanged");
        filter.addAction("com.htc.music.metachanged");
        filter.addAction("fm.last.android.metachanged");
        filter.addAction("com.sec.android.app.music.metachanged");
        filter.addAction("com.nullsoft.winamp.metachanged");
        filter.addAction("com.amazon.mp3.metachanged");
        filter.addAction("com.miui.player.metachanged");
        filter.addAction("com.real.IMP.metachanged");
        filter.addAction("com.sonyericsson.music.metachanged");
        filter.addAction("com.rdio.android.metachanged");
        filter.addAction("com.samsung.sec.android.MusicPlayer.metachanged");
        filter.addAction("com.andrew.apollo.metachanged");

        context.registerReceiver(receiver, filter);
    }

    @Override
    public int getVersion() {
        return 8;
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
    public boolean seekTo(long pos) {
        return sendKeyEvent(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
    }

    @Override
    public boolean stop() {
        return sendKeyEvent(KeyEvent.KEYCODE_MEDIA_STOP);
    }

    // Internal

    private void handleBroadcast(Intent intent) {
        IRemoteControllerListener listener = this.listener;
        if (listener == null) return;

        Metadata metadata;
        PlayerInfo playerInfo;
        PlayState state = null;

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        boolean playing = intent.getBooleanExtra("playing", false);
        String artist = intent.getStringExtra("artist");
        String album = intent.getStringExtra("album");
        String track = intent.getStringExtra("track");
        String albumArtist = intent.getStringExtra("genre");

        // A sender that put duration as an int makes getLongExtra return the default 0, so the int
        // extra is tried; e.g. int 215000 becomes 215000L, while 0 or a negative int leaves 0.
        Long duration = intent.getLongExtra("duration", 0);
        if (duration == 0) {
            Integer durationInt = intent.getIntExtra("duration", 0);
            if (durationInt > 0) {
                duration = durationInt.longValue();
            }
        }
        Long position = intent.getLongExtra("position", 0);
        Long artworkId = intent.getLongExtra("albumid", 0);

        String sourcePkg = Utils.getSourcePackage(intent);

        if (TextUtils.isEmpty(sourcePkg) && !playing) {
            // Skip a stock player state change without a source while not playing
            if (action.contains("com.android.music.playstatechanged")) {
                return;
            }
        }

        if (sourcePkg == null || sourcePkg.isEmpty()) {
            // A missing source still yields a PlayerInfo, under this placeholder package name.
            sourcePkg = "some.unknown.player";
        }

        playerInfo = new PlayerInfo();
        playerInfo.packageName = sourcePkg;
        Utils.getSourceIndex(sourcePkg);
        PlayerInfo lastPlayerInfo = this.playerInfo;
        this.playerInfo = playerInfo;

        // Player info is published before the filtering below, so even a dropped play-state
        // broadcast changes the current player.
        listener.onPlayerInfoUpdate(playerInfo);

        if (!action.contains("metachanged")) {
            // Another player or another action: a stop does not override a known playing state
            if (!((lastPlayerInfo == null || lastPlayerInfo.packageName == null || lastPlayerInfo.packageName.equals(sourcePkg)) && (lastAction == null || lastAction.equals(action)))) {
                // E.g. player A sent playing=true (state 3), then player B sends playstatechanged
                // with playing=false: the packages differ, so this returns without updating
                // lastAction or playState.
                if (playState != null && playState.state == 3 && !playing) {
                    return;
                }
            }
            lastAction = action;

            state = new PlayState();

            // Playing is stored as 3 and anything else as 2; actions containing "metachanged" skip
            // this block and publish no play state.
            state.state = playing ? 3 : 2;
            state.statePosition = position;

            this.playState = state;
            listener.onPlayStateUpdate(state);
        }

        // A broadcast lacking any of the three strings ends here, after any play-state update.
        if (artist == null || album == null || track == null) {
            return;
        }

        metadata = new Metadata();
        metadata.album = album;
        metadata.artist = artist;
        metadata.title = track;
        metadata.albumArtist = albumArtist == null ? "" : albumArtist;
        metadata.duration = duration;
        // The album id is kept in position, which the next broadcast compares to decide whether to
        // reuse the artwork.
        metadata.position = artworkId;

        if (artworkId != 0) {
            if (this.metadata != null && this.metadata.position == artworkId) {
                metadata.artwork = this.metadata.artwork;
            } else {
                try {
                    final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                    Uri artworkUri = ContentUris.withAppendedId(sArtworkUri, artworkId);
                    // A failed decode leaves artwork null; the exception is printed and the
                    // metadata is still sent.
                    metadata.artwork = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(artworkUri));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Without an album id, the cover file path from the intent is kept in genre so the
            // next broadcast can compare it.
            metadata.genre = intent.getStringExtra("albumCoverFile");
            if (metadata.genre != null) {
                // Decodes only when there is no earlier bitmap or the path changed; otherwise the
                // earlier bitmap is copied.
                if (this.metadata == null || this.metadata.artwork == null || !metadata.genre.equals(this.metadata.genre)) {
                    try {
                        if (!isInAppDataDir(metadata.genre)) {
                            metadata.artwork = BitmapFactory.decodeFile(metadata.genre);
                        }
                    } catch (Throwable e) {
                        RemoteControllerLogger.logError(TAG, e.getMessage());
                    }
                } else {
                    metadata.artwork = this.metadata.artwork;
                }
            }
            try {
                // A bitmap carried in the intent overrides file-based artwork; a non-Bitmap extra
                // throws ClassCastException, which is logged and leaves artwork unchanged.
                Parcelable albumCover = intent.getParcelableExtra("albumCoverBitmap");
                if (albumCover != null) {
                    metadata.artwork = (Bitmap) albumCover;
                }
            } catch (Exception e) {
                RemoteControllerLogger.logError(TAG, e.getMessage());
            }
        }

        this.metadata = metadata;
        listener.onMetadataUpdate(metadata);
    }

    private boolean isInAppDataDir(String path) {
        try {
            // Both paths are made canonical so ".." segments or symbolic links cannot hide a file
            // inside the data directory behind a path that looks outside.
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            String filePath = new File(path).getCanonicalPath();
            // Requiring the separator stops a sibling directory such as dataDir plus "x" from
            // matching by prefix.
            return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as inside, so the caller skips decoding it.
            return true;
        }
    }

    private static boolean sendKeyEvent(int keyCode) {
        try {
            // True only means the input command was started; the process is not waited for and its
            // exit status is not read.
            Runtime.getRuntime().exec("input keyevent " + keyCode);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static class MediaBroadcastReceiver extends BroadcastReceiver {

        private WeakReference<RemoteControllerApi8> apiRef;

        @Override
        public void onReceive(Context context, Intent intent) {
            RemoteControllerApi8 api = apiRef != null ? apiRef.get() : null;
            if (api != null) {
                try {
                    api.handleBroadcast(intent);
                } catch (BadParcelableException e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
            }
        }

        private void bindApi(RemoteControllerApi8 api) {
            this.apiRef = new WeakReference<RemoteControllerApi8>(api);
        }
    }
}
