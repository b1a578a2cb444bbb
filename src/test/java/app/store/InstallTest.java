/*
 * Robolectric tests of installing and uninstalling through MyApplication. installApp hands a file
 * to AppInstaller, which opens a PackageInstaller session and commits it with a receiver; the
 * result then reaches InstallResultReceiver, which updates database rows, shows toasts, removes
 * files and sends the status events that StoreEvents records. AppInstaller.installingPaths and
 * uninstallingPackages are static sets shared across tests, so tearDown empties them along with
 * the listener. idle() is called before each check that depends on a broadcast having been
 * handled. Further cases cover .xapk archives unpacked into one session, files that cannot be
 * written into a session, and the pre-28 route through hidden PackageManager calls and
 * OnPackagedObserver.
 */
package app.store;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.evrirel.stroe.MyApplication;
import com.evrirel.stroe.StoreEvents;
import com.evrirel.stroe.model.AppInfo;
import com.evrirel.stroe.model.AppStatus;
import com.evrirel.stroe.service.InstallResultReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.evrirel.stroe.StoreEvents.idle;
import static com.evrirel.stroe.StoreEvents.installer;
import static com.evrirel.stroe.StoreEvents.saveApp;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: MyApplication.installApp -> AppInstaller.installApk -> session -> InstallResultReceiver. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    private static final String PKG = "org.example.mediaplayer";

    private final StoreEvents events = StoreEvents.register();
    private final MyApplication app = MyApplication.getInstance();

    @After
    public void tearDown() {
        events.unregister();
        AppInstaller.installingPaths.clear();
        AppInstaller.uninstallingPackages.clear();
    }

    private static AppStatus status(String pkg, File file) {
        AppStatus status = new AppStatus();
        status.setName("Media Player");
        status.setPkgName(pkg);
        status.setFilePath(file.getPath());
        return status;
    }

    private static File apk(String name) throws Exception {
        // Writes a small apk file under AIAppStore on external storage, creating it there for the
        // test, and returns it.
        return StoreEvents.writeFile(new File(Environment.getExternalStorageDirectory(), "AIAppStore/" + name), new byte[]{80, 75});
    }

    private static AppInfo storedApp() {
        // The row is read again on each call, so the checks see what the receiver has written.
        return AppDatabase.getInstance().findAppInfo(PKG);
    }

    /** The host's answer to a committed install. */
    private void installResult(File file, int status) {
        // Sends the broadcast that a session commit would produce, carrying the package, the path
        // and the status, straight to InstallResultReceiver.
        app.sendBroadcast(new Intent(app, InstallResultReceiver.class).putExtra("installPkgName", PKG)
                .putExtra("installPath", file.getPath()).putExtra(PackageInstaller.EXTRA_STATUS, status));
        idle();
    }

    @Test
    public void installAppCommitsTheFileInOneSession() throws Exception {
        File file = apk("player.apk");
        app.installApp(status(PKG, file));
        app.installApp(status(PKG, file));   // the same file again while it is installing

        // The second call finds the path still in installingPaths and opens no session, so exactly
        // one exists.
        assertEquals(1, installer().getAllSessions().size());
        assertNotNull(StoreEvents.committedReceiver(installer().getAllSessions().get(0)));
        assertTrue(ShadowToast.showedToast("Media Player Installing"));
        idle();
        // The committed result reached the receiver with this package and file.
        assertEquals(1, events.statuses.size());
        assertTrue(events.statuses.get(0).startsWith(PKG + ":"));
        // A successful install deletes the file and frees its path.
        assertFalse(file.exists());
        assertTrue(AppInstaller.installingPaths.isEmpty());
    }

    /** The host answers each committed session after later ones were made: each answer names its own app. */
    private void answerEachSession(String... expected) throws Exception {
        // Lets every commit finish first, then drops the statuses they produced, so only the
        // answers below are compared.
        idle();
        events.statuses.clear();
        for (PackageInstaller.SessionInfo session : installer().getAllSessions()) {
            // All sessions exist before any is answered, so each status has to come from its own
            // session's package and not from the most recent install.
            StoreEvents.committedReceiver(session).sendIntent(app, 0,
                    new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        }
        idle();
        // Compared as sets, so the order in which the sessions are answered does not matter.
        assertEquals(new HashSet<>(Arrays.asList(expected)), new HashSet<>(events.statuses));
    }

    @Test
    public void pendingInstallsAnswerForTheirOwnApps() throws Exception {
        app.installApp(status(PKG, apk("player.apk")));
        app.installApp(status("org.example.radio", apk("radio.apk")));
        answerEachSession(PKG + ":1", "org.example.radio:1");
    }

    @Test
    public void resultReceiverHandlesSuccessFailureAndSignatureConflict() throws Exception {
        // The row starts as not installed with a newer version pending, so a success visibly flips
        // both flags.
        AppInfo row = saveApp(PKG, "Media Player", "http://x/player.apk", 1);
        row.setIsInstall(0);
        row.setIsNewVersion(1);
        AppDatabase.getInstance().saveOrUpdateAppInfo(row);

        File ok = apk("ok.apk");
        // Marks the path as installing, as installApp would, to show that the success path frees
        // it.
        AppInstaller.installingPaths.add(ok.getPath());
        installResult(ok, PackageInstaller.STATUS_SUCCESS);
        assertEquals(1, storedApp().getIsInstall());
        assertEquals(0, storedApp().getIsNewVersion());
        assertFalse(ok.exists());
        assertTrue(AppInstaller.installingPaths.isEmpty());

        File bad = apk("bad.apk");
        // A failure shows the failed toast and deletes the file; so far the statuses are one
        // success and then one failure.
        installResult(bad, PackageInstaller.STATUS_FAILURE);
        assertEquals("Media Player installation failed", ShadowToast.getTextOfLatestToast());
        assertFalse(bad.exists());
        assertEquals(Arrays.asList(PKG + ":1", PKG + ":0"), events.statuses);

        // 5: an installed copy signed otherwise is removed first, then the same file goes in again.
        File other = apk("other.apk");
        installResult(other, PackageInstaller.STATUS_FAILURE_CONFLICT);
        // The file is kept for the second attempt, and the package is marked as uninstalling.
        assertTrue(other.exists());
        assertTrue(AppInstaller.uninstallingPackages.contains(PKG));
        // Answering the uninstall with success commits the same file in a new session and sends no
        // uninstall status (4), since the removal was only a step of the reinstall.
        shadowOf(installer()).getLastUninstalledStatusReceiver(PKG).sendIntent(app, 0,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        idle();
        assertEquals(1, installer().getAllSessions().size());
        assertFalse(events.statuses.contains(PKG + ":4"));
    }

    @Test
    public void xapkUnpacksItsApksAndObbIntoOneSession() throws Exception {
        // Marks external storage as mounted before the archive is written and unpacked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File ext = Environment.getExternalStorageDirectory();
        File xapk = new File(ext, "AIAppStore/game.xapk");
        xapk.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(xapk))) {
            // Two apks, an obb and an entry whose name climbs out of the target folder.
            for (String name : new String[]{"base.apk", "config.tv.apk", "Android/obb/com.example.game/main.obb", "../evil.apk"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
            }
        }
        app.installApp(status("com.example.game", xapk));

        File unpacked = new File(ext, "AIAppStore/game");
        String[] names = unpacked.list();
        Arrays.sort(names);
        // Only the apks land in the folder named after the archive, each with its own bytes; the
        // ../ entry is not written beside that folder.
        assertArrayEquals(new String[]{"base.apk", "config.tv.apk"}, names);
        assertArrayEquals("config.tv.apk".getBytes(), Files.readAllBytes(new File(unpacked, "config.tv.apk").toPath()));
        assertFalse(new File(ext, "AIAppStore/evil.apk").exists());
        // The obb entry is written to its own path under external storage, outside the unpack
        // folder.
        File obb = new File(ext, "Android/obb/com.example.game/main.obb");
        assertArrayEquals("Android/obb/com.example.game/main.obb".getBytes(), Files.readAllBytes(obb.toPath()));
        assertEquals(1, installer().getAllSessions().size());
        assertNotNull(StoreEvents.committedReceiver(installer().getAllSessions().get(0)));

        // A second archive under another package, answered together with the first, shows that
        // each session keeps its own package.
        File second = new File(ext, "AIAppStore/racer.xapk");
        Files.copy(xapk.toPath(), second.toPath());
        app.installApp(status("com.example.racer", second));
        answerEachSession("com.example.game:1", "com.example.racer:1");
    }

    @Test
    public void failedCopiesFreeTheirPathAndLeaveNoSession() throws Exception {
        // A file gone before its install: the system installer is asked to open it instead.
        File gone = new File(Environment.getExternalStorageDirectory(), "AIAppStore/gone.apk");
        app.installApp(status(PKG, gone));
        // Falls back to the installer screen, holding no path and opening no session.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(AppInstaller.installingPaths.isEmpty());
        assertTrue(installer().getAllSessions().isEmpty());

        // An .xapk whose apk lies in a folder: the folder can't be written into the session.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File xapk = new File(Environment.getExternalStorageDirectory(), "AIAppStore/split.xapk");
        xapk.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(xapk))) {
            zip.putNextEntry(new ZipEntry("splits/config.apk"));
            zip.write(1);
        }
        app.installApp(status("com.example.split", xapk));
        // The failed write frees the path and leaves no open session.
        assertTrue(AppInstaller.installingPaths.isEmpty());
        assertTrue(installer().getAllSessions().isEmpty());
    }

    @Test
    public void belowSdk28TheHiddenCallsAndTheirObserverAreUsed() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to 27 so installApp takes the hidden PackageManager route; the finally
        // block restores the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            File file = apk("old.apk");
            app.installApp(status(PKG, file));
            // No hidden install call on this host: the installer screen is asked to open the file.
            Intent view = shadowOf(app).getNextStartedActivity();
            // The fallback intent opens the file's Uri with the apk MIME type, and the path is
            // freed.
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.fromFile(file), view.getData());
            assertEquals("application/vnd.android.package-archive", view.getType());
            assertTrue(AppInstaller.installingPaths.isEmpty());

            // A row with a newer version and a download status set, so the uninstall's effect on
            // each of them can be seen.
            AppInfo row = saveApp(PKG, "Media Player", "http://x/old.apk", 1);
            row.setIsNewVersion(1);
            row.setDownloadStatus(1);
            AppDatabase.getInstance().saveOrUpdateAppInfo(row);
            PackageInfo installed = new PackageInfo();
            installed.packageName = PKG;
            // Registers the package, so the first uninstall finds it and reports code 1.
            shadowOf(app.getPackageManager()).installPackage(installed);
            app.uninstallApp(status(PKG, file));
            assertTrue(AppInstaller.uninstallingPackages.contains(PKG));
            shadowOf(app.getPackageManager()).doPendingUninstallCallbacks();   // deleted: code 1
            // A removed package's row is reset: not installed, no newer version, and download
            // status -1.
            assertEquals(0, storedApp().getIsInstall());
            assertEquals(0, storedApp().getIsNewVersion());
            assertEquals(-1, storedApp().getDownloadStatus());
            // Uninstalling the package again, now that it is gone, fails with the failed toast and
            // frees uninstallingPackages.
            app.uninstallApp(status(PKG, file));
            shadowOf(app.getPackageManager()).doPendingUninstallCallbacks();   // now absent: code -1
            assertEquals("Media Player uninstall failed", ShadowToast.getTextOfLatestToast());
            assertTrue(AppInstaller.uninstallingPackages.isEmpty());

            // The hidden install observer's answers.
            app.packageObserver.packageInstalled(PKG, file.getPath(), 1);
            // Code 1 from the observer marks the row as installed and deletes the file.
            assertEquals(1, storedApp().getIsInstall());
            assertFalse(file.exists());
            File bad = apk("bad.apk");
            // Any code other than 1, here -110, is handled as a failure, with the toast and the
            // file deleted.
            app.packageObserver.packageInstalled(PKG, bad.getPath(), -110);
            assertEquals("Media Player installation failed", ShadowToast.getTextOfLatestToast());
            assertFalse(bad.exists());
            // Statuses follow the call order: uninstall success, uninstall failure, install
            // success, install failure.
            assertEquals(Arrays.asList(PKG + ":4", PKG + ":3", PKG + ":1", PKG + ":0"), events.statuses);
        } finally {
            // Restores SDK_INT so that later tests in the same runner see the real level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
