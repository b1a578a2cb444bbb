/*
 * Downloads app packages over HTTP into the public Downloads folder. It posts DownloadInfo state
 * on EventBus and passes verified files to MyApplication.installApp. Each request is tagged with
 * its URL, and downloadUrls records that URL per package so cancelDownload can cancel the request
 * through HttpClient. Callbacks run in order: onStart adds the package to downloadingInfos,
 * downloadProgress posts byte counts and a fraction, and onFinish continues only if the entry is
 * still there. That lets onFailure and cancelDownload keep onFinish from installing. Files are
 * verified against the MD5 in their name; a mismatch or an empty file resets the state and deletes
 * the folder.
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

import org.greenrobot.eventbus.EventBus;

import request.HttpRequest;
import response.HttpResponse;
import response.Progress;

/**
 * 简要描述：下载管理类
 */
public class EventAppDownloader {

    private static EventAppDownloader instance;

    /**
     * Maps package name to in-flight state, present from onStart until failure, finish or
     * cancellation. isDownloading reads this map.
     */
    private Map<String, DownloadInfo> downloadingInfos = new HashMap<>();
    /**
     * Maps package name to the URL used as the request tag. cancelDownload needs it to find the
     * request to cancel.
     */
    private Map<String, String> downloadUrls = new HashMap<>();

    private final AppLog logger = AppLog.getInstance();

    private final String TAG = EventAppDownloader.class.getSimpleName();

    private EventAppDownloader() {

    }

    /**
     * A null or empty computed digest does not count as a mismatch, so such a file still goes on
     * to install. On success the finished info is posted before install starts. The install status
     * is copied from the info, which both callers set to 2.
     */
    private void checkDownloadedFile(DownloadInfo downloadInfo) {
        File file = new File(downloadInfo.getFilePath());
        if (file.exists() && file.length() != 0) {
            String md5 = FileUtils.extractMd5FromName(downloadInfo.getFilePath());
            if (!TextUtils.isEmpty(md5)) {
                String newMd5 = FileUtils.computeMd5(file);
                logger.info("md5=" + md5 + ", newMd5=" + newMd5);
                if (!TextUtils.isEmpty(newMd5) && !newMd5.equals(md5)) {
                    resetDownload(downloadInfo);
                    return;
                }
            }
            EventBus.getDefault().post(downloadInfo);

            AppStatus appStatus = new AppStatus();
            appStatus.setFilePath(downloadInfo.getFilePath());
            appStatus.setPkgName(downloadInfo.getPkgName());
            appStatus.setName(downloadInfo.getName());
            appStatus.setInstallStatus(downloadInfo.getInstallStatus());
            MyApplication.getInstance().installApp(appStatus);
        } else {
            logger.info("onEvent...downloadInfo file.length() == 0!");
            resetDownload(downloadInfo);
        }
    }

    /**
     * Creates the single instance on first call, under the class lock.
     */
    public static synchronized EventAppDownloader getInstance() {
        if (instance == null) {
            synchronized (EventAppDownloader.class) {
                if (instance == null) {
                    instance = new EventAppDownloader();
                }
            }
        }
        return instance;
    }

    /**
     * Posts the reset state so listeners see status 0 and progress 0, then deletes the package
     * folder. Finally it posts a new empty AppInfo as a further event.
     */
    private void resetDownload(DownloadInfo downloadInfo) {
        downloadInfo.setDownloadStatus(0);
        downloadInfo.setProgress(0);
        downloadInfo.setInstallStatus(-1);
        EventBus.getDefault().post(downloadInfo);

        FileUtils.deletePath(getDownloadDir(downloadInfo.getPkgName()));
        EventBus.getDefault().post(new AppInfo());
    }

    /**
     * Builds <public Downloads>/app/<pkgName>/ and creates it if missing; String.valueOf turns the
     * File into its path. The returned absolute path always ends with a separator.
     */
    public String getDownloadDir(String pkgName) {
        String path = String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        String filePath = path + "/app/" + pkgName + File.separator;
        File file = new File(filePath);
        if (!file.exists()) {
            boolean result = file.mkdirs();
            logger.debug("download create:" + result);
        }

        return file.getAbsolutePath() + File.separator;
    }

    /**
     * Returns true only between onStart and the end or cancellation of that package's download. A
     * request that has been issued but not yet started reports false.
     */
    public boolean isDownloading(String pkgName) {
        return downloadingInfos.containsKey(pkgName);
    }

