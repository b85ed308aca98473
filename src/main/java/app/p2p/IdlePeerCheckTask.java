/*
 * Closes peers that have been silent for over 300 seconds, but only while the peer count is at
 * least half the configured maximum connections.
 */
package app.p2p;

import com.orhanobut.logger.Logger;

class IdlePeerCheckTask implements Runnable {

    final IdlePeerCloser closer;

    IdlePeerCheckTask(IdlePeerCloser closer) {
        this.closer = closer;
    }

    @Override
    public void run() {
        long currentTimestamp = System.currentTimeMillis();
        for (Peer peer : closer.scheduler.peerManager.getPeers()) {
            long silence = (currentTimestamp - peer.lastActiveTime) / 1000;
            // Silence is truncated to whole seconds, so a peer quiet for 300.9 s counts as 300 and
            // stays open. With a maximum of 21, the integer half is 10. The count is read again
            // for each peer.
            if (silence > 300L &&
                    closer.scheduler.peerManager.getPeerCount() >= closer.config.getMaxPeerConns() / 2) {
                Logger.i("peer " + peer.peerId + " idle for " + silence + ", close it");
                peer.close();
            }
        }
    }
}
