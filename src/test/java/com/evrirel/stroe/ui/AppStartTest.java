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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsAndWelcomeShowsVersion() {
        MyApplication app = MyApplication.getInstance();
        assertNotNull(app.getDownloadManager());
        assertEquals("com.digi.launcher2", AppContext.launcherPackage);
        assertNotNull(AppDatabase.getInstance().getDb());
        assertEquals(BackRunningService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        TextView version = controller.get().findViewById(R.id.version);
        assertEquals("Version: 1.0", version.getText().toString());
        controller.destroy();
    }
}
