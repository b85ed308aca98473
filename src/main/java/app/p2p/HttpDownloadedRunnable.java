/*
 * Passes the kilobytes of one HTTP-loaded segment to the scheduler's listener. SegmentLoadCallback
 * posts it to the main handler, so the listener is called on that thread.
 */
package app.p2p;

class HttpDownloadedRunnable implements Runnable {

    final SegmentLoadCallback callback;

    final long kilobytes;

    HttpDownloadedRunnable(SegmentLoadCallback callback, long kilobytes) {
        this.callback = callback;
        this.kilobytes = kilobytes;
    }

    @Override
    public void run() {
        callback.scheduler.listener.onHttpDownloaded(kilobytes);
    }
}
