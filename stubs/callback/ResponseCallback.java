/* Stand-in for the app's HTTP client library's string callback (not served by any registry): the body as text. */
package callback;

public abstract class ResponseCallback extends Callback<String> {
    @Override
    public String convert(okhttp3.Response response) throws Throwable {
        return response.body().string();
    }
}
