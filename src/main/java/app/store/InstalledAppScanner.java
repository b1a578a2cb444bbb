/*
 * Lists apps installed by the user, for display, and checks whether a package exists.
 * getInstalledUserApps walks every installed package, skipping system apps and a few fixed
 * packages including this store. It fills a SysApp for each remaining package from the package
 * manager, and copies store metadata from the first AppDatabase record with the same package name
 * when there is one.
 */
package app.store;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evrirel.stroe.model.AppInfo;
import com.evrirel.stroe.model.SysApp;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用扫描相关
 *
 */
public class InstalledAppScanner {

    private static AppLog logger = AppLog.getInstance();

    /**
     * 获取已经安装过的用户程序
     *
     * @param context
     * @return APP列表
     */
    public static List<SysApp> getInstalledUserApps(Context context) {
        List<SysApp> apps = new ArrayList<SysApp>();
        PackageManager pm = context.getPackageManager();
        // 获取手机内所有应用
        List<PackageInfo> paklist = pm.getInstalledPackages(0);

        AppDatabase appDatabase = AppDatabase.getInstance();
        // Loaded once and searched linearly for each package, so the cost grows with the number of
        // installed packages times the number of records.
        List<AppInfo> dbapps = appDatabase.getAllAppInfos();

        for (int i = 0; i < paklist.size(); i++) {
            PackageInfo pak = paklist.get(i);

            // storePackageName holds the real package name only after AppContext.initPackageName
            // has run; before that, the built-in default is compared.
            if (pak.packageName.equals("com.digi.launcher2")
                    || pak.packageName.equals(StoreConstants.authPackageName)
                    || pak.packageName.equals(StoreConstants.storePackageName))
                continue;// 自己
            // 判断是否为非系统预装的应用程序
            if ((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                // Only packages without FLAG_SYSTEM reach here; updated system apps keep that flag
                // and are left out too.
                SysApp sysApp = new SysApp();
                sysApp.setAppName(pak.applicationInfo.loadLabel(pm).toString());  //程序名称
                sysApp.setPkgName(pak.packageName);
                sysApp.setVersionName(pak.versionName);
                sysApp.setVersionCode(pak.versionCode);
                sysApp.setIcon(pak.applicationInfo.loadIcon(pm));
                AppInfo appInfo = null;
                String pkgName = pak.packageName;
                if (dbapps != null && dbapps.size() > 0) {
                    for (AppInfo tmpapp : dbapps) {
                        if (pkgName.equals(tmpapp.getPkgname())) {
                            appInfo = tmpapp;
                            break;
                        }
                    }
                }
                if (appInfo != null) {
                    sysApp.setDescription(appInfo.getDescription());
                    sysApp.setDowntime(appInfo.getDowntime());
                    sysApp.setDownurl(appInfo.getDownurl());
                    sysApp.setIconurl(appInfo.getIconurl());
                    sysApp.setImgList(appInfo.getImgList());
                    sysApp.setImgurl(appInfo.getImgurl());
                    sysApp.setLastTime(appInfo.getLastTime());
                    sysApp.setSequence(appInfo.getSequence());
                } else {
                    // Without a record, only description, download time and last time get
                    // defaults; the URL, image and sequence fields keep whatever SysApp starts
                    // with.
                    sysApp.setDescription("");
                    sysApp.setDowntime(0);
                    sysApp.setLastTime("");
                }
                apps.add(sysApp);
            }
        }
        return apps;
    }

    /**
     * 判断包体是否存在
     */
    public static boolean isPackageInstalled(Context context, String pkg) {
        // Starts true and turns false only when the lookup throws NameNotFoundException; the
        // activity data fetched is not used.
        boolean result = true;
        PackageManager mPackageManager = context.getPackageManager();
        try {
            mPackageManager.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }
}
