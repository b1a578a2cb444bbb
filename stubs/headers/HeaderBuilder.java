/* Stand-in for the app's HTTP client library's header holder (not served by any registry): collects name/value pairs for OkHttp. */
package headers;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Headers;

public class HeaderBuilder {
    private final Map<String, String> headers = new LinkedHashMap<>();

    public synchronized HeaderBuilder put(String name, String value) {
        if (name != null && value != null) {
            headers.put(name, value);
        }
        return this;
    }

    public synchronized Headers build() {
        return Headers.of(headers);
    }
}
