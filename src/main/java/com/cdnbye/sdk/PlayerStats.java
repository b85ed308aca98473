package com.cdnbye.sdk;

/**
 * Implemented by the caller; asked on the main thread.
 */
public interface PlayerStats {

    /**
     * Milliseconds of media the player has buffered ahead.
     */
    long onBufferedDuration();
}
