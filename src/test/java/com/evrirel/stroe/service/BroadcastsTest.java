/*
 * Checks the app's broadcast handling. A boot broadcast starts BackRunningService, package added
 * and removed broadcasts become AppStatus events, a finished system download is reported and
 * installed only once the app is ready, and the close-system-dialogs receiver ends the process.
 * Each test collects bus events through a StoreEvents instance. tearDown unsubscribes it and
 * empties the static DownloadInfoStore list and AppInstaller.installingPaths, so the next test
 * starts from nothing.
 */
package com.evrirel.stroe.service;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;

import com.evrirel.stroe.MyApplication;
import com.evrirel.stroe.StoreEvents;
import com.evrirel.stroe.model.DownloadInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.Arrays;

import app.store.AppInstaller;
import app.store.DownloadInfoStore;

import static com.evrirel.stroe.StoreEvents.idle;
import static com.evrirel.stroe.StoreEvents.installer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: BootBroadcastReceiver and HomeWatcherReceiver. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastsTest {

    /**
     * Set in a field initializer, so the fresh instance JUnit makes for each test is subscribed
     * before that test runs.
     */
    private final StoreEvents events = StoreEvents.register();
    private final MyApplication app = MyApplication.getInstance();

    @After
    public void tearDown() {
        events.unregister();
        DownloadInfoStore.getInstance().getAll().clear();
        AppInstaller.installingPaths.clear();
    }

    private void send(Intent intent) {
        // Receivers run on the main looper, so the looper is idled to deliver the broadcast before
        // any assertion.
        app.sendBroadcast(intent);
        idle();
    }

    @Test
    public void bootStartsTheServiceAndPackageChangesArePosted() {
        // Cleared first, so the next started service can only come from the boot broadcast.
        shadowOf(app).clearStartedServices();
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(BackRunningService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Robolectric registers manifest receivers without their <data android:scheme="package"/>,
        // so the package broadcasts are handed to the declared receiver as the system hands them.
        BootBroadcastReceiver receiver = new BootBroadcastReceiver();
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.snakerun")));
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.familychat")));
        // An added package posts status 1 and a removed one posts status 4, in the order received.
        assertEquals(Arrays.asList("org.example.snakerun:1", "org.example.familychat:4"), events.statuses);
    }

    /** A system download the app enqueued (AppDetailActivity's way) has finished with the given status. */
    private long finished(String pkg, int status) throws Exception {
        // Enqueues a real request so the id is one the DownloadManager knows, then gives it the
        // status through the shadow. A one-byte file is written under AIAppStore, and a matching
        // DownloadInfo is registered so that the completion broadcast finds its record.
        String url = StoreEvents.fileUrl(pkg + ".apk");
        DownloadManager manager = app.getDownloadManager();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        long id = manager.enqueue(request);
        shadowOf(request).setStatus(status);
        DownloadInfo info = new DownloadInfo(id, url);
        info.setPkgName(pkg);
        info.setName(pkg);
        info.setFilePath(StoreEvents.writeFile(new File(Environment.getExternalStorageDirectory(), "AIAppStore/" + pkg + ".apk"), new byte[]{1}).getPath());
        DownloadInfoStore.getInstance().add(info);
        return id;
    }

    private void complete(long id) {
        // Whatever the status, the record must be gone from DownloadInfoStore after the broadcast.
        send(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        assertNull(DownloadInfoStore.getInstance().findById(id));
    }

    @Test
    public void finishedSystemDownloadIsInstalledOnceTheStoreIsReady() throws Exception {
        // Before setReady(true), a successful download posts a DownloadInfo with status 1 and
        // sizes 0/0, but no install session is opened.
        long early = finished("org.example.early", DownloadManager.STATUS_SUCCESSFUL);
        complete(early);
        assertEquals(Arrays.asList("org.example.early:1:0/0"), events.downloads);
        assertTrue(installer().getAllSessions().isEmpty());

        app.setReady(true);
        // Once ready, a failed download posts status 0 and opens no session.
        long failed = finished("org.example.failed", DownloadManager.STATUS_FAILED);
        complete(failed);
        assertEquals("org.example.failed:0:0/0", events.downloads.get(1));
        assertTrue(installer().getAllSessions().isEmpty());

        // A successful download while ready posts no DownloadInfo, so the count stays at 2.
        // Instead it opens one install session and posts an AppStatus for the package.
        long done = finished("org.example.done", DownloadManager.STATUS_SUCCESSFUL);
        complete(done);
        assertEquals(2, events.downloads.size());
        assertEquals(1, installer().getAllSessions().size());
        assertTrue(events.statuses.get(0).startsWith("org.example.done:"));
    }

    @Test
    public void homeKeyAndLockEndTheProcessOtherReasonsDoNot() {
        // Registered as MainActivity registers it.
        app.registerReceiver(new HomeWatcherReceiver(), new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // null puts a "reason" extra whose value is null. None of these three reasons may kill the
        // process.
        for (String reason : new String[]{"recentapps", "assist", null}) {
            send(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        }
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // Only "homekey" and "lock" kill the process. The kill record is cleared after each of
        // them, so the second check and later tests start clean.
        send(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowProcess.clearKilledProcesses();
        send(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "lock"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowProcess.clearKilledProcesses();
    }
}
