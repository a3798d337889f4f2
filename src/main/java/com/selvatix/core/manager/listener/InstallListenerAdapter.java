/*
 * Supplies no-op defaults for every install callback on ManagerBean, so a subclass overrides only
 * the stages it handles. Most methods ignore their arguments and return nothing.
 */
package com.selvatix.core.manager.listener;

import com.selvatix.core.install.InstallListener;
import com.selvatix.core.install.domain.Mainifest;
import com.selvatix.core.manager.ManagerBean;

public abstract class InstallListenerAdapter implements InstallListener<ManagerBean> {

    @Override
    public void onSuccess(ManagerBean managerBean, Boolean silent) {

    }

    @Override
    public void onError(Integer code, Throwable throwable, ManagerBean managerBean) {

    }

    @Override
    public void onProgress(Long progress, Long totalSize, Long currentItemSize, Long currentItemLoadedLength, ManagerBean managerBean) {

    }

    @Override
    public void verifyComplete(ManagerBean managerBean) {

    }

    @Override
    public void onPrepare(Boolean silent, ManagerBean managerBean) {

    }

    @Override
    public void onCancel(ManagerBean managerBean) {

    }

    @Override
    public void onLoadAttributes(ManagerBean initBean,Mainifest mainifest, String path) {

    }

    /**
     * This is the only callback here with a result, and the default is false. A subclass that
     * leaves it alone therefore answers no whenever this is asked, so override it if the caller
     * should be told to continue.
     */
    @Override
    public boolean continueProcess() {
        return false;
    }

    @Override
    public void onInstallApk(ManagerBean data) {
    }

    @Override
    public void notifyData() {

    }

    @Override
    public void onLaunchSystemInstall(ManagerBean data) {

    }

    @Override
    public void onConfirmDataPath(String dataPath, ManagerBean bean, String pack){

    }
}
