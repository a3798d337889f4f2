/*
 * Builds and runs chains of download environment checks for a game item and turns each result into
 * a user action. Each public entry links handlers with setHandler, gives them an EnvHandlerImpl
 * bound to the item, and calls operator() on the first one. Results arrive at
 * EnvHandlerImpl.interrupt, which starts or queues the download, shows a toast or opens a dialog.
 * Starting goes through downloadInit, which points the shared DownloadManagerImpl at the user's
 * storage root and copies the chosen download source onto the item. The two static dialog fields
 * are shared by every call, and their button callbacks read them when clicked.
 */
package com.selvatix.mobile.market.handler;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.selvatix.core.analytics.v1.domain.AnalyticsPolicy;
import com.selvatix.core.analytics.v1.statistics.AnalyticsType;
import com.selvatix.core.analytics.v1.statistics.EventId;
import com.selvatix.core.analytics.v1.statistics.StatisticsUtils;
import com.selvatix.core.analytics.v1.statistics.bean.DownloadLogBean;
import com.selvatix.core.manager.DownloadManagerImpl;
import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.mobile.market.KyxMobileApplication;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.interfaces.DialogListener;
import com.selvatix.mobile.market.utils.KyxUtils;
import com.selvatix.mobile.market.utils.setting.SettingSharedPreferences;
import com.selvatix.mobile.market.widget.dialog.GuiderDialog;
import com.selvatix.tv.market.domain.DownloadPaths;
import com.selvatix.tv.market.domain.FilePath;

import java.util.ArrayList;
import java.util.List;

public class EnvCheckUtils {

    /**
     * Chain for a fresh download: the first-download source prompt, then network, then space. A
     * last step that passes reaches EnvHandlerImpl as PERFECT and starts the download.
     */
    public static void networkAndSpaceAndFileEnv(Context mContext, GameItem item) {
        EnvHandlerImpl envHandlerImpl = new EnvHandlerImpl(item, mContext);
        // The session id is filled in before the chain runs, so the download started by the chain
        // and the click log below carry the same id. An existing id is kept.
        if (TextUtils.isEmpty(item.getLogSessionId())) {
            item.setLogSessionId(KyxUtils.getLogSessionId());
        }
        NetworkEnvHandler networkHandler = new NetworkEnvHandler(envHandlerImpl, mContext);
        SpaceEnvHandler spaceHandler = new SpaceEnvHandler(envHandlerImpl, mContext);
        FirstDownloadHandler handler = new FirstDownloadHandler(envHandlerImpl, mContext);
        spaceHandler.setItem(item);
        handler.setItem(item);
        handler.setHandler(networkHandler);
        networkHandler.setHandler(spaceHandler);
        // operator() can return before every check has finished, for example while the source
        // dialog waits for a click, so the log below records the click and not its outcome.
        handler.operator();
        
        DownloadLogBean downloadLogBean = null;
		// Analytics failures of any kind are swallowed here, so they do not propagate into the
		// download flow.
		try {
			downloadLogBean = new DownloadLogBean(AnalyticsType.ROOT_DOWNLOAD_MODULE);
			downloadLogBean.setLogSessionId(item.getLogSessionId());
			downloadLogBean.setEventid(EventId.EVENT_CLICK_DOWNLOAD);
			downloadLogBean.setGameSize(item.getSize());
			downloadLogBean.setTitle(item.getTitle());
			downloadLogBean.setPackagename(item.getPackagename());
			downloadLogBean.setVersionname(item.getVersion());
			downloadLogBean.setVersioncode(item.getVersioncode());
			StatisticsUtils.sendLog(mContext, downloadLogBean, AnalyticsPolicy.REALTIME);
		} catch (Throwable e) {
		}
    }

