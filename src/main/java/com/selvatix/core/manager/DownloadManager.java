/*
 * Declares a download service that keeps two collections of ManagerBean entries: active downloads
 * and history (subscription) items. Entries can be reached by position, by Downloadable or by
 * project key. init takes a database provider, a checker and options, and isInited reports whether
 * that has happened. Each Downloadable can be started, stopped, set waiting or cancelled, and
 * queued items are run through runWaitItems. DownloadWraperListener instances are registered and
 * removed one at a time, or all together.
 */
package com.selvatix.core.manager;

import com.selvatix.core.download.domain.Downloadable;
import com.selvatix.core.manager.checker.DownloadChecker;
import com.selvatix.core.manager.databases.DatabaseProvider;
import com.selvatix.core.manager.domain.DownloadOptions;
import com.selvatix.core.manager.domain.DownloadStatus;
import com.selvatix.core.manager.listener.DownloadWraperListener;

import java.util.List;

public interface DownloadManager {
    /**
     * 初始化
     */
    void init(DatabaseProvider<?> databaseProvider, DownloadChecker downloadChecker,
              DownloadOptions options);
    //判断是否已经初始化
    boolean isInited();
    //更改下载目录
    void changeDownloadPath(String downloadPath);
    //根据位置获取正在下载的项
    ManagerBean getDownloadBeanByIndex(int index);

    //下载项的数量
    int getDownloadCount();

    //下载项与历史项的总数
    int getCount();

    //得到版本
    int getVersion();

    //开始
    void start(Downloadable downloadable);
    /**
     * This overload of start(Downloadable) adds the checkLimit flag.
     */
    void start(Downloadable downloadable, boolean checkLimit);

    //停止
    void stop(Downloadable downloadable);

    //等待
    void wait(Downloadable downloadable);

    //取消
    void cancel(Downloadable downloadable);
    /**
     * This overload of cancel(Downloadable) adds the isDeleteFile flag.
     */
    void cancel(Downloadable downloadable, boolean isDeleteFile);

    //得到订阅的ManagerBean
    ManagerBean getHistoryBeanByIndex(int index);

    //得到订阅的项数
    int getHistoryCount();

    //添加到订阅表
    void addHistory(Downloadable downloadable);

    //删除订阅
    void deleteHistory(ManagerBean item);
    /**
     * This overload of deleteHistory(ManagerBean) adds the isDeleteFile flag.
     */
    void deleteHistory(ManagerBean item, boolean isDeleteFile);

    //得到网络错误的任务
    List<ManagerBean> getNetErrorTask();

    void registerWrapListener(DownloadWraperListener listener);

    void unregisterWrapListener(DownloadWraperListener listener);

    //移除所有的监听器
    void unregisterAllListener();

    //运行等待项
    void runWaitItems();

    /**
     * This pairs with getRunningItem(int) as a count and an index accessor, in the same way
     * getDownloadCount pairs with getDownloadBeanByIndex.
     */
    int getRunningCount();

    ManagerBean getRunningItem(int index);

    //得到历史订阅项
    ManagerBean getHistoryItem(String projectKey);

    //检测是否存在项的历史
    boolean haveHistoryItem(String projectKey);

    //得到downloadable的状态
    DownloadStatus getStatus(Downloadable downloadable);

    //是否存在downloadable
    boolean isExists(Downloadable downloadable);

    void changeLimit(int num);

    //Release
    void release();

    /**
     * This finds the entry for a Downloadable in the download collection, which
     * getDownloadBeanByIndex reaches by position.
     */
    ManagerBean getDownloadBean(Downloadable downloadable);

    /**
     * This is the history-collection counterpart of getDownloadBean, matching
     * getHistoryBeanByIndex by position.
     */
    ManagerBean getHistoryBean(Downloadable downloadable);

    void setUpdateRate(long updateRate);

    /**
     * These boolean checks cover the same two collections that getDownloadBean and getHistoryBean
     * search.
     */
    boolean isDownloadItem(Downloadable downloadable);

    boolean isHistoryItem(Downloadable downloadable);

    void setObbExternalPath(String obbExternalPath);

    void setVersion(int version);

    //删除安装包
    void deleteInstallPack(ManagerBean project);

    void stopAll();

}
