package app.http;

/**
 * The seconds of media buffered ahead of the player, draining with wall-clock time.
 */
public class CbTimer {

    private static final CbTimer instance = new CbTimer();

    private float bufferTime;

    private long resetTime = System.currentTimeMillis();

    private CbTimer() {}

    public static CbTimer getInstance() {
        return instance;
    }

    /**
     * The value set, less the seconds since the last reset; never below zero.
     */
    public synchronized float getBufferTime() {
        // Example: set 5 and 0.3 s after reset, this gives 4.7.
        float left = bufferTime - (System.currentTimeMillis() - resetTime) / 1000f;
        return left > 0 ? left : 0;
    }

    public synchronized void reset() {
        resetTime = System.currentTimeMillis();
    }

    /**
     * Does not move the reset time, so seconds already passed still count against the new value.
     */
    public synchronized void setBufferTime(float bufferTime) {
        this.bufferTime = bufferTime;
    }

    public synchronized void addBufferTime(float seconds) {
        bufferTime += seconds;
    }
}
