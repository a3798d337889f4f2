/*
 * Declares the download events an observer receives: status changes, progress with speed and
 * progress text, errors carrying a version and code, data and drive changes, and loaded URLs.
 */
package com.selvatix.core.manager.listener;

import com.selvatix.core.manager.ManagerBean;

public interface DownloadWraperListener {
    void onChangeStatus(int status, ManagerBean data);

    void onProgress(ManagerBean data, long progress, long len, String currentSpeed, String downloadProgress);

    void onError(long downloadVersion, int errorCode, int status, ManagerBean data);

    void onVCodeCall(String url, StringBuilder code);

    void onDataChanged();

    void onDriveChanged(ManagerBean data);

    void onUrlLoaded(ManagerBean data);
}
