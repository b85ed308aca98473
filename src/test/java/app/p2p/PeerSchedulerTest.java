/*
 * Runs PeerScheduler end to end under Robolectric. Segments come from a MockWebServer whose
 * dispatcher serves a fixed 2048-byte body, honouring Range, plus error, 404 and silent paths;
 * schedulers are joined pairwise through LocalDataChannel pairs, so their peers exchange real
 * messages. A load blocks on the Segment's monitor until the scheduler wakes it; background work
 * runs on PeerScheduler.executor and timed work on the main looper, which the tests advance with
 * ShadowLooper and poll through waitFor. TrackingConfig and CbTimer are process-wide, so setUp
 * resets them before each test.
 */
package app.p2p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.alibaba.fastjson.JSONArray;
import com.cdnbye.core.segment.Segment;
import com.cdnbye.core.tracking.TrackingConfig;
import com.cdnbye.sdk.P2pConfig;
import com.cdnbye.sdk.P2pStatisticsListener;

import app.channel.LocalDataChannel;
import app.http.CbTimer;
import app.http.TrustAllHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class PeerSchedulerTest {

    /**
     * 2048 bytes, counted as 2 KB, which is why the counters in the tests read 2.
     */
    private static final byte[] BODY = new byte[2048];

    static {
        // A repeating, non-constant pattern, so a shifted or truncated copy fails the array
        // comparisons.
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) (i % 251);
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();

    /**
     * Shared by every scheduler in a test, so its totals add up across them.
     */
    private final Stats stats = new Stats();

    /**
     * Adds up the download amounts and keeps the last peer list; uploads are read from the
     * scheduler instead.
     */
    static class Stats implements P2pStatisticsListener {
        long http;
        long p2pDownloaded;
        List<String> peers;

        @Override
        public void onHttpDownloaded(long value) {
            http += value;
        }

        @Override
        public void onP2pDownloaded(long value) {
            p2pDownloaded += value;
        }

        @Override
        public void onP2pUploaded(long value) {
        }

        @Override
        public void onPeers(List<String> peers) {
            this.peers = peers;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Three fixed paths fail in different ways; any other path gets the body, answered with
        // 206 and only the tail when a Range is sent.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                switch (request.getPath()) {
                    case "/error":
                        return new MockResponse().setHeader("Content-Type", "text/html").setBody("<html>busy</html>");
                    case "/missing":
                        return new MockResponse().setResponseCode(404);
                    case "/slow":
                        return new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
                }
                String range = request.getHeader("Range");
                // Strips the non-digits, so "bytes=1024-" gives 1024 and the response is the last
                // 1024 bytes.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                return new MockResponse().setResponseCode(range == null ? 200 : 206)
                        .setHeader("Content-Type", "video/mp2t")
                        .setBody(new Buffer().write(BODY, from, BODY.length - from));
            }
        });
        server.start();
        // the caller's read timeout; only the first call in the process counts
        TrustAllHttpClient.initInstance(1000);
        // Each test starts as a VOD stream ending at SN 100, without Range support and with a
        // fresh temporary cache dir; tests that need live or Range set it afterwards.
        TrackingConfig.setLive(false);
        TrackingConfig.setEndSn(100);
        TrackingConfig.setRangeSupported(false);
        TrackingConfig.setCacheDir(folder.getRoot());
        // Zeroed so one test's buffer time can't carry over; tests that load from a peer set 30
        // seconds first.
        CbTimer.getInstance().reset();
        CbTimer.getInstance().setBufferTime(0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private Segment segment(String path, long sn) {
        // Every test segment has type 0, the id "seg" plus its SN, and a duration of 4 seconds.
        return new Segment(0, sn, "seg" + sn, server.url(path).toString(), 4f);
    }

    private Segment segment(long sn) {
        return segment("/seg" + sn + ".ts", sn);
    }

    private PeerScheduler scheduler(P2pConfig config) {
        PeerScheduler scheduler = new PeerScheduler(config, stats);
        // Sharing is on so peers serve requests; the test that needs a scheduler without sharing
        // builds one directly.
        scheduler.setSharing(true);
        return scheduler;
    }

    /**
     * Joins two schedulers by the stand-in channel; returns b as a sees it and a as b sees it.
     */
    private static Peer[] join(PeerScheduler a, String aId, PeerScheduler b, String bId) {
        LocalDataChannel[] ends = LocalDataChannel.createPair();
        // Each side gets its own Peer for the other, so a message sent through one end is handled
        // by the other side's Peer.
        Peer bAtA = new Peer(bId, ends[0]);
        Peer aAtB = new Peer(aId, ends[1]);
        a.addPeer(bAtA, new JSONArray());
        b.addPeer(aAtB, new JSONArray());
        return new Peer[] {bAtA, aAtB};
    }

    /**
     * Loads the segment and waits for it to be woken; returns the milliseconds that took.
     */
    private static long load(PeerScheduler scheduler, Segment segment) throws InterruptedException {
        long start = System.currentTimeMillis();
        // The lock is held before loadSegment, so a wake-up that comes before wait() is blocked
        // until wait releases the lock and can't be missed.
        synchronized (segment) {
            scheduler.loadSegment(segment, new HashMap<>());
            segment.wait(5000);
        }
        long took = System.currentTimeMillis() - start;
        // Waiting the full 5000 ms means no one woke the segment.
        assertTrue("not woken", took < 5000);
        return took;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition gets 10 seconds to become true.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Statistics callbacks run on the main looper, so posted tasks are run before each
            // check.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private static void flush() throws Exception {
        // Waits until an empty task on PeerScheduler.executor has run, letting work queued there
        // before it take its turn.
        PeerScheduler.executor.submit(() -> { }).get();
    }

    @Test
    public void loadsOverHttpCachesAndCounts() throws Exception {
        PeerScheduler a = scheduler(new P2pConfig());
        Segment seg = segment(1);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Player", "demo");
        synchronized (seg) {
            // The headers given to loadSegment must reach the server.
            a.loadSegment(seg, headers);
            seg.wait(5000);
        }
        assertArrayEquals(BODY, seg.getBuffer());
        assertEquals("demo", server.takeRequest().getHeader("X-Player"));
        assertTrue(a.segmentCache.contains("seg1", seg.getKeyForDiskCache()));

        // 2048 bytes come out as 2 KB, reported on the main thread.
        waitFor(() -> stats.http == 2);
        assertTrue(a.receivedSns.contains(1L));
        assertEquals(2, a.getHttpDownloaded());
        // Subtracting 5 from 2 leaves 0, not -3.
        a.subtractHttpDownloaded(5);
        assertEquals(0, a.getHttpDownloaded());
    }

    @Test
    public void failedLoadsAreNotCachedAndWakeTheWaiter() throws Exception {
        PeerScheduler a = scheduler(new P2pConfig());
        // A 200 answer with an HTML body leaves no buffer, no cache entry and no received SN.
        Segment page = segment("/error", 1);
        load(a, page);
        assertNull(page.getBuffer());
        assertFalse(a.segmentCache.contains("seg1", page.getKeyForDiskCache()));
        assertFalse(a.receivedSns.contains(1L));

        Segment missing = segment("/missing", 2);
        load(a, missing);
        // A 404 still completes the segment and wakes the waiter.
        assertTrue(missing.isCompleted());
        assertNull(missing.getBuffer());

        // slower than the read timeout
        Segment slow = segment("/slow", 3);
        // The server never answers, so the 1000 ms read timeout from setUp ends the load, taking
        // at least 900 ms.
        assertTrue(load(a, slow) >= 900);
        assertTrue(slow.isCompleted());
    }

    @Test
    public void repeatLoadsComeFromMemoryAndDisk() throws Exception {
        P2pConfig config = new P2pConfig();
        // With room for one segment in memory, loading SN 2 pushes SN 1 out of memory, but it
        // stays in the default 512 MiB disk store.
        config.setMemoryCacheCountLimit(1);
        PeerScheduler a = scheduler(config);
        load(a, segment(1));
        load(a, segment(2));

        Segment again = segment(2);
        load(a, again);
        assertArrayEquals(BODY, again.getBuffer());
        // out of memory, still on disk
        Segment fromDisk = segment(1);
        load(a, fromDisk);
        assertArrayEquals(BODY, fromDisk.getBuffer());
        // Only the first two loads reach the server, because both repeats come from the cache.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void segmentOutOfTheDiskStoreIsDroppedAndReportedLost() throws Exception {
        P2pConfig config = new P2pConfig();
        // 3000 bytes hold one 2048-byte segment but not two (4096), so storing SN 2 evicts SN 1.
        config.setMaxBufferSize(3000);
        PeerScheduler a = scheduler(config);
        PeerScheduler b = scheduler(new P2pConfig());
        Peer[] peers = join(a, "a", b, "b");
        // b's bitfield is what makes a's Peer for b ready.
        b.sendReceivedSns(peers[1]);
        waitFor(() -> peers[0].ready);

        load(a, segment(1));
        // b must know a holds SN 1 before a loses it.
        waitFor(() -> b.pendingSns.containsKey(1L));
        load(a, segment(2));

        assertFalse(a.segmentCache.contains("seg1", Segment.makeKeyForDiskCache(0, 1)));
        assertFalse(a.receivedSns.contains(1L));
        // The evicted SN is recorded as the last one prefetched.
        assertEquals(1, a.lastPrefetchSn);
        // The lost message makes b drop SN 1 both from pendingSns and from its Peer for a.
        waitFor(() -> !b.pendingSns.containsKey(1L) && !peers[1].hasSn(1));
    }

    @Test
    public void liveCacheDropsBookkeepingOfRemovedSegments() throws Exception {
        TrackingConfig.setLive(true);
        P2pConfig config = new P2pConfig();
        config.setMemoryCacheCountLimit(1);
        PeerScheduler a = scheduler(config);
        load(a, segment(1));
        waitFor(() -> a.receivedSns.contains(1L));
        // With one segment in memory, SN 2 evicts SN 1, and the live cache forgets it entirely.
        load(a, segment(2));

        assertFalse(a.segmentCache.contains("seg1", Segment.makeKeyForDiskCache(0, 1)));
        assertFalse(a.receivedSns.contains(1L));
        assertFalse(a.snToSegId.containsKey(1L));
        assertTrue(a.segmentCache.contains("seg2", Segment.makeKeyForDiskCache(0, 2)));
    }

    @Test
    public void liveHaveGoesOnlyToPeersWithAnOlderLatest() throws Exception {
        TrackingConfig.setLive(true);
        PeerScheduler a = scheduler(new P2pConfig());
        PeerScheduler b = scheduler(new P2pConfig());
        PeerScheduler c = scheduler(new P2pConfig());
        Peer[] ab = join(a, "a", b, "b");
        Peer[] ac = join(a, "a", c, "c");
        // b's latest SN becomes 10 and c's becomes 1.
        load(b, segment(10));
        load(c, segment(1));
        waitFor(() -> ab[0].hasSn(10) && ac[0].hasSn(1));

        // SN 5 is newer than c's latest (1) but not b's (10), so only c is told.
        load(a, segment(5));
        waitFor(() -> ac[1].hasSn(5));
        // a later have to b shows that the earlier one was never sent
        load(a, segment(20));
        // SN 20 passes b's latest of 10, so this have does go to b.
        waitFor(() -> ab[1].hasSn(20));
        assertFalse(ab[1].hasSn(5));
    }

    @Test
    public void loadsFromAPeerThatAnnouncedTheSegment() throws Exception {
        PeerScheduler a = scheduler(new P2pConfig());
        PeerScheduler b = scheduler(new P2pConfig());
        Peer[] peers = join(a, "a", b, "b");
        load(a, segment(1));
        waitFor(() -> peers[1].hasSn(1) && b.pendingSns.containsKey(1L));

        // 30 seconds of buffer lets b try a before HTTP.
        CbTimer.getInstance().setBufferTime(30);
        Segment seg = segment(1);
        load(b, seg);
        assertArrayEquals(BODY, seg.getBuffer());
        // Only a's load reached the server; b got the segment from a.
        assertEquals(1, server.getRequestCount());
        // 2 KB went down to b and the same 2 KB up from a.
        waitFor(() -> stats.p2pDownloaded == 2 && a.getP2pUploaded() == 2);
        assertEquals(2, b.getP2pDownloaded());
        assertEquals(0, b.getHttpDownloaded());
    }

    @Test
    public void peerThatLostTheSegmentMakesTheLoadFallBackToHttp() throws Exception {
        P2pConfig config = new P2pConfig();
        // A maxBufferSize of 0 gives a memory-only cache, and the limit of 1 lets SN 2 evict SN 1
        // after a has announced it.
        config.setMaxBufferSize(0);
        config.setMemoryCacheCountLimit(1);
        PeerScheduler a = scheduler(config);
        PeerScheduler b = scheduler(new P2pConfig());
        Peer[] peers = join(a, "a", b, "b");
        load(a, segment(1));
        load(a, segment(2));
        waitFor(() -> peers[1].hasSn(1));

        CbTimer.getInstance().setBufferTime(30);
        Segment seg = segment(1);
        load(b, seg);
        assertArrayEquals(BODY, seg.getBuffer());
        // a's two loads plus b's fallback make three requests, and a uploads nothing.
        assertEquals(3, server.getRequestCount());
        assertEquals(0, a.getP2pUploaded());
        assertFalse(peers[1].hasSn(1));
    }

    @Test
    public void requestBeforeSharingStartsUploadsNothingAndTimesOutToHttp() throws Exception {
        // Built without setSharing, so a ignores requests.
        PeerScheduler a = new PeerScheduler(new P2pConfig(), stats);
        PeerScheduler b = scheduler(new P2pConfig());
        Peer[] peers = join(a, "a", b, "b");
        load(a, segment(1));
        waitFor(() -> peers[1].hasSn(1));

        CbTimer.getInstance().setBufferTime(30);
        Segment seg = segment(1);
        // b's request goes out before its bitfield.
        b.loadSegment(seg, new HashMap<>());
        // the bitfield reaches a after the request
        b.sendReceivedSns(peers[1]);
        waitFor(() -> peers[0].ready);
        flush();
        // The request reached a before sharing could serve it.
        assertEquals(0, a.getP2pUploaded());

        // Advancing 6 seconds runs the 6000 ms peer timeout, and b then loads over HTTP, the
        // second request.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        waitFor(() -> seg.getBuffer() != null);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void transferStoppedPartWayIsFinishedWithARangeRequest() throws Exception {
        TrackingConfig.setRangeSupported(true);
        PeerScheduler b = scheduler(new P2pConfig());
        LocalDataChannel[] ends = LocalDataChannel.createPair();
        Peer aAtB = new Peer("a", ends[0]);
        b.addPeer(aAtB, new JSONArray());
        // A bare Peer on the far end, with no scheduler behind it, announces SN 3.
        new Peer("b", ends[1]).sendHave(3);
        waitFor(() -> aAtB.hasSn(3));

        CbTimer.getInstance().setBufferTime(30);
        Segment seg = segment(3);
        b.loadSegment(seg, new HashMap<>());
        // The header announces 2048 bytes, but only 1024 follow.
        ends[1].send("{\"event\":\"piece\",\"sn\":3,\"seg_id\":\"seg3\",\"type\":0,\"size\":2048}");
        ends[1].send(Arrays.copyOf(BODY, 1024));
        waitFor(() -> aAtB.getPartialBuffer().length == 1024);

        // When the timeout fires, the 1024 bytes kept are finished by a Range request from byte
        // 1024, whose 206 tail completes the body.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        waitFor(() -> seg.getBuffer() != null);
        assertArrayEquals(BODY, seg.getBuffer());
        assertEquals("bytes=1024-", server.takeRequest().getHeader("Range"));
    }

    @Test
    public void bufferTimerPrefetchesTheNextAnnouncedSegment() throws Exception {
        PeerScheduler a = scheduler(new P2pConfig());
        PeerScheduler b = scheduler(new P2pConfig());
        join(a, "a", b, "b");
        load(a, segment(3));
        waitFor(() -> b.pendingSns.containsKey(3L));
        load(b, segment(1));
        waitFor(() -> b.receivedSns.contains(1L));

        // Three seconds on the main looper let b's timer prefetch SN 3 from a, adding 2 KB
        // downloaded over P2P.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        waitFor(() -> b.getP2pDownloaded() == 2);

        Segment seg = segment(3);
        load(b, seg);
        assertArrayEquals(BODY, seg.getBuffer());
        // Only a's SN 3 and b's SN 1 went to the server, because the repeat load came from the
        // prefetch.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void peersAreAddedAnnouncedAndRemoved() throws Exception {
        PeerScheduler a = scheduler(new P2pConfig());
        PeerScheduler b = scheduler(new P2pConfig());
        load(a, segment(1));
        Peer[] peers = join(a, "a", b, "b");
        ShadowLooper.idleMainLooper();
        // Both schedulers share stats, and b's addPeer runs second, so the list holds b's one
        // peer, "a".
        assertEquals(Arrays.asList("a"), stats.peers);

        // a's bitfield tells b that it holds SN 1.
        a.sendReceivedSns(peers[0]);
        waitFor(() -> peers[1].ready && b.pendingSns.containsKey(1L));

        b.removePeer("a");
        ShadowLooper.idleMainLooper();
        // After the removal, b reports an empty list and no peers.
        assertTrue(stats.peers.isEmpty());
        assertEquals(0, b.getPeerCount());
    }

    @Test
    public void peerIdleForOver300sIsClosedByThe15sCheck() throws Exception {
        P2pConfig config = new P2pConfig();
        config.setMaxPeerConns(2);
        PeerScheduler a = scheduler(config);
        Peer[] idle = join(a, "a", scheduler(new P2pConfig()), "b");
        Peer[] active = join(a, "a", scheduler(new P2pConfig()), "c");
        // Backdated 301 seconds, which is past the 300 s idle limit.
        idle[0].lastActiveTime = System.currentTimeMillis() - 301000;

        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        // Idling 15 seconds runs the check; closing the idle peer also ends the far side, whose
        // onClose clears its flag.
        waitFor(() -> !idle[0].isConnected() && !idle[1].isConnected());
        flush();
        // The recently active peer is left open.
        assertTrue(active[0].isConnected());
    }

    @Test
    public void destroyCancelsLoadsStopsTimersAndClears() throws Exception {
        PeerScheduler a = scheduler(new P2pConfig());
        // A peer whose other end is never used.
        a.addPeer(new Peer("b", LocalDataChannel.createPair()[0]), new JSONArray());
        ShadowLooper.idleMainLooper();
        Segment slow = segment("/slow", 1);
        long start = System.currentTimeMillis();
        synchronized (slow) {
            a.loadSegment(slow, new HashMap<>());
            // destroy runs while the /slow load is still in flight.
            a.destroy();
            slow.wait(5000);
        }
        // Woken well before the 1000 ms read timeout, since the cancelled call reports its failure
        // at once.
        assertTrue(System.currentTimeMillis() - start < 900);
        assertTrue(slow.isCompleted());

        waitFor(() -> a.segmentCache == null);
        ShadowLooper.idleMainLooper();
        assertEquals(0, a.getPeerCount());
        assertTrue(stats.peers.isEmpty());
        // A zero next task time means no timer is left on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
