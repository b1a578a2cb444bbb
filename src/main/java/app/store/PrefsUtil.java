/*
 * Reads and writes boolean and long values in one private SharedPreferences file named by
 * prefsName.
 */
package app.store;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {

	/**
	 * Changing this sends every later call to another preferences file.
	 */
	public static String prefsName = "TrineaAndroidCommon";

	public static boolean getBoolean(Context context, String name,
			boolean defaultVal) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		return prefs.getBoolean(name, defaultVal);
	}

	/**
	 * commit writes synchronously and returns whether the write reached storage.
	 */
	public static boolean putBoolean(Context context, String name, boolean value) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(name, value);
		return editor.commit();
	}

	public static boolean putLong(Context context, String name, long value) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(name, value);
		return editor.commit();
	}

}
