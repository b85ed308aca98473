/*
 * Keeps the scheduler's per-SN records (receivedSns, pendingSns, snToSegId) in step with the
 * segment cache. In live mode, removal from the cache drops an SN's records. In non-live mode, a
 * prefetch of an already received SN drops them and informs each ready peer.
 */
package app.p2p;

import com.cdnbye.core.segment.SegmentCache;

class SegmentEventListener implements SegmentCache.Listener {

    final PeerScheduler scheduler;

    SegmentEventListener(PeerScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onSegmentRemoved(long sn) {
        if (!scheduler.live) return;

        scheduler.receivedSns.remove(sn);
        scheduler.pendingSns.remove(sn);
        scheduler.snToSegId.remove(sn);
    }

    @Override
    public void onSegmentPrefetched(long sn) {
        // lastPrefetchSn is updated on every prefetch in both modes, before the non-live check.
        scheduler.lastPrefetchSn = sn;

        if (!scheduler.live && scheduler.receivedSns.contains(sn)) {
            scheduler.receivedSns.remove(sn);
            scheduler.pendingSns.remove(sn);
            scheduler.snToSegId.remove(sn);

            for (Peer peer : scheduler.peerManager.getPeers()) {
                if (peer.ready) peer.onPrefetched(sn);
            }
        }
    }
}
