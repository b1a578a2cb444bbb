package app.store;

import java.util.Arrays;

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
        // The setting store.host (host:port) points every host above at that machine.
        String host = System.getProperty("store.host");
        if (host != null) {
            Arrays.fill(cmsHosts, host);
            Arrays.fill(apiHosts, host);
        }
    }

    public static class ApiUrls {
        public static String authUrlFormat = "http://%s/aitvcms/verify/devauth?content=%s";
        public static String appstoreUrlFormat = "http://%s/bosscms/market/appstore?";
    }
}
