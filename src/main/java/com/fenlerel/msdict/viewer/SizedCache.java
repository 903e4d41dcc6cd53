/*
 * Caches CachedImage objects by string key and keeps their summed page count at or below a limit
 * by resetting the oldest entries. The Hashtable maps keys to entries, and the Vector lists keys
 * from least to most recently put or updated. put and update call evict for the incoming page
 * count before adding it to currentSize. Evicted entries are reset in place and stay in both
 * collections. Callers must call put before update, because update ignores unknown keys.
 */
package com.fenlerel.msdict.viewer;

import java.util.Hashtable;
import java.util.Vector;

/*
 * A simple LRU eviction cache whose entries have varying sizes, measured by
 * their page count. The total size limit of the cache is set by the maxSize
 * variable.
 */
public class SizedCache {
    /**
     * 1 << 20 is 1048576, and shifting once more gives 2097152 pages as the default limit.
     */
    private int maxSize = (1 << 20) << 1; // 2M

    /**
     * Running sum of the page counts of entries that have not been reset; evict and isFull compare
     * it against maxSize.
     */
    private int currentSize = 0;

    /**
     * Keys ordered oldest first; evict walks it from index 0, and put and update move a key to the
     * end.
     */
    private Vector insertionOrder = new Vector();

    private Hashtable entries = new Hashtable();

    public SizedCache() {
    }

    public SizedCache(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * True once currentSize reaches maxSize.
     */
    public boolean isFull() {
        return currentSize >= maxSize;
    }

    public CachedImage get(String key) {
        return (CachedImage) entries.get(key);
    }

    public void put(String key, CachedImage cache) {
        synchronized (entries) {
            // Room is made before the new pages are counted, so eviction tests currentSize plus
            // this entry's pages against maxSize.
            if (cache != null) {
                evict(cache.getPageCount());
                currentSize += cache.getPageCount();
            }

            for (int i = 0; i < insertionOrder.size(); i++) {
                if (((String) insertionOrder.elementAt(i)).compareTo(key) == 0)
                    insertionOrder.removeElementAt(i);
            }
            // Appending marks the key as the most recently used. A null cache still records the
            // key's position but stores nothing in the table.
            insertionOrder.addElement(key);

            if (cache != null)
                entries.put(key, cache);
        }
    }

    public void update(String key, Object image, int width, int height,
            int pages) {
        synchronized (entries) {
            CachedImage entry = (CachedImage) entries.get(key);

            // Keys that were never put are ignored.
            if (entry == null)
                return;

            // Eviction runs while the entry's old page count is still part of currentSize, and
            // only afterwards is the old count swapped for the new one.
            evict(pages);
            currentSize -= entry.getPageCount();
            entry.setImage(image);
            entry.setWidth(width);
            entry.setHeight(height);
            entry.setPageCount(pages);
            entry.setLoaded(true);
            currentSize += entry.getPageCount();

            for (int i = 0; i < insertionOrder.size(); i++) {
                if (((String) insertionOrder.elementAt(i))
                        .compareTo(key) == 0) {
                    insertionOrder.removeElementAt(i);
                }
            }
            insertionOrder.addElement(key);
        }
    }

    public boolean contains(Object key) {
        synchronized (entries) {
            return entries.containsKey(key);
        }
    }

    /**
     * Walks keys oldest first, skipping missing or empty entries, until the new pages fit or the
     * list ends. For example, with maxSize 10, currentSize 8 and 5 required pages: 13 > 10, so an
     * oldest entry of 4 pages is reset, leaving 4 + 5 = 9, and the loop stops.
     */
    void evict(int requiredPages) {
        int i = 0;
        String key = null;
        CachedImage existing = null;

        // Evict the least recently used entries
        while (i < insertionOrder.size()
                && (currentSize + requiredPages) > maxSize) {
            key = (String) insertionOrder.elementAt(i++);
            existing = (CachedImage) entries.get(key);
            if (existing == null || existing.getPageCount() <= 0)
                continue;

            currentSize -= existing.getPageCount();
            existing.reset();
        }
    }
}
