/*
 * Gives OkHttp a Dns that prefers addresses fetched from a web DNS query over the system resolver.
 * resolveViaGoogle must first be called for a host. It queries the resolve URL asynchronously,
 * parses the JSON reply into GDNS_Root and stores the first answer in a static cache. lookup asks
 * the system resolver first, then swaps in the cached address when there is one. The cache is
 * shared by all instances, and entries are only ever added.
 */
package app.store;

import android.text.TextUtils;

import com.evrirel.stroe.model.GDNS_Root;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 主要功能: 使用GoogleDNS解析域名.
 */
public class GoogleDnsResolver implements Dns {

    /**
     * Maps host to IP text. It is a ConcurrentHashMap because resolveViaGoogle writes from
     * OkHttp's callback threads while lookup reads from others.
     */
    private static Map<String, String> httpDnsCache;

    /**
     * 系统默认的域名解析
     */
    private static final Dns dnsDelegate;

    static {
        httpDnsCache = new ConcurrentHashMap<>(10);
        dnsDelegate = Dns.SYSTEM;
    }

    public GoogleDnsResolver() {

        AppLog.getInstance();

    }

    /**
     * 使用GoogleDNS解析域名,并将解析出来的ip写入到{@link #httpDnsCache}
     *
     * @param host 域名
     */

    public static void resolveViaGoogle(final String host) {
        // The host is appended to the base URL exactly as given, without encoding.
        String url = StoreConstants.DnsUrls.dnsResolveUrl + host;
        AppLog.getInstance().error("GDNS url=" + url);
        // Builds a new client on each call. NO_PROXY sends the query directly; connect and read
        // time out after 10 s, write after 20 s.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkHttpClient okHttpClient = builder
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(20L, TimeUnit.SECONDS)
                .proxy(Proxy.NO_PROXY)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        Call call = okHttpClient.newCall(request);  //将Request封装为Call
        // enqueue returns at once and the cache is filled later. Until the reply arrives, lookup
        // for this host uses only the system result.
        call.enqueue(new Callback() {  //请求加入调度
            @Override
            public void onFailure(Call call, IOException e) {
                AppLog.getInstance().error( "GDNS 连接失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                AppLog.getInstance().error( "GDNS 返回数据了");

                try {
                    Gson gson = new Gson();
                    GDNS_Root gdnsRoot = gson.fromJson(json, new TypeToken<GDNS_Root>() {
                    }.getType());
                    // Only the first answer is used. A missing or empty answer list throws, the
                    // catch below logs it, and nothing is cached. The reply status must be 0 for
                    // the address to be stored.
                    String dnsIp = gdnsRoot.getAnswer().get(0).getData();
                    int status = gdnsRoot.getStatus();
                    if (status == 0 && !TextUtils.isEmpty(dnsIp) && !TextUtils.isEmpty(host)) {
                        AppLog.getInstance().error( "GDNS setHttpDns:" + host.trim() + ":" + dnsIp.trim());
                        httpDnsCache.put(host, dnsIp);
                    }
                } catch (Exception e) {
                    AppLog.getInstance().error( "获取GoogleDNS失败");
                }
            }
        });
    }

    /**
     * A failed system lookup is ignored. A cached address replaces the system result even when the
     * system lookup succeeded. With neither, an empty list is returned.
     */
    @Override
    public List<InetAddress> lookup(String host) {
        List<InetAddress> inetAddresses = new ArrayList<>();
        try {
            inetAddresses = dnsDelegate.lookup(host);
            AppLog.getInstance().error( "GDNS  lookup:" + host + " inetAddresses:" + inetAddresses);
        } catch (Exception e) {
            //the cached Google DNS address below may still answer
        }
        try {
            if (httpDnsCache != null) {
                String cachedIp = httpDnsCache.get(host);
                AppLog.getInstance().error( "GDNS  inetAddresses1:" + cachedIp);
                if (!TextUtils.isEmpty(cachedIp)) {
                    // getAllByName turns an IP literal into an address without a network lookup.
                    inetAddresses = Arrays.asList(InetAddress.getAllByName(cachedIp));
                    AppLog.getInstance().error( "GDNS  inetAddresses2:" + inetAddresses);
                }
            }
        } catch (Exception e) {
            //do nothing
        }
        return inetAddresses;

    }
}
