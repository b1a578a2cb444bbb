/*
 * Builds the data the UI tests share. save() writes complete store rows through AppDatabase, and
 * install() registers packages in Robolectric's shadow package manager, optionally with a launcher
 * activity. The remaining helpers read straight from views: grid names, string resources, text and
 * visibility. idle() drains the main looper so posted work settles before a test asserts.
 */
package com.evrirel.stroe.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.TextView;

import com.asappstore.noauth2.store.R;
import com.evrirel.stroe.model.AppInfo;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.store.AppDatabase;

import static org.robolectric.Shadows.shadowOf;

/** The tests' own data: store rows saved through the app's database call, packages on the device. */
final class StoreRows {

    private StoreRows() {
    }

    /**
     * The caller picks the sequence and the new-version flag; the tab tests pass falling sequences
     * such as 6 down to 2 and then compare the order the pages show.
     */
    static AppInfo save(String name, String pkg, String category, int sequence, int isNewVersion) {
        AppInfo info = new AppInfo();
        info.setName(name);
        info.setPkgname(pkg);
        info.setCategory(category);
        info.setSequence(sequence);
        info.setIsNewVersion(isNewVersion);
        info.setDescription(name + " description");
        // The download URL points at a local server on the port given by the "store.port" system
        // property, one path per package, for example /files/org.example.snakerun.apk.
        info.setDownurl("http://127.0.0.1:" + System.getProperty("store.port") + "/files/" + pkg + ".apk");
        info.setIconurl("");
        AppDatabase.getInstance().saveOrUpdateAppInfo(info);
        return info;
    }

    /** A package on the device; a launchable one has a MAIN/LAUNCHER activity. */
    static void install(String pkg, String label, boolean system, boolean launchable) {
        // Only the package name, version name, label and system flag are filled in, which is all
        // the tests read.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // Assigning rather than OR-ing means a package carries either exactly FLAG_SYSTEM or no
        // flags at all.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // A launchable package gets an activity named pkg + ".Main" with a MAIN/LAUNCHER filter,
        // so launcher queries resolve it; otherwise the package is installed but has no launcher
        // entry.
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    /** The names an app grid shows (app_item rows). */
    static List<String> names(AdapterView<?> grid) {
        List<String> names = new ArrayList<>();
        // The adapter check runs on every pass, so a grid with no adapter yet gives an empty list
        // instead of throwing.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            // Passing null as the recycled view inflates a fresh row for each position, so rows
            // that are off screen are read too.
            TextView name = grid.getAdapter().getView(i, null, grid).findViewById(R.id.app_item_name);
            names.add(name.getText().toString());
        }
        return names;
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Runs every task already due on the main looper; it does not advance the clock for delayed
     * ones.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
