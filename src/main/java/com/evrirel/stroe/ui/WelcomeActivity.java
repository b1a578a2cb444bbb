/*
 * Splash screen that plays a loading animation, obtains storage permission, checks connectivity
 * and then loads the store's app list before opening the next screen. After a 1.5 second delay the
 * permission request runs; its outcome leads to a network check that posts codes to the handler,
 * and the handler starts either the device authorization request or the app list request. Both
 * requests walk through their server lists, using the count of failed hosts as the index of the
 * next host to try. A successful list is reconciled into AppDatabase, covering install flags and
 * categories, before the tips or home screen is started.
 */
package com.evrirel.stroe.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.asappstore.noauth2.store.R;
import com.evrirel.stroe.model.AppInfo;
import com.evrirel.stroe.model.Category;
import com.evrirel.stroe.model.SysApp;
import com.common.util.CryptUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.store.AppContext;
import app.store.AppDatabase;
import app.store.AppInstaller;
import app.store.AppLog;
import app.store.ErrorCodes;
import app.store.GoogleDnsResolver;
import app.store.NetworkUtil;
import app.store.ParamsSigner;
import app.store.PrefsUtil;
import app.store.ServerConfig;

import http.HttpClient;

import callback.ResponseCallback;
import response.HttpResponse;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {
    /**
     * Set to this activity in onCreate; the network callbacks use it for resources, preferences
     * and launching the next screen.
     */
    private Context appContext;
    /**
     * Holds the server list after optional filtering; it is assigned only when the parsed list is
     * non-empty, and syncInstalledApps reads it.
     */
    private List<AppInfo> appList;
    private ImageView welcomeImage;
    private TextView versionText;
    private TextView infoText;
    private AppLog logger = AppLog.getInstance();
    /**
     * Its size is the index of the next API host. For example, with two hosts, the first failure
     * adds host 0, so the size is 1 and host 1 is tried; a second failure makes the size 2, the
     * set is cleared and an error is shown.
     */
    private Set<String> failedServers = new HashSet<>();
    /**
     * Same host-walking counter as failedServers, but indexes cmsHosts for the device
     * authorization request.
     */
    private Set<String> failedAuthServers = new HashSet<>();

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 100013 means the network is up and loading should start, 100012 means no network,
            // 100011 means the server returned a non-zero code, and 100010 means the data is
            // stored and the next screen can open.
            switch (msg.what) {
                case 100010: {
                    openNextActivity();
                    break;
                }
                case 100011:
                    showError(ErrorCodes.formatMessage(ErrorCodes.failureCode, getString(R.string.auth_fail)));
                    break;
                case 100012:
                    showError(ErrorCodes.formatMessage(ErrorCodes.errorCode, getString(R.string.network_not_connect)));
                    break;
                case 100013:
                    // A special store must pass device authorization, or at least attempt it,
                    // before the app list is fetched.
                    if (AppContext.isSpecialStore) {
                        checkDeviceAuth();
                    } else {
                        fetchAppList();
                    }
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back terminates the whole process instead of only finishing this screen.
        System.exit(0);
    }

    /**
     * The lint suppression covers passing an R.anim id to setImageResource below; the drawable is
     * later cast to AnimationDrawable, so the resource must be an animation list.
     */
    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        appContext = this;
        welcomeImage = findViewById(R.id.welcome_image);
        welcomeImage.setImageResource(R.anim.load_animation);
        versionText = findViewById(R.id.version);
        infoText = findViewById(R.id.txt_info);
        AnimationDrawable animation = (AnimationDrawable) welcomeImage.getDrawable();
        versionText.setText(getResources().getString(R.string.soft_version) + AppContext.getVersionName());
        animation.start();
        // Only the primary host of each list is passed to GoogleDnsResolver; backup hosts are not.
        GoogleDnsResolver.resolveViaGoogle(ServerConfig.cmsHosts[0]);
        GoogleDnsResolver.resolveViaGoogle(ServerConfig.apiHosts[0]);
        // 延迟1.5秒后自动进入
        infoText.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestStoragePermission();
            }
        }, 1500);
    }

    @Override
    protected void onDestroy() {
        // 移除所有待处理消息，避免Activity销毁后回调
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 请求存储权限
     */
    private void requestStoragePermission() {
        //检查是否有存储权限
        int hasWriteSdcardPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only write permission is checked, but read and write are requested together; request
        // code 101 is matched in onRequestPermissionsResult.
        if (hasWriteSdcardPermission != PackageManager.PERMISSION_GRANTED) {
            // 没有写的权限，去申请写的权限，会弹出对话框
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
        } else {
            checkNetwork();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The network check runs whatever grantResults contain, so a denial does not stop startup.
        if (requestCode == 101) {
            checkNetwork();
        }
    }

    private void checkNetwork() {
        // The result goes through the handler instead of a direct call, so the next step runs as a
        // separate main-thread message.
        if (NetworkUtil.isNetworkAvailable(this)) {
            handler.sendEmptyMessage(100013);
        } else {
            handler.sendEmptyMessage(100012);
        }
    }

    /**
     * 获取应用信息
     * 使用主/备服务器自动切换机制
     */
    private void fetchAppList() {
        // 选择API服务器，失败时切换备用
        String apiHost = ServerConfig.apiHosts[failedServers.size()];
        String url = String.format(Locale.US, ServerConfig.ApiUrls.appstoreUrlFormat, apiHost);
        try {
            JSONObject jsonRoot = new JSONObject();
            jsonRoot.put("pkg", "com.asappstore.noauth2.store");
            jsonRoot.put("launcher", AppContext.getLauncherPackage());
            jsonRoot.put("versioncode", AppContext.getVersionCode());
            // Colons are stripped from the Ethernet MAC before it is sent.
            jsonRoot.put("mac", AppContext.getEthernetMac().replaceAll(":", ""));
            jsonRoot.put("sign", AppContext.getDeviceId());
            logger.info("WelcomeActivity getAppVersion json =" + jsonRoot.toString());
            logger.info("WelcomeActivity getAppVersion--->url=" + url);

            // The JSON is sent as the body of a GET request; retry(1) allows one extra attempt
            // before onFailure moves to the next host.
            HttpClient.get(url).jsonBody(jsonRoot.toString())
                    .tag(this)
                    .retry(1)  // 失败时重试1次
                    .execute(new ResponseCallback() {
                        @Override
                        public void onSuccess(HttpResponse<String> response) {
                            logger.info("response:" + response.getBody());
                            try {
                                JSONObject jsonObject = new JSONObject(response.getBody());
                                // A missing code field throws JSONException and is handled as a
                                // host failure; any non-zero code shows the authorization failure
                                // message.
                                int errorCode = jsonObject.getInt("code");
                                logger.info("response errorCode=" + errorCode);
                                if (errorCode == 0) {
                                    CryptUtil cryptTool = new CryptUtil();
                                    // If the content field, after CryptUtil processing, is empty,
                                    // load_fail is shown and the method returns without touching
                                    // failedServers.
                                    String contentStr = cryptTool.ifc_decrypt(jsonObject.getString("content"));
                                    if (TextUtils.isEmpty(contentStr)) {
                                        showError(appContext.getResources().getString(R.string.load_fail));
                                        return;
                                    }
                                    logger.info("response content=" + contentStr);
                                    Gson gson = new Gson();
                                    Type type = new TypeToken<List<AppInfo>>() {
                                    }.getType();
                                    List<AppInfo> tempList = gson.fromJson(contentStr, type);

                                    // A null or empty parsed list shows no_data and does not
                                    // navigate.
                                    if (tempList != null && tempList.size() > 0) {
                                        appList = tempList;
                                        // An unauthorized special store keeps only entries whose
                                        // package is "com.android.vending"; iterator removal
                                        // avoids a ConcurrentModificationException during the
                                        // loop.
                                        if (AppContext.isSpecialStore && !PrefsUtil.getBoolean(appContext, "is_device_auth", false)) {
                                            Iterator<AppInfo> it = appList.iterator();
                                            while (it.hasNext()) {
                                                AppInfo app = it.next();
                                                if (!app.getPkgname().equals("com.android.vending")) {
                                                    it.remove();
                                                }
                                            }
                                        }
                                        // Database sync completes before the message that opens
                                        // the next screen is sent.
                                        syncInstalledApps();
                                        handler.sendEmptyMessage(100010);

                                    } else {
                                        showError(appContext.getResources().getString(R.string.no_data));
                                    }
                                    // Any response with code 0 resets host rotation, including one
                                    // with no data.
                                    failedServers.clear();
                                } else {
                                    handler.sendEmptyMessage(100011);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                logger.error("解析出错");
                                // 切换到备用服务器重试
                                failedServers.add(ServerConfig.apiHosts[failedServers.size()]);
                                if (failedServers.size() < ServerConfig.apiHosts.length) {
                                    fetchAppList();
                                } else {
                                    failedServers.clear();
                                    showError(appContext.getResources().getString(R.string.auth_fail));
                                }
                            }
                        }

                        @Override
                        public void onFailure(HttpResponse<String> response) {
                            super.onFailure(response);
                            logger.info("strMsg=" + response.getMessage());
                            // 切换到备用服务器重试
                            failedServers.add(ServerConfig.apiHosts[failedServers.size()]);
                            if (failedServers.size() < ServerConfig.apiHosts.length) {
                                fetchAppList();
                            } else {
                                failedServers.clear();
                                // Once every host has failed, the message carries the error code
                                // of the last response.
                                showError(ErrorCodes.formatMessage(response.getError().getCode(), getString(R.string.network_exception)));
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据手机上当前安装的应用情况，同步服务器返回的应用列表信息
     */
    private void syncInstalledApps() {
        // Maps category id to category name from the server list; for duplicate ids the last name
        // wins.
        Map<Integer, String> map = new HashMap<>();
        List<SysApp> sysApps = AppInstaller.getLaunchableApps(appContext);
        List<AppInfo> localAppList = AppDatabase.getInstance().getAllAppInfos();
        for (AppInfo app : appList) {
            map.put(app.getCategoryid(), app.getCategory());
            for (AppInfo localApp : localAppList) {
                // The local appid is carried over so the update targets the existing row.
                if (app.getPkgname().equals(localApp.getPkgname())) {
                    app.setAppid(localApp.getAppid());
                    app.setIsInstall(localApp.getIsInstall());
                    AppDatabase.getInstance().getDb().update(app);
                    break;
                }
            }
            boolean isValid = false;
            for (SysApp sysApp : sysApps) {
                if (app.getPkgname().equals(sysApp.getPkgName())) {
                    isValid = true;
                    // For example, server versioncode 12 against installed 10 sets isNewVersion to
                    // 1; an equal or lower code leaves the value parsed from the server.
                    if (app.getVersioncode() > sysApp.getVersionCode()) {
                        app.setIsNewVersion(1);
                    }
                    app.setIsInstall(1);
                    AppDatabase.getInstance().saveOrUpdateAppInfo(app);
                    break;
                }
            }
            // Not found among launchable apps, so the app is stored as neither installed nor
            // updatable.
            if (!isValid) {
                app.setIsNewVersion(0);
                app.setIsInstall(0);
                AppDatabase.getInstance().saveOrUpdateAppInfo(app);
            }
        }

        // Categories are synced only after every app has been processed, so the map holds every
        // category id in the list.
        syncCategories(map);

        // localAppList was loaded before the updates above; a local app is deleted by package name
        // when the server list no longer contains it.
        for (AppInfo app : localAppList) {
            boolean isValid = false;
            for (AppInfo serverApp : appList) {
                if (app.getPkgname().equals(serverApp.getPkgname())) {
                    isValid = true;
                    break;
                }
            }
            if (!isValid) {
                AppDatabase.getInstance().deleteAppInfo(app.getPkgname());
            }
        }
    }

    /**
     * Deletes local categories whose id is absent from the server map, then saves any server id
     * not present in the local list loaded at the start.
     */
    private void syncCategories(Map<Integer, String> map) {
        List<Category> localCategories = AppDatabase.getInstance().getAllCategories();
        int count = localCategories.size();
        for (int i = 0; i < count; i++) {
            Category category = localCategories.get(i);
            // A null lookup means the id is not among the server's category ids, or it maps to a
            // null name; either way the category is deleted by name.
            if (map.get(category.getId()) == null) {
                AppDatabase.getInstance().deleteCategory(category.getName());
            }
        }

        for (Integer id : map.keySet()) {
            boolean isValid = false;
            for (Category category : localCategories) {
                // Comparison is against the list loaded before the deletions; the deleted entries
                // had no id in the map, so the check still holds.
                if (id.intValue() == category.getId()) {
                    isValid = true;
                    break;
                }
            }
            // 传入参数的id在本地数据库中不存在,即说明需要新建
            if (!isValid) {
                Category newCategory = new Category();
                newCategory.setId(id);
                newCategory.setName(map.get(id));
                AppDatabase.getInstance().getDb().save(newCategory);
            }
        }
    }

    private void openNextActivity() {
        Intent intent = new Intent();
        // The default of true means the tips screen is shown until the flag is stored as false.
        if (PrefsUtil.getBoolean(appContext, "is_show_tips", true)) {
            intent.setClass(appContext, NoteTipsActivity.class);
        } else {
            intent.setClass(appContext, HomeActivity.class);
        }
        // The next screen is started and this one finished, so Back from it does not return to the
        // splash screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void showError(String message) {
        // The animation is replaced by the message, and nothing on this screen retries afterwards.
        welcomeImage.setVisibility(View.GONE);
        infoText.setVisibility(View.VISIBLE);
        infoText.setText(message);
    }

    private void checkDeviceAuth() {
        // A stored authorization flag skips the request and goes straight to the app list.
        boolean isDeviceAuth = PrefsUtil.getBoolean(appContext, "is_device_auth", false);
        logger.info("isDeviceAuth =" + isDeviceAuth);
        if (isDeviceAuth) {
            fetchAppList();
        } else {
            HashMap<String, String> params = new HashMap<>();
            // An empty parameter map is passed through ParamsSigner, then through CryptUtil, and
            // the URL-encoded result becomes the second argument of authUrlFormat.
            String paramsStr = ParamsSigner.getInstance().buildRequest(params);
            String urlEncoder = null;

            // 尝试所有授权服务器
            if (failedAuthServers.size() >= ServerConfig.cmsHosts.length) {
                return; // 所有服务器都失败，不再重试
            }
            String authHost = ServerConfig.cmsHosts[failedAuthServers.size()];
            try {
                CryptUtil cryptTool = new CryptUtil();
                String encrypterParam = cryptTool.ifc_encrypt(paramsStr);
                urlEncoder = URLEncoder.encode(encrypterParam, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String url = String.format(Locale.US, ServerConfig.ApiUrls.authUrlFormat, authHost, urlEncoder);
            logger.info("checkDeviceAuth- --> url=" + url);
            HttpClient.get(url)
                    .tag(this)
                    .retry(1)  // 失败时重试1次
                    .execute(new ResponseCallback() {
                        @Override
                        public void onSuccess(HttpResponse<String> response) {
                            logger.info("checkDeviceAuth response:" + response.getBody());
                            try {
                                JSONObject jsonObject = new JSONObject(response.getBody());
                                // Only code 1 stores the authorization flag; any other code still
                                // goes on to fetch the list, which is then filtered as
                                // unauthorized.
                                if (jsonObject.getInt("code") == 1) {
                                    PrefsUtil.putBoolean(appContext, "is_device_auth", true);
                                }
                                // 请求成功，清空失败服务器记录
                                failedAuthServers.clear();
                                fetchAppList();
                            } catch (JSONException e) {
                                // 切换到备用服务器重试
                                failedAuthServers.add(ServerConfig.cmsHosts[failedAuthServers.size()]);
                                if (failedAuthServers.size() < ServerConfig.cmsHosts.length) {
                                    checkDeviceAuth();
                                } else {
                                    failedAuthServers.clear();
                                    logger.info("checkDeviceAuth errorNo=" + response.getError().getCode() + ", strMsg=" + response.getMessage().toString());
                                    // When every authorization host has failed, loading still
                                    // continues with the app list.
                                    fetchAppList();
                                }
                            }
                        }

                        @Override
                        public void onFailure(HttpResponse<String> response) {
                            super.onFailure(response);
                            // 切换到备用服务器重试
                            failedAuthServers.add(ServerConfig.cmsHosts[failedAuthServers.size()]);
                            if (failedAuthServers.size() < ServerConfig.cmsHosts.length) {
                                checkDeviceAuth();
                            } else {
                                failedAuthServers.clear();
                                logger.info("checkDeviceAuth errorNo=" + response.getError().getCode() + ", strMsg=" + response.getMessage().toString());
                                fetchAppList();
                            }
                        }
                    });
        }
    }
}
