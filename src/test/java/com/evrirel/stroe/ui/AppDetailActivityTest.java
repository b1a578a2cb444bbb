/*
 * Drives AppDetailActivity for one store app through its states. These are a download through the
 * system DownloadManager with progress, a stop, a failure, the button states on opening, an
 * install from a cached APK, opening the app and uninstalling it. The activity receives the app in
 * an intent extra and reacts to DownloadManager completion broadcasts, to content change notices
 * on the download's URI, and to AppStatus and DownloadInfo posts on EventBus. DownloadInfoStore
 * and AppInstaller's installingPaths and uninstallingPackages are static, so close() destroys the
 * activity and empties all three after each test.
 */
package com.evrirel.stroe.ui;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Build;
import android.widget.ProgressBar;

import com.asappstore.noauth2.store.R;
import com.evrirel.stroe.MyApplication;
import com.evrirel.stroe.model.AppInfo;
import com.evrirel.stroe.model.AppStatus;
import com.evrirel.stroe.model.DownloadInfo;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import app.store.AppInstaller;
import app.store.DownloadInfoStore;
import app.store.SystemDownloadHelper;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.evrirel.stroe.ui.StoreRows.idle;
import static com.evrirel.stroe.ui.StoreRows.install;
import static com.evrirel.stroe.ui.StoreRows.str;
import static com.evrirel.stroe.ui.StoreRows.text;
import static com.evrirel.stroe.ui.StoreRows.visibility;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: one store app, downloaded through the system DownloadManager, installed, opened, removed. */
@RunWith(RobolectricTestRunner.class)
public class AppDetailActivityTest {

    private static final String PKG = "org.example.snakerun";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file name in this URL sets the local cache path through AppInstaller.getFileName and
     * getApkCachePath, which the download and install tests both check.
     */
    private final String url = "http://127.0.0.1:" + System.getProperty("store.port")
            + "/files/snakerun_b76b33344dcfda9b8799855f4046960a.apk";
    /**
     * Held so that open() and close() can destroy the previous activity before starting a new one
     * or ending the test.
     */
    private ActivityController<AppDetailActivity> controller;

    @After
    public void close() {
        if (controller != null) {
            controller.destroy();
        }
        DownloadInfoStore.getInstance().getAll().clear();
        AppInstaller.installingPaths.clear();
        AppInstaller.uninstallingPackages.clear();
    }

    /**
     * With the package installed, isNewVersion 1 makes the screen offer Update, and 0 makes it
     * offer Open and Uninstall instead.
     */
    private AppInfo snakeRun(int isNewVersion) {
        AppInfo info = new AppInfo();
        info.setName("Snake Run");
        info.setPkgname(PKG);
        info.setVersionname("1.0.3");
        info.setDownurl(url);
        info.setIsNewVersion(isNewVersion);
        return info;
    }

    /** Started as the pages start it: the app in the detail extra. */
    private AppDetailActivity open(AppInfo info) {
        // Only one detail screen is live at a time, so no earlier one keeps receiving bus events.
        if (controller != null) {
            controller.destroy();
        }
        controller = Robolectric.buildActivity(AppDetailActivity.class, new Intent(app, AppDetailActivity.class)
                .putExtra("com.moon.appstore.intent.param01", info)).setup();
        return controller.get();
    }

