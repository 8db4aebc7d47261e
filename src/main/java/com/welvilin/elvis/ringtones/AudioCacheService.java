/*
 * Keeps one in-memory AudioCacheMap for the cache file named by currentFilename, and starts
 * separate services to load, save and download; four inner receivers turn their local broadcasts
 * back into map updates and AudioCache broadcasts. A static ConcurrentHashMap keyed by filename
 * passes maps to and from those services, whose intents carry only the filename. Each download
 * this service starts raises activeDownloads and puts the service in the foreground; a matching
 * DOWNLOADED, CANCELLED or ERROR lowers the count, and at zero the map is saved if changed and the
 * foreground notification is removed. Unsaved changes are tracked by comparing lastChangeTime, set
 * by status changes and loads, with lastSaveTime, set when a save succeeds. onCreate must run
 * before anything broadcasts, because it obtains the LocalBroadcastManager and registers the
 * receivers.
 */
package com.welvilin.elvis.ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
        implements AudioCacheApi {
    /**
     * Static, so it is shared by every instance of the service and outlives it; created lazily by
     * putCacheMap and keyed by cache filename. startSaving registers the map here under the same
     * filename it puts in the saver's intent, and the LOADED merge handler expects to find the
     * loaded map here.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate; every broadcast helper and receiver result goes through it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcast;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs whose download this service is tracking; reset to null whenever the last one is
     * removed, which is why isPending checks for null first.
     */
    private Set<String> pendingUrls;
    /**
     * Count of downloads handed to the downloader by download(); each receiver clamps it back to 0
     * before stopping the foreground, so it never stays negative.
     */
    private int activeDownloads;
    /**
     * Filename of the save in progress, or empty; startSaving refuses a second save for the same
     * name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Filename of the load in progress, or empty; loadFile uses it to drop duplicate load requests
     * and the loader receiver to match results.
     */
    private String loadingFilename;
    /**
     * When non-empty, the end of the current save (SAVED, CANCELLED or ERROR) loads this file and
     * clears it.
     */
    private String queuedFilename;
    private long lastSaveTime;
    /**
     * Raised by statusListener on every status change and by the loader receiver after a load or
     * merge; compared with lastSaveTime in hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Taken when a save starts and copied into lastSaveTime only when that save reports SAVED.
     */
    private long saveStartTime;
    /**
     * Empty means no current file. Download intents carry it as AUDIO_CACHE_FILENAME, and the
     * downloader receiver compares the echoed value with it to decide whether an event belongs to
     * the current map.
     */
    String currentFilename = "";
    /**
     * When set, it is told about each status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * A null map removes the entry instead of storing it; a null or empty filename is ignored, so
     * no entry is ever keyed by an empty string.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes under the "notfound_" prefix, defaulting to false.
     * The filename must be non-null; an empty one returns false without touching preferences.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                return sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * isNotFound sees the flag immediately.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under currentFilename only when a change is newer than the last
     * successful save; startSaving then drops it if currentFilename is empty or that save is
     * already running.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    private void startSaving(String filename, AudioCacheMap map) {
        // The savingFilename check stops a second save for the same file while the first is
        // running; a save for a different file replaces savingFilename, so the earlier save's
        // result is then ignored by the saver receiver.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registered before the saver starts, because its intent carries only the filename.
            putCacheMap(filename, map);
            intent.putExtra("com.welvilin.elvis.ringtones.extra.FILENAME", filename);
            savingFilename = filename;
            // Recorded so the SAVED handler can set lastSaveTime to the start of the save rather
            // than its end.
            saveStartTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on API 26 and later and startService below
            // that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty filename, before any map has been put, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Example: a status change at 1000 ms during a save that started at 900 ms leaves lastSaveTime
     * at 900 after SAVED, so 1000 > 900 keeps the map marked unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The map of the current file. Null after unloadCache or onDestroy, in which case the public
     * getters return their fallback values.
     */
    AudioCacheMap cacheMap;

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so the progress handler and download() only change the text and
        // progress on the same builder; its channel id must match the channel created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder =new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use; ArraySet ignores a URL that is already present.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Given to every map this service makes current; turns the map's delete results into DELETED
     * or error broadcasts.
     */
    private AudioCacheMap.MapDeleteListener mapListener = (filename, path, deleted) -> {
        if (deleted) {
            broadcastDeleted(filename, path);
        } else {
            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Handles the downloader's broadcasts. An event is applied to the current map when it was
     * started for the current file, or when the current map already holds the URL.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.AUDIO_CACHE_FILENAME");
            // True only when the downloader echoes the same cache filename that download() put in
            // its intent.
            boolean isCurrentFile = (filename != null && filename.equals(currentFilename));
            if ("com.welvilin.elvis.ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.FROM_URI");
                // Marks the URL pending even for a download this service did not start, but does
                // not raise activeDownloads; such a URL later lowers the count when it finishes.
                if (url != null && url.length() > 0 &&
                                (isCurrentFile || cacheMap.hasItem(url))) {
                    String toPath = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    addPendingUrl(url);
                    broadcastDownloading(url, toPath);
                }
            }
            if ("com.welvilin.elvis.ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUrl)) {
                        String path = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.TO_PATH");
                        // The flag is set before the status, so the status change that
                        // statusListener broadcasts already sees the file marked as present.
                        cacheMap.setFlag(fromUrl, true);
                        cacheMap.setStatus(fromUrl, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.welvilin.elvis.ringtones.extra.AUTOPLAY", false)) {
                            // A cancelled PendingIntent is skipped without stopping the rest of
                            // the completion handling.
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.welvilin.elvis.ringtones.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Computed before the URL is removed from pendingUrls, because isPending
                        // would return false afterwards.
                        boolean needToFinishForeground = ((isCurrentFile || isPending(fromUrl)));
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUrl, path);
                        // Only downloads of the current file or pending URLs lower the counter; at
                        // zero the map is saved if changed and the foreground notification is
                        // removed.
                        if (needToFinishForeground) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another cache file is handed to AudioCacheUpdater to
                    // record it in that file; when the current map also holds the URL, both this
                    // and the branch above run.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.TO_PATH");
                        // All three values are required; without any of them the other file is not
                        // updated.
                        if (  filename != null && !filename.isEmpty() && fromUrl != null && !fromUrl.isEmpty()
                                && path != null && !path.isEmpty()
                        ) {
                            Intent updateIntent = new Intent(
                                    "com.welvilin.elvis.ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copied first, so the explicit extras below replace any
                                // same-named extras from the downloader's broadcast.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.welvilin.elvis.ringtones.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.welvilin.elvis.ringtones.extra.KEY", fromUrl);
                            updateIntent.putExtra("com.welvilin.elvis.ringtones.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }


                    }
                }
            }

            if ("com.welvilin.elvis.ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(url)) {
                        // Both default to 0 when the downloader omits them.
                        long progress = intent.getLongExtra("com.welvilin.elvis.ringtones.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.welvilin.elvis.ringtones.extra.TOTAL_BYTES", 0);
                        String text = "";
                        String toPath = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.TO_PATH");
                        // Keeps only the last path segment, trying '/' and then '\\'; example:
                        // "dir/sub/a.mp3" gives "a.mp3", and a path with no separator is shown
                        // whole.
                        if (toPath != null) {
                            int sep = toPath.lastIndexOf('/');
                            if (sep < 0) {
                                sep = toPath.lastIndexOf('\\');
                            }
                            if (sep >= 0) {
                                text = toPath.substring(sep + 1);
                            } else {
                                text = toPath;
                            }
                        }
                        Notification note =
                                getNotificationBuilder()
                                        .setContentText(text)
                                        .setProgress((int) total, (int) progress, false)
                                        .build();
                        // Uses the same id as startForeground in download(), so this replaces the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }
            }
            if ("com.welvilin.elvis.ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(url)) {
                        // The status is recorded even when the URL was not pending; only pending
                        // or current-file URLs change the counter below.
                        cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                        if ((isCurrentFile || isPending(url))) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.welvilin.elvis.ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(url)) {
                        cacheMap.setStatus(url, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.ERROR_MESSAGE");
                        // The downloader's error message is forwarded as FILE, and when it is
                        // missing the generic error is sent instead.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.welvilin.elvis.ringtones.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.welvilin.elvis.ringtones.extra.FILE", errorMessage);
                            localBroadcast.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Same bookkeeping as CANCELLED: only the current file or a pending URL
                        // lowers the counter and may end the foreground.
                        if (isCurrentFile || isPending(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's results, keyed by the KEY extra. Only URLs still pending here
     * lower activeDownloads; SAVED is broadcast as DOWNLOADED either way.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welvilin.elvis.ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.KEY");

                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.PATH");
                    // Autoplay runs before the pending check, so it fires even for URLs this
                    // service is not tracking.
                    if (intent.getBooleanExtra("com.welvilin.elvis.ringtones.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.welvilin.elvis.ringtones.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Checked before removal for the same reason as in the downloader receiver.
                    boolean needToFinishForeground = isPending(url);
                    if (needToFinishForeground) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
            }
            if ("com.welvilin.elvis.ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.KEY");

                if (url != null && url.length() > 0) {
                    // CANCELLED and ERROR from the updater only release the pending slot; no
                    // status or broadcast is produced for them.
                    boolean needToFinishForeground = isPending(url);
                    if (needToFinishForeground) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.welvilin.elvis.ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.KEY");

                if (url != null && url.length() > 0) {
                    boolean needToFinishForeground = isPending(url);
                    if (needToFinishForeground) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for savingFilename, so a result from an earlier, replaced save is
     * ignored. Each outcome clears savingFilename, which lets the next save of that file start,
     * and then runs any queued load.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welvilin.elvis.ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Set to the time the save started, so changes made during the save still
                    // count as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    // Cleared after lastSaveTime is set and SAVED is broadcast, so a save started
                    // by a listener of that broadcast is not blocked by the guard in startSaving.
                    savingFilename = "";
                    // The queued load runs only after the save has finished, and it is cleared
                    // after loadFile, which also clears it when the names match.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            // lastSaveTime is left unchanged, so the changes still count as unsaved and the next
            // saveIfChanged tries again.
            if ("com.welvilin.elvis.ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if ("com.welvilin.elvis.ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A plain load is accepted only for loadingFilename; a
     * merge-and-delete load folds another cache file into the current one.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welvilin.elvis.ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.welvilin.elvis.ringtones.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A merge of the current file into itself is skipped.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded map is expected in cacheMaps; when it is missing, nothing
                            // is merged, deleted or broadcast.
                            AudioCacheMap toBeMerged = getCacheMap(filename);
                            if (toBeMerged != null) {
                                if (toBeMerged != null) {
                                    toBeMerged.deleteListener = mapListener;
                                    toBeMerged.statusListener = statusListener;
                                    if (toBeMerged != cacheMap && cacheMap != null) {
                                        // merge is called on the loaded map with the current map
                                        // as argument, and the loaded map then becomes the current
                                        // one.
                                        toBeMerged.merge(cacheMap);
                                    }
                                    cacheMap = toBeMerged;
                                    // Registered under the current filename, since the merged data
                                    // now belongs to that file.
                                    putCacheMap(currentFilename, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File mergedFile = getFileStreamPath(filename);
                                String mergedFilePath = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    new FileDeleter(new FileDeleter.FileDeleteListener() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                            // the result of deleting the merged file is ignored
                                        }
                                    }).execute(mergedFilePath);
                                }
                                // Recorded so isNotFound reports the merged file as gone, and its
                                // entry is dropped from cacheMaps.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Marks the merged map as changed, so the next saveIfChanged
                                // writes it under the current filename.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }

                        }
                    } else if (filename.equals(loadingFilename)) {
                        // loadingFilename still equals filename here, so when setCurrentFile finds
                        // no registered map, its loadFile call is dropped by the duplicate guard
                        // instead of starting the same load again; that is why loadingFilename is
                        // cleared only afterwards.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            if ("com.welvilin.elvis.ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // For a merge source, a missing file is only recorded as not found; for a plain load
            // of loadingFilename it becomes an error broadcast. markNotFound ignores a null
            // filename.
            if ("com.welvilin.elvis.ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.welvilin.elvis.ringtones.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            if ("com.welvilin.elvis.ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.welvilin.elvis.ringtones.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source produce no broadcast and leave
                // loadingFilename untouched.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    public AudioCacheService() {
        super();
        this.currentFilename = "";
        this.queuedFilename = "";
        // Instance field initializers run before the constructor body, so mapListener is already
        // set here; statusListener is attached in onCreate.
        this.cacheMap = new AudioCacheMap(mapListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all had
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // create the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY map with a fresh one, so changes are never
        // recorded on EMPTY.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(mapListener);
        }
        this.cacheMap.statusListener = statusListener;
        //регистрация приемников
        //1 - загрузчик файлов
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welvilin.elvis.ringtones.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.welvilin.elvis.ringtones.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.welvilin.elvis.ringtones.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.welvilin.elvis.ringtones.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.welvilin.elvis.ringtones.FileDownloader.broadcast.ERROR");
            // Each filter also lists CATEGORY_DEFAULT, which the broadcasts from this class always
            // add.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }
        //2 - сохранитель каталогов
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welvilin.elvis.ringtones.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.welvilin.elvis.ringtones.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.welvilin.elvis.ringtones.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Cleared on registration so no stale save blocks startSaving for a file.
                savingFilename = "";
            }
        }
        //3 - загрузчик каталогов
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welvilin.elvis.ringtones.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.welvilin.elvis.ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.welvilin.elvis.ringtones.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.welvilin.elvis.ringtones.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                // Cleared on registration so no stale load blocks loadFile.
                loadingFilename = "";
            }
        }
        //4 - сохранитель загруженных файлов
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welvilin.elvis.ringtones.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.welvilin.elvis.ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.welvilin.elvis.ringtones.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // Dispatches on the intent action; START and SET_ITEM only start the service without doing
        // anything else.
        String command = intent.getAction();
        if (command.equals("com.welvilin.elvis.ringtones.AudioCache.action.START")) {
            // nothing to do
        } else if (command.equals("com.welvilin.elvis.ringtones.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // Without a FILENAME extra the current file is used; if that is empty too,
                // startSaving ignores the request.
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED the save is skipped when nothing changed since the last
            // successful save. The current map is saved under whatever filename was resolved.
            boolean checkNeeded = intent.getBooleanExtra("com.welvilin.elvis.ringtones.extra.ONLY_IF_CHANGED", false);
            if (!checkNeeded || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (command.equals("com.welvilin.elvis.ringtones.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // loadFile ignores an empty name and a file that is already loading.
            loadFile(filename);
        } else if (command.equals("com.welvilin.elvis.ringtones.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (command.equals("com.welvilin.elvis.ringtones.AudioCache.action.DOWNLOAD")) {
            String fromUrl = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.welvilin.elvis.ringtones.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.welvilin.elvis.ringtones.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.welvilin.elvis.ringtones.extra.AUTOPLAY_INTENT");
            // The result of download is discarded here; its effects reach listeners through
            // broadcasts only.
            download(fromUrl, overwrite, autoplay, autoPlayIntent);
        } else if (command.equals("com.welvilin.elvis.ringtones.AudioCache.action.DELETE")) {
            String fromUrl = intent.getStringExtra("com.welvilin.elvis.ringtones.extra.FROM_URI");
            deleteCachedFile(fromUrl);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no broadcast can touch the map while it is being
        // detached below.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename lets saveIfChanged start a save even when one was running;
            // its result arrives after the saver receiver is gone, so lastSaveTime is not updated.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is set to null, since startSaving needs a non-null map.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public final CacheItem getItem(String url) {
        // These delegates return fallbacks when no map is current: CacheItem.empty(), false, or an
        // empty path; setProgress then does nothing.
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String url) {
        if (cacheMap != null) {
            return cacheMap.hasItem(url);
        }
        return false;
    }

    public final boolean isReady(String url) {
        if (cacheMap != null) {
            return cacheMap.isReady(url);
        }
        return false;
    }

    public final void setProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    public final String getPath(String url) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(url);
        }
        return "";
    }

    final void loadFile(String filename) {
        // Repeated requests for the file already loading are dropped; a new name replaces
        // loadingFilename, so results for the older load are then ignored.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.welvilin.elvis.ringtones.extra.FILENAME", filename);
            loadingFilename = filename;
            // Started with startService, unlike the saver and updater, which use
            // startForegroundService.
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Detaches the current map, as onDestroy does, when the filename names the current file. The
     * map stays registered in cacheMaps, so a save already started for it still finds it.
     */
    final void unloadCache(String filename) {
        // Once currentFilename is empty, downloader events are no longer treated as belonging to
        // the current file.
        if (filename != null && filename.length() > 0 && filename.equals(currentFilename)) {
            if (cacheMap != null) {
                cacheMap.statusListener = null;
                cacheMap.deleteListener = null;
            }
            cacheMap = null;
            currentFilename = "";
        }
    }

    final void saveCache(String filename) {
        // Always saves the current map, even when filename names a different file.
        startSaving(filename, cacheMap);
    }

    //отправка сообщений о статусе
    //сохранение завершено
    void broadcastSaved(String filename) {
        // Every broadcast helper below sends through LocalBroadcastManager, so only receivers
        // registered in this app's process get them, and each adds CATEGORY_DEFAULT.
        Intent intent = new Intent();
        intent.setAction("com.welvilin.elvis.ringtones.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvilin.elvis.ringtones.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.welvilin.elvis.ringtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvilin.elvis.ringtones.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    //операция сохранения на загрузки
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.welvilin.elvis.ringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvilin.elvis.ringtones.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    //ошибка
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.welvilin.elvis.ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is empty here, while the downloader error handler puts the downloader's
        // message in FILE and broadcastErrorMessage puts the key there.
        intent.putExtra("com.welvilin.elvis.ringtones.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.welvilin.elvis.ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvilin.elvis.ringtones.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.welvilin.elvis.ringtones.extra.FILE", key);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.welvilin.elvis.ringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvilin.elvis.ringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.welvilin.elvis.ringtones.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.welvilin.elvis.ringtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvilin.elvis.ringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.welvilin.elvis.ringtones.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.welvilin.elvis.ringtones.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvilin.elvis.ringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.welvilin.elvis.ringtones.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    final boolean isPending(String url) {
        // Accepts a null url and a null set, returning false for either.
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    private StatusListener statusListener = (key, status) -> {
        // Every status change from the current map marks the cache as changed, so saveIfChanged
        // and ONLY_IF_CHANGED saves see it.
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.welvilin.elvis.ringtones.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name, so receivers must convert it back with
        // valueOf.
        intent.putExtra("com.welvilin.elvis.ringtones.extra.STATUS", status.name());
        intent.putExtra("com.welvilin.elvis.ringtones.extra.FILE", key);
        localBroadcast.sendBroadcast(intent);
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    };

    final void setCurrentFile(String filename, boolean merge) {
        // When no map is registered under filename, an empty one is made current and registered,
        // and a load is requested; otherwise the registered map gets this service's listeners and
        // becomes current.
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            newCacheMap.deleteListener = mapListener;
            newCacheMap.statusListener = statusListener;
            // With merge set, the registered map absorbs the previous current map, unless they are
            // the same object.
            if (merge && cacheMap != null &&  newCacheMap != cacheMap) {
                newCacheMap.merge(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        // Set in both branches, after the map change, so downloads started afterwards carry the
        // new name.
        currentFilename = filename;
    }

    @Override
    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    @Override
    public final boolean download(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent) {
        // The do-while(false) block lets each early exit use break while sharing the single return
        // of result.
        boolean result = false;
        do {
            // A URL already pending counts as success and starts no second download or foreground
            // increment.
            if (isPending(fromUrl)) {
                result = true;
                break;
            }
            if (cacheMap == null || fromUrl == null || fromUrl.length() == 0) {
                break;
            }
            // A ready item whose file still exists is reported as ALREADY_IN_CACHE; if the file is
            // gone, the code falls through and downloads it again. With overwrite set, this check
            // is skipped.
            if (!overwrite && cacheMap.isReady(fromUrl)) {
                String path = cacheMap.getFilePath(fromUrl);
                if (new File(path).exists()) {
                    cacheMap.setStatus(fromUrl, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.welvilin.elvis.ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.welvilin.elvis.ringtones.extra.FROM_URI", fromUrl);
                    intent.putExtra("com.welvilin.elvis.ringtones.extra.TO_PATH", path);
                    localBroadcast.sendBroadcast(intent);
                    result = true;
                    break;
                }
            }
            // Without network the method returns false before changing the item's status.
            if (!NetworkCheck.isAvailable()) {
                break;
            }
            cacheMap.setStatus(fromUrl, CacheItem.Status.QUEUED);
            File cacheDir = new File(cacheMap.getDirectory());
            // mkdirs's result is not checked; an existing directory is fine.
            cacheDir.mkdirs();
            //создание уникального имени файла и пути
            String path = cacheMap.createPath(fromUrl);
            // A new path is created and stored for every download, and the downloader is given the
            // path read back from the map.
            cacheMap.setPath(fromUrl, path);
            Intent intent = new Intent(this, FileDownloader.class);

            intent.putExtra("com.welvilin.elvis.ringtones.extra.FROM_URI", fromUrl);
            intent.putExtra("com.welvilin.elvis.ringtones.extra.TO_PATH", cacheMap.getFilePath(fromUrl));
            intent.putExtra("com.welvilin.elvis.ringtones.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.welvilin.elvis.ringtones.extra.AUTOPLAY", autoplay);
            // Echoed back by the downloader, it lets FileDownloaderReceiver tell whether the event
            // belongs to the current file even after the current file changes.
            intent.putExtra("com.welvilin.elvis.ringtones.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.welvilin.elvis.ringtones.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null) {
                intent.putExtra("com.welvilin.elvis.ringtones.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
            // The downloader always gets OVERWRITE false; the overwrite parameter only decides
            // whether the cache check above is skipped.
            intent.putExtra("com.welvilin.elvis.ringtones.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            // Responses typed text/html are listed as unacceptable so the downloader can refuse
            // them.
            intent.putStringArrayListExtra("com.welvilin.elvis.ringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            Notification note =
                    getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Only a download handed to the downloader raises the counter and starts the foreground.
            ++activeDownloads;
            // The notification id is the one the progress handler later updates.
            startForeground(R.id.audio_download_notification, note);
            startService(intent);
            // Marked pending after the downloader is started; the downloader's broadcasts arrive
            // through the receiver later, which then finds the URL pending.
            addPendingUrl(fromUrl);
            result = true;
        } while (false);
        return result;
    }

    @Override
    public final boolean downloadFile(String fromUrl) {
        // Same as download with no overwrite, no autoplay and no autoplay intent.
        return download(fromUrl, false, false, null);
    }

    @Override
    public final boolean deleteCachedFile(String url) {
        boolean result = false;
        do {
            // Returns false unless a map is current, the URL is non-empty, NetworkCheck reports
            // the network available and the item is ready.
            if (cacheMap == null || url == null || url.length() <= 0 ||
                    !NetworkCheck.isAvailable() || !cacheMap.isReady(url)) {
                break;
            }
            String path = cacheMap.getFilePath(url);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The map is captured now, so the callback updates the map that held the file
                    // even if cacheMap has been replaced or cleared by then.
                    final AudioCacheMap map = cacheMap;
                    new FileDeleter(new FileDeleter.FileDeleteListener() {
                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                map.setFlag(url, false);
                                // After deletion the item stays READY with its flag false, and
                                // DELETED is broadcast with the old path.
                                map.setStatus(url, CacheItem.Status.READY);
                                broadcastDeleted(url, path);
                            } else {
                                broadcastErrorMessage(url,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // A file that is already missing is only unflagged, with no DELETED broadcast.
                    cacheMap.setFlag(url, false);
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                }
            }
            // True once the checks pass, even when the stored path is empty and nothing is
            // changed.
            result = true;
        } while (false);
        return result;
    }
}
