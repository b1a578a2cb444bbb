/*
 * Reads one entry of the application's manifest meta-data and returns it as text.
 */
package app.store;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ChannelReader {

    /**
     * Reads a value from the application's meta-data in the manifest; "" when it is absent.
     */
    public static String readValue(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // A missing bundle or key gives ""; a value of any other type, such as a number, is
            // turned into text with String.valueOf.
            if (metaData != null && metaData.get(key) != null) {
                return String.valueOf(metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Only a missing own package is caught here; it is logged and "" is returned.
            e.printStackTrace();
        }
        return "";
    }
}
