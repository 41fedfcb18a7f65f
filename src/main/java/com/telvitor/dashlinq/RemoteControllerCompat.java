/*
 * Gives the app one interface for watching and controlling whichever media player is active. The
 * constructor that runs picks one of three backends by platform level: a broadcast receiver for
 * old releases, the RemoteController for API 19 and 20, and MediaSession controllers from API 21.
 * Each backend turns its platform's events into shared Metadata, PlayState and PlayerInfo objects
 * and pushes them to an IRemoteControllerListener. Commands such as play, pause, next and seek go
 * back out as key events or transport controls. The outer class only forwards calls, and release()
 * must be its last call.
 */
package com.telvitor.dashlinq;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataEditor;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.utils.Logger;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Wraps one IRemoteControllerImpl chosen by the constructor that ran, and forwards every public
 * method to it. Listener callbacks come from that backend, on whatever thread its platform source
 * uses.
 */
@TargetApi(8)
public class RemoteControllerCompat
{
    /**
     * Callbacks each backend invokes when its source reports a change. The API 19 and 21 backends
     * call them while holding their own lock. onPlayerInfoUpdate can receive null when no usable
     * player is known, so implementations must accept null there.
     */
    public interface IRemoteControllerListener
    {
        void onMetadataUpdate( Metadata data );

        void onPlayStateUpdate( PlayState playState );

        void onPlayerInfoUpdate( PlayerInfo playerInfo );
    }

    /**
     * Snapshot of one track. The defaults are empty strings and zero, but the API 21 backend
     * overwrites them with whatever MediaMetadata returns, which is null for missing keys, so
     * readers cannot rely on non-null strings.
     */
    public static class Metadata
    {
        public String artist = "";

        public String album = "";

        public String title = "";

        /**
         * Track length as the source reports it; stays zero when the source gives none.
         */
        public long duration = 0;

        public Bitmap bitmap = null;

        /**
         * Album id from the broadcast; only the base backend sets it. A nonzero value selects the
         * album-art content lookup, and zero falls back to coverFile.
         */
        public long albumID = 0;

        /**
         * Path of a cover image, set only by the base backend when albumID is zero. It becomes
         * null if the broadcast lacks the albumCoverFile extra.
         */
        public String coverFile = "";
    }

    /**
     * Platform-independent play state. Both translateState methods map their platform's codes onto
     * these constants, and any code they do not list becomes PLAYSTATE_UNKNOWN.
     */
    public static class PlayState
    {
        public static final int PLAYSTATE_UNKNOWN = -1;

        public static final int PLAYSTATE_STOPPED = 1;

        public static final int PLAYSTATE_PAUSED = 2;

        public static final int PLAYSTATE_PLAYING = 3;

        public static final int PLAYSTATE_FAST_FORWARDING = 4;

        public static final int PLAYSTATE_REWINDING = 5;

        public static final int PLAYSTATE_SKIPPING_FORWARDS = 6;

        public static final int PLAYSTATE_SKIPPING_BACKWARDS = 7;

        public static final int PLAYSTATE_BUFFERING = 8;

        public static final int PLAYSTATE_ERROR = 9;

        public int playState = PLAYSTATE_UNKNOWN;

        /**
         * -1 means no position is known; for example, API 19 updates that arrive with currentPosMs
         * == -1 keep this default.
         */
        public long position = -1;
    }

    /**
     * Identifies the app behind the current media. playerApp always comes from getPlayerApp on
     * packageName, and launchIntent is filled only by the API 21 backend, from the session's
     * activity.
     */
    public static class PlayerInfo
    {
        public static final int PLAYER_UKNOWN = -1;

        public static final int PLAYER_GOOGLE_MUSIC = 0;

        public static final int PLAYER_TELVITOR_DASHLINQ = 1;

        public static final int PLAYER_POWERAMP = 2;

        public String packageName;

        public int playerApp = PLAYER_UKNOWN;

        public PendingIntent launchIntent;
    }

    /**
     * Backend for platforms before API 19. It learns about players only from the music broadcasts
     * listed in its constructor and controls them by running the shell input command. It knows
     * nothing until the first matching broadcast arrives, and all getters return null until then.
     */
    private static class RemoteControllerImplBase implements IRemoteControllerImpl
    {
        private static final String TAG = RemoteControllerImplBase.class.getSimpleName();

        private Context mContext;

        private IRemoteControllerListener mListener;

