/*
 * Holds the settings a scheduler is built with; every field has a default, so new P2pConfig() is
 * usable as it is.
 */
package com.cdnbye.sdk;

public class P2pConfig {

    private boolean p2pEnabled = true;

    /**
     * 512 MiB, which is 536870912 bytes; the tests pass 0 to get a memory-only cache.
     */
    private long maxBufferSize = 512L * 1024 * 1024;

    /**
     * The number of segments held in memory before the oldest is dropped.
     */
    private int memoryCacheCountLimit = 30;

    private boolean setTopBox;

    /**
     * 6000 ms; the tests idle the main looper for 6 seconds to pass it.
     */
    private int dcDownloadTimeout = 6000;

    /**
     * Null unless the caller sets it.
     */
    private PlayerStats playerStats;

    /**
     * Peer connections allowed at once; the idle-peer test lowers it to 2.
     */
    private int maxPeerConns = 20;

    public boolean p2pEnabled() {
        return p2pEnabled;
    }

    public void setP2pEnabled(boolean p2pEnabled) {
        this.p2pEnabled = p2pEnabled;
    }

    /**
     * Bytes a VOD stream may keep in the disk store.
     */
    public long getMaxBufferSize() {
        return maxBufferSize;
    }

    public void setMaxBufferSize(long maxBufferSize) {
        this.maxBufferSize = maxBufferSize;
    }

    public int getMemoryCacheCountLimit() {
        return memoryCacheCountLimit;
    }

    public void setMemoryCacheCountLimit(int memoryCacheCountLimit) {
        this.memoryCacheCountLimit = memoryCacheCountLimit;
    }

    public boolean isSetTopBox() {
        return setTopBox;
    }

    public void setSetTopBox(boolean setTopBox) {
        this.setTopBox = setTopBox;
    }

    /**
     * Milliseconds a load from a peer may take.
     */
    public int getDcDownloadTimeout() {
        return dcDownloadTimeout;
    }

    public void setDcDownloadTimeout(int dcDownloadTimeout) {
        this.dcDownloadTimeout = dcDownloadTimeout;
    }

    public PlayerStats getPlayerStats() {
        return playerStats;
    }

    public void setPlayerStats(PlayerStats playerStats) {
        this.playerStats = playerStats;
    }

    public int getMaxPeerConns() {
        return maxPeerConns;
    }

    public void setMaxPeerConns(int maxPeerConns) {
        this.maxPeerConns = maxPeerConns;
    }
}
