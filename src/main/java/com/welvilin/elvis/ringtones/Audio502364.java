package com.welvilin.elvis.ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the control bar and as the adapter's track-click and
 * context-menu listener; refreshPlaylistAdapter passes this instance to PlaylistAdapter in all
 * three roles.
 */
public class Audio502364 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.TrackContextMenuListener {

	private static boolean FEATURE_ENABLED = true;
	/**
	 * Static, so every instance shares one helper; in this class only isParentReachable consults
	 * it.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
	/**
	 * Holds the last menu item color from onToolbarSwatchReady, which also paints the controls
	 * container with it.
	 */
	private int toolbarColor;

	/**
	 * Last text given to setTrackTitle. It is saved under STATUS_TEXT, and several branches
	 * compare it with the no_track string to decide whether the title may be overwritten or
	 * blanked.
	 */
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set in the cache connection callbacks and cleared again in onStop after unbinding.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A fresh task is started on every cache service connection; onStop cancels it and drops the
	 * reference.
	 */
	private CacheRefreshTask cacheRefreshTask;

	/**
	 * Index of this class inside the activity_000_classes array, found once in onCreate; it stays
	 * -1 when no entry matches and is passed to ActivityTitles.get for the fallback share text.
	 */
	int activityIndex = -1;

	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
	 * reapplied by a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for each new
	 * track.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while the progress dialog is up. It is saved as a
	 * parcelable so a recreated activity can restart the fetch from onPrepareDialog, and it is
	 * cleared when the fetch finishes, fails or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	MetadataTask metadataTask;
	/**
	 * Page address compared by isNewHtml; when a stream track's uri equals it, the metadata fetch
	 * is skipped and the info dialog is shown with empty metadata.
	 */
	volatile String lastBadHtml;

	private Playlist playlist;
	/**
	 * True when the playlist comes from the manager service rather than being built in place; it
	 * also decides whether onStop saves the playlist and whether onRestart reloads or re-expands
	 * it.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service exist; onServiceConnected
	 * and refreshPlaylistAdapter act on it and clear it.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfiguration;
	private AudioCacheApi pendingCacheTask;

	// UI widgets
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Null until onCreateOptionsMenu runs, and null again when the refresh item was removed; the
	 * refresh animation helpers check it before touching the action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh spinner was requested while no menu item existed; it is saved under
	 * START_PROGRESS_WHEN_ACTION_READY so onCreateOptionsMenu can apply the spinner to the
	 * recreated item.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether the refresh item stays in the options menu; onCreate sets it for expandable
	 * playlists and restores it from saved state otherwise.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; cleared by its OK button and cancel
	 * listener, saved across recreation, and used in onCreate to pass a zero maximum age when
	 * loading the stored playlist.
	 */
	boolean showingTrackInfo;

	/**
	 * Key in the activity's own getPreferences file for the first fully visible row, written by
	 * saveListState and read by refreshPlaylistAdapter to restore the scroll position.
	 */
	private static final String LIST_INDEX = "listIndex";

	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Keys for the instance-state Bundle; PLAYER_STATE and CURRENT_TRACK instead go to the
	 * activity preferences, while PLAYLIST_MODE and REPEAT_MODE go to the shared audio preference
	 * file.
	 */
	private static final String LAST_BAD_7HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

	/**
	 * The same file name goes into every load, save and expand request and into createLoadIntent,
	 * so all of them read and write one stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio502364_playlist.json";
	/**
	 * Used as Playlist.Builder.path both when the playlist is built from resources and when an
	 * empty skeleton is handed to the manager for expansion.
	 */
	private static final String PLAYLIST_ID = "Audio502364/playlist_941117_671848_502364";

	// Intent fields
	private static final String EXTRA_AUDIO_ITEM = "com.welvilin.elvis.ringtones.SetRingtoneService.AUDIO_ITEM";
	/**
	 * Together with EXTRA_AUDIO_ITEM these carry the selected item, the playlist folder and the
	 * RingtoneManager type on the intent that startRingtoneService sends to SetRingtoneService.
	 */
	private static final String EXTRA_AUDIO_FOLDER = "com.welvilin.elvis.ringtones.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.welvilin.elvis.ringtones.SetRingtoneService.RINGTONE_TYPE";

	/**
	 * Extras for intents sent to the player service; EXTRA_TRACK_INDEX rides on every play
	 * request, and the others are only filled in for the play-from-cache pending intent.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.welvilin.elvis.ringtones.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.welvilin.elvis.ringtones.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.welvilin.elvis.ringtones.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.welvilin.elvis.ringtones.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.welvilin.elvis.ringtones.extra.PLAYLIST_LOAD_INTENT";

	/**
	 * DIALOG_GET_TRACK_INFO is the progress dialog whose onPrepareDialog starts the metadata
	 * fetch; DIALOG_TRACK_INFO shows the result once showTrackInfo has filled the trackInfo
	 * fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	// Start with invalid indexes
	private int pendingRequestCode = -1;
	/**
	 * These hold the pending permission request (1 ringtone, 2 notification, 3 alarm) and the
	 * track it is for while system dialogs or the settings screen are open; every end of the flow
	 * resets both to -1.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * showToast reuses this one Toast and only changes its text, so a new message replaces the
	 * previous one instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Start-up icon colors; applyThemeColors replaces both from onCreate and again whenever a
	 * toolbar swatch arrives.
	 */
	private int activeIconColor = 0xDFFFFFFF;
	private int inactiveIconColor = 0xDFFFFFFF;

	/**
	 * serviceBindRequested is set as soon as bindService is called, so onStart does not bind twice
	 * before onServiceConnected; onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * All enabled here; each flag gates both adding its context menu entry and acting on it in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Visibility to apply on the next blink tick; flipped after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so posted runnables such as dialog removal and
	 * showTrackInfo's UI work run on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track requested through the AutoPlayTrack intent extra; a value of 0 or more wins over
	 * autoPlayPending and is reset to -1 once acted on.
	 */
	private int autoPlayTrackIndex = -1;

	// Service connection
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Stores the bound service, refreshes the controls, then reconciles playlists: when the
		// service already holds a non-empty playlist that isSame as ours, the activity adopts the
		// service's object so both share one current index; when the service has none or an empty
		// one, ours is handed over; a different non-empty service playlist is left as it is.
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder exposes the service through serviceReference.get(); the null checks below
			// cover a reference that yields nothing.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Refreshing before the reconciliation shows the current service state right away,
			// even when the service plays some other playlist.
			refreshPlayerUi();

