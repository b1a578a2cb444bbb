/*
 * Unpacks a zip's .apk entries into a folder named after the zip, copies its Android/obb entries
 * into the shared obb directory, then streams each file of that folder into one PackageInstaller
 * session and commits it. installFromZip drives this path, and the helpers make the folders,
 * filter entry names, and open, fill and commit the session. The result arrives by broadcast to
 * InstallResultReceiver.
 */
package app.store;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Environment;

import com.evrirel.stroe.service.InstallResultReceiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.zeroturnaround.zip.NameMapper;
import org.zeroturnaround.zip.ZipException;
import org.zeroturnaround.zip.ZipUtil;

public class ApkInstaller {

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void writeApk(String apkPath, PackageInstaller.Session session) throws IOException {
		String fileName = getFileName(apkPath);
		File file = new File(apkPath);
		try (OutputStream out = session.openWrite(fileName, 0, file.length())) {
			try (InputStream in = new BufferedInputStream(new FileInputStream(apkPath))) {
				byte[] buffer = new byte[16384];
				int count;
				while ((count = in.read(buffer)) >= 0) {
					out.write(buffer, 0, count);
				}
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void commitSession(Context context, PackageInstaller.Session session, Class<InstallResultReceiver> target, String packageName, String path) {
		final Intent intent = new Intent(context, target);
		intent.putExtra("installPkgName", packageName);
		intent.putExtra("installPath", path);

		// The request code comes from the file's path, so each pending install keeps its own
		// PendingIntent and extras.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, path.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		session.commit(pendingIntent.getIntentSender());
	}

	/**
	 * True only when f ends up as an existing directory; false for null, a failed mkdirs, or a
	 * plain file in the way.
	 */
	private static Boolean ensureDir(File f) {
		if (f == null) {
			return false;
		}
		if (!f.exists()) {
			return f.mkdirs();
		} else {
			if (f.isDirectory()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For example, /sdcard/dl/game.zip gives /sdcard/dl/game; null if that folder can't be made.
	 */
	private static String buildBaseDirPath(File f) {
		String baseDir = f.getParent() + File.separator;
		String baseFilename = getBaseName(f.getPath());
		baseDir += baseFilename;
		if (ensureDir(new File(baseDir))) {
			return baseDir;
		}
		return null;
	}

	private static String getFileName(String src) {
		if (isBlank(src)) {
			return "";
		} else {
			int index = src.lastIndexOf(File.separator);
			if (index == -1) {
				return src;
			} else {
				return src.substring(index + 1);
			}
		}
	}

	private static String getBaseName(String src) {
		if (isBlank(src)) {
			return "";
		} else {
			int lastIndex = src.lastIndexOf(".");
			int lastSepIndex = src.lastIndexOf(File.separator);

			if (lastSepIndex == -1) {
				if (lastIndex == -1) {
					return src;
				} else {
					return src.substring(0, lastIndex);
				}
			}
			// A dot before the last separator belongs to a folder, so /a.b/file gives file, while
			// /a/game.zip gives game.
			if (lastIndex == -1 || lastSepIndex > lastIndex) {
				return src.substring(lastSepIndex + 1);
			} else {
				return src.substring(lastSepIndex + 1, lastIndex);
			}
		}
	}

	/**
	 * Without mounted external storage, uses Android/obb beside the data directory; a failed
	 * mkdirs is ignored.
	 */
	private static String getObbDir() {
		String obbDir;
		if (isExternalStorageMounted()) {
			obbDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "Android" + File.separator + "obb";
		} else {
			obbDir = Environment.getDataDirectory().getParentFile().toString() + File.separator + "Android" + File.separator + "obb";
		}
		ensureDir(new File(obbDir));
		return obbDir;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static PackageInstaller.Session openInstallSession(Context context) throws IOException {
		PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();

		PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
		int sessionId = packageInstaller.createSession(params);
		return packageInstaller.openSession(sessionId);
	}

	public static void installFromZip(Context context, String packageName, String path) throws IOException {
		File f = new File(path);
		String baseDir = buildBaseDirPath(f);
		if (baseDir == null || baseDir.isEmpty()) {
			return;
		}
		final File baseFile = new File(baseDir);

		try {
			// Only .apk entries that keepInside confirms stay within baseFile are extracted; a
			// null name makes ZipUtil skip the entry.
			ZipUtil.unpack(f, baseFile, new NameMapper() {
				@Override
				public String map(String name) {
					if (name.endsWith(".apk")) {
						return keepInside(baseFile, name);
					} else {
						return null;
					}
				}
			});
		} catch (ZipException e) {
			e.printStackTrace();
			return;
		}

		// The folder is listed after unpacking, so every file already in it goes into the session
		// too.
		File[] files = baseFile.listFiles();

		// Obb files are placed before the session opens; if that unpack fails, the install stops
		// without an error.
		if (!unzipObb(f, new File(getObbDir()))) {
			return;
		}
		PackageInstaller.Session session = openInstallSession(context);
		try {
			for (File file : files) {
				writeApk(file.getPath(), session);
			}
			commitSession(context, session, InstallResultReceiver.class, packageName, path);
		} catch (IOException e) {
			session.abandon();
			throw e;
		} finally {
			session.close();
		}
	}

	private static Boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static Boolean isBlank(String src) {
		if (src == null) {
			return true;
		} else {
			int length = src.length();
			char[] chars = src.toCharArray();
			for (int i = 0; i < length; i++) {
				if (!Character.isWhitespace(chars[i])) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Returns name only if it canonically resolves to dir or below it, so ../x.apk gives null; the
	 * added separator keeps /data/app2 from passing as inside /data/app.
	 */
	private static String keepInside(File dir, String name) {
		if (name == null) {
			return null;
		}
		try {
			String base = dir.getCanonicalPath();
			String target = new File(dir, name).getCanonicalPath();
			if (target.equals(base) || target.startsWith(base + File.separator)) {
				return name;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Android/obb/pkg/main.obb lands at destDir/pkg/main.obb, and other entries are skipped.
	 * Returns false only if the unpack throws.
	 */
	private static Boolean unzipObb(File fileZip, File destDir) {
		try {
			final String androidObb = "Android/obb";
			ZipUtil.unpack(fileZip, destDir, new NameMapper() {
				public String map(String name) {
					if (name.startsWith(androidObb)) {
						return keepInside(destDir, name.substring(androidObb.length()));
					} else {
						return null;
					}
				}
			});
		} catch (ZipException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
