package app.p2p;

class PeerTimeoutTask implements Runnable {

    final Peer peer;

    final long sn;

    PeerTimeoutTask(Peer peer, long sn) {
        this.peer = peer;
        this.sn = sn;
    }

    /**
     * Reports a request with a null segment id and fromCache false, for the given SN.
     */
    @Override
    public void run() {
        if (peer.dataChannelListener != null) peer.dataChannelListener.onDataChannelRequest(peer.peerId, null, sn, false);
    }
}
