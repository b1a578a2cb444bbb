/*
 * Follows the uninstall path from app.uninstallApp through PackageInstaller.uninstall to the
 * receiver of the result. A test asks for an uninstall, takes the IntentSender the shadow
 * PackageInstaller recorded for that package, and sends it an intent holding only EXTRA_STATUS, as
 * the system would. After the looper runs, the app has posted an AppStatus, updated the stored
 * row, shown a toast and dropped the package from its pending set.
 * AppInstaller.uninstallingPackages is static, so tearDown clears it.
 */
package com.evrirel.stroe.service;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Environment;

import com.evrirel.stroe.MyApplication;
import com.evrirel.stroe.StoreEvents;
import com.evrirel.stroe.model.AppInfo;
import com.evrirel.stroe.model.AppStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import app.store.AppDatabase;
import app.store.AppInstaller;

import static com.evrirel.stroe.StoreEvents.idle;
import static com.evrirel.stroe.StoreEvents.installer;
import static com.evrirel.stroe.StoreEvents.saveApp;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: AppInstaller.uninstallApp -> PackageInstaller.uninstall -> UnInstallResultReceiver. */
@RunWith(RobolectricTestRunner.class)
public class UninstallTest {

    private static final String PKG = "org.example.snakerun";

    private final StoreEvents events = StoreEvents.register();
    private final MyApplication app = MyApplication.getInstance();

    @After
    public void tearDown() {
        events.unregister();
        AppInstaller.uninstallingPackages.clear();
    }

    /** Asks the app to uninstall, then answers through the IntentSender it gave, as the host does. */
    private void uninstall(int result) throws Exception {
        AppStatus status = new AppStatus();
        status.setName("Snake Run");
        status.setPkgName(PKG);
        status.setFilePath("/sdcard/AIAppStore/snakerun.apk");
        app.uninstallApp(status);
        // The package joins the pending set before any result arrives.
        assertTrue(AppInstaller.uninstallingPackages.contains(PKG));
        IntentSender sender = shadowOf(installer()).getLastUninstalledStatusReceiver(PKG);
        // The intent names no package, so the receiver has to tell which app the result is for
        // from the sender it registered.
        sender.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, result), null, null);
        idle();
        // Any answered result, success or failure, takes the package out of the pending set.
        assertTrue(AppInstaller.uninstallingPackages.isEmpty());
    }

    @Test
    public void uninstallReportsRemovalAndResetsTheStoredFlags() throws Exception {
        AppInfo row = saveApp(PKG, "Snake Run", "http://x/snakerun.apk", 1);
        // All three flags start set, so the test can see each of them reset by a successful
        // uninstall.
        row.setIsNewVersion(1);
        row.setDownloadStatus(1);
        row.setInstallStatus(1);
        AppDatabase.getInstance().saveOrUpdateAppInfo(row);

        uninstall(PackageInstaller.STATUS_SUCCESS);
        assertTrue(ShadowToast.showedToast("Snake Run Uninstalling"));
        // Success posts status 4. It also resets isInstall and isNewVersion to 0, and
        // downloadStatus and installStatus to -1.
        assertEquals(Arrays.asList(PKG + ":4"), events.statuses);
        AppInfo stored = AppDatabase.getInstance().findAppInfo(PKG);
        assertEquals(0, stored.getIsInstall());
        assertEquals(0, stored.getIsNewVersion());
        assertEquals(-1, stored.getDownloadStatus());
        assertEquals(-1, stored.getInstallStatus());
    }

    @Test
    public void pendingUninstallsAnswerForTheirOwnApps() throws Exception {
        String[] packages = {PKG, "org.example.radio"};
        // Two uninstalls are pending at once. Each answer carries no package, yet each event must
        // name the app its own sender belongs to, in the order answered.
        for (String pkg : packages) {
            AppStatus status = new AppStatus();
            status.setPkgName(pkg);
            app.uninstallApp(status);
        }
        for (String pkg : packages) {
            shadowOf(installer()).getLastUninstalledStatusReceiver(pkg).sendIntent(app, 0,
                    new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        }
        idle();
        assertEquals(Arrays.asList(PKG + ":4", "org.example.radio:4"), events.statuses);
    }

    @Test
    public void reinstallsAnAppTheStoreDoesNotList() throws Exception {
        // A package with no store row, uninstalled with a file path and reInstall set.
        String local = "org.example.localgame";
        AppStatus status = new AppStatus();
        status.setPkgName(local);
        status.setFilePath(StoreEvents.writeFile(new File(Environment.getExternalStorageDirectory(), "AIAppStore/local.apk"),
                new byte[]{80, 75}).getPath());
        status.setReInstall(true);
        app.uninstallApp(status);
        shadowOf(installer()).getLastUninstalledStatusReceiver(local).sendIntent(app, 0,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        idle();
        // With reInstall set, success shows an Installing toast that uses the package name, since
        // no name was set, and opens one install session from the file.
        assertTrue(ShadowToast.showedToast(local + " Installing"));
        assertEquals(1, installer().getAllSessions().size());
    }

    @Test
    public void failedUninstallKeepsTheAppAndSaysSo() throws Exception {
        saveApp(PKG, "Snake Run", "http://x/snakerun.apk", 1);
        // Failure posts status 3, shows the failure toast, and leaves the row at isInstall 1.
        uninstall(PackageInstaller.STATUS_FAILURE);
        assertEquals("Snake Run uninstall failed", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(PKG + ":3"), events.statuses);
        assertEquals(1, AppDatabase.getInstance().findAppInfo(PKG).getIsInstall());
    }
}
