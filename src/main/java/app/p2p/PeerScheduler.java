/*
 * Decides where each media segment comes from: the local segment cache first, then a connected
 * peer that announced its sequence number, and HTTP as the fallback, resuming over HTTP from a
 * peer's partial bytes when ranges are supported. loadSegment can block its calling thread on a
 * latch that data-channel callbacks, or the 15-second timeout task, count down when a prefetched
 * segment arrives or its request ends. Bookkeeping shared across threads covers which sns are
 * received, how many peers announced each sn, which sns were prefetched and from which peer, and
 * the sn-to-segId mapping. Results reach waiting readers by filling the Segment's buffer and
 * calling notifyAll on its monitor. Traffic totals are kept in KB and reported to the listener on
 * the main thread.
 */
package app.p2p;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import app.http.CbTimer;
import app.util.SegmentUtils;
import com.cdnbye.core.segment.Segment;
import com.cdnbye.core.segment.SegmentCache;
import com.cdnbye.core.segment.SegmentCallback;
import com.cdnbye.core.segment.SegmentLoader;
import com.cdnbye.core.tracking.TrackingConfig;
import com.cdnbye.sdk.P2pConfig;
import com.cdnbye.sdk.P2pStatisticsListener;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 命中缓存 -> 发现peers -> 发起http请求
 */

public class PeerScheduler implements DataChannelListener {

    /**
     * Segment most recently passed to loadSegment; timeoutTask reads it, and onDataChannelRequest
     * waits on its monitor.
     */
    private volatile Segment currentSegment = null;

    /**
     * Sequence number of that segment; checkPeers starts its prefetch window from it, and
     * onDataChannelRequest waits only for this sn.
     */
    private volatile long playingSn;

    boolean live;
    /**
     * Serializes puts into segmentCache between HTTP callbacks and data-channel downloads; the
     * contains checks before it run outside the lock.
     */
    final Object cacheLock = new Object();
    /**
     * Caps how many unreceived sns one checkPeers pass inspects: 5 in live mode, 100 otherwise.
     */
    private int maxPrefetch;
    /**
     * Static, so each constructor overwrites it and destroy removes the task of the most recently
     * built scheduler.
     */
    private static Runnable bufferTimerTask;
    private static Runnable timeoutTask;
    private final Runnable idlePeerCloser;

    /**
     * sn -> id of the peer that checkPeers sent a prefetch request to; an entry is removed when
     * that transfer succeeds, fails, reports not-found, or the 15 s task fires.
     */
    private Map<Long, String> requestedSns;
    volatile SegmentCache segmentCache;

    private boolean sharing;
    /**
     * Number of peers sent a request in the last checkPeers pass; getBufferTimeout derives its
     * delay from it.
     */
    int pendingPeerCount = 0;
    HashSet<Long> receivedSns;
    /**
     * Only holds sns not yet received; the count rises with bitfields and HAVE messages, falls
     * with LOST and not-found, and the entry goes away on receipt.
     */
    Map<Long, Integer> pendingSns;  // <sn, peer count>
    /**
     * Lets a peer request that carries only an sn be resolved to the segment id the cache is keyed
     * by.
     */
    Map<Long, String> snToSegId;
    /**
     * Non-null only while loadSegment waits for an already-prefetched sn, so every callback checks
     * for null before counting down.
     */
    private CountDownLatch waitLatch;
    /**
     * Last sn of a VOD stream, taken in the constructor; stays -1 in live mode.
     */
    private long endSn = -1;
    /**
     * Sn of the last segment served from cache, a peer or HTTP; checkPeers does nothing while it
     * is 0 or, in VOD, equals endSn.
     */
    long lastSn;
    /**
     * Offset from playingSn where prefetch scanning begins: 1 in live mode, 2 otherwise.
     */
    private int prefetchDepth;
    P2pStatisticsListener listener;
    private final P2pConfig config;

    /**
     * Traffic totals are in KB, each increment being bytes / 1024 rounded down.
     */
    private long p2pDownloaded;
    private long p2pUploaded;
    long httpDownloaded;
    PeerManager peerManager;

    /**
     * checkPeers skips its pass while this is positive and playingSn is within 30 of it.
     */
    long lastPrefetchSn = -1;

