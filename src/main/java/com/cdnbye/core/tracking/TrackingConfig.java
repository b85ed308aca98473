package com.cdnbye.core.tracking;

import java.io.File;

/**
 * Facts about the stream being played, set by the caller before a scheduler is made.
 */
public class TrackingConfig {

    /**
     * Static: shared by every scheduler in the process; volatile so a set on one thread is seen on
     * others.
     */
    private static volatile boolean live;

    /**
     * Zero until set.
     */
    private static volatile long endSn;

    /**
     * By default a p2p-segments directory under the JVM temp dir.
     */
    private static volatile File cacheDir = new File(System.getProperty("java.io.tmpdir"), "p2p-segments");

    private static volatile boolean rangeSupported;

    private TrackingConfig() {}

    public static boolean isLive() {
        return live;
    }

    public static void setLive(boolean live) {
        TrackingConfig.live = live;
    }

    /**
     * The SN of the last segment of a VOD stream.
     */
    public static long getEndSn() {
        return endSn;
    }

    public static void setEndSn(long endSn) {
        TrackingConfig.endSn = endSn;
    }

    public static File getCacheDir() {
        return cacheDir;
    }

    public static void setCacheDir(File cacheDir) {
        TrackingConfig.cacheDir = cacheDir;
    }

    /**
     * Whether the segment server answers Range requests.
     */
    public static boolean isRangeSupported() {
        return rangeSupported;
    }

    public static void setRangeSupported(boolean rangeSupported) {
        TrackingConfig.rangeSupported = rangeSupported;
    }
}
