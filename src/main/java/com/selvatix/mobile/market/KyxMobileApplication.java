/*
 * Sets up the app process at startup: it first scales the UI from the screen width, then
 * initializes settings, directories and image loading, and registers download and install
 * listeners with the shared manager singletons. When the download manager is not yet initialized,
 * it is configured with a storage root read from settings, and the same root goes to the OBB and
 * install paths. Finished downloads may be combined and installed automatically on a background
 * thread. Install events reset or update the history bean's progress and send analytics logs. Once
 * the download database is ready, a receiver for package add and remove events refreshes the
 * update lists, may delete kept installers, and logs uninstalls.
 */
package com.selvatix.mobile.market;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import com.selvatix.core.analytics.v1.domain.AnalyticsPolicy;
import com.selvatix.core.analytics.v1.statistics.AnalyticsType;
import com.selvatix.core.analytics.v1.statistics.EventId;
import com.selvatix.core.analytics.v1.statistics.StatisticsUtils;
import com.selvatix.core.analytics.v1.statistics.bean.InstallLogBean;
import com.selvatix.core.analytics.v1.statistics.bean.UninstallLogBean;
import com.selvatix.core.download.domain.DownloaderConstants;
import com.selvatix.core.install.InstallListener;
import com.selvatix.core.manager.DownloadManager;
import com.selvatix.core.manager.DownloadManagerImpl;
import com.selvatix.core.manager.InstallManagerImpl;
import com.selvatix.core.manager.ManagerBean;
import com.selvatix.core.manager.ManagerConstants;
import com.selvatix.core.manager.checker.DownloadCheckerImpl;
import com.selvatix.core.manager.databases.impl.DatabaseProviderImpl;
import com.selvatix.core.manager.domain.DownloadOptions;
import com.selvatix.core.manager.domain.DownloadStatus;
import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.manager.listener.DatabaseInitListener;
import com.selvatix.core.manager.listener.DownloadListenerAdapter;
import com.selvatix.core.manager.listener.DownloadWraperListener;
import com.selvatix.core.manager.listener.InstallListenerAdapter;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.mobile.market.dir.DirManager;
import com.selvatix.mobile.market.utils.CrashHandler;
import com.selvatix.mobile.market.utils.DataEyeStatistics;
import com.selvatix.mobile.market.utils.GameApkConbineManage;
import com.selvatix.mobile.market.utils.ImageLoaderUtil;
import com.selvatix.mobile.market.utils.KyxUtils;
import com.selvatix.mobile.market.utils.UmengStatistics;
import com.selvatix.mobile.market.utils.ViewUtils;
import com.selvatix.mobile.market.utils.setting.SettingDatasManager;
import com.selvatix.mobile.market.utils.setting.SettingSharedPreferences;
import com.selvatix.mobile.market.utils.update.GameUpdateManageImpl;

public class KyxMobileApplication extends Application {

    /**
     * Screen width the layouts were designed for; the scale is the real width divided by this, so
     * a 1080-pixel-wide screen gives 1.5.
     */
    private final static float UI_DESIGN_WIDTH = 720;

    /**
     * Static application context, set in init and read later from the background thread that
     * combines and installs a finished download.
     */
    public static Context mContext;

    /**
     * Combine helper obtained in init and used only from the download-complete path.
     */
    private GameApkConbineManage apkConbineManage;

    /**
     * Stays 0 until initScreenScale runs, which onCreate does before anything else.
     */
    private static float scale = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // 初始化屏幕比例
        initScreenScale();

        // Runs after the scale is set, so ViewUtils.SCALE is already valid when any later setup
        // code reads it.
        init();

