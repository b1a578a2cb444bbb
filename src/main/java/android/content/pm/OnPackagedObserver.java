package android.content.pm;

/**
 * Results of ApplicationManager's installs and uninstalls; a code of 1 is success.
 */
public interface OnPackagedObserver {

    void packageInstalled(String packageName, String path, int returnCode);

    void packageDeleted(String packageName, int returnCode);
}
