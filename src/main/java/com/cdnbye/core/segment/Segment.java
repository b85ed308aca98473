/*
 * Holds one segment's identity (type, SN and id), the URL and duration it is fetched by, and, once
 * loaded, its bytes, content type and completed flag. The identity is fixed at construction, while
 * the loaded fields are volatile, so a thread reading them sees what another thread set. The disk
 * key joins type and SN; for example, type 0 and SN 12 give "0_12".
 */
package com.cdnbye.core.segment;

/**
 * One media segment: where the player gets it, and the bytes once loaded.
 */
public class Segment {

    private final int type;

    private final long sn;

    private final String segId;

    private String urlString;

    private float duration;

    private volatile byte[] buffer;

    private volatile String contentType;

    private volatile boolean completed;

    /**
     * Builds a segment with no URL or duration, as SegmentCache does when it rebuilds one from
     * disk.
     */
    public Segment(int type, long sn, String segId) {
        this.type = type;
        this.sn = sn;
        this.segId = segId;
    }

    /**
     * A segment the player asks for, with its URL and its duration in seconds.
     */
    public Segment(int type, long sn, String segId, String urlString, float duration) {
        this(type, sn, segId);
        this.urlString = urlString;
        this.duration = duration;
    }

    public static String makeKeyForDiskCache(int type, long sn) {
        return type + "_" + sn;
    }

    public static String getDefaultContentType() {
        // Peer reports every piece received from a remote with this type.
        return "video/mp2t";
    }

    /**
     * Two segments with equal type and SN share a disk key, whatever their ids.
     */
    public String getKeyForDiskCache() {
        return makeKeyForDiskCache(type, sn);
    }

    public int getType() {
        return type;
    }

    public long getSN() {
        return sn;
    }

    public String getSegId() {
        return segId;
    }

    public String getUrlString() {
        return urlString;
    }

    public float getDuration() {
        return duration;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }
}