        /**
         * Turns every matching broadcast into up to three listener calls, always in this order:
         * play state (only for actions that are not metachanged), then player info, then metadata
         * when artist, album and track are all present.
         */
        private BroadcastReceiver mReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context context, Intent intent )
            {
                synchronized ( this )
                {
                    // release() sets the listener to null, so a broadcast delivered after that is
                    // dropped before any state is touched.
                    if ( mListener == null )
                        return;

                    String action = intent.getAction();
                    boolean bIsPlayling = intent.getBooleanExtra( "playing", false );
                    String artist = intent.getStringExtra( "artist" );
                    String album = intent.getStringExtra( "album" );
                    String track = intent.getStringExtra( "track" );
                    // Missing extras read as false and zero, so a broadcast without them reports a
                    // paused state at position 0.
                    Long duration = intent.getLongExtra( "duration", (long) 0 );
                    Long position = intent.getLongExtra( "position", (long) 0 );
                    Long albumid = intent.getLongExtra( "albumid", (long) 0 );
                    // The package is inferred from the action and extras, not from the actual
                    // sender, and is null for players the helper does not recognise.
                    String packageName = getPackageByIntent( intent );
                    // Actions containing metachanged carry track data only, so their playing flag
                    // (false when absent) is not trusted as play state; any other action, such as
                    // a playstatechanged one, updates the play state.
                    boolean bHasInfo = !action.contains( "metachanged" );
                    boolean bUpdatePlayer = false;
                    if ( bHasInfo )
                    {
                        // True when this broadcast matches the last accepted player and the last
                        // accepted action, or when either side is unknown. Example: the last
                        // action was com.android.music.playstatechanged with playing=true, and now
                        // a different action arrives with playing=false; this gives false, and the
                        // guard below returns without any update.
                        bUpdatePlayer = ( ( mLastPlayerInfo == null || mLastPlayerInfo.packageName == null
                                || packageName == null || mLastPlayerInfo.packageName.equals( packageName ) )
                                && ( mLastAction == null || action == null || mLastAction.equals( action ) ) );
                        // a different player or action must not turn a playing state into a paused one
                        if ( !bUpdatePlayer && mLastPlayState != null )
                        {
                            if ( mLastPlayState.playState == PlayState.PLAYSTATE_PLAYING && !bIsPlayling )
                                return;
                        }
                        // Recorded only after the guard, so a rejected broadcast leaves the last
                        // accepted action as the comparison point for the next one.
                        mLastAction = action;
                        PlayState newPlayState = new PlayState();
                        newPlayState.playState = bIsPlayling ? PlayState.PLAYSTATE_PLAYING : PlayState.PLAYSTATE_PAUSED;
                        newPlayState.position = position;
                        // Stored before the listener is notified, so getPlayState() called from
                        // inside the callback already returns this state.
                        mLastPlayState = newPlayState;
                        mListener.onPlayStateUpdate( newPlayState );
                    }

                    // Rebuilt and sent for every accepted broadcast, metachanged ones included, so
                    // listeners get a new PlayerInfo object even when the player has not changed.
                    PlayerInfo playerInfo = new PlayerInfo();
                    playerInfo.packageName = packageName;
                    playerInfo.playerApp = getPlayerApp( packageName );
                    mLastPlayerInfo = playerInfo;
                    mListener.onPlayerInfoUpdate( playerInfo );


                    // All three strings must be present. A broadcast missing any of them still
                    // updates play state and player, but mLastMetadata and the listener's metadata
                    // stay as they were.
                    if ( artist != null && album != null && track != null )
                    {
                        Metadata newMetadata = new Metadata();
                        newMetadata.album = album;
                        newMetadata.artist = artist;
                        newMetadata.title = track;
                        newMetadata.duration = duration;
                        newMetadata.albumID = albumid;


                        if ( newMetadata.albumID != 0 )
                        {
                            // the album id is not 0, meaning the album is not null. We should
                            // be able to query the media database and get the album art for it.
                            if ( mLastMetadata != null && mLastMetadata.albumID == albumid )
                            {
                                newMetadata.bitmap = mLastMetadata.bitmap;
                            }
                            else
                            {
                                try
                                {
                                    // Album art is looked up in the MediaStore album-art table by
                                    // appending the album id. Any exception, such as no art entry
                                    // for that album, is printed and leaves bitmap null while the
                                    // metadata is still sent.
                                    Uri artworkUri = Uri.parse( "content://media/external/audio/albumart" );
                                    Uri uri = ContentUris.withAppendedId( artworkUri, albumid );
                                    newMetadata.bitmap = BitmapFactory.decodeStream( context.getContentResolver()
                                            .openInputStream( uri ) );
                                }
                                catch ( Exception e )
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                        else
                        {
                            // no album id: use the cover file path from the intent
                            newMetadata.coverFile = intent.getStringExtra( "albumCoverFile" );
                            // A null path leaves both coverFile and bitmap null.
                            if ( newMetadata.coverFile != null )
                            {
                                // The previous bitmap is reused only when the previous track had
                                // one and the same cover path; otherwise the file is decoded
                                // again.
                                if ( mLastMetadata != null && mLastMetadata.bitmap != null
                                        && mLastMetadata.coverFile.equals( newMetadata.coverFile ) )
                                {
                                    newMetadata.bitmap = mLastMetadata.bitmap;
                                }
                                else
                                {
                                    try
                                    {
                                        // The catch takes Throwable rather than Exception, so an
                                        // OutOfMemoryError while decoding a large cover is logged
                                        // and the metadata still goes out without a bitmap.
                                        newMetadata.bitmap = BitmapFactory.decodeFile( newMetadata.coverFile );
                                    }
                                    catch ( Throwable e )
                                    {
                                        Logger.e( TAG, e.getMessage(), e );
                                    }
                                }
                            }
                        }

                        // Saved before notifying, so getMetadata() and the reuse checks of the
                        // next broadcast see this track.
                        mLastMetadata = newMetadata;
                        mListener.onMetadataUpdate( newMetadata );
                    }
                }
            }
        };

        /**
         * Last values built from broadcasts. All are null until the first matching broadcast, and
         * the getters hand out these same objects rather than copies.
         */
        private Metadata mLastMetadata;

        private PlayState mLastPlayState;

        private String mLastAction;

        private PlayerInfo mLastPlayerInfo;

        private int mSeekKeyCode = 0;

        /**
         * Registers the receiver before sending the stream-service command, so any broadcast that
         * command triggers is caught. The listener may be null, in which case every broadcast is
         * ignored.
         */
        public RemoteControllerImplBase( Context context, IRemoteControllerListener listener )
        {
            if ( context == null )
                throw new IllegalArgumentException( "context must not be null" );

            mContext = context;
            mListener = listener;

            // Only the actions added here reach the receiver. Most are metachanged actions, so for
            // those players only player info and metadata arrive; only the two playstatechanged
            // actions feed the play state.
            IntentFilter iF = new IntentFilter();
            iF.addAction( "com.android.music.metachanged" );
            iF.addAction( "com.android.music.playstatechanged" );
            iF.addAction( "com.telvitor.dashlinq.player.metachanged" );
            iF.addAction( "com.telvitor.dashlinq.player.playstatechanged" );
            iF.addAction( "com.htc.music.metachanged" );
            iF.addAction( "fm.last.android.metachanged" );
            iF.addAction( "com.sec.android.app.music.metachanged" );
            iF.addAction( "com.nullsoft.winamp.metachanged" );
            iF.addAction( "com.amazon.mp3.metachanged" );
            iF.addAction( "com.miui.player.metachanged" );
            iF.addAction( "com.real.IMP.metachanged" );
            iF.addAction( "com.sonyericsson.music.metachanged" );
            iF.addAction( "com.rdio.android.metachanged" );
            iF.addAction( "com.samsung.sec.android.MusicPlayer.metachanged" );
            iF.addAction( "com.andrew.apollo.metachanged" );
            mContext.registerReceiver( mReceiver, iF );

            StreamServiceConnection.getInstance().sendCommand( "com.telvitor.aalinq.musicservicecommand.broadcaststate" );
        }

        /**
         * Injects the key by starting the shell input keyevent command. Runtime.exec does not wait
         * for the process, so true only means the process started, not that any player handled the
         * key.
         */
        private boolean sendKeyEvent( final int keyCode )
        {
            try
            {
                Runtime.getRuntime().exec( "input keyevent " + keyCode );
            }
            catch ( IOException e )
            {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * Holding a seek key is not supported by this backend, so fastForward, rewind and stopSeek
         * always return false.
         */
        @Override
        public boolean fastForward()
        {
            return false;
        }

        @Override
        public Metadata getMetadata()
        {
            return mLastMetadata;
        }

        @Override
        public PlayState getPlayState()
        {
            return mLastPlayState;
        }

        @Override
        public PlayerInfo getPlayerInfo()
        {
            return mLastPlayerInfo;
        }

        /**
         * Reports the level this backend targets, not the level of the running platform.
         */
        @Override
        public int getVersion()
        {
            return android.os.Build.VERSION_CODES.FROYO;
        }

        @Override
        public boolean next()
        {
            return sendKeyEvent( KeyEvent.KEYCODE_MEDIA_NEXT );
        }

        @Override
        public boolean pause()
        {
            return sendKeyEvent( KeyEvent.KEYCODE_MEDIA_PAUSE );
        }

        @Override
        public boolean play()
        {
            return sendKeyEvent( KeyEvent.KEYCODE_MEDIA_PLAY );
        }

        @Override
        public boolean playPause()
        {
            return sendKeyEvent( KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE );
        }

        @Override
        public boolean previous()
        {
            return sendKeyEvent( KeyEvent.KEYCODE_MEDIA_PREVIOUS );
        }

        /**
         * Unregisters the receiver first, so no more broadcasts arrive, and then clears the
         * listener under a lock. A second call skips unregistering because mReceiver is already
         * null.
         */
        @Override
        public void release()
        {
            if ( mReceiver != null )
                mContext.unregisterReceiver( mReceiver );
            mReceiver = null;
            synchronized ( this )
            {
                mListener = null;
            }
            mContext = null;
        }

        @Override
        public boolean rewind()
        {
            return false;
        }

        @Override
        public boolean seekTo( long position )
        {
            return sendKeyEvent( KeyEvent.KEYCODE_MEDIA_FAST_FORWARD );
        }

        /**
         * No timer runs in this backend. The only effect is a command to the stream service, sent
         * when the last known player is the app's own player; for any other player, or before any
         * broadcast, nothing happens.
         */
        @Override
        public void startPositionUpdate()
        {
            PlayerInfo playerInfo = getPlayerInfo();
            if ( playerInfo != null && playerInfo.playerApp == PlayerInfo.PLAYER_TELVITOR_DASHLINQ )
            {
                StreamServiceConnection.getInstance()
                        .sendCommand( "com.telvitor.aalinq.musicservicecommand.on_duration_updates" );
            }
        }

        /**
         * Counterpart of startPositionUpdate, with the same player check.
         */
        @Override
        public void stopPositionUpdate()
        {
            PlayerInfo playerInfo = getPlayerInfo();
            if ( playerInfo != null && playerInfo.playerApp == PlayerInfo.PLAYER_TELVITOR_DASHLINQ )
            {
                StreamServiceConnection.getInstance()
                        .sendCommand( "com.telvitor.aalinq.musicservicecommand.off_duration_updates" );
            }

        }

        @Override
        public boolean stopSeek()
        {
            return false;
        }
    }

    /**
     * Backend for API 19 and 20 using the platform RemoteController. The RemoteController is built
     * with the external notificationService as its update listener, and
     * getRemoteControllerUpdateListener() exposes this object so those callbacks can be passed on
     * to the methods below.
     */
    @TargetApi(19)
    private static class RemoteControllerImplApi19 implements IRemoteControllerImpl,
            RemoteController.OnClientUpdateListener
    {
        private static final String TAG = RemoteControllerImplApi19.class.getSimpleName();

        private Context mContext;

        private IRemoteControllerListener mListener;

        private RemoteController mRemoteController;

        private Metadata mLastMetadata;

        private PlayState mLastPlayState;

        private int mSeekKeyCode = 0;

        private PlayerInfo mLastPlayerInfo;

        private AudioManager mAudioManager;

        /**
         * Artwork size in pixels requested from the platform through setArtworkConfiguration.
         */
        private static final int BITMAP_WIDTH = 512;

        private static final int BITMAP_HEIGHT = 512;

        /**
         * Period of the position loop in milliseconds. It is also the minimum gap that
         * notifyPlayStateUpdate enforces between a previous notification and a timer tick.
         */
        private static final int POSITION_UPDATE_TIMEOUT = 1000;

        /**
         * Guards startPositionUpdate so that a second call does not post a second, parallel loop.
         */
        private boolean mPositionUpdateStarted = false;

        private Handler mPositionUpdateHandler;

        private Runnable mOnPositionUpdate;

        /**
         * Time of the last play-state notification, real or timer-driven; 0 until the first one,
         * so the first tick is always sent.
         */
        private long mPositionUpdateTime = 0;

        /**
         * Throws if AudioManager refuses the controller. If the reflection step fails, the
         * controller is unregistered again before the exception is rethrown, so a failed
         * constructor leaves nothing registered.
         */
        public RemoteControllerImplApi19( Context context, IRemoteControllerListener listener,
                                          RemoteController.OnClientUpdateListener notificationService )
        {
            if ( context == null )
                throw new IllegalArgumentException( "context must not be null" );
            if ( notificationService == null )
                throw new IllegalArgumentException( "notificationService must be not null for API>=19" );

            Logger.d( TAG, "RemoteControllerImplApi19()" );

            mContext = context;
            mListener = listener;

            mAudioManager = (AudioManager) mContext.getSystemService( Context.AUDIO_SERVICE );
            mRemoteController = new RemoteController( mContext, notificationService );
            if ( !mAudioManager.registerRemoteController( mRemoteController ) )
                throw new RuntimeException( "Failed to register RemoteController" );
            mRemoteController.setArtworkConfiguration( BITMAP_WIDTH, BITMAP_HEIGHT );
            try
            {
                setSynchronizationMode( mRemoteController, RemoteController.POSITION_SYNCHRONIZATION_CHECK );
            }
            catch ( RuntimeException e )
            {
                mAudioManager.unregisterRemoteController( mRemoteController );
                throw e;
            }
        }

        // enables playback position sync through hidden AudioManager API via reflection
        private void setSynchronizationMode( RemoteController remote, int sync )
        {
            if ( ( sync != RemoteController.POSITION_SYNCHRONIZATION_CHECK )
                    && ( sync != RemoteController.POSITION_SYNCHRONIZATION_NONE ) )
            {
                throw new IllegalArgumentException( "Unknown synchronization mode " + sync );
            }

            Class rcdClass;
            try
            {
                rcdClass = Class.forName( "android.media.IRemoteControlDisplay" );
            }
            catch ( ClassNotFoundException e )
            {
                throw new RuntimeException(
                        "Class IRemoteControlDisplay doesn't exist, can't access it with reflection" );
            }

            Method methodWants;
            try
            {
                methodWants = AudioManager.class.getDeclaredMethod( "remoteControlDisplayWantsPlaybackPositionSync",
                        new Class[] { rcdClass, boolean.class } );
                methodWants.setAccessible( true );
            }
            catch ( NoSuchMethodException e )
            {
                throw new RuntimeException(
                        "Method remoteControlDisplayWantsPlaybackPositionSync() doesn't exist, can't access it with reflection" );
            }

            Object rcdObject;
            try
            {
                Field f = RemoteController.class.getDeclaredField( "mRcd" );
                f.setAccessible( true );
                rcdObject = f.get( remote );
            }
            catch ( NoSuchFieldException e )
            {
                throw new RuntimeException( "Field mRcd doesn't exist, can't access it with reflection" );
            }
            catch ( IllegalAccessException e )
            {
                throw new RuntimeException( "Field mRcd can't be accessed - access denied" );
            }
            catch ( IllegalArgumentException e )
            {
                throw new RuntimeException( "Field mRcd can't be accessed - invalid argument" );
            }

            AudioManager audioManager = (AudioManager) mContext.getSystemService( Context.AUDIO_SERVICE );

            try
            {
                methodWants.invoke( audioManager, new Object[] { rcdClass.cast( rcdObject ), true } );
            }
            catch ( IllegalAccessException e )
            {
                throw new RuntimeException(
                        "Method remoteControlDisplayWantsPlaybackPositionSync() invocation failure - access denied" );
            }
            catch ( IllegalArgumentException e )
            {
                throw new RuntimeException(
                        "Method remoteControlDisplayWantsPlaybackPositionSync() invocation failure - invalid arguments" );
            }
            catch ( InvocationTargetException e )
            {
                throw new RuntimeException(
                        "Method remoteControlDisplayWantsPlaybackPositionSync() invocation failure - invalid invocation target" );
            }
        }

        /**
         * Maps RemoteControlClient play-state codes one-to-one to PlayState codes. Any other
         * value, including a code added by a later platform, becomes PLAYSTATE_UNKNOWN.
         */
        private int translateState( int state )
        {
            switch ( state )
            {
                case RemoteControlClient.PLAYSTATE_BUFFERING:
                    return PlayState.PLAYSTATE_BUFFERING;
                case RemoteControlClient.PLAYSTATE_ERROR:
                    return PlayState.PLAYSTATE_ERROR;
                case RemoteControlClient.PLAYSTATE_FAST_FORWARDING:
                    return PlayState.PLAYSTATE_FAST_FORWARDING;
                case RemoteControlClient.PLAYSTATE_PAUSED:
                    return PlayState.PLAYSTATE_PAUSED;
                case RemoteControlClient.PLAYSTATE_PLAYING:
                    return PlayState.PLAYSTATE_PLAYING;
                case RemoteControlClient.PLAYSTATE_REWINDING:
                    return PlayState.PLAYSTATE_REWINDING;
                case RemoteControlClient.PLAYSTATE_SKIPPING_BACKWARDS:
                    return PlayState.PLAYSTATE_SKIPPING_BACKWARDS;
                case RemoteControlClient.PLAYSTATE_SKIPPING_FORWARDS:
                    return PlayState.PLAYSTATE_SKIPPING_FORWARDS;
                case RemoteControlClient.PLAYSTATE_STOPPED:
                    return PlayState.PLAYSTATE_STOPPED;
                default:
                    return PlayState.PLAYSTATE_UNKNOWN;
            }
        }

        /**
         * Sends a full press, down then up. Both events are always sent, because the second call
         * is evaluated before && result; the result is true only if both were accepted.
         */
        private boolean sendKeyEvent( final int keyCode )
        {
            KeyEvent event = new KeyEvent( KeyEvent.ACTION_DOWN, keyCode );
            boolean result = mRemoteController.sendMediaKeyEvent( event );

            event = new KeyEvent( KeyEvent.ACTION_UP, keyCode );
            result = mRemoteController.sendMediaKeyEvent( event ) && result;

            return result;
        }

        /**
         * Sends only the key-down and stores the key, so the player keeps seeking until stopSeek
         * sends the matching key-up. Calling rewind before stopSeek overwrites the stored key, and
         * stopSeek then releases only the later one.
         */
        @Override
        public boolean fastForward()
        {
            boolean result = false;
            synchronized ( this )
            {
                if ( mRemoteController != null )
                {
                    mSeekKeyCode = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
                    KeyEvent event = new KeyEvent( KeyEvent.ACTION_DOWN, mSeekKeyCode );
                    result = mRemoteController.sendMediaKeyEvent( event );
                }
            }
            return result;
        }

        @Override
        public Metadata getMetadata()
        {
            return mLastMetadata;
        }

        /**
         * Each call overwrites the stored state's position with the controller's estimate. This
         * changes the very object already given to listeners, so a PlayState a listener kept
         * changes with it.
         */
        @Override
        public PlayState getPlayState()
        {
            if ( mRemoteController != null && mLastPlayState != null )
            {
                mLastPlayState.position = mRemoteController.getEstimatedMediaPosition();
            }

            return mLastPlayState;
        }

        @Override
        public PlayerInfo getPlayerInfo()
        {
            return mLastPlayerInfo;
        }

        @Override
        public int getVersion()
        {
            return android.os.Build.VERSION_CODES.KITKAT;
        }

        @Override
        public boolean next()
        {
            return sendKeyEvent( KeyEvent.KEYCODE_MEDIA_NEXT );
        }

        /**
         * Rebuilds PlayerInfo from the package that created the current client's PendingIntent,
         * read from a private RemoteController field. If the field is missing or unreadable, or
         * the client has no intent, the listener receives null. The clearing flag is not used.
         */
        @Override
        public void onClientChange( boolean clearing )
        {
            synchronized ( this )
            {
                if ( mListener == null )
                    return;

                // the current client's pending intent is read via reflection
                Field f = null;
                try
                {
                    // mRemoteController is non-null here: release() clears it together with
                    // mListener under this same lock, and the listener check above returns first.
                    f = mRemoteController.getClass().getDeclaredField( "mClientPendingIntentCurrent" );
                }
                catch ( NoSuchFieldException e )
                {
                }

                PendingIntent pi = null;
                if ( f != null )
                {
                    f.setAccessible( true );
                    try
                    {
                        pi = (PendingIntent) f.get( mRemoteController );
                    }
                    catch ( IllegalAccessException e )
                    {
                    }
                }

                PlayerInfo playerInfo = null;
                if ( pi != null )
                {
                    playerInfo = new PlayerInfo();
                    playerInfo.packageName = pi.getCreatorPackage();
                    playerInfo.playerApp = getPlayerApp( pi.getCreatorPackage() );
                }

                Log.d( TAG, "onClientChange packageName: " + ( playerInfo == null ? null : playerInfo.packageName ) );
                mLastPlayerInfo = playerInfo;
                mListener.onPlayerInfoUpdate( playerInfo );
            }
        }

        /**
         * Reads each field with a default, so missing keys give empty strings, zero and a null
         * bitmap. An OutOfMemoryError during the reads replaces the three texts with placeholders,
         * while duration and bitmap keep whatever was read before the error.
         */
        @Override
        public void onClientMetadataUpdate( RemoteController.MetadataEditor metadataEditor )
        {
            synchronized ( this )
            {
                if ( mListener == null )
                    return;

                Metadata newMetadata = new Metadata();
                try
                {
                    newMetadata.album = metadataEditor.getString( MediaMetadataRetriever.METADATA_KEY_ALBUM, "" );
                    newMetadata.artist = metadataEditor.getString( MediaMetadataRetriever.METADATA_KEY_ARTIST, "" );
                    newMetadata.title = metadataEditor.getString( MediaMetadataRetriever.METADATA_KEY_TITLE, "" );
                    newMetadata.duration = metadataEditor.getLong( MediaMetadataRetriever.METADATA_KEY_DURATION, 0 );
                    newMetadata.bitmap = metadataEditor.getBitmap( MediaMetadataEditor.BITMAP_KEY_ARTWORK, null );
                }
                catch ( OutOfMemoryError e )
                {
                    e.printStackTrace();
                    newMetadata.album = "!!Unknown album!!";
                    newMetadata.artist = "!!Unknown artist!!";
                    newMetadata.title = "!!Unknown track!!";
                }
                mLastMetadata = newMetadata;
                Logger.d( TAG, "onClientMetadataUpdate: artist" + newMetadata.artist + " album " + newMetadata.album
                        + " title " + newMetadata.title );
                mListener.onMetadataUpdate( newMetadata );
            }
        }

        /**
         * A null argument marks a timer tick. A tick is skipped if any notification went out
         * within the last POSITION_UPDATE_TIMEOUT ms; otherwise the stored state with a fresh
         * position estimate is sent. A non-null state is always sent. Example: a real update at
         * 5000 ms and a tick at 5800 ms give 800 <= 1000, so the tick is skipped; a tick at 6100
         * ms is sent.
         */
        private void notifyPlayStateUpdate( PlayState newPlayState )
        {
            synchronized ( this )
            {
                if ( mListener == null )
                    return;

                long nowTime = System.currentTimeMillis();

                if ( newPlayState == null && nowTime - mPositionUpdateTime <= POSITION_UPDATE_TIMEOUT )
                    return;

                if ( newPlayState != null )
                    mListener.onPlayStateUpdate( newPlayState );
                else
                {
                    PlayState playState = getPlayState();
                    if ( playState != null )
                        mListener.onPlayStateUpdate( playState );
                }

                // Recorded for real updates too, so a player that reports often suppresses
                // redundant timer ticks.
                mPositionUpdateTime = nowTime;
            }
        }

        @Override
        public void onClientPlaybackStateUpdate( int state )
        {
            onClientPlaybackStateUpdate( state, -1, -1, -1 );
        }

        /**
         * The platform passes -1 for an unknown position, and the one-argument overload does the
         * same, so such updates keep the PlayState default of -1. The state is stored before
         * notifying, so later ticks re-estimate the position on this same object.
         */
        @Override
        public void onClientPlaybackStateUpdate( int state, long stateChangeTimeMs, long currentPosMs, float speed )
        {
            PlayState newPlayState = new PlayState();
            newPlayState.playState = translateState( state );
            if ( currentPosMs != -1 )
                newPlayState.position = currentPosMs;
            mLastPlayState = newPlayState;
            notifyPlayStateUpdate( mLastPlayState );
        }

        /**
         * Transport control flags are ignored.
         */
        @Override
        public void onClientTransportControlUpdate( int transportControlFlags )
        {
        }

        @Override
        public boolean pause()
        {
            // Tries the dedicated pause key first; the || means play/pause is sent only when that
            // press was not accepted.
            return ( sendKeyEvent( KeyEvent.KEYCODE_MEDIA_PAUSE ) || sendKeyEvent( KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ) );
        }

        @Override
        public boolean play()
        {
            // Same fallback as pause(): the play/pause toggle is sent only if the play key press
            // was not accepted.
            return ( sendKeyEvent( KeyEvent.KEYCODE_MEDIA_PLAY ) || sendKeyEvent( KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ) );
        }

        @Override
        public boolean playPause()
        {
            return sendKeyEvent( KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE );
        }

        @Override
        public boolean previous()
        {
            return sendKeyEvent( KeyEvent.KEYCODE_MEDIA_PREVIOUS );
        }

        /**
         * Unregisters from AudioManager outside the lock, then clears the fields under it.
         * stopPositionUpdate runs inside the lock and mPositionUpdateHandler is nulled after it,
         * so a tick that already started cannot post again.
         */
        @Override
        public void release()
        {
            Logger.d( TAG, "release()" );

            mAudioManager.unregisterRemoteController( mRemoteController );

            synchronized ( this )
            {
                mRemoteController = null;
                mListener = null;
                stopPositionUpdate();
                mPositionUpdateHandler = null;
                mContext = null;
                mAudioManager = null;
            }
        }

        @Override
        public boolean rewind()
        {
            boolean result = false;
            synchronized ( this )
            {
                if ( mRemoteController != null )
                {
                    mSeekKeyCode = KeyEvent.KEYCODE_MEDIA_REWIND;
                    KeyEvent event = new KeyEvent( KeyEvent.ACTION_DOWN, mSeekKeyCode );
                    result = mRemoteController.sendMediaKeyEvent( event );
                }
            }
            return result;
        }

        @Override
        public boolean seekTo( long position )
        {
            // Seeks through the platform's own seek call, unlike the key-based fastForward and
            // rewind.
            return mRemoteController.seekTo( position );
        }

        /**
         * Creates the Handler on first use, bound to the Looper of the calling thread, so the
         * first call must come from a thread with a Looper, and every later tick runs there. One
         * update is attempted at once (it may be skipped by the one-second gap), and then the loop
         * is posted.
         */
        @Override
        public void startPositionUpdate()
        {
            synchronized ( this )
            {
                if ( mPositionUpdateStarted )
                    return;

                PlayerInfo playerInfo = getPlayerInfo();
                if ( playerInfo != null && playerInfo.playerApp == PlayerInfo.PLAYER_TELVITOR_DASHLINQ )
                {
                    StreamServiceConnection.getInstance()
                            .sendCommand( "com.telvitor.aalinq.musicservicecommand.on_duration_updates" );
                }

                if ( mPositionUpdateHandler == null )
                {
                    mPositionUpdateHandler = new Handler();
                    mOnPositionUpdate = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            notifyPlayStateUpdate( null );
                            synchronized ( RemoteControllerImplApi19.this )
                            {
                                // The Runnable re-posts itself every second for as long as the
                                // handler field is set; release() nulls it, which ends the loop.
                                if ( mPositionUpdateHandler != null )
                                    mPositionUpdateHandler.postDelayed( mOnPositionUpdate, POSITION_UPDATE_TIMEOUT );
                            }
                        }
                    };
                }
                mPositionUpdateStarted = true;
                notifyPlayStateUpdate( null );
                mPositionUpdateHandler.postDelayed( mOnPositionUpdate, POSITION_UPDATE_TIMEOUT );
            }
        }

        /**
         * The stop command goes out whenever the current player is the app's own, even if no loop
         * was started. removeCallbacks cancels the pending tick but keeps the Handler and
         * Runnable, so a later start reuses them.
         */
        @Override
        public void stopPositionUpdate()
        {
            synchronized ( this )
            {
                PlayerInfo playerInfo = getPlayerInfo();
                if ( playerInfo != null && playerInfo.playerApp == PlayerInfo.PLAYER_TELVITOR_DASHLINQ )
                {
                    StreamServiceConnection.getInstance()
                            .sendCommand( "com.telvitor.aalinq.musicservicecommand.off_duration_updates" );
                }

                if ( mPositionUpdateHandler == null )
                    return;

                mPositionUpdateStarted = false;
                mPositionUpdateHandler.removeCallbacks( mOnPositionUpdate );
            }
        }

        /**
         * Does nothing unless fastForward or rewind stored a key. It sends that key's up event and
         * clears it, so a second stopSeek returns false.
         */
        @Override
        public boolean stopSeek()
        {
            boolean result = false;
            synchronized ( this )
            {
                if ( mRemoteController != null && mSeekKeyCode != 0 )
                {
                    KeyEvent event = new KeyEvent( KeyEvent.ACTION_UP, mSeekKeyCode );
                    result = mRemoteController.sendMediaKeyEvent( event );
                    mSeekKeyCode = 0;
                }
            }
            return result;
        }
    }