			// A paused session of this playlist resumes the blinking current-time display.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
				startBlink();
			}

			if (playlist != null && audioService != null) {
				final Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					final boolean areEqual = playlist.isSame(currentPlaylist);
					if (areEqual) {
						playlist = currentPlaylist;
						// Every hand-over of a playlist to the service in this class resets
						// indexOffset to 0 and switches autoplay off together with it.
						audioService.indexOffset = 0;
						audioService.setAutoPlay(false);

						final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(currentPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.indexOffset = 0;
					audioService.setAutoPlay(false);
				}

				// If something requested explicitly that we start playing a particular track then
				// we do that, even though we may be connecting to a non-autoplaying service
				// left over from a prior session
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Indicators are read from the saved preferences rather than from either playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	// Service connection
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Points the shared cache service at the common cache file, merges this activity's own
		// cache file into it, then starts a CacheRefreshTask to reconcile cache state with the
		// playlist.
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;

			final String cacheFilename = "audio_cache.dat";
			// When the service holds a map under another name, a service with no current name is
			// simply switched; otherwise the old file is saved and unloaded first, e.g. a current
			// file other.dat is saved, unloaded, and then replaced. An already matching name
			// leaves the service untouched.
			if (cacheFilename.length() > 0) {
				if (audioCacheService.cacheMap != null) {
					if (!cacheFilename.equals(audioCacheService.currentFilename)) {
						if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
							audioCacheService.setCurrentFile(cacheFilename, true);
						}
						else {
							// Save and close the previous cache before switching files
							audioCacheService.saveCache(audioCacheService.currentFilename);
							// Unloading after the save keeps the previous cache's contents on disk
							// before the service switches files.
							audioCacheService.unloadCache(audioCacheService.currentFilename);
							audioCacheService.setCurrentFile(cacheFilename, false);
						}
					}
				}
				else {
					audioCacheService.setCurrentFile(cacheFilename, false);
				}
			}

			// Merge the activity's own cache file into the shared one
			final String activityCacheFilename = "Audio502364_cache.dat";
			// The merge only runs when the service has not marked the per-activity file as not
			// found and that file is not the current one; AudioCacheLoader receives it with
			// MERGE_AND_DELETE set.
			if (activityCacheFilename.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, activityCacheFilename)
					&& !activityCacheFilename.equals(audioCacheService.currentFilename)) {
				final Intent mergeIntent = new Intent(audioCacheService, AudioCacheLoader.class);
				mergeIntent.putExtra("com.welvilin.elvis.ringtones.extra.FILENAME", activityCacheFilename);
				mergeIntent.putExtra("com.welvilin.elvis.ringtones.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(mergeIntent);
			}

			// The activity reference is assigned before execute because doInBackground reads the
			// playlist and both services through it.
			cacheRefreshTask = new CacheRefreshTask();
			cacheRefreshTask.activity = Audio502364.this;
			cacheRefreshTask.execute();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			pendingCacheTask = null;
		}
	};

	/**
	 * Builds the name "audio_event" by lowercasing a literal and adding a suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Each run flips the current-time label between visible and invisible; startBlink posts the
	 * first run after the timer's interval.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The running flag keeps repeated calls from posting the runnable more than once.
	 */
	private void startBlink() {
		if (blinkTimer != null) {
			if (!blinkTimer.running) {
				blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
				blinkTimer.running = true;
			}
		}
	}

	/**
	 * Removes pending ticks and forces the label visible so a stop never leaves the time hidden;
	 * with no currentTimeView looked up yet it does nothing.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
			blinkTimer.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Update displayed progress
	private Runnable progressUpdater = new Runnable() {
		// Polls the service position once a second; it reposts itself only while the service
		// reports playing, so the chain ends on pause or stop and refreshPlayerUi restarts it.
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				final int position = audioService.getCurrentPosition();
				// A position of -1 means the service has none to report; the bar is given that
				// value and the label shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * True only when the service is bound and its playlist isSame as the activity's; most UI
	 * updates and every broadcast in AudioServiceReceiver depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
	}

	/**
	 * Applies a shuffle mode to the activity playlist and to the service playlist, updates the
	 * indicator, stores the mode name under PLAYLIST_MODE and shows the optional toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// The service playlist reuses the activity's shuffle order when their sizes match or the
		// service has no items, so both walk tracks in the same order; e.g. a 10-entry order is
		// copied onto a 10-track service list, while a 12-track service list shuffles on its own.
		final Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffled = false;
				if (playlist != null) {
					if (playlist != null && playlist.shuffleOrder != null) {
						if (audioServicePlaylist.items == null || audioServicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == audioServicePlaylist.items.size()) {
							// Simply apply the shuffle order we have to the audio service
							audioServicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
							shuffled = true;
						}
					}
				}

				// Falls back to a separate shuffle when no order could be copied.
				if (!shuffled) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Save the preference
		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Pushes the repeat mode to the service and the local playlist, updates the indicator, stores
	 * the mode name under REPEAT_MODE and shows the optional toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Save the preference
		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Looks the indicator up each call, so it silently does nothing before the controls are
	 * inflated.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		// Set the icon
		final ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;

			// Shuffle on only recolors the button and keeps whatever drawable it currently shows.
			case SHUFFLE:
				image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
	 * drawable and differ only in color.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		// Set the icon
		final ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			switch (repeatMode) {
			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case OFF:
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * A named preference file separate from getPreferences, holding only the shuffle and repeat
	 * mode names.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.welvilin.elvis.ringtones.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode name with SEQUENTIAL as default; valueOf throws
	 * IllegalArgumentException for a stored name that is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// This fallback chain only runs when getAudioPreferences returns null; then the playlist,
		// then the service, then SEQUENTIAL is used.
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Same scheme as getShuffleMode with OFF as default and the same valueOf rule for unknown
	 * names.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}

			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Below Android M no runtime write-settings grant exists, so the check passes; from M on it
	 * asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this)));
	}

	/**
	 * A missing TelephonyManager counts as voice capable; only PHONE_TYPE_NONE disables the
	 * ringtone option.
	 */
	private boolean isVoiceCapable() {
		final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The up action is only reachable under the material theme.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isTheme(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio502364_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Saves the track info fetch, dialog contents and control flags so onCreate can rebuild them
	 * after recreation.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stored only while a fetch is pending; onCreate reads its presence as a track info state.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
		}

		// Save the last bad HTML page
		outState.putString(LAST_BAD_7HTML, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read from the live dialog view only while it is showing, so a
		// closed dialog keeps its last value.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// Save control state
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
		// These three flags let onCreate skip recomputing the refresh action when the playlist
		// manager is busy loading.
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Flags that the activity is being recreated for a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Carries the current track and player state of the service's playlist over to a newly
	 * loaded playlist, then hands the new playlist to the service.
	 */
	private void applyServicePlaylistState(final Playlist loadedPlaylist) {
		// Callers assign the new playlist to the playlist field before calling, so the field
		// comparison below compares the service's list against the newly loaded one.
		if (audioService != null && loadedPlaylist != null) {
			final Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// Makes sure Playlist's static setup has run before its fields are compared.
				Playlist.ensureInitialized();

				// Stays true when the service already holds this very object or every listed field
				// is equal; then only the player state is copied.
				boolean unchanged = true;
				if (playlist != serviceList) {
					if (playlist != null) {
						if (!ObjectUtils.equal(serviceList.name, playlist.name) || !ObjectUtils.equal(serviceList.id, playlist.id)
								|| !ObjectUtils.equal(serviceList.title, playlist.title) || !ObjectUtils.equal(serviceList.folder, playlist.folder)
								|| !ObjectUtils.equal(serviceList.shuffleMode, playlist.shuffleMode) || !ObjectUtils.equal(serviceList.playbackMode, playlist.playbackMode)
								|| !ObjectUtils.equal(serviceList.repeatMode, playlist.repeatMode) || !ObjectUtils.equal(serviceList.position, playlist.position)
								|| !ObjectUtils.equal(serviceList.items, playlist.items) || !ObjectUtils.equal(serviceList.shuffleOrder, playlist.shuffleOrder)) {
							unchanged = false;
						}
					}
					else {
						unchanged = false;
					}
				}

				if (!unchanged) {
					// A service list for a different playlist is left alone and the loaded
					// playlist is not handed over here.
					if (!serviceList.isSame(loadedPlaylist)) {
						return;
					}

					// The service list's current index is trusted only when its item matches the
					// service's current item; otherwise the index is recovered by searching the
					// loaded playlist.
					int currentIndex = serviceList.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.same(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
						final AudioItem trackItem = audioService.getCurrentItem();
						currentIndex = -1;
						if (trackItem != null) {
							// Try for object equality
							if (loadedPlaylist.items != null) {
								// Searches by object equality first, e.g. a current item equal to
								// entry 5 of the new list gives index 5.
								final int size = loadedPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (trackItem.equals(loadedPlaylist.items.get(i))) {
										currentIndex = i;
										break;
									}
								}
							}

							// Failing object equality then try matching the track source
							if (currentIndex == -1) {
								// Falls back to a case-insensitive uri match, so a track reordered
								// by expansion is still found.
								final String trackUri = trackItem.uri;
								if (loadedPlaylist.items != null && trackUri != null) {
									final int size = loadedPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (trackUri.equalsIgnoreCase(loadedPlaylist.items.get(i).uri)) {
											currentIndex = i;
											break;
										}
									}
								}
							}
						}
					}

					// A -1 index from a failed search leaves the loaded playlist's own current
					// index untouched.
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Copies the service's player state even when nothing else changed, so row
				// indicators match the service.
				loadedPlaylist.playerState = audioService.getState();
			}

			// Reached both when the service had a list and when it had none.
			audioService.setPlaylist(loadedPlaylist);
			audioService.indexOffset = 0;
		}
	}

	/**
	 * Receives the playlist manager's outcomes and swaps the activity's playlist, keeping the
	 * user's repeat and shuffle modes and the service's current track.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.welvilin.elvis.ringtones.Audio502364.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: true when the service has no
				// playlist or is playing the old one.
				final boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));

				// Save the current repeat and shuffle mode to apply to new playlist
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The loaded playlist is handed over through a static holder on the manager rather
				// than in the intent.
				final Playlist loadedPlaylist = Audio502364_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Stored user preferences override whatever modes the loaded playlist carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries the service's current track and state over before the adapter shows
					// the new list.
					applyServicePlaylistState(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the playlist for next time
					savePlaylist();

					// Re-sends the playlist even if applyServicePlaylistState returned early for a
					// list it did not consider the same.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.indexOffset = 0;
					}

					// Called to resume audio state on the UI only
					refreshPlayerUi();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
						startBlink();
					}
				}
			}

			else if ("com.welvilin.elvis.ringtones.Audio502364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Attempt to expand the playlist right away
				expandPlaylist();
			}
			else if ("com.welvilin.elvis.ringtones.Audio502364.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// A finished expansion is applied like a load but not saved here; the manager was
				// asked to save after expanding, and the spinner is stopped whether or not a
				// playlist arrived.
				final boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));

				// Save the current repeat and shuffle mode to apply to new playlist
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Audio502364_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyServicePlaylistState(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.indexOffset = 0;
					}
				}

				stopRefreshAnimation();
			}

			else if ("com.welvilin.elvis.ringtones.Audio502364.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant, because valueOf throws for
				// unknown text.
				final String status = intent.getStringExtra("com.welvilin.elvis.ringtones.PlaylistManager.extra.STATUS");
				if (status != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					// Save and load failures are ignored; only an expansion failure needs to stop
					// the refresh spinner.
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Translates player broadcasts into control bar updates, ignoring everything while the service
	 * plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.welvilin.elvis.ringtones.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.STATE");
				// The STATE extra must be a State name, since valueOf throws on null or unknown
				// text.
				intent.getIntExtra("com.welvilin.elvis.ringtones.extra.PLAYER_TYPE", 0);

				final AudioService.State state = AudioService.State.valueOf(stateString);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Stopped:
					// The bar is looked up again because onStop drops the reference.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlink();

					// Blanks the title when playback stops, unless the title is already the
					// no-track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;

				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;

				default:
					break;
				}

				// Every state change refreshes all rows so per-track play indicators follow the
				// service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}

			else if ("com.welvilin.elvis.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
				// Update current time
				if (seekBar != null) {
					// The broadcast carries the position; a missing extra resets the bar to 0.
					final int seekPosition = intent.getIntExtra("com.welvilin.elvis.ringtones.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.welvilin.elvis.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string; while stopped, any other text is
				// blanked, matching the Stopped branch above.
				if (newText == null || newText.length() == 0) {
					newText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					newText = "";
				}

				setTrackTitle(newText);
			}
			else if ("com.welvilin.elvis.ringtones.broadcast.ERROR".equals(action)) {
				final String error = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Sets up the controls and list, restores saved state, then builds the playlist in place or
	 * asks the playlist manager for it, depending on whether it is loading and expandable.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored before anything else because the receivers registered in onStart need it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio502364_activity_title);

		// Inflates the transport bar into the stub; with NO_ID the inflated root keeps the id
		// given by the music_controls layout.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Initialize some views
		if (playButton == null) {
			// Views are looked up only when not yet cached, the same lazy pattern the setter
			// helpers use.
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain the recycler view; later code calls it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Finds the entry whose value, prefixed with the package name and a dot, equals this
		// class's name; no match leaves -1.
		if (activityIndex == -1) {
			// Find this activity's position in the list of activity classes
			final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			final String className = getClass().getName();
			final String packagePrefix = getPackageName() + ".";
			int index = -1;
			for (int i = 0; i < classNames.length; i++) {
				if (className.equals(packagePrefix + classNames[i])) {
					index = i;
					break;
				}
			}
			activityIndex = index;
		}

		// Marks that the saved state had track info showing or being fetched, which forces a zero
		// maximum age when the stored playlist is loaded.
		boolean statedHasTrackInfo = false;

		if (savedInstanceState != null) {
			// Restore persistent fields
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			// Either a visible info dialog or a pending fetch counts as track info state.
			statedHasTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML);

			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null) {
				statedHasTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			// A restored title is shown immediately, before the service connects.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restore control state
			refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			// Restored here so the branch below can skip recomputing them while the manager is
			// busy.
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// An AutoPlayTrack extra of 0 or more asks for that track as soon as the service
			// connects.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Always cleared here, so only autoPlayTrackIndex can request playback from onCreate.
		autoPlayPending = false;

		// With no load in progress, an expandable playlist is requested from the manager and
		// anything else is built immediately from resources.
		if (!Audio502364_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Try to load the stored playlist if it is within 24 hours of the last save
				final long maxAgeOfStoredPlaylist = (!showingTrackInfo && !statedHasTrackInfo ? Audio502364_PlaylistManager.DEFAULT_MILLISECS : 0L);
				// The manager answers with a broadcast handled by PlaylistManagerReceiver.
				loadPlaylist(maxAgeOfStoredPlaylist);
			}
			else {
				// The four resource arrays are parallel, so entry i of each describes the same
				// track.
				final Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = PLAYLIST_ID;
				builder.sourceType = Playlist.Builder.SourceType.RESOURCES;
				final Resources resources = getResources();
				builder.setTracks(resources.getStringArray(R.array.Audio502364_track_files), resources.getStringArray(R.array.Audio502364_track_titles),
						resources.getStringArray(R.array.Audio502364_track_descriptions), resources.getStringArray(R.array.Audio502364_track_types));

				builder.playbackMode = Playlist.PlaybackMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();

				// Shown at once; the service gets it when the connection callback reconciles
				// playlists.
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			// While a load is already running, the refresh action is only recomputed on a fresh
			// start, because saved state carries it otherwise.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}

			// Start the progress to show that we are handling the "expand" operation
			final boolean isExpanding = Audio502364_PlaylistManager.isExpanding(this);
			// A running expansion shows the spinner, or defers it until the menu exists.
			if (isExpanding) {
				startRefreshAnimation();
			}
		}

		// Hardware buttons setting to control media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ads
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Assumes the window service exists; only the display is null-checked.
		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Initialize the control colors
		applyThemeColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(final int selectedMenuItemColor, final int toolbarSwatch) {
		// Color the controls area the menu item color
		if (selectedMenuItemColor != -1) {
			// -1 means no menu item color was picked, and the container keeps its background.
			toolbarColor = selectedMenuItemColor;
			final LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsContainer != null) {
				controlsContainer.setBackgroundColor(toolbarColor);
			}
		}

		// Recolors all controls with the new swatch.
		applyThemeColors(toolbarSwatch);
	}

	/**
	 * Binds the player and cache services and registers the three local receivers; onStop undoes
	 * each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Re-read on each start so a changed preference takes effect.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service
		if (!serviceBound && !serviceBindRequested) {
			// Marked before binding so a repeated onStart or playTrackAt does not bind a second
			// time.
			serviceBindRequested = true;
			final Intent intent = new Intent("com.welvilin.elvis.ringtones.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.welvilin.elvis.ringtones.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, matching the unconditional unbind in onStop.
		bindService(new Intent("com.welvilin.elvis.ringtones.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Receivers are registered only while null; onStop unregisters and nulls them, so each
		// start registers exactly once.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.welvilin.elvis.ringtones.broadcast.STATE_CHANGED");
			filter.addAction("com.welvilin.elvis.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.welvilin.elvis.ringtones.broadcast.POSITION_CHANGED");
			filter.addAction("com.welvilin.elvis.ringtones.broadcast.TRACK_CHANGED");
			filter.addAction("com.welvilin.elvis.ringtones.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.welvilin.elvis.ringtones.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.welvilin.elvis.ringtones.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Start listening for playlist events
			final IntentFilter filter = new IntentFilter("com.welvilin.elvis.ringtones.Audio502364.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.welvilin.elvis.ringtones.Audio502364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.welvilin.elvis.ringtones.Audio502364.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.welvilin.elvis.ringtones.Audio502364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.welvilin.elvis.ringtones.Audio502364.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Called only to resume the audio state on the UI
		refreshPlayerUi();
	}

	/**
	 * Persists the list position and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		
		retainingConfiguration = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Inflates the options menu, pins share as an action and keeps refresh only when
	 * needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Keeps a reference to the refresh item for the spinner helpers.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Restart the animation on the recreated menu item if it was running
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The two extra arguments go to the base class's own menu handling.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Fills the result dialog from the trackInfo fields, or starts the metadata fetch for the
	 * progress dialog.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or null title falls back to the track_has_no_title string.
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section below shows its heading, separator line and text only when its
				// value is non-empty and hides all three otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog has laid out its
						// content.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the saved scroll position
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case DIALOG_GET_TRACK_INFO:
			// Because the fetch starts here, a progress dialog restored after recreation restarts
			// it with the item that onCreate read back.
			final AudioItem trackItem = pendingTrackInfoItem;
			if (trackItem != null) {
				// Stream tracks use the stream metadata task, other tracks the playlist file or
				// remote task.
				if (trackItem.type.isStream()) {
					// A uri matching lastBadHtml, or a null uri, skips the fetch and shows the
					// dialog with empty metadata.
					if (!isNewHtml(trackItem.uri)) {
						showTrackInfo(trackItem, StreamMetadata.empty());
						return;
					}

					// Keep this for callbacks from configuration changes
					pendingTrackInfoItem = trackItem;

					// Use the shoutcast metadata HTML parsing procedure
					final OnTaskFinishedCallback callback = new OnTaskFinishedCallback() {
						@Override
						public void onTaskFinished(final StreamMetadata metadata) {
							showTrackInfo(trackItem, metadata);
						}
					};

					// Kept in metadataTask so cancelling the dialog or destroying the activity can
					// cancel it.
					final ShoutcastMetadataTask infoTask = new ShoutcastMetadataTask(callback);
					metadataTask = infoTask;
					infoTask.execute(new String[] { trackItem.uri });
				}
				else {
					// Keep this for callbacks from configuration changes
					pendingTrackInfoItem = trackItem;

					final OnTaskFinishedCallback callback = new OnTaskFinishedCallback() {
						@Override
						public void onTaskFinished(final StreamMetadata metadata) {
							showTrackInfo(trackItem, metadata);
						}
					};

					// Parse the M3U or PLS file for track title metadata
					if (trackItem.isAsset()) {
						// Asset tracks are parsed from the app's assets through a file descriptor.
						final PlaylistFileMetadataTask infoTask = new PlaylistFileMetadataTask(callback);
						metadataTask = infoTask;

						try {
							String assetPath = trackItem.uri;
							// Assets live under the playlist folder when one is set, e.g. folder
							// audio and uri a.m3u give audio/a.m3u.
							if (playlist.folder != null && !"".equals(playlist.folder)) {
								assetPath = playlist.folder + "/" + assetPath;
							}

							infoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						}
						catch (IOException e) {
							e.printStackTrace();

							// Remove the dialog manually
							metadataTask = null;
							// On an open failure the state is cleared and the dialog removal is
							// posted, so it runs after this prepare call returns, and the info
							// dialog then opens with no metadata.
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);
										showTrackInfo(trackItem, null);
									}
								});
							}
						}
					}
					else {
						// Any other track's uri is fetched by the remote metadata task.
						final RemoteMetadataTask infoTask = new RemoteMetadataTask(callback);
						metadataTask = infoTask;
						infoTask.execute(new String[] { trackItem.uri });
					}
				}
			}
			else {
				// Remove the dialog manually
				if (handler != null) {
					// With nothing to fetch, the progress dialog is removed on the next main-loop
					// pass.
					handler.post(new Runnable() {
						@Override
						public void run() {
							Audio502364.this.removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				}
			}
			break;

		}
	}

	/**
	 * False for a null url and for the url recorded in lastBadHtml.
	 */
	private boolean isNewHtml(final String pageUrl) {
		return (pageUrl != null && !pageUrl.equals(lastBadHtml));
	}

	/**
	 * Both buttons share one listener, which tells them apart by button id; the cancel listener
	 * covers back and outside taps.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Ends the permission chain: records the request, asks for storage permission if needed,
	 * otherwise starts SetRingtoneService for request codes 1, 2 and 3 and resets the pending
	 * values.
	 */
	private void handleStoragePermission(final int requestCode, final int contextMenuItemId) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = contextMenuItemId;

		// The request code passed to requestPermissions comes back to onRequestPermissionsResult,
		// which reads the track from pendingTrackIndex.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// A denied request shows the rationale first; only its OK button asks again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an expanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, final int buttonId) {
						switch (buttonId) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio502364.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			// Start a service to set the ringtone
			switch (requestCode) {
			// Codes 1, 2 and 3 map to the ringtone, notification and alarm types.
			case 1:
				startRingtoneService(contextMenuItemId, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				startRingtoneService(contextMenuItemId, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				startRingtoneService(contextMenuItemId, RingtoneManager.TYPE_ALARM);
				break;
			}

			// Cleared after a direct start because no callback will follow.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Explains the need and then opens the system write-settings screen for this app with request
	 * code 50; onActivityResult continues the chain.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int contextMenuItemId) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = contextMenuItemId;

		// Show an expanation to the user *asynchronously* -- don't block
		// this thread waiting for the user's response! After the user
		// sees the explanation, try again to request the permission.
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialogInterface, final int buttonId) {
				switch (buttonId) {
				case DialogInterface.BUTTON_POSITIVE:
					// The intent names this package so the settings screen opens on its entry.
					final Intent manageWriteSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					manageWriteSettingsIntent.setData(Uri.parse("package:com.welvilin.elvis.ringtones"));
					startActivityForResult(manageWriteSettingsIntent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Builds both managed dialogs once each; later showings only go through onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// fields.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();

		case DIALOG_GET_TRACK_INFO:
			// Indeterminate progress dialog shown while metadata is fetched.
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					// Cancel the worker task if there is one
					if (metadataTask != null) {
						// Cancelling the dialog cancels the task and removes the dialog, so the
						// next showing goes through onCreateDialog again.
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			return dialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Cancels any running metadata fetch; unbinding already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingTrackInfoItem = null;
		// Dropped so a late callback sees no service.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the refresh, share, mode, go-to and stop menu items; items left unhandled go to the
	 * base class.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();

		boolean handled = false;

		switch (itemId) {
		// Saves the scroll position before the expansion replaces the list.
		case R.id.refresh:
			saveListState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.share:
			String shareText = "";

			// May be playing or started already (paused or stopped) or freshly starting
			if (audioService != null && audioService.hasTrack()) {
				// Share text starts as listening_to with the service's now-playing text, unless
				// that text is the no-track string.
				final String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlayingText);
				}

				final AudioItem nowPlayingItem = audioService.getCurrentItem();
				if (nowPlayingItem != null && nowPlayingItem.isShareableUrl()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}

					shareText += nowPlayingItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// With no loaded service track, the local playlist's current item is described
				// instead.
				shareText = buildNowPlayingText(playlist.getCurrentItem());
			}

			// Both sources empty falls back to the activity title.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
			}

			final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);

			startActivity(sharingIntent);

			handled = true;
			break;

		// Shuffle items leave handled false, so the base class also sees them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		// Repeat items only count as handled when a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		// Always answers with the no-current-track message.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
		}

		return (handled ? true : super.onOptionsItemSelected(item));
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes before the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				final MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int modeItemId = R.id.repeat_mode_off;
				// Unknown and OFF modes keep the repeat-off entry.
				switch(repeatMode) {
				case ONE_TRACK:
					modeItemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					modeItemId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				final MenuItem modeItem = subMenu.findItem(modeItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 start SetRingtoneService for the pending track when granted; an empty result
	 * array means the request was cancelled.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Cleared for every code, including ones passed to the base class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Code 50 returns from the write-settings screen.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		case 50:
			// Granted access with a pending request continues into the storage permission step;
			// anything else abandons the request.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					handleStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Brings an expandable playlist up to date: a saved expansion is redone and a saved playlist
	 * is reloaded.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();

			// The manager's last recorded status decides the action; other statuses do nothing.
			final PlaylistStatus status = Audio502364_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(Audio502364_PlaylistManager.DEFAULT_MILLISECS);
			}
		}
	}

	/**
	 * Asks the playlist manager to load the stored file; the outcome arrives as a PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(final long maxAgeOfStoredPlaylist) {
		final Intent loadIntent = new Intent("com.welvilin.elvis.ringtones.Audio502364.PlaylistManager.action.LOAD", null, this, Audio502364_PlaylistManager.class);
		loadIntent.putExtra("com.welvilin.elvis.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The maximum age tells the manager how old a stored playlist may be.
		loadIntent.putExtra("com.welvilin.elvis.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeOfStoredPlaylist);

		startService(loadIntent);
	}

	/**
	 * Saves, cancels cache work, unbinds both services and unregisters receivers, undoing onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is saving or expanding.
		if (playlistExpandable && !Audio502364_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelled before unbinding, since the task reads the cache service through the activity.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbinds when a bind was requested even if the connection never arrived.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// Unbound without a check because onStart binds it every time.
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped so these views are looked up again after restart.
		trackTitleView = null;
		seekBar = null;

		// Clears the spinner; a pending expansion restarts it in onCreateOptionsMenu or onCreate.
		stopRefreshAnimation();
	}

	/**
	 * Stores the first fully visible row and, when a playlist exists, its player state and current
	 * index in the activity preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// An empty or unlaid list yields NO_POSITION, stored as row 0.
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}

			// commit writes synchronously so the values survive an immediate process exit.
			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, firstVisiblePosition);
					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to write the current playlist to the shared file.
	 */
	private void savePlaylist() {
		final Intent saveIntent = new Intent("com.welvilin.elvis.ringtones.Audio502364.PlaylistManager.action.SAVE", null, this, Audio502364_PlaylistManager.class);
		saveIntent.putExtra("com.welvilin.elvis.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist is placed in the static holder before the service starts, since the intent
		// carries only the file name.
		Audio502364_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Hands the manager a skeleton playlist and the resource ids of the four track arrays; it
	 * fills in the tracks, saves them and broadcasts PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		final Intent expandIntent = new Intent("com.welvilin.elvis.ringtones.Audio502364.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio502364_PlaylistManager.class);

		// The skeleton carries the stored shuffle and repeat modes so the expanded list keeps
		// them.
		final Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = PLAYLIST_ID;
		builder.playbackMode = Playlist.PlaybackMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();

		// Set before startService so the manager finds it.
		Audio502364_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.welvilin.elvis.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio502364_track_files);
		expandIntent.putExtra("com.welvilin.elvis.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio502364_track_titles);
		expandIntent.putExtra("com.welvilin.elvis.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio502364_track_descriptions);
		expandIntent.putExtra("com.welvilin.elvis.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio502364_track_types);
		expandIntent.putExtra("com.welvilin.elvis.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// Save the playlist locally for subsequent use once it is built
		expandIntent.putExtra("com.welvilin.elvis.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// The spinner starts at once, or waits for the menu item if it does not exist yet.
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Shows the current playlist in the list, restores the saved scroll position and acts on
	 * pending autoplay requests.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter; later calls swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		}
		else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// Reposition the list view to the first completely visible item
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		// Restores the row saved by saveListState.
		if (preferences != null) {
			final int listIndex = preferences.getInt(LIST_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Without a service both requests stay pending for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean alreadyPlayingThis = playlist.isSame(audioService.getPlaylist());
				// Plays only when the service is stopped, or paused on another playlist, so a
				// paused session of this playlist is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlayingThis)) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else if (autoPlayPending) {
				boolean alreadyPlayingThis = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlayingThis)) {
					playTrackAt(0);
				}
			}
			else {
				// With no request pending nothing else changes.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Checks storage and track type, then asks SetRingtoneService to install the track as the
	 * given RingtoneManager type, reporting each failure with a toast.
	 */
	private void startRingtoneService(final int contextMenuItemId, final int ringtoneType) {
		final boolean externalStorageAvailable;
		final String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; read-only media cannot take the copied file.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			externalStorageAvailable = true;
		}
		else {
			// Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
			externalStorageAvailable = false;
		}

		if (externalStorageAvailable) {
			if (playlist != null) {
				// An invalid index yields no item and the could-not-get-item toast.
				final AudioItem item = (playlist.isValidIndex(contextMenuItemId) ? playlist.getItem(contextMenuItemId) : null);
				if (item != null) {
					// Prevent setting a stream as a ringtone
					if (item.type.isStream()) {
						// Live streams have no file to install, so they are refused with the type
						// named in the message.
						final String ringtoneTypeLabel = getRingtoneTypeLabel(ringtoneType);
						Toast.makeText(Audio502364.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel), Toast.LENGTH_LONG).show();
						return;
					}

					// Ringtones are refused on devices without telephony; notification and alarm
					// sounds still work.
					if (!isVoiceCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio502364.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// Start a service to set the ringtone
					final Intent ringtoneIntent = new Intent(Audio502364.this, SetRingtoneService.class);
					// The folder lets the service resolve the item's relative uri.
					ringtoneIntent.putExtra(EXTRA_AUDIO_ITEM, item);
					ringtoneIntent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
					ringtoneIntent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);

					startService(ringtoneIntent);
				}
				else {
					Toast.makeText(Audio502364.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio502364.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			final String ringtoneTypeLabel = getRingtoneTypeLabel(ringtoneType);
			Toast.makeText(Audio502364.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Plays the tapped row.
	 */
	@Override
	public void onTrackClick(final int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			// Created once with empty text and reused afterwards.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display label for toasts.
	 */
	private String getRingtoneTypeLabel(final int ringtoneType) {
		int label;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			label = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			label = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			label = R.string.alarm_sound;
			break;

		default:
			// Only the three types above are valid; any other value throws
			// IllegalArgumentException.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(label);
	}

	/**
	 * Builds the share line: the title plus any of album, artist and year in parentheses, then the
	 * uri when it is shareable, wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String fullTrackTitle = "";

		if (item != null) {
			final String shortTitle = item.title;
			if (shortTitle != null && shortTitle.length() > 0) {
				fullTrackTitle = shortTitle;

				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;

				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				// Present parts are joined with commas, e.g. title Song, album Live and artist
				// Band give Song (Live, Band); with none present no parentheses are added.
				if (hasAlbum || hasArtist || hasYear) {
					fullTrackTitle += " (";
					if (hasAlbum) {
						fullTrackTitle += album;
						if (hasArtist) {
							fullTrackTitle += ", " + artist;
							if (hasYear) {
								fullTrackTitle += ", " + year;
							}
						}
						else if (hasYear) {
							fullTrackTitle += ", " + year;
						}
					}
					else if (hasArtist) {
						fullTrackTitle += artist;
						if (hasYear) {
							fullTrackTitle += ", " + year;
						}
					}
					else if (hasYear) {
						fullTrackTitle += year;
					}
					fullTrackTitle += ")";
				}

				// A shareable uri is appended after a space.
				if (item.isShareableUrl()) {
					if (fullTrackTitle.length() > 0) {
						fullTrackTitle += " ";
					}

					fullTrackTitle += item.uri;
				}
			}
			else {
				// Without a title, the uri alone is described.
				final String trackDataSource = item.uri;
				if (trackDataSource != null && trackDataSource.length() > 0) {
					fullTrackTitle = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, fullTrackTitle);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.welvilin.elvis.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.welvilin.elvis.ringtones.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Makes the track current, hands the playlist to the service and sends a play request for that
	 * index.
	 */
	private void playTrackAt(final int trackIndex) {
		if (playlist != null) {
			// The index is set even if the adapter cannot supply the item below.
			playlist.setCurrentIndex(trackIndex);
		}

		final AudioItem selectionItem;
		// The item is looked up through the adapter's playlist; no adapter or no item means
		// nothing is sent.
		final PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (listAdapter != null) {
			selectionItem = (listAdapter.playlist != null ? listAdapter.playlist.getItem(trackIndex) : null);
		}
		else {
			selectionItem = null;
		}

		if (selectionItem != null) {
			if (audioService != null) {
				// The service is given the activity's playlist before the play request so the
				// index refers to this list.
				audioService.setPlaylist(playlist);
				audioService.indexOffset = 0;
				audioService.setAutoPlay(false);

				// Start playing this track
				final Intent serviceIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
				serviceIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
				startService(serviceIntent);

				// Dropped so the next setTrackTitle looks the view up again.
				trackTitleView = null;

				// If the service is not bound then bind to it again so the current track
				// details are retrieved
				if (!serviceBound) {
					// An unbound service is bound again with the play intent so the connection
					// callback refreshes the track details.
					serviceBindRequested = true;
					bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Finishes a fetch: clears the pending state, then on the main thread fills the trackInfo
	 * fields and shows the result dialog.
	 */
	private void showTrackInfo(final AudioItem loadTrackItem, final StreamMetadata metadata) {
		// Dismiss the dialog...
		metadataTask = null;
		// Cleared at once, so a recreation from here on does not restart the fetch.
		pendingTrackInfoItem = null;

		if (handler != null) {
			// Posted because task callbacks may arrive while dialog state is changing; the handler
			// runs it on the main thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);

					// The empty marker is compared by reference, and it and null both mean no
					// stream metadata.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						final String lineSeparator = System.getProperty("line.separator");

						trackInfoTitle = loadTrackItem.title;
						// A non-empty song title is appended after a blank line.
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle += lineSeparator + lineSeparator + metadata.getSongTitle();
						}

						String shoutcastInfo = "";

						// A server status of 0 shows the offline string, anything else online.
						String status = getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastInfo += status + lineSeparator;

						String streamParams = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						shoutcastInfo += streamParams + lineSeparator;
						streamParams = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						shoutcastInfo += streamParams + lineSeparator;
						streamParams = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						shoutcastInfo += streamParams + lineSeparator;
						streamParams = getString(R.string.metadata_bitrate, metadata.bitrate);
						shoutcastInfo += streamParams; // No trailing line sep

						trackInfoShoutcast = shoutcastInfo;

						trackInfoArtist = "";
						trackInfoAlbum = "";

						trackInfoYear = "";

						trackInfoDescription = loadTrackItem.description;
					}
					else {
						// Only the title and description are known
						trackInfoTitle = loadTrackItem.title;
						trackInfoShoutcast = "";
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = loadTrackItem.description;
					}

					// Each new result opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(loadTrackItem.uri);
				}
			});
		}
	}

	/**
	 * Shows the spinner on the refresh item, or leaves refreshAnimating set so onCreateOptionsMenu
	 * applies it once the item exists.
	 */
	private void startRefreshAnimation() {
		// Start the progress to show that we are handling the "expand" operation
		refreshAnimating = true;
		// Once the spinner is on the item the pending flag is cleared.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshAnimating = false;
		}
	}

	/**
	 * Removes the spinner and cancels any pending request for it.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshAnimating = false;
	}

	private void setTrackTitle(final String displayTitle) {
		// Stored even when the view is missing, so the saved state and later comparisons see the
		// latest title.
		statusText = displayTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(displayTitle);
		}
	}

	/**
	 * Looks the label up lazily and does nothing while the controls are missing.
	 */
	private void setCurrentTime(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Rebuilds the control bar from the service: disabled and reset when the service is absent or
	 * on another playlist, otherwise synced to its duration, position, title and play state.
	 */
	private void refreshPlayerUi() {
		// Looked up every call because onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The reset also refreshes the rows so no track stays marked as playing.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				// The seek bar maximum is the duration, so progress values are positions in the
				// same unit.
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service title is only applied when no title is shown yet or it is the
					// no-track text.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						final String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}

					// -1 means no position yet and shows 0:00.
					final int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					final int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTotalTime(TimeFormat.format(totalDuration));
					}
					else {
						setTotalTime("0:00");
					}

					// Restarts the once-a-second updater only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// Only touch changes seek; the updater's setProgress calls arrive with
						// fromUser false and are ignored.
						if (!fromUser) {
							// Ignore programmatic changes
							return;
						}

						if (audioService != null) {
							// Only set player position if playing or paused
							// but always update the current time display
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});

				// Shows pause only while the service is playing this playlist.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Set the play or pause button visibility
	 * @param isPlaying whether we are currently playing
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		// Pause appears only while playing and on this playlist; otherwise play shows.
		final boolean showPause = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Dispatches the transport and indicator buttons by view id.
	 */
	@Override
	public void onClick(final View v) {
		if (v == null) {
			return;
		}

		final int viewId = v.getId();

		// Play sends the playlist's current index, or 0 without a playlist, after handing the
		// playlist to the service.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.indexOffset = 0;

				// Start playing this track
				Intent serviceIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
				serviceIntent.putExtra(EXTRA_TRACK_INDEX, (playlist != null ? playlist.getCurrentIndex() : 0));
				serviceIntent.putExtra("com.welvilin.elvis.ringtones.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				final Intent serviceIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				final Intent serviceIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (viewId == R.id.prev) {
			// On this playlist the service moves; otherwise only the local cursor moves and the
			// rows refresh.
			if (isPlayingCurrentPlaylist()) {
				final Intent serviceIntent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null) {
				// Steps the local cursor back without starting playback.
				playlist.previous();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(Audio502364.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				final Intent serviceIntent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null) {
				// Steps the local cursor forward as a manual advance.
				playlist.next(Playlist.AdvanceType.MANUAL);

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(Audio502364.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// Toggles between sequential and shuffle with a toast.
			final Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode.
			final Playlist.RepeatMode mode = getRepeatMode();
			switch(mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Derives the active and inactive icon colors and applies them to the transport views.
	 */
	private void applyThemeColors(final int toolbarSwatch) {
		// Use either the supplied toolbar swatch color or the predefined toolbar theme color
		if (toolbarSwatch == -1) {
			// With -1, the active color is the toolbar theme's text color; an unresolved theme
			// keeps the current color.
			final int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				activeIconColor = ThemeUtils.getTextColor(ThemeUtils.obtainToolbarTheme(this, toolbarThemeRes));
			}
		}
		else {
			activeIconColor = toolbarSwatch;
		}

		// The secondary text color of the theme replaces this fallback when the theme resolves.
		inactiveIconColor = activeIconColor;
		final int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainToolbarTheme(this, toolbarThemeRes), activeIconColor);
		}

		final ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeIconColor);
		}

		final TextView leftText = (TextView) findViewById(R.id.time_current);
		if (leftText != null) {
			leftText.setTextColor(activeIconColor);
		}

		final ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Indicators start inactive here; updateShuffleIndicator and updateRepeatIndicator apply
		// the active color for enabled modes.
		final ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView rightText = (TextView) findViewById(R.id.time_total);
		if (rightText != null) {
			rightText.setTextColor(activeIconColor);
		}
	}

	/**
	 * Fills a track's context menu; the group id encodes the action and the item id carries the
	 * track index, both read back in onContextItemSelected.
	 */
	@Override
	public void onCreateTrackContextMenu(final ContextMenu menu, final int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			final AudioItem trackItem = playlist.getItem(trackIndex);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				// Track info is only offered when the item exists.
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs telephony, matching the check in startRingtoneService.
			if (ringtoneMenuEnabled && isVoiceCapable()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes the action from the group id and the track from the item id.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int trackIndex = item.getItemId();
		// Item id -1 marks entries without a track, passed to the base class.
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		// Groups 1 to 4 and 6 match the entries added above; 11 to 19 cover cache and playback
		// actions.
		switch (item.getGroupId()) {
		case 1:
			if (ringtoneMenuEnabled) {
				// Write-settings access is ensured first, then storage permission, then the
				// service starts.
				if (canWriteSettings()) {
					handleStoragePermission(1, trackIndex); // 1 = RINGTONE
				}
				else {
					requestWriteSettingsPermission(1, trackIndex); // 1 = RINGTONE
				}
			}
			return true;

		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					handleStoragePermission(2, trackIndex); // 2 = NOTIFICATION
				}
				else {
					requestWriteSettingsPermission(2, trackIndex); // 2 = NOTIFICATION
				}
			}
			return true;

		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					handleStoragePermission(3, trackIndex); // 3 = ALARM
				}
				else {
					requestWriteSettingsPermission(3, trackIndex); // 3 = ALARM
				}
			}
			return true;

		case 4:
			if (shareMenuEnabled) {
				// Stays null if the playlist or item is missing, so nothing is started.
				Intent sharingIntent = null;

				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						// The share text uses the same builder as the options menu share.
						String shareText = buildNowPlayingText(trackItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
						}

						sharingIntent = new Intent(Intent.ACTION_SEND);
						sharingIntent.setType("text/plain");
						sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (sharingIntent != null) {
					startActivity(sharingIntent);
				}
			}
			return true;

		case 6: // Track info
			if (playlist != null) {
				final AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					trackItem.type.isStream();

					// Keep this for callbacks from configuration changes
					pendingTrackInfoItem = trackItem;
					// The fetch itself starts in onPrepareDialog.
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			return true;

		// Downloads the track into the cache and plays it when the download completes.
		case 11: // Play from cache
			if (playlist != null) {
				final AudioItem trackItem = playlist.getItem(trackIndex);
				// Only cacheable non-stream tracks can be downloaded.
				if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isStream()) {
					// Each PendingIntent gets its own request code from RequestCodes.next.
					final int requestCode = RequestCodes.next();
					final String trackTitle = trackItem.title;

					// Intent that starts playing the track once it has been downloaded
					final Intent playIntent = new Intent("com.welvilin.elvis.ringtones.audio.action.PLAY", null, this, AudioService.class);
					// The play intent carries the playlist id, manager prefix and a pending load
					// intent so the service can load the playlist itself when the download
					// finishes.
					playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
					playIntent.putExtra("com.welvilin.elvis.ringtones.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						playIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					}
					playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio502364_PlaylistManager.getPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						playIntent.putExtra(EXTRA_TITLE, trackTitle);
					}

					// The load intent targets the same stored file as loadPlaylist.
					final Intent loadIntent = Audio502364_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					// Without a pending intent playback cannot be chained, so the request is
					// abandoned.
					final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					// A bound cache service is called directly; otherwise an intent starts it with
					// the same request.
					if (audioCacheService != null) {
						audioCacheService.download(trackItem.uri, false, true, playPendingIntent);
					}
					else {
						final Intent downloadIntent = new Intent("com.welvilin.elvis.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.welvilin.elvis.ringtones.extra.FROM_URI", trackItem.uri);
						downloadIntent.putExtra("com.welvilin.elvis.ringtones.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.welvilin.elvis.ringtones.extra.AUTOPLAY_INTENT", playPendingIntent);
						startService(downloadIntent);
					}

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;

		// Downloads without playing afterwards.
		case 12: // Cache
			if (playlist != null) {
				final AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isStream()) {
					// Same direct-or-intent split as play from cache, with autoplay off.
					if (audioCacheService != null) {
						audioCacheService.downloadFile(trackItem.uri);
					}
					else {
						// This will load the cache item and then download it
						final Intent loadIntent = new Intent("com.welvilin.elvis.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						loadIntent.putExtra("com.welvilin.elvis.ringtones.extra.FROM_URI", trackItem.uri);
						loadIntent.putExtra("com.welvilin.elvis.ringtones.extra.AUTOPLAY", false);
						startService(loadIntent);
					}
				}
			}
			return true;

		// Cancels a queued or running download of the track's uri.
		case 13: // Stop caching
			if (playlist != null && audioCacheService != null) {
				final AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					final String trackUri = trackItem.uri;
					if (audioCacheService.cacheMap != null && trackUri != null && trackUri.length() > 0) {
						final CacheItem.Status status = audioCacheService.cacheMap.getStatus(trackUri);
						// Other statuses have nothing to cancel.
						if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
							// The cancel intent carries the uri, a timestamp and the active cache
							// file name.
							final Intent cancelIntent = new Intent("com.welvilin.elvis.ringtones.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
							cancelIntent.putExtra("com.welvilin.elvis.ringtones.extra.FROM_URI", trackUri);
							cancelIntent.putExtra("com.welvilin.elvis.ringtones.extra.TIMESTAMP", System.currentTimeMillis());
							cancelIntent.putExtra("com.welvilin.elvis.ringtones.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFilename);
							audioCacheService.startService(cancelIntent);
						}
					}
				}
			}
			return true;

		// Both ids play the chosen track.
		case 14: // Play
		case 15:
			playTrackAt(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		// Pause and stop only act when the chosen track is the service's current one on this
		// playlist.
		case 16: // Pause
		{
			if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.indexOffset = 0;
				audioService.setAutoPlay(false);

				final Intent serviceIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		return true;

		case 17: // Stop
		{
			if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.indexOffset = 0;
				audioService.setAutoPlay(false);

				final Intent serviceIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		return true;

		case 18: // Unload
		{
			// Resets stored progress to 0; the current track is also rewound.
			if (audioService != null && playlist != null) {
				boolean unloaded = false;
				// For the track being played the service seeks to the start as well.
				if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.indexOffset = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemKey(trackIndex), 0);
					}
					unloaded = true;
				}
				else if (audioCacheService != null) {
					// Other tracks only have their saved progress reset.
					audioCacheService.setProgress(playlist.getItemKey(trackIndex), 0);
					unloaded = true;
				}

				if (unloaded) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		return true;

		// Deletes the cached file directly or through a DELETE intent to the cache service.
		case 19: // Remove from cache
		{
			if (playlist != null) {
				final AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					if (audioCacheService != null) {
						// Delete the local file and remove the cache item for the selected track
						audioCacheService.deleteCachedFile(trackItem.uri);
					}
					else {
						final Intent deleteIntent = new Intent("com.welvilin.elvis.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.welvilin.elvis.ringtones.extra.FROM_URI", trackItem.uri);
						startService(deleteIntent);
					}
				}
			}
		}
		return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Runs on a worker thread and reconciles cache records with the files on disk and with what
	 * the service plays, reporting whether any record changed.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * Must be set before execute; every field access goes through it.
		 */
		Audio502364 activity;

		@Override
		protected void onCancelled() {
		}

		/**
		 * Reads the activity's playlist and services from the worker thread each time.
		 */
		@Override
		protected Boolean doInBackground(final Object... params) {
			boolean hasChange = false;
			// Nothing is checked without a playlist and a bound cache service.
			if (activity.playlist != null && activity.audioCacheService != null) {
				final String externalStorageState = Environment.getExternalStorageState();
				// Read-only storage still lets existing files count as present.
				final boolean externalStorageAvailable = (Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState));
				// Queued downloads are only started with a network connection.
				final boolean hasInternet = NetworkCheck.isConnected();

				AudioItem currentTrackItem;
				if (activity.audioService != null) {
					final boolean isPlayingCurrentPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
					if (isPlayingCurrentPlaylist) {
						currentTrackItem = activity.audioService.getCurrentItem();
					}
					else {
						// A placeholder current item when the service plays another playlist.
						currentTrackItem = AudioItem.empty();
					}

					final int size = activity.playlist.size();
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem == null) {
							continue;
						}
						final String trackUri = trackItem.uri;

						boolean isSelectedTrack = false;
						// Uris are normalized and compared case-insensitively to find the track
						// the service plays.
						if (currentTrackItem != null && trackItem.uri != null && currentTrackItem.uri != null) {
							isSelectedTrack = (AudioItem.normalizeUri(trackItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentTrackItem.uri)));
						}

						// Only tracks with a cache record are checked.
						if (activity.audioCacheService.hasItem(trackUri)) {
							final CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
							// A cached flag whose file is gone is cleared; a DOWNLOADED record
							// gets the flag when its file exists and is reset to NONE otherwise.
							if (cacheItem.cached) {
								if (!(externalStorageAvailable && activity.audioCacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(trackUri)).exists())) {
									activity.audioCacheService.setFlag(trackUri, false);
									hasChange = true;
								}
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								// Both outcomes count as a change.
								if (externalStorageAvailable && activity.audioCacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(trackUri)).exists()) {
									activity.audioCacheService.setFlag(trackUri, true);
								}
								else {
									activity.audioCacheService.setStatus(trackUri, CacheItem.Status.NONE);
								}

								hasChange = true;
							}

							// Read from the record fetched before any status changes above.
							final CacheItem.Status status = cacheItem.status;
							// Queued non-stream cacheable tracks start downloading.
							if (hasInternet && status == CacheItem.Status.QUEUED) {
								final boolean notAStream = trackItem.isCacheable() && !trackItem.type.isStream();

								// Download this item only if it's not being streamed
								if (notAStream) {
									activity.audioCacheService.downloadFile(trackItem.uri);
								}
							}
							else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
								// A playing or streaming mark on a track the service is not
								// playing is reset to STOPPED.
								if (!isPlayingCurrentPlaylist || !isSelectedTrack) {
									activity.audioCacheService.setStatus(trackUri, CacheItem.Status.STOPPED);
									hasChange = true;
								}
							}
						}

						// The current track is marked STREAMING, PLAYING or PAUSED from the
						// service's state.
						if (isPlayingCurrentPlaylist && isSelectedTrack) {
							// Ensure that current track shows as being played
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(trackUri, CacheItem.Status.STREAMING);
								}
								else {
									activity.audioCacheService.setStatus(trackUri, CacheItem.Status.PLAYING);
								}
								hasChange = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(trackUri, CacheItem.Status.PAUSED);
								hasChange = true;
							}
						}
					}
				}
				else {
					// Without a player service only the file checks run.
					final int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem == null) {
							continue;
						}
						final String trackUri = trackItem.uri;

						if (activity.audioCacheService.hasItem(trackUri)) {
							final CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
							if (cacheItem.cached) {
								if (!(externalStorageAvailable && activity.audioCacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(trackUri)).exists())) {
									activity.audioCacheService.setFlag(trackUri, false);
									hasChange = true;
								}
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								if (externalStorageAvailable && activity.audioCacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(trackUri)).exists()) {
									activity.audioCacheService.setFlag(trackUri, true);
								}
								else {
									activity.audioCacheService.setStatus(trackUri, CacheItem.Status.NONE);
								}

								hasChange = true;
							}
						}
					}
				}
			}

			// True when any record changed, which makes onPostExecute refresh the list.
			return hasChange;
		}

		@Override
		protected void onPostExecute(final Boolean hasChange) {
			// A cancelled task does not touch the list.
			if (!isCancelled()) {
				if (hasChange && activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
