/*
 * Shows one store app passed in the intent and drives a single action button whose text doubles as
 * its state: download, update, re-download, stop, install or installing. onCreate opens a loading
 * dialog and finds the views; then initData builds the progress handler, its observer and the app
 * data before refreshUi dismisses the dialog and picks the buttons. Download progress flows from a
 * content observer on the download provider's URI, through updateProgress and a Handler message,
 * to the progress bar. The observer is registered in onResume and removed in onPause. The shared
 * downloadId ties these paths together, and EventBus events for install status and download
 * changes update the buttons.
 */
package com.evrirel.stroe.ui;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.asappstore.noauth2.store.R;
import com.evrirel.stroe.MyApplication;
import com.evrirel.stroe.model.AppInfo;
import com.evrirel.stroe.model.AppStatus;
import com.evrirel.stroe.model.DownloadInfo;

import app.store.AppInstaller;
import app.store.AppLauncher;
import app.store.AppLog;
import app.store.DownloadInfoStore;
import app.store.ImageLoaderHelper;
import app.store.InstalledAppScanner;
import app.store.PrefsUtil;
import app.store.SystemDownloadHelper;

import java.io.File;
import java.text.DecimalFormat;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

//单个App展示
@SuppressLint("NewApi")
public class AppDetailActivity extends BaseActivity {
    /**
     * The pattern keeps at most two decimals and drops trailing zeros, so 1.50 prints as 1.5 and
     * 2.00 as 2.
     */
    public static final DecimalFormat sizeFormat = new DecimalFormat("0.##");
    private TextView titleView, percentView, failView, updateTimeView, versionView, downloadTimeView,sizeView,minSystemView
            ,contentView;
    private ProgressObserver observer;
    private ProgressHandler handler;
    /**
     * -1 means no tracked download; any larger value makes shouldShowProgress true whatever the
     * queried status is. It is set by findDownloadId and startDownload, and reset to -1 on stop
     * and when this download ends.
     */
    private long downloadId = -1;
    private ProgressBar progressBar;
    private Button downloadButton,openButton,uninstallButton;
    private AppInfo appInfo;
    private ImageView iconView;
    private ProgressDialog progressDialog;
    private SystemDownloadHelper downloadProvider;//下载时候使用==系统下载接口