    /**
     * Backend for API 21 and later. It follows the first controller in the active-session list
     * reported for the notification listener component and registers itself as that controller's
     * callback. It caches no track or state; the getters build fresh objects from the controller
     * on each call.
     */
    @TargetApi(21)
    private static class RemoteControllerImplApi21 extends MediaController.Callback implements IRemoteControllerImpl,
            MediaSessionManager.OnActiveSessionsChangedListener
    {
        private static final String TAG = RemoteControllerImplApi21.class.getSimpleName();

        private static final int POSITION_UPDATE_TIMEOUT = 1000;

        // shared forwarding listener used below API 23
        private static class OnActiveSessionsChangedListener implements
                MediaSessionManager.OnActiveSessionsChangedListener
        {
            private static OnActiveSessionsChangedListener sOnActiveSessionsChangedListener;

            public static OnActiveSessionsChangedListener getInstance()
            {
                if ( sOnActiveSessionsChangedListener == null )
                    sOnActiveSessionsChangedListener = new OnActiveSessionsChangedListener();

                return sOnActiveSessionsChangedListener;
            }

            private MediaSessionManager.OnActiveSessionsChangedListener mListener;

            /**
             * Forwards under this object's lock, so removeListener cannot swap the target
             * mid-call; with no target attached the event is dropped.
             */
            @Override
            public void onActiveSessionsChanged( List<MediaController> controllers )
            {
                synchronized ( this )
                {
                    if ( mListener != null )
                    {
                        mListener.onActiveSessionsChanged( controllers );
                    }
                }
            }

            public void removeListener()
            {
                synchronized ( this )
                {
                    mListener = null;
                }
            }

            public void setListener( MediaSessionManager.OnActiveSessionsChangedListener listener )
            {
                synchronized ( this )
                {
                    mListener = listener;
                }
            }
        }

        private MediaSessionManager mMediaSessionManager;

        private Context mContext;

        private IRemoteControllerListener mListener;

        private ComponentName mNotificationService;

        private MediaController mMediaController;

        private int mSeekKeyCode = 0;

        private Handler mPositionUpdateHandler;

        private Runnable mOnPositionUpdate;

        private boolean mPositionUpdateStarted = false;

        private long mPositionUpdateTime = 0;

        /**
         * Starts listening for session changes before reading the current list, so a change
         * between the two steps is not missed. If sessions already exist, the first is adopted and
         * its state sent at once; with none, nothing is sent until a session appears.
         */
        public RemoteControllerImplApi21( Context context, IRemoteControllerListener listener,
                                          ComponentName notificationService )
        {
            if ( context == null )
                throw new IllegalArgumentException( "context must not be null" );
            if ( notificationService == null )
                throw new IllegalArgumentException( "notificationService must be not null for API>=21" );

            mContext = context;
            mListener = listener;
            mNotificationService = notificationService;

            mMediaSessionManager = (MediaSessionManager) mContext.getSystemService( Context.MEDIA_SESSION_SERVICE );
            registerActiveSessionListener();
            // getActiveSessions throws a SecurityException when the component is not an enabled
            // notification listener, so in that case the constructor fails.
            List<MediaController> controllers = mMediaSessionManager.getActiveSessions( mNotificationService );
            if ( controllers != null && controllers.size() > 0 )
            {
                for ( int i = 0; i < controllers.size(); i++ )
                {
                    Logger.d( TAG, "MediaController_ " + i + ": " + controllers.get( i ).getPackageName() );
                }

                // Index 0 is treated as the current player; the order of the list comes from the
                // platform.
                setMediaController( controllers.get( 0 ) );
                sendCurrentData();
            }
        }

        /**
         * Returns null for null input. Keys missing from the MediaMetadata give null strings, zero
         * duration and a null bitmap, replacing the Metadata defaults. An OutOfMemoryError swaps
         * in placeholder texts while keeping earlier reads.
         */
        private Metadata createMetadata( MediaMetadata mediaMetadata )
        {
            Metadata newMetadata = null;
            if ( mediaMetadata != null )
            {
                newMetadata = new Metadata();
                try
                {
                    newMetadata.album = mediaMetadata.getString( MediaMetadata.METADATA_KEY_ALBUM );
                    newMetadata.artist = mediaMetadata.getString( MediaMetadata.METADATA_KEY_ARTIST );
                    newMetadata.title = mediaMetadata.getString( MediaMetadata.METADATA_KEY_TITLE );
                    newMetadata.duration = mediaMetadata.getLong( MediaMetadata.METADATA_KEY_DURATION );
                    newMetadata.bitmap = mediaMetadata.getBitmap( MediaMetadata.METADATA_KEY_ALBUM_ART );
                }
                catch ( OutOfMemoryError e )
                {
                    e.printStackTrace();
                    newMetadata.album = "!!Unknown album!!";
                    newMetadata.artist = "!!Unknown artist!!";
                    newMetadata.title = "!!Unknown track!!";
                }
            }
            return newMetadata;
        }

        /**
         * Returns null for null input. The position is the session's last reported value and is
         * not advanced by the time elapsed since that report.
         */
        private PlayState createPlayState( PlaybackState playbackState )
        {
            PlayState newPlayState = null;
            if ( playbackState != null )
            {
                newPlayState = new PlayState();
                newPlayState.playState = translateState( playbackState.getState() );
                newPlayState.position = playbackState.getPosition();
            }
            return newPlayState;
        }

        /**
         * Only a session whose audio usage is USAGE_MEDIA counts as a player. Any other usage
         * gives null, the same as having no controller, so listeners see no player.
         */
        private PlayerInfo createPlayerInfo( MediaController controller )
        {
            PlayerInfo newPlayerInfo = null;
            if ( controller != null )
            {
                MediaController.PlaybackInfo playbackInfo = controller.getPlaybackInfo();
                int usage = playbackInfo.getAudioAttributes().getUsage();
                if ( usage == AudioAttributes.USAGE_MEDIA )
                {
                    newPlayerInfo = new PlayerInfo();
                    newPlayerInfo.packageName = controller.getPackageName();
                    newPlayerInfo.launchIntent = controller.getSessionActivity();
                    newPlayerInfo.playerApp = getPlayerApp( newPlayerInfo.packageName );
                }
                else
                {
                    Logger.d( TAG, "controller " + controller.getPackageName() + " has not MEDIA usage: "
                            + usage );
                }
            }
            return newPlayerInfo;
        }

        /**
         * Same throttling as the API 19 backend: a null state is a timer tick, sent only if
         * nothing went out in the last second, and then built from the controller's current
         * PlaybackState; a real state is always sent and resets the clock.
         */
        private void notifyPlayStateUpdate( PlaybackState playbackState )
        {
            synchronized ( this )
            {
                if ( mListener == null )
                    return;

                long nowTime = System.currentTimeMillis();

                if ( playbackState == null && nowTime - mPositionUpdateTime <= POSITION_UPDATE_TIMEOUT )
                    return;

                if ( playbackState != null )
                    mListener.onPlayStateUpdate( createPlayState( playbackState ) );
                else
                {
                    PlayState playState = getPlayState();
                    if ( playState != null )
                        mListener.onPlayStateUpdate( playState );
                }

                mPositionUpdateTime = nowTime;
            }
        }

        /**
         * From M this object registers itself directly with the manager; below M it registers the
         * shared forwarder and makes itself the forwarder's target.
         */
        private void registerActiveSessionListener()
        {
            if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M )
            {
                mMediaSessionManager.addOnActiveSessionsChangedListener( this, mNotificationService );
            }
            else
            {
                OnActiveSessionsChangedListener listener = OnActiveSessionsChangedListener.getInstance();
                listener.setListener( this );
                mMediaSessionManager.addOnActiveSessionsChangedListener( listener, mNotificationService );
            }
        }

