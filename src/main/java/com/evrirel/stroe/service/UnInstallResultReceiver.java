/*
 * Handles the result broadcast of a package uninstall, reading the PackageInstaller status extra
 * and treating a missing extra as failure. The package name comes from a custom extra and is
 * looked up in AppDatabase. On success with a non-empty install path and the reinstall flag set,
 * that APK goes to MyApplication.installApp. On other successes that carry an install path, the
 * row's install and download flags are reset and an AppStatus with status 4 is posted on EventBus.
 * On failure, a toast names the app when its row exists, and status 3 is posted.
 */
package com.evrirel.stroe.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.asappstore.noauth2.store.R;
import com.evrirel.stroe.MyApplication;
import com.evrirel.stroe.model.AppInfo;
import com.evrirel.stroe.model.AppStatus;

import app.store.AppDatabase;
import app.store.AppInstaller;
import app.store.AppLog;

import org.greenrobot.eventbus.EventBus;

public class UnInstallResultReceiver extends BroadcastReceiver {
	private AppLog logger = AppLog.getInstance();

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onReceive(Context context, Intent intent) {
		int returnCode = intent.getIntExtra(
				PackageInstaller.EXTRA_STATUS,
				PackageInstaller.STATUS_FAILURE);
		logger.info("UnInstall code ="  + returnCode);

		String packageName = "";
		if (intent.hasExtra("unInstallPkgName")) {
			packageName = intent.getStringExtra("unInstallPkgName");
			logger.debug("UnInstall packageName="  + packageName);
		}
		// Removed before branching, so the package leaves the pending-uninstall set on success and
		// on failure alike.
		AppInstaller.uninstallingPackages.remove(packageName);
		AppInfo info = AppDatabase.getInstance().findAppInfo(packageName);
		if(returnCode == PackageInstaller.STATUS_SUCCESS){
			logger.info("UnInstall Success!");
			if(intent.hasExtra("installPath")){
				final String apkFilePath = intent.getStringExtra("installPath");
				if(!TextUtils.isEmpty(apkFilePath) && intent.getBooleanExtra("isReinstallApp", false)){
					logger.info("UnInstall Success to installPath="  + apkFilePath);
					AppStatus installAppInfo = new AppStatus();
					// The store may not list the package, so it has no database row.
					installAppInfo.setName(info != null ? info.getName() : packageName);
					installAppInfo.setPkgName(packageName);
					installAppInfo.setInstallStatus(2);
					installAppInfo.setFilePath(apkFilePath);
					MyApplication.getInstance().installApp(installAppInfo);
				}else{
					// Only a listed app has a row to reset; the status 4 event below is posted
					// either way.
					if(info!=null) {
						info.setIsNewVersion(0);
						info.setIsInstall(0);
						info.setDownloadStatus(-1);
						info.setInstallStatus(-1);
						AppDatabase.getInstance().getDb().update(info);
					}
					EventBus.getDefault().post(new AppStatus(packageName, 4));
				}
			}
		}else{
			if(info!=null){
				MyApplication.getInstance().showToast(info.getName() + " " +
						context.getResources().getString(R.string.uninstall_fail));
			}
			EventBus.getDefault().post(new AppStatus(packageName, 3));
			String statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
			logger.info("UnInstall FAILURE status_massage" + statusMessage);
		}
	}
}
