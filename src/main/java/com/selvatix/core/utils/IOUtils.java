/*
 * Deletes file trees, optionally keeping package files, and reads a whole file as UTF-8 through
 * FileUtil.read, turning an IOException into null.
 */
package com.selvatix.core.utils;

import java.io.File;
import java.io.IOException;

/**
 * 安装过程用到的文件读取和删除。
 */
public class IOUtils {

    /** 递归删除文件或目录 */
    public static void deleteFile(File file) {
        // listFiles gives null for a plain file or unreadable directory, which ends the recursion.
        // Children go first because a non-empty directory cannot be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /**
     * 递归删除，但保留安装包（.apk，以及解出的 application.temp 这类 .temp 文件），
     * 系统安装界面还要读取它；含有安装包的目录随之保留。
     */
    public static void deleteFileNotApk(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileNotApk(child);
            }
            // delete fails on a directory that still holds a kept file, which is how such
            // directories survive.
            file.delete();
        } else if (!isApk(file.getName())) {
            file.delete();
        }
    }

    private static boolean isApk(String name) {
        // The match ignores letter case, so "GAME.APK" and "x.Temp" are both kept.
        String lower = name.toLowerCase();
        return lower.endsWith(".apk") || lower.endsWith(".temp");
    }

    /** 以 UTF-8 读出整个文件；读取失败返回 null */
    public static String readFile(String path) {
        try {
            return FileUtil.read(path);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
