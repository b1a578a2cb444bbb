package app.store;

public class ServerConfig {
    public final static String[] cmsHosts = {
            "host-a3.example",
            "host-b2.example",
            "host-a2.example",
            "host-c2.example",
            "203.0.113.20:5000"
    };
    public final static String[] apiHosts = {
            "host-a1.example",
            "host-b1.example",
            "host-a2.example",
            "host-c1.example",
            "203.0.113.10:5780",
    };

    static {
        // The setting store.port points the hosts above at this machine, on that port: the n-th
        // host of each list becomes 127.0.0.n, so the failover still sees distinct hosts.
        String port = System.getProperty("store.port");
        if (port != null) {
            for (int i = 0; i < cmsHosts.length; i++) {
                cmsHosts[i] = "127.0.0." + (i + 1) + ":" + port;
            }
            for (int i = 0; i < apiHosts.length; i++) {
                apiHosts[i] = "127.0.0." + (i + 1) + ":" + port;
            }
        }
    }

    public static class ApiUrls {
        public static String authUrlFormat = "http://%s/aitvcms/verify/devauth?content=%s";
        public static String appstoreUrlFormat = "http://%s/bosscms/market/appstore?";
    }
}
