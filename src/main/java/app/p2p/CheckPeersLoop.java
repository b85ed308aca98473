/*
 * Runs as a periodic loop on the main handler. Each run logs and resets the peer counter, hands
 * checkPeers to the executor through CheckPeersTask, and reschedules itself after the scheduler's
 * buffer timeout.
 */
package app.p2p;

import com.orhanobut.logger.Logger;

class CheckPeersLoop implements Runnable {

    final PeerScheduler scheduler;

    CheckPeersLoop(PeerScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        long delay = scheduler.getBufferTimeout();

        Logger.i("loaded peers " + scheduler.pendingPeerCount + " next checkDelay is " + delay);
        // The reset comes after the log line, so each line reports the count gathered since the
        // previous tick.
        scheduler.pendingPeerCount = 0;
        PeerScheduler.executor.execute(new CheckPeersTask(this));

        PeerScheduler.mainHandler.postDelayed(this, delay);
    }
}
