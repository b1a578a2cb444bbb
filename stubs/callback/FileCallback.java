/* Stand-in for the app's HTTP client library's file callback (not served by any registry): streams the body into a file, resuming on 206. */
package callback;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import http.HttpClient;
import response.Progress;

import okhttp3.ResponseBody;

public abstract class FileCallback extends Callback<File> {
    private static final long PROGRESS_INTERVAL_MS = 100;

    private final File file;

    public FileCallback(String destFileDir, String destFileName) {
        file = new File(destFileDir, destFileName);
    }

    @Override
    public File getDestFile() {
        return file;
    }

    /** 206 (answer to our Range request) appends to the file, any other 2xx overwrites it. */
    @Override
    public File convert(okhttp3.Response response) throws Throwable {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        boolean append = response.code() == 206;
        ResponseBody body = response.body();
        long current = append ? file.length() : 0;
        long length = body.contentLength();
        long total = length < 0 ? -1 : current + length;
        Handler handler = HttpClient.getInstance().getMainHandler();
        long lastPost = 0;
        long lastPosted = -1;
        byte[] buffer = new byte[8192];
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file, append)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                current += n;
                long now = System.nanoTime() / 1000000L;
                if (now - lastPost >= PROGRESS_INTERVAL_MS) {
                    lastPost = now;
                    lastPosted = current;
                    postProgress(handler, current, total);
                }
            }
        }
        if (lastPosted != current || total < 0) {
            postProgress(handler, current, total < 0 ? current : total);
        }
        return file;
    }

    private void postProgress(Handler handler, long current, long total) {
        final Progress progress = new Progress(current, total);
        handler.post(() -> downloadProgress(progress));
    }
}
