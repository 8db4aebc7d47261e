/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and stores a status name in private shared
 * preferences, which other components read through the static status checks. A load reads a file
 * through Playlist.Loader, checks its age and, on success, makes the result the static current
 * playlist. An expand builds a new playlist from four string-array resources on top of that
 * current playlist and can then save it, and a save writes the current playlist to an app-private
 * file. Cancel requests are caught in onStartCommand before they are queued: they flag the running
 * loader or expander and stop the service.
 */
package com.welvilin.elvis.ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous playlist load, expand and save requests
 * on a separate handler thread.
 */
public class Audio502364_PlaylistManager extends IntentService {

    /**
     * Holds the loader for whichever load or save ran last, because savePlaylist reuses this
     * field. It is volatile because onStartCommand and onDestroy read and change its state on the
     * main thread while the worker thread uses it.
     */
    private volatile Playlist.Loader loader; // Loader and saver task
    private volatile Playlist.Expander expander; // Expander task

    /**
     * Set on the main thread by a cancel request and read by the worker thread between steps of a
     * load or expand; volatile makes that write visible to the worker.
     */
    private volatile boolean cancelled; // Whether task is cancelled
    /**
     * Mirrors the last value passed to setStatus, so broadcasts can add it as EXTRA_STATUS without
     * reading preferences back.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Current status

    // Current playlist, loaded or expanded
    private static Playlist currentPlaylist;

    // Manager for sending local broadcasts
    private LocalBroadcastManager broadcastManager;

    // Get prefix for this class
    public static String getPrefix() {
        // Returns the prefix used for actions; the extras are built from EXTRA_PREFIX instead.
        return PREFIX;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * The static field is shared with the worker thread, which overwrites it after each successful
     * load or expand.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Read stored status of playlist manager
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when nothing has been stored yet, for example before the service has
        // handled any request.
        PlaylistStatus status =
                PlaylistStatus.UNKNOWN;
        // Must name the same preference file that setStatus writes, or the readers would always
        // see UNKNOWN.
        SharedPreferences pref =
                context.getSharedPreferences("com.welvilin.elvis.ringtones.Audio502364.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (pref != null) {
            // Only setStatus writes this key, and always with an enum name, so valueOf receives a
            // valid constant.
            if (pref.contains("STATUS"))
                status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Counts EXPANDING as loading as well, so a caller waiting for a usable playlist keeps
        // waiting while the expand runs.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The trailing dot makes names such as PREFIX + "action.LOAD" read as dotted action strings.
     */
    private static final String PREFIX = "com.welvilin.elvis.ringtones.Audio502364.PlaylistManager.";
    // Extras use a different prefix from the actions
    private static final String EXTRA_PREFIX = "com.welvilin.elvis.ringtones.PlaylistManager.";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // Broadcast actions
    private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

    // For loading or saving
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    // For loading
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // Expand playlist parameters
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";


    // To send if an error occurs
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // Id of the playlist concerned
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // Save playlist after expanding
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Passed to the IntentService constructor, which uses it to name the worker thread.
     */
    private static final String NAME = Audio502364_PlaylistManager.class.getSimpleName();

    // Default maximum age of playlist
    static final long DEFAULT_MILLISECS = 24 * 60 * 60 * 1000;  // 1 day

    /**
     * Creates an IntentService.
     */
    public Audio502364_PlaylistManager() {
        super(NAME);
    }