    private static void click(AppDetailActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * The app targets SDK 28, so on a device its download folder follows the legacy storage rule;
     * Robolectric's request applies the SDK 29+ rule (standard folders only) to every app, so the
     * download button is pressed under SDK_INT 28.
     */
    private static void clickDownload(AppDetailActivity activity) {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            activity.findViewById(R.id.detail_download).performClick();
        } finally {
            // Restored in finally, so a click that throws cannot leave later code running under
            // SDK 28.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        idle();
    }

    /** The host's download ends with this status and the system broadcasts it. */
    private void hostFinishes(long id, int status) {
        // The status is set on the shadow request first, so the app reads the final status when it
        // handles the broadcast.
        shadowOf(shadowOf(downloads()).getRequest(id)).setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    private static DownloadManager downloads() {
        return MyApplication.getInstance().getDownloadManager();
    }

    private static long storedId() {
        // The id of the first, and in these tests only, download record the activity added.
        return DownloadInfoStore.getInstance().getAll().get(0).getDownloadid();
    }

    /**
     * The device's download service, whose cursor reads the size columns with getInt as SQLite
     * does (Robolectric's answers 0 there), put in the application in place of the shadow's.
     */
    private void useDeviceDownloadCursor() throws Exception {
        // A DownloadManager whose cursor answers getInt from getLong for every column except
        // COLUMN_STATUS. This way the size columns reach the app with their real values.
        DownloadManager device = new DownloadManager(app) {
            @Override
            public Cursor query(Query query) {
                return new CursorWrapper(super.query(query)) {
                    @Override
                    public int getInt(int column) {
                        // The int cast keeps 3145728 and 1536 exact, since both fit in an int.
                        return column == getColumnIndex(COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
                    }
                };
            }
        };
        // Both private fields of MyApplication are replaced by reflection, the DownloadManager and
        // the SystemDownloadHelper wrapping it. Every query the app makes then passes through the
        // cursor above.
        for (String name : new String[]{"downloadManager", "downloader"}) {
            Field field = MyApplication.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(MyApplication.getInstance(), name.equals("downloader") ? new SystemDownloadHelper(device) : device);
        }
    }

    @Test
    public void downloadsWithProgressUntilTheSystemReportsItDone() throws Exception {
        useDeviceDownloadCursor();
        AppInfo info = snakeRun(0);
        // "+" decodes to a space, %2C to a comma and %25 to a percent sign. The shown text also
        // starts with two full-width spaces.
        info.setDescription("Eat+apples%2C+grow+100%25");   // URL-encoded, as the app list sends it
        AppDetailActivity activity = open(info);
        assertEquals("Snake Run", text(activity, R.id.app_detail_title));
        assertEquals("1.0.3", text(activity, R.id.detail_soft_version));
        assertEquals("　　Eat apples, grow 100%", text(activity, R.id.app_detail_content));

        clickDownload(activity);
        // A started download turns the button to Stop and adds one DownloadInfo for the package.
        // Its request must use the same URL and save under AIAppStore with the name from
        // getFileName.
        assertEquals(str(R.string.stop), text(activity, R.id.detail_download));
        DownloadInfo stored = DownloadInfoStore.getInstance().getAll().get(0);
        assertEquals(PKG, stored.getPkgName());
        DownloadManager.Request request = shadowOf(downloads()).getRequest(stored.getDownloadid());
        assertEquals(url, shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/AIAppStore/" + AppInstaller.getFileName(url)));

        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(request).setTotalSize(3145728);
        shadowOf(request).setBytesSoFar(1536);
        // Progress reaches the screen only after a change notice on the download's content URI.
        // 1536 of 3145728 bytes shows as "1.5K/3M" (1536/1024 and 3145728/1048576), and the bar's
        // progress is 1536, so the bar counts bytes.
        app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/" + stored.getDownloadid()), null);
        idle();
        ProgressBar bar = activity.findViewById(R.id.download_progress);
        assertEquals(VISIBLE, bar.getVisibility());
        assertEquals(1536, bar.getProgress());
        assertEquals("1.5K/3M", text(activity, R.id.app_detail_down_percent));
        // A DownloadInfo with another id belongs to some other download, and the screen must keep
        // following its own one.
        EventBus.getDefault().post(new DownloadInfo(stored.getDownloadid() + 1, "http://x/other.apk"));   // another app's

        hostFinishes(stored.getDownloadid(), DownloadManager.STATUS_SUCCESSFUL);
        // Success removes the record and relabels the button Installing.
        assertEquals(str(R.string.installing), text(activity, R.id.detail_download));
        assertTrue(DownloadInfoStore.getInstance().getAll().isEmpty());
    }

    @Test
    public void stopCancelsTheDownloadAndAFailedOneOffersDownloadAgain() {
        AppDetailActivity activity = open(snakeRun(1));
        clickDownload(activity);
        // A second click while downloading cancels the request and drops the record. Since
        // isNewVersion is 1, the button goes back to Update and the bar is hidden.
        click(activity, R.id.detail_download);
        assertEquals(0, shadowOf(downloads()).getRequestCount());
        assertTrue(DownloadInfoStore.getInstance().getAll().isEmpty());
        assertEquals(str(R.string.update), text(activity, R.id.detail_download));
        assertEquals(GONE, visibility(activity, R.id.download_progress));

        clickDownload(activity);
        // A failed download drops the record, offers Download Again and shows the fail text.
        hostFinishes(storedId(), DownloadManager.STATUS_FAILED);
        assertEquals(str(R.string.re_download), text(activity, R.id.detail_download));
        assertEquals(VISIBLE, visibility(activity, R.id.detail_download_fail));
        assertEquals(str(R.string.download_fail), text(activity, R.id.detail_download_fail));
        assertTrue(DownloadInfoStore.getInstance().getAll().isEmpty());
    }

    @Test
    public void openingStateFollowsRunningDownloadAndInstalledPackage() {
        // A pending record for the same URL, whatever its id, makes a freshly opened screen show
        // Stop.
        DownloadInfoStore.getInstance().add(new DownloadInfo(9, url));
        AppDetailActivity activity = open(snakeRun(0));
        assertEquals(str(R.string.stop), text(activity, R.id.detail_download));
        DownloadInfoStore.getInstance().getAll().clear();

        install(PKG, "Snake Run", false, false);
        activity = open(snakeRun(1));
        // With the package installed, isNewVersion 1 shows Update and hides Open. isNewVersion 0
        // hides the download button and shows Open and Uninstall.
        assertEquals(str(R.string.update), text(activity, R.id.detail_download));
        assertEquals(GONE, visibility(activity, R.id.detail_open_app));
        activity = open(snakeRun(0));
        assertEquals(GONE, visibility(activity, R.id.detail_download));
        assertEquals(VISIBLE, visibility(activity, R.id.detail_open_app));
        assertEquals(VISIBLE, visibility(activity, R.id.detail_uninstall_app));

        controller.destroy();
        controller = Robolectric.buildActivity(AppDetailActivity.class, new Intent(app, AppDetailActivity.class)).setup();
        // Without the detail extra, the activity finishes itself during setup.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void installOpenUninstallAndStatusEvents() throws Exception {
        // A file already at the cache path for the URL makes the button offer Install rather than
        // Download.
        File apk = new File(AppInstaller.getApkCachePath(url));
        apk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[]{'P', 'K', 3, 4});
        }
        AppDetailActivity activity = open(snakeRun(0));
        assertEquals(str(R.string.install), text(activity, R.id.detail_download));
        activity.findViewById(R.id.detail_download).performClick();
        // The install starts inside the click: the label and installingPaths change before the
        // looper runs.
        assertEquals(str(R.string.installing), text(activity, R.id.detail_download));
        assertTrue(AppInstaller.installingPaths.contains(apk.getPath()));
        idle(); // the session's result goes to InstallResultReceiver

        // Status 1 for this package hides the download button.
        EventBus.getDefault().post(new AppStatus(PKG, 1));
        assertEquals(GONE, visibility(activity, R.id.detail_download));
        install(PKG, "Snake Run", false, true);
        click(activity, R.id.detail_open_app);
        // Open must start an activity of the installed package.
        assertEquals(PKG, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        click(activity, R.id.detail_uninstall_app);
        // Uninstall hides Open, relabels its own button Uninstalling, and hands the package to
        // PackageInstaller.uninstall.
        assertEquals(GONE, visibility(activity, R.id.detail_open_app));
        assertEquals(str(R.string.uninstalling), text(activity, R.id.detail_uninstall_app));
        assertNotNull(shadowOf(app.getPackageManager().getPackageInstaller()).getLastUninstalledStatusReceiver(PKG));

        // Status events for another package leave the screen as it is.
        EventBus.getDefault().post(new AppStatus("org.example.other", 4));
        assertEquals(VISIBLE, visibility(activity, R.id.detail_uninstall_app));
        EventBus.getDefault().post(new AppStatus(PKG, 4));
        // Status 4 for this package hides Uninstall and offers Download. A later status 3 switches
        // the button to Download Again and shows the fail text.
        assertEquals(GONE, visibility(activity, R.id.detail_uninstall_app));
        assertEquals(str(R.string.download), text(activity, R.id.detail_download));
        EventBus.getDefault().post(new AppStatus(PKG, 3));
        assertEquals(str(R.string.re_download), text(activity, R.id.detail_download));
        assertEquals(VISIBLE, visibility(activity, R.id.detail_download_fail));
    }
}