        /**
         * Pushes player, state and metadata, in that order. Player info is sent even when null, so
         * the listener learns that the player is gone; null state and null metadata are skipped.
         */
        private void sendCurrentData()
        {
            synchronized ( this )
            {
                if ( mListener == null )
                    return;

                PlayerInfo playerInfo = getPlayerInfo();
                mListener.onPlayerInfoUpdate( playerInfo );

                PlayState playState = getPlayState();
                if ( playState != null )
                    mListener.onPlayStateUpdate( playState );

                Metadata metadata = getMetadata();
                if ( metadata != null )
                    mListener.onMetadataUpdate( metadata );
            }
        }

        /**
         * Dispatches a down then an up to the followed session. Both are always sent when a
         * controller exists; the result is false when there is no controller or either dispatch is
         * rejected.
         */
        private boolean sendKeyEvent( final int keyCode )
        {
            boolean result = false;
            synchronized ( this )
            {
                if ( mMediaController != null )
                {
                    KeyEvent event = new KeyEvent( KeyEvent.ACTION_DOWN, keyCode );
                    result = mMediaController.dispatchMediaButtonEvent( event );

                    event = new KeyEvent( KeyEvent.ACTION_UP, keyCode );
                    result = mMediaController.dispatchMediaButtonEvent( event ) && result;
                }
            }
            return result;
        }

