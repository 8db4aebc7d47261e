package com.welvilin.elvis.ringtones;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: issue 4 writes the real class.
public class AudioService extends Service {
	public enum State { Preparing, Playing, Paused, Stopped }

	public int indexOffset;

	@Override public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

	public State getState() { return State.Stopped; }
	public boolean isPlaying() { return false; }
	public boolean isPaused() { return false; }
	public boolean isStopped() { return true; }
	public boolean hasTrack() { return false; }
	public boolean isStreaming() { return false; }
	public Playlist getPlaylist() { return null; }
	public void setPlaylist(Playlist playlist) { }
	public void setAutoPlay(boolean autoPlay) { }
	public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
	public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
	public void setRepeatMode(Playlist.RepeatMode repeatMode) { }
	public AudioItem getCurrentItem() { return null; }
	public String getNowPlayingText() { return ""; }
	public int getCurrentPosition() { return -1; }
	public int getDuration() { return -1; }
	public void seekTo(int msec) { }
	public String getActionPlay() { return "com.welvilin.elvis.ringtones.audio.action.PLAY"; }
	public String getActionPause() { return "com.welvilin.elvis.ringtones.audio.action.PAUSE"; }
	public String getActionStop() { return "com.welvilin.elvis.ringtones.audio.action.STOP"; }
	public String getActionNext() { return "com.welvilin.elvis.ringtones.audio.action.NEXT"; }
	public String getActionPrevious() { return "com.welvilin.elvis.ringtones.audio.action.PREVIOUS"; }
	public static void onPlaylistLoaded(Playlist playlist) { }
	public static void onPlaylistExpanded(Playlist playlist) { }
}
