/*
 * Shows toast messages through one shared, lazily created helper that reuses a single cached Toast
 * built on the application context. Each show call runs on the main looper, either directly when
 * already on it or by posting a task there. It then sets the text on the cached Toast and shows
 * it. Failures while building or showing are caught and logged only when Logger.DEBUG is set.
 * Calling clear drops the cached Toast so the next show builds a fresh one.
 */
package com.telvitor.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Оборачивает работу с Toast, для безопасности
 */
class ToastHelper {

    private static volatile ToastHelper sToastHelper;

    private volatile Toast mToast;

    /**
     * Double-checked locking: the volatile field is read once without the lock, and only a null
     * result takes the lock and checks again before creating, so concurrent first calls share one
     * instance.
     */
    public static ToastHelper get() {
        ToastHelper helper = sToastHelper;
        if (helper == null) {
            synchronized (ToastHelper.class) {
                helper = sToastHelper;
                if (helper == null) {
                    sToastHelper = helper = new ToastHelper();
                }
            }
        }
        return helper;
    }

    @SuppressLint("ShowToast")
    private Toast prepare(final Context context) {
        if (context == null) {
            return null;
        }
        final Context appContext = context.getApplicationContext();
        if (appContext == null) {
            return null;
        }
        // The Toast is created once with LENGTH_LONG and an empty text, then reused for every
        // later message until clear is called.
        if (mToast == null) {
            mToast = Toast.makeText(appContext, "", Toast.LENGTH_LONG);
        }
        return mToast;
    }

    private void showToastInternal(final Toast toast, final CharSequence msg) {
        try {
            toast.setText(msg);
            toast.show();
        } catch (Throwable e) {
            if (Logger.DEBUG) {
                Logger.e("Cannot show toast", e);
            }
        }
    }

    private void showToastVerifiedLooper(final Context context, final CharSequence msg) {
        try {
            final Toast toast = prepare(context);
            if (toast != null) {
                showToastInternal(toast, msg);
            }
        } catch (Throwable e) {
            if (Logger.DEBUG) {
                Logger.e("Cannot show toast", e);
            }
        }
    }

    /**
     * Сбрасывает закешированный объект тоста
     */
    public void clear() {
        mToast = null;
    }

    public void showToast(final Context context, final CharSequence msg) {
        if (msg == null) {
            return;
        }
        final Looper mainLooper = Looper.getMainLooper();
        if (mainLooper == null) {
            return;
        }
        // Runs inline only when the calling thread has a looper and it is the main one; any other
        // thread posts the same work to the main thread.
        if (Looper.myLooper() != null && mainLooper == Looper.myLooper()) {
            showToastVerifiedLooper(context, msg);
        } else {
            new Handler(mainLooper).post(new Runnable() {
                @Override
                public void run() {
                    showToastVerifiedLooper(context, msg);
                }
            });
        }
    }

    public void showToast(final Context context, final int stringRes) {
        final Looper mainLooper = Looper.getMainLooper();
        if (mainLooper == null) {
            return;
        }
        if (Looper.myLooper() != null && mainLooper == Looper.myLooper()) {
            showToastVerifiedLooper(context, context.getApplicationContext().getString(stringRes));
        } else {
            new Handler(mainLooper).post(new Runnable() {
                @Override
                public void run() {
                    showToastVerifiedLooper(context, context.getApplicationContext().getString(stringRes));
                }
            });
        }
    }
}
