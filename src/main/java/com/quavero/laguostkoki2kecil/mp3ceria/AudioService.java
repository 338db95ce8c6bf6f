package com.quavero.laguostkoki2kecil.mp3ceria;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be written (issue 4).
public class AudioService extends Service {
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	public int errorCount;

	static void onPlaylistLoaded(Playlist playlist) {
	}

	static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	public Playlist getPlaylist() { return null; }
	public void setPlaylist(Playlist playlist) { }
	public AudioItem getCurrentItem() { return null; }
	public PlaybackState getState() { return PlaybackState.Stopped; }
	public void setStopRequested(boolean stopRequested) { }
	public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
	public void setRepeatMode(Playlist.RepeatMode repeatMode) { }
	public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
	public String getPlayAction() { return "com.quavero.laguostkoki2kecil.mp3ceria.audio.action.PLAY"; }
	public String getPauseAction() { return "com.quavero.laguostkoki2kecil.mp3ceria.audio.action.PAUSE"; }
	public String getStopAction() { return "com.quavero.laguostkoki2kecil.mp3ceria.audio.action.STOP"; }
	public String getPreviousAction() { return "com.quavero.laguostkoki2kecil.mp3ceria.audio.action.PREVIOUS"; }
	public String getNextAction() { return "com.quavero.laguostkoki2kecil.mp3ceria.audio.action.NEXT"; }
	public int getPosition() { return -1; }
	public int getDuration() { return -1; }
	public void seekTo(int position) { }
	public boolean isPlaying() { return false; }
	public boolean isPaused() { return false; }
	public boolean isStopped() { return true; }
	public boolean isStreaming() { return false; }
	public boolean isReady() { return false; }
	public String getNowPlayingText() { return ""; }
}
