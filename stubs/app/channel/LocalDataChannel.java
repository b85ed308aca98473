/*
 * Stand-in for the WebRTC data channel that joins two players in the field, which can't be had
 * here: an in-memory connected pair. What one end sends, text or binary, reaches the other end's
 * observer in order, on a thread of that end's own; close() closes both ends and tells both.
 */
package app.channel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalDataChannel {

    public interface Observer {

        void onMessage(String text);

        void onMessage(byte[] data);

        void onClose();
    }

    private final ExecutorService inbox = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "data-channel");
        thread.setDaemon(true);
        return thread;
    });

    private LocalDataChannel remote;

    private volatile Observer observer;

    private boolean open = true;

    private LocalDataChannel() {}

    public static LocalDataChannel[] createPair() {
        LocalDataChannel first = new LocalDataChannel();
        LocalDataChannel second = new LocalDataChannel();
        first.remote = second;
        second.remote = first;
        return new LocalDataChannel[] {first, second};
    }

    public void setObserver(Observer observer) {
        this.observer = observer;
    }

    /**
     * Dropped once the channel is closed.
     */
    public void send(String text) {
        remote.deliver(() -> remote.observer.onMessage(text));
    }

    public void send(byte[] data) {
        remote.deliver(() -> remote.observer.onMessage(data));
    }

    public void close() {
        closeEnd();
        remote.closeEnd();
    }

    private synchronized void deliver(Runnable message) {
        if (open) {
            inbox.execute(message);
        }
    }

    private synchronized void closeEnd() {
        if (!open) {
            return;
        }
        open = false;
        inbox.execute(() -> observer.onClose());
        inbox.shutdown();
    }
}
