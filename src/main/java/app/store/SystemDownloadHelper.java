/*
 * Reads the state of Android DownloadManager tasks by id. Each call opens its own cursor and
 * closes it in a finally block.
 */
package app.store;

import android.app.DownloadManager;
import android.database.Cursor;
import android.net.Uri;

/**
 * 封装DownloadManager
 */
public class SystemDownloadHelper {

    private DownloadManager downloadManager;
    public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

    public SystemDownloadHelper(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    /**
     * Returns the int value of one column for the task, or -1 when no row has that id.
     */
    private int queryIntColumn(long downloadId, String column) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(query);
            if ((cursor != null) && cursor.moveToFirst())
                return cursor.getInt(cursor.getColumnIndex(column));
            return -1;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /***
     * 查询下载任务的进度
     *
     * @param downloadId 下载任务id
     * @return {已下载字节数, 总字节数, 状态}
     */
    public int[] queryProgress(long downloadId) {
        int[] bytesAndStatus = new int[]{-1, -1, 0};
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                bytesAndStatus[0] = cursor.getInt(cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                bytesAndStatus[1] = cursor.getInt(cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                bytesAndStatus[2] = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bytesAndStatus;
    }

    /**
     * Returns a DownloadManager STATUS_ constant, or -1 when no task has that id.
     */
    public int getStatus(long downloadId) {
        return queryIntColumn(downloadId, DownloadManager.COLUMN_STATUS);
    }
}
