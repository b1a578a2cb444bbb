/*
 * Reacts to system broadcasts: boot and network changes start BackRunningService if it is not
 * already running, package add and remove events are forwarded on EventBus as AppStatus, and a
 * finished system download is matched to a stored DownloadInfo and either installed directly or
 * posted on EventBus.
 */
package com.evrirel.stroe.service;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.evrirel.stroe.MyApplication;
import com.evrirel.stroe.model.AppStatus;
import com.evrirel.stroe.model.DownloadInfo;

import app.store.DownloadInfoStore;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String strAction = intent.getAction();
        Log.i("Broadcast", "onReceive action="+strAction);
        // 后台服务正常启动
        if (strAction.equals(Intent.ACTION_BOOT_COMPLETED)
                || strAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)
                || strAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                || strAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
                ) {
            boolean isExist = false;
            // Scans running services so startService is called only when BackRunningService is
            // absent; a repeat start would run its onStartCommand and init again.
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo service : runningServices) {
                if (service.service.getClassName().equals(BackRunningService.class.getName())) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                Intent i = new Intent(context, BackRunningService.class);
                context.startService(i);
            }

        } else if (strAction.equals(Intent.ACTION_PACKAGE_ADDED)) {
            // The package name is the scheme-specific part of the package: data URI; it is posted
            // with status 1 here and 4 for a removal.
            String installedPkg = intent.getData().getSchemeSpecificPart();
            Log.i("Broadcast", "onReceive install="+installedPkg);
            EventBus.getDefault().post(new AppStatus(installedPkg, 1));

        } else if (strAction.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            String uninstalledPkg = intent.getData().getSchemeSpecificPart();
            Log.i("Broadcast", "onReceive uninstall="+uninstalledPkg);
            EventBus.getDefault().post(new AppStatus(uninstalledPkg, 4));

        } else if (strAction.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            // A missing extra gives -1; only downloads tracked in DownloadInfoStore are handled
            // further.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadInfo downloadInfo = DownloadInfoStore.getInstance().findById(downloadId);

            if (downloadInfo != null) {

                int status = MyApplication.getInstance().getDownloader().getStatus(downloadId);
                // Only successful and failed map to 1 and 0; any other status leaves the stored
                // value untouched.
                switch (status) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        downloadInfo.setDownloadStatus(1);
                        break;

                    case DownloadManager.STATUS_FAILED:
                        downloadInfo.setDownloadStatus(0);
                        break;
                }
                // The record is removed from the store before branching, so a repeated completion
                // broadcast for the same id finds nothing.
                DownloadInfoStore.getInstance().remove(downloadInfo);

                // Installs only when the application reports ready and the download succeeded;
                // otherwise the DownloadInfo itself is posted for subscribers.
                if (MyApplication.getInstance().isReady() && downloadInfo.getDownloadStatus() == 1) {
                    AppStatus appStatus = new AppStatus();
                    appStatus.setName(downloadInfo.getName());
                    appStatus.setPkgName(downloadInfo.getPkgName());
                    appStatus.setInstallStatus(2);
                    appStatus.setFilePath(downloadInfo.getFilePath());

                    MyApplication.getInstance().installApp(appStatus);
                } else {
                    EventBus.getDefault().post(downloadInfo);
                }
            }
        }
    }
}
