/*
 * Gives every download callback an empty body, so a subclass overrides only the events it cares
 * about. None of these defaults reads its arguments or returns a value, so an unhandled event is
 * silently dropped.
 */
package com.selvatix.core.manager.listener;

import com.selvatix.core.manager.ManagerBean;

/**
 * 简单改写 Download Listener
 */
public abstract class DownloadListenerAdapter implements DownloadWraperListener {

    @Override
    public void onChangeStatus(int status, ManagerBean data) {

    }

    @Override
    public void onProgress(ManagerBean data, long progress, long len, String currentSpeed, String downloadProgress) {

    }

    @Override
    public void onError(long downloadVersion, int errorCode, int status, ManagerBean data) {

    }

    /**
     * The passed builder is left untouched here; a subclass may append to it.
     */
    @Override
    public void onVCodeCall(String url, StringBuilder code) {

    }

    @Override
    public void onDataChanged() {

    }

    @Override
    public void onDriveChanged(ManagerBean data) {

    }

    @Override
    public void onUrlLoaded(ManagerBean data) {

    }
}
