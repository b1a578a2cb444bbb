/*
 * Sets up process-wide services when the app process starts, then serves as the shared entry point
 * for installing and uninstalling packages. onCreate stores the singleton and then initialises, in
 * order, analytics, the download manager wrapper, app context, database, image loader and
 * background service, and finally the HTTP client. installApp and uninstallApp show a toast and
 * pass the request to AppInstaller along with packageObserver. The observer's callbacks clear
 * AppInstaller's in-progress sets, update the matching AppInfo row in AppDatabase and post an
 * AppStatus on EventBus so listeners see the outcome.
 */
package com.evrirel.stroe;

import cache.ImageMemoryCache;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.OnPackagedObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import app.store.AppContext;
import app.store.AppDatabase;
import app.store.AppInstaller;
import app.store.GoogleDnsResolver;
import app.store.SystemDownloadHelper;

import com.lanvelor.model.UserInfo;
import com.asappstore.noauth2.store.R;
import com.evrirel.stroe.model.AppInfo;
import com.evrirel.stroe.model.AppStatus;
import com.evrirel.stroe.service.BackRunningService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import cookie.CookieJarImpl;
import cookiestore.MemoryCookieStore;
import interceptor.HttpLoggingInterceptor;
import headers.HeaderBuilder;
import http.HttpClient;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

public class MyApplication extends Application {
	/**
	 * Assigned in onCreate, so getInstance returns null if called before the Application object
	 * has been created.
	 */
	private static MyApplication sInstance;
	private Context context;
	private DownloadManager downloadManager;
	private SystemDownloadHelper downloader;
	/**
	 * Only set through setUserInfo and null until then; nothing in this class reads it besides
	 * getUserInfo.
	 */
	private UserInfo userInfo;
	/**
	 * Reset to false in onCreate and otherwise changed only through setReady; isReady just reports
	 * it.
	 */
	private boolean ready = false;

    /**
     * Looks up installed package metadata with flags 0. Returns null when the package is not
     * installed, because NameNotFoundException is caught and printed, or when no PackageManager is
     * available. Callers must null-check; installApp treats null as not installed.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        PackageInfo pi = null;

        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null ){
                return null;
            }

            pi = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pi;
    }

    /**
     * The lock covers only this read; sInstance is written once, in onCreate.
     */
    public static synchronized MyApplication getInstance() {
		return sInstance;
	}

	/**
	 * The system DownloadManager must be fetched before SystemDownloadHelper is built, because the
	 * helper takes it as its argument. The background service is started last, after AppContext,
	 * AppDatabase and the image loader have been set up.
	 */
	private void initComponents() {
		downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		downloader = new SystemDownloadHelper(downloadManager);
		AppContext.init(context);
		AppDatabase.getInstance().init(context);
		initImageLoader(context);
		Intent intent = new Intent(context, BackRunningService.class);
		context.startService(intent);
	}

	/**
	 * Static, so any Context can configure the global ImageLoader without an instance of this
	 * class.
	 */
	public static void initImageLoader(Context context) {
		// Three loader threads; denyCacheImageMultipleSizesInMemory keeps one size of each image
		// in memory; the disk cache is 52428800 bytes, which is 50 × 1024 × 1024; LIFO order loads
		// the most recently requested images first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPoolSize(3)
			.denyCacheImageMultipleSizesInMemory().memoryCache(new ImageMemoryCache())
			.diskCacheSize(52428800).tasksProcessingOrder(QueueProcessingType.LIFO).build();
		ImageLoader.getInstance().init(config);
	}

