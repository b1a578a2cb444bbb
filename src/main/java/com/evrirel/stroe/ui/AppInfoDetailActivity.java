/*
 * Shows an installed app taken from PageManage.selectedSysApp and offers to open or uninstall it.
 * The button wired as the download button launches the app by package name. Uninstalling hands an
 * AppStatus to MyApplication.uninstallApp and closes the screen at once. An AppStatus event with
 * status 4 for the same package also closes it.
 */
package com.evrirel.stroe.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import com.asappstore.noauth2.store.R;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrirel.stroe.MyApplication;
import com.evrirel.stroe.model.AppStatus;
import com.evrirel.stroe.model.SysApp;

import app.store.AppInstaller;
import app.store.AppLauncher;
import app.store.AppLog;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

//导入应用展示
@SuppressLint("NewApi")
public class AppInfoDetailActivity extends BaseActivity {
    private TextView titleView, updateTimeView, versionView, downloadTimeView,contentView;
    private Button downloadButton,uninstallButton;
    private ImageView iconView;
    private SysApp sysApp;
    private AppLog logger = AppLog.getInstance();

    private void bindData() {
        // checkAppExists calls finish(), but onCreate still goes on to bindViews, so this check
        // keeps a missing app from being bound.
        if(sysApp!=null){
            titleView.setText(sysApp.getAppName());
            updateTimeView.setText(sysApp.getLastTime());
            versionView.setText(sysApp.getVersionName());
            downloadTimeView.setText(String.valueOf(sysApp.getDowntime()));
            contentView.setText("　　" + sysApp.getDescription());
            iconView.setImageDrawable(sysApp.getIcon());
        }
    }

    private void checkAppExists() {
        // Read from a static field of PageManage rather than from the intent, so it holds whatever
        // was last stored there.
        sysApp = PageManage.selectedSysApp;
        if (sysApp == null) {
            finish();
            return;
        }
    }

    private void bindViews() {
        iconView = (ImageView) findViewById(R.id.icon);
        titleView = (TextView) findViewById(R.id.app_detail_title);
        updateTimeView = (TextView) findViewById(R.id.detail_update_time);
        versionView = (TextView) findViewById(R.id.detail_soft_version);
        downloadTimeView = (TextView) findViewById(R.id.detail_download_time);
        contentView = (TextView) findViewById(R.id.app_detail_content);
        downloadButton = (Button) findViewById(R.id.detail_download);
        uninstallButton = (Button) findViewById(R.id.detail_uninstall);
        downloadButton.setOnClickListener(downloadClickListener);
        uninstallButton.setOnClickListener(uninstallClickListener);

        // Runs last so every view it fills has already been found.
        bindData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appinfo_detail);

        checkAppExists();
        bindViews();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AppStatus installInfo) {
        logger.info("onEvent...installInfo installInfo="+installInfo.getInstallStatus());

        // Status 4 is what UnInstallResultReceiver posts after a successful uninstall without
        // reinstall; the package check keeps events for other apps from closing this screen.
        if (installInfo.getInstallStatus() == 4
            &&sysApp.getPkgName().equals(installInfo.getPkgName())) {
            finish();
        }
    }

    private View.OnClickListener downloadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AppLauncher.launchAppByPackage(AppInfoDetailActivity.this, sysApp.getPkgName());
        }
    };

    private View.OnClickListener uninstallClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Without a package name there is nothing to uninstall, so the click is ignored.
            if (sysApp == null || sysApp.getPkgName()==null){
                return;
            }
            AppStatus installAppInfo = new AppStatus();
            installAppInfo.setName(sysApp.getAppName());
            installAppInfo.setPkgName(sysApp.getPkgName());
            installAppInfo.setInstallStatus(2);
            // An installed app that the store does not list has no download URL and no cached file.
            if (sysApp.getDownurl() != null) {
                installAppInfo.setFilePath(AppInstaller.getApkCachePath(sysApp.getDownurl()));
            }
            MyApplication.getInstance().uninstallApp(installAppInfo);
            // The screen closes without waiting for the result; the outcome travels as the
            // receiver's EventBus events.
            finish();
        }
    };

}