    /**
     * Chain used to resume: network, then the file check. The item's session id is used as it
     * stands, because this path does not fill it in.
     */
    public static void networkAndFileEnv(Context mContext, GameItem item) {
        EnvHandlerImpl envHandlerImpl = new EnvHandlerImpl(item, mContext);
        NetworkEnvHandler networkHandler = new NetworkEnvHandler(envHandlerImpl, mContext);
        FileEnvHandler fileHandler = new FileEnvHandler(envHandlerImpl, mContext);
        fileHandler.setItem(item);
        networkHandler.setHandler(fileHandler);
        networkHandler.operator();
        
        DownloadLogBean downloadLogBean = null;
		try {
			downloadLogBean = new DownloadLogBean(AnalyticsType.ROOT_DOWNLOAD_MODULE);
			downloadLogBean.setLogSessionId(item.getLogSessionId());
			downloadLogBean.setEventid(EventId.EVENT_DOWNLOAD_CLICK_RESUME);
			downloadLogBean.setGameSize(item.getSize());
			downloadLogBean.setTitle(item.getTitle());
			downloadLogBean.setPackagename(item.getPackagename());
			downloadLogBean.setVersionname(item.getVersion());
			downloadLogBean.setVersioncode(item.getVersioncode());
			StatisticsUtils.sendLog(mContext, downloadLogBean, AnalyticsPolicy.REALTIME);
		} catch (Throwable e) {
		}
    }

    /**
     * Checks the network before restarting every task. This listener handles only NETWORK_NONE,
     * NETWORK_UNWIFI and PERFECT and ignores all others.
     */
    public static void networkStartAllTask(final Activity activity) {
        // The listener is inline rather than an EnvHandlerImpl because no single item is involved.
        // No next handler is set, so the network step is the whole chain.
        IEnvHandler networkHandler = new NetworkEnvHandler(new EnvHandlerListener() {

            @Override
            public void interrupt(int highByte) {
                switch (highByte) {
                case IEnvHandler.NETWORK_NONE:
                    Toast.makeText(activity, "没有检测到可用网络，无法下载", Toast.LENGTH_SHORT).show();
                    break;
                case IEnvHandler.NETWORK_UNWIFI:
                    // With the Wi-Fi-only setting on, only a toast is shown and no task is
                    // restarted. Otherwise a dialog lets the user restart all tasks on the current
                    // network.
                    boolean isOnlyWifi = SettingSharedPreferences.getInstance().getBoolean("download_wifi");
                    if (isOnlyWifi) {
                        Toast.makeText(activity, "当前不是wifi网络环境，无法下载", Toast.LENGTH_SHORT).show();
                    } else {
                        wifiDialog = new GuiderDialog(activity, 3, new DialogListener() {

                            @Override
                            public void rightButtonService(Object context) {
                                // Restarts every task, then closes the dialog through the static
                                // field.
                                KyxUtils.startDownloadAllTask(DownloadManagerImpl.getInstance(activity));
                                if (wifiDialog.isShowing()) {
                                    wifiDialog.dismiss();
                                }
                            }

                            @Override
                            public void leftButtonService(Object context) {
                                if (wifiDialog.isShowing()) {
                                    wifiDialog.dismiss();
                                }
                            }
                        });
                        wifiDialog.setButonText(getString(activity, R.string.cancel),
                                getString(activity, R.string.continue_btn));
                        wifiDialog.setTitleText(getString(activity, R.string.wifi_disconnect_tips));
                        wifiDialog.show();
                    }
                    break;
                case IEnvHandler.PERFECT:
                    KyxUtils.startDownloadAllTask(DownloadManagerImpl.getInstance(activity));
                    break;
                default:
                    break;
                }
            }
        }, activity);
        networkHandler.operator();
    }

    /**
     * Runs only the space check. A pass starts the download through EnvHandlerImpl.
     */
    public static void spaceEnv(Context mContext, GameItem item) {
        EnvHandlerImpl envHandlerImpl = new EnvHandlerImpl(item, mContext);
        IEnvHandler spaceHandler = new SpaceEnvHandler(envHandlerImpl, mContext);
        ((SpaceEnvHandler) spaceHandler).setItem(item);
        spaceHandler.operator();
    }

