/*
 * Runs BackRunningService's scheduled sync against the local store server and checks what it
 * writes to AppDatabase. The test installs one package at a lower version than the server lists
 * and saves one row the server does not list. It then lets the looper clock run until the sync has
 * removed that row, and checks the stored app, its flags and the category.
 */
package com.evrirel.stroe.service;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.evrirel.stroe.MyApplication;
import com.evrirel.stroe.StoreFixture;
import com.evrirel.stroe.model.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;

import app.store.AppDatabase;
import app.store.PrefsUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackRunningServiceTest {

    @Test
    public void scheduledSyncStoresServerListMarksUpdateAndDropsGoneApps() {
        MyApplication app = MyApplication.getInstance();
        // com.android.vending installed at a lower version than the server's, with a launcher activity.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        // 100 is below the 83011200 the server lists for this package, which is why the stored row
        // must end with isNewVersion 1.
        vending.versionCode = 100;
        vending.applicationInfo = new ApplicationInfo();
        vending.applicationInfo.packageName = vending.packageName;
        pm.installPackage(vending);
        ComponentName main = new ComponentName("com.android.vending", "com.android.vending.Main");
        // The package also gets an activity with a launcher filter, and the stored row is expected
        // to have isInstall 1.
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        // An app stored earlier that the server no longer lists.
        AppInfo gone = new AppInfo();
        gone.setPkgname("org.example.gone");
        // Has only a pkgname; the sync must delete it, since the server's list lacks it.
        AppDatabase.getInstance().saveOrUpdateAppInfo(gone);

        ServiceController<BackRunningService> service = Robolectric.buildService(BackRunningService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing from the server is stored right after create and an idle, so the sync does not
        // run inside create.
        assertNull(AppDatabase.getInstance().findAppInfo("com.android.vending"));
        // Moving the clock 10 s lets the scheduled sync fire. Its results arrive later, so the
        // test then waits, for up to 15 s, until the unlisted row is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        StoreFixture.waitUntil(() -> AppDatabase.getInstance().findAppInfo("org.example.gone") == null);

        // Only the server's one app is left.
        assertEquals(1, AppDatabase.getInstance().getAllAppInfos().size());
        AppInfo stored = AppDatabase.getInstance().findAppInfo("com.android.vending");
        assertEquals(83011200, stored.getVersioncode());
        assertEquals(1, stored.getIsInstall());
        assertEquals(1, stored.getIsNewVersion());
        assertEquals(5, AppDatabase.getInstance().getAllCategories().get(0).getId());
        assertFalse(PrefsUtil.getBoolean(app, "is_device_auth", false)); // the stand-in refuses
        service.destroy();
    }
}
