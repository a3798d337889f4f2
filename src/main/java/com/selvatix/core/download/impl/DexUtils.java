/*
 * Swaps the application's class loader for a KyxGameClassLoader and then attaches a single
 * external dex file to it. init must run first, because loadDex does nothing until the original
 * loader has been captured. All state is static, so both steps take effect once per process.
 */
package com.selvatix.core.download.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.io.File;
import java.lang.reflect.Field;

/**
 * 替换应用的 ClassLoader，以便加载外部 dex 包
 */
public class DexUtils {
	/**
	 * The replacement loader that init installs, and the loader it replaced; the replaced one
	 * becomes the parent of the dex loader.
	 */
	private static ClassLoader KYXGAME_CLASSLOADER;
	private static ClassLoader ORIGINAL_CLASSLOADER;
	
	/**
	 * Set once a dex has been attached; it blocks a second swap and a second load.
	 */
	private static boolean loaded;

	/**
	 * 用 KyxGameClassLoader 替换 LoadedApk 中的 mClassLoader
	 * @param act
	 * @throws Throwable
	 */
	public static void init(Activity act) throws Throwable {
		Application application = act.getApplication();
		if (null != application) {
			// Reaches the loaded package object through the private fields mBase and mPackageInfo,
			// keeps its mClassLoader as the original, and writes the wrapper back into that same
			// field.
			if(!loaded && ORIGINAL_CLASSLOADER == null){
				Object mBase = RefUtil.getFieldValue(application,"mBase");
				Object mPackageInfo = RefUtil.getFieldValue(mBase, "mPackageInfo");
				ORIGINAL_CLASSLOADER = (ClassLoader) RefUtil.getFieldValue(mPackageInfo, "mClassLoader");
				KYXGAME_CLASSLOADER = new KyxGameClassLoader(ORIGINAL_CLASSLOADER);
				RefUtil.setFieldValue(mPackageInfo, "mClassLoader", KYXGAME_CLASSLOADER);
			}
		}
	}

	/**
	 * 加载 dex 包
	 * @param activity 上下文
	 * @param dexPath dex包的路径
	 * @param optimizedDirectory 传给 KyxGameDexLoader 的第二个路径
	 */
	public static void loadDex(Context activity, String dexPath, String optimizedDirectory) {
		// 只有在 init 之后才能加载
		if (null != ORIGINAL_CLASSLOADER) {
			// 检查 dex 包是否存在
			File file = new File(dexPath);
			// A missing file, or a dex already loaded, leaves everything unchanged and raises no
			// error.
			if (file.exists() && !loaded) {
				KyxGameDexLoader kyxDexLoader = new KyxGameDexLoader(dexPath, optimizedDirectory, 
						getNativeLibraryPath(activity), ORIGINAL_CLASSLOADER);
				KyxGameClassLoader.setClassLoader(kyxDexLoader, dexPath);
				loaded = true;
			}
		}
	}
	
	public static String getNativeLibraryPath(Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        String libPath;
        // On API 9 and above, reads the hidden field nativeLibraryDir by reflection and turns any
        // failure into a RuntimeException; earlier versions use <dataDir>/lib.
        if (Build.VERSION.SDK_INT >= 9) {
            Class<?> cls = appInfo.getClass();
            try {
				Field fld = cls.getDeclaredField("nativeLibraryDir");
				libPath = (String) fld.get(appInfo);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
        } else {
            File libDir = new File(appInfo.dataDir, "lib");
            libPath = libDir.getAbsolutePath();
        }
        return libPath;
    }
}
