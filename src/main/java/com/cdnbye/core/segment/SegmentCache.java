package com.cdnbye.core.segment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import com.orhanobut.logger.Logger;

/**
 * Memory holds at most maxCount segments by id, oldest out first. When maxBufferSize is above
 * zero (VOD), each segment is also written to a file under the cache dir named by its disk key,
 * all files together at most maxBufferSize bytes, oldest out first.
 */
public class SegmentCache {

    public interface Listener {

        /** A segment left a memory-only cache. */
        void onSegmentRemoved(long sn);

        /** A segment left the full disk store. */
        void onSegmentPrefetched(long sn);
    }

    private final int maxCount;

    private final long maxBufferSize;

    private final File cacheDir;

    /**
     * Insertion order: putting an id already present keeps its old place.
     */
    private final LinkedHashMap<String, Segment> memory = new LinkedHashMap<>();

    // disk key -> the stored segment without its bytes
    private final LinkedHashMap<String, Segment> disk = new LinkedHashMap<>();

    /**
     * Sum of the buffer lengths stored on disk.
     */
    private long diskSize;

    private Listener listener;

    public SegmentCache(int maxCount, long maxBufferSize, File cacheDir) {
        this.maxCount = maxCount;
        this.maxBufferSize = maxBufferSize;
        this.cacheDir = cacheDir;
        // The directory is made only when a disk store is used.
        if (maxBufferSize > 0) {
            cacheDir.mkdirs();
        }
    }

    public void setEventListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized boolean contains(String segId, String key) {
        return memory.containsKey(segId) || disk.containsKey(key);
    }

    /**
     * Returns null where the stored file can't be read.
     */
    public synchronized Segment get(String segId, String key) {
        Segment segment = memory.get(segId);
        Segment stored = disk.get(key);
        // Memory wins; the file is read only on a memory miss.
        if (segment != null || stored == null) {
            return segment;
        }
        // A segment read from disk is not put back into memory.
        segment = new Segment(stored.getType(), stored.getSN(), stored.getSegId());
        try {
            segment.setBuffer(Files.readAllBytes(new File(cacheDir, key).toPath()));
        } catch (IOException e) {
            Logger.w("failed to read segment " + key);
            return null;
        }
        segment.setContentType(stored.getContentType());
        return segment;
    }

    public synchronized void put(String segId, Segment segment) {
        memory.put(segId, segment);
        // Written even if memory evicts it at once, so a VOD segment out of memory is still served
        // from disk.
        if (maxBufferSize > 0) {
            store(segment);
        }
        // A maxCount of zero or less evicts everything, including the segment just put.
        while (memory.size() > maxCount) {
            Segment eldest = memory.remove(memory.keySet().iterator().next());
            // on disk it stays; a memory-only cache loses it for good
            if (maxBufferSize <= 0 && listener != null) {
                listener.onSegmentRemoved(eldest.getSN());
            }
        }
    }

    private void store(Segment segment) {
        String key = segment.getKeyForDiskCache();
        // A stored key is neither rewritten nor counted twice.
        if (disk.containsKey(key)) {
            return;
        }
        try {
            Files.write(new File(cacheDir, key).toPath(), segment.getBuffer());
        } catch (IOException e) {
            Logger.w("failed to write segment " + key);
            return;
        }
        Segment stored = new Segment(segment.getType(), segment.getSN(), segment.getSegId());
        stored.setContentType(segment.getContentType());
        disk.put(key, stored);
        // Example: limit 3000 and two 2048-byte segments make 4096, so the first goes; a single
        // segment over the limit evicts everything, itself included.
        diskSize += segment.getBuffer().length;

        while (diskSize > maxBufferSize && !disk.isEmpty()) {
            String eldestKey = disk.keySet().iterator().next();
            Segment eldest = disk.remove(eldestKey);
            File file = new File(cacheDir, eldestKey);
            // Subtracts the file's length on disk; a missing file counts as 0.
            diskSize -= file.length();
            file.delete();
            // Dropped from memory too, so contains no longer finds it.
            memory.remove(eldest.getSegId());
            if (listener != null) {
                listener.onSegmentPrefetched(eldest.getSN());
            }
        }
    }

    /**
     * Tells the listener that a segment is gone.
     */
    public void onSegmentRemoved(long sn) {
        if (listener != null) {
            listener.onSegmentRemoved(sn);
        }
    }

    /**
     * Deletes only the files this cache stored; the directory stays.
     */
    public synchronized void close() {
        memory.clear();
        for (String key : disk.keySet()) {
            new File(cacheDir, key).delete();
        }
        disk.clear();
        diskSize = 0;
    }
}
