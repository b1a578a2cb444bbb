/*
 * Checks that the home grid lists stored apps and that the detail panel shows its first item. Four
 * records are saved with sequence 9 down to 6. Only the third and fourth must appear in the grid,
 * in that order; the launcher package and the store's own package are left out. Play Store is
 * registered as installed with the package manager shadow, so the first panel shows the open and
 * uninstall buttons and hides download and the state text.
 */
package com.evrirel.stroe.ui;

import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.asappstore.noauth2.store.R;
import com.evrirel.stroe.MyApplication;
import com.evrirel.stroe.model.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.store.AppDatabase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void homeListsStoredAppsAndShowsTheFirst() {
        MyApplication app = MyApplication.getInstance();
        store("com.digi.launcher2", "Launcher", 9);
        store(app.getPackageName(), "Store", 8);
        store("com.android.vending", "Play Store", 7);
        store("com.digi.iptv", "IPTV", 6);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.android.vending";
        // A PackageInfo carrying only the package name is enough for the shadow to report the
        // package as installed.
        shadowOf(app.getPackageManager()).installPackage(installed);

        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        GridView grid = home.findViewById(R.id.appList);
        // Two of the four records remain, so the count is 2.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("com.android.vending", ((AppInfo) grid.getAdapter().getItem(0)).getPkgname());
        assertEquals("com.digi.iptv", ((AppInfo) grid.getAdapter().getItem(1)).getPkgname());
        assertEquals("Play Store", text(home, R.id.tv_appName));
        assertEquals("Version: 7.0", text(home, R.id.tv_appVersion));
        // Installed and current: open and uninstall, no download, no state text.
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_openApp).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_uninstallApp).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.btn_downloadApp).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.tv_appState).getVisibility());
        assertEquals(app.getString(R.string.open), ((Button) home.findViewById(R.id.btn_openApp)).getText().toString());
        controller.destroy();
    }

    /**
     * The version name comes from sequence, so 7 gives "7.0" and the panel shows "Version: 7.0".
     * Spaces in the name become underscores in downurl, so "Play Store" gives
     * .../Play_Store_0.apk.
     */
    private static void store(String pkg, String name, int sequence) {
        AppInfo info = new AppInfo();
        info.setPkgname(pkg);
        info.setName(name);
        info.setSequence(sequence);
        info.setVersionname(sequence + ".0");
        info.setDownurl("http://127.0.0.1/files/" + name.replace(' ', '_') + "_0.apk");
        AppDatabase.getInstance().saveOrUpdateAppInfo(info);
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
