/*
 * Runs a long-lived background service that, once the network is up, pulls the store's app list
 * from a list of API hosts every hour, reconciles it with the local database and the launchable
 * apps on the device, and can check device authorisation against a list of CMS hosts. Scheduling
 * goes through one Handler: init posts a network check, which when online queues the list fetch
 * and the authorisation check. Both network calls fail over host by host, using the size of a
 * failure set as the index of the next host, and clear that set after a success or once every host
 * has failed. The stopped flag, set in onDestroy, makes the Handler ignore any message still
 * queued.
 */
package com.evrirel.stroe.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.evrirel.stroe.model.AppInfo;
import com.evrirel.stroe.model.Category;
import com.evrirel.stroe.model.SysApp;
import com.common.util.CryptUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.store.AppContext;
import app.store.AppDatabase;
import app.store.AppDownloadManager;
import app.store.AppInstaller;
import app.store.AppLog;
import app.store.NetworkUtil;
import app.store.ParamsSigner;
import app.store.PrefsUtil;
import app.store.ServerConfig;

import http.HttpClient;
import cache.CacheMode;
import callback.ResponseCallback;
import response.HttpResponse;

import java.io.UnsupportedEncodingException;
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

public class BackRunningService extends Service {

    private AppLog logger = AppLog.getInstance();
    private Context context;
    private String tag = "Store.BackService";
    /**
     * Set only by onDestroy and reset by init; handleMessage drops every message while it is true.
     */
    private boolean stopped = false;
    /**
     * Its size is the index into ServerConfig.apiHosts for the next fetch attempt, so it grows by
     * one per failed host and is cleared after a success or once all hosts have failed.
     */
    private Set<String> failedDomains = new HashSet<>(); // api地址失败列表
    /**
     * Same scheme as failedDomains, but indexing ServerConfig.cmsHosts for checkDeviceAuth.
     */
    private Set<String> failedAuthHosts = new HashSet<>(); // api地址授权失败列表
    /**
     * Latest non-empty list parsed by fetchAppList; syncInstalledApps iterates it and is only
     * called right after it is assigned.
     */
    private List<AppInfo> appList;

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the service, and every scheduled step below passes through it.
     */
    private Handler handler = new Handler() {
        @Override
        public synchronized void handleMessage(Message msg) {
            super.handleMessage(msg);

            logger.info(tag + " handler msg.what=" + msg.what);

            if (stopped) {
                return;
            }

            switch (msg.what) {
                case 1001: // 获取应用最新数据
                    // Removing a pending 1001 before re-posting keeps a single hourly timer even
                    // when a network check has also queued one.
                    handler.removeMessages(1001);
                    handler.sendEmptyMessageDelayed(1001,
                            3600000L); // 1小时获取一次
                    // 获取数据
                    fetchAppList();

                    handler.removeMessages(1007);
                    handler.sendEmptyMessageDelayed(1007, 10000L);

                    break;

                case 1006: // 检查网络状态
                    checkNetworkAndSchedule();
                    break;

                case 1003: // 检测设备授权
                    // Authorisation is checked only when AppContext.isSpecialStore is set;
                    // otherwise 1003 does nothing.
                    if (AppContext.isSpecialStore) {
                        checkDeviceAuth();
                    }
                    break;

            }

            logger.info(tag + " handler end....");
        }
    };

    /**
     * 同步云端应用列表与本地安装状态
     */
    private void syncInstalledApps() {

        // Maps category id to name from the cloud entries; if two apps share an id, the name seen
        // last wins.
        Map<Integer, String> backCategory = new HashMap<>();

        List<SysApp> apps = AppInstaller.getLaunchableApps(context);

        // Local records still left in this list after the loop have no cloud counterpart and are
        // deleted at the end.
        List<AppInfo> dbApps = AppDatabase.getInstance().getAllAppInfos();

        AppInfo storeInfo = null;

        // 检测安装情况
        for (AppInfo cloud : appList) {

            boolean find = false;

            logger.info("appInfo.pkgName=" + cloud.getPkgname());

            // 检查获取访问商店应用信息
            if (AppContext.getPackageName2().equals(cloud.getPkgname())) {
                logger.info("get store info.....");
                storeInfo = cloud;
            }

            backCategory.put(cloud.getCategoryid(), cloud.getCategory());

            for (AppInfo local : dbApps) {

                // A local match carries the stored appid and install flag over onto the cloud
                // entry before it is written back; removing it from dbApps marks it as still
                // wanted, and the break right after keeps the removal from disturbing the
                // iteration.
                if (cloud.getPkgname().equals(local.getPkgname())) {
                    cloud.setAppid(local.getAppid());

                    cloud.setIsInstall(local.getIsInstall());

                    AppDatabase.getInstance().getDb().update(cloud);

                    dbApps.remove(local);
                    break;
                }
            }

            for (SysApp app : apps) {
                if (cloud.getPkgname().equals(app.getPkgName())) {
                    find = true;

                    // 设置是否最新版本
                    if (cloud.getVersioncode() > app.getVersionCode()) {
                        cloud.setIsNewVersion(1);
                    }
                    cloud.setIsInstall(1);

                    AppDatabase.getInstance().saveOrUpdateAppInfo(cloud);
                    break;
                }
            }

            // Not among the launchable apps, so both flags are cleared but the record is still
            // saved.
            if (!find) {
                cloud.setIsNewVersion(0);
                cloud.setIsInstall(0);

                AppDatabase.getInstance().saveOrUpdateAppInfo(cloud);
            }


        }


        syncCategories(backCategory);


        // 删除云端列表中不存在的本地应用记录
        if (dbApps.size() > 0) {
            for (AppInfo staleApp : dbApps) {
                AppDatabase.getInstance().deleteAppInfo(staleApp.getPkgname());

            }
        }

        // 商店旧版本更新
        if (storeInfo != null && Integer.parseInt(AppContext.getVersionCode()) < storeInfo.getVersioncode()) {
            AppDownloadManager.getInstance().startDownload(storeInfo);
        }

    }