	private void initNetwork() {
		// This header set is passed to HttpClient as common headers on the last line of the
		// method.
		HeaderBuilder headers = new HeaderBuilder();
		headers.put("User-Agent", "com.auditv.ai.aitv");
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor("OkGo");
		loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.NONE);
		loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.BODY);
		loggingInterceptor.setColorLevel(Level.INFO);
		builder.addInterceptor(loggingInterceptor);
		// All three timeouts are 60000 ms, that is 60 seconds each.
		builder.readTimeout(60000L, TimeUnit.MILLISECONDS);
		builder.writeTimeout(60000L, TimeUnit.MILLISECONDS);
		builder.connectTimeout(60000L, TimeUnit.MILLISECONDS);
		builder.cookieJar(new CookieJarImpl(new MemoryCookieStore()));
		// Replaces OkHttp's default system DNS lookup with GoogleDnsResolver for every host this
		// client connects to.
		builder.dns(new GoogleDnsResolver());
		// The client is built here only after the interceptor, timeouts, cookie jar and DNS are
		// set; anything added to builder after build() would not reach this client.
		HttpClient.getInstance().setOkHttpClient(builder.build()).addCommonHeaders(headers);
	}

	/**
	 * Initialises the Umeng SDK with channel "App Store" and the box device type, selects the
	 * normal analytics scenario, then turns SDK logging off.
	 */
	private void initUmeng() {
		UMConfigure.init(this, "YOUR_UMENG_APP_KEY"
				, "App Store", UMConfigure.DEVICE_TYPE_BOX, null);
		MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
		UMConfigure.setLogEnabled(false);
	}

	public Context getContext() {
		return context;
	}

	public DownloadManager getDownloadManager() {
		return downloadManager;
	}

	public SystemDownloadHelper getDownloader() {
		return downloader;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	/**
	 * Example: if com.digi.iptv is installed with versionCode 100, which is below 20240412,
	 * uninstallApp runs and then installApk. If that package is not installed, getPackageInfo
	 * returns null and only the install runs. Any package outside the three listed goes straight
	 * to installApk.
	 */
	public void installApp(AppStatus appStatus) {
		Toast.makeText(context, appStatus.getName() + " " + getResources().getString(R.string.installing), Toast.LENGTH_LONG).show();

		// older builds of these packages are uninstalled before the new install
		if (appStatus.getPkgName().equals("com.digi.backup") || appStatus.getPkgName().equals("com.digi.iptv") || appStatus.getPkgName().equals("com.digi.hot")) {
			PackageInfo pi = getPackageInfo(MyApplication.getInstance(), appStatus.getPkgName());
			if (pi != null && pi.versionCode < 20240412 ) {
				uninstallApp(appStatus);
			}
		}

		// packageObserver is passed along; its packageInstalled callback updates the database row
		// and posts the outcome.
		AppInstaller.installApk(packageObserver, appStatus, context);
	}

    public boolean isReady() {
        return ready;
    }

	public void setReady(boolean ready) {
		this.ready = ready;
	}

    public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		context = this;
		ready = false;
		new Handler();
		initUmeng();
		initComponents();
		initNetwork();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	public void showToast(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * The toast appears before the request is passed on; the result arrives later through
	 * packageObserver.packageDeleted.
	 */
	public void uninstallApp(AppStatus appStatus) {
		Toast.makeText(context, appStatus.getName() + " " + getResources().getString(R.string.uninstalling), Toast.LENGTH_LONG).show();
		AppInstaller.uninstallApp(packageObserver, appStatus, context);
	}

	/**
	 * Shared by installApp and uninstallApp. In both callbacks, a returnCode of 1 takes the
	 * success branch and any other value counts as failure. A failure toast is shown only when the
	 * package has an AppInfo row.
	 */
	public OnPackagedObserver packageObserver = new OnPackagedObserver() {
		@Override
		public void packageDeleted(String packageName, int returnCode) {
			// Removed before the result is checked, so the package leaves the uninstalling set
			// after both success and failure.
			AppInstaller.uninstallingPackages.remove(packageName);
			AppInfo info = AppDatabase.getInstance().findAppInfo(packageName);
			// On success the row is reset to not installed, no new version, and both statuses -1,
			// the same defaults a new AppInfo starts with; then status 4 is posted. On failure the
			// row is left unchanged and status 3 is posted.
			if (returnCode == 1) {
				if (info != null) {
					info.setIsNewVersion(0);
					info.setIsInstall(0);
					info.setDownloadStatus(-1);
					info.setInstallStatus(-1);
					AppDatabase.getInstance().getDb().update(info);
				}
				// Posted even when no AppInfo row exists, so listeners also hear about packages
				// the database does not hold.
				EventBus.getDefault().post(new AppStatus(packageName, 4));
				Log.d("MyApplication", "deleteApk delete succeeded");
			} else {
				if (info != null) {
					showToast(info.getName() + " " + context.getResources().getString(R.string.uninstall_fail));
				}
				EventBus.getDefault().post(new AppStatus(packageName, 3));
				Log.d("MyApplication", "deleteApk delete failed: " + returnCode);
			}
		}

		@Override
		public void packageInstalled(String packageName, String path, int returnCode) {
			// installingPaths is keyed by the file path, not by package name.
			AppInstaller.installingPaths.remove(path);
			AppInfo info = AppDatabase.getInstance().findAppInfo(packageName);
			// On success the row is marked installed with no pending new version, and status 1 is
			// posted. On failure the row is left as it was and status 0 is posted.
			if (returnCode == 1) {
				Log.i("MyApplication", "installApk Install succeeded");
				if (info != null) {
					info.setIsNewVersion(0);
					info.setIsInstall(1);
					AppDatabase.getInstance().getDb().update(info);
				}
				EventBus.getDefault().post(new AppStatus(packageName, 1));
			} else {
				if (info != null) {
					showToast(info.getName() + " " + context.getResources().getString(R.string.install_fail));
				}
				EventBus.getDefault().post(new AppStatus(packageName, 0));
				Log.i("MyApplication", "installApk Install failed: " + returnCode);
			}
			// The APK at path is deleted after both success and failure, so a failed install needs
			// the file downloaded again before a retry.
			File file=new File(path);
			if (file.exists()) {
				file.delete();
			}
		}
	};
}
