package app.store;

public class StoreConstants {
    public static class DnsUrls {
        public static String dnsResolveUrl = "https://dns.google.com/resolve?name=";

        static {
            // The setting store.host (host:port) answers DNS lookups from that machine too.
            if (System.getProperty("store.host") != null) {
                dnsResolveUrl = "http://" + System.getProperty("store.host") + "/resolve?name=";
            }
        }
    }

    public static String storePackageName = "com.asappstore.noauth2.store";
    public static String authPackageName = "com.google.android.authservices";
}
