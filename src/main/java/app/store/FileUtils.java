/*
 * Static file helpers used by the downloaders: hex-encoding bytes, deleting folders recursively,
 * computing a file's MD5 and reading an expected MD5 out of a file name.
 */
package app.store;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class FileUtils {

    /**
     * Writes each byte as two lowercase hex digits, adding a leading 0 for values below 16, so
     * {0x0A, 0xFF} gives "0aff". Returns null for a null or empty array.
     */
    public static String toHex(byte[] b) {
        String hex = "";
        String byteHex = "";
        if (b == null || b.length <= 0) {
            return null;
        }
        for (int i = 0; i < b.length; i++) {
            byteHex = Integer.toHexString(b[i] & 0xFF);
            hex += (byteHex.length() < 2 ? 0 : "") + byteHex;
        }
        return hex;
    }

    public static void deletePath(String filePath) {
        deleteRecursively(new File(filePath));
    }

    /**
     * Deletes the files in a directory, recurses into its subdirectories, then deletes the
     * directory itself. A path that is a plain file and not a directory is left in place.
     */
    public static void deleteRecursively(File file) {
        if (file == null || !file.exists())
            return;
        if (file.isDirectory()) {
            for(File f: file.listFiles()) {
                if(f.isFile())
                    f.delete();
                else if(f.isDirectory())
                    deleteRecursively(f);
            }
            file.delete();
        }
    }

    /**
     * Feeds the file to an MD5 digest in 1 KB chunks and returns 32 lowercase hex characters.
     * Returns null when the path is not a regular file or when any exception occurs.
     */
    public static String computeMd5(File file) {
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
            return toHex(digest.digest()).toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Takes the text after the last underscore, cut at its first dot, and accepts it only if it is
     * exactly 32 characters, lowercased. app_ plus 32 characters plus .apk yields those 32
     * characters, while app.apk yields "". It returns an empty string, never null.
     */
    public static String extractMd5FromName(String downloadFileName) {
        if (downloadFileName.contains("_")) {
            String md5 = downloadFileName.substring(downloadFileName.lastIndexOf("_") + 1);
            if (md5.contains(".")) {
                md5 = md5.substring(0, md5.indexOf("."));
            }
            if (md5.length() == 32) {
                return md5.toLowerCase();
            }
        }
        return "";
    }
}
