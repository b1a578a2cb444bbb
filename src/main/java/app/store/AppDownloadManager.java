/*
 * Downloads an app package over HTTP into a per-package folder on external storage. It reports
 * progress to listeners by posting DownloadInfo objects on EventBus, and passes a completed file
 * to MyApplication.installApp. startDownload registers the callbacks: onStart records the package
 * in downloadingInfos, downloadProgress posts a progress fraction, and onFailure or onFinish
 * remove the entry again. Before install, a finished file is checked against the MD5 embedded in
 * its name. A mismatch or an empty file resets the state and deletes the package folder.
 */
package app.store;

import android.os.Environment;
import android.text.TextUtils;

import callback.FileCallback;

import com.evrirel.stroe.MyApplication;
import com.evrirel.stroe.model.AppInfo;
import com.evrirel.stroe.model.AppStatus;
import com.evrirel.stroe.model.DownloadInfo;

import http.HttpClient;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.http.HttpHandler;

import org.greenrobot.eventbus.EventBus;

import request.HttpRequest;
import response.HttpResponse;
import response.Progress;

/**
 * 简要描述：下载管理类
 */
public class AppDownloadManager {

    /**
     * Created on first use by getInstance.
     */
    private static AppDownloadManager instance;

    /**
     * Maps package name to in-flight state. An entry exists from onStart until onFailure or
     * onFinish. Its presence is what the duplicate check in startDownload and the early return in
     * onFinish both test.
     */
    private Map<String, DownloadInfo> downloadingInfos = new HashMap<>();
    /**
     * Keyed by package name; its entry is removed together with downloadingInfos whenever a
     * download ends.
     */
    private Map<String, HttpHandler<File>> downloadHandlers = new HashMap<>();

    private AppLog logger = AppLog.getInstance();

    private String TAG = "DownLoadManage";

    private AppDownloadManager() {

    }

    /**
     * The file must exist and be non-empty. If its name carries a 32-character MD5, the computed
     * digest must equal it, otherwise the download is reset. Without an MD5 in the name no check
     * is made, and any non-empty file is sent to install with install status 2.
     */
    private void checkDownloadedFile(DownloadInfo downloadInfo) {
        File file = new File(downloadInfo.getFilePath());
        if (file.exists() && file.length() != 0) {
            String md5 = FileUtils.extractMd5FromName(downloadInfo.getFilePath());
            if (!TextUtils.isEmpty(md5)) {
                String newMd5 = FileUtils.computeMd5(file);
                logger.info("md5=" + md5 + ", newMd5=" + newMd5);
                if (!newMd5.equals(md5)) {
                    resetDownload(downloadInfo);
                    return;
                }
            }

            AppStatus appStatus = new AppStatus();
            appStatus.setName(downloadInfo.getName());
            appStatus.setPkgName(downloadInfo.getPkgName());
            appStatus.setInstallStatus(2);
            appStatus.setFilePath(downloadInfo.getFilePath());

            MyApplication.getInstance().installApp(appStatus);
        } else {
            logger.info("onEvent...downloadInfo file.length() == 0!");
            resetDownload(downloadInfo);
        }
    }

