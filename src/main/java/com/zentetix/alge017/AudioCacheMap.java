/*
 * Keeps per-URI cache records (file path, downloaded flag, progress, state) in a HashMap guarded
 * by the object's monitor, creating a record the first time a setter touches a key. State changes
 * reach a single listener, which is called outside the lock. Paths for new downloads are chosen so
 * that no file on disk or other record already uses them. The map travels inside intents as a
 * Parcelable and is stored by write and read, which share one field order.
 */
package com.zentetix.alge017;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The map of cached audio items by URI. Its methods may be called from any thread; a null or
 * empty key is held by no item.
 */
public final class AudioCacheMap implements CacheManager, Parcelable
{
    /** A map that holds nothing and takes nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Records by URI; entry creates them lazily and nothing here removes them.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Set and read under the lock; null means nobody is told of state changes.
     */
    private CacheStatusListener listener;

    @Override
    public synchronized void setStatusListener(CacheStatusListener listener)
    {
        this.listener = listener;
    }

    /**
     * Returns the key's record, adding a fresh one (NONE, empty path, progress 0) when absent;
     * callers hold the lock or own an unshared map, as read does.
     */
    private CacheItem entry(String item)
    {
        CacheItem entry = items.get(item);
        if (entry == null) {
            entry = new CacheItem();
            items.put(item, entry);
        }
        return entry;
    }

    private boolean isKey(String item)
    {
        // Rejects null and empty keys, and every key on EMPTY, so the shared empty map stays
        // empty.
        return item != null && item.length() > 0 && this != EMPTY;
    }

    @Override
    public synchronized void setProgress(String item, int progress)
    {
        if (isKey(item)) {
            entry(item).progress = progress;
        }
    }

    @Override
    public void setProgressAndStatus(String item, int progress, CacheItem.CacheState status)
    {
        // Two separate locked calls, so another thread may see the new progress before the new
        // state.
        setProgress(item, progress);
        setStatus(item, status);
    }

    /** Sets the state; the listener hears of it when the state changes. */
    @Override
    public void setStatus(String item, CacheItem.CacheState status)
    {
        CacheStatusListener changeListener;
        synchronized (this) {
            // Returns early when the key is rejected or already has this state, so the listener
            // hears only real changes; a key not yet held always gets a record, even for NONE.
            if (!isKey(item) || (items.containsKey(item) && items.get(item).state == status)) {
                return;
            }
            entry(item).state = status;
            // Copied under the lock so that the listener runs after the lock is released and other
            // threads are not blocked while it runs.
            changeListener = listener;
        }
        if (changeListener != null) {
            changeListener.onStatusChanged(item, status);
        }
    }

    @Override
    public synchronized void setPath(String item, String path)
    {
        if (isKey(item)) {
            entry(item).path = path;
        }
    }

    @Override
    public synchronized void setDownloaded(String item, boolean availability)
    {
        if (isKey(item)) {
            entry(item).downloaded = availability;
        }
    }

    @Override
    public synchronized CacheItem getCacheItem(String item)
    {
        CacheItem entry = items.get(item);
        // An absent key gets the shared empty item, so the getters below report false, NONE and ""
        // for it.
        return entry != null ? entry : CacheItem.emptyItem();
    }

    /** The app's own folder on the external storage, which needs no permission. */
    @Override
    public String getCacheDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.zentetix.alge017/files/audio")
                .getAbsolutePath();
    }

    @Override
    public synchronized boolean hasItem(String item)
    {
        return items.containsKey(item);
    }

    @Override
    public synchronized boolean isCached(String item)
    {
        return getCacheItem(item).downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String item)
    {
        return getCacheItem(item).state;
    }

    @Override
    public synchronized String getPath(String item)
    {
        String path = getCacheItem(item).path;
        // A path read from a parcel can be null; it is turned into "" here.
        return path != null ? path : "";
    }

    @Override
    public synchronized String getTempPath(String item)
    {
        String path = getPath(item);
        // An item without a path gets "" rather than a temp name.
        return path.length() > 0 ? FileDownloader.tempPath(path) : "";
    }

    /** Names the file after the URI, with a number before the extension when the name is taken. */
    @Override
    public synchronized String generatePath(String item)
    {
        // The base name comes from the URI; "download" is used when none can be guessed.
        String name = URLUtil.guessFileName(item, null, null);
        if (name == null || name.length() == 0) {
            name = "download";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getCacheDirectory(), name);
        // Numbers count up from 1 in four hex digits until neither a file on disk nor another
        // record holds the path: with song.mp3 taken this gives song_0001.mp3, then song_0002.mp3,
        // and the tenth try is song_000a.mp3.
        for (int number = 1; file.exists() || isPathTaken(file.getAbsolutePath()); number++) {
            file = new File(getCacheDirectory(), base + String.format("_%04x", number) + extension);
        }
        return file.getAbsolutePath();
    }

    private boolean isPathTaken(String path)
    {
        // Linear scan of all records; it runs under the generatePath lock.
        for (CacheItem entry : items.values()) {
            if (path.equals(entry.path)) {
                return true;
            }
        }
        return false;
    }

    /** Writes the items to the stream, for the saver. */
    public synchronized void write(OutputStream stream) throws IOException
    {
        DataOutputStream out = new DataOutputStream(stream);
        // Layout after the count, per record: key, path ("" for null), progress, downloaded, state
        // name; read takes them in this same order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> item : items.entrySet()) {
            CacheItem entry = item.getValue();
            out.writeUTF(item.getKey());
            out.writeUTF(entry.path != null ? entry.path : "");
            out.writeInt(entry.progress);
            out.writeBoolean(entry.downloaded);
            out.writeUTF(entry.state.name());
        }
        // Flushes but does not close; the caller owns and closes the stream.
        out.flush();
    }

    /** Reads a map that write wrote, for the loader. */
    public static AudioCacheMap read(InputStream stream) throws IOException
    {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap();
        for (int count = in.readInt(); count > 0; count--) {
            // The map is new and unshared, so entry is used without the lock.
            CacheItem entry = map.entry(in.readUTF());
            entry.path = in.readUTF();
            entry.progress = in.readInt();
            entry.downloaded = in.readBoolean();
            try {
                entry.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown state name becomes an IOException, so callers that catch IOException
                // handle it along with read errors.
                throw new IOException(e);
            }
        }
        return map;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> item : items.entrySet()) {
            CacheItem entry = item.getValue();
            out.writeString(item.getKey());
            // Unlike write, a null path stays null here.
            out.writeString(entry.path);
            out.writeInt(entry.progress);
            // The boolean travels as 1 or 0 and is read back as nonzero.
            out.writeInt(entry.downloaded ? 1 : 0);
            out.writeString(entry.state.name());
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem entry = map.entry(in.readString());
                entry.path = in.readString();
                entry.progress = in.readInt();
                entry.downloaded = in.readInt() != 0;
                // Fields are read in the order writeToParcel wrote them.
                entry.state = CacheItem.CacheState.valueOf(in.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
