/*
 * Turns one data channel's traffic into DataChannelListener calls and sends this side's messages
 * back. Text frames are JSON objects switched on "event". A "piece" header records the SN, id,
 * type and byte size in flight, and later binary frames are appended until that size is reached;
 * then the listener and any waiting request get the whole bytes. requestSegment registers one
 * callback and posts a timeout on PeerScheduler.mainHandler, and takeRequest clears the callback
 * as it hands it out, so whichever of the piece, a piece_not_found or the timeout comes first gets
 * it. Remote requests are served on PeerScheduler.executor, and only after startSharing.
 */
package app.p2p;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cdnbye.core.segment.Segment;
import com.cdnbye.core.segment.SegmentCallback;
import com.orhanobut.logger.Logger;

import app.channel.LocalDataChannel;

/**
 * One remote player as seen through one data channel. Messages are JSON text; a segment's bytes
 * follow its piece header in binary chunks.
 */
public class Peer implements Comparable<Peer>, LocalDataChannel.Observer {

    /**
     * Segment bytes go out in binary frames of at most 64 KiB; for example, 150000 bytes are sent
     * as 65536, 65536 and 18928.
     */
    private static final int CHUNK_SIZE = 64 * 1024;

    /**
     * The remote's id, and also the only key compareTo orders by.
     */
    final String peerId;

    /**
     * Refreshed by every incoming text or binary frame.
     */
    volatile long lastActiveTime = System.currentTimeMillis();

    /**
     * Each handler reads this once into a local, so a concurrent setListener can't change it
     * between the null check and the call.
     */
    volatile DataChannelListener dataChannelListener;

    // the remote's bitfield has arrived
    volatile boolean ready;

    /**
     * True from construction; cleared by close, or when the channel reports onClose.
     */
    volatile boolean connected = true;

    /**
     * Until startSharing, incoming requests go to onIgnoredEvent instead of being served.
     */
    private volatile boolean sharing;

    /**
     * Carries both JSON text and binary chunks; the constructor registers this peer as its
     * observer.
     */
    private final LocalDataChannel channel;

    // SNs the remote holds
    private final Set<Long> sns = ConcurrentHashMap.newKeySet();

    // the segment in flight from the remote
    private long downloadingSn = -1;
    /**
     * The in-flight piece fields are guarded by this object's lock, and a downloadingSn of -1
     * means no header is pending.
     */
    private String downloadingSegId;
    private int downloadingType;
    /**
     * The byte count announced by the piece header; the piece is complete once partial holds at
     * least this many bytes.
     */
    private int downloadingSize;
    /**
     * Bytes of the current piece received so far; getPartialBuffer hands out a copy.
     */
    private ByteArrayOutputStream partial = new ByteArrayOutputStream();

    // the request a caller waits on
    private long requestedSn = -1;
    /**
     * Set together with requestedSn and requestTimeout under the lock; null while no request is
     * waiting.
     */
    private SegmentCallback requestCallback;
    /**
     * Kept so that takeRequest can remove it from the main handler once an answer arrives.
     */
    private Runnable requestTimeout;

    /**
     * The observer is set right away, so frames arriving before setListener still fill sns and set
     * ready.
     */
    public Peer(String peerId, LocalDataChannel channel) {
        this.peerId = peerId;
        this.channel = channel;
        channel.setObserver(this);
    }

    public boolean isConnected() {
        return connected;
    }

    public void close() {
        // The flag drops before the channel is closed.
        connected = false;
        channel.close();
    }

    /**
     * Once the remote's bitfield has arrived, the listener gets a have for each SN it holds.
     */
    public void setListener(DataChannelListener listener) {
        dataChannelListener = listener;
        // A bitfield that arrived with no listener filled sns and set ready but reported no haves;
        // this replay delivers them now.
        if (ready) {
            for (long sn : sns) {
                listener.onDataChannelHave(peerId, sn);
            }
        }
    }

    public void startSharing() {
        sharing = true;
    }

    boolean hasSn(long sn) {
        return sns.contains(sn);
    }