    private Context context;
    private AppLog logger = AppLog.getInstance();
    /**
     * Keeps the button text that bindAppInfo or the layout gave, unless a tracked download or an
     * installed package changes it.
     */
    private void refreshUi() {
        if (appInfo == null) {
            // The app extra was missing, so the screen has nothing to show and closes.
            progressDialog.dismiss();
            finish();
            return;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        bindAppInfo();

        findDownloadId();
        // A recorded download for this URL takes priority over the installed check, so the stop
        // label shows even for an installed app being updated.
        if (downloadId > -1){
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setText(R.string.stop);
            failView.setText(R.string.back_download);
            failView.setVisibility(View.GONE);// if resume download, set don't show it

            return;
        }
        if (InstalledAppScanner.isPackageInstalled(this, appInfo.getPkgname())){
            // An installed app flagged with a newer version keeps the download button, labelled
            // update, instead of the open and uninstall pair.
            if (appInfo.getIsNewVersion()==1){
                downloadButton.setVisibility(View.VISIBLE);
                downloadButton.setText(R.string.update);
            }else{
                showInstalledButtons();
            }
        }
    }

    /**
     * The cache path is derived from the download URL, so any existing file at that path for the
     * same URL counts as downloaded.
     */
    private boolean isDownloaded() {
        String apkPath = AppInstaller.getApkCachePath(appInfo.getDownurl());
        return new File(apkPath).exists();
    }

    private void startDownload(){
        File folder = new File(Environment.getExternalStorageDirectory(), "AIAppStore");
        if (!folder.exists() || !folder.isDirectory()) {
            folder.mkdirs();
        }

        if (!TextUtils.isEmpty(appInfo.getDownurl())) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(appInfo.getDownurl()));
            request.setDestinationInExternalPublicDir("AIAppStore", AppInstaller.getFileName(appInfo.getDownurl()));
            request.setVisibleInDownloadsUi(false); //不在系统下载页面中显示
            request.allowScanningByMediaScanner();
            request.setShowRunningNotification(false);//下载时不显示通知
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setMimeType("application/cn.trinea.download.file");
            // The id returned by enqueue is stored in preferences and in the DownloadInfoStore
            // record below; updateProgress runs at once so the bar is refreshed without waiting
            // for a provider change.
            downloadId=MyApplication.getInstance().getDownloadManager().enqueue(request);
            PrefsUtil.putLong(context,"downloadId",downloadId);
            updateProgress();
            // Stored with the URL so findDownloadId can find this download again when the screen
            // is reopened.
            DownloadInfo downloadInfo = new DownloadInfo(downloadId,appInfo.getDownurl());
            downloadInfo.setName(appInfo.getName());
            downloadInfo.setPkgName(appInfo.getPkgname());
            downloadInfo.setDownloadStatus(2);
            downloadInfo.setFilePath(AppInstaller.getApkCachePath(appInfo.getDownurl()));
            DownloadInfoStore.getInstance().add(downloadInfo);
        }

    }


    /**
     * The click listener dispatches on the button's current text, so this compares that text with
     * the string for a resource id; any failure counts as no match.
     */
    private boolean isButtonText(int titleId) {
        try {
            String title = getString(titleId);
            return title.equals(downloadButton.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }


    /**
     * Size and minimum system are cleared rather than filled, and the button becomes install when
     * the APK file already exists.
     */
    private void bindAppInfo() {

        titleView.setText(appInfo.getName());
        updateTimeView.setText(String.valueOf(appInfo.getLastTime()));
        versionView.setText(String.valueOf(appInfo.getVersionname()));
        downloadTimeView.setText(String.valueOf(appInfo.getDowntime()));
        sizeView.setText("");
        minSystemView.setText("");
        contentView.setText("　　" + appInfo.getDescription());
        if (isDownloaded()) {
            downloadButton.setText(R.string.install);
        }
        ImageLoaderHelper.getInstance().display(iconView,appInfo.getIconurl(),50);

    }

    /**
     * Uses 1024-based units: 1572864 gives 1.5M, 1536 gives 1.5K, 512 gives 512B, and zero or a
     * negative size gives 0M.
     */
    public static CharSequence formatSize(long size) {
        if (size <= 0) {
            return "0M";
        }

        if (size >= 1048576L) {
            return new StringBuilder(16).append(sizeFormat.format(size / (1048576d))).append("M");
        } else if (size >= 1024L) {
            return new StringBuilder(16).append(sizeFormat.format(size / 1024d)).append("K");
        } else {
            return new StringBuilder().append(size).append("B").toString();
        }
    }


    /**
     * Runs updateProgress on each change to the download provider's rows; the handler passed to
     * super decides which thread onChange runs on.
     */
    class ProgressObserver extends ContentObserver {
        public ProgressObserver() {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            updateProgress();
        }
    }

    /**
     * handler must exist before the observer, since the observer's constructor passes it to
     * ContentObserver; refreshUi comes last because it reads appInfo and the bound views.
     */
    private void initData(){
        context = getApplicationContext();
        handler = new ProgressHandler();
        downloadProvider = MyApplication.getInstance().getDownloader();
        // A missing extra leaves appInfo null, which refreshUi turns into finish().
        appInfo = getIntent().getParcelableExtra("com.moon.appstore.intent.param01");

        observer = new ProgressObserver();
        refreshUi();
    }

    /**
     * Matches stored downloads by URL, not by package, and takes the first match; with no match,
     * downloadId returns to -1.
     */
    private void findDownloadId() {
        for (DownloadInfo info:DownloadInfoStore.getInstance().getAll()){
            logger.info("getFilename() = " + info.getUrl());
            logger.info("mAppDetailInfo.getName(() = " + appInfo.getDownurl());
            if (info.getUrl().equals(appInfo.getDownurl())){
                downloadId = info.getDownloadid();
                return;
            }
        }
        downloadId = -1;
    }

    private void showLoadingDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.show();
    }

    private void bindViews() {
        iconView = (ImageView) findViewById(R.id.icon);
        titleView = (TextView) findViewById(R.id.app_detail_title);
        updateTimeView = (TextView) findViewById(R.id.detail_update_time);
        versionView = (TextView) findViewById(R.id.detail_soft_version);
        downloadTimeView = (TextView) findViewById(R.id.detail_download_time);
        sizeView = (TextView) findViewById(R.id.detail_soft_size);
        minSystemView = (TextView) findViewById(R.id.detail_min_system);
        contentView = (TextView) findViewById(R.id.app_detail_content);
        downloadButton = (Button) findViewById(R.id.detail_download);
        progressBar = (ProgressBar) findViewById(R.id.download_progress);
        percentView = (TextView) findViewById(R.id.app_detail_down_percent);
        failView = (TextView) findViewById(R.id.detail_download_fail);//失败提示
        openButton = (Button) findViewById(R.id.detail_open_app);//打开应用
        uninstallButton = (Button) findViewById(R.id.detail_uninstall_app);//卸载应用
        uninstallButton.setText(R.string.uninstall);

        downloadButton.setOnClickListener(downloadClickListener);
    }

    private void openApp(View v) {
        AppLauncher.launchAppByPackage(this, appInfo.getPkgname());
    }

    /**
     * Once an AppStatus event with status 4 arrives for this package, the uninstall button is
     * hidden and its label reset.
     */
    private void uninstallApp(View v){
        openButton.setVisibility(View.GONE);

        uninstallButton.setText(R.string.uninstalling);
        AppStatus installAppInfo = new AppStatus();
        installAppInfo.setName(appInfo.getName());
        installAppInfo.setPkgName(appInfo.getPkgname());
        installAppInfo.setInstallStatus(2);
        installAppInfo.setFilePath(AppInstaller.getApkCachePath(appInfo.getDownurl()));
        MyApplication.getInstance().uninstallApp(installAppInfo);
    }

    /**
     * Swaps the download controls for open and uninstall; their listeners are set here, not in
     * bindViews.
     */
    private void showInstalledButtons() {
        progressBar.setVisibility(View.GONE);
        percentView.setVisibility(View.GONE);
        openButton.setVisibility(View.VISIBLE);
        uninstallButton.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.GONE);
        openButton.setOnClickListener(v -> openApp(v));
        uninstallButton.setOnClickListener(v -> uninstallApp(v));
    }

    /**
     * queryProgress returns three ints that become arg1, arg2 and obj; the handler reads them as
     * bytes so far, total bytes and the DownloadManager status. Posting through the handler moves
     * view updates onto its thread.
     */
    public void updateProgress() {
        int[] bytesAndStatus = downloadProvider.queryProgress(downloadId);
        handler.sendMessage(handler.obtainMessage(0, bytesAndStatus[0], bytesAndStatus[1], bytesAndStatus[2]));
    }

    /**
     * Acts on the current button text: install starts an install of the cached APK; download,
     * re-download or update start a new download; stop cancels the tracked one. Other labels, such
     * as installing, do nothing.
     */
    private View.OnClickListener downloadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isButtonText(R.string.install)) {
                downloadButton.setText(R.string.installing);
                AppStatus installAppInfo = new AppStatus();
                installAppInfo.setName(appInfo.getName());
                installAppInfo.setPkgName(appInfo.getPkgname());
                installAppInfo.setInstallStatus(2);
                installAppInfo.setFilePath(AppInstaller.getApkCachePath(appInfo.getDownurl()));
                MyApplication.getInstance().installApp(installAppInfo);
            } else if (isButtonText(R.string.download) || isButtonText(R.string.re_download) || isButtonText(R.string.update)) {
                startDownload();
                failView.setVisibility(View.GONE);

                downloadButton.setText(R.string.stop);
            } else if (isButtonText(R.string.stop)) {
                // cancel the running download
                MyApplication.getInstance().getDownloadManager().remove(downloadId);
                // Removing the record keeps findDownloadId from finding the cancelled id on the
                // next visit.
                DownloadInfoStore.getInstance().removeById(downloadId);
                downloadId = -1;
                // With the id reset, the handler hides the bar unless the queried status still
                // reads paused, pending or running.
                updateProgress();

                if (appInfo.getIsNewVersion()==1){
                    downloadButton.setText(R.string.update);
                }else{
                    downloadButton.setText(R.string.download);
                }
            }
        }
    };

    /**
     * True for any tracked id; otherwise true only while DownloadManager reports paused, pending
     * or running.
     */
    public boolean shouldShowProgress(int status) {
        return downloadId > -1 || status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING;
    }

    /**
     * Created in initData on the main thread, so its messages run there and may touch views; only
     * what 0 is handled.
     */
    private class ProgressHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            if (what == 0) {
                int status = (Integer) msg.obj;
                if (shouldShowProgress(status)) {
                    progressBar.setVisibility(View.VISIBLE);
                    // Zeroing max and progress first clears the previous message's values before
                    // the branch below sets them.
                    progressBar.setMax(0);
                    progressBar.setProgress(0);
                    percentView.setVisibility(View.VISIBLE);

                    // A negative total cannot scale the bar, so it switches to indeterminate and
                    // the text shows 0M/0M.
                    if (msg.arg2 < 0) {
                        progressBar.setIndeterminate(true);
                        percentView.setText("0M" + "/" + "0M");
                    } else {
                        progressBar.setIndeterminate(false);
                        progressBar.setMax(msg.arg2);
                        progressBar.setProgress(msg.arg1);
                        // For example, 524288 of 1048576 bytes shows 512K/1M with the bar half
                        // full.
                        percentView.setText(formatSize(msg.arg1) + "/" + formatSize(msg.arg2));
                    }
                } else {
                    progressBar.setMax(0);
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.GONE);
                    percentView.setVisibility(View.GONE);
                }
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Paired with the registration in onResume, so no progress updates arrive while
            // paused; any exception is only printed.
            getContentResolver().unregisterContentObserver(observer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Registered with descendants so a change to any download row under the URI notifies;
            // updateProgress catches up on changes missed while paused.
            getContentResolver().registerContentObserver(SystemDownloadHelper.CONTENT_URI, true, observer);
            updateProgress();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog comes first so it covers loading, and bindViews must run before initData because
     * refreshUi uses the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_detail);

        showLoadingDialog();
        bindViews();
        initData();
    }

    /**
     * Acts only on events for this package: 1 shows open and uninstall, 0 or 3 offer a re-download
     * with the failure text, and 4, which UnInstallResultReceiver posts after an uninstall,
     * restores the download button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AppStatus installInfo) {
        logger.info("onEvent...installInfo installInfo="+installInfo.getInstallStatus());
        if (appInfo.getPkgname().equals(installInfo.getPkgName())) {

            progressBar.setVisibility(View.GONE);
            percentView.setVisibility(View.GONE);
            if (installInfo.getInstallStatus() == 1) {
                showInstalledButtons();
            }else if (installInfo.getInstallStatus() == 0 ||
                    installInfo.getInstallStatus() == 3) {
                downloadButton.setText(R.string.re_download);
                failView.setVisibility(View.VISIBLE);
            }
            else if (installInfo.getInstallStatus() == 4){
                openButton.setVisibility(View.GONE);
                uninstallButton.setVisibility(View.GONE);
                uninstallButton.setText(R.string.uninstall);
                downloadButton.setVisibility(View.VISIBLE);
                downloadButton.setText(R.string.download);
            }
        }
    }

    /**
     * Any DownloadInfo event refreshes progress, then the status of this screen's own download id
     * decides the label.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DownloadInfo downloadInfo) {
        updateProgress();

        if (downloadProvider.getStatus(downloadId) == DownloadManager.STATUS_SUCCESSFUL) {
            downloadButton.setText(R.string.installing);
        } else if (downloadProvider.getStatus(downloadId) == DownloadManager.STATUS_FAILED) {
            if (!downloadButton.getText().toString().equals(getString(R.string.install))){
                downloadButton.setText(R.string.re_download);
                failView.setVisibility(View.VISIBLE);
            }
        }
        // Cleared once this screen's own download has ended, so later progress queries no longer
        // use it; events of other downloads, or of a running one, keep it.
        int status = downloadProvider.getStatus(downloadId);
        if (downloadInfo.getDownloadid() == downloadId
                && (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED)) {
            downloadId = -1;
        }
    }
}
