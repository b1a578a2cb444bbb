/*
 * Tests the detail screen for one installed app under Robolectric. Each test installs a package
 * with the StoreRows helpers and may save a matching store record. It then sets
 * PageManage.selectedSysApp the way the manage page does and starts AppInfoDetailActivity. The
 * tests check the shown fields, the open button's launch intent or its app_not_found toast, which
 * EventBus AppStatus events finish the screen, and the uninstall request that reaches the package
 * installer shadow. close clears the static selection and AppInstaller.uninstallingPackages after
 * every test, because static state would otherwise carry into the next test.
 */
package com.evrirel.stroe.ui;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.ImageView;

import com.asappstore.noauth2.store.R;
import com.evrirel.stroe.StoreEvents;
import com.evrirel.stroe.model.AppStatus;
import com.evrirel.stroe.model.SysApp;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.store.AppInstaller;
import app.store.InstalledAppScanner;

import static com.evrirel.stroe.ui.StoreRows.idle;
import static com.evrirel.stroe.ui.StoreRows.install;
import static com.evrirel.stroe.ui.StoreRows.save;
import static com.evrirel.stroe.ui.StoreRows.str;
import static com.evrirel.stroe.ui.StoreRows.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: one installed app chosen on the manage page: shown, opened, uninstalled. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoDetailActivityTest {

    private static final String PKG = "org.example.familychat";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by select, so it stays null in a test that never opens the screen; close checks for
     * that before destroying.
     */
    private ActivityController<AppInfoDetailActivity> controller;

    @After
    public void close() {
        if (controller != null) {
            controller.destroy();
        }
        PageManage.selectedSysApp = null;
        AppInstaller.uninstallingPackages.clear();
    }

    /**
     * launchable goes straight to install; with false, clicking the open button starts nothing and
     * shows the app_not_found toast instead.
     */
    private AppInfoDetailActivity openInstalled(boolean launchable) {
        install(PKG, "Family Chat", false, launchable);
        // Adds a store record under the same package name;
        // uninstallsAnInstalledAppTheStoreDoesNotList skips this step to cover a package with no
        // record.
        save("Family Chat", PKG, "Chat", 1, 0);
        return select(PKG);
    }

    /** Selects the installed app as PageManage does and starts the screen with its intent. */
    private AppInfoDetailActivity select(String pkg) {
        // If no scanned package matches, selectedSysApp keeps its previous value (null after
        // close) and the screen starts with nothing selected.
        for (SysApp sysApp : InstalledAppScanner.getInstalledUserApps(app)) {
            if (sysApp.getPkgName().equals(pkg)) {
                PageManage.selectedSysApp = sysApp;
            }
        }
        // setup runs create, start and resume, so the screen has already read selectedSysApp when
        // this returns.
        controller = Robolectric.buildActivity(AppInfoDetailActivity.class,
                new Intent(app, AppInfoDetailActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup();
        return controller.get();
    }

    @Test
    public void showsInstalledAppAndOpensIt() {
        AppInfoDetailActivity activity = openInstalled(true);
        assertEquals("Family Chat", text(activity, R.id.app_detail_title));
        assertEquals("1.0", text(activity, R.id.detail_soft_version));
        assertEquals("\u3000\u3000Family Chat description", text(activity, R.id.app_detail_content));
        // assertSame checks identity: the ImageView must hold the exact Drawable object of the
        // selected SysApp, not an equal copy.
        assertSame(PageManage.selectedSysApp.getIcon(), ((ImageView) activity.findViewById(R.id.icon)).getDrawable());

        activity.findViewById(R.id.detail_download).performClick();
        // getNextStartedActivity removes the recorded intent, so each started activity can be read
        // only once.
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(PKG + ".Main", launch.getComponent().getClassName());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void uninstallClosesAndOnlyItsRemovalEventClosesIt() {
        AppInfoDetailActivity activity = openInstalled(false);
        activity.findViewById(R.id.detail_download).performClick();
        assertEquals(str(R.string.app_not_found), ShadowToast.getTextOfLatestToast());

        // An event for another package, or status 1 for PKG, must leave the screen open; only
        // status 4 for PKG finishes it.
        EventBus.getDefault().post(new AppStatus("org.example.other", 4));
        EventBus.getDefault().post(new AppStatus(PKG, 1));
        assertFalse(activity.isFinishing());
        EventBus.getDefault().post(new AppStatus(PKG, 4));
        assertTrue(activity.isFinishing());

        // select overwrites controller, so the finished first screen is destroyed here and close
        // only destroys the second.
        controller.destroy();
        activity = openInstalled(false);
        activity.findViewById(R.id.detail_uninstall).performClick();
        idle();
        // The shadow keeps one status receiver per uninstalled package; non-null means an
        // uninstall of PKG was requested, and the screen finishes without waiting for its result.
        assertNotNull(shadowOf(app.getPackageManager().getPackageInstaller()).getLastUninstalledStatusReceiver(PKG));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uninstallsAnInstalledAppTheStoreDoesNotList() throws Exception {
        // Registered before the click so no status is missed, and unregistered before the
        // assertion so later events can't change the list.
        StoreEvents events = StoreEvents.register();
        install("org.example.localgame", "Local Game", false, false);
        select("org.example.localgame").findViewById(R.id.detail_uninstall).performClick();
        // Sends the success result the system would return for this uninstall through the receiver
        // the installer was given.
        shadowOf(app.getPackageManager().getPackageInstaller()).getLastUninstalledStatusReceiver("org.example.localgame")
                .sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        idle();
        events.unregister();
        // Exactly one status, 4, must be posted for a package the store has no record of.
        assertEquals(Arrays.asList("org.example.localgame:4"), events.statuses);
    }
}
