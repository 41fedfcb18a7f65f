/*
 * Turns a queue of Idiom texts into WAV files one at a time through a TextToSpeech wrapper.
 * synthesize() loads the queue, registers the utterance listener and starts the first item. Each
 * onDone or onError callback reports the result and pulls the next idiom, so only one synthesis is
 * in flight. In cache mode, files are named by the SHA-1 of the text and existing ones are
 * reported without synthesizing; otherwise names come from a per-run UUID and a counter. An empty
 * queue reports onFinish and cancels, which detaches the listener, and the cancel flag silences
 * all later reports.
 */
package com.telvitor.dashlinq.tts;

import android.annotation.TargetApi;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.telvitor.dashlinq.uiplugin.messages.entity.Idiom;
import com.telvitor.utils.FileUtils;
import com.telvitor.utils.HashingUtil;
import com.telvitor.utils.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class SynthesizeHelper {

    private static final String TAG = "SynthesizeHelper";

    private static final String EXTENSION = ".wav";

    private TextToSpeechWrapper mTextToSpeech;
    /**
     * When true, file names come from the text hash and existing files are reused.
     */
    private boolean mCache;
    private Queue<Idiom> mIdiomQueue = new LinkedList<>();
    /**
     * Counter appended to mUid for uncached names; reset to 0 by cancel.
     */
    private int mCurrentFile = 0;
    private File mDirectory;
    private ProgressListener mProgressListener;
    /**
     * Set by cancel and cleared by synthesize; it is checked before every report and every next
     * step, so callbacks arriving after a cancel do nothing.
     */
    private AtomicBoolean mIsCanceled = new AtomicBoolean(false);
    private String mUid;

    SynthesizeHelper(TextToSpeechWrapper textToSpeech) {
        mTextToSpeech = textToSpeech;
    }

    /**
     * An error is reported as onFileReady with a null name.
     */
    private synchronized void notifyError() {
        if (mProgressListener != null) {
            if (!mIsCanceled.get()) {
                mProgressListener.onFileReady(null);
            }
        }
    }

    private synchronized void notifyFileReady(String file) {
        if (mProgressListener != null) {
            if (!mIsCanceled.get()) {
                mProgressListener.onFileReady(file);
            }
        }
    }

    private synchronized void notifyFinish() {
        if (mProgressListener != null) {
            if (!mIsCanceled.get()) {
                mProgressListener.onFinish();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private synchronized void synthesizeNextIfAvailable() {
        if (mIsCanceled.get()) {
            return;
        }

        // Reaching the end also cancels, which removes the utterance listener and drops the
        // progress listener, so the run reports onFinish once.
        if (mIdiomQueue.isEmpty()) {
            Logger.d(TAG, "Synthesize all idioms finished");
            notifyFinish();
            cancel();
            return;
        }

        try {
            Idiom idiom = mIdiomQueue.remove();
            Logger.d(TAG, "Synthesize next idiom: " + idiom.toString());
            mTextToSpeech.setLanguage(idiom.getLocale());

            Logger.d(TAG, "Set language done");
            File file;
            String name;
            if (mCache) {
                // Identical texts share one file name, so a phrase synthesized once is found here
                // on later runs.
                name = HashingUtil.sha1(idiom.getText()) + EXTENSION;
                file = new File(mDirectory, name);
                if (FileUtils.isFileExist(file)) {
                    Logger.d(TAG, "Cache file exists: " + name);
                    notifyFileReady(name);
                    // A cache hit recurses straight into the next idiom without waiting for a
                    // callback, so each consecutive hit adds one stack frame.
                    synthesizeNextIfAvailable();
                    return;
                } else {
                    Logger.d(TAG, "Cache doesn't exists, synthesize: " + name);
                }
            } else {
                mCurrentFile++;
                // Example: with mUid "u", the third uncached idiom of a run is named "u3.wav".
                name = mUid + mCurrentFile + EXTENSION;
            }

            file = new File(mDirectory, name);
            // A rejected request gets no report here; the next idiom is started directly instead.
            if (synthesize(idiom.getText(), file) != TextToSpeech.SUCCESS) {
                synthesizeNextIfAvailable();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            notifyFinish();
            cancel();
        }
    }

    private int synthesizeOnLollipopAndLater(String text, File file) {
        // The file name is passed as the utterance id, which is what onDone and onError receive
        // back.
        return mTextToSpeech.synthesizeToFile(text, null, file, file.getName());
    }

    private int synthesizeOnPreLollipop(String text, File file) {
        HashMap<String, String> myHashRender = new HashMap<>();
        myHashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, file.getName());

        return mTextToSpeech.synthesizeToFile(text, myHashRender, file.getAbsolutePath());
    }

    public synchronized void cancel() {
        Logger.d(TAG, "cancel()");

        // Stops the engine and empties the queue; the listener is detached, so a later run must go
        // through synthesize() to attach it again.
        mTextToSpeech.stop();
        mCurrentFile = 0;
        mIsCanceled.set(true);
        mIdiomQueue.clear();
        mTextToSpeech.removeOnUtteranceProgressListener(mUtteranceProgressListener);
        mProgressListener = null;
    }

    private UtteranceProgressListener mUtteranceProgressListener =
            new UtteranceProgressListener() {
                @Override
                public void onDone(String utteranceId) {
                    Logger.d(TAG, "onDone: " + utteranceId);
                    // The utterance id is the bare file name, without its directory.
                    notifyFileReady(utteranceId);
                    synthesizeNextIfAvailable();
                }

                @Override
                public void onError(String utteranceId) {
                    Logger.d(TAG, "onError: " + utteranceId);
                    // In cache mode, a failed file is deleted so that a later run does not mistake
                    // it for a cache hit.
                    if (mCache) {
                        File file = new File(mDirectory, utteranceId);
                        file.delete();
                    }
                    notifyError();
                    synthesizeNextIfAvailable();
                }

                @Override
                public void onStart(String utteranceId) {
                    Logger.d(TAG, "onStart: " + utteranceId);
                }
            };

    synchronized void synthesize(Queue<Idiom> idiomQueue,
                                 File parentDirectory,
                                 boolean cache,
                                 ProgressListener listener) {
        Logger.d(TAG, "Synthesize started: ");

        // The caller's items are copied into this queue, so the caller's queue is not consumed.
        mIdiomQueue.clear();
        mIdiomQueue.addAll(idiomQueue);
        mIsCanceled.set(false);
        mDirectory = parentDirectory;
        mCache = cache;
        mProgressListener = listener;
        // A fresh UUID per run keeps uncached names from colliding with files from earlier runs.
        mUid = UUID.randomUUID().toString();

        mTextToSpeech.addOnUtteranceProgressListener(mUtteranceProgressListener);

        synthesizeNextIfAvailable();
    }

    private int synthesize(String text, File file) {
        // LOLLIPOP added the File-based synthesizeToFile; earlier releases take a path and a
        // parameter map that carries the utterance id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return synthesizeOnLollipopAndLater(text, file);
        } else {
            //noinspection deprecation
            return synthesizeOnPreLollipop(text, file);
        }
    }

    interface ProgressListener {

        void onFileReady(String file);

        void onFinish();
    }
}
