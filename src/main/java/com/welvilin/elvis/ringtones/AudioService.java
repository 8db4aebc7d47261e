/*
 * Owns at most one MediaPlayer at a time and a state that changes only through setState, which
 * mirrors it into the playlist and broadcasts it. A play intent naming another playlist records
 * the wish and fires its load PendingIntent. The static callbacks then hand the loaded playlist to
 * the running instance on the main thread, and it plays the track that was waited for. startTrack
 * releases the old player, announces the new track and prepares it asynchronously. onPrepared
 * starts it, and onCompletion asks the playlist for the next index. Any failure stops the service
 * and reports an error.
 */
package com.welvilin.elvis.ringtones;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist through MediaPlayer, driven by the screen's intents and calls, and
 * reports each change through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Preparing lasts from prepareAsync to onPrepared. Position, duration and seeking are allowed
	 * only in Playing or Paused.
	 */
	public enum State { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "com.welvilin.elvis.ringtones.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.welvilin.elvis.ringtones.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.welvilin.elvis.ringtones.audio.action.STOP";
	private static final String ACTION_NEXT = "com.welvilin.elvis.ringtones.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.welvilin.elvis.ringtones.audio.action.PREVIOUS";

	private static final String BROADCAST_STATE_CHANGED = "com.welvilin.elvis.ringtones.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.welvilin.elvis.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.welvilin.elvis.ringtones.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.welvilin.elvis.ringtones.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.welvilin.elvis.ringtones.broadcast.ERROR";

	private static final String EXTRA_TRACK_INDEX = "com.welvilin.elvis.ringtones.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.welvilin.elvis.ringtones.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.welvilin.elvis.ringtones.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.welvilin.elvis.ringtones.extra.STATE";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.welvilin.elvis.ringtones.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = "com.welvilin.elvis.ringtones.extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = "com.welvilin.elvis.ringtones.extra.ERROR_MESSAGE";

	// The running service, which the playlist manager's callbacks reach
	private static volatile AudioService instance;

	/**
	 * Added to each non-negative index a PLAY intent carries: index 2 with offset 1 plays track 3.
	 */
	public int indexOffset;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private State state = State.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private boolean autoPlay;

	// A play request that waits for the playlist with this id to be loaded
	private String waitingPlaylistId;
	/**
	 * -1 asks for the playlist's current track once the playlist is loaded.
	 */
	private int waitingTrackIndex = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A null intent matches no action and is ignored.
		final String action = (intent != null ? intent.getAction() : null);
		if (ACTION_PLAY.equals(action)) {
			int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			// -1 means the current track and must not be shifted, so only real indices get the
			// offset.
			if (trackIndex >= 0) {
				trackIndex += indexOffset;
			}

			// A play request for another playlist has that playlist loaded first
			final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				waitingPlaylistId = playlistId;
				waitingTrackIndex = trackIndex;
				// Without a load intent the request still waits, and it runs only if a matching
				// playlist is handed over later.
				final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				if (loadIntent != null) {
					try {
						loadIntent.send();
					}
					catch (PendingIntent.CanceledException e) {
						// A cancelled load intent drops the wait, so a later handover for that id
						// plays nothing.
						waitingPlaylistId = null;
					}
				}
			}
			else {
				play(trackIndex);
			}
		}
		else if (ACTION_PAUSE.equals(action)) {
			// Ignored unless playing, so a pause during Preparing still lets the track start once
			// it is prepared.
			if (state == State.Playing) {
				player.pause();
				setState(State.Paused);
			}
		}
		else if (ACTION_STOP.equals(action)) {
			stop();
		}
		else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				// An index with no item, such as -1, makes startTrack stop the service.
				startTrack(playlist.next(Playlist.AdvanceType.MANUAL));
			}
		}
		else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				startTrack(playlist.previous());
			}
		}

		// Not recreated by the system after being killed; playback resumes only on a new intent.
		return START_NOT_STICKY;
	}

	public static void onPlaylistLoaded(final Playlist playlist) {
		handOver(playlist);
	}

	public static void onPlaylistExpanded(final Playlist playlist) {
		handOver(playlist);
	}

	/**
	 * The manager calls from its worker thread, so the playlist is handed to the running service on
	 * the main thread, where it plays the waited-for track.
	 */
	private static void handOver(final Playlist loadedPlaylist) {
		// Read once into a local, since onDestroy may clear the volatile field meanwhile.
		final AudioService service = instance;
		if (service != null && loadedPlaylist != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// A playlist other than the awaited one, or one arriving with no wait pending,
					// is ignored.
					if (service.waitingPlaylistId != null && service.waitingPlaylistId.equals(loadedPlaylist.id)) {
						service.waitingPlaylistId = null;
						service.playlist = loadedPlaylist;
						service.play(service.waitingTrackIndex);
					}
				}
			});
		}
	}

	/**
	 * Resumes the paused track when it is the one asked for, else plays the track from its start.
	 * An index of -1 means the playlist's current track, or the first.
	 */
	private void play(int trackIndex) {
		if (playlist == null) {
			return;
		}

		if (trackIndex == -1) {
			// A negative current index becomes 0, the first track.
			trackIndex = Math.max(playlist.getCurrentIndex(), 0);
		}

		playlist.setCurrentIndex(trackIndex);
		// Resumes only a paused player on the same source. Asking for another track while paused
		// starts that track from its beginning.
		if (state == State.Paused && AudioItem.same(playlist.getItem(trackIndex), currentItem)) {
			player.start();
			setState(State.Playing);
		}
		else {
			startTrack(trackIndex);
		}
	}

	/** Plays the track at the index from its start, or stops at -1. */
	private void startTrack(final int trackIndex) {
		// Released first, so at most one player exists at any time.
		releasePlayer();
		final AudioItem item = (trackIndex != -1 ? playlist.getItem(trackIndex) : null);
		if (item == null) {
			stop();
			return;
		}

		currentItem = item;
		// Announced before preparing, so the screen shows the new title while it loads.
		sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
		sendLocalBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Under the playlist's folder, as the screen opens assets
				final String assetPath = (playlist.folder != null && !"".equals(playlist.folder) ? playlist.folder + "/" + item.uri : item.uri);
				final AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
				try {
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				}
				finally {
					// setDataSource has taken the descriptor by then, so it is closed on success
					// and failure alike.
					descriptor.close();
				}
			}
			else {
				player.setDataSource(this, Uri.parse(item.uri));
			}
			// Set before prepareAsync, because onPrepared follows and sets Playing.
			setState(State.Preparing);
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(final MediaPlayer mediaPlayer) {
		mediaPlayer.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(final MediaPlayer mediaPlayer) {
		// The playlist's repeat mode decides: the next track, the same again, or a stop
		startTrack(playlist != null ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1);
	}

	@Override
	public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/** Stops and then reports the error, so the stopped screen shows the message. */
	private void fail() {
		stop();
		sendLocalBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, getNowPlayingText())));
	}

	private void stop() {
		releasePlayer();
		setState(State.Stopped);
		// stopSelf ends the started service, but a bound client keeps it alive.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(final State newState) {
		state = newState;
		if (playlist != null) {
			// Mirrored into the playlist, so code holding only the playlist sees the player's
			// state.
			playlist.playerState = newState;
		}
		sendLocalBroadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
	}

	private void sendLocalBroadcast(final Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	private boolean isPrepared() {
		return (player != null && (state == State.Playing || state == State.Paused));
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return (state == State.Playing);
	}

	public boolean isPaused() {
		return (state == State.Paused);
	}

	public boolean isStopped() {
		return (state == State.Stopped);
	}

	public boolean hasTrack() {
		return (currentItem != null);
	}

	public boolean isStreaming() {
		return (currentItem != null && currentItem.type.isStream());
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		// With auto-play on, a newly set playlist starts its current track at once.
		if (autoPlay && playlist != null) {
			play(-1);
		}
	}

	public void setAutoPlay(final boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
	}

	public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return (currentItem != null && currentItem.title != null ? currentItem.title : "");
	}

	public int getCurrentPosition() {
		return (isPrepared() ? player.getCurrentPosition() : -1);
	}

	public int getDuration() {
		return (isPrepared() ? player.getDuration() : -1);
	}

	public void seekTo(final int msec) {
		if (isPrepared()) {
			player.seekTo(msec);
			// Reports the requested position, not one read back from the player.
			sendLocalBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, msec));
		}
	}

	public String getActionPlay() {
		return ACTION_PLAY;
	}

	public String getActionPause() {
		return ACTION_PAUSE;
	}

	public String getActionStop() {
		return ACTION_STOP;
	}

	public String getActionNext() {
		return ACTION_NEXT;
	}

	public String getActionPrevious() {
		return ACTION_PREVIOUS;
	}
}