    void addSn(long sn) {
        sns.add(sn);
    }

    void removeSn(long sn) {
        sns.remove(sn);
    }

    /**
     * -1 while the remote holds nothing.
     */
    long getLatestSn() {
        // Starting at -1 makes an empty set return -1; for example, {3, 7, 5} gives 7.
        long latest = -1;
        for (long sn : sns) {
            if (sn > latest) latest = sn;
        }
        return latest;
    }

    void sendHave(long sn) {
        send(message("have", sn));
    }

    /**
     * Tells the remote this side no longer holds sn.
     */
    void onPrefetched(long sn) {
        send(message("lost", sn));
    }

    void sendBitField(Set<Long> field) {
        // A bitfield names no single segment, so its sn is -1; fastjson serializes the set as a
        // JSON array.
        JSONObject msg = message("bitfield", -1);
        msg.put("field", field);
        send(msg);
    }

    /**
     * A request by SN alone, as prefetch makes it.
     */
    void sendRequest(long sn, boolean fromCache) {
        JSONObject msg = message("request", sn);
        msg.put("from_cache", fromCache);
        send(msg);
    }

    /**
     * The callback gets the segment, or a failure when the remote hasn't it or no whole piece
     * arrives within the timeout.
     */
    void requestSegment(final String segId, final long sn, final SegmentCallback callback, int timeoutMs) {
        // Acts only if takeRequest still finds this sn's callback; once a piece or piece_not_found
        // has taken it, the timeout returns without doing anything.
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (takeRequest(sn) == null) return;
                Logger.w("request " + sn + " from peer " + peerId + " timed out");
                callback.onFailure("timeout");
                DataChannelListener listener = dataChannelListener;
                if (listener != null) listener.onDownloadError(peerId, segId, sn);
            }
        };
        // The request is registered before the message goes out, so a reply that comes at once
        // finds the callback waiting.
        synchronized (this) {
            requestedSn = sn;
            requestCallback = callback;
            requestTimeout = timeout;
        }
        JSONObject msg = message("request", sn);
        msg.put("seg_id", segId);
        msg.put("from_cache", false);
        send(msg);
        // If the answer was taken before this post, the timeout later finds no callback and does
        // nothing.
        PeerScheduler.mainHandler.postDelayed(timeout, timeoutMs);
    }

    void sendSegment(Segment segment) {
        byte[] data = segment.getBuffer();
        JSONObject msg = message("piece", segment.getSN());
        msg.put("seg_id", segment.getSegId());
        msg.put("type", segment.getType());
        msg.put("size", data.length);
        // The header carries the total size first, and the receiving Peer gathers the chunks until
        // that size is reached.
        send(msg);
        for (int offset = 0; offset < data.length; offset += CHUNK_SIZE) {
            channel.send(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + CHUNK_SIZE)));
        }
        DataChannelListener listener = dataChannelListener;
        // The upload is reported only after all the chunks have been handed to the channel.
        if (listener != null) listener.onUploaded(peerId, segment.getSegId(), segment.getSN(), data.length);
    }

    void sendPieceNotFound(String segId, long sn) {
        JSONObject msg = message("piece_not_found", sn);
        msg.put("seg_id", segId);
        send(msg);
    }

    /**
     * What came of the segment in flight.
     */
    synchronized byte[] getPartialBuffer() {
        // A copy, so later writes don't change what the caller holds.
        return partial.toByteArray();
    }

    synchronized long getDownloadingSn() {
        return downloadingSn;
    }

    /**
     * downloadingType and downloadingSize keep their old values; they are read only while
     * downloadingSn is set, and every header writes them again.
     */
    synchronized void resetDownload() {
        downloadingSn = -1;
        downloadingSegId = null;
        partial = new ByteArrayOutputStream();
    }

    /**
     * Every message carries an "event" and an "sn".
     */
    private JSONObject message(String event, long sn) {
        JSONObject msg = new JSONObject();
        msg.put("event", event);
        msg.put("sn", sn);
        return msg;
    }

    private void send(JSONObject msg) {
        channel.send(msg.toJSONString());
    }

    private synchronized SegmentCallback takeRequest(long sn) {
        // Matching on sn keeps an answer for another segment from taking the waiting request;
        // clearing it and removing the timeout under one lock hands the callback out once.
        if (requestCallback == null || requestedSn != sn) return null;
        SegmentCallback callback = requestCallback;
        requestCallback = null;
        requestedSn = -1;
        PeerScheduler.mainHandler.removeCallbacks(requestTimeout);
        return callback;
    }

    @Override
    public void onMessage(String text) {
        lastActiveTime = System.currentTimeMillis();
        JSONObject msg = JSON.parseObject(text);
        // fastjson's getLongValue gives 0 when "sn" is absent.
        long sn = msg.getLongValue("sn");
        String segId = msg.getString("seg_id");
        DataChannelListener listener = dataChannelListener;
        // Events not listed here fall through and are ignored.
        switch (msg.getString("event")) {
            case "have":
                addSn(sn);
                if (listener != null) listener.onDataChannelHave(peerId, sn);
                break;
            case "lost":
                if (listener != null) listener.onDataChannelLost(peerId, sn);
                break;
            case "bitfield":
                JSONArray field = msg.getJSONArray("field");
                for (int i = 0; i < field.size(); i++) {
                    addSn(field.getLongValue(i));
                }
                // All SNs are added before ready is set and any have is reported, so a listener
                // reading this peer during the haves sees the full set.
                ready = true;
                for (int i = 0; listener != null && i < field.size(); i++) {
                    listener.onDataChannelHave(peerId, field.getLongValue(i));
                }
                break;
            case "request":
                if (!sharing) {
                    if (listener != null) listener.onIgnoredEvent(peerId, segId, sn);
                } else if (segId != null) {
                    PeerScheduler.executor.execute(new PeerDeliveryTask(this, segId, sn, msg.getBooleanValue("from_cache")));
                } else {
                    PeerScheduler.executor.execute(new PeerTimeoutTask(this, sn));
                }
                break;
            case "piece":
                synchronized (this) {
                    // A new header throws away any piece still being gathered.
                    resetDownload();
                    downloadingSn = sn;
                    downloadingSegId = segId;
                    downloadingType = msg.getIntValue("type");
                    downloadingSize = msg.getIntValue("size");
                }
                break;
            case "piece_not_found":
                if (listener != null) listener.onPieceNotFound(peerId, segId, sn);
                SegmentCallback callback = takeRequest(sn);
                if (callback != null) callback.onFailure("piece not found");
                break;
        }
    }

    @Override
    public void onMessage(byte[] data) {
        lastActiveTime = System.currentTimeMillis();
        long sn;
        String segId;
        int type;
        byte[] piece;
        synchronized (this) {
            // Binary frames with no piece header pending are dropped.
            if (downloadingSn < 0) return;
            partial.write(data, 0, data.length);
            // A frame that reaches or passes the size completes the piece; for a size of 2048,
            // frames of 1024 and 1024 complete it on the second one.
            if (partial.size() < downloadingSize) return;
            sn = downloadingSn;
            segId = downloadingSegId;
            type = downloadingType;
            // The piece is taken and the state reset under the lock, and the listener and callback
            // are called outside it.
            piece = partial.toByteArray();
            resetDownload();
        }
        Logger.d("receive ts from peer %s size %d SN %d", peerId, piece.length, sn);
        DataChannelListener listener = dataChannelListener;
        if (listener != null) listener.onDataChannelDownloaded(peerId, type, sn, segId, piece);
        SegmentCallback callback = takeRequest(sn);
        // The callback fires only if the waiting request was for this sn, and it always gets the
        // default content type.
        if (callback != null) callback.onSuccess(piece, Segment.getDefaultContentType());
    }

    @Override
    public void onClose() {
        // The channel has already closed, so only the flag changes.
        connected = false;
    }

    @Override
    public int compareTo(Peer other) {
        return peerId.compareTo(other.peerId);
    }
}
