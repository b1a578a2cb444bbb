/*
 * Installs and uninstalls packages and lists launcher entries. installApk sends .xapk files to
 * ApkInstaller. On API 28 and later, a plain APK goes through a PackageInstaller session that is
 * created, filled by streaming the file, and committed with a PendingIntent aimed at
 * InstallResultReceiver; older releases use ApplicationManager with the caller's observer. If that
 * direct path throws, the guard entry is released and the system installer screen opens instead;
 * uninstallApp follows the same pattern with the system uninstall screen. The static
 * installingPaths and uninstallingPackages sets drop repeat requests, and a request that starts
 * without error leaves its entry in place, so the same path or package is ignored until something
 * removes it.
 */
package app.store;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationManager;
import android.content.pm.OnPackagedObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.evrirel.stroe.MyApplication;
import com.evrirel.stroe.model.AppStatus;
import com.evrirel.stroe.model.SysApp;
import com.evrirel.stroe.service.InstallResultReceiver;
import com.evrirel.stroe.service.UnInstallResultReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressLint("NewApi")
public class AppInstaller {


    private static AppLog logger = AppLog.getInstance();

    /**
     * Holds paths whose install is in progress. installApk adds a path before starting and removes
     * it here only when starting fails.
     */
    public static Set<String> installingPaths = new HashSet<String>();
    /**
     * Holds package names with an uninstall in progress, managed by uninstallApp in the same way.
     */
    public static Set<String> uninstallingPackages = new HashSet<String>();

    /**
     * Comma-separated cache filled by getLauncherPackages; empty means not computed yet.
     */
    public static String launcherPackages = "";

