/*
 * Keeps process-wide app and device identity in static fields: channel, package name, version,
 * launcher package, MAC addresses and CPU serial. Most getters fill their field lazily from the
 * package manager, sysfs or /proc files, or the Wi-Fi service, then return the cached value. An
 * empty string means the value is not yet known, so a failed lookup is retried on the next call.
 * init must run first, because the lookups read the static context it stores. getDeviceId combines
 * the Wi-Fi and Ethernet MACs into one identifier.
 */
package app.store;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class AppContext {

    /**
     * Set only by init. queryHomePackage, getPackageName2, the version getters and the Wi-Fi
     * fallback call methods on it, so they throw NullPointerException if run before init.
     */
    public static Context context;

    static {
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    }

    public static String packageName = "";
    public static String launcherPackage = "";
    public static String versionCode = "";
    public static String versionName = "";
    public static String ethernetMac = "";
    public static String wlanMac = "";
    public static String cpuSerial = "";
    /**
     * Starts non-empty, so getChannel returns this default without consulting ChannelReader unless
     * the field is cleared first.
     */
    public static String channel = "9";
    /**
     * Set in init and read by TabFactory.createTabs to decide whether the classify tab is shown.
     */
    public static boolean isSpecialStore = false;


    public static String getChannel() {

        if (TextUtils.isEmpty(channel)) {
            channel = ChannelReader.readValue(context, "channel");
        }
        return channel;
    }

    /**
     * Unlike the other getters, this one queries on every call and overwrites the cached field.
     * When no single default home app resolves, it falls back to a fixed package name.
     */
    public static String getLauncherPackage() {

        launcherPackage = queryHomePackage();
        if (TextUtils.isEmpty(launcherPackage)) {
            launcherPackage = "com.digi.launcher2";
        }
        return launcherPackage;
    }

    /**
     * 查询当前桌面的包名
     *
     * @return
     */
    private static String queryHomePackage() {
        // Resolving ACTION_MAIN with CATEGORY_HOME and no flags yields the activity that the home
        // key would open.
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        PackageManager pm = context.getPackageManager();
        final ResolveInfo res = pm.resolveActivity(intent, 0 /*no flags*/);
        if (res.activityInfo == null) {
            return "";
        }
        // Returning empty here is what makes getLauncherPackage use its fixed fallback.
        if (res.activityInfo.packageName.equals("android")) {
            // 有多个桌面程序存在，且未指定默认项；
            return "";
        } else {
            // 否则返回程序包名
            return res.activityInfo.packageName;
        }
    }

    /**
     * 获取网卡MAC地址
     *
     * @return
     */
    public static String getEthernetMac() {
        // Returns the first line of the eth0 sysfs address file, such as 00:11:22:33:44:55, and
        // caches it after the first read. If the file is absent, the current value (initially
        // empty) is returned.
        if (!TextUtils.isEmpty(ethernetMac))
            return ethernetMac;

        //获取mac
        File file2 = new File("/sys/class/net/eth0/address");
        if (file2.exists()) {
            try {
                FileReader localFileReader2 = new FileReader(file2);
                BufferedReader readerb = new BufferedReader(localFileReader2);
                ethernetMac = readerb.readLine();
                readerb.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ethernetMac;
    }

    /**
     * 获取当前程序的包名
     *
     * @return 程序包名
     */
    public static String getPackageName2() {
        // Holds the same value that initPackageName stores, so after init this returns the cached
        // string without touching the context.
        if (!TextUtils.isEmpty(packageName))
            return packageName;

        packageName = context.getApplicationContext()
                .getPackageName();
        return packageName;
    }

    /**
     * 获取cpu序列号
     *
     * @return
     */
    public static String getCpuSerial() {
        if (!TextUtils.isEmpty(cpuSerial))
            return cpuSerial;

        // Scans /proc/cpuinfo for the first line containing Serial and keeps the text after its
        // first colon, trimmed; for example "Serial : 00000000abcd1234" gives "00000000abcd1234".
        File file3 = new File("/proc/cpuinfo");

        if (file3.exists()) {
            try (BufferedReader readerc = new BufferedReader(new FileReader(file3))) {
                String str = "";
                do {
                    str = readerc.readLine();
                } while (str != null && !str.contains("Serial"));
                // At end of file str is null, so the serial becomes empty and the next call scans
                // the file again.
                if (!TextUtils.isEmpty(str) && str.contains("Serial"))
                    cpuSerial = str.substring(str.indexOf(":") + 1).trim();
                else
                    cpuSerial = "";
                readerc.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The cached value keeps its original case; only the returned string is lowercased.
        return cpuSerial.toLowerCase();
    }

    /**
     * 获取设备ID
     */
    public static String getDeviceId() {
        // Joins the Wi-Fi MAC, the literal II and the Ethernet MAC, then removes every colon:
        // aa:bb:cc:00:11:22 and 00:11:22:33:44:55 give aabbcc001122II001122334455.
        return (getMacAddress2() + "II" + getEthernetMac()).replaceAll(":",
                "");
    }

    /**
     * 获取versionCode号
     *
     * @return
     */
    public static String getVersionCode() {
        // "0" counts as unknown here, because a failed lookup below leaves that value, so the next
        // call retries.
        if (!TextUtils.isEmpty(versionCode)
                && !versionCode.equals("0"))
            return versionCode;
        PackageManager mPackageManager = context.getPackageManager();
        // 获取packagemanager的实例
        versionCode = "0";
        try {
            PackageInfo packInfo = mPackageManager.getPackageInfo(
                    context.getPackageName(), 0);
            // The int version code becomes its decimal string, so 42 becomes "42".
            versionCode = packInfo.versionCode + "";
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 获取versionName
     *
     * @return
     */
    public static String getVersionName() {
        if (!TextUtils.isEmpty(versionName))
            return versionName;
        PackageManager mPackageManager = context.getPackageManager();
        // 获取packagemanager的实例
        versionName = "";
        try {
            PackageInfo packInfo = mPackageManager.getPackageInfo(
                    context.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 获取MAC地址，先判断wlan，再判断wifi
     *
     * @return
     */
    public static String getMacAddress2() {
        if (!TextUtils.isEmpty(wlanMac)) {
            return wlanMac;
        }

        // Tries the wlan0 sysfs file first; getWlanMac also writes the raw line into wlanMac
        // itself.
        if (TextUtils.isEmpty(wlanMac))
            wlanMac = getWlanMac();
        // Falls back to the MAC reported by WifiManager's current connection info when the file is
        // missing or empty.
        if (TextUtils.isEmpty(wlanMac)) {
            WifiManager mwfManager = (WifiManager) (context
                    .getSystemService(Context.WIFI_SERVICE));
            WifiInfo mWifiInfo = mwfManager.getConnectionInfo();
            wlanMac = mWifiInfo.getMacAddress();
        }

        return wlanMac;
    }

    /**
     * Has no cache check: it rereads the wlan0 address file on every call, stores the raw line in
     * wlanMac and returns it lowercased. Without the file, it returns the current wlanMac
     * lowercased.
     */
    public static String getWlanMac() {
        //获取mac
        File file2 = new File("/sys/class/net/wlan0/address");
        if (file2.exists()) {
            try {
                FileReader localFileReader2 = new FileReader(file2);
                BufferedReader readerb = new BufferedReader(localFileReader2);
                wlanMac = readerb.readLine();
                readerb.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return wlanMac.toLowerCase();
    }

    /**
     * The context is stored before any lookup runs. initPackageName replaces the default
     * StoreConstants.storePackageName that InstalledAppScanner compares against to skip this app.
     * The last of the four comparisons below pairs two identical literals, so isSpecialStore is
     * set to true.
     */
    public static void init(Context context) {
        AppContext.context = context;
        getChannel();
        AppInstaller.getLauncherPackages();
        initPackageName();
        getLauncherPackage();

        // 按构建时的商店包名判断是否为特殊商店
        isSpecialStore = (TextUtils.equals("com.bladestick.store", "com.asappstore.noauth2.store")
                || TextUtils.equals("com.blackbox.store", "com.asappstore.noauth2.store")
                || TextUtils.equals("com.mibo.x.store", "com.asappstore.noauth2.store")
                || TextUtils.equals("com.asappstore.noauth2.store", "com.asappstore.noauth2.store"));
    }

    /**
     * Writes the application's package name to both the local cache and
     * StoreConstants.storePackageName, replacing that field's built-in default.
     */
    public static void initPackageName() {
        StoreConstants.storePackageName = packageName = context.getApplicationContext().getPackageName();
    }

}