        /**
         * Moves the callback registration from the old controller to the new one, so
         * onMetadataChanged and onPlaybackStateChanged only ever come from the followed session. A
         * null controller just detaches.
         */
        private void setMediaController( MediaController controller )
        {
            synchronized ( this )
            {
                if ( mMediaController != null )
                    mMediaController.unregisterCallback( this );
                mMediaController = controller;
                if ( mMediaController != null )
                    mMediaController.registerCallback( this );
            }
        }

        /**
         * Maps PlaybackState codes; other values, such as STATE_NONE or STATE_CONNECTING, become
         * PLAYSTATE_UNKNOWN.
         */
        private int translateState( int state )
        {
            switch ( state )
            {
                case PlaybackState.STATE_BUFFERING:
                    return PlayState.PLAYSTATE_BUFFERING;
                case PlaybackState.STATE_ERROR:
                    return PlayState.PLAYSTATE_ERROR;
                case PlaybackState.STATE_FAST_FORWARDING:
                    return PlayState.PLAYSTATE_FAST_FORWARDING;
                case PlaybackState.STATE_PAUSED:
                    return PlayState.PLAYSTATE_PAUSED;
                case PlaybackState.STATE_PLAYING:
                    return PlayState.PLAYSTATE_PLAYING;
                case PlaybackState.STATE_REWINDING:
                    return PlayState.PLAYSTATE_REWINDING;
                case PlaybackState.STATE_SKIPPING_TO_NEXT:
                    return PlayState.PLAYSTATE_SKIPPING_FORWARDS;
                case PlaybackState.STATE_STOPPED:
                    return PlayState.PLAYSTATE_STOPPED;
                case PlaybackState.STATE_SKIPPING_TO_PREVIOUS:
                    return PlayState.PLAYSTATE_SKIPPING_BACKWARDS;
                default:
                    return PlayState.PLAYSTATE_UNKNOWN;
            }
        }

