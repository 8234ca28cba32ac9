/*
 * Caches values of one CachedObject subclass by key, in an access-ordered map bounded by the
 * memory capacity and in a directory of files bounded by the disk capacity. get looks in memory
 * first, then reads the file named from the key's hash and promotes what it reads into memory; put
 * writes to both. The disk index mirrors the directory in least-recently-used order and is rebuilt
 * from modification times by init, which must run before any other call because it sets the
 * directory. Every non-private method holds the instance lock, so the map, the index and the files
 * change together.
 */
package com.pelvera.internal;

import com.pelvera.internal.utilities.DebugLog;
import com.pelvera.internal.utilities.Json;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import org.json.JSONObject;

/**
 * Least-recently-used cache in memory, backed by one file per entry in its own subdirectory of
 * the app's cache directory. Each file holds the entry's creation time and its Json form; an
 * entry that can't be read back counts as a miss and its file is deleted.
 */
class DiskBackedCache<K, V extends CachedObject<K>> {

    private static final String TAG = "DiskBackedCache";

    interface DiskCachable<K> {
        K getCacheKey();
    }

    private final Class<V> mValueClass;
    private final String mSubdirectory;
    private final String mFilePrefix;
    private final String mFileSuffix;
    private int mInMemoryCapacity;
    private int mDiskCapacity;
    private File mDirectory;
    private final DiskManager mDiskManager = new DiskManager();
    /**
     * The access-order flag makes get and put move a key to the end, so iteration starts at the
     * least recently used entry, which trimMemory drops first.
     */
    private final LinkedHashMap<K, V> mMemory = new LinkedHashMap<K, V>(16, 0.75f, true);
    // File names, least recently used first
    private final LinkedHashSet<String> mDiskIndex = new LinkedHashSet<String>();

    DiskBackedCache(Class<V> valueClass, String subdirectory, String filePrefix, String fileSuffix,
            int inMemoryCapacity, int diskCapacity) {
        mValueClass = valueClass;
        mSubdirectory = subdirectory;
        mFilePrefix = filePrefix;
        mFileSuffix = fileSuffix;
        mInMemoryCapacity = inMemoryCapacity;
        mDiskCapacity = diskCapacity;
    }

    synchronized void init() {
        mDirectory = new File(XoneService.getInstance().getCacheDir(), mSubdirectory);
        if (!mDirectory.isDirectory() && !mDirectory.mkdirs()) {
            throw new IllegalStateException("Cannot create cache directory " + mDirectory);
        }
        File[] files = mDirectory.listFiles();
        // Oldest modification time first, so after a restart trimDisk removes the files written
        // longest ago.
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            // Other files in the directory neither count against the disk capacity nor get deleted
            // by this cache.
            if (file.getName().startsWith(mFilePrefix) && file.getName().endsWith(mFileSuffix)) {
                mDiskIndex.add(file.getName());
            }
        }
        trimDisk();
    }

    synchronized V get(K key) {
        V value = mMemory.get(key);
        if (value == null) {
            String name = fileName(key);
            // Removing and re-adding moves the name to the end of the index, marking it most
            // recently used; if the read fails the name stays out, matching read deleting the
            // file.
            if (mDiskIndex.remove(name)) {
                value = read(new File(mDirectory, name));
                if (value != null) {
                    mDiskIndex.add(name);
                    putInMemory(key, value);
                }
            }
        }
        return value;
    }

    synchronized void put(K key, V value) {
        putInMemory(key, value);
        String name = fileName(key);
        // Taken out first so a successful write re-adds it at the end; after a failed write it
        // stays out and the partial file is deleted.
        mDiskIndex.remove(name);
        try {
            JSONObject json = new JSONObject();
            json.put("created", value.mCreatedMillis);
            json.put("value", Json.serialize(value));
            mDiskManager.writeFile(new File(mDirectory, name), json.toString());
            mDiskIndex.add(name);
        } catch (Exception | StackOverflowError e) {
            // Values that do not serialize stay in memory only.
            DebugLog.e(TAG, "Could not write " + name, e);
            new File(mDirectory, name).delete();
        }
        trimDisk();
    }

    synchronized void remove(K key) {
        mMemory.remove(key);
        String name = fileName(key);
        mDiskIndex.remove(name);
        new File(mDirectory, name).delete();
    }

    synchronized void setInMemoryCapacity(int capacity) {
        mInMemoryCapacity = capacity;
        trimMemory();
    }

    synchronized void setDiskCapacity(int capacity) {
        mDiskCapacity = capacity;
        trimDisk();
    }

    synchronized Collection<V> getAllFromMemory() {
        return new ArrayList<V>(mMemory.values());
    }

    private void putInMemory(K key, V value) {
        mMemory.put(key, value);
        trimMemory();
    }

    private void trimMemory() {
        // The iterator is made once and each pass removes the head, the least recently used entry,
        // until the size fits; a capacity of zero empties the map.
        for (Iterator<K> it = mMemory.keySet().iterator(); mMemory.size() > mInMemoryCapacity; ) {
            it.next();
            it.remove();
        }
    }

    private void trimDisk() {
        // Deletes the file and drops the name together, oldest first, until the count fits the
        // disk capacity.
        for (Iterator<String> it = mDiskIndex.iterator(); mDiskIndex.size() > mDiskCapacity; ) {
            new File(mDirectory, it.next()).delete();
            it.remove();
        }
    }

    private V read(File file) {
        try {
            JSONObject json = new JSONObject(mDiskManager.readFile(file));
            V value = Json.deserialize(mValueClass, json.get("value"));
            // The stored creation time replaces the one set when the value was built, so an
            // entry's age carries across restarts.
            value.mCreatedMillis = json.getLong("created");
            return value;
        } catch (Exception e) {
            DebugLog.e(TAG, "Could not read " + file, e);
            file.delete();
            return null;
        }
    }

    /**
     * The prefix, the SHA-1 of the key's Json form in hex, then the suffix.
     */
    private String fileName(K key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(String.valueOf(Json.serialize(key)).getBytes("UTF-8"));
            // The digest is read as a positive number and padded to 40 hex digits, so a digest
            // starting with zero bytes still gives a name of fixed length.
            return mFilePrefix + String.format("%040x", new BigInteger(1, digest)) + mFileSuffix;
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot name a cache file for " + key, e);
        }
    }
}
