/*
 * Callbacks a Peer makes as its channel reports SNs held or lost by the remote, requests to serve,
 * finished uploads and downloads, and failures. Peer copies the listener to a local first and
 * skips the call while none is set.
 */
package app.p2p;

/**
 * What a peer's data channel tells its scheduler.
 */
public interface DataChannelListener {

    void onDataChannelRequest(String peerId, String segId, long sn, boolean fromCache);

    void onDataChannelHave(String peerId, long sn);

    void onDataChannelLost(String peerId, long sn);

    void onUploaded(String peerId, String segId, long sn, long bytesUploaded);

    void onPieceNotFound(String peerId, String segId, long sn);

    void onDataChannelDownloaded(String peerId, int type, long sn, String segId, byte[] data);

    void onIgnoredEvent(String peerId, String segId, long sn);

    void onDownloadError(String peerId, String segId, long sn);
}
