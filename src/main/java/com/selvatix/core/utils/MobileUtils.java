/*
 * Static helpers over Android system services and the Build, Environment and File APIs. They pick
 * a storage root and report disk, memory, network, su-file, device, screen and package facts. App
 * launch, install and uninstall are handed to system activities through intents flagged
 * FLAG_ACTIVITY_NEW_TASK. Package lookups turn lookup failures into fallback values (false, -1,
 * null or an empty string) instead of throwing. Every method except the storage-size readers,
 * haveRoot and the Build readers needs a Context; gpuModel is the only state and is written from
 * outside.
 */
package com.selvatix.core.utils;

import java.io.File;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;

import com.selvatix.core.manager.domain.GameItem;

/**
 * 设备、存储、网络、应用包和屏幕信息；安装、卸载、启动交给系统处理。
 */
public class MobileUtils {

    /** GPU 信息（renderer@vendor），由 GpuManager 探测后写入 */
    public static String gpuModel;

    /**
     * Checked in order; the first path that exists ends the search with true.
     */
    private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sbin/su", "/vendor/bin/su", "/su/bin/su" };

    // ------------------ 存储 -----------------------------

    /**
     * 外部存储根目录；未挂载时退回应用数据目录（/data/data/<包名>）。
     */
    public static File getExternalMemoryFile(Context context) {
        // Only the read-write mounted state counts; read-only or removed storage falls back to the
        // app data directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory();
        }
        return new File(getApplicationDataPath(context));
    }

    public static String getExternalMemoryPath(Context context) {
        return getExternalMemoryFile(context).getAbsolutePath();
    }

    /** 应用私有数据目录，如 /data/data/<包名> */
    public static String getApplicationDataPath(Context context) {
        return context.getApplicationInfo().dataDir;
    }

    /** 路径所在分区的总大小（字节）；路径不存在时为 0 */
    public static long getTotalMemorySize(String path) {
        return new File(path).getTotalSpace();
    }

    /** 路径所在分区的可用大小（字节）；路径不存在时为 0 */
    public static long getAvailableMemorySize(String path) {
        // getUsableSpace counts only bytes this app may write, which can be less than the
        // partition's free space.
        return new File(path).getUsableSpace();
    }

    /** 内存大小：[0] 总内存，[1] 可用内存（字节） */
    public static long[] getTotalMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills mi in place; both values are in bytes.
        am.getMemoryInfo(mi);
        return new long[] { mi.totalMem, mi.availMem };
    }

    // ------------------ 网络 -----------------------------

    public static boolean isNetworkEnable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null active network means no connection at all; a network that exists but is still
        // connecting also gives false.
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Mobile data, Ethernet or any other connected type gives false here even when
        // isNetworkEnable is true.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getLocalMacAddress(Context context) {
        // The application context is used so the WifiManager is not bound to the caller's
        // activity; a null connection info gives null instead of an address.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info == null ? null : info.getMacAddress();
    }

    // ------------------ 设备 -----------------------------

    /** 只检查常见位置是否有 su 文件，不执行 */
    public static boolean haveRoot() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getCpuModel() {
        return Build.HARDWARE;
    }

    public static String getBuildFingerprint() {
        return Build.FINGERPRINT;
    }

    public static int getBuildSdk() {
        return Build.VERSION.SDK_INT;
    }

    // ------------------ 屏幕 -----------------------------

    public static int getWidthPixel(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getHeightPixel(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getDensityDPI(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    // ------------------ 应用包 -----------------------------

    public static int getAppVersionCode(Context context) {
        // Delegates to the general package lookup with this app's own package name.
        return getPackageVersionCode(context, context.getPackageName());
    }

    public static String getAppVersionName(Context context) {
        return getPackageVersionName(context, context.getPackageName());
    }

    /** 本应用 AndroidManifest 中 application 下的 meta-data 值；没有时为 null */
    public static String getAppMetaData(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // A missing meta-data bundle and a missing key both give null; non-string values come
            // back through toString, e.g. an integer 5 becomes "5".
            Object value = ai.metaData == null ? null : ai.metaData.get(key);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            // Flags 0 fetch only the basic package info; reaching the next line proves the package
            // exists.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** 已安装包的版本号；未安装为 -1 */
    public static int getPackageVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /** 已安装包的版本名；未安装为 null */
    public static String getPackageVersionName(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** 已安装包第一个签名的字符形式（与 InstallTask 的签名比较一致）；取不到为 "" */
    public static String getApplicationSignature(String packageName, Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            // Any failure, including a package with an empty signatures array, lands in the catch
            // and yields "".
            return pi.signatures[0].toCharsString();
        } catch (Exception e) {
            return "";
        }
    }

    // ------------------ 交给系统 -----------------------------

    /** 用启动 Intent 打开应用；没有启动界面时抛出异常，由调用者处理 */
    public static void startApp(Context context, String packageName) {
        // getLaunchIntentForPackage gives null for a package with no launcher activity or one that
        // is not installed; the next line then throws NullPointerException, which is left to the
        // caller.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // NEW_TASK lets a non-activity context, such as the application context, start the
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** 用系统安装界面安装已下载的文件 */
    public static void install(GameItem item, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(item.getSavePath())),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /** 用系统卸载界面卸载应用 */
    public static void uninstall(Context context, String packageName) {
        // The package: scheme names the app to remove, e.g. "package:com.x".
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
