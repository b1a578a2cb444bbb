/*
 * Test helpers shared by the app's Robolectric tests. A StoreEvents instance subscribes on the
 * default EventBus and turns each AppStatus and DownloadInfo event into a string, in arrival
 * order, so tests can compare whole lists. A test must call unregister when done, or the instance
 * keeps collecting posts from later tests. The static helpers build URLs on the local server's
 * store.port, save store rows, write files, reach the PackageInstaller and its sessions, and run
 * the main looper.
 */
package com.evrirel.stroe;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.evrirel.stroe.model.AppInfo;
import com.evrirel.stroe.model.AppStatus;
import com.evrirel.stroe.model.DownloadInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.store.AppDatabase;

import static org.robolectric.Shadows.shadowOf;

/** Collects the app's AppStatus ("pkg:status") and DownloadInfo ("pkg:status:current/total") events. */
public class StoreEvents {

    public final List<String> statuses = new ArrayList<>();
    public final List<String> downloads = new ArrayList<>();

    public static StoreEvents register() {
        StoreEvents events = new StoreEvents();
        EventBus.getDefault().register(events);
        return events;
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onStatus(AppStatus status) {
        statuses.add(status.getPkgName() + ":" + status.getInstallStatus());
    }

    @Subscribe
    public void onDownload(DownloadInfo info) {
        downloads.add(info.getPkgName() + ":" + info.getDownloadStatus() + ":"
                + info.getCurrentFileSize() + "/" + info.getFileSize());
    }

    /**
     * The port comes from the store.port system property, which is set once the local server has
     * started.
     */
    public static String fileUrl(String name) {
        return "http://127.0.0.1:" + System.getProperty("store.port") + "/files/" + name;
    }

    /** A store row as the app keeps it after a list sync. */
    public static AppInfo saveApp(String pkg, String name, String url, int sequence) {
        AppInfo app = new AppInfo();
        app.setPkgname(pkg);
        app.setName(name);
        app.setVersionname("1.0");
        app.setDownurl(url);
        app.setSequence(sequence);
        // Goes through saveOrUpdateAppInfo, so an existing row for the same pkgname is updated
        // instead of duplicated.
        AppDatabase.getInstance().saveOrUpdateAppInfo(app);
        return app;
    }

    public static File writeFile(File file, byte[] content) throws IOException {
        // Creates any missing parent folders first, so callers may pass paths under folders that
        // do not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    public static PackageInstaller installer() {
        return MyApplication.getInstance().getPackageManager().getPackageInstaller();
    }

    /** The IntentSender the app committed the session with (where the host sends the result). */
    public static IntentSender committedReceiver(PackageInstaller.SessionInfo info) throws IOException {
        // The shadow session keeps the receiver in a private statusReceiver field, which is read
        // here by reflection.
        return ReflectionHelpers.getField(Shadow.extract(installer().openSession(info.getSessionId())), "statusReceiver");
    }

    /**
     * Runs the tasks that are due now on the main looper; tasks posted with a delay stay queued.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
