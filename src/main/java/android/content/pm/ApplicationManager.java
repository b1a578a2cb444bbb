package android.content.pm;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Installs and uninstalls packages without asking the user, through the system's hidden
 * PackageManager calls that a system app may use before SDK 28. Each result goes to the
 * OnPackagedObserver with the system's code (1 is success).
 */
public class ApplicationManager {

    public static final int INSTALL_REPLACE_EXISTING = 2;

    private final PackageManager packageManager;
    private OnPackagedObserver onPackagedObserver;

    public ApplicationManager(Context context) {
        packageManager = context.getPackageManager();
    }

    public void setOnInstalledPackaged(OnPackagedObserver observer) {
        onPackagedObserver = observer;
    }

    /**
     * Throws when the system has no such call, so the caller can fall back to the installer screen.
     */
    public void installPackage(final String path) throws Exception {
        IPackageInstallObserver observer = new IPackageInstallObserver.Stub() {
            @Override
            public void packageInstalled(String packageName, int returnCode) {
                if (onPackagedObserver != null) {
                    onPackagedObserver.packageInstalled(packageName, path, returnCode);
                }
            }
        };
        Method method = packageManager.getClass().getMethod("installPackage", Uri.class,
                IPackageInstallObserver.class, int.class, String.class);
        method.invoke(packageManager, Uri.fromFile(new File(path)), observer, INSTALL_REPLACE_EXISTING, null);
    }

    public void uninstallPackage(String packageName) {
        packageManager.deletePackage(packageName, new IPackageDeleteObserver.Stub() {
            @Override
            public void packageDeleted(String name, int returnCode) {
                if (onPackagedObserver != null) {
                    onPackagedObserver.packageDeleted(name, returnCode);
                }
            }
        }, 0);
    }
}