        /**
         * Below M only the forwarder's target is cleared; the forwarder itself stays registered
         * with the manager.
         */
        private void unregisterActiveSessionListener()
        {
            if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M )
            {
                mMediaSessionManager.removeOnActiveSessionsChangedListener( this );
            }
            else
            {
                OnActiveSessionsChangedListener listener = OnActiveSessionsChangedListener.getInstance();
                listener.removeListener();
            }
        }

        @Override
        public boolean fastForward()
        {
            boolean result = false;
            synchronized ( this )
            {
                if ( mMediaController != null )
                {
                    mSeekKeyCode = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
                    KeyEvent event = new KeyEvent( KeyEvent.ACTION_DOWN, mSeekKeyCode );
                    result = mMediaController.dispatchMediaButtonEvent( event );
                }
            }
            return result;
        }

        @Override
        public Metadata getMetadata()
        {
            // Builds a new object from the controller on each call; null when there is no
            // controller or it has no metadata.
            synchronized ( this )
            {
                return mMediaController != null ? createMetadata( mMediaController.getMetadata() ) : null;
            }
        }

        @Override
        public PlayState getPlayState()
        {
            synchronized ( this )
            {
                // Null when there is no controller or the controller reports no PlaybackState.
                return mMediaController != null ? createPlayState( mMediaController.getPlaybackState() ) : null;
            }
        }

        @Override
        public PlayerInfo getPlayerInfo()
        {
            // Can be null even while a controller is followed, when that session's usage is not
            // media.
            return mMediaController != null ? createPlayerInfo( mMediaController ) : null;
        }

        @Override
        public int getVersion()
        {
            return android.os.Build.VERSION_CODES.LOLLIPOP;
        }

        @Override
        public boolean next()
        {
            return sendKeyEvent( KeyEvent.KEYCODE_MEDIA_NEXT );
        }

        /**
         * Follows the first active session, or none when the list is empty, and then resends
         * everything. The resend happens on every change, even when the first session stays the
         * same.
         */
        @Override
        public void onActiveSessionsChanged( List<MediaController> controllers )
        {
            if ( controllers != null && controllers.size() > 0 )
            {
                for ( int i = 0; i < controllers.size(); i++ )
                {
                    Logger.d( TAG, "MediaController " + i + ": " + controllers.get( i ).getPackageName() );
                }

                setMediaController( controllers.get( 0 ) );
            }
            else
            {
                setMediaController( null );
            }
            sendCurrentData();
        }

        @Override
        public void onMetadataChanged( MediaMetadata metadata )
        {
            synchronized ( this )
            {
                // A null MediaMetadata reaches the listener as null metadata, because
                // createMetadata returns null for it.
                if ( mListener != null )
                    mListener.onMetadataUpdate( createMetadata( metadata ) );
            }
        }

        @Override
        public void onPlaybackStateChanged( PlaybackState state )
        {
            // Real state changes bypass the one-second gap but reset it, which delays the next
            // timer tick.
            notifyPlayStateUpdate( state );
        }

        @Override
        public boolean pause()
        {
            // Sends the play/pause toggle only if the dedicated pause key press was not accepted.
            return ( sendKeyEvent( KeyEvent.KEYCODE_MEDIA_PAUSE ) || sendKeyEvent( KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ) );
        }

        @Override
        public boolean play()
        {
            // Sends the play/pause toggle only if the dedicated play key press was not accepted.
            return ( sendKeyEvent( KeyEvent.KEYCODE_MEDIA_PLAY ) || sendKeyEvent( KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ) );
        }

        @Override
        public boolean playPause()
        {
            return sendKeyEvent( KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE );
        }

        @Override
        public boolean previous()
        {
            return sendKeyEvent( KeyEvent.KEYCODE_MEDIA_PREVIOUS );
        }

        /**
         * Clears the listener first, then detaches from session changes and from the controller,
         * and stops the loop, all under the lock, so a concurrent callback either finishes before
         * release or sees a null listener.
         */
        @Override
        public void release()
        {
            Logger.d( TAG, "release()" );

            synchronized ( this )
            {
                mListener = null;
                unregisterActiveSessionListener();
                if ( mMediaController != null )
                    mMediaController.unregisterCallback( this );
                mMediaController = null;
                stopPositionUpdate();
                mPositionUpdateHandler = null;
                mContext = null;
                mNotificationService = null;
                mMediaSessionManager = null;
            }
        }

        @Override
        public boolean rewind()
        {
            boolean result = false;
            synchronized ( this )
            {
                if ( mMediaController != null )
                {
                    mSeekKeyCode = KeyEvent.KEYCODE_MEDIA_REWIND;
                    KeyEvent event = new KeyEvent( KeyEvent.ACTION_DOWN, mSeekKeyCode );
                    result = mMediaController.dispatchMediaButtonEvent( event );
                }
            }
            return result;
        }

        /**
         * Always returns true, even with no controller; the seek goes through transport controls,
         * not key events.
         */
        @Override
        public boolean seekTo( long position )
        {
            synchronized ( this )
            {
                if ( mMediaController != null )
                    mMediaController.getTransportControls().seekTo( position );
            }
            return true;
        }

        /**
         * Same loop as the API 19 backend, but each tick reads a fresh PlaybackState from the
         * controller.
         */
        @Override
        public void startPositionUpdate()
        {
            synchronized ( this )
            {
                if ( mPositionUpdateStarted )
                    return;

                PlayerInfo playerInfo = getPlayerInfo();
                if ( playerInfo != null && playerInfo.playerApp == PlayerInfo.PLAYER_TELVITOR_DASHLINQ )
                {
                    StreamServiceConnection.getInstance()
                            .sendCommand( "com.telvitor.aalinq.musicservicecommand.on_duration_updates" );
                }

                if ( mPositionUpdateHandler == null )
                {
                    mPositionUpdateHandler = new Handler();
                    mOnPositionUpdate = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            notifyPlayStateUpdate( null );
                            synchronized ( RemoteControllerImplApi21.this )
                            {
                                if ( mPositionUpdateHandler != null )
                                    mPositionUpdateHandler.postDelayed( mOnPositionUpdate, POSITION_UPDATE_TIMEOUT );
                            }
                        }
                    };
                }
                mPositionUpdateStarted = true;
                notifyPlayStateUpdate( null );
                mPositionUpdateHandler.postDelayed( mOnPositionUpdate, POSITION_UPDATE_TIMEOUT );
            }
        }

        /**
         * Sends the stop command when the current player is the app's own, then cancels the
         * pending tick while keeping the Handler for reuse.
         */
        @Override
        public void stopPositionUpdate()
        {
            synchronized ( this )
            {
                PlayerInfo playerInfo = getPlayerInfo();
                if ( playerInfo != null && playerInfo.playerApp == PlayerInfo.PLAYER_TELVITOR_DASHLINQ )
                {
                    StreamServiceConnection.getInstance()
                            .sendCommand( "com.telvitor.aalinq.musicservicecommand.off_duration_updates" );
                }

                if ( mPositionUpdateHandler == null )
                    return;

                mPositionUpdateStarted = false;
                mPositionUpdateHandler.removeCallbacks( mOnPositionUpdate );
            }
        }

        /**
         * Releases the key stored by fastForward or rewind and clears it; false when none is
         * stored or there is no controller.
         */
        @Override
        public boolean stopSeek()
        {
            boolean result = false;
            synchronized ( this )
            {
                if ( mMediaController != null && mSeekKeyCode != 0 )
                {
                    KeyEvent event = new KeyEvent( KeyEvent.ACTION_UP, mSeekKeyCode );
                    result = mMediaController.dispatchMediaButtonEvent( event );
                    mSeekKeyCode = 0;
                }
            }
            return result;
        }
    }

    /**
     * Operations every backend provides, which the outer class forwards to. Boolean results mean
     * the command was sent or accepted, not that the player acted on it.
     */
    private static interface IRemoteControllerImpl
    {
        public boolean fastForward();

        public Metadata getMetadata();

        public PlayState getPlayState();

        public PlayerInfo getPlayerInfo();

        public int getVersion();

        public boolean next();

        public boolean pause();

        public boolean play();

        public boolean playPause();

        public boolean previous();

        public void release();

        public boolean rewind();

        public boolean seekTo( long position );

        public void startPositionUpdate();

        public void stopPositionUpdate();

        public boolean stopSeek();
    }

    /**
     * Classifies by substring match in a fixed order, and the first match wins, so a package with
     * extra text around a known id, such as a suffix after it, still maps to that player. Null or
     * empty gives PLAYER_UKNOWN.
     */
    public static int getPlayerApp( String packageName )
    {
        if ( ( packageName == null ) || ( packageName.isEmpty() ) )
            return PlayerInfo.PLAYER_UKNOWN;

        if ( packageName.contains( "com.google.android.music" ) )
            return PlayerInfo.PLAYER_GOOGLE_MUSIC;

        if ( packageName.contains( "com.telvitor.dashlinq" ) )
            return PlayerInfo.PLAYER_TELVITOR_DASHLINQ;

        if ( packageName.contains( "com.maxmpz.audioplayer" ) )
            return PlayerInfo.PLAYER_POWERAMP;
        return PlayerInfo.PLAYER_UKNOWN;
    }

    /**
     * Infers the sender of a broadcast: the app's own player from its action prefix, then one
     * player from the presence of a currentContainerExtId extra, and otherwise whatever the
     * com.maxmpz.audioplayer.source extra holds, which is null when that extra is absent.
     */
    private static String getPackageByIntent( Intent intent )
    {
        String action = intent.getAction();
        if ( action == null )
            return null;

        return ( action.contains( "com.telvitor.dashlinq.player" ) ) ? "com.telvitor.dashlinq" :
                // Google Music
                ( intent.getStringExtra( "currentContainerExtId" ) != null ) ? "com.google.android.music" :
                        // Poweramp
                        intent.getStringExtra( "com.maxmpz.audioplayer.source" );
    }

    /**
     * Set by exactly one constructor; null after release().
     */
    private IRemoteControllerImpl mImpl;

    /**
     * Works on API 8 and up. It is the only constructor below API 19, but nothing stops it being
     * used on newer levels, where it still relies on broadcasts.
     */
    public RemoteControllerCompat( Context context, IRemoteControllerListener listener )
    {
        if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO )
            throw new RuntimeException( "This constructor must be used only for API>=8. Are you serious? o_O" );
        mImpl = new RemoteControllerImplBase( context, listener );
    }

    /**
     * Throws outside API 19 and 20. The RemoteController is created with notificationService as
     * its update listener.
     */
    @TargetApi(android.os.Build.VERSION_CODES.KITKAT)
    public RemoteControllerCompat( Context context, IRemoteControllerListener listener,
                                   RemoteController.OnClientUpdateListener notificationService )
    {
        if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT ||
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP )
            throw new RuntimeException( "This constructor must be used only for 19<=API<21" );
        mImpl = new RemoteControllerImplApi19( context, listener, notificationService );
    }

    /**
     * Throws below API 21. notificationService names the notification listener component whose
     * active sessions are followed.
     */
    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    public RemoteControllerCompat( Context context, IRemoteControllerListener listener,
                                   ComponentName notificationService )
    {
        if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP )
            throw new RuntimeException( "This constructor must be used only for API>=21" );
        mImpl = new RemoteControllerImplApi21( context, listener, notificationService );
    }

    public boolean fastForward()
    {
        return mImpl.fastForward();
    }

    public Metadata getMetadata()
    {
        return mImpl.getMetadata();
    }

    public PlayState getPlayState()
    {
        return mImpl.getPlayState();
    }

    /**
     * Returns the API 19 backend as the target for RemoteController callbacks, or null for any
     * other backend.
     */
    @TargetApi(android.os.Build.VERSION_CODES.KITKAT)
    public RemoteController.OnClientUpdateListener getRemoteControllerUpdateListener()
    {
        return ( mImpl instanceof RemoteControllerImplApi19 ) ? (RemoteControllerImplApi19) mImpl : null;
    }

    public int getVersion()
    {
        return mImpl.getVersion();
    }

    public boolean next()
    {
        return mImpl.next();
    }

    public boolean pause()
    {
        return mImpl.pause();
    }

    public boolean play()
    {
        return mImpl.play();
    }

    public boolean playPause()
    {
        return mImpl.playPause();
    }

    public boolean previous()
    {
        return mImpl.previous();
    }

    /**
     * Releases the backend and drops it; any later call on this object throws a
     * NullPointerException.
     */
    public void release()
    {
        mImpl.release();
        mImpl = null;
    }

    public boolean rewind()
    {
        return mImpl.rewind();
    }

    public boolean seekTo( long position )
    {
        return mImpl.seekTo( position );
    }

    public void startPositionUpdate()
    {
        mImpl.startPositionUpdate();
    }

    public void stopPositionUpdate()
    {
        mImpl.stopPositionUpdate();
    }

    public boolean stopSeek()
    {
        return mImpl.stopSeek();
    }
}
