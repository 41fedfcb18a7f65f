/*
 * Builds a session controller from a dynamic proxy and wraps it in a real MediaController. It
 * gives the controller's shadow a package, playback info, a playing state and song metadata, then
 * registers it with the shadow MediaSessionManager. The proxy records every command the app sends,
 * while setSong and setState act for the other app by firing the controller's callbacks. Every
 * step ends by draining the main looper, so the app has reacted before the test goes on.
 */
package com.telvitor.plugin;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Looper;
import android.view.KeyEvent;

import org.robolectric.shadows.ShadowMediaController;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Another app's media session as the system lists it to the app's notification listener: it plays a song, and the
 * transport commands its controller sends reach {@link #received} by name, its media keys as "key" + code.
 */
public final class PlayerSession {

    public final List<String> received = new ArrayList<>();
    public final ShadowMediaController controller;

    /** Starts playing the song {title, artist, album} in the app of the given package. */
    public PlayerSession(Context context, String pkg, String... song) {
        final Binder binder = new Binder();
        ISessionController session = (ISessionController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ISessionController.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getDeclaringClass() == Object.class) {
                            // equals and hashCode answer by identity, so the controller can be
                            // compared and hashed.
                            return method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
                        }
                        if (method.getName().equals("asBinder")) {
                            // The same Binder every time, so the token's binder stays stable
                            // across calls.
                            return binder;
                        }
                        if (method.getName().equals("sendMediaButton")) {
                            KeyEvent key = (KeyEvent) args[1];
                            // Only the key's release is recorded, so one press, sent as down then
                            // up, appears once.
                            if (key.getAction() == KeyEvent.ACTION_UP) {
                                received.add("key" + key.getKeyCode());
                            }
                        } else if (!method.getName().equals("registerCallback")) {
                            // registerCallback is not recorded; every other call is, under its
                            // method name.
                            received.add(method.getName());
                        }
                        // Methods returning boolean get true, as if the session had accepted the
                        // command; all others get null.
                        return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    }
                });
        MediaController mediaController = new MediaController(context, new MediaSession.Token(10123, session));
        controller = shadowOf(mediaController);
        controller.setPackageName(pkg);
        controller.setPlaybackInfo(new MediaController.PlaybackInfo(1, 0, 15, 5,
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build(), null));
        // Playing at position 12000 ms at normal speed.
        controller.setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 12000, 1).build());
        controller.setMetadata(metadata(song));
        // Adding the controller to the shadow MediaSessionManager is what makes it appear among
        // the active sessions the app's listener asks for.
        shadowOf((MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(mediaController);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MediaMetadata metadata(String... song) {
        // song must hold at least three strings, in title, artist, album order; the duration is
        // always 200000 ms.
        return new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, song[0])
                .putString(MediaMetadata.METADATA_KEY_ARTIST, song[1]).putString(MediaMetadata.METADATA_KEY_ALBUM, song[2])
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 200000).build();
    }

    /** The app goes on to the song {title, artist, album}. */
    public void setSong(String... song) {
        controller.setMetadata(metadata(song));
        // setMetadata changes what the controller reports when asked, and executeOnMetadataChanged
        // tells the callbacks already registered; both are needed so a reader and a listener see
        // the same song.
        controller.executeOnMetadataChanged(metadata(song));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app pauses (or plays) by itself. */
    public void setState(int state) {
        // Only the callbacks hear the new state; the stored playback state stays as set in the
        // constructor, and every state is reported at position 3000 with speed 0.
        controller.executeOnPlaybackStateChanged(new PlaybackState.Builder().setState(state, 3000, 0).build());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