    /**
     * Creates the single instance on first call, under the class lock.
     */
    public static synchronized AppDownloadManager getInstance() {
        if (instance == null) {
            synchronized (AppDownloadManager.class) {
                if (instance == null) {
                    instance = new AppDownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Sets the info back to not downloaded: status 0, progress 0, install status -1. It then
     * deletes the whole package folder so the next startDownload starts from nothing. The changed
     * info is not posted here.
     */
    private void resetDownload(DownloadInfo downloadInfo) {
        downloadInfo.setDownloadStatus(0);
        downloadInfo.setProgress(0);
        downloadInfo.setInstallStatus(-1);
        FileUtils.deletePath(getInstance().getDownloadDir(downloadInfo.getPkgName()));
    }

    /**
     * Builds <external storage>/download/app/<pkgName>/ and creates it if missing; the mkdirs
     * result is only logged. The returned absolute path always ends with a separator, so callers
     * can append a file name directly.
     */
    public String getDownloadDir(String pkgName) {
        String filePath = Environment.getExternalStorageDirectory() + "/download/app/" + pkgName + File.separator;
        File file = new File(filePath);
        if (!file.exists()) {
            boolean result = file.mkdirs();
            logger.debug("download create:" + result);
        }

        return file.getAbsolutePath() + File.separator;
    }

    /**
     * Does nothing for a null appInfo, or for a package that onStart has already registered as
     * downloading.
     */
    public void startDownload(final AppInfo appInfo) {
        if (appInfo == null) {
            return;
        }

        if (downloadingInfos.containsKey(appInfo.getPkgname())) {
            logger.debug("appInfo has in downLoading!!!!");
            return;
        }

        String downloadUrl = appInfo.getDownurl();
        // The file name is everything after the last slash: a URL ending in /files/app_x.apk
        // yields app_x.apk, and a URL with no slash yields the whole string.
        final String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);

        //先删除旧文件
        String downloadDir = getDownloadDir(appInfo.getPkgname());
        final String filePath = downloadDir + fileName;
        // A partial file can only be verified through an MD5 in its name. Without one, the folder
        // is wiped and the download starts fresh; names that carry an MD5 keep the old file, so
        // the request can resume from it.
        String md5 = FileUtils.extractMd5FromName(filePath);
        if (TextUtils.isEmpty(md5)) {
            FileUtils.deletePath(downloadDir);
        }

        // getDownloadDir created the folder, but deletePath above may have just removed it, so it
        // is created again.
        File file = new File(downloadDir);
        if (!file.exists()) {
            boolean result = file.mkdirs();
            logger.debug("path create:" + result);
        }
        HttpClient.<File>get(downloadUrl)
                .tag(this)
                .retry(1)         //设置重试次数为1次
                .execute(new FileCallback(downloadDir, fileName) {  //文件下载时，可以指定下载的文件目录和文件名
                    @Override
                    public void onSuccess(HttpResponse<File> response) {
                        // 此处由于在onFinish中处理的
                    }

                    // A 416 reply means the requested resume range starts at or past the end of
                    // the file. The file is therefore treated as complete and verified right away.
                    // Any other failure posts a reset state (status 0, install status -1) for
                    // listeners.
                    @Override
                    public void onFailure(HttpResponse<File> response) {
                        super.onFailure(response);
                        //下载文件断点续传，打开链接失败：416
                        if (response.getCode() == 416) {
                            //并將状态修改为已下载,这里直接进行MD5校验
                            DownloadInfo downloadInfo = new DownloadInfo();
                            downloadInfo.setName(appInfo.getName());
                            downloadInfo.setFilePath(filePath);
                            downloadInfo.setPkgName(appInfo.getPkgname());
                            downloadInfo.setDownloadStatus(1);
                            downloadInfo.setVersioncode(appInfo.getVersioncode());
                            downloadInfo.setUrl(appInfo.getDownurl());
                            downloadInfo.setEssential(appInfo.getEssential());
                            downloadInfo.setProgress(1);
                            downloadInfo.setInstallStatus(2);
                            checkDownloadedFile(downloadInfo);
                        }else{
                            DownloadInfo downloadInfo = new DownloadInfo();
                            downloadInfo.setName(appInfo.getName());
                            downloadInfo.setFilePath(filePath);
                            downloadInfo.setPkgName(appInfo.getPkgname());
                            downloadInfo.setDownloadStatus(0);
                            downloadInfo.setVersioncode(appInfo.getVersioncode());
                            downloadInfo.setUrl(appInfo.getDownurl());
                            downloadInfo.setEssential(appInfo.getEssential());
                            downloadInfo.setProgress(0);
                            downloadInfo.setInstallStatus(-1);
                            EventBus.getDefault().post(downloadInfo);
                        }

                        // Removing the entry here makes the onFinish that follows return early, so
                        // a failed download is never verified twice.
                        downloadingInfos.remove(appInfo.getPkgname());
                        downloadHandlers.remove(appInfo.getPkgname());
                    }

                    // Registering at this point, not in startDownload, means a package counts as
                    // downloading only once its request has actually started. This first state is
                    // stored but not posted.
                    @Override
                    public void onStart(HttpRequest<File> request) {
                        super.onStart(request);
                        logger.info(TAG + " onStart...");
                        DownloadInfo downloadInfo = new DownloadInfo();
                        downloadInfo.setName(appInfo.getName());
                        downloadInfo.setFilePath(filePath);
                        downloadInfo.setPkgName(appInfo.getPkgname());
                        downloadInfo.setDownloadStatus(2);
                        downloadInfo.setVersioncode(appInfo.getVersioncode());
                        downloadInfo.setUrl(appInfo.getDownurl());
                        downloadInfo.setEssential(appInfo.getEssential());
                        downloadInfo.setProgress(0);
                        downloadingInfos.put(appInfo.getPkgname(), downloadInfo);
                    }

                    @Override
                    public void downloadProgress(Progress progress) {
                        super.downloadProgress(progress);
                        // A fresh DownloadInfo is posted on every tick; the one stored in
                        // downloadingInfos is left unchanged.
                        DownloadInfo downloadInfo = new DownloadInfo();
                        downloadInfo.setName(appInfo.getName());
                        downloadInfo.setFilePath(filePath);
                        downloadInfo.setPkgName(appInfo.getPkgname());
                        downloadInfo.setDownloadStatus(2);
                        downloadInfo.setVersioncode(appInfo.getVersioncode());
                        downloadInfo.setUrl(appInfo.getDownurl());
                        downloadInfo.setEssential(appInfo.getEssential());
                        // Progress is currentSize / totalSize as a float, so 3 MB of 12 MB gives
                        // 0.25. An unknown total (zero or less) gives 0 and avoids dividing by
                        // zero.
                        downloadInfo.setProgress(progress.totalSize > 0 ? 1.0f * progress.currentSize / progress.totalSize : 0);
                        EventBus.getDefault().post(downloadInfo);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // onFailure has already handled a failed download and removed it
                        if (!downloadingInfos.containsKey(appInfo.getPkgname())) {
                            return;
                        }
                        DownloadInfo downloadInfo = new DownloadInfo();
                        downloadInfo.setName(appInfo.getName());
                        downloadInfo.setFilePath(filePath);
                        downloadInfo.setPkgName(appInfo.getPkgname());
                        downloadInfo.setDownloadStatus(1);
                        downloadInfo.setVersioncode(appInfo.getVersioncode());
                        downloadInfo.setUrl(appInfo.getDownurl());
                        downloadInfo.setEssential(appInfo.getEssential());
                        downloadInfo.setProgress(1);
                        downloadInfo.setInstallStatus(2);
                        checkDownloadedFile(downloadInfo);

                        downloadingInfos.remove(appInfo.getPkgname());
                        downloadHandlers.remove(appInfo.getPkgname());
                    }
                });
    }
}
