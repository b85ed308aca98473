/*
 * Handles the HTTP result for one segment. Threads waiting on the segment object are woken on
 * failure and on success. A valid body is cached, recorded as received, announced to peers and
 * added to the HTTP traffic total.
 */
package app.p2p;

import app.util.SegmentUtils;
import com.cdnbye.core.segment.Segment;
import com.cdnbye.core.segment.SegmentCallback;
import com.orhanobut.logger.Logger;

class SegmentLoadCallback implements SegmentCallback {

    final Segment segment;

    final PeerScheduler scheduler;

    final String segId;

    SegmentLoadCallback(PeerScheduler scheduler, Segment segment, String segId) {
        this.scheduler = scheduler;
        this.segment = segment;
        this.segId = segId;
    }

    @Override
    public void onFailure(String errMsg) {
        Logger.e("failed to request ts from %s", segment.getSegId());
        // Setting completed before notifyAll lets woken waiters see that the load ended even
        // though no buffer was set.
        segment.setCompleted(true);
        synchronized (segment) {
            segment.notifyAll();
        }
    }

    @Override
    public void onSuccess(byte[] bytes, String contentType) {
        Logger.d("receive ts from http size %d SN %d segId %s", bytes.length, segment.getSN(), segment.getSegId());
        segment.setContentType(contentType);

        // Validity depends only on content type and length. An invalid body is not stored, cached
        // or announced, though waiters are still woken.
        boolean isChecked = SegmentUtils.isValidSegment(contentType, bytes.length);

        if (isChecked) {
            segment.setBuffer(bytes);

            scheduler.snToSegId.put(segment.getSN(), segId);
            // segmentCache is read again under cacheLock before put, so if it became null between
            // the two checks the put is skipped.
            if (scheduler.segmentCache != null && !scheduler.segmentCache.contains(segment.getSegId(), segment.getKeyForDiskCache())) {
                synchronized (scheduler.cacheLock) {
                    if (scheduler.segmentCache != null) {
                        scheduler.segmentCache.put(segId, segment);
                    }
                }
            }
        }

        // Waiters are woken only when completed is still false at this point.
        if (!segment.isCompleted()) {
            synchronized (segment) {
                segment.notifyAll();
            }
        }

        if (!isChecked) {
            Logger.w("loaded segment contentType is " + contentType);
        } else {
            // 避免同一个sn多次发送相同消息
            if (scheduler.receivedSns.contains(segment.getSN())) {
                return;
            }
            // The SN is recorded as received before peers are notified, so a later callback for
            // the same SN returns early above.
            scheduler.lastSn = segment.getSN();
            scheduler.markReceived(segment.getSN());
            scheduler.notifyAllPeers(segment.getSN());

            // Integer division truncates: 2047 bytes counts as 1 KB, and anything under 1024 bytes
            // adds 0 to httpDownloaded.
            long kilobytes = bytes.length / 1024;
            scheduler.httpDownloaded += kilobytes;

            // The listener is checked here because HttpDownloadedRunnable calls it without a
            // check.
            if (scheduler.listener != null) PeerScheduler.mainHandler.post(new HttpDownloadedRunnable(this, kilobytes));
        }
    }
}
