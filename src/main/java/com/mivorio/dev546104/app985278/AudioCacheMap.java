package com.mivorio.dev546104.app985278;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: a CacheItem per track URL, with the files kept in one cache folder. Each
 * change of an item is reported to statusListener. Past its capacity the oldest entry is dropped
 * and its file deleted, which deleteCallback hears of. The loader, saver and updater read and
 * write it as a cache file with read and write.
 */
public class AudioCacheMap {
    public interface Callback {
        void onFileDeleted(String key, String path, boolean isDeleted);
    }

    /**
     * Sentinel for "no cache"; nothing is stored in it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;
    private static String cacheDir = "";

    AudioCacheApi.StatusListener statusListener;
    Callback deleteCallback;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, Callback callback) {
        this.capacity = capacity;
        this.deleteCallback = callback;
    }

    /**
     * The folder of the cached files, set by AudioCacheService when it is created.
     */
    static void setCacheDir(String dir) {
        cacheDir = dir;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True when the item's downloaded flag is set.
     */
    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /**
     * The path of the key's cached file, "" while the item has no file name. A name that is not a
     * key is taken as a file name in the cache folder, as the pages pass CacheItem.fileName.
     */
    public synchronized String getFilePath(String key) {
        if (key == null) {
            return "";
        }
        CacheItem item = items.get(key);
        if (item == null) {
            return new File(cacheDir, key).getPath();
        }
        return item.fileName.length() > 0 ? new File(cacheDir, item.fileName).getPath() : "";
    }

    /**
     * Where a download of the key is written before it is complete (see DownloadUtils).
     */
    public synchronized String getTempPath(String key) {
        String path = getFilePath(key);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    /**
     * A file name in the cache folder for url: the name the URL gives, made unique by its hash.
     */
    public String createFileName(String url) {
        return Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
    }

    public void setFileName(String key, String fileName) {
        CacheItem item = editItem(key);
        if (!item.fileName.equals(fileName)) {
            item.fileName = fileName;
            changed(key, item);
        }
    }

    public void setItemStatus(String key, CacheItem.CacheState state) {
        CacheItem item = editItem(key);
        if (item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItem item = editItem(key);
        if (item.cached != downloaded) {
            item.cached = downloaded;
            changed(key, item);
        }
    }

    public void setItemSize(String key, int size) {
        CacheItem item = editItem(key);
        if (item.size != size) {
            item.size = size;
            changed(key, item);
        }
    }

    public void setItemProgress(String key, int progress, CacheItem.CacheState state) {
        CacheItem item = editItem(key);
        if (item.progress != progress || item.state != state) {
            item.progress = progress;
            item.state = state;
            changed(key, item);
        }
    }

    /**
     * Copies the entries of other into this map; an entry of other replaces one with the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
        trim();
    }

    private CacheItem editItem(String key) {
        CacheItem item;
        synchronized (this) {
            item = items.get(key);
            if (item != null) {
                return item;
            }
            item = new CacheItem();
            items.put(key, item);
        }
        trim();
        return item;
    }

    private void changed(String key, CacheItem item) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, item.state);
        }
    }

    /**
     * Drops the oldest entries past the capacity and deletes their files.
     */
    private void trim() {
        while (true) {
            String key;
            String path;
            synchronized (this) {
                if (items.size() <= capacity) {
                    return;
                }
                Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
                Map.Entry<String, CacheItem> entry = eldest.next();
                key = entry.getKey();
                path = entry.getValue().fileName.length() > 0 ? new File(cacheDir, entry.getValue().fileName).getPath() : "";
                eldest.remove();
            }
            File file = new File(path);
            if (path.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                Callback callback = deleteCallback;
                if (callback != null) {
                    callback.onFileDeleted(key, path, deleted);
                }
            }
        }
    }

    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeInt(item.size);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    static AudioCacheMap read(InputStream stream, int capacity) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown audio cache file version");
        }
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.fileName = in.readUTF();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.cached = in.readBoolean();
            item.size = in.readInt();
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
