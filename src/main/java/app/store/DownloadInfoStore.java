/*
 * Keeps DownloadInfo entries in memory in one shared list, where they are added, found and removed
 * by download id.
 */
package app.store;

import com.evrirel.stroe.model.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 简要描述：下载信息Store
 */
public class DownloadInfoStore {
    private List<DownloadInfo> downloadInfos;

    private DownloadInfoStore() {
        downloadInfos = new ArrayList<>();
    }

    /**
     * The holder class is initialised only on the first getInstance call. Class initialisation
     * runs once, so every caller gets the same instance.
     */
    private static class InstanceHolder {
        private static final DownloadInfoStore INSTANCE = new DownloadInfoStore();
    }

    public static DownloadInfoStore getInstance() {
        return DownloadInfoStore.InstanceHolder.INSTANCE;
    }

    /**
     * Null arguments are ignored, so the list never contains null.
     */
    public void add(DownloadInfo downloadInfo) {
        if (downloadInfo != null) {
            downloadInfos.add(downloadInfo);
        }
    }

    /**
     * Returns the live list, not a copy; changes made through it show up in the store.
     */
    public List<DownloadInfo> getAll() {
        return downloadInfos;
    }

    /**
     * Scans the list in order and returns the first entry with the id, or null when no entry has
     * it.
     */
    public DownloadInfo findById(long id) {
        int size = downloadInfos.size();
        for (int i = 0; i < size; i++) {
            DownloadInfo downloadInfo = downloadInfos.get(i);
            if (id == downloadInfo.getDownloadid()) {
                return downloadInfo;
            }
        }
        return null;
    }

    /**
     * Removes only the first entry with the id. The break ends the loop right after the removal,
     * before later indexes shift.
     */
    public void removeById(long id) {
        int size = downloadInfos.size();
        for (int i = 0; i < size; i++) {
            DownloadInfo downloadInfo = downloadInfos.get(i);
            if (id == downloadInfo.getDownloadid()) {
                downloadInfos.remove(i);
                break;
            }
        }
    }

    public void remove(DownloadInfo downloadInfo) {
        if (downloadInfo != null) {
            removeById(downloadInfo.getDownloadid());
        }
    }
}
