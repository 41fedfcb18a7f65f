/*
 * AsyncTask base that holds its Context and an optional listener through soft references. It
 * forwards pre- and post-execute events to the listener while that listener is still reachable. An
 * exception a subclass stored during background work is logged, and its message is shown as a
 * toast, when the work finishes.
 */
package com.telvitor.dashlinq.bg;

import android.content.Context;
import android.os.AsyncTask;

import com.telvitor.utils.Logger;
import com.telvitor.utils.ViewUtils;

import java.lang.ref.SoftReference;

public abstract class AbsBGTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Set by a subclass during background work; read in onPostExecute.
     */
    protected Exception mException;

    private final SoftReference<Context> mContextSoftReference;
    private SoftReference<OnTaskListener<Result>> mTaskListener;

    public AbsBGTask(OnTaskListener<Result> listener, Context context) {
        mContextSoftReference = new SoftReference<Context>(context);

        if (listener != null) {
            mTaskListener = new SoftReference<OnTaskListener<Result>>(listener);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);

        if (mException != null) {
            Logger.e(getClass().getSimpleName(), mException.getMessage(), mException);

            ViewUtils.showToast(mContextSoftReference.get(), mException.getMessage());
        }

        if (mTaskListener != null) {
            OnTaskListener<Result> l = mTaskListener.get();

            if (l != null) {
                l.onPostExecute(result);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (mTaskListener != null) {
            OnTaskListener<Result> l = mTaskListener.get();

            if (l != null) {
                l.onPreExecute();
            }
        }
    }

    /**
     * Drops the listener first so no later callback reaches it, then cancels, allowing
     * interruption of the running work.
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
