/*
 * Keeps one lazily created PandoraLoginController and hands out that same instance until flush()
 * calls onStop(true) on it and drops it, so the next request builds a fresh controller.
 */
package com.telvitor.plugin.pandora.ui;

import android.support.annotation.Nullable;

public class ControllersHolder {
    @Nullable
    private PandoraLoginController mPandoraLoginController = null;

    public void flush() {
        if (mPandoraLoginController != null) {
            mPandoraLoginController.onStop(true);
            mPandoraLoginController = null;
        }
    }

    @Nullable
    public PandoraLoginController getPandoraLoginController() {
        if (mPandoraLoginController == null) {
            mPandoraLoginController = new PandoraLoginController();
        }
        return mPandoraLoginController;
    }

}
