package app.p2p;

class PeerDeliveryTask implements Runnable {

    final Peer peer;

    final String segmentId;

    final long timeMillis;

    final boolean fromCache;

    PeerDeliveryTask(Peer peer, String segmentId, long timeMillis, boolean fromCache) {
        this.peer = peer;
        this.segmentId = segmentId;
        this.timeMillis = timeMillis;
        this.fromCache = fromCache;
    }

    /**
     * Forwards the request to the peer's listener, which must be a PeerScheduler; nothing is done
     * if there is no listener.
     */
    @Override
    public void run() {
        if (peer.dataChannelListener != null) ((PeerScheduler) peer.dataChannelListener).onDataChannelRequest(peer.peerId, segmentId, timeMillis, fromCache);
    }
}
