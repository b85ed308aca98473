package app.p2p;

class PeerDeliveryTask implements Runnable {

    final Peer peer;

    final String segmentId;

    final long sn;

    final boolean fromCache;

    PeerDeliveryTask(Peer peer, String segmentId, long sn, boolean fromCache) {
        this.peer = peer;
        this.segmentId = segmentId;
        this.sn = sn;
        this.fromCache = fromCache;
    }

    /**
     * Forwards the request to the peer's listener; nothing is done if there is no listener.
     */
    @Override
    public void run() {
        if (peer.dataChannelListener != null) peer.dataChannelListener.onDataChannelRequest(peer.peerId, segmentId, sn, fromCache);
    }
}
