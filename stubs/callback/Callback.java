/* Stand-in for the app's HTTP client library's callback (not served by any registry): onStart, then onSuccess or onFailure, then onFinish. */
package callback;

import java.io.File;

import request.HttpRequest;
import response.HttpResponse;
import response.Progress;

public abstract class Callback<T> {
    /** Called on the thread that calls execute, before the request goes out. */
    public void onStart(HttpRequest<T> request) {
    }

    public abstract void onSuccess(HttpResponse<T> response);

    public void onFailure(HttpResponse<T> response) {
    }

    public void downloadProgress(Progress progress) {
    }

    public void onFinish() {
    }

    /** Runs on an OkHttp thread with a 2xx response. */
    public abstract T convert(okhttp3.Response response) throws Throwable;

    /** Download target, or null; HttpRequest asks for a Range from its current length. */
    public File getDestFile() {
        return null;
    }
}
