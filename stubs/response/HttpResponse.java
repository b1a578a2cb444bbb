/* Stand-in for the app's HTTP client library's response (not served by any registry): body, HTTP code, message, headers and error of one call. */
package response;

import okhttp3.Headers;

public class HttpResponse<T> {
    private final T body;
    private final int code;
    private final String message;
    private final Headers headers;
    private final Error error;

    /** code is -1 when there was no HTTP response; headers may be null; exception null on success. */
    public HttpResponse(T body, int code, String message, Headers headers, Throwable exception) {
        this.body = body;
        this.code = code;
        this.message = message != null ? message
                : exception == null ? "" : exception.getMessage() != null ? exception.getMessage() : exception.toString();
        this.headers = headers != null ? headers : Headers.of();
        this.error = new Error(code, exception);
    }

    public T getBody() {
        return body;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Headers getHeaders() {
        return headers;
    }

    public Error getError() {
        return error;
    }

    @Override
    public String toString() {
        return "HttpResponse{code=" + code + ", message=" + message + ", body=" + body
                + (error.getException() != null ? ", error=" + error.getException() : "") + "}";
    }

    public static class Error {
        private final int code;
        private final Throwable exception;

        public Error(int code, Throwable exception) {
            this.code = code;
            this.exception = exception;
        }

        public int getCode() {
            return code;
        }

        public Throwable getException() {
            return exception;
        }

        @Override
        public String toString() {
            return "Error{code=" + code + ", exception=" + exception + "}";
        }
    }
}
