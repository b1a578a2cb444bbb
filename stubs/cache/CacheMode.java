/* Stand-in for the app's HTTP client library's cache modes (not served by any registry): only NO_CACHE, nothing is cached. */
package cache;

public enum CacheMode {
    NO_CACHE
}
