/* Stand-in for the app's HTTP client library (not served by any registry): hands requests on to OkHttp. */
package http;

import android.os.Handler;
import android.os.Looper;

import headers.HeaderBuilder;
import request.HttpRequest;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;

public class HttpClient {
    private static final HttpClient INSTANCE = new HttpClient();

    private volatile OkHttpClient client;
    private volatile Headers commonHeaders = Headers.of();
    private Handler mainHandler;

    private HttpClient() {
    }

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    public static <T> HttpRequest<T> get(String url) {
        return new HttpRequest<>(url);
    }

    public HttpClient setOkHttpClient(OkHttpClient client) {
        this.client = client;
        return this;
    }

    /** Merges the given headers into those sent with every request (same name replaced). */
    public synchronized HttpClient addCommonHeaders(HeaderBuilder headers) {
        Headers.Builder builder = commonHeaders.newBuilder();
        Headers added = headers.build();
        for (int i = 0; i < added.size(); i++) {
            builder.set(added.name(i), added.value(i));
        }
        commonHeaders = builder.build();
        return this;
    }

    /** Cancels queued and running calls whose OkHttp request tag equals the given tag. */
    public void cancelTag(Object tag) {
        if (tag == null) {
            return;
        }
        OkHttpClient okHttpClient = getOkHttpClient();
        for (Call call : okHttpClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : okHttpClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    // Used by request.HttpRequest and callback.FileCallback (other packages, hence public).

    public synchronized OkHttpClient getOkHttpClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    public Headers getCommonHeaders() {
        return commonHeaders;
    }

    public synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
