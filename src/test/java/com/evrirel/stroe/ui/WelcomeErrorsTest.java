/*
 * Points every configured api host at a local HttpServer and starts WelcomeActivity once per kind
 * of server answer, checking the text txt_info ends on for no network, a code 2 reply, empty
 * content, encrypted empty list content and HTTP 500. An AtomicReference shared with the handler
 * selects each answer. The handler records which local address each request reached, so the 500
 * case can show that the five hosts were tried in order. The finally block restores the hosts
 * array and the network info and stops the server, leaving the shared state as it was found.
 */
package com.evrirel.stroe.ui;

import android.Manifest;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.asappstore.noauth2.store.R;
import com.common.util.CryptUtil;
import com.evrirel.stroe.MyApplication;
import com.evrirel.stroe.StoreFixture;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.store.ErrorCodes;
import app.store.ServerConfig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeErrorsTest {

    /** Device auth stays on the stand-in; the api hosts point at this test's own server. */
    @Test
    public void welcomeShowsEachErrorText() throws Exception {
        MyApplication app = MyApplication.getInstance();
        // Granting storage first lets the welcome screen go straight to loading instead of waiting
        // on a permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AtomicReference<String> answer = new AtomicReference<>(); // null answers HTTP 500
        List<String> hosts = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0); // every 127.0.0.x reaches it
        server.createContext("/bosscms/market/appstore", ex -> {
            // Each host differs only in its last octet, so the local address shows which host a
            // request was sent to.
            hosts.add(ex.getLocalAddress().getAddress().getHostAddress());
            String body = answer.get();
            // A null answer sends status 500 with the body "error"; any other answer goes out as a
            // 200 with that text.
            byte[] bytes = (body == null ? "error" : body).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(body == null ? 500 : 200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // apiHosts is a static array edited in place below, so a copy is kept for restoring it in
        // finally.
        String[] saved = ServerConfig.apiHosts.clone();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        try {
            for (int i = 0; i < saved.length; i++) {
                ServerConfig.apiHosts[i] = "127.0.0." + (i + 1) + ":" + server.getAddress().getPort();
            }
            // No active network gives code 601 with network_not_connect, before any request is
            // made.
            shadowOf(cm).setActiveNetworkInfo(null);
            assertEquals(ErrorCodes.formatMessage(601, app.getString(R.string.network_not_connect)), welcomeText());
            shadowOf(cm).setActiveNetworkInfo(network);

            answer.set("{\"code\":2}");
            // A reply with code 2 is reported as code 701 with auth_fail.
            assertEquals(ErrorCodes.formatMessage(701, app.getString(R.string.auth_fail)), welcomeText());

            answer.set("{\"code\":0,\"content\":\"\"}");
            // Code 0 with empty content gives load_fail without any code attached.
            assertEquals(app.getString(R.string.load_fail), welcomeText());

            // Content encrypted with CryptUtil from an empty JSON array decodes to an empty list,
            // which gives no_data.
            answer.set("{\"code\":0,\"content\":\"" + new CryptUtil().ifc_encrypt("[]") + "\"}");
            assertEquals(app.getString(R.string.no_data), welcomeText());

            answer.set(null);
            // Clearing first means only the requests of the failing run are recorded.
            hosts.clear();
            assertEquals(ErrorCodes.formatMessage(500, app.getString(R.string.network_exception)), welcomeText());
            // Every host answering 500 makes the screen try all five in order before showing code
            // 500 with network_exception.
            assertEquals(Arrays.asList("127.0.0.1", "127.0.0.2", "127.0.0.3", "127.0.0.4", "127.0.0.5"), hosts);
        } finally {
            System.arraycopy(saved, 0, ServerConfig.apiHosts, 0, saved.length);
            shadowOf(cm).setActiveNetworkInfo(network);
            server.stop(0);
        }
    }

    /** Starts the welcome screen (storage already granted) and returns the text it ends on. */
    private static String welcomeText() {
        // A new activity per call means each answer is read by a fresh screen.
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        TextView info = controller.get().findViewById(R.id.txt_info);
        // Moving the clock 1500 ms lets timed work the screen scheduled run; the answer itself
        // arrives off the main thread, so the result is then polled for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The wait ends when an error text becomes visible or the screen finishes; text is read
        // either way.
        StoreFixture.waitUntil(() -> info.getVisibility() == View.VISIBLE || controller.get().isFinishing());
        String text = info.getText().toString();
        controller.destroy();
        return text;
    }
}
