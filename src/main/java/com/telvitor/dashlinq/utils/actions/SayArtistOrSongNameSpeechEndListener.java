/*
 * When text-to-speech finishes, switches the launcher's screen to the given category and passes
 * the action string for opening voice control. The launcher is held through a weak reference so a
 * pending speech callback does not keep it alive. If the launcher has been collected, the end of
 * speech is only logged as an error.
 */
package com.telvitor.dashlinq.utils.actions;

import com.telvitor.dashlinq.tts.TtsHelper;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.utils.Logger;

import java.lang.ref.WeakReference;

public final class SayArtistOrSongNameSpeechEndListener implements TtsHelper.OnSpeechEndListener {

    private final WeakReference<Launcher> mLauncherWeakReference;
    private final IUICategory mCategory;

    public SayArtistOrSongNameSpeechEndListener(final Launcher launcher, final IUICategory category) {
        mLauncherWeakReference = new WeakReference<>(launcher);
        mCategory = category;
    }

    @Override
    public void onSpeechEnd() {
        final Launcher launcher = mLauncherWeakReference.get();
        if (launcher != null) {
            launcher.changeFragmentByCategory(mCategory, "ACTION_OPEN_VOICE_CONTROL_ACTIVITY");
        } else {
            Logger.e("---", "onSpeechEnd");
        }
    }
}
