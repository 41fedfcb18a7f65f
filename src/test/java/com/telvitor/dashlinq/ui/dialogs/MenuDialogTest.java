/*
 * Drives the local-music browser end to end. Two one-track WAV files are written into the music
 * folder under separate genre folders, and the launcher opens on the first folder. The user then
 * moves to the album list, long-presses the second album and picks play from its menu. The test
 * finally polls the media service until that album's track is reported playing. The files must
 * exist before the launcher opens, because the browser lists what is in the folder at that point.
 */
package com.telvitor.dashlinq.ui.dialogs;

import android.widget.TextView;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.db.localdb.TestTracks;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.local.LocalMusic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class MenuDialogTest {

    @Test
    public void longPressInTheBrowseScreenOpensTheItemsMenuAndRunsTheChosenAction() throws Exception {
        File music = LocalMusic.musicFolder();
        // The two files differ in every text field, so a row labelled "Second" can only belong to
        // the Jazz file, and "Gamma" is the track the poll below waits for.
        TestTracks.wav(new File(music, "Rock/01.wav"), "Alpha", "Band", "First", "Rock", 1, 20000);
        TestTracks.wav(new File(music, "Jazz/01.wav"), "Gamma", "Trio", "Second", "Jazz", 1, 20000);
        // The launcher starts inside the Rock folder, where the Jazz file is not listed; the two
        // taps leave the folder view for the album list, where both albums appear.
        Launcher launcher = LocalMusic.openFromLauncher("Rock");
        LocalMusic.tap(launcher, "Folders");
        LocalMusic.tap(launcher, "Albums");

        LocalMusic.longPress(launcher, "Second");
        MenuDialog menu = LocalMusic.started(launcher, MenuDialog.class);
        assertEquals("Second", ((TextView) menu.findViewById(R.id.title)).getText().toString());
        LocalMusic.shown(menu, menu.getString(R.string.add_to_playlist));
        // no cover of its own: the cover search is offered
        LocalMusic.shown(menu, menu.getString(R.string.update_cover_art));
        // The dialog is checked for closing before playback is polled, so a dialog that stays open
        // fails here rather than as a timeout in the poll.
        LocalMusic.tap(menu, menu.getString(R.string.play_selection));
        LocalMusic.closed(menu, launcher);

        // Playback starts asynchronously in the stream service, so the state is polled. Both the
        // title and the PLAY state must match, because a track that is loaded but paused would
        // otherwise pass.
        LocalMusic.waitFor("Gamma playing", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                IMediaControl.MediaState state = StreamServiceConnection.getService().getMediaControl()
                        .getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
                return state.mTrack != null && "Gamma".equals(state.mTrack.getTitle())
                        && state.mPlaybackState == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
            }
        });
    }
}