    @Override
    public void onCreate() {
        // The broadcast manager is obtained here, before any intent is handled, because every
        // branch of onHandleIntent and broadcastError sends through it.
        super.onCreate();

        // Get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     *  Cancel running tasks
     */
    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, so that a write in progress is not marked
        // cancelled. Only pending or running tasks are flagged.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.state == Playlist.Loader.State.PENDING || loader.state == Playlist.Loader.State.RUNNING)) {
            loader.state = Playlist.Loader.State.CANCELLED;
        }
        if (expander != null
                && (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each action first stores a status, so the static readers report the work in progress
            // while it runs.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is used when the extra is absent; createLoadIntent passes 0, which turns
                // the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MILLISECS);
                // A missing or empty filename skips loading entirely and reports ERROR_LOADING.
                if (filename != null && !(filename.equals(""))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The result is dropped if a cancel arrived while loading, whether it shows in
                    // the flag or in the state of the loader or expander.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent messageIntent = new Intent();
                                messageIntent.setAction(ACTION_PLAYLIST_LOADED);
                                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set as current playlist
                                currentPlaylist = playlist;

                                // Add extras
                                messageIntent.putExtra(EXTRA_FILENAME, filename);
                                // The id lets receivers match the loaded playlist with the one
                                // they asked for.
                                messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                // Broadcast
                                broadcastManager.sendBroadcast(messageIntent);
                            }
                        } else {
                            // The status sent here was set by loadPlaylist: NOT_FOUND, STALE or
                            // ERROR_LOADING. It is still LOADING if the loader reported failure or
                            // cancellation without throwing.
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Add extras
                            messageIntent.putExtra(EXTRA_STATUS, status.name());
                            messageIntent.putExtra(EXTRA_FILENAME, filename);
                            // Broadcast
                            broadcastManager.sendBroadcast(messageIntent);
                        }
                    } else {
                        // Cancellation is reported through the generic error broadcast, and
                        // receivers tell it apart by the status extra.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // An expand only works on a playlist that a load or an earlier expand has already
                // made current.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // A missing extra gives id 0, which is not a valid resource id, so callers
                    // must supply all four arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save needs both the flag and a filename other than "". A null filename
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Check whether cancelled
                    if (cancelled) {
                        // This path broadcasts the cancellation before any work is done; the guard
                        // further down then skips a second error broadcast.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                            // Get resources
                            Resources resources = getResources();
                            if (resources != null) {
                                 // The expander keeps the id and title of the current playlist, so
                                 // the expanded playlist keeps its identity. It is kept in a field
                                 // so that a cancel request can reach it.
                                 expander = new Playlist.Expander(playlist.id, playlist.title);
                                 if (expander != null) {
                                     String[] files;
                                     String[] titles;
                                     String[] descriptions;
                                     String[] trackTypes;
                                     files = resources.getStringArray(filesResId);
                                     titles = resources.getStringArray(titlesResId);
                                     descriptions = resources.getStringArray(descriptionsResId);
                                     trackTypes = resources.getStringArray(trackTypesResId);
                                     // Set other data
                                     expander.currentTrack = playlist.currentTrack;
                                     expander.position = playlist.position;
                                     expander.shuffleMode = playlist.shuffleMode;
                                     expander.repeatMode = playlist.repeatMode;
                                     expandedPlaylist =
                                             expander.addTracks(files, titles, descriptions, trackTypes).build();
                                 }
                            }
                    }
                    // Checked after building, because a cancel can arrive on the main thread while
                    // addTracks or build is running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told of the new playlist before it becomes current and
                        // before receivers are notified.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Broadcast
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set as current playlist
                            currentPlaylist = expandedPlaylist;
                            // Add extras
                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            // Send
                            broadcastManager.sendBroadcast(messageIntent);
                        }
                        // Runs on the same worker thread after the expanded broadcast. It replaces
                        // the status with SAVING, then SAVED or ERROR_SAVING, so EXPANDED does not
                        // stay stored.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else if (!cancelled) {
                        // Reached when the expand gave no playlist without a cancel. When the flag
                        // is set, the earlier branch has already sent the error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist exists, so there is no playlist id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Null playlists and null or empty filenames are turned away inside savePlaylist,
                // which then reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Handle cancel requests as soon as they arrive
        if (intent != null) {
            // onStartCommand runs on the main thread as each intent arrives, so a cancel takes
            // effect even while the worker is still busy with an earlier request.
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.Loader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf leads to onDestroy, which flags any task that is still pending or
                // running.
                stopSelf();
            }
        }
        // The cancel intent is still queued here; when onHandleIntent reaches it, it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates an intent that starts this service to load the playlist from the
     * given file, whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The max age of 0 meets the maxAgeMillisecs <= 0 test in loadPlaylist, so a file of any
        // age is accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio502364_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /*
     * loadPlaylist
     *
     * Loads the playlist from the given file; returns null if it is missing,
     * unreadable or older than maxAgeMillisecs (when that is positive).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        // Each load replaces the loader field, so a cancel request always reaches the current
        // loader.
        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // The time is taken before reading. For example, a file saved two hours earlier
                // gives an age of 7,200,000 ms, which is within the default 86,400,000 ms, so it
                // is FRESH. A saved time later than readTime gives a negative age and counts as
                // STALE.
                long readTime = System.currentTimeMillis();
                loader.load(this, filename);
                // When the loader was cancelled or failed without throwing, null is returned and
                // the status is left as it was.
                if (!loader.isCancelled() && loader.state != Playlist.Loader.State.FAILED) {
                    // Check age of playlist
                    long age = readTime - loader.savedTime;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        Playlist playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before the caller makes it current
                        // and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    // Save playlist
    private void savePlaylist(Playlist sourcePlaylist, String filename) {
        // if source playlist not provided or filename empty don't save
        if (sourcePlaylist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Saving reuses the loader field with a loader built from the playlist. Because status
            // is SAVING, onDestroy does not mark this loader cancelled.
            loader = new Playlist.Loader(sourcePlaylist);
            if (this.loader != null) {
                DataOutputStream out = null;
                try {
                    // Save the playlist
                    loader.state = Playlist.Loader.State.RUNNING;
                    try {
                        // openFileOutput with MODE_PRIVATE writes to the app's private files
                        // directory and replaces any existing file of that name.
                        out = new DataOutputStream
                                (new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                        loader.write(out);
                        loader.state = Playlist.Loader.State.FINISHED;
                    } catch (IOException e) {
                        loader.state = Playlist.Loader.State.FAILED;
                        // The exception is rethrown so that the outer catch skips the SAVED
                        // broadcast and falls through to the error report.
                        throw e;
                    } finally {
                        if (out != null) {
                            // The nested finally closes the stream even when flush throws; an
                            // exception from either one reaches the outer catch.
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }
                    // Only a full write, flush and close reach SAVED and its broadcast, which
                    // carries the filename.
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast saved playlist
                    Intent messageIntent = new Intent();
                    messageIntent.setAction(ACTION_PLAYLIST_SAVED);
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Add extra with filename
                    messageIntent.putExtra(EXTRA_FILENAME, filename);
                    // Broadcast
                    broadcastManager.sendBroadcast(messageIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Playlist or filename null or file couldn't be written so indicate error
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Every failure ends here: a null playlist, a null or empty filename, or an exception
        // while writing or closing.
        broadcastError(filename, null);
    }

    /*
     *  Write state to shared preferences
     */
    private void setStatus(PlaylistStatus s) {
        // The field is updated first, so a broadcast sent next on this thread carries the new
        // status. commit writes synchronously, so readStatus sees the value once it returns.
        status = s;
        // Store as shared preference
        SharedPreferences pref =
                getSharedPreferences("com.welvilin.elvis.ringtones.Audio502364.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    // Error, can specify filename if loading source and can specify playlist id if expanding source
    private void broadcastError(String filename, String playlistId) {
        // Broadcast
        Intent messageIntent = new Intent();
        // The status extra is whatever setStatus stored last, so callers must set the error status
        // before calling this.
        messageIntent.setAction(ACTION_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add error extras
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        // Only the extras that apply are added. Load and save errors carry the filename, expand
        // errors carry the playlist id, and either one may be absent.
        if (filename != null)
            messageIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(messageIntent);
    }
}
