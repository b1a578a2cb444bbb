package com.evrirel.stroe;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part before the app starts: the stand-in store server is up, and a home app is
 * registered (a device always has one, Robolectric's has none).
 */
public class HostApplication extends MyApplication {

    public static final ComponentName HOME = new ComponentName("com.digi.launcher2", "com.digi.launcher2.Launcher");

    @Override
    public void onCreate() {
        StoreFixture.startServer();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(getPackageManager()).addActivityIfNotPresent(HOME);
        shadowOf(getPackageManager()).addIntentFilterForActivity(HOME, filter);
        super.onCreate();
    }
}
