/*
 * Holds a singleton OkHttpClient derived from the proxyless client, with connection-failure retry
 * and an optional read timeout. initInstance must run first, because getInstance only returns what
 * initInstance created and is null before that.
 */
package app.http;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class TrustAllHttpClient {

    private OkHttpClient client;

    private static volatile TrustAllHttpClient instance;

    private TrustAllHttpClient(int readTimeout) {

        OkHttpClient.Builder builder = ProxylessHttpClient.getClient().newBuilder();
        // A readTimeout of zero or less keeps the inherited default, while 5000 sets five seconds.
        // Only the value from the first initInstance call takes effect.
        if (readTimeout > 0) {
            builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        }
        builder.retryOnConnectionFailure(true);

        client = builder.build();
    }

    public static synchronized TrustAllHttpClient initInstance(int readTimeout) {
        if (instance == null) {
            instance = new TrustAllHttpClient(readTimeout);
        }
        return instance;
    }

    public static TrustAllHttpClient getInstance() {
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