        CrashHandler crashHandler = CrashHandler.getInstance();
        // The crash handler is installed last, after the managers and listeners are in place.
        crashHandler.init(getApplicationContext());
    }

    private void init() {
        // Stored before the other singletons are touched, so code they start can already read
        // mContext.
        mContext = getApplicationContext();

        // 数据库初始化
        SettingDatasManager.getInstance(getApplicationContext());

        // 数据目录管理类初始化
        DirManager.getInstance().init(getApplicationContext());

        SettingSharedPreferences.getInstance().init(getApplicationContext());

        ImageLoaderUtil.initLoader(getApplicationContext());

        // The listeners are registered before the isInited check, so they are attached even when
        // the download manager was initialized earlier.
        DownloadManagerImpl.getInstance(getApplicationContext()).registerWrapListener(
                mDownloadWrapper);

        InstallManagerImpl.getInstance(getApplicationContext()).registerListener(mInstallListener);

        // 游戏合并
        apkConbineManage = GameApkConbineManage.getInstance(this);

        // Guards the configuration so it runs only once per initialized download manager; when it
        // is skipped, this class does not register the package receiver.
        if (!DownloadManagerImpl.getInstance(getApplicationContext()).isInited()) {
            DownloadOptions options = new DownloadOptions();
            // This value is replaced a few lines below; only the path-based base path reaches
            // init.
            options.downloadBasePath = ManagerConstants.DB_PATH;
            options.limiter = 2;
            // Its database callback is what registers the package add and remove receiver, so that
            // receiver depends on this init succeeding.
            options.managerListener = new SplashDownloadManagerListener();
            options.keepWakelock = true;

            // 默认安装和下载路径：优先使用用户设置的路径
            String path = SettingSharedPreferences.getInstance().getString(
                    "download_install_path",
                    MobileUtils.getExternalMemoryFile(getApplicationContext()).getAbsolutePath());
            // Downloads go under the user-chosen root, or under external storage if none is saved.
            // For example, a root of /sdcard gives /sdcard/selvatix/downloads/.
            options.downloadBasePath = path + "/selvatix/downloads/";
            // The same root is given to the OBB path, the install base path and the download base
            // path, so all three live on one storage volume.
            DownloadManagerImpl.getInstance(getApplicationContext()).setObbExternalPath(path);
            InstallManagerImpl.getInstance(getApplicationContext()).setBasePath(path);
            // Init is called last, after every option and path is set, because the options object
            // is handed over whole.
            DownloadManagerImpl.getInstance(this).init(new DatabaseProviderImpl(),
                    new DownloadCheckerImpl(), options);
        }
    }

    private DownloadWraperListener mDownloadWrapper =
            new DownloadListenerAdapter() {

                @Override
                public void onError(long downloadVersion, int errorCode, int type, ManagerBean bean) {
                    // The bean's item is always cast to GameItem; both listeners assume every
                    // managed bean carries one.
                    GameItem item = (GameItem) bean.getItem();

                    // The numeric error code is reported as its decimal string.
                    UmengStatistics.downloadErrorCodeEvent(
                            KyxMobileApplication.this.getApplicationContext(), errorCode + "", item);
                }

                @Override
                public void onChangeStatus(int currentStatus, ManagerBean bean) {

                    GameItem item = (GameItem) bean.getItem();
                    // Only the complete status is handled; every other status falls through with
                    // no action.
                    switch (currentStatus) {
                        // 下载成功
                        case DownloaderConstants.PROCESS_COMPLETE:
                            DataEyeStatistics.onDownloadSuccess(item.getPackagename());

                            // Automatic install happens only when the saved direct_install setting
                            // is true; otherwise a finished download just gets logged.
                            final boolean silent =
                                    SettingSharedPreferences
                                            .getInstance()
                                            .getBoolean("direct_install");
                            if (silent) {

                                final GameItem gameItem = (GameItem) bean.getItem();
                                // 调用合并方法
                                if (!(gameItem.getFileType().toLowerCase().contains("nes")
                                        || gameItem.getFileType().toLowerCase().contains("iso") || gameItem
                                        .getFileType().toLowerCase().contains("cso"))) {
                                    // Combine and install run on a new thread that first sleeps
                                    // 200 ms; an interrupt during the sleep is only printed and
                                    // the work still goes on.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Thread.sleep(200);
                                            } catch (InterruptedException e) {

                                                e.printStackTrace();
                                            }
                                            final GameItem items =
                                                    KyxUtils.returnGameItem(gameItem);
                                            // Install is given this new bean, built with -2 and
                                            // DOWNLOADED status from the returned item, rather
                                            // than the download's own bean.
                                            final ManagerBean managerBeansNew =
                                                    new ManagerBean(-2,
                                                            DownloadStatus.DOWNLOADED, items);
                                            apkConbineManage.apkCombine(mContext, items,
                                                    new GameApkConbineManage.APKConbineCallBack() {

                                                        @Override
                                                        public void onCallBack() {
                                                            // Install starts only when the combine step calls
                                                            // back; if it never calls back, nothing gets
                                                            // installed.
                                                            InstallManagerImpl
                                                                    .getInstance(
                                                                            getApplicationContext())
                                                                    .install(managerBeansNew);
                                                        }
                                                    }, true);
                                        }
                                    }).start();
                                }

                            }
                            break;
                    }
                }
            };

    private InstallListener<ManagerBean> mInstallListener = new InstallListenerAdapter() {

        @Override
        public void onError(Integer errorCode, Throwable ex, ManagerBean bean) {
            GameItem item = (GameItem) bean.getItem();
            // The history bean's progress is reset to 0 on failure, success and cancel, so a stale
            // percentage is not shown.
            DownloadManagerImpl.getInstance(getApplicationContext()).getHistoryBean(bean.getItem())
                    .setProgress(0);

            UmengStatistics.installErrorCodeEvent(KyxMobileApplication.this.getApplicationContext(),
                    errorCode + "", item);
            // Each analytics send is wrapped in catch Throwable so a logging failure is printed
            // and never escapes into the install manager.
            try {
                InstallLogBean installLogBean = new InstallLogBean(AnalyticsType.ROOT_INSTALL_MODULE);
                installLogBean.setEventid(EventId.EVENT_INSTALL_FAIL);// 安装错误事件
                // The code field is the install error code for failures, 0 for the prepare event
                // and 1 for success.
                installLogBean.setCode(errorCode);
                installLogBean.setTitle(item.getTitle());
                installLogBean.setPackagename(item.getPackagename());
                installLogBean.setVersionname(item.getVersion());
                installLogBean.setVersioncode(item.getVersioncode());
                installLogBean.setPath(item.getSavePath());

                StatisticsUtils.sendLog(getApplicationContext(), installLogBean,
                        AnalyticsPolicy.REALTIME);
            } catch (Throwable ecp) {
                ecp.printStackTrace();
            }
        }

        // Logs the click-install event and then sets the bean's install base path to the storage
        // root of the item's save path.
        public void onPrepare(Boolean silent, ManagerBean bean) {
            GameItem item = (GameItem) bean.getItem();
            UmengStatistics.gameInstall(KyxMobileApplication.this.getApplicationContext(), item);

            try {
                InstallLogBean installLogBean = new InstallLogBean(AnalyticsType.ROOT_INSTALL_MODULE);
                installLogBean.setEventid(EventId.EVENT_CLICK_INSTALL);// 安装开始事件
                installLogBean.setCode(0);
                installLogBean.setTitle(item.getTitle());
                installLogBean.setPackagename(item.getPackagename());
                installLogBean.setVersionname(item.getVersion());
                installLogBean.setVersioncode(item.getVersioncode());
                installLogBean.setPath(item.getSavePath());
                StatisticsUtils.sendLog(getApplicationContext(), installLogBean,
                        AnalyticsPolicy.REALTIME);
            } catch (Throwable ecp) {
                ecp.printStackTrace();
            }
            bean.setInstallBasePath(KyxUtils.getStorageRootPath(item.getSavePath(),
                    getApplicationContext()));
        }

        @Override
        public void onProgress(Long bytes, Long totalSize, Long currentItemSize,
                               Long value, ManagerBean bean) {
            // Percent comes from the bean's previous progress and length, not from the callback
            // arguments; for example 51 of 200 gives 25.5, truncated to 25.
            int percent = (int) ((double) bean.getPreviousProgress() / bean.getPreviousLen() * 100);
            ManagerBean historyBean =
                    DownloadManagerImpl.getInstance(getApplicationContext()).getHistoryBean(
                            bean.getItem());

            // The value goes to the history bean, which is the one the download manager keeps for
            // this item.
            historyBean.setProgress(percent);
        }

        public void onSuccess(ManagerBean bean, Boolean silent) {
            GameItem item = (GameItem) bean.getItem();
            DownloadManagerImpl.getInstance(getApplicationContext()).getHistoryBean(bean.getItem())
                    .setProgress(0);

            try {
                InstallLogBean installLogBean = new InstallLogBean(AnalyticsType.ROOT_INSTALL_MODULE);
                installLogBean.setEventid(EventId.EVENT_INSTALL_SUCCESS);// 安装成功事件
                installLogBean.setCode(1);
                installLogBean.setTitle(item.getTitle());
                installLogBean.setPackagename(item.getPackagename());
                installLogBean.setVersionname(item.getVersion());
                installLogBean.setVersioncode(item.getVersioncode());
                installLogBean.setPath(item.getSavePath());
                StatisticsUtils.sendLog(getApplicationContext(), installLogBean,
                        AnalyticsPolicy.REALTIME);
            } catch (Throwable ecp) {
                ecp.printStackTrace();
            }
        }

        // Left empty: the data path confirmation has no effect here.
        public void onConfirmDataPath(String path, ManagerBean bean, String syspath) {
        }

        @Override
        public void onCancel(ManagerBean bean) {
            // Cancelling only clears the progress; no analytics event is sent.
            DownloadManagerImpl.getInstance(getApplicationContext()).getHistoryBean(bean.getItem())
                    .setProgress(0);

        }
    };

    private BroadcastReceiver mSystemInstallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The update list is refreshed on every broadcast before the action is checked.
            GameUpdateManageImpl updateImpl =
                    GameUpdateManageImpl.getInstance(getApplicationContext());
            updateImpl.refresh();

            if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {// 安装
                // Filters the update list with 1 for an added package and 2 for a removed one.
                updateImpl.filterUpdateGames(1);

                try {
                    // Strips the scheme from the data URI, so package:com.example.game becomes
                    // com.example.game.
                    String packName = intent.getDataString().replace("package:", "");

                    DownloadManager downloadImpl =
                            DownloadManagerImpl.getInstance(getApplicationContext());
                    // Only packages with a download history entry are considered, and their
                    // installer is deleted only when the installed_delete setting is true.
                    final ManagerBean gameDownload = downloadImpl.getHistoryItem(packName);
                    if (gameDownload != null) {
                        boolean isDeleteInstalled =
                                SettingSharedPreferences.getInstance().getBoolean(
                                        "installed_delete");
                        if (isDeleteInstalled) {// 删除已下载的安装包
                            downloadImpl.deleteInstallPack(gameDownload);
                        }
                    }
                } catch (Throwable ecp) {
                    ecp.printStackTrace();
                }
            } else if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {// 卸载
                // Removal is logged even when the package info lookup below fails.
                updateImpl.filterUpdateGames(2);

                try {
                    String packName = intent.getDataString().replace("package:", "");

                    // A removed package is usually no longer known to the package manager; the
                    // event is then logged with the package name only.
                    PackageInfo pi = null;
                    try {
                        pi = getApplicationContext().getPackageManager().getPackageInfo(packName,
                                0);
                    } catch (PackageManager.NameNotFoundException e) {
                        pi = null;
                    }

                    UninstallLogBean uninstallLogBean = new UninstallLogBean(AnalyticsType.ROOT_UNINSTALL_MODULE);
                    uninstallLogBean.setEventid(EventId.EVENT_CLICK_UNINSTALL);// 游戏卸载事件
                    uninstallLogBean.setPackagename(packName);
                    // Title, version and install date are filled in only when the package manager
                    // still knows the package.
                    if (pi != null) {
                        uninstallLogBean.setTitle(pi.applicationInfo.loadLabel(
                                getApplicationContext().getPackageManager()).toString());
                        uninstallLogBean.setVersionname(pi.versionName);
                        uninstallLogBean.setVersioncode(pi.versionCode);
                        uninstallLogBean.setInstallDate(pi.lastUpdateTime);
                    }
                    StatisticsUtils.sendLog(getApplicationContext(), uninstallLogBean,
                            AnalyticsPolicy.REALTIME);
                } catch (Throwable ecp) {
                    ecp.printStackTrace();
                }

            }
            // An open update list redraws from the refreshed lists.
            sendBroadcast(new Intent("refresh_update"));
        }
    };

    /**
     * Database init callback handed to the download manager through its options.
     */
    private class SplashDownloadManagerListener implements DatabaseInitListener {

        @Override
        public void onDatabaseInited() {
            // 注册系统安装与卸载广播
            IntentFilter filter = new IntentFilter();
            // Listens for both system package added and package removed broadcasts.
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // Package broadcasts carry a package: data URI, so without this scheme the filter
            // would not match them.
            filter.addDataScheme("package");
            getApplicationContext()
                    .registerReceiver(mSystemInstallReceiver, filter);

        }

        @Override
        public void onDatabaseInitedError() {
        }

    }

    private void initScreenScale() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Float division because the design width is a float; the result is also published through
        // ViewUtils.SCALE.
        scale = (dm.widthPixels) / UI_DESIGN_WIDTH;
        ViewUtils.SCALE = scale;
    }

}
