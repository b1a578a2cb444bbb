/*
 * Runs the store's home screen: a grid of apps read from AppDatabase and a detail pane whose
 * buttons and progress row follow the selected app's state. refreshDetail derives that state from
 * the downloader, the APK cache and the installed packages. Install and download events from
 * EventBus, delivered on the main thread, switch the pane between the same show* layouts when they
 * concern selectedApp. Button clicks hand work to EventAppDownloader and MyApplication, and the
 * back key opens an exit dialog that either finishes the activity or cancels all recorded system
 * downloads and kills the process.
 */
package com.evrirel.stroe.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.asappstore.noauth2.store.R;
import com.evrirel.stroe.MyApplication;
import com.evrirel.stroe.model.AppInfo;
import com.evrirel.stroe.model.AppStatus;
import com.evrirel.stroe.model.DownloadInfo;

import app.store.AppDatabase;
import app.store.AppInstaller;
import app.store.AppLauncher;
import app.store.AppLog;
import app.store.DownloadInfoStore;
import app.store.EventAppDownloader;
import app.store.ImageLoaderHelper;
import app.store.InstalledAppScanner;
import app.store.PrefsUtil;
import app.store.StoreConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeActivity extends FragmentActivity implements View.OnClickListener {

    private AppLog logger = AppLog.getInstance();
    private RelativeLayout detailLayout;
    private RelativeLayout downloadLayout;
    private ImageView appIconView;
    private TextView nameText;
    private TextView sizeText;
    private TextView versionText;
    private TextView dateText;
    private TextView stateText;
    private TextView percentText;
    private GridView appGrid;
    private ProgressBar progressBar;
    private Button openButton;
    private Button downloadButton;
    private Button uninstallButton;
    private Button cancelButton;
    private Button helpButton;
    private List<AppInfo> appList;
    /**
     * The app shown in the pane; the event handlers and app buttons compare against or act on it.
     * It stays null when the list is empty.
     */
    private AppInfo selectedApp;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        bindViews();
        loadApps();
        // Events posted before this registration are not received; the direct state read in
        // loadApps' refreshDetail covers the first app instead.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    /**
     * Install status codes: 1 shows the installed layout, 0 and 4 show the download button, and 3
     * toasts an uninstall failure and restores the installed layout. Other codes are ignored. For
     * an app other than the selected one, only the toast happens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final AppStatus installInfo) {
        logger.info("onEvent...installInfo=" + installInfo.getInstallStatus());
        switch (installInfo.getInstallStatus()) {
            case 1:
                if (selectedApp != null && selectedApp.getPkgname().equals(installInfo.getPkgName())) {
                    showInstalled();
                }
                break;
            case 0:
                if (selectedApp != null && selectedApp.getPkgname().equals(installInfo.getPkgName())) {
                    showDownloadButton();
                }
                break;
            case 4:
                if (selectedApp != null && selectedApp.getPkgname().equals(installInfo.getPkgName())) {
                    showDownloadButton();
                }
                break;
            case 3:
                MyApplication.getInstance().showToast(installInfo.getName() + " " + getString(R.string.uninstall_fail));
                if (selectedApp != null && selectedApp.getPkgname().equals(installInfo.getPkgName())) {
                    showInstalled();
                }
                break;
        }
    }

    /**
     * Download status codes: 0 is failure, 2 is progress and 1 is completion. Progress is a
     * fraction scaled to the bar's maximum of 100, so 0.42 becomes 42, with byte counts formatted
     * by AppDetailActivity.formatSize.
     */
    @SuppressLint("SetTextI18n")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final DownloadInfo downloadInfo) {
        logger.info("onEvent...downloadInfo=" + downloadInfo.getDownloadStatus());
        switch (downloadInfo.getDownloadStatus()) {
            case 0:
                MyApplication.getInstance().showToast(downloadInfo.getName() + " " + getString(R.string.download_fail));
                if (selectedApp != null && selectedApp.getPkgname().equals(downloadInfo.getPkgName())) {
                    progressBar.setProgress(0);
                    percentText.setText("0M/0M");
                    showDownloadButton();
                }
                break;
            case 2:
                if (selectedApp != null && selectedApp.getPkgname().equals(downloadInfo.getPkgName())) {
                    showDownloading();
                    logger.info("progress=" + progressBar);
                    progressBar.setProgress((int) (downloadInfo.getProgress() * 100));
                    percentText.setText(AppDetailActivity.formatSize(downloadInfo.getCurrentFileSize()) + "/" + AppDetailActivity.formatSize(downloadInfo.getFileSize()));
                }
                break;
            case 1:
                if (selectedApp != null && selectedApp.getPkgname().equals(downloadInfo.getPkgName())) {
                    progressBar.setProgress(0);
                    percentText.setText("0M/0M");
                    showDownloadSuccess();
                }
                // Install is requested for every completed download, selected or not, using the
                // downloaded file path and install status 2.
                AppStatus appStatus = new AppStatus();
                appStatus.setName(downloadInfo.getName());
                appStatus.setPkgName(downloadInfo.getPkgName());
                appStatus.setInstallStatus(2);
                appStatus.setFilePath(downloadInfo.getFilePath());
                MyApplication.getInstance().installApp(appStatus);
                break;
        }
    }

    private boolean isDownloading() {
        return selectedApp != null && EventAppDownloader.getInstance().isDownloading(selectedApp.getPkgname());
    }

    /**
     * Builds the grid from each stored AppInfo except a fixed launcher package and the store's own
     * package, then selects the first entry so the pane isn't blank. An empty list returns early,
     * leaving selectedApp null and the pane unfilled.
     */
    private void loadApps() {
        PrefsUtil.getBoolean(this, "is_device_auth", false);
        appList = new ArrayList<>();
        List<AppInfo> allAppInfos = AppDatabase.getInstance().getAllAppInfos();
        List<AppInfo> shownApps = new ArrayList<>();
        for (AppInfo allAppInfo : allAppInfos) {
            if (allAppInfo.getPkgname().equals("com.digi.launcher2") || allAppInfo.getPkgname().equals(StoreConstants.storePackageName)) {
            } else {
                shownApps.add(allAppInfo);
            }
        }

        appList.addAll(shownApps);

        PageIndex.IndexAppAdapter adapter = new PageIndex.IndexAppAdapter(getApplicationContext(), appList);
        appGrid.setAdapter(adapter);
        // A click only moves focus into the detail pane. Selection, that is focus moving across
        // the grid, is what changes selectedApp and redraws the pane.
        appGrid.setOnItemClickListener(this::focusFirstButton);
        appGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                selectedApp = appList.get(position);
                refreshDetail();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        if (appList.isEmpty()) {
            return;
        }
        //选中第一个，刷新app详情
        appGrid.setSelection(0);
        appGrid.requestFocus();
        // selectedApp is set and the pane refreshed directly rather than left to the selection
        // listener.
        selectedApp = appList.get(0);
        refreshDetail();
    }

    private void bindViews() {
        detailLayout = findViewById(R.id.appDetailView);
        appIconView = findViewById(R.id.iv_appIcon);
        nameText = findViewById(R.id.tv_appName);
        sizeText = findViewById(R.id.tv_appSize);
        versionText = findViewById(R.id.tv_appVersion);
        dateText = findViewById(R.id.tv_releaseDate);
        appGrid = findViewById(R.id.appList);
        stateText = findViewById(R.id.tv_appState);
        downloadLayout = findViewById(R.id.downloadView);
        percentText = findViewById(R.id.tv_downloadPercent);
        progressBar = findViewById(R.id.download_progress);
        // Download progress events are scaled to this maximum of 100.
        progressBar.setMax(100);
        openButton = findViewById(R.id.btn_openApp);
        downloadButton = findViewById(R.id.btn_downloadApp);
        uninstallButton = findViewById(R.id.btn_uninstallApp);
        cancelButton = findViewById(R.id.btn_cancelDownload);
        helpButton = findViewById(R.id.btn_help);
        openButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        uninstallButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
    }

    /**
     * Focuses the first visible Button among the pane's direct children, in layout order. Buttons
     * nested inside child layouts are not examined, and nothing happens if none is visible.
     */
    private void focusFirstButton(AdapterView<?> adapterView, View view, int i, long l) {
        logger.info("appDetailView childSize=" + detailLayout.getChildCount());
        if (detailLayout.getChildCount() > 0) {
            for (int j = 0; j < detailLayout.getChildCount(); j++) {
                if (detailLayout.getChildAt(j) != null &&
                        detailLayout.getChildAt(j) instanceof Button &&
                        detailLayout.getChildAt(j).getVisibility() == View.VISIBLE) {
                    logger.info("child requestFocus");
                    detailLayout.getChildAt(j).requestFocus();
                    break;
                }
            }
        }
    }

    private DialogInterface.OnClickListener positiveListener = this::exitApp;

    /**
     * Marks the application ready and only finishes this activity; recorded downloads are not
     * cancelled.
     */
    private void exitApp(DialogInterface dialog, int which) {
        MyApplication.getInstance().setReady(true);
        finish();
    }

    private DialogInterface.OnClickListener neutralListener = this::cancelDownloadsAndExit;

    /**
     * Removes each download recorded in DownloadInfoStore from the system DownloadManager by its
     * id and clears the ready flag. It then ends the whole process with System.exit rather than
     * finishing the activity.
     */
    private void cancelDownloadsAndExit(DialogInterface dialog, int which) {
        List<DownloadInfo> downloadInfos = DownloadInfoStore.getInstance().getAll();
        for (DownloadInfo downloadInfo : downloadInfos) {
            long downloadId = downloadInfo.getDownloadid();
            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            downloadManager.remove(downloadId);
        }
        MyApplication.getInstance().setReady(false);
        System.exit(0);
    }

    @SuppressLint("SetTextI18n")
    private void refreshDetail() {
        if (selectedApp != null) {
            ImageLoaderHelper.getInstance().display(appIconView, selectedApp.getIconurl(), 50);
            nameText.setText(selectedApp.getName());

            if (TextUtils.isEmpty(selectedApp.getLastTime())) {
                dateText.setText(getString(R.string.update_time));
            } else {
                dateText.setText(getString(R.string.update_time) + selectedApp.getLastTime());
            }

            versionText.setText(getString(R.string.soft_version) + selectedApp.getVersionname());
            // Only the size label is shown; no size value is appended.
            sizeText.setText(getString(R.string.soft_size));

            if (isDownloading()) {
                showDownloading();
                return;
            }

            if (isDownloaded()) {
                showDownloadSuccess();
                return;
            }

            boolean isInstalled = InstalledAppScanner.isPackageInstalled(this, selectedApp.getPkgname());
            logger.info("app:" + selectedApp.getName() + "install=" + isInstalled);
            if (isInstalled) {
                if (selectedApp.getIsNewVersion() == 1) {
                    showUpdate();
                } else {
                    showInstalled();
                }
            } else {
                showDownloadButton();
            }
        }
    }

    /**
     * The download button is relabelled Install, but onClick tells install apart from a new
     * download through isDownloaded, not through the label.
     */
    private void showDownloadSuccess() {
        stateText.setVisibility(View.VISIBLE);
        stateText.setText(getString(R.string.download_success));
        //已经下载成功了，点击提示安装
        downloadButton.setText(R.string.install);
        openButton.setVisibility(View.INVISIBLE);
        uninstallButton.setVisibility(View.INVISIBLE);
        downloadButton.setVisibility(View.VISIBLE);
        downloadLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * The download button becomes Cancel and the progress row appears; onClick's isDownloading
     * branch performs the cancel.
     */
    private void showDownloading() {
        stateText.setVisibility(View.VISIBLE);
        stateText.setText(getString(R.string.downloading));
        downloadButton.setText(R.string.cancels);
        openButton.setVisibility(View.INVISIBLE);
        uninstallButton.setVisibility(View.INVISIBLE);
        downloadButton.setVisibility(View.VISIBLE);
        downloadLayout.setVisibility(View.VISIBLE);
    }

    private void showInstalled() {
        stateText.setVisibility(View.INVISIBLE);
        downloadLayout.setVisibility(View.INVISIBLE);
        openButton.setVisibility(View.VISIBLE);
        uninstallButton.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.INVISIBLE);
    }

    private void showDownloadButton() {
        stateText.setVisibility(View.INVISIBLE);
        downloadButton.setText(R.string.download);
        openButton.setVisibility(View.INVISIBLE);
        uninstallButton.setVisibility(View.INVISIBLE);
        downloadButton.setVisibility(View.VISIBLE);
        downloadLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Same buttons as showDownloadButton but labelled Update; a click still goes through
     * startDownload.
     */
    private void showUpdate() {
        stateText.setVisibility(View.INVISIBLE);
        downloadLayout.setVisibility(View.INVISIBLE);
        downloadButton.setText(R.string.update);
        downloadButton.setVisibility(View.VISIBLE);
        openButton.setVisibility(View.INVISIBLE);
        uninstallButton.setVisibility(View.INVISIBLE);
    }

    /**
     * A download counts as finished when the cache file derived from the download URL exists,
     * whether or not the app is installed.
     */
    private boolean isDownloaded() {
        if (this.selectedApp == null) {
            return false;
        }

        String savePath = AppInstaller.getApkCachePath(selectedApp.getDownurl());
        return new File(savePath).exists();
    }

    /**
     * The neutral option to cancel downloads is offered only when DownloadInfoStore holds at least
     * one record. The negative button's null listener just dismisses the dialog.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = null;
        List<DownloadInfo> downloadInfos = DownloadInfoStore.getInstance().getAll();
        int downLoadingCount = downloadInfos.size();
        if (downLoadingCount > 0) {
            builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.exit)
                    .setMessage(R.string.confirm_exit_down)
                    .setPositiveButton(R.string.exit_download, positiveListener)
                    .setNeutralButton(R.string.exit_close_download, neutralListener);
        } else {
            builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.exit)
                    .setMessage(R.string.confirm_exit)
                    .setPositiveButton(R.string.yes, positiveListener);
        }
        builder.setNegativeButton(R.string.no, null).show();
    }

    /**
     * Back never closes the screen directly; it always opens the exit dialog.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Cancels the selected app's download and restores the label the idle state would
            // show. The rest of the layout is not changed here.
            case R.id.btn_cancelDownload:
                if (selectedApp != null) {
                    EventAppDownloader.getInstance().cancelDownload(selectedApp.getPkgname());
                    if (selectedApp.getIsNewVersion() == 1) {
                        downloadButton.setText(R.string.update);
                    } else {
                        downloadButton.setText(R.string.download);
                    }
                }
                break;
            // One button does three jobs, chosen in the same order as refreshDetail: install a
            // cached APK, cancel a running download, or start a new one.
            case R.id.btn_downloadApp:
                if (selectedApp != null) {
                    if (isDownloaded()) {
                        AppStatus appStatus = new AppStatus();
                        appStatus.setName(selectedApp.getName());
                        appStatus.setPkgName(selectedApp.getPkgname());
                        appStatus.setInstallStatus(2);
                        appStatus.setFilePath(AppInstaller.getApkCachePath(selectedApp.getDownurl()));
                        MyApplication.getInstance().installApp(appStatus);
                    } else if (isDownloading()) {
                        logger.info("isDownLoading");
                        EventAppDownloader.getInstance().cancelDownload(selectedApp.getPkgname());
                    } else {
                        startDownload();
                    }
                }
                break;
            case R.id.btn_openApp:
                if (selectedApp != null) {
                    // Installation is checked again at click time, so a package removed since the
                    // pane was drawn is not launched.
                    boolean install = InstalledAppScanner.isPackageInstalled(this, selectedApp.getPkgname());
                    if (install) {
                        AppLauncher.launchAppByPackage(this, selectedApp.getPkgname());
                    }
                }
                break;
            case R.id.btn_uninstallApp:
                // Open is hidden at once, and a later install event for this package sets the
                // final layout; for example, status 3 restores it after a failed uninstall. The
                // request carries install status 2, the cached APK path and reInstall false.
                if (selectedApp != null) {
                    openButton.setVisibility(View.INVISIBLE);
                    AppStatus appStatus = new AppStatus();
                    appStatus.setName(selectedApp.getName());
                    appStatus.setPkgName(selectedApp.getPkgname());
                    appStatus.setInstallStatus(2);
                    appStatus.setFilePath(AppInstaller.getApkCachePath(selectedApp.getDownurl()));
                    appStatus.setReInstall(false);
                    MyApplication.getInstance().uninstallApp(appStatus);
                }
                break;
            case R.id.btn_help:
                Intent intent = new Intent();
                intent.setClass(this.getApplicationContext(), NoteTipsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
                break;
        }
    }

    /**
     * Ensures an AIAppStore directory exists on external storage, then starts a download only when
     * the app has a download URL. With an empty URL nothing starts and the pane keeps its current
     * state.
     */
    private void startDownload() {
        File file = new File(Environment.getExternalStorageDirectory(), "AIAppStore");
        if (!file.exists() || !file.isDirectory()) {
            file.mkdirs();
        }
        logger.info("DownUrl=" + selectedApp.getDownurl());
        if (!TextUtils.isEmpty(selectedApp.getDownurl())) {
            EventAppDownloader.getInstance().startDownload(selectedApp);
            showDownloading();
        }
    }

}
