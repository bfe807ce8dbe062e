package com.belvetra.musicayletras.baruwe;

import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of downloaded tracks, keyed by track uri. The setters create a record when
 * the key has none. Records hold only a file name; the directory is shared by all maps and set
 * once by AudioCacheService.onCreate.
 */
public class AudioCacheMap {
    /** Stands for "no map"; AudioCacheService replaces it with a fresh map. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static String directory = "";

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();
    StatusListener statusListener;
    DeleteListener deleteListener;

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    static void setDirectory(String dir) {
        AudioCacheMap.directory = dir;
    }

    String getDirectory() {
        return AudioCacheMap.directory;
    }

    /**
     * A path in the cache directory for key: the uri's hash in hex, plus the uri's file extension
     * when it has one.
     */
    String createPath(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        String name = Integer.toHexString(key.hashCode());
        if (extension.length() > 0) {
            name = name + "." + extension;
        }
        return new File(AudioCacheMap.directory, name).getPath();
    }

    boolean contains(String key) {
        return this.items.containsKey(key);
    }

    boolean isCached(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.downloaded;
    }

    void setCached(String key, boolean cached) {
        this.getOrCreate(key).downloaded = cached;
    }

    /** The full path of key's file, "" when it has none. */
    String getPath(String key) {
        CacheItem item = this.items.get(key);
        if (item == null || item.filename == null || item.filename.length() == 0) {
            return "";
        }
        return new File(AudioCacheMap.directory, item.filename).getPath();
    }

    /** Only the file name of path is stored; getPath joins it to the cache directory again. */
    void setPath(String key, String path) {
        this.getOrCreate(key).filename = new File(path).getName();
    }

    CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String key) {
        return this.getItem(key).status;
    }

    void setStatus(String key, CacheItem.Status status) {
        CacheItem item = this.getOrCreate(key);
        if (item.status != status) {
            item.status = status;
            if (this.statusListener != null) {
                this.statusListener.onStatusChanged(key, status);
            }
        }
    }

    void setProgress(String key, int ms) {
        this.getOrCreate(key).progress = ms;
    }

    int getProgress(String key) {
        return this.getItem(key).progress;
    }

    /**
     * Adds the records of other whose keys this map lacks. For a key in both, this map's record is
     * kept: it is the one read from a file, and an in-memory record made meanwhile (e.g. only a
     * PLAYING status) must not wipe its downloaded flag and file name.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            this.items.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Writes the records as one JSON object: key -> {filename, downloaded, status, progress}.
     * The stream is left open.
     */
    void write(OutputStream out) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject record = new JSONObject();
                record.put("filename", item.filename);
                record.put("downloaded", item.downloaded);
                record.put("status", item.status.name());
                record.put("progress", item.progress);
                json.put(entry.getKey(), record);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(json.toString().getBytes(AudioCacheMap.UTF_8));
        out.flush();
    }

    /** Reads what write wrote into a new map with no listeners. */
    static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), AudioCacheMap.UTF_8));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject record = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.filename = record.isNull("filename") ? null : record.getString("filename");
                item.downloaded = record.getBoolean("downloaded");
                item.status = CacheItem.Status.valueOf(record.getString("status"));
                item.progress = record.getInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }

    private CacheItem getOrCreate(String key) {
        this.items.putIfAbsent(key, new CacheItem());
        return this.items.get(key);
    }

    interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }
}
