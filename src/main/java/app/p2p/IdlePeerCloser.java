/*
 * Repeats every 15 seconds on the main handler, each time giving a fresh IdlePeerCheckTask to the
 * executor. run() only reschedules itself, so one initial post is needed to start it.
 */
package app.p2p;

import com.cdnbye.sdk.P2pConfig;

class IdlePeerCloser implements Runnable {

    final P2pConfig config;

    final PeerScheduler scheduler;

    IdlePeerCloser(PeerScheduler scheduler, P2pConfig config) {
        this.scheduler = scheduler;
        this.config = config;
    }

    @Override
    public void run() {
        PeerScheduler.executor.execute(new IdlePeerCheckTask(this));
        PeerScheduler.mainHandler.postDelayed(this, 15000L);
    }
}