    /**
     * Set true by onDataChannelDownloaded; live loadSegment resets both roles and uses their
     * previous values to decide whether to wait for an announcement.
     */
    private boolean isReceiver;
    private boolean isUploader;

    /**
     * Awaited by live loadSegment until some peer announces requestingSn; onDataChannelHave counts
     * it down.
     */
    private CountDownLatch liveLatch;
    /**
     * Set before the live wait; onDataChannelHave sets it to 0 when the announcement arrives,
     * which loadSegment reads as success.
     */
    private long requestingSn;

    /**
     * Single worker thread, used by destroy to close the cache away from the caller's thread.
     */
    static final ExecutorService executor = Executors.newSingleThreadExecutor();
    static Handler mainHandler =  new Handler(Looper.getMainLooper());

    /**
     * Sets mode-specific prefetch limits, schedules the periodic tasks on the main looper, then
     * builds the cache with limits that depend on live mode and set-top-box mode.
     */
    public PeerScheduler(P2pConfig _cfg, P2pStatisticsListener _listener) {
        config = _cfg;
        listener = _listener;
        live = TrackingConfig.isLive();

        bufferTimerTask = new CheckPeersLoop(this);
        // Every 15 s, if the current segment still has an outstanding prefetch, drops that request
        // and releases loadSegment's waitLatch so it falls back to HTTP.
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                // Returning here also skips the repost below, so disabling p2p ends this loop.
                if (!_cfg.p2pEnabled()) {
                    return;
                }
                Segment segment = currentSegment;
                if (segment != null && requestedSns.containsKey(segment.getSN())) {
                    requestedSns.remove(segment.getSN());
                    CountDownLatch latch = waitLatch;
                    if (latch != null) {
                        latch.countDown();
                    }
                }
                mainHandler.postDelayed(this, 15*1000);
            }
        };

        // VOD starts the buffer-check loop after getBufferTimeout, which is 3000 ms at first
        // because pendingPeerCount is still 0.
        if (live) {
            maxPrefetch = 5;
            prefetchDepth = 1;
        } else {
            maxPrefetch = 100;
            prefetchDepth = 2;
            endSn = TrackingConfig.getEndSn();
            mainHandler.postDelayed(bufferTimerTask, getBufferTimeout());
        }
        mainHandler.postDelayed(timeoutTask, 15*1000);
        idlePeerCloser = new IdlePeerCloser(this, _cfg);
        mainHandler.postDelayed(idlePeerCloser, 15000L);
        long maxBufferSize = _cfg.getMaxBufferSize();

        receivedSns = new HashSet<>();
        peerManager = new PeerManager();
        pendingSns = new ConcurrentHashMap<>();
        snToSegId = new ConcurrentHashMap<>();
        requestedSns = new ConcurrentHashMap<>();
        // Live mode turns off the byte budget unless a set-top box sets 80 MB below.
        if (live) maxBufferSize = 0;

        int maxCount = _cfg.getMemoryCacheCountLimit();

        Logger.d("scheduler cacheDir: " + TrackingConfig.getCacheDir());

        // Set-top boxes keep at most 2 segments in memory whatever the config says.
        if (_cfg.isSetTopBox()) {
            maxCount = 2;
            if (live) maxBufferSize = 80 * 1024 * 1024;
        }

        segmentCache = new SegmentCache(maxCount, maxBufferSize, TrackingConfig.getCacheDir());
        segmentCache.setEventListener(new SegmentEventListener(this));
    }

    /**
     * Finishes a segment a peer only partly sent: requests bytes from buffer.length onward and
     * appends them, e.g. a 300000-byte partial sends "Range: bytes=300000-" and a 200000-byte
     * reply is validated as 500000 bytes.
     */
    private void continueDownload(byte[] buffer, final Segment segment, final Map<String, String> headers) {
        Logger.i("continue download from " + segment.getUrlString() + " range: " + buffer.length + "-");
        // This writes into the caller's headers map, so the Range header stays in it afterwards.
        headers.put("Range", "bytes=" + buffer.length + "-");
        SegmentLoader.load(segment, headers, new SegmentCallback() {
            @Override
            public void onFailure(String msg) {
                Logger.e("failed to request ts from %s", segment.getSegId());
                // Marked completed with no buffer before waking waiters.
                segment.setCompleted(true);
                synchronized (segment) {
                    segment.notifyAll();
                }
            }

            @Override
            public void onSuccess(byte[] data, String contentType) {
                Logger.d("receive ts from http size %d segId %s", data.length, segment.getSegId());
                segment.setContentType(contentType);

                byte[] totalBytes = new byte[buffer.length + data.length];
                System.arraycopy(buffer, 0, totalBytes, 0, buffer.length);
                System.arraycopy(data, 0, totalBytes, buffer.length, data.length);

                // Counts only the newly fetched bytes toward HTTP traffic; replies under 1024
                // bytes add 0.
                final int kb = data.length/1024;

                // Validity is judged on the combined length, not on the ranged reply alone.
                boolean isValid = SegmentUtils.isValidSegment(contentType, totalBytes.length);
                if (isValid) {
                    segment.setBuffer(totalBytes);
                    snToSegId.put(segment.getSN(), segment.getSegId());

                    if (segmentCache != null) {
                        if (!segmentCache.contains(segment.getSegId(), segment.getKeyForDiskCache())) {
                            synchronized (cacheLock) {
                                if (segmentCache != null) {
                                    segmentCache.put(segment.getSegId(), segment);
                                }
                            }
                        }
                    }
                }
                // Waiters are woken before the duplicate and validity checks below, so they are
                // notified even when those checks end the callback early.
                if (!segment.isCompleted()) {
                    synchronized (segment) {
                        segment.notifyAll();
                    }
                }

                // An sn already received by another path gets no bookkeeping, peer announcement or
                // statistics.
                if (receivedSns.contains(segment.getSN())) {
                    return;
                }
                if (!isValid) {
                    Logger.w("loaded segment contentType is " + contentType);
                    return;
                }
                lastSn = segment.getSN();

                markReceived(segment.getSN());

                notifyAllPeers(segment.getSN());
                httpDownloaded += kb;
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onHttpDownloaded(kb);
                        }
                    });
                }
            }
        });
    }

    /**
     * Copies the cached buffer into the caller's segment on a new thread, so loadSegment returns
     * at once; waiters are woken even if the entry is gone by then, leaving the buffer unset, and
     * buffer time is credited only on a real hit.
     */
    private void hitCache(final Segment segment) {
        Logger.i("hit cache " + segment.getSegId());
        lastSn = segment.getSN();
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (segmentCache != null) {
                    Segment s = segmentCache.get(segment.getSegId(), segment.getKeyForDiskCache());
                    if (s!=null && s.getBuffer() != null) {
                        segment.setBuffer(s.getBuffer());
                        segment.setContentType(s.getContentType());
                        CbTimer.getInstance().addBufferTime(segment.getDuration());
                    }
                }
                synchronized (segment) {
                    segment.notifyAll();
                }
            }
        }).start();

    }

    /**
     * Plain HTTP load; completion is handled by SegmentLoadCallback.
     */
    private void downloadFromHttp(final Segment segment, final Map<String, String> headers) {
        SegmentLoader.load(segment, headers, new SegmentLoadCallback(this, segment, segment.getSegId()));
    }

    /**
     * Sends prefetch requests for sns ahead of playback, one sn per peer and at most 10 peers,
     * e.g. live with playingSn 100: start at 101, skip 101 if received without counting it, count
     * 102 if no peer announced it, and request 103 from the first unused peer holding it.
     */
    final void checkPeers() {
        if (lastSn == 0) {
            return;
        }
        if (!live && lastSn == endSn) {
            return;
        }
        // While lastPrefetchSn is positive, this pass is skipped until playback is more than 30
        // sns past it.
        if (lastPrefetchSn > 0 && playingSn - lastPrefetchSn <= 30) {
            return;
        }
        if (!hasPeers()) { // 没有peers
            return;
        }

        Logger.d("-------check peers--------");

        ArrayList<Peer> peers = peerManager.getConnectedPeers();
        int count = 0;
        long sn = playingSn + prefetchDepth;
        HashSet<Peer> usedPeers = new HashSet<>();
        while (usedPeers.size() < 10 && usedPeers.size() < peers.size() && count < maxPrefetch) {
            if (!live && sn > endSn) {
                return;
            }
            if (receivedSns.contains(sn)) {
                sn++;
                continue;
            }
            // Sns that no peer announced or that are already requested use up the inspection
            // budget but send nothing.
            if (sn == playingSn || !pendingSns.containsKey(sn) || requestedSns.containsKey(sn)) {
                count++;
                sn++;
                continue;
            }
            for (Peer peer : peers) {
                if (!usedPeers.contains(peer)) { // 一个peer只请求一个segment
                    if (peer.hasSn(sn)) {
                        Logger.i("request prefetch %d from peer %s", sn, peer.peerId);
                        peer.sendRequest(sn, false);
                        usedPeers.add(peer);
                        requestedSns.put(sn, peer.peerId);
                        break;
                    }
                }
            }
            count++;
            sn++;
        }
        // Stored so getBufferTimeout can scale the next check delay.
        this.pendingPeerCount = usedPeers.size();
    }

    /**
     * 3000 ms with no pending peers, else (0.67 + 0.33 × n) s, e.g. 1 peer gives 1000 ms and 3
     * peers give 1660 ms.
     */
    final long getBufferTimeout() {
        return pendingPeerCount == 0 ? 3000 : (long) ((0.67+0.33*pendingPeerCount)*1000);
    }

    /**
     * The id list is taken on the calling thread and delivered to the listener on the main thread.
     */
    private void notifyPeers() {
        final ArrayList<String> ids = peerManager.getPeerIds();
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPeers(ids);
                }
            });

        }
    }

    /**
     * Idempotent; dropping the pending entry keeps checkPeers from prefetching an sn already held.
     */
    final void markReceived(long sn) {
        if (receivedSns.contains(sn)) {
            return;
        }
        receivedSns.add(sn);
        if (pendingSns.containsKey(sn)) {
            pendingSns.remove(sn);
        }
    }

    /**
     * Sends HAVE to each connected peer that lacks the sn. In live mode it sends only when the sn
     * is newer than the peer's latest and records it in that peer's set so later calls skip it; in
     * VOD mode nothing is recorded locally.
     */
    final void notifyAllPeers(long sn) {
        Logger.i("notifyAllPeers " + sn);
        for (Peer peer : peerManager.getPeers()) {
            if (peer.connected && !peer.hasSn(sn)) {
                if (live && sn > peer.getLatestSn()) {
                    peer.sendHave(sn);
                    peer.addSn(sn);  // 提前用have消息填充peer receivedSns
                } else if (!live){
                    peer.sendHave(sn);
                }
            }
        }
    }

    /**
     * A count of 1 removes the entry so containsKey turns false; the null guard covers removal
     * between containsKey and get.
     */
    private void decrementPending(long sn) {
        if (pendingSns.containsKey(sn)) {
            Integer count = pendingSns.get(sn);
            if (count == null) {
                return;
            }
            if (count == 1) {
                pendingSns.remove(sn);
            } else {
                pendingSns.put(sn, count - 1);
            }
        }
    }

    /**
     * The first announcement creates the entry with count 1.
     */
    private void incrementPending(long sn) {
        if (!pendingSns.containsKey(sn)) {
            pendingSns.put(sn, 1);
        } else {
            Integer count = pendingSns.get(sn);
            if (count == null) {
                return;
            }
            pendingSns.put(sn, count + 1);
        }
    }

    /**
     * Subtracts KB and clamps at zero, e.g. 100 minus 150 leaves 0.
     */
    public void subtractP2pDownloaded(long bytes) {
        if (p2pDownloaded >= bytes) {
            p2pDownloaded -= bytes;
        } else {
            p2pDownloaded = 0;
        }
    }

    public void subtractP2pUploaded(long bytes) {
        if (p2pUploaded >= bytes) {
            p2pUploaded -= bytes;
        } else {
            p2pUploaded = 0;
        }
    }

    public void subtractHttpDownloaded(long bytes) {
        if (httpDownloaded >= bytes) {
            httpDownloaded -= bytes;
        } else {
            httpDownloaded = 0;
        }
    }

    public long getP2pDownloaded() {
        return p2pDownloaded;
    }

    public long getP2pUploaded() {
        return p2pUploaded;
    }

    public long getHttpDownloaded() {
        return httpDownloaded;
    }

    public int getPeerCount() {
        return peerManager.getPeerCount();
    }

    public void setSharing(boolean sharing) {
        this.sharing = sharing;
    }

    /**
     * Entry point for each player request. It may block the caller for a bounded wait, and the
     * result arrives through the segment's buffer and monitor, not a return value.
     */
    public void loadSegment(final Segment segment, final Map<String, String> headers) {
        final String _segId = segment.getSegId();

        long _sn = segment.getSN();

        float bufferTime = 0;
        // Buffer time carries over for live, the first load or sequential playback; any other
        // jump, e.g. playingSn 10 to sn 15, is a seek and restarts it at 0.
        if (live || playingSn == 0 || segment.getSN() == playingSn || segment.getSN() == playingSn + 1) {
            bufferTime = CbTimer.getInstance().getBufferTime();
            CbTimer.getInstance().reset();
            CbTimer.getInstance().setBufferTime(bufferTime);
        } else {
            Logger.i("reset CBTimer");
            CbTimer.getInstance().reset();
            CbTimer.getInstance().setBufferTime(bufferTime);
        }

        // The player's own buffered duration is fetched on the main thread, waiting at most 70 ms;
        // on timeout or error it stays -1 and the CbTimer estimate is used.
        if (config.getPlayerStats() != null) {

            FutureTask<Long> future =
                    new FutureTask<>(new Callable<Long>() {
                        @Override
                        public Long call() {
                            return config.getPlayerStats().onBufferedDuration();
                        }
                    });
            mainHandler.post(future);
            long bufferedDuration = -1;
            try {
                bufferedDuration = future.get(70, TimeUnit.MILLISECONDS);
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
            if (bufferedDuration >= 0) {
                // Milliseconds to seconds, e.g. 8000 becomes 8.0.
                bufferTime = (float) (bufferedDuration / 1000.0);
                Logger.i("onBufferedDuration: " + bufferTime);
            }
        }
        Logger.i("bufferTime: " + bufferTime);

        // Updated only after the seek test above, which needs the previous value.
        playingSn = segment.getSN();
        currentSegment = segment;

        if (segmentCache != null && segmentCache.contains(_segId, segment.getKeyForDiskCache())) {  // 命中存储缓存
            hitCache(segment);
        } else if (bufferTime > 5) { // 存在p2p
            long timeout = (int) (1000*(bufferTime-5));
            if (timeout > config.getDcDownloadTimeout()) {
                timeout = config.getDcDownloadTimeout();
            } else if (timeout < 2500) {
                timeout = 2500;
            }

            // A prefetch for this sn is already in flight, so wait for it rather than ask again;
            // the null check allows a single waiter.
            if (requestedSns.containsKey(_sn) && waitLatch == null) {
                Logger.i("waiting for requesting sn " + _sn);
                if (live) {
                    notifyAllPeers(playingSn);
                }
                waitLatch = new CountDownLatch(1);
                // Waiting on a prefetch is capped at 6 s regardless of buffer.
                if (timeout > 6000) {
                    timeout = 6000;
                }
                try {
                    Logger.i("latch await for " + timeout);
                    waitLatch.await(timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // Cleared so later callbacks never count down a finished wait.
                    waitLatch = null;
                }
                // A successful prefetch is stored in the cache before the latch is released, so
                // this check finds it.
                if (segmentCache != null && segmentCache.contains(_segId, segment.getKeyForDiskCache())) {  // 命中磁盘缓存
                    hitCache(segment);
                } else {
                    Peer p = null;
                    String peerId = requestedSns.get(_sn);
                    if (peerId != null) {
                        p = peerManager.getPeer(peerId);
                    }
                    // Resuming needs range support, the asked peer still downloading this sn, and
                    // a partial length SegmentUtils accepts.
                    byte[] buffer = new byte[0];
                    if (p != null) {
                        buffer = p.getPartialBuffer();
                    }
                    if (TrackingConfig.isRangeSupported() && p != null && p.getDownloadingSn() == _sn
                            && SegmentUtils.isResumable(buffer.length)) {
                        Logger.i("miss cache, target has loaded partial");
                        continueDownload(buffer, segment, headers);
                    } else {
                        Logger.i("miss cache turn to http loadSegment " + _segId);
                        if (p != null) {
                            // The partial transfer is discarded before a full HTTP load.
                            p.resetDownload();
                        }
                        downloadFromHttp(segment, headers);
                    }
                }
            } else {
                Logger.i("isUploader " + isUploader + " isReceiver " + isReceiver);
                long start = System.currentTimeMillis();
                Peer p = null;
                if (hasPeers()) {
                    // Peers are searched only if some peer announced the sn; the list is sorted by
                    // Peer's ordering and the first holder wins.
                    if (pendingSns.containsKey(_sn)) {
                        ArrayList<Peer> peers = peerManager.getConnectedPeers();
                        Collections.sort(peers);
                        for (Peer peer : peers) {
                            if (peer.hasSn(_sn)) {
                                p = peer;
                                if (live) {
                                    notifyAllPeers(playingSn);
                                }
                                Logger.i("found sn %d from peer %s", _sn, peer.peerId);
                                break;
                            }
                        }
                    }
                    // Live with no holder: wait for an announcement depending on last load's role:
                    // always if it received, never if it only uploaded, and with 80% probability
                    // if neither.
                    if (p == null && live) {
                        boolean lastIsUploader = isUploader;
                        boolean lastIsReceiver = isReceiver;
                        isUploader = false;
                        isReceiver = false;
                        boolean shouldWait = false;
                        if (!lastIsReceiver && !lastIsUploader) {
                            shouldWait = Math.random() > 0.2;
                        } else if (lastIsReceiver && lastIsUploader) {
                            shouldWait = true;
                        } else if (lastIsReceiver) {
                            shouldWait = true;
                        }
                        // wait for a peer to announce the requested sn
                        if (shouldWait && liveLatch == null) {
                            // Zeroed by onDataChannelHave when a peer announces this sn.
                            requestingSn = _sn;
                            Logger.i("getTargetPeerBySN start waiting");
                            liveLatch = new CountDownLatch(1);
                            // The live announcement wait is capped at 5 s.
                            long waitTimeout = timeout;
                            if (waitTimeout > 5000) {
                                waitTimeout = 5000;
                            }
                            try {
                                Logger.i("liveLatch await for " + waitTimeout);
                                liveLatch.await(waitTimeout, TimeUnit.MILLISECONDS);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } finally {
                                liveLatch = null;
                            }
                            // Still nonzero means the wait timed out, p stays null and the segment
                            // goes to HTTP.
                            if (requestingSn == 0) {
                                ArrayList<Peer> peers = peerManager.getConnectedPeers();
                                for (Peer peer : peers) {
                                    if (peer.hasSn(_sn)) {
                                        p = peer;
                                        Logger.i("found sn %d from peer %s", _sn, peer.peerId);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // Time spent searching and waiting comes off the peer timeout, floored at 3000 ms,
                // e.g. 4000 minus 2500 gives 1500, raised to 3000.
                long delta = System.currentTimeMillis() - start;
                timeout = timeout - delta;
                if (timeout < 3000) {
                    timeout = 3000;
                }
                if (p != null) {
                    Logger.i("request ts from peer %s timeout %d", p.peerId, timeout);
                    final Peer peer = p;
                    // Failure resumes via HTTP when the peer's partial allows it, else reloads
                    // fully; this success callback itself only fills the segment and wakes
                    // waiters.
                    p.requestSegment(_segId, _sn, new SegmentCallback() {
                        @Override
                        public void onFailure(String msg) {
                            byte[] buffer = peer.getPartialBuffer();
                            if (TrackingConfig.isRangeSupported() && peer.getDownloadingSn() == _sn
                                    && SegmentUtils.isResumable(buffer.length)) {
                                continueDownload(buffer, segment, headers);
                            } else {
                                Logger.w("load Segment " + msg + " FromPeerById failed, turn to http");
                                downloadFromHttp(segment, headers);
                                peer.resetDownload();
                            }
                        }

                        @Override
                        public void onSuccess(byte[] data, String contentType) {
                            CbTimer.getInstance().addBufferTime(segment.getDuration());
                            lastSn = segment.getSN();
                            synchronized (segment) {
                                segment.setBuffer(data);
                                segment.setContentType(contentType);
                                segment.notifyAll();
                            }
                        }
                    }, (int) timeout);
                } else {
                    Logger.i("http loadSegment " + _segId);
                    downloadFromHttp(segment, headers);
                }
            }
        } else {
            // Too little buffer for peers: load straight from HTTP, announcing the playing sn to
            // peers in live mode.
            if (live) {
                notifyAllPeers(playingSn);
            }
            Logger.i("http loadSegment " + _segId);
            downloadFromHttp(segment, headers);
        }

        // Live prefetches after every load; VOD does not call checkPeers here.
        if (live) {
            checkPeers();
        }
    }

    /**
     * Cancels loads and scheduled tasks, then closes the cache on the executor and nulls it, which
     * is why callbacks test segmentCache for null; listeners receive the peer list after clearing.
     */
    public void destroy() {
        SegmentLoader.cancelAll();
        Logger.i("handler removeCallbacks");
        mainHandler.removeCallbacks(bufferTimerTask);
        mainHandler.removeCallbacks(timeoutTask);
        mainHandler.removeCallbacks(idlePeerCloser);
        Logger.i("reset CBTimer");
        CbTimer.getInstance().reset();
        CbTimer.getInstance().setBufferTime(0);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (segmentCache != null) {
                    segmentCache.close();
                    segmentCache = null;
                }
            }
        });
        peerManager.clearPeers();
        notifyPeers();
        Logger.i("scheduler destroy");
    }

    /**
     * Logs the total peer count but answers only for connected peers.
     */
    public boolean hasPeers() {
        Logger.i("total peers " + getPeerCount());
        return peerManager.hasConnectedPeers();
    }

    /**
     * Each sn in the peer's announced list that is not yet received gains one pending count.
     */
    public void addPeer(Peer peer, JSONArray ids) {
        peerManager.addPeer(peer.peerId, peer);
        peer.setListener(this);
        if (sharing) {
            peer.startSharing();
        }
        for (int i = 0; i < ids.size(); i++) {
            Long sn = ids.getLong(i);
            if (!receivedSns.contains(sn)) {
                incrementPending(sn);
            }
        }
        notifyPeers();
    }

    /**
     * Sends a copy, so later changes to receivedSns don't affect the bitfield.
     */
    public void sendReceivedSns(Peer peer) {
        if (peer != null) {
            peer.sendBitField(new HashSet<>(receivedSns));
        }
    }

    public void removePeer(String peerId) {
        peerManager.removePeer(peerId);
        notifyPeers();
    }

    /**
     * Serves a peer's request from the cache, looking the key up with type 0. For the sn currently
     * playing it waits up to 5 s on that segment's monitor, blocking this callback thread, then
     * checks the cache once more.
     */
    @Override
    public void onDataChannelRequest(final String peerId, String segId, final long sn, boolean fromCache) {
        Logger.d("onDataChannelRequest " + sn + " thread: " + Thread.currentThread().getName());
        Peer peer = peerManager.getPeer(peerId);
        if (peer == null || segmentCache == null) {
            return;
        }

        if (segId == null) {
            segId = snToSegId.get(sn);
        }

        String key = Segment.makeKeyForDiskCache(0, sn);
        if (segId != null && segmentCache.contains(segId, key)) {    // 缓存中已有ts
            Segment segment = segmentCache.get(segId, key);
            if (segment != null) {
                peer.sendSegment(segment);
            } else {
                // The cache reported the entry but returned nothing, so the peer is told and the
                // cache notified of the removal.
                peer.sendPieceNotFound(segId, sn);
                Logger.i("notify segment removed " + sn);
                segmentCache.onSegmentRemoved(sn);
            }
        } else if (currentSegment == null || playingSn != sn) {
            peer.sendPieceNotFound(segId, sn);
        } else {
            try {
                Logger.i("peer request " + sn + " wait for " + 5000);
                Segment waitSegment = currentSegment;
                synchronized (waitSegment) {
                    waitSegment.wait(5000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String _segId = snToSegId.get(sn);
            Logger.i("peer request notify _segId " + _segId + " to " + peerId);
            if (_segId != null && segmentCache != null && segmentCache.contains(_segId, key)) {
                Segment segment = segmentCache.get(_segId, key);
                if (segment != null) {
                    peer.sendSegment(segment);
                }
            } else {
                peer.sendPieceNotFound(_segId, sn);
            }
        }
    }

    /**
     * Records the announcement and releases the live wait when it matches requestingSn, even if
     * the peer is unknown.
     */
    @Override
    public void onDataChannelHave(String peerId, long sn) {
        Logger.d("dc %s have %d", peerId, sn);
        Peer peer = peerManager.getPeer(peerId);
        if (peer != null) {
            peer.addSn(sn);
            if (!receivedSns.contains(sn)) {
                incrementPending(sn);
            }
        }
        if (live && sn == requestingSn) {
            Logger.i("receive requestingSN " + sn);
            requestingSn = 0;
            CountDownLatch latch = liveLatch;
            if (latch != null) {
                latch.countDown();
            }
        }
    }

    /**
     * Undoes one announcement for the sn.
     */
    @Override
    public void onDataChannelLost(String peerId, long sn) {
        Logger.d("dc %s lost %d", peerId, sn);
        Peer peer = peerManager.getPeer(peerId);
        if (peer != null) {
            peer.removeSn(sn);
        }
        decrementPending(sn);
    }

    /**
     * Marks this node as an uploader for the next live wait decision.
     */
    @Override
    public void onUploaded(String peerId, String segId, long sn, long bytesUploaded) {
        isUploader = true;
        final long kb = bytesUploaded / 1024;
        p2pUploaded += kb;
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onP2pUploaded(kb);
                }
            });
        }
        Logger.i("Uploaded sn " + sn + " to " + peerId);
    }

    /**
     * Releases loadSegment's wait at once so it falls back without waiting out the timeout, and
     * forgets that the peer holds the sn.
     */
    @Override
    public void onPieceNotFound(String peerId, String segId, final long sn) {
        Peer peer = peerManager.getPeer(peerId);
        Logger.i("piece %d not found", sn);
        if (requestedSns.containsKey(sn)) {
            requestedSns.remove(sn);
            CountDownLatch latch = waitLatch;
            if (latch != null) {
                latch.countDown();
            }
        }
        if (peer != null) {
            peer.removeSn(sn);
        }
        decrementPending(sn);
    }

    /**
     * Ignores data already cached, with no statistics. Otherwise it caches, marks and announces
     * the segment before releasing waitLatch, so the woken loadSegment finds it in the cache.
     */
    @Override
    public void onDataChannelDownloaded(String peerId, final int type, final long sn, String _segId, final byte[] data) {
        isReceiver = true;
        String key = Segment.makeKeyForDiskCache(type, sn);
        if (segmentCache == null || segmentCache.contains(_segId, key)) {    // 缓存中已有ts
            return;
        }
        Segment segment = new Segment(type, sn, _segId);
        segment.setBuffer(data);
        segment.setContentType(Segment.getDefaultContentType());
        markReceived(segment.getSN());

        notifyAllPeers(segment.getSN());
        synchronized (cacheLock) {
            if (segmentCache != null) {
                segmentCache.put(_segId, segment);
            }
        }
        Logger.d("segment manager add seg %s", _segId);
        snToSegId.put(segment.getSN(), _segId);

        if (requestedSns.containsKey(segment.getSN())) {
            requestedSns.remove(segment.getSN());
            CountDownLatch latch = waitLatch;
            if (latch != null) {
                latch.countDown();
            }
        }
        final int kb = data.length/1024;

        p2pDownloaded += kb;
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onP2pDownloaded(kb);
                }
            });
        }
    }

    @Override
    public void onIgnoredEvent(String peerId, String segId, long sn) {

    }

    /**
     * Releases a waiting loadSegment like onPieceNotFound, but leaves the peer's sn set and
     * pending counts unchanged.
     */
    @Override
    public void onDownloadError(String peerId, String segId, long sn) {
        Logger.w("datachannel download error " + sn + " from " + peerId);
        if (requestedSns.containsKey(sn)) {
            requestedSns.remove(sn);
            CountDownLatch latch = waitLatch;
            if (latch != null) {
                latch.countDown();
            }
        }
    }

}
