/*
 * Tests the free-account screen against the VideoApi account service and AnswerHelper's static
 * answer state. resetAccountService quits any VideoApi session and clears AnswerHelper's lists and
 * flags before each test, because that state is static and would carry over between tests. close
 * destroys whatever screen a test left open. Account data arrives off the main thread, so tests
 * poll with StoreFixture.waitUntil, then read the account, password, status and info texts and
 * their span colours. The last test subclasses VideoApi to count login and info calls, which pins
 * down its single-retry rule.
 */
package com.evrirel.stroe.ui;

import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.asappstore.noauth2.store.R;
import com.evrirel.stroe.MyApplication;
import com.evrirel.stroe.StoreFixture;
import com.google.gson.Gson;
import com.lanvelor.jni.VideoApi;
import com.lanvelor.model.UserInfo;
import com.lanvelor.model.UserResp;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import helper.AnswerHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GiveAwayAccountTest {

    private ActivityController<GiveAwayAccountActivity> controller;

    @Before
    public void resetAccountService() {
        // Ends any session left by an earlier test, so each test starts logged out.
        new VideoApi().quit();
        AnswerHelper.usedAnswers.clear();
        AnswerHelper.fetchedAnswers.clear();
        AnswerHelper.finished = false;
        AnswerHelper.currentAnswer = "";
    }

    @After
    public void close() {
        if (controller != null) {
            controller.destroy();
        }
    }

    private GiveAwayAccountActivity open() {
        controller = Robolectric.buildActivity(GiveAwayAccountActivity.class).setup();
        return controller.get();
    }

    private static String text(GiveAwayAccountActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Takes the colour of the first ForegroundColorSpan; if the text has no such span, indexing
     * the empty array throws, so call it only on fields the screen colours.
     */
    private static int colorOf(GiveAwayAccountActivity activity, int id) {
        Spanned spanned = (Spanned) ((TextView) activity.findViewById(id)).getText();
        return spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }

    @Test
    public void showsAccountFromServiceThenUnbinds() {
        GiveAwayAccountActivity activity = open();
        // The account row only becomes visible once the service reply has been applied, so nothing
        // can be read before this.
        StoreFixture.waitUntil(() -> activity.findViewById(R.id.txt_account).getVisibility() == View.VISIBLE);

        int green = activity.getResources().getColor(R.color.color_green);
        assertTrue(text(activity, R.id.txt_account).startsWith("Account: tv_"));
        assertEquals(green, colorOf(activity, R.id.txt_account));
        assertTrue(text(activity, R.id.txt_passwd).matches("Password: \\d{8}"));
        // A freshly fetched account must show statuslist entry 1, in green like the account text.
        assertEquals("Status: " + activity.getResources().getStringArray(R.array.statuslist)[1], text(activity, R.id.txt_status));
        assertEquals(green, colorOf(activity, R.id.txt_status));
        assertEquals("Free account for this box.", text(activity, R.id.txt_info));
        String qr = MyApplication.getInstance().getUserInfo().getImgurl();
        // The QR image must come from a loopback server; the pattern accepts any last digit of the
        // address and any port.
        assertTrue(qr.matches("http://127\\.0\\.0\\.\\d:\\d+/files/qr.png"));
        // The image cache keys start with the loaded URL, so this waits until the QR image has
        // actually been fetched.
        StoreFixture.waitUntil(() -> ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(k -> k.startsWith(qr)));

        TextView unbind = activity.findViewById(R.id.btn_unbinding);
        unbind.performClick();
        // Unbinding goes through the service off the main thread; once binding reads 0, idling the
        // main looper runs the UI update posted after it.
        StoreFixture.waitUntil(() -> MyApplication.getInstance().getUserInfo().getBinding() == 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(activity.getResources().getColor(R.color.color_gray), unbind.getCurrentTextColor());
        // After unbinding the button is grey, and a second click only shows the account_unbind
        // toast.
        unbind.performClick();
        assertEquals(activity.getString(R.string.account_unbind), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recentAccountIsShownWithoutLoginInPortuguese() {
        // The pt-rBR locale makes the screen pick the "pt" entry from the JSON held in desc.
        RuntimeEnvironment.setQualifiers("pt-rBR");
        // desc holds JSON encoded as a string inside this JSON. Status 9 is expected to show as
        // statuslist entry 4 in red.
        UserInfo recent = new Gson().fromJson("{\"username\":\"kept\",\"password\":\"1234\",\"status\":9,"
                + "\"desc\":\"{\\\"en\\\":\\\"English\\\",\\\"pt\\\":\\\"Portugues\\\"}\",\"binding\":1}", UserInfo.class);
        // With lastTime one minute ago the screen reuses this account; usedAnswers staying empty
        // shows that no answer was tried.
        recent.setLastTime(System.currentTimeMillis() - 60000);
        MyApplication.getInstance().setUserInfo(recent);

        GiveAwayAccountActivity activity = open();
        assertTrue(AnswerHelper.usedAnswers.isEmpty());
        assertTrue(text(activity, R.id.txt_account).endsWith("kept"));
        assertEquals("Portugues", text(activity, R.id.txt_info));
        String[] statuses = activity.getResources().getStringArray(R.array.statuslist);
        assertTrue(text(activity, R.id.txt_status).endsWith(statuses[4]));
        assertEquals(activity.getResources().getColor(R.color.color_red), colorOf(activity, R.id.txt_status));

        controller.destroy();
        controller = null;
        // After destroy, waits until no thread named Video_Handler is left, which shows the screen
        // stops its handler thread.
        StoreFixture.waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Video_Handler")));
    }

    @Test
    public void errorsShowTheirMessages() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Kept so the connected network can be restored for the later parts of this test.
        android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
        // With no active network the screen must show network_error and keep the account row
        // hidden.
        shadowOf(cm).setActiveNetworkInfo(null);
        GiveAwayAccountActivity activity = open();
        assertEquals(activity.getString(R.string.network_error), text(activity, R.id.txt_info));
        assertFalse(activity.findViewById(R.id.txt_account).getVisibility() == View.VISIBLE);
        controller.destroy();

        shadowOf(cm).setActiveNetworkInfo(connected);
        // Marking every answer both used and fetched leaves none to try, so message 101 is shown.
        AnswerHelper.usedAnswers.addAll(Arrays.asList(AnswerHelper.answers));
        AnswerHelper.fetchedAnswers.addAll(Arrays.asList(AnswerHelper.answers));
        activity = open();
        assertEquals(AnswerHelper.getMessage(activity, 101), text(activity, R.id.txt_info));
        controller.destroy();

        // A chosen answer the service can't be initialised with: not logged in (231), login refused.
        AnswerHelper.finished = true;
        AnswerHelper.currentAnswer = "";
        GiveAwayAccountActivity failing = open();
        // The failure message arrives asynchronously, so the test polls for it instead of
        // asserting at once.
        StoreFixture.waitUntil(() -> text(failing, R.id.txt_info).equals(AnswerHelper.getMessage(failing, 231)));
    }

    @Test
    public void videoApiRetriesLoginAndInfoOnce() {
        // calls[0] counts login calls and calls[1] counts get_userb_info calls; an array lets the
        // anonymous subclasses change the counts.
        final int[] calls = new int[2];
        final String ok = "{\"ret_code\":0,\"data\":{\"username\":\"u\"}}";
        // login always answers 104, so getLogin makes two attempts and then returns the 104
        // response.
        UserResp twice104 = new VideoApi() {
            @Override
            public String login() {
                calls[0]++;
                return "{\"ret_code\":104}";
            }
        }.getLogin();
        assertEquals(104, twice104.getRet_code());
        assertEquals(2, calls[0]);

        calls[0] = 0;
        // The first info call answers 231; getUserbInfo then logs in once and retries, and the
        // second call succeeds: 1 login, 2 info calls, code 0.
        VideoApi expired = new VideoApi() {
            @Override
            public String login() {
                calls[0]++;
                return ok;
            }

            @Override
            public String get_userb_info(String cid) {
                return ++calls[1] == 1 ? "{\"ret_code\":231}" : ok;
            }
        };
        assertEquals(0, expired.getUserbInfo("c").getRet_code());
        assertEquals(1, calls[0]);
        assertEquals(2, calls[1]);

        calls[1] = 0;
        // When the re-login after 231 itself returns 104, getUserbInfo makes no second info call
        // and returns the 231 response.
        VideoApi refused = new VideoApi() {
            @Override
            public String login() {
                return "{\"ret_code\":104}";
            }

            @Override
            public String get_userb_info(String cid) {
                calls[1]++;
                return "{\"ret_code\":231}";
            }
        };
        assertEquals(231, refused.getUserbInfo("c").getRet_code());
        assertEquals(1, calls[1]);
    }
}
