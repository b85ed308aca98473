/*
 * Receives a loaded segment's bytes and content type, or a failure message.
 */
package com.cdnbye.core.segment;

public interface SegmentCallback {

    void onSuccess(byte[] data, String contentType);

    void onFailure(String msg);
}
