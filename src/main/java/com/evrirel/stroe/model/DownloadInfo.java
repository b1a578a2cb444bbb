/*
 * Tracks one download: the package it belongs to, its download and install states, file path and
 * sizes, download id, URL and progress. Only accessors are shown, and no field is ever computed
 * from another.
 */
package com.evrirel.stroe.model;

public class DownloadInfo {
    /**
     * 包名
     */
    private String pkgName;
    /**
     * 应用名称
     */
    private String name;
    /**
     * 版本号
     */
    private int versioncode;
    /**
     * 下载状态
     */
    private int downloadStatus = -1;
    /**
     * 安装状态
     */
    private int installStatus = -1;
    /**
     * An int with no default, so it is 0 until set.
     */
    private int essential;
    /**
     * 文件路径
     */
    private String filePath;
    /**
     * 文件大小
     */
    private long fileSize;
    /**
     * 已下载文件大小
     */
    private long currentFileSize;
    /**
     * 下载ID
     */
    private long downloadid;
    /**
     * 下载进度
     */
    private float progress = 0.0f;
    /**
     * 下载链接
     */
    private String url;

    /**
     * Leaves downloadStatus and installStatus at -1 and progress at 0, whereas AppInfo's progress
     * starts at -1.
     */
    public DownloadInfo() {
    }

    /**
     * Sets only the id and URL; package name, name, path and sizes stay null or 0 until their
     * setters run. downloadid is a long, the same type DownloadManager.enqueue returns.
     */
    public DownloadInfo(long downloadid, String url) {
        this.downloadid = downloadid;
        this.url = url;
    }

    public long getCurrentFileSize() {
        return currentFileSize;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public long getDownloadid() {
        return downloadid;
    }

    public int getEssential() {
        return essential;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getInstallStatus() {
        return installStatus;
    }

    public String getName() {
        return name;
    }

    public String getPkgName() {
        return pkgName;
    }

    public float getProgress() {
        return progress;
    }

    public String getUrl() {
        return url;
    }

    public int getVersioncode() {
        return versioncode;
    }

    public void setCurrentFileSize(long currentFileSize) {
        this.currentFileSize = currentFileSize;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setDownloadid(long downloadid) {
        this.downloadid = downloadid;
    }

    public void setEssential(int essential) {
        this.essential = essential;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Both sizes are long, so values above Integer.MAX_VALUE (2147483647) fit without overflow.
     */
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setInstallStatus(int installStatus) {
        this.installStatus = installStatus;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    /**
     * Stored as given and never recomputed from currentFileSize and fileSize, so a caller that
     * updates the sizes should update this too.
     */
    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersioncode(int versioncode) {
        this.versioncode = versioncode;
    }
}
