// Stand-in for the head unit's phone media service (com.telvitor.vlineservice/.media.VLineMediaService2), which exists
// only on the car head unit. It hands out one player per phone link (1: the Android Auto phone, 2: the iPod/iPhone
// over iAP); each keeps the phone's track list, the track playing and the play state, acts on the control events the
// app sends and reports the changes to the listeners the app adds, as the head unit relays them from the phone. The
// binder methods carry the names the app calls them by (plugin/vlinemedia/VLineMediaControl); the comments give the
// meaning. The phone side (a phone that links and offers its tracks) is played by connect/disconnect, which a run or
// test calls as the device would act.
package com.telvitor.vlineservice.media;

import android.os.IBinder;
import android.os.RemoteException;

import com.telvitor.media.IMediaControl;
import com.telvitor.vlineservice.HeadUnitService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VLineMediaService2 extends HeadUnitService {

    public static final int ANDROID_AUTO = 1;
    public static final int IPOD = 2;
    // play states as the service reports them
    private static final int STOPPED = 0;
    private static final int PLAYING = 1;
    private static final int PAUSED = 2;

    private final Player[] mPlayers = {null, new Player(), new Player()};

    /** A phone links on the given player, offering these tracks: {title, album, artist, duration ms}. */
    public static void connect(int id, String[]... tracks) {
        Player player = running().mPlayers[id];
        player.tracks = new ArrayList<>(Arrays.asList(tracks));
        player.index = 0;
        player.state = STOPPED;
        player.reportTrack();
        player.reportState();
    }

    /** The phone on the given player goes away. */
    public static void disconnect(int id) {
        Player player = running().mPlayers[id];
        player.tracks = null;
        player.state = STOPPED;
    }

    /** The title of the track the phone on the given player plays and its play state: {title, "0"|"1"|"2"}. */
    public static String[] nowPlaying(int id) {
        Player player = running().mPlayers[id];
        return player.tracks == null ? null : new String[]{player.tracks.get(player.index)[0], String.valueOf(player.state)};
    }

    private static VLineMediaService2 running() {
        return running(VLineMediaService2.class);
    }

    @Override
    protected IBinder binder() {
        return mBinder;
    }

    private final IVLineMediaService.Stub mBinder = new IVLineMediaService.Stub() {
        @Override
        public IMediaService getMediaService(int id) {
            return id > 0 && id < mPlayers.length ? mPlayers[id] : null;
        }
    };

    private final class Player extends IMediaService.Stub {
        private final List<IMediaServiceListener> listeners = new CopyOnWriteArrayList<>();
        private List<String[]> tracks;
        private int index;
        private int state = STOPPED;
        private boolean random;
        private int repeat;

        // isPlaying: a phone is linked on this player
        @Override
        public boolean isPlaying() {
            return tracks != null;
        }

        // lookupValue(origin, event): a control event of the app's player (IMediaControl.MEDIA_CONTROL_EVENT)
        @Override
        public int lookupValue(int origin, int event) {
            if (tracks == null || event < 0 || event >= IMediaControl.MEDIA_CONTROL_EVENT.values().length) {
                return -1;
            }
            switch (IMediaControl.MEDIA_CONTROL_EVENT.values()[event]) {
                case MEDIA_CONTROL_PLAY:
                    state = PLAYING;
                    break;
                case MEDIA_CONTROL_PAUSE:
                    state = PAUSED;
                    break;
                case MEDIA_CONTROL_STOP:
                    state = STOPPED;
                    break;
                case MEDIA_CONTROL_NEXT_TRACK:
                    index = (index + 1) % tracks.size();
                    reportTrack();
                    break;
                case MEDIA_CONTROL_PREV_TRACK:
                    index = (index + tracks.size() - 1) % tracks.size();
                    reportTrack();
                    break;
                case MEDIA_CONTROL_SET_RANDOM:
                    random = !random;
                    break;
                case MEDIA_CONTROL_SET_REPEAT:
                    repeat = (repeat + 1) % 3;
                    break;
                default:
                    return -1;
            }
            reportState();
            return 0;
        }

        @Override
        public void addListener(IMediaServiceListener listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
            if (tracks != null) {
                reportTrack();
                reportState();
            }
        }

        @Override
        public void removeListener(IMediaServiceListener listener) {
            listeners.remove(listener);
        }

        private void reportTrack() {
            final String[] track = tracks.get(index);
            final int length = Integer.parseInt(track[3]);
            report(listeners, new Report<IMediaServiceListener>() {
                @Override
                public void to(IMediaServiceListener listener) throws RemoteException {
                    listener.onTrackChanged(track[0], track[1], track[2], null);
                    listener.onTrackPositionChanged(0, length);
                }
            });
        }

        private void reportState() {
            final int state = this.state;
            final int random = this.random ? 1 : 0;
            final int repeat = this.repeat;
            report(listeners, new Report<IMediaServiceListener>() {
                @Override
                public void to(IMediaServiceListener listener) throws RemoteException {
                    listener.onMediaStateChanged(state, random, repeat);
                }
            });
        }
    }
}
