package com.selvatix.core.manager;

import android.os.Environment;

/**
 * 下载管理的公共常量。
 */
public class ManagerConstants {

    /** 外部存储上的下载与数据库目录（以 / 结尾）：默认下载根目录，也是数据库的外部备份位置 */
    public static final String DB_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/selvatix/downloads/";
}