    /**
     * Offers a redownload after a file or storage error. The title is the message chosen by
     * EnvHandlerImpl.
     */
    private static void showFileDialog(final Context mContext, final GameItem item, String title) {
        fileDialog = new GuiderDialog(mContext, 3, item, new DialogListener() {

            @Override
            public void rightButtonService(Object context) {
                // The listener casts its argument to GameItem. When that is null, nothing happens
                // and the dialog stays open.
                GameItem downloadGameItem = (GameItem) context;
                if (downloadGameItem != null) {
                    // The old task is cancelled before startDownload reruns downloadInit and
                    // starts it again, and the redownload is logged afterwards.
                    DownloadManagerImpl.getInstance(KyxMobileApplication.mContext).cancel(downloadGameItem);
                    EnvCheckUtils.startDownload(downloadGameItem);
                    if (fileDialog.isShowing()) {
                        fileDialog.dismiss();
                    }
                    
                    DownloadLogBean downloadLogBean = null;
                	try {
                		downloadLogBean = new DownloadLogBean(AnalyticsType.ROOT_DOWNLOAD_MODULE);
                		downloadLogBean.setLogSessionId(downloadGameItem.getLogSessionId());
                		downloadLogBean.setEventid(EventId.EVENT_CLICK_REDOWNLOAD);
                		downloadLogBean.setGameSize(downloadGameItem.getSize());
                		downloadLogBean.setTitle(downloadGameItem.getTitle());
                		downloadLogBean.setPackagename(downloadGameItem.getPackagename());
                		downloadLogBean.setVersionname(downloadGameItem.getVersion());
                		downloadLogBean.setVersioncode(downloadGameItem.getVersioncode());
                		StatisticsUtils.sendLog(mContext, downloadLogBean, AnalyticsPolicy.REALTIME);
                	} catch (Throwable e) {
                	}
                }
            }

            @Override
            public void leftButtonService(Object context) {
                if (fileDialog.isShowing()) {
                    fileDialog.dismiss();
                }
            }
        });
        fileDialog.setButonText(getString(mContext, R.string.cancel),
                getString(mContext, R.string.redownload_btn));
        fileDialog.setTitleText(title);
        fileDialog.show();
    }
    