    /**
     * Only drops the in-flight state; the request itself keeps running, and downloadUrls keeps its
     * entry.
     */
    public void removeDownloading(String pkgName) {
        downloadingInfos.remove(pkgName);
    }

    /**
     * Does nothing for a null appInfo, or for a package that onStart has already registered.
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
        // Takes the text after the last slash as the file name, so a URL ending in
        // /files/app_x.apk saves to app_x.apk.
        final String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);

        //先删除旧文件
        String downloadDir = getDownloadDir(appInfo.getPkgname());
        final String filePath = downloadDir + fileName;
        // Only a name that carries an MD5 lets a partial file be resumed and later verified.
        // Otherwise the folder is wiped so the download starts clean.
        String md5 = FileUtils.extractMd5FromName(filePath);
        if (TextUtils.isEmpty(md5)) {
            FileUtils.deletePath(downloadDir);
        }

        // The folder may have just been deleted above, so it is created again before the download
        // writes into it.
        File file = new File(downloadDir);
        if (!file.exists()) {
            boolean result = file.mkdirs();
            logger.debug("path create:" + result);
        }

        logger.error("download url=" + downloadUrl);
        HttpClient.getInstance();

        // Using the URL string as the tag links this request to the value stored in downloadUrls,
        // which cancelDownload passes to cancelTag.
        HttpClient.<File>get(downloadUrl)
                .tag(downloadUrl)
                .retry(1)         //设置重试次数为1次
                .execute(new FileCallback(downloadDir, fileName) {  //文件下载时，可以指定下载的文件目录和文件名
                    @Override
                    public void onSuccess(HttpResponse<File> response) {
                        logger.error("onSuccess 下载成功");
                        // 此处由于在onFinish中处理的
                    }

                    // A 416 reply means the resume range starts at or past the file's end, so the
                    // file is verified as complete. Any other failure posts a reset state. Both
                    // branches then clear the maps so that onFinish returns early.
                    @Override
                    public void onFailure(HttpResponse<File> response) {
                        super.onFailure(response);


                        logger.error("onError 下载失败"+response.getMessage());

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
                        } else {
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
                        downloadingInfos.remove(appInfo.getPkgname());
                        downloadUrls.remove(appInfo.getPkgname());
                    }

                    // The package is marked as downloading only when the request actually starts.
                    // This first state is stored but not posted.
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
                        DownloadInfo downloadInfo = new DownloadInfo();
                        downloadInfo.setName(appInfo.getName());
                        downloadInfo.setFilePath(filePath);
                        downloadInfo.setPkgName(appInfo.getPkgname());
                        downloadInfo.setDownloadStatus(2);
                        downloadInfo.setVersioncode(appInfo.getVersioncode());
                        downloadInfo.setUrl(appInfo.getDownurl());
                        downloadInfo.setEssential(appInfo.getEssential());
                        logger.error("downloadProgress progress.currentSize=" + progress.currentSize);
                        logger.error("downloadProgress progress.totalSize=" + progress.totalSize);
                        // Total and current byte counts are sent with each update, so listeners
                        // can show sizes as well as the fraction.
                        downloadInfo.setFileSize(progress.totalSize);
                        downloadInfo.setCurrentFileSize(progress.currentSize);
                        // For example, 5,242,880 of 20,971,520 bytes gives 0.25. A total of zero
                        // or less gives 0 and avoids dividing by zero.
                        downloadInfo.setProgress(progress.totalSize > 0 ? 1.0f * progress.currentSize / progress.totalSize : 0);
                        EventBus.getDefault().post(downloadInfo);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        logger.error("onFinish 下载结束");
                        // onFailure or cancelDownload has already handled a failed or cancelled download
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
                        downloadUrls.remove(appInfo.getPkgname());
                    }
                });

        // Recorded once the request has been issued; onFailure and onFinish remove it when the
        // download ends.
        downloadUrls.put(appInfo.getPkgname(), downloadUrl);
    }

    /**
     * Does nothing for a package without a recorded URL. Otherwise it cancels the tagged request
     * and drops the in-flight state, so the onFinish that follows returns before verify and
     * install.
     */
    public void cancelDownload(String pkgName) {
        if (downloadUrls.containsKey(pkgName)) {
            String url = downloadUrls.get(pkgName);
            HttpClient.getInstance().cancelTag(url);
            removeDownloading(pkgName);
        }
    }
}
