/*
 * Runs the welcome screen end to end twice. The first start must ask for both storage permissions;
 * once they are granted it loads the store list, stores it and moves on to NoteTipsActivity. The
 * second start, with the tips preference set to false, goes straight to HomeActivity. The database
 * is checked after each run: one app row and one category both times.
 */
package com.evrirel.stroe.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.evrirel.stroe.MyApplication;
import com.evrirel.stroe.StoreFixture;
import com.evrirel.stroe.model.AppInfo;
import com.evrirel.stroe.model.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import app.store.AppDatabase;
import app.store.PrefsUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeFlowTest {

    /**
     * assertArrayEquals compares element by element, so the request must name these two
     * permissions in this order.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Permission dialog -> auth refused -> list filtered to the licensed app -> stored -> tips, then Home. */
    @Test
    public void welcomeStoresLicensedAppAndOpensTipsThenHome() {
        MyApplication app = MyApplication.getInstance();
        ActivityController<WelcomeActivity> first = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity welcome = first.get();
        // Moving the clock 1500 ms lets the screen's timed work run, including the permission
        // request checked next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertArrayEquals(STORAGE, shadowOf(welcome).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(STORAGE);
        // The result callback is called directly after granting, with code 101 and both
        // permissions granted.
        welcome.onRequestPermissionsResult(101, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Loading runs in the background, so the test polls until the screen finishes.
        StoreFixture.waitUntil(welcome::isFinishing);
        assertEquals(NoteTipsActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        first.destroy();

        List<AppInfo> apps = AppDatabase.getInstance().getAllAppInfos();
        assertEquals(1, apps.size());
        assertEquals("com.android.vending", apps.get(0).getPkgname());
        // The single stored row is com.android.vending with isInstall 0.
        assertEquals(0, apps.get(0).getIsInstall());
        List<Category> categories = AppDatabase.getInstance().getAllCategories();
        assertEquals(1, categories.size());
        // The one category stored has id 5 and is named Market.
        assertEquals(5, categories.get(0).getId());
        assertEquals("Market", categories.get(0).getName());

        // Tips turned off: the next start opens Home, and the stored row is updated, not doubled.
        PrefsUtil.putBoolean(app, "is_show_tips", false);
        ActivityController<WelcomeActivity> second = Robolectric.buildActivity(WelcomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The second run again loads in the background, so it is polled until finishing.
        StoreFixture.waitUntil(second.get()::isFinishing);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(second.get()).getNextStartedActivity().getComponent().getClassName());
        second.destroy();
        // Counts of one after a second load show the stored rows were updated in place.
        assertEquals(1, AppDatabase.getInstance().getAllAppInfos().size());
        assertEquals(1, AppDatabase.getInstance().getAllCategories().size());
    }
}
