/*
 * Shows this device's giveaway account (username, password, status, description and QR image) and
 * lets the user unbind it. The account is fetched only when no cached copy exists or the cached
 * copy is over an hour old. Blocking VideoApi calls run on a background HandlerThread through
 * VideoHandler, which reports to the main thread through resultHandler with codes 10002 to 10005;
 * both handlers share userInfo and videoApi. Before a fetch, pickRandomAnswer sets
 * AnswerHelper.currentAnswer, which VideoHandler hands to VideoApi.init.
 */
package com.evrirel.stroe.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import helper.AnswerHelper;

import com.lanvelor.jni.VideoApi;
import com.lanvelor.model.DescInfo;
import com.lanvelor.model.UserInfo;
import com.lanvelor.model.UserResp;
import com.asappstore.noauth2.store.R;
import com.evrirel.stroe.MyApplication;
import com.google.gson.Gson;

import dialog.LoadingDialog;

import app.store.AppContext;
import app.store.AppLog;
import app.store.HighlightUtil;
import app.store.ImageLoaderHelper;
import app.store.NetworkUtil;
import app.store.StoreConstants;

import http.HttpClient;
import callback.ResponseCallback;
import response.HttpResponse;
import request.HttpRequest;

import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class GiveAwayAccountActivity extends BaseActivity {

    private ImageView qrCodeView;
    private TextView infoText;
    private TextView accountText; // 用户名
    private TextView passwordText; // 密码
    private TextView statusText;// 状态
    private Context context;
    private String[] statusNames;
    private UserInfo userInfo;
    private LoadingDialog progressDialog;
    private HandlerThread handlerThread;
    private VideoHandler videoHandler;
    private VideoApi videoApi;
    private final AppLog logger = AppLog.getInstance();
    /**
     * Indexed the same way as the statuslist array: index 0 is white, 1 is green, and 2 to 5 are
     * red. Index 1 also colors the username and password, and index 4 is the fallback for an
     * out-of-range status.
     */
    private int[] statusColors = {R.color.color_white, R.color.color_green, R.color.color_red, R.color.color_red, R.color.color_red, R.color.color_red};
    /**
     * Built with the no-argument constructor while the activity is constructed, so it runs on the
     * main thread and is where VideoHandler results reach the views. 10002 (fetch done) and 10004
     * (unbind done) redraw from userInfo; 10003 and 10005 carry the failing return code in arg1,
     * which AnswerHelper.getMessage turns into text.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            logger.info("videoResultHandler what=" + msg.what);
            if (resultHandler == null || videoHandler == null) {
                return;
            }
            switch (msg.what) {
                case 10002:
                    updateUi();
                    dismissDialog();
                    break;
                case 10004:
                    dismissDialog();
                    updateUi();
                    break;
                case 10003:
                case 10005:
                    infoText.setText(AnswerHelper.getMessage(context, msg.arg1));
                    dismissDialog();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_give_away_account);
        this.context = this;
        bindViews();
        // The background thread must exist before loadData runs, because pickRandomAnswer posts to
        // videoHandler straight away.
        handlerThread = new HandlerThread("Video_Handler");
        handlerThread.start();
        videoHandler = new VideoHandler(handlerThread.getLooper());

        userInfo = MyApplication.getInstance().getUserInfo();
        if (userInfo != null) {
            // Cached info is reused only when it was fetched 0 to 3,600,000 ms ago. For example,
            // 30 minutes ago gives 1,800,000 and skips the network. A lastTime in the future
            // (negative difference) or more than an hour old falls through to loadData.
            long diffTime = new Date().getTime() - userInfo.getLastTime();
            if (diffTime < 0 || diffTime > 3600 * 1000) {
            } else {
                updateUi();
                return;
            }
        }
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quit drops messages still waiting on the background looper, so a fetch or unbind queued
        // but not yet started is discarded.
        handlerThread.quit();
    }

    /**
     * With no info or an empty username the three credential rows are hidden; the unbind button is
     * refreshed in every case at the end.
     */
    private void updateUi() {
        if (userInfo == null || TextUtils.isEmpty(userInfo.getUsername())) {
            accountText.setVisibility(View.INVISIBLE);
            passwordText.setVisibility(View.INVISIBLE);
            statusText.setVisibility(View.INVISIBLE);
        } else {
            String beforeUserNameText = new StringBuffer(getResources().getString(R.string.account)).append(": ").append(userInfo.getUsername()).toString();
            SpannableStringBuilder userNameBuilder = HighlightUtil.highlight(context, beforeUserNameText, userInfo.getUsername(), statusColors[1]);
            accountText.setText(userNameBuilder);

            String beforePasswordText = new StringBuffer(getResources().getString(R.string.password)).append(": ").append(userInfo.getPassword()).toString();
            SpannableStringBuilder passwordBuilder = HighlightUtil.highlight(context, beforePasswordText, userInfo.getPassword(), statusColors[1]);
            passwordText.setText(passwordBuilder);

            statusNames = getResources().getStringArray(R.array.statuslist);
            SpannableStringBuilder statusBuilder;
            // Status indexes both statuslist and statusColors directly; any value outside
            // statuslist shows entry 4 in its color instead, so status 7 and status -1 both read
            // as statusNames[4].
            if (userInfo.getStatus() >= statusNames.length || userInfo.getStatus() < 0) {
                String beforeStatusText = getResources().getString(R.string.status) + ": " + statusNames[4];
                statusBuilder = HighlightUtil.highlight(context, beforeStatusText, statusNames[4], statusColors[4]);
            } else {
                String beforeStatusText = getResources().getString(R.string.status) + ": " + statusNames[userInfo.getStatus()];
                statusBuilder = HighlightUtil.highlight(context, beforeStatusText, statusNames[userInfo.getStatus()], statusColors[userInfo.getStatus()]);
            }
            statusText.setText(statusBuilder);
            infoText.setText(getLocalizedDesc());
            if (!TextUtils.isEmpty(userInfo.getImgurl())) {
                ImageLoaderHelper.getInstance().display(qrCodeView, userInfo.getImgurl(), 0);
            }
        }
        updateUnbindButton();
    }

    /**
     * The description is JSON holding per-language texts. The locale is rebuilt as
     * language-country: pt_BR becomes "pt-BR" and returns the Portuguese text, while en_US, or
     * plain pt giving "pt-", returns the English text.
     */
    private String getLocalizedDesc() {
        if (TextUtils.isEmpty(userInfo.getDesc())) {
            return "";
        }
        DescInfo descInfo = new Gson().fromJson(userInfo.getDesc(), DescInfo.class);
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String loc = language + "-" + country;
        if (loc.contains("pt-BR") || loc.contains("pt-PT")) {
            return descInfo.getPt();
        } else {
            return descInfo.getEn();
        }
    }

    /**
     * Second-phase lookup: queries the DNS resolve URL for the current answer and replaces
     * currentAnswer with the data field of the first Answer record. It then posts message 0 on
     * success, parse failure or request failure alike, so VideoHandler retries with either the
     * resolved value or the unchanged answer.
     */
    private void fetchAnswer() {
        HttpRequest httpRequest = HttpClient.get(StoreConstants.DnsUrls.dnsResolveUrl + AnswerHelper.currentAnswer).tag(this);
        httpRequest.retry(1).execute(new ResponseCallback() {
            @Override
            public void onSuccess(HttpResponse<String> response) {
                String responseText = response.getBody();
                if (!TextUtils.isEmpty(responseText)) {
                    try {
                        JSONObject responseJson = new JSONObject(responseText);
                        JSONArray answerObjs = responseJson.getJSONArray("Answer");
                        JSONObject answerObj = answerObjs.getJSONObject(0);
                        AnswerHelper.currentAnswer = answerObj.getString("data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (videoHandler == null) {
                    videoHandler = new VideoHandler(handlerThread.getLooper());
                }
                videoHandler.sendEmptyMessage(0);
            }

            @Override
            public void onFailure(HttpResponse<String> response) {
                super.onFailure(response);
                if (videoHandler == null) {
                    videoHandler = new VideoHandler(handlerThread.getLooper());
                }
                videoHandler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Runs on the background thread after VideoApi.init. Return code 0 stamps the info with the
     * current time so onCreate's one-hour test applies. It also sets AnswerHelper.finished so
     * later loads reuse currentAnswer, and stores the info app-wide. Any other code goes to the
     * main thread as 10003 with the code in arg1.
     */
    private void handleUserResp() {
        UserResp userResp = videoApi.getUserbInfo(AppContext.getDeviceId());
        int ret_code = userResp.getRet_code();
        logger.info("ret_code=" + ret_code);
        if (ret_code == 0 && userResp.getRet_code() == 0) {
            userInfo = userResp.getData();
            userInfo.setLastTime(new Date().getTime());
            AnswerHelper.finished = true;
            MyApplication.getInstance().setUserInfo(userResp.getData());
            resultHandler.sendEmptyMessage(10002);
        } else {
            Message msg = new Message();
            msg.what = 10003;
            msg.arg1 = userResp.getRet_code();
            resultHandler.sendMessage(msg);
        }
    }

    private void dismissDialog() {
        if (progressDialog == null) {
            return;
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Chooses the value passed to VideoApi.init, reusing the current answer after a successful
     * fetch. Otherwise it draws random entries until one not in usedAnswers turns up and uses it
     * directly. Once all have been used, it draws one not in fetchedAnswers and resolves it online
     * first. Both sets live in AnswerHelper, so in this code each answer is picked at most once
     * per phase across loads.
     */
    private void pickRandomAnswer() {
        if (AnswerHelper.finished) {
            videoHandler.sendEmptyMessage(0);
            return;
        }

        // 随机选取尚未使用过的答案
        while (AnswerHelper.usedAnswers.size() != AnswerHelper.answers.length) {
            Random random = new Random();
            String randomAnswer = AnswerHelper.answers[random.nextInt(AnswerHelper.answers.length)];
            if (!AnswerHelper.usedAnswers.contains(randomAnswer)) {
                AnswerHelper.currentAnswer = randomAnswer;
                AnswerHelper.usedAnswers.add(randomAnswer);
                videoHandler.sendEmptyMessage(0);
                return;
            }
        }

        // 全部用过后，随机选取尚未在线解析过的答案
        while (AnswerHelper.fetchedAnswers.size() != AnswerHelper.answers.length) {
            Random random = new Random();
            String randomAnswer = AnswerHelper.answers[random.nextInt(AnswerHelper.answers.length)];
            if (!AnswerHelper.fetchedAnswers.contains(randomAnswer)) {
                AnswerHelper.currentAnswer = randomAnswer;
                AnswerHelper.fetchedAnswers.add(randomAnswer);
                fetchAnswer();
                return;
            }
        }

        // With both sets exhausted no request is made: message 101 is shown and the loading dialog
        // is closed.
        infoText.setText(AnswerHelper.getMessage(context, 101));
        dismissDialog();
    }

    /**
     * Offline, the screen is drawn from whatever userInfo holds, possibly an expired cache. The
     * info line is written after updateUi, because updateUi fills that line with the description.
     */
    private void loadData() {
        if (NetworkUtil.isNetworkAvailable(context)) {
            showProgressDialog();
            pickRandomAnswer();
        } else {
            updateUi();
            infoText.setText(getResources().getString(R.string.network_error));
        }
    }

    private void bindViews() {
        qrCodeView = findViewById(R.id.img_qrcode);
        infoText = findViewById(R.id.txt_info);
        accountText = findViewById(R.id.txt_account);
        passwordText = findViewById(R.id.txt_passwd);
        statusText = findViewById(R.id.txt_status);
        unbindButton = findViewById(R.id.btn_unbinding);
        unbindButton.setOnClickListener(this::onUnbindClick);
    }

    /**
     * Only a bound account (binding 1) is unbound; the call runs on the background thread as 10006
     * while the loading dialog shows.
     */
    private void onUnbindClick(View view) {
        if (userInfo != null && (userInfo.getBinding() == 1)) {
            showProgressDialog();
            videoHandler.sendEmptyMessage(10006);
        } else {
            Toast.makeText(context, R.string.account_unbind, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The button is visible whenever userInfo exists but styled active only with a username and a
     * binding other than 0. The style is visual only, since onUnbindClick checks binding itself.
     */
    private void updateUnbindButton() {
        if (userInfo == null) {
            unbindButton.setVisibility(View.INVISIBLE);
            return;
        }
        unbindButton.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(userInfo.getUsername())) {
            unbindButton.setBackgroundResource(R.drawable.btn_unfocus);
            unbindButton.setTextColor(context.getResources().getColor(R.color.color_gray));
        } else {
            if (userInfo.getBinding() == 0) {
                unbindButton.setBackgroundResource(R.drawable.btn_unfocus);
                unbindButton.setTextColor(context.getResources().getColor(R.color.color_gray));
            } else {
                unbindButton.setBackgroundResource(R.drawable.btn_focus);
                unbindButton.setTextColor(context.getResources().getColor(R.color.color_black));
            }
        }
    }

    private Button unbindButton;

    /**
     * One dialog is created lazily and reused, and show is skipped when it is already up, so
     * repeated loads don't stack dialogs.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(context, -1);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Runs the blocking VideoApi calls on the HandlerThread's looper. Message 0 builds a fresh
     * VideoApi initialised with currentAnswer and the device id, then fetches the account. 10006
     * keeps an existing instance, so an unbind after a fetch uses the initialised one.
     */
    class VideoHandler extends Handler {
        public VideoHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            logger.info("videoHandler what=" + msg.what);
            if (resultHandler == null || videoHandler == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    videoApi = new VideoApi();
                    videoApi.init(AnswerHelper.currentAnswer, AppContext.getDeviceId(), false);
                    handleUserResp();
                    break;
                case 10006:
                    if (videoApi == null) {
                        videoApi = new VideoApi();
                    }
                    // On success the account is read back, so the redraw shows the new binding; a
                    // non-zero code travels to the main thread in arg1 of 10005.
                    int code = videoApi.userb_unbind();
                    if (code == 0) {
                        userInfo = videoApi.getUserbInfo(AppContext.getDeviceId()).getData();
                        MyApplication.getInstance().setUserInfo(userInfo);
                        resultHandler.sendEmptyMessage(10004);
                    } else {
                        resultHandler.sendMessage(resultHandler.obtainMessage(10005, code, 0));
                    }
                    break;
            }
        }
    }
}
