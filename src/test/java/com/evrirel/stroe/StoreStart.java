/*
 * Runs a whole app start under Robolectric with native graphics on a 960x540 landscape mdpi
 * screen. The host's start of BackRunningService comes first, then the welcome screen, a granted
 * storage request, and whichever screen the welcome screen then opens. That screen's visible texts
 * are printed by a walk of its view tree, and its decor view is drawn into a PNG. Nothing is
 * asserted: the output and the image are the result.
 */
package com.evrirel.stroe;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrirel.stroe.service.BackRunningService;
import com.evrirel.stroe.ui.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the app under Robolectric as a user starts it, against the stand-in store server.
 * Run with: mvn -q test -Dtest=StoreStart -Dsurefire.failIfNoSpecifiedTests=false
 * (not one of the plain test command's tests). Prints the screen the app opens after the welcome
 * screen and its texts, and writes target/store-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StoreStart {

    @Test
    public void start() throws Exception {
        MyApplication app = MyApplication.getInstance();
        System.out.println("Store server on 127.0.0.1:" + System.getProperty("store.port"));
        // The host runs the service the app started.
        Intent service = shadowOf(app).getNextStartedService();
        // Robolectric only records the service start the application asked for. The test builds
        // the service from that recorded intent and delivers one start command, as the host would.
        Robolectric.buildService(BackRunningService.class, service).create().startCommand(0, 1);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        // Moves the main looper clock on by 1.5 s, so delayed work that the welcome screen posted
        // runs before the permission answer arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The user grants storage on the permission dialog.
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).grantPermissions(storage);
        // No dialog appears under Robolectric. The grants are recorded on the application, and the
        // answer is delivered straight to the activity under request code 101.
        welcome.onRequestPermissionsResult(101, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Ends once the welcome screen is finishing, having moved on, or once it shows its
        // txt_info view.
        StoreFixture.waitUntil(() -> welcome.isFinishing() || isShown(welcome, com.asappstore.noauth2.store.R.id.txt_info));

        Activity screen = welcome;
        // Robolectric records but does not start the next activity, so it is built from its intent
        // and set up by hand. If none was started, the welcome screen itself is printed.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        if (next != null) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(cls, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Screen: " + screen.getClass().getName());
        printTexts(screen.getWindow().getDecorView());

        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows the screen qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/store-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static boolean isShown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Depth-first walk. A view that is not VISIBLE is skipped together with its whole subtree, and
     * only TextViews with non-empty text are printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
