/*
 * Lazily builds one process-wide OkHttpClient that connects directly with Proxy.NO_PROXY. The
 * other clients call newBuilder() on it, so they share its connection pool and dispatcher.
 */
package app.http;

import java.net.Proxy;

import okhttp3.OkHttpClient;

public class ProxylessHttpClient {

    private static volatile OkHttpClient sharedClient = null;

    private ProxylessHttpClient() {}

    public static OkHttpClient getClient() {
        // Double-checked locking: the volatile field lets threads that skip the lock see only a
        // fully built client.
        if (sharedClient == null) {
            synchronized (ProxylessHttpClient.class) {
                if (sharedClient == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.proxy(Proxy.NO_PROXY);
                    sharedClient = builder.build();
                }
            }
        }
        return sharedClient;
    }
}
