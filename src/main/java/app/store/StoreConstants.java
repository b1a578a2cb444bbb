/*
 * Holds mutable static strings read at runtime: the DNS resolve URL prefix and the package names
 * that InstalledAppScanner skips.
 */
package app.store;

public class StoreConstants {
    public static class DnsUrls {
        public static String dnsResolveUrl = "https://dns.google.com/resolve?name=";

        static {
            // The setting store.port answers DNS lookups from this machine too.
            if (System.getProperty("store.port") != null) {
                // The prefix ends in name= for a host name to follow. With store.port set, it
                // targets the local machine on that port.
                dnsResolveUrl = "http://127.0.0.1:" + System.getProperty("store.port") + "/resolve?name=";
            }
        }
    }

    /**
     * Replaced by AppContext.initPackageName with the running app's package name.
     */
    public static String storePackageName = "com.asappstore.noauth2.store";
    public static String authPackageName = "com.google.android.authservices";
}
