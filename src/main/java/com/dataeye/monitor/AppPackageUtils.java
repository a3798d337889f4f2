/*
 * Builds string maps describing an installed package and sends them to EventReporter as launch,
 * install or uninstall events. Empty launch fields are filled in from PackageManager. The three
 * lookup helpers return an empty string when the package is not found, so an event is still sent
 * with blank fields rather than failing. It also checks whether a package is installed, and reads
 * or overwrites java.util.Properties files, printing I/O errors instead of throwing them.
 */
package com.dataeye.monitor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;

import com.dataeye.common.EventReporter;
import com.dataeye.common.TimeUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

public class AppPackageUtils {

	/**
	 * Each value in launchInfo is used when it is non-empty. Otherwise it is looked up live from
	 * the installed package, so a caller may pass a partly filled AppLaunchInfo.
	 */
	public static void reportAppLaunch(Context context, String appKey,
			AppLaunchInfo launchInfo) {
		HashMap<String, String> props = new HashMap<String, String>();
		props.put("packageName", appKey);

		String appName = launchInfo.appName;
		if (TextUtils.isEmpty(appName)) {
			appName = getAppName(context, appKey);
		}
		props.put("appName", appName);

		String appVer = launchInfo.appVer;
		if (TextUtils.isEmpty(appVer)) {
			appVer = getVersionName(context, appKey);
		}
		props.put("appVer", appVer);

		String appVerCode = launchInfo.verCode;
		if (TextUtils.isEmpty(appVerCode)) {
			appVerCode = getVersionCode(context, appKey);
		}
		props.put("verCode", appVerCode);

		long appLaunchTimeLocal = launchInfo.launchTime;
		// A launch time of 0 counts as unset and becomes the moment of reporting.
		if(appLaunchTimeLocal==0L){
			appLaunchTimeLocal=TimeUtils.getCurrentTime();
		}
		props.put("launchTime", String.valueOf(appLaunchTimeLocal));

		long appLaunchDuration =launchInfo.duration;
		// Duration is added only when nonzero and is cut down by integer division by 1000, so 2500
		// is sent as "2" and 999 as "0".
		if(appLaunchDuration!=0){
			props.put("druation", String.valueOf(appLaunchDuration/1000L));
		}

		EventReporter.reportEvent("_DESelf_App_Launch", props);
	}

	/**
	 * All fields come from PackageManager at call time, and installTime is when this method runs,
	 * not the package's own install timestamp.
	 */
	public static void reportInstall(Context ctx, String appKey) {
		HashMap<String, String> props = new HashMap<String, String>();

		props.put("packageName", appKey);
		props.put("appName", getAppName(ctx, appKey));
		props.put("appVer", getVersionName(ctx, appKey));
		props.put("verCode", getVersionCode(ctx, appKey));

		long installTimeUtc = TimeUtils.getCurrentTime();
		props.put("installTime", installTimeUtc + "");

		EventReporter.reportEvent("_DESelf_App_Install", props);
	}

	/**
	 * Sends only the package name and the current time, with no PackageManager lookups.
	 */
	public static void reportUninstall(Context ctx, String appKey) {
		HashMap<String, String> props = new HashMap<String, String>();

		props.put("packageName", appKey);

		long uninstallTimeUtc = TimeUtils.getCurrentTime();
		props.put("uninstallTime", uninstallTimeUtc + "");

		EventReporter.reportEvent("_DESelf_App_Uninstall", props);
	}

	/**
	 * Reads the label through applicationInfo.loadLabel. Returns "" after printing the stack trace
	 * if the package is unknown.
	 */
	public static String getAppName(Context ctx, String appKey) {
		String appName = "";
		PackageManager pm = ctx.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(appKey, 0);
			appName = pi.applicationInfo.loadLabel(pm).toString();
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return appName;
	}

	public static String getVersionName(Context ctx, String appKey) {
		String appVer = "";
		PackageManager pm = ctx.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(appKey, 0);
			appVer = pi.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return appVer;
	}

	/**
	 * The int versionCode becomes a decimal string, so 42 becomes "42". An unknown package gives
	 * "".
	 */
	public static String getVersionCode(Context ctx, String appKey) {
		String versionCode = "";
		PackageManager pm = ctx.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(appKey, 0);
			versionCode = pi.versionCode + "";
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * If the file is missing or unreadable, the error is printed and an empty or partly loaded
	 * Properties is returned. The stream is closed in finally either way.
	 */
	public static Properties loadProperties(String propertiesPath) {
		Properties properties = new Properties();
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(propertiesPath);
			properties.load(fileInputStream);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return properties;
	}

	public static void saveProperties(String propertyPath, Properties properties) {
		FileOutputStream fileOutputStream = null;
		try {
			// The false append flag truncates the file, so the stored properties replace its whole
			// previous contents.
			fileOutputStream = new FileOutputStream(propertyPath, false);
			// If store fails after the truncating open, the error is only printed and the file may
			// be left empty or partial.
			properties.store(fileOutputStream, "");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public static boolean isAppInstalled(Context ctx, String appKey) {
		boolean isInstalledFlag = false;
		// A null or empty key is reported as not installed without asking PackageManager.
		if (null == appKey || "".equals(appKey)) {
			isInstalledFlag = false;
		} else {
			try {
				// GET_UNINSTALLED_PACKAGES also matches packages removed with their data kept, so
				// such a package counts as installed here.
				ctx.getPackageManager()
						.getApplicationInfo(appKey, PackageManager.GET_UNINSTALLED_PACKAGES);
				isInstalledFlag = true;
			} catch (NameNotFoundException e) {
				isInstalledFlag = false;
			}
		}
		return isInstalledFlag;
	}
}
