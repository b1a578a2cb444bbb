/*
 * Starts screens of this app and other installed apps. The three launchActivity methods append the
 * calling activity to the static activities list and then start the target class; nothing here
 * removes entries. launchAppByPackage starts an app through its launcher intent. When no launcher
 * intent exists, it shows a toast and logs the package name.
 */
package app.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.widget.Toast;

import com.asappstore.noauth2.store.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * APP跳转管理
 *
 */
public class AppLauncher {

    private static AppLog logger = AppLog.getInstance();
    /**
     * Callers in launch order, shared by all three launchActivity methods.
     */
    public static List<Activity> activities = new ArrayList<Activity>();

    /**
     * 根据Class进行APP跳转
     *
     * @param activity
     * @param cls
     */
    public static void launchActivity(Activity activity, Class<?> cls) {
        Intent intent = new Intent();
        // Only this variant sets FLAG_ACTIVITY_NEW_TASK; the two extras variants start the target
        // in the caller's task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(activity, cls);

        activities.add(activity);
        activity.startActivity(intent);
    }

    /**
     * 根据Class进行APP跳转
     *
     * @param activity
     * @param cls
     */
    public static void launchActivityWithParcelable(Activity activity,
                                                    Class<?> cls, String extraName, Parcelable parcelable) {
        activities.add(activity);
        Intent intent = new Intent();
        intent.setClass(activity, cls);
        intent.putExtra(extraName, parcelable);
        activity.startActivity(intent);
    }

    public static void launchActivityWithSerializable(Activity activity,
                                                      Class<?> cls, String extraName, Serializable serializable) {
        activities.add(activity);
        Intent intent = new Intent();
        intent.setClass(activity, cls);
        intent.putExtra(extraName, serializable);
        activity.startActivity(intent);
    }

    /**
     * 根据包名启动APP
     *
     * @param pkgName
     */
    public static void launchAppByPackage(Context mContext, String pkgName) {

        PackageManager mPackageManager = mContext.getPackageManager();
        // Null when the package is not installed or declares no launcher activity.
        Intent mIntent = mPackageManager.getLaunchIntentForPackage(pkgName);

        if (mIntent != null) {
            // NEW_TASK is needed when mContext is not an activity. RESET_TASK_IF_NEEDED brings
            // forward an existing task of that app, reset to its entry point when needed.
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            logger.info("start application package ["
                    + pkgName + "]");
            mContext.startActivity(mIntent);
        } else {
            Toast.makeText(mContext, R.string.app_not_found, Toast.LENGTH_LONG).show();
            logger.error("***************************************");
            logger.error("****   not found start application package ["
                    + pkgName + "]");
            logger.error("****   please check ");
            logger.error("***************************************");

        }
    }

}
