/*
 * Robolectric tests for two views. The first checks that EasyRoundImageView's rounded outline path
 * fills exactly the rect it is given, and that the view accepts a drawable with no size. The
 * second checks that IndexAdView loads each ad's logo into its own ImageView through Universal
 * Image Loader. It also checks that the view starts one Timer thread, and that this thread ends
 * once the view leaves the window.
 */
package com.evrirel.stroe.view;

import android.app.Activity;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.asappstore.noauth2.store.R;
import com.evrirel.stroe.StoreFixture;
import com.evrirel.stroe.model.IndexAd;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.evrirel.stroe.StoreEvents.fileUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Job 15: views that nothing in the store shows yet. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own activity, which
     * setup() drives through create and resume.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void roundImageOutlineFollowsThePaddedRectAndTakesSizelessShapes() {
        EasyRoundImageView view = new EasyRoundImageView(activity);
        Path path = new Path();
        // The rect is 100 by 50 with its corner at (40,10). Its exact bounds must equal that rect,
        // so the rounding must not reach outside it.
        view.addRoundRectPath(new RectF(40, 10, 140, 60), path);
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        assertEquals(new RectF(40, 10, 140, 60), bounds);

        // A GradientDrawable with no size set reports -1 for its intrinsic width and height, so
        // this shows the view copes with a drawable that has no size.
        view.setImageDrawable(new GradientDrawable());
        assertNotNull(view.getDrawable());
    }

    /**
     * Counts live java.util.Timer threads, whose default names begin with "Timer-", to see the ad
     * view's timer start and stop.
     */
    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void adViewLoadsEachAdIntoItsOwnImageAndStopsSlidingWhenRemoved() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // Taken before the view exists, so Timer threads left by earlier tests are not counted.
        long timers = timerThreads();
        IndexAdView view = new IndexAdView(activity);
        // The view is attached to the window before setAds, so its removal later detaches it from
        // the window.
        root.addView(view);
        List<IndexAd> ads = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            IndexAd ad = new IndexAd();
            ad.setLogo(fileUrl("ad" + i + ".png"));
            ads.add(ad);
        }
        view.setAds(ads);
        int[] images = {R.id.image01, R.id.image02, R.id.image03};
        for (int i = 0; i < 3; i++) {
            String loading = ImageLoader.getInstance().getLoadingUriForView((ImageView) view.findViewById(images[i]));
            // lastIndexOf keeps any underscore inside the URL itself; "…/ad0.png_100x50" gives
            // "…/ad0.png".
            assertEquals(ads.get(i).getLogo(), loading.substring(0, loading.lastIndexOf('_')));   // key: url_WxH
        }
        // Exactly one new Timer thread must exist after setAds for three ads.
        assertEquals(timers + 1, timerThreads());

        root.removeView(view);
        // The Timer thread ends some time after it is cancelled, so this polls rather than
        // checking once.
        StoreFixture.waitUntil(() -> timerThreads() == timers);
    }
}
