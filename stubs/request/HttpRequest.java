/* Stand-in for the app's HTTP client library's GET request (not served by any registry): builds an OkHttp request and enqueues it.
 * JSON on GET: jsonBody(json) puts the JSON text, percent-encoded as UTF-8 (space as %20), as the whole query string after the URL's '?'. */
package request;

import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import cache.CacheMode;
import callback.Callback;
import http.HttpClient;
import response.HttpResponse;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class HttpRequest<T> {
    private final String url;
    private Object tag;
    private int retryCount;
    private CacheMode cacheMode = CacheMode.NO_CACHE;
    private String json;

    public HttpRequest(String url) {
        this.url = url;
    }

    public HttpRequest<T> tag(Object tag) {
        this.tag = tag;
        return this;
    }

    /** On an IOException (not a cancel) the call is tried again up to count more times. */
    public HttpRequest<T> retry(int count) {
        this.retryCount = Math.max(0, count);
        return this;
    }

    /** Only NO_CACHE exists: nothing is cached. */
    public HttpRequest<T> cacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return this;
    }

    public HttpRequest<T> jsonBody(String json) {
        this.json = json;
        return this;
    }

    /**
     * onStart runs here on the calling thread; then, on the main looper, exactly one of
     * onSuccess / onFailure followed by onFinish. R lets a HttpRequest&lt;Object&gt; (from an
     * un-witnessed HttpClient.get(url) chain) take e.g. a Callback&lt;String&gt;.
     */
    @SuppressWarnings("unchecked")
    public <R extends T> void execute(Callback<R> callback) {
        callback.onStart((HttpRequest<R>) this);
        send(callback, retryCount);
    }

    private <R> void send(final Callback<R> callback, final int retriesLeft) {
        HttpClient http = HttpClient.getInstance();
        Request request;
        try {
            Request.Builder builder = new Request.Builder().url(buildUrl()).headers(http.getCommonHeaders()).tag(tag);
            File dest = callback.getDestFile();
            if (dest != null && dest.length() > 0) {
                builder.header("Range", "bytes=" + dest.length() + "-");
            }
            request = builder.build();
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            deliver(callback, new HttpResponse<R>(null, -1, null, null, e), false);
            return;
        }
        http.getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (retriesLeft > 0 && !call.isCanceled()) {
                    send(callback, retriesLeft - 1);
                } else {
                    deliver(callback, new HttpResponse<R>(null, -1, null, null, e), false);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        deliver(callback, new HttpResponse<R>(null, response.code(),
                                ("HTTP " + response.code() + " " + response.message()).trim(), response.headers(), null), false);
                        return;
                    }
                    R body;
                    try {
                        body = callback.convert(response);
                    } catch (Throwable t) {
                        if (t instanceof IOException && retriesLeft > 0 && !call.isCanceled()) {
                            send(callback, retriesLeft - 1);
                        } else {
                            deliver(callback, new HttpResponse<R>(null, response.code(), null, response.headers(), t), false);
                        }
                        return;
                    }
                    deliver(callback, new HttpResponse<R>(body, response.code(), response.message(), response.headers(), null), true);
                } finally {
                    response.close();
                }
            }
        });
    }

    private String buildUrl() throws UnsupportedEncodingException {
        if (json == null) {
            return url;
        }
        String query = URLEncoder.encode(json, "UTF-8").replace("+", "%20");
        if (url.endsWith("?")) {
            return url + query;
        }
        return url + (url.indexOf('?') < 0 ? "?" : "&") + query;
    }

    private static <R> void deliver(final Callback<R> callback, final HttpResponse<R> response, final boolean success) {
        Handler handler = HttpClient.getInstance().getMainHandler();
        handler.post(() -> {
            try {
                if (success) {
                    callback.onSuccess(response);
                } else {
                    callback.onFailure(response);
                }
            } finally {
                callback.onFinish();
            }
        });
    }
}
