/*
 * Mutable public download settings; limiter defaults to 2 unless a caller assigns another value.
 */
package com.selvatix.core.manager.domain;

import com.selvatix.core.manager.listener.DatabaseInitListener;

public class DownloadOptions {
    public String downloadBasePath;

    public boolean keepWakelock;

    public DatabaseInitListener managerListener;

    public int limiter = 2;
}
