/*
 * Fixed external-storage locations used when unpacking a GPK package: full paths under one temp
 * folder, plus bare file names for entries inside it.
 */
package com.selvatix.core.install.utils;

public class GpkConstants {
    public static final String GPK_DIR = "/sdcard/gpk";
    /**
     * The temp folder sits inside GPK_DIR, and the three full paths below all live in it.
     */
    public static final String GPK_TEMP_DIR = "/sdcard/gpk/gpktemp";
    public static final String DATA_DAT_PATH = "/sdcard/gpk/gpktemp/data.dat";
    public static final String MAINIFEST_DAT_PATH = "/sdcard/gpk/gpktemp/mainifest.dat";
    public static final String APPLICATION_APK_PATH = "/sdcard/gpk/gpktemp/application.apk";

    /**
     * These are bare file names with no directory, unlike the full paths above.
     */
    public static final String DATA_DAT = "data.dat";
    public static final String MAINIFEST_DAT = "mainifest.dat";
    //图标
    public static final String ICON = "icon.png";
    //安装包
    public static final String APPLICATION_APK = "application.temp";
}
