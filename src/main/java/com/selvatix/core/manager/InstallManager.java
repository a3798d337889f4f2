/*
 * Declares the install side for ManagerBean projects. It parses a GPK into a Mainifest from local
 * storage or over SMB, runs or queues installs, and notifies InstallListener instances that
 * callers register and remove.
 */
package com.selvatix.core.manager;

import com.selvatix.core.install.InstallListener;
import com.selvatix.core.install.domain.Mainifest;

public interface InstallManager {

    Mainifest parseGPK(ManagerBean projectID);
    Mainifest parseGPKBySMB(ManagerBean projectID);

    void install(ManagerBean project);

    boolean isRunning(ManagerBean projectID);

    boolean isWait(ManagerBean project);

    void runWaitItems();

    void stop(ManagerBean project);

    void registerListener(InstallListener<ManagerBean> installListener);

    void unregisterListener(InstallListener<ManagerBean> listener);

    void notifyData();

    ManagerBean[] getRunningBeans();

    int getRunningCount();

    void setBasePath(String mGpkTmpPath);
}
