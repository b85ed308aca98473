/*
 * Builds one shared OkHttpClient that stamps User-Agent, token and appid headers on each outgoing
 * request. The client is derived from the proxyless client, retries on connection failure and
 * resolves hosts through HybridDns. getInstance creates it on the first call; later calls return
 * that same instance and ignore their arguments.
 */
package app.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HeaderHttpClient {

    private OkHttpClient client;

    private static volatile HeaderHttpClient instance;

    private HeaderHttpClient(String token, String appId, String userAgent) {

        OkHttpClient.Builder builder = ProxylessHttpClient.getClient().newBuilder();
        builder.retryOnConnectionFailure(true);
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // header() replaces any existing value with the same name, so a caller's own
                // token, appid or User-Agent header is overwritten by the values captured at
                // construction.
                Request request = chain.request()
                        .newBuilder()
                        .header("User-Agent", userAgent)
                        .header("token", token)
                        .header("appid", appId)
                        .build();
                return chain.proceed(request);
            }
        });
        builder.dns(new HybridDns());
        client = builder.build();
    }

    public static synchronized HeaderHttpClient getInstance(String token, String appId, String userAgent) {
        if (instance == null) {
            instance = new HeaderHttpClient(token, appId, userAgent);
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