    /**
     * 同步大类信息
     */
    private void syncCategories(Map<Integer, String> backCategory) {

        // Two passes: drop stored categories whose id is not in the cloud map, then insert cloud
        // ids missing from the stored list; names of existing categories are not updated.
        List<Category> dbCategories = AppDatabase.getInstance().getAllCategories();

        // 删除后台不存在的
        int categoryCount = dbCategories.size();
        for (int i = 0; i < categoryCount; i++) {

            Category category = dbCategories.get(i);
            // Deleted categories stay in dbCategories, which does not affect the second pass
            // because their ids are not keys of backCategory.
            if (backCategory.get(category.getId()) == null) {
                AppDatabase.getInstance().deleteCategory(category.getName());
            }

        }

        for (Integer categoryId : backCategory.keySet()) {
            boolean exists = false;
            for (Category category : dbCategories) {
                if (categoryId == category.getId()) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                Category category = new Category();
                category.setId(categoryId);
                category.setName(backCategory.get(categoryId));

                AppDatabase.getInstance().getDb().save(category);
            }

        }
    }

    /*
     * 检测设备授权信息
     */
    private void checkDeviceAuth() {
        // Once a successful response has stored true under is_device_auth, no further request is
        // made.
        boolean isDeviceAuth = PrefsUtil.getBoolean(context, "is_device_auth", false);

        logger.info("isDeviceAuth =" + isDeviceAuth);

        String plaintxt = "";

        if (isDeviceAuth) {
            return;

        } else {

            HashMap<String, String> params = new HashMap<>();
            // The parameter map is empty, so the request string is whatever ParamsSigner builds;
            // it is then encrypted and URL-encoded into the auth URL.
            plaintxt = ParamsSigner.getInstance().buildRequest(params);

            // The number of hosts already failed picks the next one to try; once every host has
            // failed the method stops.
            int index = failedAuthHosts.size();

            if (index >= ServerConfig.cmsHosts.length) {
                return;
            }

            String encryptTXT = null;
            String uploadHost = ServerConfig.cmsHosts[index];

            try {
                encryptTXT = URLEncoder.encode(new CryptUtil().ifc_encrypt(plaintxt), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String url = String.format(Locale.US, ServerConfig.ApiUrls.authUrlFormat, uploadHost, encryptTXT);

            logger.info("checkDeviceAuth- --> url=" + url);
            HttpClient.get(url).tag(this).retry(1).execute(new ResponseCallback() {
                @Override
                public void onSuccess(HttpResponse<String> response) {

                    logger.info("checkDeviceAuth response:" + response);

                    try {
                        JSONObject obj = new JSONObject(response.getBody());
                        int strCode = obj.getInt("code");

                        if (strCode == 1) {
                            PrefsUtil.putBoolean(context, "is_device_auth", true);
                        }
                        // Any parseable response resets the failure list, whether or not code is
                        // 1, so the next check starts again from the first host.
                        failedAuthHosts.clear();

                    } catch (JSONException e) {
                        e.printStackTrace();

                        // An unparseable body counts as a failure of the current host; the
                        // recursive call then tries the next one until the list is exhausted and
                        // cleared.
                        failedAuthHosts.add(ServerConfig.cmsHosts[failedAuthHosts.size()]);

                        if (failedAuthHosts.size() < ServerConfig.cmsHosts.length) {
                            checkDeviceAuth();

                        } else {
                            failedAuthHosts.clear();
                            logger.info("checkDeviceAuth errorNo=" + response.getError().getCode() + ", strMsg=" + response.getHeaders().toString());
                        }

                    }
                }

                @Override
                public void onFailure(HttpResponse<String> response) {
                    super.onFailure(response);

                    failedAuthHosts.add(ServerConfig.cmsHosts[failedAuthHosts.size()]);

                    if (failedAuthHosts.size() < ServerConfig.cmsHosts.length) {
                        checkDeviceAuth();

                    } else {
                        failedAuthHosts.clear();
                        logger.info("checkDeviceAuth errorNo=" + response.getError().getCode() + ", strMsg=" + response.getHeaders().toString());
                    }

                }
            });

        }

    }

    /**
     * 检测网络
     */
    private void checkNetworkAndSchedule() {
        // Clearing a pending 1006 first means repeated calls from init leave at most one retry
        // queued.
        handler.removeMessages(1006);

        if (NetworkUtil.isNetworkAvailable(context)) {
            handler.removeMessages(1001);
            // Online, the list fetch runs 10 seconds later and the authorisation check is queued
            // at once; offline, the check repeats every 10 seconds until a network appears.
            handler.sendEmptyMessageDelayed(1001, 10000L);
            handler.sendEmptyMessage(1003);
        } else {
            handler.sendEmptyMessageDelayed(1006, 10000L);
        }

    }

    private void fetchAppList() {

        // Example: with three api hosts and one earlier failure, index is 1 and the second host is
        // used; after three failures the method returns without a request.
        int index = failedDomains.size();
        logger.info(tag + "updataDomain size =" + index);

        if (index >= ServerConfig.apiHosts.length) {
            return;
        }

        String host = ServerConfig.apiHosts[index];
        String url = String.format(Locale.US, ServerConfig.ApiUrls.appstoreUrlFormat, host);

        final JSONObject json = new JSONObject();

        try {
            json.put("pkg", "com.asappstore.noauth2.store");
            json.put("launcher", AppContext.getLauncherPackage());
            json.put("versioncode", AppContext.getVersionCode());
            // Colons are stripped from the MAC address before it is sent.
            json.put("mac", AppContext.getEthernetMac().replaceAll(":", ""));
            json.put("sign", AppContext.getDeviceId());

            logger.info(tag + " getAppVersion json =" + json.toString());

            logger.info(tag + " getAppVersion--->url=" + url);

            HttpClient.get(url).jsonBody(json.toString()).cacheMode(CacheMode.NO_CACHE).tag(this).retry(1).execute(new ResponseCallback() {
                @Override
                public void onSuccess(HttpResponse<String> response) {
                    logger.info("response:" + response.getBody());

                    try {
                        JSONObject responseJson = new JSONObject(response.getBody());
                        int errorCode = responseJson.getInt("code");

                        logger.info("response errorCode=" + errorCode);

                        // Only code 0 is handled; any other code, an empty decrypted content or an
                        // empty list ends the attempt without failover and without clearing
                        // failedDomains.
                        if (errorCode == 0) {
                            CryptUtil cryptUtil = new CryptUtil();
                            String content = cryptUtil.ifc_decrypt(responseJson.getString("content"));

                            if (TextUtils.isEmpty(content)) {
                                return;
                            }

                            logger.info("response content=" + content);

                            List<AppInfo> list = new Gson().fromJson(content, new TypeToken<List<AppInfo>>() {
                            }.getType());

                            if (null != list && list.size() > 0) {

                                appList = list;

                                // 未认证设备，只保留play商店
                                if (!PrefsUtil.getBoolean(context, "is_device_auth", false)) {
                                    Iterator<AppInfo> it = appList.iterator();

                                    while (it.hasNext()) {
                                        AppInfo appInfo = it.next();

                                        if (!appInfo.getPkgname().equals("com.android.vending")) {
                                            it.remove();
                                        }
                                    }
                                }

                                // Success resets failover so the next hourly run starts from the
                                // first host.
                                failedDomains.clear();

                                // 同步应用安装状态
                                syncInstalledApps();

                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                        // An unparseable body is treated like a network failure: the current host
                        // is recorded and the next one tried, or the set is cleared once all have
                        // failed.
                        String host = ServerConfig.apiHosts[failedDomains.size()];
                        failedDomains.add(host);

                        if (failedDomains.size() < ServerConfig.apiHosts.length) {
                            fetchAppList();
                        } else {
                            failedDomains.clear();
                        }

                    }
                }

                @Override
                public void onFailure(HttpResponse<String> response) {
                    super.onFailure(response);
                    logger.info("strMsg=" + response.getMessage());

                    String host = ServerConfig.apiHosts[failedDomains.size()];
                    failedDomains.add(host);

                    if (failedDomains.size() < ServerConfig.apiHosts.length) {
                        fetchAppList();
                    } else {
                        failedDomains.clear();
                    }

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onCreate, onStartCommand, onBind and onRebind; each call re-arms the schedule,
     * and AppDatabase is initialised only if it has no context yet.
     */
    private void init() {
        stopped = false;

        context = getApplicationContext();
        if (AppDatabase.getInstance().getContext() == null) {
            AppDatabase.getInstance().init(context);
        }

        checkNetworkAndSchedule();
    }

    @Override
    public IBinder onBind(Intent intent) {
        logger.verbose(tag + " onBind");
        init();
        return null;
    }

    @Override
    public void onCreate() {
        logger.verbose(tag + " onCreate");
        init();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        logger.verbose(tag + " onDestroy");
        stopped = true;
        // Drops every queued message so no timer outlives the service.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        logger.verbose(tag + " onRebind");
        init();
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.verbose(tag + " startCommand");
        init();
        // START_STICKY asks the system to recreate the service after it is killed, which runs init
        // again.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logger.verbose(tag + " onUnbind");
        return super.onUnbind(intent);
    }
}
