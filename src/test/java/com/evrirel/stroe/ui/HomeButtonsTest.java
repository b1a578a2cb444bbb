/*
 * Drives the home screen's detail buttons end to end. A StoreEvents listener, registered as each
 * test instance is built, records download progress and app status strings. saveApp stores apps
 * whose files are served by fileUrl or by a local HttpServer. The download button reads Download,
 * Cancel or Install depending on state; a finished download opens one PackageInstaller session and
 * a cancelled one opens none. tearDown destroys the screen, unregisters the listener and clears
 * AppInstaller's static path and package sets, because they outlive a single test.
 */
package com.evrirel.stroe.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.asappstore.noauth2.store.R;
import com.evrirel.stroe.MyApplication;
import com.evrirel.stroe.StoreEvents;
import com.evrirel.stroe.StoreFixture;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.store.AppInstaller;
import app.store.EventAppDownloader;

import static com.evrirel.stroe.StoreEvents.fileUrl;
import static com.evrirel.stroe.StoreEvents.saveApp;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: Home's detail buttons download / cancel / install / open / uninstall / help. */
@RunWith(RobolectricTestRunner.class)
public class HomeButtonsTest {

    private static final String PLAYER = "org.example.mediaplayer";
    private static final String PLAYER_FILE = "mediaplayer_22d53756a67c3d146deb07ade97d4c92.apk";

    /**
     * JUnit builds a new instance for each test, so each test gets its own freshly registered
     * listener.
     */
    private final StoreEvents events = StoreEvents.register();
    private ActivityController<HomeActivity> home;

    @After
    public void tearDown() {
        home.destroy();
        events.unregister();
        AppInstaller.installingPaths.clear();
        AppInstaller.uninstallingPackages.clear();
    }

