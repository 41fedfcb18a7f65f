/*
 * Turns a queue of idioms into speech by having SynthesizeHelper write audio files and handing
 * each finished file to the stream service as a Track. initialize must succeed, after
 * TextToSpeechManager's engine is ready, before speak does anything. During a run, onFileReady
 * plays a file at once when the player is idle or playing silence and queues it otherwise, and
 * each end of playback takes the next queued file. The run ends, through a main-thread callback,
 * once synthesis has finished, the queue is empty and no track is active. cancel stops synthesis
 * and drops the queue and the end listener.
 */
package com.telvitor.dashlinq.tts;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import com.telvitor.aalinq.service.IRouteManager;
import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.uiplugin.messages.entity.Idiom;
import com.telvitor.utils.FileUtils;
import com.telvitor.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class TtsHelper {

    public interface OnSpeechEndListener {
        void onSpeechEnd();
    }

    private static final String TAG = "TtsHelper";

    private static final String TTS_DIR = "tts";
    private static final String CACHE_DIR = "cache";
    private static final String DUMMY_SOUND_FILENAME = "tts_dummy_sound_0_6s.wav";

    /**
     * mInitialized is set once by initialize. mFinished marks that synthesis has delivered all
     * files. mCanceled makes the remaining callbacks of the current run return early until the
     * next speak clears it.
     */
    private AtomicBoolean mInitialized = new AtomicBoolean(false);
    private AtomicBoolean mFinished = new AtomicBoolean(false);
    private AtomicBoolean mCanceled = new AtomicBoolean(false);
    /**
     * Set when a track is handed to the player and cleared when the player reports it finished.
     */
    private AtomicBoolean mTrackActive = new AtomicBoolean(false);

    private SynthesizeHelper mSynthesizeHelper;
    private StreamCache mStreamCache;

    /**
     * Paths waiting to play, in arrival order; replaced in initialize and cleared at each speak
     * and cancel.
     */
    private Queue<String> mFiles;
    private File mDirectory;
    private File mCacheDirectory;

    private OnSpeechEndListener mFinishListener;

    /**
     * Chosen per speak call: true writes and plays files from the cache subdirectory, false from
     * the tts directory itself.
     */
    private boolean mCache;

    private SynthesizeHelper.ProgressListener mProgressListener = new SynthesizeHelper.ProgressListener() {
        @Override
        public void onFileReady(String path) {
            Logger.d(TAG, "onFileReady(): " + path);

            if (mCanceled.get()) {
                return;
            }

            // Player state and queue are checked under the helper's lock, the same one the
            // end-of-track handler, speak and cancel hold, so a file's arrival and a track's end
            // are handled one at a time.
            synchronized (TtsHelper.this) {
                if (mStreamCache.isPlaying()) {

                    String trackPath = mStreamCache.getPath();
                    // Track reports silence as having the largest possible duration, so a new file
                    // replaces it instead of waiting behind it.
                    if (!TextUtils.isEmpty(trackPath) && trackPath.contains(Track.SILENCE)) {
                        if (path != null) {
                            Logger.d(TAG, "Player is playing silence, playing file");
                            setTrack(path);
                        }
                    } else {
                        Logger.d(TAG, "Player is playing, add file to queue");
                        // The queue does not accept null elements
                        if (path != null) {
                            mFiles.add(path);
                        }
                    }
                } else {
                    if (path != null) {
                        Logger.d(TAG, "Player is not playing, playing file");
                        setTrack(path);
                    }
                }
            }
        }

        @Override
        public void onFinish() {

            Logger.d(TAG, "Synthesizing all idioms finished");

            if (mCanceled.get()) {
                return;
            }

            synchronized (TtsHelper.this) {
                mFinished.set(true);
                // The last file may already have finished playing, so nothing else would end the run.
                if (mFiles.isEmpty() && !mTrackActive.get()) {
                    Logger.d(TAG, "No tracks to play. Notify finish.");
                    finish();
                }
            }
        }
    };

    /**
     * Runs when the player reports the current track done. The active flag is cleared before the
     * cancel check, so it is correct for the next run as well.
     */
    private StreamCache.StateListener mStreamStateListener = new StreamCache.StateListener() {
        @Override
        public void onFinished() {

            Logger.d(TAG, "StreamCache finished.");
            mTrackActive.set(false);

            if (mCanceled.get()) {
                return;
            }

            synchronized (TtsHelper.this) {
                // An empty queue with synthesis still running leaves the next file for onFileReady
                // to start.
                if (mFiles.isEmpty()) {
                    Logger.d(TAG, "Files queue is empty");
                    if (mFinished.get()) {
                        Logger.d(TAG, "No tracks to play. Notify finish.");
                        finish();
                    } else {
                        Logger.d(TAG, "Wait for a tracks to synthesize");
                    }
                } else {
                    Logger.d(TAG, "Set new track: " + mFiles.peek());
                    setTrack(mFiles.remove());
                }
            }
        }
    };

    /**
     * Any failure reaching the stream service counts as not Bluetooth.
     */
    private static boolean isBluetoothRoute() {
        boolean isBluetoothRoute = false;
        try {
            isBluetoothRoute = StreamServiceConnection.getService().getRouteManager().getCurrentRoute() == IRouteManager.ROUTE.ROUTE_BLUETOOTH;
        } catch (IStreamService.StreamServiceException e) {
            // ignore
        }
        return isBluetoothRoute;
    }

    private synchronized void cancelSpeaking() {
        try {
            StreamServiceConnection.getService().onUIEvent(
                    IStreamService.UI_EVENT.UI_EVENT_TTS_CANCEL, App.get(), null);
        } catch (IStreamService.StreamServiceException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns tts/cache under the app's files directory, creating it when missing, or null when
     * either folder cannot be created.
     */
    private static File getCacheDirectory() {
        try {
            File ttsDir = getTtsDirectory();
            if (null == ttsDir) {
                return null;
            }
            File cacheDir = new File(ttsDir, CACHE_DIR);
            return FileUtils.createFolderIfNotExists(cacheDir);
        } catch (FileNotFoundException e) {
            Logger.e(TAG, e.getMessage());
        }
        return null;
    }

    private File getCurrentDirectory() {
        return mCache ? mCacheDirectory : mDirectory;
    }

    private static File getTtsDirectory() {
        try {
            File ttsDir = new File(App.get().getFilesDir(), TTS_DIR);
            return FileUtils.createFolderIfNotExists(ttsDir);
        } catch (FileNotFoundException e) {
            Logger.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * The listener is read on the main thread under the lock, so a cancel between posting and
     * running, which nulls it, suppresses the call.
     */
    private void finish() {
        Logger.d(TAG, "finish()");

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (TtsHelper.this) {
                    if (mFinishListener != null) {
                        mFinishListener.onSpeechEnd();
                    }

                }
            }
        });
    }

    private void setTrack(String trackFile) {
        setTrack(getCurrentDirectory(), trackFile);
    }

    /**
     * The active flag is raised before the service is asked to play, so an end or finish check
     * running meanwhile sees a track in progress.
     */
    private void setTrack(File directory, String trackFile) {
        try {
            Track track = new Track(directory.getAbsolutePath(), trackFile);
            mTrackActive.set(true);
            StreamServiceConnection.getService().onUIEvent(IStreamService.UI_EVENT.UI_EVENT_TTS_SET_TRACK, track, null);
        } catch (IStreamService.StreamServiceException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the plain files directly inside the tts directory on a new thread and returns at
     * once. The cache subdirectory and its files, including the dummy sound, are kept.
     */
    public static void clearTempFiles() {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (Logger.DEBUG) {
                            Logger.d(TAG, "Clear tts directory");
                        }
                        File ttsDir = getTtsDirectory();
                        if (ttsDir != null && ttsDir.isDirectory()) {
                            File[] files = ttsDir.listFiles();
                            for (File file : files) {
                                if (!file.isDirectory()) {
                                    file.delete();
                                }
                            }
                        }
                    }
                }
        ).start();
    }

    /**
     * Does nothing before initialize or when this run is already canceled. The run is marked
     * canceled first so callbacks still arriving return early. Then synthesis stops, the queue
     * empties and the end listener is dropped, and last the service is told to cancel playback.
     */
    public synchronized void cancel() {
        if (mCanceled.get() || !mInitialized.get()) {
            return;
        }

        Logger.d(TAG, "cancel()");

        mCanceled.set(true);

        mSynthesizeHelper.cancel();

        mFiles.clear();

        mFinishListener = null;
        cancelSpeaking();
    }

    /**
     * After a success, repeated calls return at once. If an exception is thrown, the flag stays
     * false and a later call starts over. The dummy sound is copied into the cache directory only
     * when absent; a copy failure is only logged, and speak then skips the sound.
     */
    public synchronized void initialize() {

        if (mInitialized.get()) {
            return;
        }

        mFiles = new ConcurrentLinkedQueue<>();

        TextToSpeechWrapper tts = TextToSpeechManager.getInstance().getTextToSpeech();
        if (tts == null) {
            throw new IllegalStateException("TextToSpeech object is null");
        }

        mSynthesizeHelper = new SynthesizeHelper(tts);
        mStreamCache = new StreamCache(mStreamStateListener);

        mDirectory = getTtsDirectory();
        if (mDirectory == null) {
            throw new IllegalStateException("Can't create tts directory");
        }

        mCacheDirectory = getCacheDirectory();
        if (mCacheDirectory == null) {
            throw new IllegalStateException("Can't create cache directory");
        }

        try {
            File dummySoundFile = new File(mCacheDirectory, DUMMY_SOUND_FILENAME);
            if (!dummySoundFile.exists()) {
                FileUtils.copyFileFromAssets(App.get(), R.raw.tts_dummy_sound_0_6s, dummySoundFile);
            }
        } catch (IOException e) {
            Logger.e(TAG, e.getMessage());
        }

        mInitialized.set(true);
    }

    public synchronized void shutdown() {
        // Nothing
    }

    public synchronized void speak(Queue<Idiom> idioms, OnSpeechEndListener finishListener) {
        speak(idioms, false, finishListener);
    }

    /**
     * Returns silently before initialize. Before synthesis starts it resets the cancel and
     * finished flags, picks the directory and drops files left from an earlier run.
     */
    public synchronized void speak(Queue<Idiom> idioms, boolean cache, OnSpeechEndListener finishListener) {

        if (!mInitialized.get()) {
            return;
        }

        Logger.d(TAG, "speak: " + idioms.size());

        mCanceled.set(false);
        mFinished.set(false);
        mCache = cache;

        mFiles.clear();

        mFinishListener = finishListener;

        // On a Bluetooth route the dummy sound plays first when at least 3000 ms have passed since
        // the last utterance started or finished. E.g. last at 10,000 ms and now 14,000 ms gives
        // 4,000, so it plays; now 12,000 ms would give 2,000 and skip it.
        if (isBluetoothRoute()) {
            long timeSinceLastTTSUtterance = System.currentTimeMillis() - TextToSpeechManager.getInstance().getLastUtteranceTime();
            Logger.d(TAG, "Bluetooth route is active, timeSinceLastTTSUtterance: " + timeSinceLastTTSUtterance);
            if (timeSinceLastTTSUtterance >= 3000) {
                File dummySoundFile = new File(mCacheDirectory, DUMMY_SOUND_FILENAME);
                if (dummySoundFile.exists()) {
                    Logger.d(TAG, "Setting dummy sound");
                    setTrack(mCacheDirectory, dummySoundFile.getName());
                }
            }
        }

        mSynthesizeHelper.synthesize(idioms, getCurrentDirectory(), mCache, mProgressListener);
    }

    /**
     * Plays the silence file from the cache directory, which Track reports as having the largest
     * possible duration.
     */
    public synchronized void keepAudioFocus() {
        Logger.d(TAG, "Setting silence");
        setTrack(mCacheDirectory, Track.SILENCE);
    }

    public synchronized void requestControl() {
        if (!mInitialized.get()) {
            return;
        }

        Logger.d(TAG, "requestControl()");

        // Hands the StreamCache to the service together with the started event.
        try {
            StreamServiceConnection.getService().onUIEvent(
                    IStreamService.UI_EVENT.UI_EVENT_TTS_STARTED, mStreamCache, null);
        } catch (IStreamService.StreamServiceException e) {
            e.printStackTrace();
        }
    }

    public synchronized void restoreControl() {
        if (!mInitialized.get()) {
            return;
        }

        Logger.d(TAG, "restoreControl()");

        try {
            StreamServiceConnection.getService().onUIEvent(
                    IStreamService.UI_EVENT.UI_EVENT_TTS_FINISHED, App.get(), null);
        } catch (IStreamService.StreamServiceException e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to US English when setting the locale throws, and returns LANG_NOT_SUPPORTED when
     * that throws too. Otherwise the engine's own result is returned, which may itself report
     * missing data or no support. The requested locale is logged in every case.
     */
    public static int setLanguage(TextToSpeech tts, Locale locale) {
        int res;
        try {
            res = tts.setLanguage(locale);
        } catch (Throwable e) {
            try {
                res = tts.setLanguage(Locale.US);

            } catch (Throwable e1) {
                Logger.e(TAG, e1.getMessage(), e1);
                res = TextToSpeech.LANG_NOT_SUPPORTED;
            }
        } finally {
            Logger.d(TAG, "setLanguage: " + locale);
        }
        return res;
    }

}
