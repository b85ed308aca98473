/*
 * Runs PeerScheduler.checkPeers on the executor for one CheckPeersLoop tick, keeping that work off
 * the main handler.
 */
package app.p2p;

class CheckPeersTask implements Runnable {

    final CheckPeersLoop loop;

    CheckPeersTask(CheckPeersLoop loop) {
        this.loop = loop;
    }

    @Override
    public void run() {
        loop.scheduler.checkPeers();
    }
}