    /**
     * Streams the APK into the session as one entry named base.apk, declaring the file length as
     * its size. Returns false only on an IOException; errors while closing are printed but do not
     * change the result. The session is only closed here, not abandoned, so on false the caller
     * abandons it.
     */
    @SuppressLint("NewApi")
    private static boolean copyApkToSession(
            PackageInstaller packageInstaller, int sessionId, String apkfilePath) {
        File apkFile = new File(apkfilePath);

        PackageInstaller.Session session = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            session = packageInstaller.openSession(sessionId);
            output = session.openWrite("base.apk", 0, apkFile.length());
            input = new FileInputStream(apkFile);
            // Copies in 64 KiB chunks; sizeInBytes only feeds the debug log.
            byte[] buffer = new byte[65536];
            int len;
            int sizeInBytes = 0;
            while ((len = input.read(buffer)) != -1) {
                sizeInBytes += len;
                output.write(buffer, 0, len);
            }
            // fsync makes the written bytes durable before the stream closes and the session is
            // committed.
            session.fsync(output);
            logger.debug("streamed " + sizeInBytes + " bytes");
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (output != null) output.close();
                if (input != null) input.close();
                if (session != null) session.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Returns the new session id, or -1 when createSession throws, which installApkOnApi28 treats
     * as failure.
     */
    @SuppressLint("NewApi")
    private static int createInstallSession(
            PackageInstaller packageInstaller, PackageInstaller.SessionParams params) {
        int sessionId = -1;
        try {
            sessionId = packageInstaller.createSession(params);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sessionId;
    }

    /**
     * Commits the filled session; the result arrives later as a broadcast to the given receiver
     * class. The broadcast carries installPkgName and installPath so the receiver can tell which
     * install finished. Any exception is rethrown as IllegalStateException, and the session handle
     * is closed in every case.
     */
    @SuppressLint("NewApi")
    private static void commitInstallSession(Context context,
                                             PackageInstaller packageInstaller,
                                             int sessionId,
                                             Class<InstallResultReceiver> cls,
                                             String installPkgName,
                                             String installPath) {
        PackageInstaller.Session session = null;
        try {
            session = packageInstaller.openSession(sessionId);
            Intent intent = new Intent(context, cls);
            intent.putExtra("installPkgName", installPkgName);
            intent.putExtra("installPath", installPath);
            // Using sessionId as the request code keeps the PendingIntents of concurrent installs
            // distinct; FLAG_UPDATE_CURRENT replaces the extras if an id repeats.
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(context, sessionId, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            // commit returns at once; the system delivers the install outcome to the receiver
            // afterwards.
            session.commit(pendingIntent.getIntentSender());
            logger.debug("begin session");
        } catch (Exception e) {
            e.printStackTrace();
            // installApk's catch releases the path and opens the system installer instead
            throw new IllegalStateException(e);
        } finally {
            if (session != null) session.close();
        }
    }

    /**
     * 获取桌面可启动的APP
     *
     * @return
     */
    public static List<SysApp> getLaunchableApps(Context mContext) {
        // Produces one SysApp per launcher activity, ordered by display label, so a package with
        // two launcher activities appears twice. A package that cannot be looked up is skipped
        // with a printed stack trace.
        List<SysApp> sysAppList = new ArrayList<SysApp>();
        PackageManager pm = mContext.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> _apps = pm.queryIntentActivities(intent, 0);
        Collections.sort(_apps,
                new ResolveInfo.DisplayNameComparator(pm));

        if (_apps != null && _apps.size() > 0) {
            for (ResolveInfo info : _apps) {
                String pkg_name = info.activityInfo.packageName;//拿到包名
                String activityInfo_name = info.activityInfo.name; //拿到activityInfo name

                SysApp sysApp = new SysApp();
                try {
                    PackageInfo packageInfo = pm.getPackageInfo(pkg_name, 0);
                    sysApp.setFirstInstallTime(packageInfo.firstInstallTime);//保存第一次安装时间
                    sysApp.setLastUpdateTime(packageInfo.lastUpdateTime);//保存最近更新时间
                    sysApp.setVersionName(packageInfo.versionName);//保存版本名称
                    sysApp.setVersionCode(packageInfo.versionCode);//保存版本号
                    sysApp.setIcon(packageInfo.applicationInfo.loadIcon(pm));//保存应用程序的图标
                    String appName = packageInfo.applicationInfo.loadLabel(pm)
                            .toString();//保存应用程序的名字
                    sysApp.setAppName(appName);
                    sysApp.setPkgName(pkg_name);
                    sysApp.setActivityInfoName(activityInfo_name);
                    logger.debug("name:" + sysApp.getAppName() + "--pkg:" + pkg_name);
                    sysAppList.add(sysApp);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return sysAppList;
    }

    /**
     * url获取文件名称
     *
     * @param url
     * @return
     */
    public static String getFileName(String url) {
        // Returns the text after the last slash, so "dl/apps/demo.apk" gives "demo.apk". With no
        // slash, lastIndexOf is -1 and the whole string comes back.
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * 获取保存路径
     *
     * @param url
     * @return
     */
    public static String getApkCachePath(String url) {
        // Joins the external storage root, the folder AIAppStore and getFileName(url), giving
        // root/AIAppStore/demo.apk; the folder is not created here.
        StringBuilder result = new StringBuilder();
        result.append(Environment.getExternalStorageDirectory().getAbsolutePath());
        result.append(File.separator);
        result.append("AIAppStore");
        result.append(File.separator);
        result.append(getFileName(url));
        return result.toString();
    }

    /**
     * 返回所有支持的桌面app包名
     *
     * @return
     */
    public static String getLauncherPackages() {

        // Returns from cache only when the cache is non-empty, so a device with no matching
        // package recomputes on every call.
        if (!TextUtils.isEmpty(launcherPackages))
            return launcherPackages;
        launcherPackages = "";
        StringBuffer sb = new StringBuffer("");
        PackageManager pm = MyApplication.getInstance().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> _apps = pm.queryIntentActivities(intent, 0);
        Collections.sort(_apps, new ResolveInfo.DisplayNameComparator(pm));
        if (_apps != null && _apps.size() > 0) {
            for (ResolveInfo info : _apps) {
                String pkg_name = info.activityInfo.packageName;//拿到包名
                // Keeps only packages whose lowercased name contains "launch". A package with
                // several launcher activities is appended once per activity.
                if (!pkg_name.toLowerCase().contains("launch"))
                    continue;
                sb.append(pkg_name);
                sb.append(",");
            }
        }

        // Trims the trailing comma: "a.launcher,b.launch," becomes "a.launcher,b.launch".
        launcherPackages = sb.toString();
        if (launcherPackages.endsWith(","))
            launcherPackages = launcherPackages.substring(0,
                    launcherPackages.lastIndexOf(","));

        return launcherPackages;
    }

    /**
     * Ignores an empty path and a path already being installed. The path is marked before any work
     * starts, so a repeat call during the install returns at once.
     */
    public static void installApk(OnPackagedObserver onPackagedObserver, AppStatus mAppStatus, Context mContext) {
        String installFile = mAppStatus.getFilePath();

        if (TextUtils.isEmpty(installFile))
            return;
        if (installingPaths.contains(installFile))
            return;

        installingPaths.add(installFile);
        logger.info("installApk file=" + installFile);

        // Any path containing .xapk takes the zip route. An IOException there releases the path
        // but opens no fallback screen.
        if (installFile.contains(".xapk")) {

            try {
                ApkInstaller.installFromZip(mContext, mAppStatus.getPkgName(), installFile);
            } catch (IOException e) {
                installingPaths.remove(installFile);
                e.printStackTrace();
            }

        } else {


            boolean success = true;

            try {
                // API 28 and later use a PackageInstaller session; earlier releases report through
                // the given observer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    installApkOnApi28(mAppStatus);
                } else {
                    ApplicationManager applicationManager = new ApplicationManager(mContext);
                    applicationManager.setOnInstalledPackaged(onPackagedObserver);
                    applicationManager.installPackage(installFile);
                }
            } catch (Exception e) {
                success = false;
                installingPaths.remove(mAppStatus.getFilePath());
                e.printStackTrace();
            }
            // Fallback that hands the file to the system installer screen; FLAG_ACTIVITY_NEW_TASK
            // lets this start from a non-activity context.
            if (!success) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(new File(mAppStatus.getFilePath())),
                        "application/vnd.android.package-archive");
                mContext.startActivity(intent);
            }
        }

    }

    /**
     * Uses the application context from MyApplication rather than the caller's, and passes the
     * file length as the size hint. Every failure ends in an IllegalStateException, so installApk
     * falls back to the system installer.
     */
    @SuppressLint("NewApi")
    private static void installApkOnApi28(AppStatus mAppStatus) {
        Context context = MyApplication.getInstance().getContext();
        File apkFile = new File(mAppStatus.getFilePath());
        PackageManager packageManager = context.getPackageManager();
        PackageInstaller packageInstaller = packageManager.getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setSize(apkFile.length());
        int sessionId = createInstallSession(packageInstaller, params);
        logger.debug("install28  sessionId=" + sessionId);
        if (sessionId != -1) {
            boolean copySuccess = copyApkToSession(packageInstaller, sessionId, mAppStatus.getFilePath());
            logger.debug("install28  copySuccess=" + copySuccess);
            if (copySuccess) {
                commitInstallSession(context, packageInstaller, sessionId, InstallResultReceiver.class, mAppStatus.getPkgName(), mAppStatus.getFilePath());
                return;
            }
            // Abandoning discards the partly written session before the failure is thrown.
            packageInstaller.abandonSession(sessionId);
        }
        // installApk's catch releases the path and opens the system installer instead
        throw new IllegalStateException("install session failed: " + sessionId);
    }

    /**
     * Uses the same guard pattern as installApk, keyed by package name. On API 28 and later, the
     * PendingIntent targets UnInstallResultReceiver with the package name, file path and reinstall
     * flag, so the receiver gets them along with the result.
     */
    public static void uninstallApp(OnPackagedObserver onPackagedObserver, AppStatus mAppStatus, Context mContext) {
        if (TextUtils.isEmpty(mAppStatus.getPkgName()))
            return;
        if (uninstallingPackages.contains(mAppStatus.getPkgName())) {
            return;
        }
        uninstallingPackages.add(mAppStatus.getPkgName());
        boolean success = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Intent intent = new Intent(mContext, UnInstallResultReceiver.class);
                intent.putExtra("unInstallPkgName", mAppStatus.getPkgName());
                intent.putExtra("installPath", mAppStatus.getFilePath());
                intent.putExtra("isReinstallApp", mAppStatus.isReInstall());
                // The package name's hashCode is the request code, so uninstalls of different
                // packages get separate PendingIntents unless their hashes match;
                // FLAG_UPDATE_CURRENT refreshes the extras when codes match.
                PendingIntent pendingIntent =
                        PendingIntent.getBroadcast(mContext, mAppStatus.getPkgName().hashCode(), intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                PackageManager packageManager = mContext.getPackageManager();
                PackageInstaller packageInstaller = packageManager.getPackageInstaller();
                // The outcome arrives asynchronously at the receiver; this call returning does not
                // mean the app is gone.
                packageInstaller.uninstall(mAppStatus.getPkgName(), pendingIntent.getIntentSender());
            } else {
                ApplicationManager applicationManager = new ApplicationManager(mContext);
                applicationManager.setOnInstalledPackaged(onPackagedObserver);
                applicationManager.uninstallPackage(mAppStatus.getPkgName());
            }
        } catch (Exception e) {
            success = false;
            uninstallingPackages.remove(mAppStatus.getPkgName());
            e.printStackTrace();
        }
        // Fallback where the package: URI with ACTION_DELETE opens the system uninstall
        // confirmation for that package.
        if (!success) {
            Uri packageUri = Uri.fromParts("package", mAppStatus.getPkgName(), null);
            Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }

    }

}
