/*
 * Checks start-up in one test. The application singleton must have created its download manager,
 * launcher package setting, database and HTTP client, and must have started BackRunningService.
 * The welcome screen must then show the app version.
 */
package com.evrirel.stroe.ui;

import android.widget.TextView;

import com.asappstore.noauth2.store.R;
import com.evrirel.stroe.MyApplication;
import com.evrirel.stroe.service.BackRunningService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.store.AppContext;
import app.store.AppDatabase;
import app.store.GoogleDnsResolver;
import http.HttpClient;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsAndWelcomeShowsVersion() {
        MyApplication app = MyApplication.getInstance();
        assertNotNull(app.getDownloadManager());
        assertEquals("com.digi.launcher2", AppContext.launcherPackage);
        assertNotNull(AppDatabase.getInstance().getDb());
        // The HTTP layer got the client built in initNetwork.
        OkHttpClient client = HttpClient.getInstance().getOkHttpClient();
        assertTrue(client.dns() instanceof GoogleDnsResolver);
        assertEquals(60000, client.readTimeoutMillis());
        // getNextStartedService returns the first service start recorded on the application and
        // removes it from the record.
        assertEquals(BackRunningService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // setup brings the screen to resumed, so the version text is already set; destroy releases
        // the screen at the end.
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        TextView version = controller.get().findViewById(R.id.version);
        assertEquals("Version: 1.0", version.getText().toString());
        controller.destroy();
    }
}
