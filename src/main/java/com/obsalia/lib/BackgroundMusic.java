package com.obsalia.lib;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays one background track through MediaPlayer. A path starting with "/" is a file; any other
 * path is an asset of the app. A path that cannot be opened is logged and leaves no player, and
 * every call is harmless without one.
 */
public class BackgroundMusic {
	private MediaPlayer mBackgroundMediaPlayer = null;
	private String mCurrentPath = null;
	private boolean mIsPaused = false;
	private float mVolume = 1.0f;

	/**
	 * Prepares the track without playing it. The prepared player is kept while the path stays
	 * the same; another path replaces it.
	 */
	public void preloadBackgroundMusic(String pPath) {
		if (mBackgroundMediaPlayer == null || !pPath.equals(mCurrentPath)) {
			stopBackgroundMusic();
			mBackgroundMediaPlayer = createMediaPlayer(pPath);
			if (mBackgroundMediaPlayer != null) {
				mCurrentPath = pPath;
			}
		}
	}

	/**
	 * Plays the track from its start.
	 */
	public void playBackgroundMusic(String pPath, boolean isLoop) {
		preloadBackgroundMusic(pPath);
		if (mBackgroundMediaPlayer != null) {
			mBackgroundMediaPlayer.setLooping(isLoop);
			rewindBackgroundMusic();
		}
	}

	public void pauseBackgroundMusic() {
		if (mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying()) {
			mBackgroundMediaPlayer.pause();
			mIsPaused = true;
		}
	}

	/**
	 * Resumes only a track that pauseBackgroundMusic paused.
	 */
	public void resumeBackgroundMusic() {
		if (mBackgroundMediaPlayer != null && mIsPaused) {
			mBackgroundMediaPlayer.start();
			mIsPaused = false;
		}
	}

	/**
	 * Releases the player, so the next play prepares the track again.
	 */
	public void stopBackgroundMusic() {
		if (mBackgroundMediaPlayer != null) {
			mBackgroundMediaPlayer.release();
			mBackgroundMediaPlayer = null;
		}
		mCurrentPath = null;
		mIsPaused = false;
	}

	public void rewindBackgroundMusic() {
		if (mBackgroundMediaPlayer != null) {
			mBackgroundMediaPlayer.seekTo(0);
			mBackgroundMediaPlayer.start();
			mIsPaused = false;
		}
	}

	public boolean isBackgroundMusicPlaying() {
		return mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying();
	}

	public float getBackgroundVolume() {
		return mVolume;
	}

	/**
	 * The volume is kept in 0..1, values outside are clamped, and it also applies to a player
	 * made later.
	 */
	public void setBackgroundVolume(float volume) {
		mVolume = Math.max(0.0f, Math.min(1.0f, volume));
		if (mBackgroundMediaPlayer != null) {
			mBackgroundMediaPlayer.setVolume(mVolume, mVolume);
		}
	}

	private MediaPlayer createMediaPlayer(String pPath) {
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			if (pPath.startsWith("/")) {
				mediaPlayer.setDataSource(pPath);
			}
			else {
				AssetFileDescriptor afd = KartHelper.getAssetManager().openFd(pPath);
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			mediaPlayer.prepare();
			mediaPlayer.setVolume(mVolume, mVolume);
		}
		catch (Exception e) {
			Log.e("KartJava", "BackgroundMusic: cannot open " + pPath + ": " + e);
			mediaPlayer.release();
			mediaPlayer = null;
		}
		return mediaPlayer;
	}
}
