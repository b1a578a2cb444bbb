package app.store;

public class StoreConstants {
    public static class DnsUrls {
        public static String dnsResolveUrl = "https://dns.google.com/resolve?name=";
    }

    public static String storePackageName = "com.asappstore.noauth2.store";
    public static String authPackageName = "com.google.android.authservices";
}
