package app.p2p;

class PeerTimeoutTask implements Runnable {

    final Peer peer;

    final long timeMillis;

    PeerTimeoutTask(Peer peer, long timeMillis) {
        this.peer = peer;
        this.timeMillis = timeMillis;
    }

    /**
     * Reports a request with a null segment id and fromCache false, for the given time.
     */
    @Override
    public void run() {
        if (peer.dataChannelListener != null) ((PeerScheduler) peer.dataChannelListener).onDataChannelRequest(peer.peerId, null, timeMillis, false);
    }
}
