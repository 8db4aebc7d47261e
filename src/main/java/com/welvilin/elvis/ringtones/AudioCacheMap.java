package com.welvilin.elvis.ringtones;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache items by url. The loader, saver and updater threads read and write it while the service
 * changes it on the main thread, so the items are kept in a ConcurrentHashMap. A file name is
 * stored relative to getDirectory().
 */
public class AudioCacheMap {
	public interface MapDeleteListener {
		void onDeleted(String key, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private static final int VERSION = 1;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	public AudioCacheApi.StatusListener statusListener;
	public MapDeleteListener deleteListener;

	public AudioCacheMap(MapDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public boolean hasItem(String url) {
		return url != null && items.containsKey(url);
	}

	public CacheItem getItem(String url) {
		final CacheItem item = (url != null) ? items.get(url) : null;
		// Never null: an unknown or null url gets a fresh empty item that is not stored, so
		// changes to it are lost.
		return (item != null) ? item : CacheItem.empty();
	}

	/**
	 * All the setters go through this, so setting anything on an unknown url adds an item for it.
	 */
	private CacheItem obtainItem(String url) {
		CacheItem item = items.get(url);
		if(item == null) {
			item = CacheItem.empty();
			items.put(url, item);
		}
		return item;
	}

	public CacheItem.Status getStatus(String url) {
		return getItem(url).status;
	}

	public void setStatus(String url, CacheItem.Status status) {
		if(url == null) {
			return;
		}
		obtainItem(url).status = status;
		// Read once into a local, so a listener cleared by another thread after the check is not
		// called as null.
		final AudioCacheApi.StatusListener listener = statusListener;
		if(listener != null) {
			listener.onStatusChanged(url, status);
		}
	}

	public void setFlag(String url, boolean flag) {
		if(url != null) {
			obtainItem(url).cached = flag;
		}
	}

	/**
	 * True when the url's file is recorded as downloaded.
	 */
	public boolean isReady(String url) {
		final CacheItem item = getItem(url);
		// The cached flag alone is not enough; an empty name would point at the directory itself.
		return item.cached && item.fileName != null && item.fileName.length() > 0;
	}

	public void setProgress(String url, int progress) {
		if(url != null) {
			obtainItem(url).progress = progress;
		}
	}

	public void setPath(String url, String path) {
		if(url != null) {
			obtainItem(url).fileName = path;
		}
	}

	/**
	 * A file name for the url that neither a file in the directory nor another item uses: the name
	 * the url suggests, numbered when it is taken.
	 */
	public String createPath(String url) {
		final String name = URLUtil.guessFileName(url, null, null);
		final int dot = name.lastIndexOf('.');
		// A dot at index 0 is not an extension: ".ogg" is numbered ".ogg-1".
		final String base = (dot > 0) ? name.substring(0, dot) : name;
		final String extension = (dot > 0) ? name.substring(dot) : "";
		final File directory = new File(getDirectory());
		String candidate = name;
		// Both the disk and the map are checked, since a name recorded in the map may have no file
		// yet. E.g. "song.mp3" taken gives "song-1.mp3", then "song-2.mp3".
		for(int i = 1; new File(directory, candidate).exists() || isUsed(candidate); i++) {
			candidate = base + "-" + i + extension;
		}
		return candidate;
	}

	private boolean isUsed(String fileName) {
		for(CacheItem item : items.values()) {
			if(fileName.equals(item.fileName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The full path of the url's stored file name, or "" when none is stored.
	 */
	public String getFilePath(String url) {
		final String fileName = getItem(url).fileName;
		if(fileName == null || fileName.length() == 0) {
			return "";
		}
		return new File(getDirectory(), fileName).getPath();
	}

	/**
	 * The app's folder for downloaded audio on external storage, the one
	 * Context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) names, which needs no permission.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/" + Environment.DIRECTORY_MUSIC).getPath();
	}

	/**
	 * Adds the other map's items that this one lacks.
	 */
	public void merge(AudioCacheMap other) {
		// Merging a map into itself would change nothing.
		if(other == null || other == this) {
			return;
		}
		// This map's entries win on a clash. Items are shared with the other map, not copied, so
		// later changes through either show in both.
		for(Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			if(!items.containsKey(entry.getKey())) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	void write(OutputStream stream) throws IOException {
		final DataOutputStream out = new DataOutputStream(stream);
		// A copy, so the count and the entries written agree while other threads change the map.
		final Map<String, CacheItem> snapshot = new HashMap<>(items);
		// Layout: version, count, then per item url, status name, cached, file name, progress.
		// read expects exactly this order.
		out.writeInt(VERSION);
		out.writeInt(snapshot.size());
		for(Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.status.name());
			out.writeBoolean(item.cached);
			// writeUTF throws on null, so no name is written as "" and reads back as "". It also
			// throws for a string over 65535 encoded bytes.
			out.writeUTF((item.fileName != null) ? item.fileName : "");
			out.writeInt(item.progress);
		}
		out.flush();
	}

	void read(InputStream stream) throws IOException {
		final DataInputStream in = new DataInputStream(stream);
		// A file of another version is rejected, which the loader reports as ERROR.
		if(in.readInt() != VERSION) {
			throw new IOException("Unknown audio cache version");
		}
		// A zero or negative count reads no items.
		for(int count = in.readInt(); count > 0; count--) {
			final String url = in.readUTF();
			final CacheItem item = CacheItem.empty();
			try {
				// A status name not in the enum fails the whole read.
				item.status = CacheItem.Status.valueOf(in.readUTF());
			}
			catch(IllegalArgumentException e) {
				throw new IOException(e);
			}
			item.cached = in.readBoolean();
			item.fileName = in.readUTF();
			item.progress = in.readInt();
			// Replaces an item of the same url already in the map; items read before a failure
			// stay.
			items.put(url, item);
		}
	}
}
