/*
 * Robolectric tests of the two downloaders: EventAppDownloader for store apps and
 * AppDownloadManager for the store's own update. Each test checks the download and status events
 * that the StoreEvents listener records, and the install sessions that follow. Files come from the
 * stub server files reached through fileUrl, or from a short-lived local HttpServer that sends a
 * wrong or truncated body. Results are awaited with StoreFixture.waitUntil, and tearDown drops the
 * listener and empties AppInstaller.installingPaths so that a path left pending does not affect
 * the next test.
 */
package app.store;

import com.evrirel.stroe.StoreEvents;
import com.evrirel.stroe.StoreFixture;
import com.evrirel.stroe.model.AppInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static com.evrirel.stroe.StoreEvents.fileUrl;
import static org.junit.Assert.*;

/** Job 5: file download in EventAppDownloader (Home) and AppDownloadManager (self-update). */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static final String PLAYER = "org.example.mediaplayer";
    /**
     * The same file is copied from stubs/server/files in the 416 test and is expected to install,
     * so its content passes the downloader's check.
     */
    private static final String PLAYER_FILE = "mediaplayer_22d53756a67c3d146deb07ade97d4c92.apk";
    /**
     * A name suffix whose digest the five bytes "hello" do not match, so any download named with
     * it fails the check.
     */
    private static final String BAD_MD5 = "_0123456789abcdef0123456789abcdef.apk";

    private final StoreEvents events = StoreEvents.register();

    @After
    public void tearDown() {
        events.unregister();
        // Clears paths still marked as installing; InstallTest shows that a path in this set is
        // not committed a second time.
        AppInstaller.installingPaths.clear();
    }

    private static AppInfo app(String pkg, String url) {
        AppInfo app = new AppInfo();
        app.setPkgname(pkg);
        app.setName("App " + pkg);
        app.setDownurl(url);
        return app;
    }

    @Test
    public void selfUpdateDownloadIsCheckedAndInstalled() {
        String store = "com.asappstore.noauth2.store";
        // Starting the store's own package through AppDownloadManager is the self-update case,
        // which must end with one install session and an Installing toast.
        AppDownloadManager.getInstance().startDownload(app(store, fileUrl("playstore_b1f4d91d94f87819cabb13e7e6b82a8b.apk")));
        StoreFixture.waitUntil(() -> !events.statuses.isEmpty());

        // Events read as package:state:progress, and the first one here is a state-2 entry for the
        // store package.
        assertTrue(events.downloads.toString(), events.downloads.get(0).startsWith(store + ":2:"));
        assertEquals(1, StoreEvents.installer().getAllSessions().size());
        assertTrue(events.statuses.get(0).startsWith(store + ":"));
        assertTrue(ShadowToast.showedToast("App " + store + " Installing"));
    }

    @Test
    public void wrongMd5OrMissingFileResetsTheDownload() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Announces five bytes and sends all five, so the body arrives whole and only its
            // digest is wrong.
            ex.sendResponseHeaders(200, 5);
            ex.getResponseBody().write("hello".getBytes());
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/bad" + BAD_MD5;
            File home = new File(EventAppDownloader.getInstance().getDownloadDir("org.example.bad"), "bad" + BAD_MD5);
            EventAppDownloader.getInstance().startDownload(app("org.example.bad", url));
            StoreFixture.waitUntil(() -> !EventAppDownloader.getInstance().isDownloading("org.example.bad"));
            // The whole body was counted (5/5) before the check failed; the download is then reset
            // to state 0, is never reported as state 1, and its file is deleted.
            assertTrue(events.downloads.toString(), events.downloads.contains("org.example.bad:2:5/5"));
            assertTrue(events.downloads.contains("org.example.bad:0:0/0"));
            assertFalse(events.downloads.contains("org.example.bad:1:0/0"));
            assertFalse(home.getPath(), home.exists());

            // The same bad body through the self-update path: the test waits until the file is
            // gone and the last event is state 2, and expects no install session.
            File update = new File(AppDownloadManager.getInstance().getDownloadDir("org.example.worse"));
            AppDownloadManager.getInstance().startDownload(app("org.example.worse", url));
            StoreFixture.waitUntil(() -> !events.downloads.isEmpty() && !update.exists()
                    && events.downloads.get(events.downloads.size() - 1).startsWith("org.example.worse:2:"));
            assertTrue(StoreEvents.installer().getAllSessions().isEmpty());
        } finally {
            server.stop(0);
        }

        // A URL for a file the server does not have gives a state-0 reset as the first event and
        // no session.
        events.downloads.clear();
        EventAppDownloader.getInstance().startDownload(app("org.example.gone", fileUrl("gone" + BAD_MD5)));
        StoreFixture.waitUntil(() -> !EventAppDownloader.getInstance().isDownloading("org.example.gone"));
        assertEquals("org.example.gone:0:0/0", events.downloads.get(0));
        assertTrue(StoreEvents.installer().getAllSessions().isEmpty());
    }

    @Test
    public void brokenDownloadWithoutMd5InItsNameIsNotInstalled() throws Exception {
        // The body ends after 5 of its 10 bytes, on the first try and on the retry.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 10);
            ex.getResponseBody().write("hello".getBytes());
            ex.close();   // closes the connection short of the length it announced
        });
        server.start();
        try {
            // This name has no digest suffix, so only the short body can show that the file is
            // broken; the test waits for the state-0 reset.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/player_latest";
            AppDownloadManager.getInstance().startDownload(app("org.example.partial", url));
            StoreFixture.waitUntil(() -> events.downloads.contains("org.example.partial:0:0/0"));
            assertTrue(StoreEvents.installer().getAllSessions().isEmpty());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void completeFileAnsweredWith416IsInstalled() throws Exception {
        // The finished file is put in place before the download starts, so the server's 416 must
        // be taken as complete: a state-1 event with no progress or reset, one session, and an
        // install status.
        File done = new File(EventAppDownloader.getInstance().getDownloadDir(PLAYER), PLAYER_FILE);
        Files.copy(new File("stubs/server/files", PLAYER_FILE).toPath(), done.toPath());
        EventAppDownloader.getInstance().startDownload(app(PLAYER, fileUrl(PLAYER_FILE)));
        StoreFixture.waitUntil(() -> !EventAppDownloader.getInstance().isDownloading(PLAYER));

        assertTrue(events.downloads.toString(), events.downloads.contains(PLAYER + ":1:0/0"));
        assertFalse(events.downloads.stream().anyMatch(e -> e.startsWith(PLAYER + ":2:") || e.startsWith(PLAYER + ":0:")));
        assertEquals(1, StoreEvents.installer().getAllSessions().size());
        assertTrue(events.statuses.get(0).startsWith(PLAYER + ":"));
    }
}
