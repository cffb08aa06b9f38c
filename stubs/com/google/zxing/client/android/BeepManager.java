/*
 * Stand-in for the ZXing Barcode Scanner app's BeepManager (not published as a library): plays
 * the raw "beep" sound after a scan unless ZXing's "preferences_play_beep" setting is off.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.util.Log;

public final class BeepManager {

	private static final String TAG = BeepManager.class.getSimpleName();

	private final Activity activity;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;

	public BeepManager(Activity activity) {
		this.activity = activity;
		updatePrefs();
	}

	public synchronized void updatePrefs() {
		// Unlike ZXing's BeepManager, which also stays silent when the ringer is not in normal
		// mode, this stub checks only the preference.
		playBeep = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("preferences_play_beep", true);
		if (playBeep && mediaPlayer == null) {
			activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = buildMediaPlayer();
		}
	}

	public synchronized void playBeepSound() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.seekTo(0);
			mediaPlayer.start();
		}
	}

	private MediaPlayer buildMediaPlayer() {
		MediaPlayer player = new MediaPlayer();
		try {
			AssetFileDescriptor file = activity.getResources().openRawResourceFd(R.raw.beep);
			try {
				player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			} finally {
				file.close();
			}
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setVolume(0.1f, 0.1f);
			player.prepare();
			return player;
		} catch (Exception e) {
			Log.w(TAG, "No beep sound", e);
			player.release();
			return null;
		}
	}
}
