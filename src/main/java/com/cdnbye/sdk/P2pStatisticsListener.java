package com.cdnbye.sdk;

import java.util.List;

/**
 * Implemented by the caller; called on the main thread. Amounts are in KB.
 */
public interface P2pStatisticsListener {

    /**
     * value is the increase since the last call, not a total.
     */
    void onHttpDownloaded(long value);

    void onP2pDownloaded(long value);

    void onP2pUploaded(long value);

    void onPeers(List<String> peers);
}
