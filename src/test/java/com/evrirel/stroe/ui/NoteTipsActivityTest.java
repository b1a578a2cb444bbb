/*
 * Drives the tips screen twice under Robolectric, once leaving its check box alone and once
 * clicking it, and checks that pressing OK writes the "is_show_tips" preference, finishes the
 * screen and starts HomeActivity. Each press builds a fresh activity, so the second run starts
 * from the layout's own box state and not from the first run's click.
 */
package com.evrirel.stroe.ui;

import android.widget.CheckBox;

import com.asappstore.noauth2.store.R;
import com.evrirel.stroe.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.store.PrefsUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoteTipsActivityTest {

    @Test
    public void okSavesTheDontShowChoiceAndOpensHome() {
        MyApplication app = MyApplication.getInstance();
        pressOk(false);
        // The default passed is the opposite of the expected value, so this passes only if OK
        // really stored true.
        assertTrue(PrefsUtil.getBoolean(app, "is_show_tips", false));
        pressOk(true);
        // Again the default is the opposite, so clicking the box must make OK store false over the
        // true written by the first press.
        assertFalse(PrefsUtil.getBoolean(app, "is_show_tips", true));
    }

    private static void pressOk(boolean dontShowAgain) {
        // setup() takes the activity through create, start and resume, so its views exist and
        // accept clicks.
        ActivityController<NoteTipsActivity> controller = Robolectric.buildActivity(NoteTipsActivity.class).setup();
        NoteTipsActivity tips = controller.get();
        CheckBox box = tips.findViewById(R.id.check_show);
        if (dontShowAgain) {
            box.performClick();
        }
        tips.findViewById(R.id.btn_ok).performClick();
        // Both checks are needed: the screen must close itself and also be the one that started
        // HomeActivity.
        assertTrue(tips.isFinishing());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(tips).getNextStartedActivity().getComponent().getClassName());
        // Destroying here keeps one tips activity alive at a time, since each call builds its own.
        controller.destroy();
    }
}
