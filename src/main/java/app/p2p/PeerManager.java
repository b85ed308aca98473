/*
 * Keeps a registry of peers keyed by peer id in a ConcurrentHashMap, so threads can add, remove
 * and iterate without extra locking. getPeers and getPeerIds return snapshot copies, which callers
 * may iterate or use to close peers while the map changes.
 */
package app.p2p;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PeerManager {

    private Map<String, Peer> peers;

    public PeerManager() {
        peers = new ConcurrentHashMap<>();
    }

    public int getPeerCount() {
        return peers.size();
    }

    public void clearPeers() {
        peers.clear();
    }

    public List<Peer> getPeers() {
        return new ArrayList<>(peers.values());
    }

    /**
     * put replaces any earlier peer stored under the same id. A null id or peer throws, because
     * ConcurrentHashMap rejects nulls.
     */
    public void addPeer(String peerId, Peer peer) {
        peers.put(peerId, peer);
    }

    public ArrayList<String> getPeerIds() {
        return new ArrayList<>(peers.keySet());
    }

    public void removePeer(String otherId) {
        peers.remove(otherId);
    }

    public Peer getPeer(String peerId) {
        return peers.get(peerId);
    }

    /**
     * Capacity 30 is only an initial size hint; more connected peers still fit.
     */
    public ArrayList<Peer> getConnectedPeers() {
        ArrayList<Peer> connectedPeers = new ArrayList<>(30);
        for (Peer peer : peers.values()) {
            if (peer.isConnected()) {
                connectedPeers.add(peer);
            }
        }
        return connectedPeers;
    }

    public boolean hasConnectedPeers() {
        if (peers.isEmpty()) return false;

        for (Peer peer : peers.values()) {
            if (peer.isConnected()) {
                return true;
            }
        }
        return false;
    }
}
