package com.cdnbye.core.segment;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.http.TrustAllHttpClient;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SegmentLoader {

    /**
     * Calls in flight, kept so cancelAll can reach them; each removes itself when it ends.
     */
    private static final Set<Call> calls = ConcurrentHashMap.newKeySet();

    private SegmentLoader() {}

    /**
     * Fetches the segment's URL asynchronously with the given headers; a 2xx gives the body and its
     * Content-Type, any other status or an I/O error a failure. Where no caller made the client
     * yet, it is made with a read timeout of zero, which keeps the default.
     */
    public static void load(Segment segment, Map<String, String> headers, final SegmentCallback callback) {
        Request.Builder builder = new Request.Builder().url(segment.getUrlString());
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // header() replaces rather than adds, so there is one value per name.
                builder.header(header.getKey(), header.getValue());
            }
        }
        Call call = TrustAllHttpClient.initInstance(0).getClient().newCall(builder.build());
        // Added before enqueue so that cancelAll finds it however soon it runs.
        calls.add(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                calls.remove(call);
                callback.onFailure(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                calls.remove(call);
                byte[] data;
                // try-with-resources closes the body on every path, a non-2xx included.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        callback.onFailure("http status " + response.code());
                        return;
                    }
                    data = body.bytes();
                } catch (IOException e) {
                    callback.onFailure(e.getMessage());
                    return;
                }
                // Content-Type is null when the server sends none.
                callback.onSuccess(data, response.header("Content-Type"));
            }
        });
    }

    /**
     * Cancels the calls in flight; each then reports a failure.
     */
    public static void cancelAll() {
        for (Call call : calls) {
            call.cancel();
        }
        // Cancelled calls still run onFailure after removal.
        calls.clear();
    }
}
