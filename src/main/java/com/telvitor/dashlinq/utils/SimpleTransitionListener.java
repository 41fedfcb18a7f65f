/*
 * Adapter for transition listeners: every callback does nothing.
 */
package com.telvitor.dashlinq.utils;

import android.transition.Transition;

/**
 * Transition.TransitionListener with empty callbacks, so a caller overrides only the ones it needs.
 */
public class SimpleTransitionListener implements Transition.TransitionListener {

    @Override
    public void onTransitionStart(Transition transition) {
    }

    /**
     * A subclass overriding any of these needs no super call, since the bodies are empty.
     */
    @Override
    public void onTransitionEnd(Transition transition) {
    }

    @Override
    public void onTransitionCancel(Transition transition) {
    }

    @Override
    public void onTransitionPause(Transition transition) {
    }

    @Override
    public void onTransitionResume(Transition transition) {
    }
}
