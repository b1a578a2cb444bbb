/*
 * Handles the result broadcast of a PackageInstaller session, identifying the app by the extras
 * installPkgName and installPath. A signature conflict hands the app to uninstallApp with the
 * reinstall flag set; any other result updates the database record on success or shows a toast on
 * failure, posts an AppStatus either way, and deletes the installed file.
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

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class InstallResultReceiver extends BroadcastReceiver
{
	private AppLog logger = AppLog.getInstance();

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(intent != null)
		{
			// A missing status extra defaults to STATUS_FAILURE, so it falls into the failure
			// branch.
			int statusCode = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,PackageInstaller.STATUS_FAILURE);
			logger.debug("Install status=" + statusCode);

			// Both default to empty, so a missing extra still yields non-null strings for the
			// calls below.
			String packageName = "";
			String path = "";

			if(intent.hasExtra("installPkgName")){
				packageName = intent.getStringExtra("installPkgName");
				logger.debug("Install packageName="+packageName);
			}
			if(intent.hasExtra("installPath")){
				path = intent.getStringExtra("installPath");
				logger.debug("Install path="+path);
			}

			// Always removed from installingPaths, even when the extra was missing and path is
			// empty.
			AppInstaller.installingPaths.remove(path);

			// The file is not deleted in this branch, so the later reinstall can use the same
			// path.
			if (statusCode == PackageInstaller.STATUS_FAILURE_CONFLICT) {// 失败，由于有相同包名但签名不匹配的已安装App(导致失败)
				AppStatus app = new AppStatus();
				app.setPkgName(packageName);
				app.setFilePath(path);
				app.setName(intent.getStringExtra("installAppName"));
				app.setReInstall(true);
				MyApplication.getInstance().uninstallApp(app);
			}
			else {
				// 更新状态
				AppInfo oldApp = AppDatabase.getInstance().findAppInfo(packageName);

				if (statusCode == PackageInstaller.STATUS_SUCCESS) {// 成功
					if (oldApp != null) {
						oldApp.setIsNewVersion(0);
						oldApp.setIsInstall(1);// 已安装
						AppDatabase.getInstance().getDb().update(oldApp);
					}
					EventBus.getDefault().post(new AppStatus(packageName, 1));
					logger.debug(packageName + " install success, msg: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));

				} else {// 失败
					if (oldApp != null) {
						MyApplication.getInstance().showToast(oldApp.getName() + " " + context.getResources().getString(R.string.install_fail));
					}
					EventBus.getDefault().post(new AppStatus(packageName, 0));
					logger.debug(packageName + " install failed, msg: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
				}

				// Runs after both success and failure; an empty path skips deletion.
				if(!TextUtils.isEmpty(path)){
					logger.debug(path+" delete....");
					File file = new File(path);
					if(file.exists()){
						file.delete();
					}
				}
			}
			
		}
	}

}