    private View view(int id) {
        return home.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void downloadButtonFetchesTheAppWithProgressAndInstallsIt() {
        saveApp(PLAYER, "Media Player", fileUrl(PLAYER_FILE), 1);
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals("Download", text(R.id.btn_downloadApp));
        view(R.id.btn_downloadApp).performClick();
        assertEquals("Cancel", text(R.id.btn_downloadApp));
        assertEquals("Downloading", text(R.id.tv_appState));
        // A status entry appears only once the install result has come back, which ends the whole
        // download-and-install flow.
        StoreFixture.waitUntil(() -> !events.statuses.isEmpty());

        // Download entries read "package:code:done/total"; the list must include an entry where
        // done equals total, and the last entry must be the 1:0/0 one.
        assertTrue(events.downloads.toString(), events.downloads.contains(PLAYER + ":2:45/45"));
        assertEquals(PLAYER + ":1:0/0", events.downloads.get(events.downloads.size() - 1));
        // The checked file went into one install session, whose result came back for this app.
        assertTrue(ShadowToast.showedToast("Media Player Installing"));
        assertEquals(1, StoreEvents.installer().getAllSessions().size());
        assertTrue(events.statuses.get(0).startsWith(PLAYER + ":"));
        assertFalse(EventAppDownloader.getInstance().isDownloading(PLAYER));
    }

    @Test
    public void sameButtonCancelsARunningDownload() throws Exception {
        // The handler blocks on this latch until finally releases it; the 15-second cap still lets
        // the handler finish if the test fails first.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {   // sends 1 KiB of 2 MiB, then stalls
            // 2 << 20 is 2,097,152 bytes declared, but only 1024 are sent, so progress stays below
            // 100 and the total shows as "/2M".
            ex.sendResponseHeaders(200, 2 << 20);
            ex.getResponseBody().write(new byte[1024]);
            ex.getResponseBody().flush();
            try {
                release.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            ex.close();
        });
        server.start();
        try {
            saveApp(PLAYER, "Media Player", "http://127.0.0.1:" + server.getAddress().getPort()
                    + "/slow_0123456789abcdef0123456789abcdef.apk", 1);
            home = Robolectric.buildActivity(HomeActivity.class).setup();
            view(R.id.btn_downloadApp).performClick();
            StoreFixture.waitUntil(() -> !events.downloads.isEmpty());
            assertTrue(text(R.id.tv_downloadPercent), text(R.id.tv_downloadPercent).endsWith("/2M"));
            assertTrue(((ProgressBar) view(R.id.download_progress)).getProgress() < 100);

            // A second click on the same button cancels the download; the 0:0/0 entry marks that
            // the cancel took effect.
            view(R.id.btn_downloadApp).performClick();
            StoreFixture.waitUntil(() -> events.downloads.contains(PLAYER + ":0:0/0"));
            assertEquals("Download", text(R.id.btn_downloadApp));
            assertEquals("Media Player Download failed", ShadowToast.getTextOfLatestToast());
            assertFalse(EventAppDownloader.getInstance().isDownloading(PLAYER));
            // A cancelled download must open no install session.
            assertTrue(StoreEvents.installer().getAllSessions().isEmpty());
        } finally {
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void installOpenUninstallAndHelpButtons() throws Exception {
        String player = fileUrl(PLAYER_FILE);
        saveApp(PLAYER, "Media Player", player, 3);
        saveApp("org.example.snakerun", "Snake Run", fileUrl("snakerun.apk"), 2);
        saveApp("org.example.familychat", "Family Chat", fileUrl("familychat.apk"), 1);
        // A system download left the first app's file in the store folder; the other two are installed.
        File apk = StoreEvents.writeFile(new File(AppInstaller.getApkCachePath(player)), new byte[]{1, 2, 3});
        ShadowPackageManager pm = shadowOf(MyApplication.getInstance().getPackageManager());
        ComponentName snake = new ComponentName("org.example.snakerun", "org.example.snakerun.Main");
        // Only this activity gets a MAIN/LAUNCHER filter, so open can start Snake Run. The Family
        // Chat activity has no filter, so open on it shows "App not found".
        pm.addActivityIfNotPresent(snake);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(snake, launcher);
        pm.addActivityIfNotPresent(new ComponentName("org.example.familychat", "org.example.familychat.Chat"));

        home = Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals("Install", text(R.id.btn_downloadApp));
        assertEquals("Download complete", text(R.id.tv_appState));
        view(R.id.btn_downloadApp).performClick();
        assertEquals(1, StoreEvents.installer().getAllSessions().size());
        assertTrue(AppInstaller.installingPaths.contains(apk.getPath()));

        // The user moves to the next tile (the grid reports it as the framework does).
        GridView grid = (GridView) view(R.id.appList);
        // Calls the listener directly with position 1, the same call the grid makes when the
        // selection changes.
        grid.getOnItemSelectedListener().onItemSelected(grid, null, 1, 1);
        assertEquals(View.VISIBLE, view(R.id.btn_uninstallApp).getVisibility());
        view(R.id.btn_openApp).performClick();
        assertEquals(snake, shadowOf(home.get()).getNextStartedActivity().getComponent());
        view(R.id.btn_uninstallApp).performClick();
        // The shadow records a receiver per uninstalled package; after the request the open button
        // is hidden.
        assertNotNull(shadowOf(StoreEvents.installer()).getLastUninstalledStatusReceiver("org.example.snakerun"));
        assertEquals(View.INVISIBLE, view(R.id.btn_openApp).getVisibility());

        grid.getOnItemSelectedListener().onItemSelected(grid, null, 2, 2);
        view(R.id.btn_openApp).performClick();
        // Nothing is started for Family Chat, because it has no launchable activity.
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        assertEquals("App not found", ShadowToast.getTextOfLatestToast());

        // The help button starts NoteTipsActivity, whatever app is selected.
        view(R.id.btn_help).performClick();
        assertEquals(NoteTipsActivity.class.getName(),
                shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
