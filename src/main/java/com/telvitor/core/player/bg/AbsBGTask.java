/*
 * Runs an AsyncTask whose pre- and post-execute callbacks go to an optional listener held through
 * a SoftReference, so the task never keeps that listener strongly reachable. A subclass records a
 * background failure in mException. onPostExecute then logs it and shows its message as a long
 * Toast before handing the result, possibly null, to the listener if it is still reachable.
 */
package com.telvitor.core.player.bg;

import android.os.AsyncTask;
import android.widget.Toast;

import com.telvitor.core.player.App;
import com.telvitor.utils.Logger;

import java.lang.ref.SoftReference;

public abstract class AbsBGTask<Params, Progress, Result> extends
        AsyncTask<Params, Progress, Result> {

    /**
     * Stays null when the constructor gets no listener, and stopTask sets it back to null, so
     * every callback checks both the field and the referent.
     */
    private SoftReference<OnTaskListener<Result>> mTaskListener;

    /**
     * Written by subclasses in doInBackground and read on the UI thread in onPostExecute.
     */
    protected Exception mException;

    public AbsBGTask(OnTaskListener<Result> listener) {
        super();
        if (listener != null) {
            mTaskListener = new SoftReference<>(listener);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (mException != null) {
            Logger.e(getClass().getSimpleName(), mException.getMessage(), mException);
            Toast.makeText(App.get(), mException.getMessage(), Toast.LENGTH_LONG)
                    .show();
        }
        if (mTaskListener != null) {
            OnTaskListener<Result> listener = mTaskListener.get();
            if (listener != null) {
                listener.onPostExecute(result);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mTaskListener != null) {
            OnTaskListener<Result> listener = mTaskListener.get();
            if (listener != null) {
                listener.onPreExecute();
            }
        }
    }

    /**
     * The listener is dropped before cancel(true) so a late onPreExecute or onPostExecute cannot
     * reach it. cancel(true) may also interrupt the worker thread.
     */
    public void stopTask() {
        if (mTaskListener != null) {
            mTaskListener.clear();
            mTaskListener = null;
        }
        cancel(true);
    }

    public interface OnTaskListener<Result> {
        void onPostExecute(Result result);

        void onPreExecute();
    }
}