    /**
     * Asks before downloading on a non-Wi-Fi network. Continuing starts the item at once, and
     * cancelling leaves it untouched.
     */
    private static void showWifiDialog(Context mContext, final GameItem item) {
        wifiDialog = new GuiderDialog(mContext, 3, item,
                new DialogListener() {

                    @Override
                    public void rightButtonService(Object context) {
                        GameItem item = (GameItem) context;
                        if (item != null) {
                            startDownload(item);
                            if (wifiDialog.isShowing()) {
                                wifiDialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void leftButtonService(Object context) {
                        if (wifiDialog.isShowing()) {
                            wifiDialog.dismiss();
                        }
                    }
                });
        wifiDialog.setButonText(getString(mContext, R.string.cancel),
                getString(mContext, R.string.continue_btn));
        wifiDialog.setTitleText(getString(mContext, R.string.wifi_disconnect_tips));
        wifiDialog.show();
    }

    /**
     * downloadInit runs first so the manager's path and the item's source URL are set before
     * start.
     */
    private static void startDownload(GameItem item) {
        downloadInit(item);
        DownloadManagerImpl.getInstance(KyxMobileApplication.mContext).start(item);
    }
    
    /**
     * Same preparation as startDownload, but hands the item to the manager's wait call.
     * EnvHandlerImpl uses it when the Wi-Fi-only setting blocks starting now.
     */
    private static void waitDownload(GameItem item) {
        downloadInit(item);
        DownloadManagerImpl.getInstance(KyxMobileApplication.mContext).wait(item);
    }
    
    /**
     * Picks one download source for the item and copies its URL, id, backup, parse flag and file
     * list onto the item, after pointing the manager at the user's storage root.
     */
    public static void downloadInit(GameItem item) {
        DownloadPaths[] downloadPaths = null;
        // A repeat download takes its sources from the separate again-download list.
        if (item.isAgainDownload()) {
            downloadPaths = item.getAgainDownloadPaths();
        } else {
            downloadPaths = item.getDownloadPaths();
        }
        // With no sources the method returns before touching the manager, so the item keeps
        // whatever URL and files it already had.
        if (downloadPaths == null || downloadPaths.length == 0) {
            return;
        }
        
        //修改下载路径为客户端设置路径 
        DownloadManagerImpl downloadManager = DownloadManagerImpl.getInstance(KyxMobileApplication.mContext);
        // The root is the user's install path, or the external storage root if none is set. For
        // example, "/sdcard" gives "/sdcard/selvatix/downloads/". FileEnvHandler cuts saved paths
        // back to this root at "/selvatix/downloads".
        downloadManager.changeDownloadPath(SettingSharedPreferences.getInstance().getString("download_install_path",MobileUtils.getExternalMemoryFile(KyxMobileApplication.mContext).getAbsolutePath()) + "/selvatix/downloads/");
        // The OBB path gets the bare root, without the downloads suffix.
        downloadManager.setObbExternalPath(SettingSharedPreferences.getInstance().getString("download_install_path",MobileUtils.getExternalMemoryFile(KyxMobileApplication.mContext).getAbsolutePath()));
        
        DownloadPaths selectPath = null;
        // idPoint only affects the choice when there are several sources.
        String idPoint = SettingSharedPreferences.getInstance().getString("defaultdownloadpoint");
        // 多个下载点时取与默认下载点id一致的，否则取第一个
        if (downloadPaths.length > 1) {
            // Example: with source ids 3 and 5, a saved id "5" picks id 5. A saved id "7" matches
            // neither, so the first source, id 3, is used.
            for (DownloadPaths tPath : downloadPaths) {
                if (Integer.valueOf(idPoint) == tPath.getId()) {
                    selectPath = tPath;
                    break;
                }
            }
            if (selectPath == null) {
                selectPath = downloadPaths[0];
            }
        } else {
            selectPath = downloadPaths[0];
        }
        
        List<FilePath> filePaths = selectPath.getFiles();
        if (filePaths != null && filePaths.size() > 0) {
            // The list is copied into a new ArrayList, so later changes to the item's files do not
            // alter the source's list. A null or empty list leaves the item's files as they were.
            item.setFiles(new ArrayList<FilePath>(filePaths));
        }
        item.setApkpath(selectPath.getUrl());
        item.setDriveType(selectPath.getId());
        item.setDefaultDownloadPath(selectPath.getBackup());
        item.setNeedLoadUrl(selectPath.isParse());
    }

    /**
     * Shared by networkStartAllTask and showWifiDialog. Each new dialog replaces the reference
     * that earlier callbacks also read.
     */
    static GuiderDialog wifiDialog;
    /**
     * Read by the showFileDialog callbacks at click time.
     */
    private static GuiderDialog fileDialog;

    /**
     * 获取字符串信息
     */
    static String getString(Context context, int id) {
        return context.getResources().getString(id);
    }

    /**
     * One instance serves a whole chain, so every step reports against the same item and context.
     */
    public static class EnvHandlerImpl implements EnvHandlerListener {
        private GameItem item;
        private Context mContext;

        public EnvHandlerImpl(GameItem item, Context mContext) {
            this.item = item;
            this.mContext = mContext;
        }

        @Override
        public void interrupt(int highByte) {
            String name = "";
            switch (highByte) {
            case IEnvHandler.NETWORK_NONE:
                Toast.makeText(mContext, "没有检测到可用网络，无法下载", Toast.LENGTH_SHORT).show();
                break;
            case IEnvHandler.NETWORK_UNWIFI:
                boolean isOnlyWifi = SettingSharedPreferences.getInstance().getBoolean("download_wifi");
                // With Wi-Fi-only on, the item is queued through waitDownload instead of started.
                // With it off, the user is asked first.
                if (isOnlyWifi) {
                    waitDownload(item);
                } else {
                    showWifiDialog(mContext, item);
                }
                break;
            // PERFECT is what every step sends when it passes with no next step, so this is the
            // start-download path.
            case IEnvHandler.PERFECT:
                startDownload(item);
                break;
            case IEnvHandler.SPACE_NONE:
                Toast.makeText(mContext, "空间不足，清理空间后再试", Toast.LENGTH_SHORT).show();
                break;
            case IEnvHandler.SPACE_NONE_SUPPORT_ENOUGH:
                Toast.makeText(mContext, "空间不足，切换到其他存储空间再试", Toast.LENGTH_SHORT).show();
                break;
            // Both storage errors open the redownload dialog and differ only in the message shown.
            case IEnvHandler.ERROR_FILE_NOT_EXIST:
                name = "亲，文件丢失，是否重新下载？";
                showFileDialog(mContext, item, name);
                break;
            case IEnvHandler.ERROR_STORAGE_NOT_EXIST:
                name = "亲，存储卡未插入，是否重新下载？";
                showFileDialog(mContext, item, name);
                break;
            // Codes not listed here are ignored.
            default:
                break;
            }
        }
    }
}
