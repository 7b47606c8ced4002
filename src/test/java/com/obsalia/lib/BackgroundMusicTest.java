/*
 * Exercises BackgroundMusic through KartHelper's static calls, reading the MediaPlayer it holds by
 * reflection and using Robolectric's MediaPlayer. Only the two registered file paths can be
 * prepared, so any other source fails to open.
 */
package com.obsalia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import com.beldelin.th.siamgame.ggplay.rcc.GameTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class BackgroundMusicTest extends GameTestBase {
    @Before
    public void deviceHasTheTracks() {
        // The host's part: Robolectric's MediaPlayer plays only the sources it is told of.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/bgm1.mp3"), new ShadowMediaPlayer.MediaInfo(10_000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/bgm2.mp3"), new ShadowMediaPlayer.MediaInfo(10_000, 0));
    }

    private static MediaPlayer player() {
        // KartHelper keeps one BackgroundMusic in a static field; its player is null when none is
        // open.
        Object music = ReflectionHelpers.getStaticField(KartHelper.class, "gBackgroundMusic");
        return ReflectionHelpers.getField(music, "mBackgroundMediaPlayer");
    }

    @Test
    public void musicPlaysPausesResumesRewindsAndStops() {
        KartHelper.preloadBackgroundMusic("/sdcard/bgm1.mp3");
        assertFalse(KartHelper.isBackgroundMusicPlaying());
        MediaPlayer prepared = player();
        KartHelper.playBackgroundMusic("/sdcard/bgm1.mp3", true);
        assertTrue(KartHelper.isBackgroundMusicPlaying());
        // Playing the preloaded path reuses the same prepared player instead of opening the file
        // again.
        assertEquals(prepared, player());
        assertTrue(player().isLooping());

        KartHelper.pauseBackgroundMusic();
        assertFalse(KartHelper.isBackgroundMusicPlaying());
        KartHelper.resumeBackgroundMusic();
        assertTrue(KartHelper.isBackgroundMusicPlaying());
        KartHelper.rewindBackgroundMusic();
        // Rewind puts the position back to 0 and starts playback.
        assertEquals(0, player().getCurrentPosition());
        assertTrue(KartHelper.isBackgroundMusicPlaying());

        KartHelper.setBackgroundMusicVolume(0.4f);
        assertEquals(0.4f, KartHelper.getBackgroundMusicVolume(), 0f);
        KartHelper.stopBackgroundMusic();
        assertFalse(KartHelper.isBackgroundMusicPlaying());
        // With the player released, resume and rewind do nothing, so nothing plays.
        KartHelper.resumeBackgroundMusic();
        KartHelper.rewindBackgroundMusic();
        assertFalse(KartHelper.isBackgroundMusicPlaying());
    }

    @Test
    public void anotherPathReplacesThePlayerVolumeIsClampedAndBadPathsLeaveNone() {
        KartHelper.setBackgroundMusicVolume(1.5f);
        // Out-of-range volumes are clamped: 1.5 becomes 1 and -1 becomes 0.
        assertEquals(1f, KartHelper.getBackgroundMusicVolume(), 0f);
        KartHelper.setBackgroundMusicVolume(-1f);
        assertEquals(0f, KartHelper.getBackgroundMusicVolume(), 0f);
        KartHelper.setBackgroundMusicVolume(0.3f);

        KartHelper.playBackgroundMusic("/sdcard/bgm1.mp3", false);
        MediaPlayer first = player();
        assertFalse(first.isLooping());
        KartHelper.playBackgroundMusic("/sdcard/bgm2.mp3", false);
        // A different path releases the first player and prepares a new one, which takes the
        // stored 0.3 volume.
        assertTrue(first != player());
        assertEquals(0.3f, org.robolectric.Shadows.shadowOf(player()).getLeftVolume(), 0f);
        assertTrue(KartHelper.isBackgroundMusicPlaying());

        KartHelper.playBackgroundMusic("sounds/missing.mp3", true);
        // A path without a leading "/" is opened as an asset; opening fails, so no player remains.
        assertEquals(null, player());
        assertFalse(KartHelper.isBackgroundMusicPlaying());
        // Pausing with no player is harmless.
        KartHelper.pauseBackgroundMusic();
    }
}
