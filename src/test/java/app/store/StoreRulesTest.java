/*
 * Checks four pieces of the store's support code under Robolectric: request signing in
 * ParamsSigner, the DNS resolver's cache, the Base64 codec in CryptUtil, and the row rules of
 * AppDatabase. The database tests share the AppDatabase singleton, and each counts rows as if the
 * store were empty when it starts. The DNS test points the static
 * StoreConstants.DnsUrls.dnsResolveUrl at a local HTTP server. It puts the old value back in a
 * finally block, so later tests see the usual address even when an assertion fails.
 */
package app.store;

import com.common.util.CryptUtil;
import com.sun.net.httpserver.HttpServer;
import com.evrirel.stroe.model.AppInfo;
import com.evrirel.stroe.model.Category;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {

    @Test
    public void paramsSignerSignsSortedNonBlankParamsWithLauncherKey() throws Exception {
        ParamsSigner signer = ParamsSigner.getInstance();
        Map<String, String> example = new HashMap<>();
        example.put("b", "2");
        example.put("a", "1");
        example.put("c", " ");
        // Values that are blank (here "c", which holds one space) are dropped. The rest are joined
        // in key order as k=v with "&", "&key=" plus the launcher package is appended, and the
        // result is the MD5 in hex. So {b=2, a=1, c=" "} signs as md5("a=1&b=2&key=" +
        // launcherPackage).
        assertEquals(md5("a=1&b=2&key=" + AppContext.launcherPackage), signer.computeSign(example));

        // Even with no caller parameters, buildRequest must fill in the device, app and order
        // fields listed below and return them as one JSON object.
        JSONObject json = new JSONObject(signer.buildRequest(new HashMap<>()));
        for (String key : new String[]{"brand", "system", "model", "launches", "serial", "mac", "wifimac",
                "versioncode", "versionname", "orderid", "timemillis"}) {
            assertTrue(key, json.has(key));
        }
        assertEquals("com.digi.launcher2", json.getString("launcher"));
        assertEquals("com.asappstore.noauth2.store", json.getString("pkgname"));
        assertEquals("1", json.getString("clienttype"));
        // Every field except sign is read back as a string and signed again. A match shows that
        // sign covers all the other fields of the request.
        Map<String, String> signed = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            signed.put(key, json.getString(key));
        }
        String sign = signed.remove("sign");
        // 32 characters is the length of an MD5 digest written in hex.
        assertEquals(32, sign.length());
        assertEquals(signer.computeSign(signed), sign);
    }

    @Test
    public void googleDnsAnswerReplacesTheSystemLookup() throws Exception {
        // Port 0 lets the system pick a free port. The handler answers every /resolve query with
        // status 0 and the single address 127.0.0.9.
        HttpServer dns = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dns.createContext("/resolve", exchange -> {
            byte[] body = "{\"Status\":0,\"Answer\":[{\"data\":\"127.0.0.9\"}]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        dns.start();
        String resolveUrl = StoreConstants.DnsUrls.dnsResolveUrl;
        StoreConstants.DnsUrls.dnsResolveUrl = "http://127.0.0.1:" + dns.getAddress().getPort() + "/resolve?name=";
        try {
            List<InetAddress> expected = Collections.singletonList(InetAddress.getByName("127.0.0.9"));
            // The test does not expect the answer to be cached when resolveViaGoogle returns. It
            // polls lookup every 20 ms until the cached address shows up.
            GoogleDnsResolver.resolveViaGoogle("localhost");
            // One 10 s deadline, set here, covers both polling loops.
            long end = System.currentTimeMillis() + 10000;
            while (!expected.equals(new GoogleDnsResolver().lookup("localhost")) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals(expected, new GoogleDnsResolver().lookup("localhost"));

            // A name the system refuses without asking any server is answered from the cache.
            GoogleDnsResolver.resolveViaGoogle("[store");
            while (!expected.equals(new GoogleDnsResolver().lookup("[store")) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals(expected, new GoogleDnsResolver().lookup("[store"));
        } finally {
            // Restored before the server stops, so no later lookup is sent to a closed port.
            StoreConstants.DnsUrls.dnsResolveUrl = resolveUrl;
            dns.stop(0);
        }
    }

    @Test
    public void cryptUtilEncodesBothWaysAndRejectsInvalidInput() {
        CryptUtil crypt = new CryptUtil();
        String plain = "[{\"name\":\"Café TV\",\"description\":\"a list long enough to pass one Base64 line of 76 characters\"}]";
        // The encoded form must equal plain Base64 of the UTF-8 bytes: é takes two bytes, and no
        // line break appears even though the text runs past one 76-character MIME line.
        String encoded = crypt.ifc_encrypt(plain);
        assertEquals(Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8)), encoded);
        assertEquals(plain, crypt.ifc_decrypt(encoded));
        // Input that is not Base64, and null in either direction, give the empty string instead of
        // an exception.
        assertEquals("", crypt.ifc_decrypt("not base64!"));
        assertEquals("", crypt.ifc_decrypt(null));
        assertEquals("", crypt.ifc_encrypt(null));
    }

    @Test
    public void appDatabaseKeepsOneRowPerPackageAndCategoryIds() {
        AppDatabase db = AppDatabase.getInstance();
        AppInfo first = app("org.example.one", "One", 1);
        // saveOrUpdateAppInfo matches on pkgname. The second save carries no appid, yet it updates
        // the first row and keeps that row's appid instead of adding a second row.
        db.saveOrUpdateAppInfo(first);
        db.saveOrUpdateAppInfo(app("org.example.one", "One v2", 1)); // as from the server: no appid
        List<AppInfo> all = db.getAllAppInfos();
        assertEquals(1, all.size());
        assertEquals("One v2", all.get(0).getName());
        assertEquals(first.getAppid(), all.get(0).getAppid());

        // Saved through the raw db, a second row with the same pkgname is not added. The first
        // name stays and only one row exists, so the table keeps pkgname unique and ignores the
        // later insert.
        db.getDb().save(app("org.example.two", "Two", 2));
        db.getDb().save(app("org.example.two", "Two again", 2));
        assertEquals("Two", db.findAppInfo("org.example.two").getName());
        assertEquals(1, db.getDb().findAllByWhere(AppInfo.class, "pkgname='org.example.two'").size());

        // Categories keep the ids they were saved with (7 and 3) rather than generated ones. They
        // are compared as a map because the read order is not asserted.
        db.getDb().save(category(7, "Game"));
        db.getDb().save(category(3, "Chat"));
        Map<Integer, String> categories = new HashMap<>();
        for (Category c : db.getAllCategories()) {
            categories.put(c.getId(), c.getName());
        }
        Map<Integer, String> expected = new HashMap<>();
        expected.put(7, "Game");
        expected.put(3, "Chat");
        assertEquals(expected, categories);
    }

    @Test
    public void statementsEscapeQuotesAndOrderBySequenceDescending() {
        AppDatabase db = AppDatabase.getInstance();
        // Sequences 1, 5 and 9 are saved out of order, and the package with an apostrophe is saved
        // twice. The list must come back as 9, 5, 1. The second quoted save must replace the
        // first, which needs the quote escaped in the statement that finds the row.
        db.saveOrUpdateAppInfo(app("org.example.low", "Low", 1));
        db.saveOrUpdateAppInfo(app("org.example.kid's", "Kid's TV", 5));
        db.saveOrUpdateAppInfo(app("org.example.high", "High", 9));
        db.saveOrUpdateAppInfo(app("org.example.kid's", "Kid's TV 2", 5));
        List<String> order = new ArrayList<>();
        for (AppInfo a : db.getAllAppInfos()) {
            order.add(a.getName());
        }
        assertEquals(java.util.Arrays.asList("High", "Kid's TV 2", "Low"), order);
        // Delete and find by a pkgname holding a quote must also match, and the other two rows
        // must stay.
        db.deleteAppInfo("org.example.kid's");
        assertNull(db.findAppInfo("org.example.kid's"));
        assertEquals(2, db.getAllAppInfos().size());

        db.getDb().save(category(4, "Kid's"));
        // deleteCategory matches on the name, which here holds a quote.
        db.deleteCategory("Kid's");
        assertTrue(db.getAllCategories().isEmpty());
    }

    /**
     * Sets only pkgname, name and sequence; appid is left unset, as in a row from the server.
     */
    private static AppInfo app(String pkg, String name, int sequence) {
        AppInfo info = new AppInfo();
        info.setPkgname(pkg);
        info.setName(name);
        info.setSequence(sequence);
        return info;
    }

    private static Category category(int id, String name) {
        Category c = new Category();
        c.setId(id);
        c.setName(name);
        return c;
    }

    /**
     * BigInteger drops leading zero digits, so %032x pads back to the full 32 hex characters.
     */
    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
