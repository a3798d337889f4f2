/*
 * Coordinates game downloads for the app: a lazily created singleton holds in-memory records of
 * unfinished downloads, finished downloads and finished items kept apart from history, restored
 * from a DatabaseProvider after init. Public calls such as start, wait, stop and cancel mostly
 * post Runnable commands, either to a fixed pool of six threads or to a Handler, so their effects
 * land later and on other threads. Start and wait build a ManagerBean with its save paths and
 * Downloader, queue it in waitTasks, and RunWaitItemsCommand moves queued beans into runningTasks
 * while fewer than options.limiter are running. The inner DownloadListener receives every
 * downloader callback, updates bean status, database rows and progress text, forwards events to
 * registered wrap listeners and sends analytics logs. init must run first, because start and wait
 * query the provider on the caller's thread and queued commands poll until the database load
 * finishes; every change to waitTasks happens while holding lock.
 */
package com.selvatix.core.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.selvatix.core.analytics.v1.domain.AnalyticsPolicy;
import com.selvatix.core.analytics.v1.statistics.AnalyticsType;
import com.selvatix.core.analytics.v1.statistics.EventId;
import com.selvatix.core.analytics.v1.statistics.StatisticsUtils;
import com.selvatix.core.analytics.v1.statistics.bean.DownloadLogBean;
import com.selvatix.core.download.Downloader;
import com.selvatix.core.download.FileDownloadListener;
import com.selvatix.core.download.domain.Downloadable;
import com.selvatix.core.download.domain.DownloaderConstants;
import com.selvatix.core.download.domain.TaskItem;
import com.selvatix.core.manager.checker.CheckErrorStatus;
import com.selvatix.core.manager.checker.DownloadChecker;
import com.selvatix.core.manager.command.InitDataBaseCommand;
import com.selvatix.core.manager.command.ListenerCommand;
import com.selvatix.core.manager.command.ToastCommand;
import com.selvatix.core.manager.creator.SavePathCreator;
import com.selvatix.core.manager.creator.SavePathCreatorFactory;
import com.selvatix.core.manager.databases.DatabaseLoadListener;
import com.selvatix.core.manager.databases.DatabaseProvider;
import com.selvatix.core.manager.domain.DownloadOptions;
import com.selvatix.core.manager.domain.DownloadStatus;
import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.manager.listener.DatabaseInitListener;
import com.selvatix.core.manager.listener.DownloadWraperListener;
import com.selvatix.core.security.SecurityUtils;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.core.utils.StorageHelper;
import com.selvatix.tv.market.domain.FilePath;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 下载管理器实现类
 */
public class DownloadManagerImpl implements DownloadManager {

    private static final String TAG = DownloadManagerImpl.class.getSimpleName();
    /**
     * Speed text formats used by calculateProgress: whole numbers for K values and at most one
     * decimal for M values, so 3.47 M is shown as 3.5.
     */
    private static final DecimalFormat df_k_speed = new DecimalFormat("0");
    private static final DecimalFormat df_m_speed = new DecimalFormat("#.#");

    private Context context;
    /**
     * Created in the constructor without a Looper argument, so it posts to the looper of the
     * thread that first calls getInstance; every runMainThreadCommand lands there in posting
     * order.
     */
    private Handler handler;

    private DownloaderFactory factory;
    /**
     * One listener instance receives callbacks from every task built by createTask and is also
     * called directly by cancel and by the commands.
     */
    private DownloadListener downloadListener;

    /**
     * FIFO of beans waiting for a download slot; addWaitTask rejects a bean already here or in
     * runningTasks, and every change to it happens while holding lock.
     */
    private Queue<ManagerBean> waitTasks;
    /**
     * Beans whose task has been started; RunWaitItemsCommand compares its size with
     * options.limiter, and a bean leaves it through RunWaitItemsCommand, StopLimitCommand or
     * onComplete.
     */
    private LinkedList<ManagerBean> runningTasks;
    /**
     * Unfinished downloads keyed by item in insertion order; database rows of type -1 are loaded
     * here, and getDownloadBeanByIndex and getDownloadBeanIndex walk this order.
     */
    private LinkedHashMap<Downloadable, ManagerBean> downloadRecords;
    /**
     * Finished downloads keyed by item; onComplete rebuilds the map so the newest item comes
     * first, and database rows of type -2 whose file type contains apk, gpk or obb are loaded
     * here.
     */
    private LinkedHashMap<Downloadable, ManagerBean> historyRecords;
    /**
     * Finished items kept out of history: on completion those whose file type contains nes, and on
     * load any type -2 row whose file type contains none of apk, gpk or obb.
     */
    private LinkedList<ManagerBean> noInstallRecords;
    /**
     * Replaced by a synchronized view in the constructor; DownloadListener iterates it to fan
     * every event out to the registered listeners.
     */
    private Set<DownloadWraperListener> wrapListeners;

    /**
     * Beans whose last error was one of the four network codes handled in onError; onPrepare
     * removes a bean when it is queued again. getNetErrorTask hands out this synchronized list
     * itself.
     */
    private List<ManagerBean> netErrorTask;

    // 线程池
    private ExecutorService executor;

    /**
     * Set by init; start and wait query it on the caller's thread through fileCompleteVerify, so
     * they need init to have run first.
     */
    private DatabaseProvider<Downloadable> provider;

    /**
     * Monitor held by addWaitTask, removeWaitItems, getRunningItem and the run, stop-all and
     * stop-limit commands while they touch the two task queues.
     */
    private Object lock;

    // 默认更新频率
    private long updateRate = 1500;

    // 测量器
    private DownloadChecker checker;

    // 下载存储目录
    private String downloadBasePath;

    /**
     * Root used for obb files in createBean when an item installs data to the sd card but has no
     * data root path of its own; set it before such items are started.
     */
    private String mObbExternalPath;

    /**
     * Created once in getInstance; the context passed on later calls is ignored.
     */
    private static DownloadManagerImpl INSTANCE = null;

    /**
     * Stamped on each new item as its downloader version and used to pick the path creator;
     * getPathCreator caches the first creator, so a later setVersion changes only the stamped
     * value.
     */
    private int VERSION = 7;

    private SavePathCreator pathCreator;
    /**
     * Holds the running limit, the base path and the database init listener given to init;
     * RunWaitItemsCommand and StopLimitCommand read the limit on every loop pass.
     */
    private DownloadOptions options;

    /**
     * isInited is true for both INITING and INITED. init sets INITING, only InitSuccessCommand
     * sets INITED, and a database load error resets to UNINIT.
     */
    private static final int INITED = -2;
    private static final int INITING = -1;
    private static final int UNINIT = 0;

    /**
     * Atomic because init, InitDBListener and InitSuccessCommand write it while pool threads in
     * StartCommand and WaitCommand poll it.
     */
    private AtomicInteger initStatus = new AtomicInteger(UNINIT);

    /**
     * The version argument matters only on the first call; after that the cached creator is
     * returned whatever version is passed.
     */
    private SavePathCreator getPathCreator(int version) {
        if (pathCreator == null) {
            pathCreator = SavePathCreatorFactory.getInstance().getDownloader(version);
        }
        return pathCreator;
    }

    private DownloadManagerImpl(Context context) {
        this.context = context;
        this.lock = new Object();
        this.wrapListeners = new HashSet<DownloadWraperListener>();
        this.factory = DownloaderFactory.getInstance();
        this.handler = new Handler();
        this.downloadRecords = new LinkedHashMap<Downloadable, ManagerBean>();
        this.historyRecords = new LinkedHashMap<Downloadable, ManagerBean>();
        this.noInstallRecords = new LinkedList<ManagerBean>();

        this.waitTasks = new LinkedList<ManagerBean>();
        this.runningTasks = new LinkedList<ManagerBean>();
        // Six worker threads run all sub-thread commands; a StartCommand or WaitCommand waiting
        // for the database load holds one of them, so six such waits hold back every later
        // command, cancels and queue runs included, until the load ends.
        this.executor = Executors.newFixedThreadPool(6);

        this.downloadListener = new DownloadListener();

        this.netErrorTask = new ArrayList<ManagerBean>();
        // The raw collections are replaced by synchronized views, so add, remove and contains from
        // the listener and the pool threads go through one monitor per collection.
        netErrorTask = Collections.synchronizedList(netErrorTask);
        wrapListeners = Collections.synchronizedSet(wrapListeners);
    }

    /**
     * 单例获取DownloadManager
     *
     * @param context 上下文
     * @return DownloadManager instance
     */
    public static DownloadManagerImpl getInstance(Context context) {
        // Double-checked locking on the class object builds the instance once; the first caller
        // decides the stored context and the looper the Handler posts to.
        if (INSTANCE == null) {
            synchronized (DownloadManagerImpl.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DownloadManagerImpl(context);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * A set, so registering the same listener twice keeps one entry and one callback per event.
     */
    @Override
    public void registerWrapListener(DownloadWraperListener listener) {
        this.wrapListeners.add(listener);
    }

    @Override
    public void unregisterWrapListener(DownloadWraperListener listener) {
        this.wrapListeners.remove(listener);
    }

    @Override
    public void unregisterAllListener() {
        this.wrapListeners.clear();
    }

    /**
     * Runs the checker for new items; start(item, false) skips it.
     */
    @Override
    public synchronized void start(Downloadable item) {
        start(item, true);
    }

    @Override
    public synchronized void start(Downloadable item, boolean check) {
        // fileCompleteVerify queries the database on this thread. Only -8003 lets the start go
        // ahead; any other value is posted as onError with that value as error code, and because
        // it is not above -7000, onError does not run the wait queue.
        int type = fileCompleteVerify(item);
        if(type != -8003) {
            try {
                // The error carries a new ERROR bean, not the bean held in downloadRecords, so the
                // stored bean keeps its status.
                this.runMainThreadCommand(new ListenerCommand(downloadListener, "onError",
                        type,
                        -1, "file complete verify : " + type,
                        new ManagerBean(0, DownloadStatus.ERROR, item), "fileCompleteVerify"));
            } catch (Throwable e) {
                e.printStackTrace();
            }

        } else {
            // StartCommand waits on a pool thread for the database load, then queues the item and
            // starts the download service.
            this.runSubThreadCommand(new StartCommand(item, check));
        }
    }

    /**
     * Same verification as start, but WaitCommand only queues the item and never starts the
     * service, so the download begins when some later call runs the wait queue.
     */
    @Override
    public synchronized void wait(Downloadable item) {
        int type = fileCompleteVerify(item);
        if(type != -8003) {
            try {
                this.runMainThreadCommand(new ListenerCommand(downloadListener, "onError",
                        type,
                        -1, "file complete verify : " + type,
                        new ManagerBean(0, DownloadStatus.ERROR, item), "fileCompleteVerify"));
            } catch (Throwable e) {
                e.printStackTrace();
            }

        } else {
            this.runSubThreadCommand(new WaitCommand(item, true));
        }
    }

    /**
     * Returns -8003 when the item has no database row, when any of its files already exists, or
     * when its save path is empty or exists. Returns -8002 when the storage root above
     * "/selvatix/downloads" reports no size or is missing. Returns -8001 when a row exists but
     * none of its files do.
     */
    private int fileCompleteVerify(Downloadable item) {

        boolean flag = false;
        final String tempSuffix = ".temp";

        // 检测数据库是否存在
        int result;
        // Lookup by key: an item without a stored row has never been queued and passes straight
        // through with -8003.
        Downloadable dbItem = this.provider.query(item.getKey());

        if (null == dbItem) {
            result = -8003;
        } else {
            // 数据库存在, 检查文件是否存在
            GameItem gameItem = (GameItem) item;

            // 查询文件路径
            List<FilePath> gameFiles = gameItem.getFiles();
            // The file list branch also takes an obb item with no file list: the loop then sees an
            // empty list, and the get(0) further down throws, is caught and yields -8001.
            if (gameFiles != null || ("obb").equalsIgnoreCase(gameItem.getFileType())) {

                List<FilePath> filePaths = gameFiles != null ? gameFiles : Collections.<FilePath>emptyList();
                for (FilePath value : filePaths) {
                    // apk文件
                    if (value.getFileType() == 1) {
                        // createTask writes apk files as name plus .temp; folder paths set by
                        // createBean end with a separator, so plain concatenation names that same
                        // temp file.
                        StringBuilder strBuilder = new StringBuilder(String.valueOf(value.getPath()))
                                .append(value.getFileName())
                                .append(tempSuffix);
                        String apkSavePath = strBuilder.toString();
                        File f = new File(apkSavePath);
                        if (f.exists()) {
                            flag = true;
                        }
                    } else if(value.getFileType() == 4){    //gpk文件
                        // gpk files are written under their final name, so that name is what is
                        // checked.
                        StringBuilder strBuilder = new StringBuilder(String.valueOf(value.getPath()))
                                .append(value.getFileName());
                        String gpkSavePath = strBuilder.toString();
                        if (gpkSavePath != null) {
                            File gpkFile = new File(gpkSavePath);
                            if (gpkFile.exists()) {
                                flag = true;
                            }

                        }

                    } else {    // obb文件
                        // Any other type, such as the obb types 2 and 3, is checked under its
                        // final name.
                        StringBuilder strBuilder = new StringBuilder(String.valueOf(value.getPath()))
                                .append(value.getFileName());
                        String obbSavePath = strBuilder.toString();
                        File f = new File(obbSavePath);
                        if (f.exists()) {
                            flag = true;
                        }
                    }
                }
                // 文件已存在
                if (flag) {
                    // One existing file is enough to treat the download as resumable and let the
                    // start go ahead.
                    result = -8003;
                } else {
                    try{
                        String installPath = ((GameItem)item).getFiles().get(0).getPath();
                        // Cuts the path back to the storage root, so
                        // "/storage/sdcard1/selvatix/downloads/com.x/" becomes
                        // "/storage/sdcard1". If the marker is absent, substring(0, -1) throws,
                        // the exception is caught, and the result is -8001.
                        int index = installPath.lastIndexOf("/selvatix/downloads");
                        installPath = installPath.substring(0,index);
                        boolean isPathExist = isDownloadInstallPathExist(installPath);
                        if(!isPathExist){
                            return -8002;
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    result = -8001;
                }
            } else {
                // Items without a file list and not of obb type are checked through their single
                // save path.
                String path = gameItem.getSavePath();

                // 文件存储路径为空 有可能url是空的
                if (TextUtils.isEmpty(path)) {
                    result = -8003;
                } else {
                    File f = new File(path);
                    if (f.exists()) {
                        result = -8003;
                    } else {
                        try{
                            String installPath = ((GameItem)item).getSavePath();
                            // Same cut back to the storage root as in the file list branch, with
                            // the same fallback to -8001 when the marker is missing.
                            int index = installPath.lastIndexOf("/selvatix/downloads");
                            installPath = installPath.substring(0,index);
                            boolean isPathExist = isDownloadInstallPathExist(installPath);
                            if(!isPathExist){
                                return -8002;
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }

                        result = -8001;
                    }
                }
            }
        }
        return result;
    }

    /**
     * False when MobileUtils reports a total size of zero or less for the path, or when the path
     * does not exist; fileCompleteVerify then returns -8002.
     */
    private boolean isDownloadInstallPathExist(String path){
        long total = MobileUtils.getTotalMemorySize(path);
        boolean result = true;
        if(total <= 0){
            return false;
        }
        File filePath = new File(path);
        if(!filePath.exists()){
            return false;
        }


        return result;
    }

    /**
     * A running task is asked to stop itself; otherwise the item is only taken out of the wait
     * queue on a pool thread, and an item with no bean in downloadRecords is left alone.
     */
    @Override
    public synchronized void stop(Downloadable item) {
        Log.i("mzw_download_manager", "stop:" + item);
        ManagerBean bean = downloadRecords.get(item);
        Downloader<ManagerBean> task = bean == null ? null : bean.getTask();
        if (task != null && task.isRunning()) {
            Log.i("mzw_download_manager", "task stop:" + item);
            task.stop();
        } else {
            // 任务未运行时移除等待项
            this.runSubThreadCommand(new RemoveWaitItemCommand(item));
        }
    }

    /**
     * Removes the bean from downloadRecords at once so the next data change shows the list without
     * it. A type 0 bean is cancelled by its running task or, when none runs, by onCanceling on
     * this thread; other beans by a CancelCommand on the pool. Items not in downloadRecords are
     * dropped from history and the no-install list, files included.
     */
    @Override
    public void cancel(Downloadable item) {

        if (downloadRecords.containsKey(item)) {
            ManagerBean bean = downloadRecords.remove(item);
            int type = bean.getType();
            if (type == 0) {
                Downloader<ManagerBean> task = bean == null ? null : bean.getTask();
                if (task != null && task.isRunning()) {
                    task.cancel();
                } else {
                    downloadListener.onCanceling(bean);
                }
                downloadListener.onDataChanged();
            } else {
                downloadListener.onDataChanged();
                runSubThreadCommand(new CancelCommand(bean, true));
            }
        } else {
            ManagerBean bean = historyRecords.get(item);
            if (bean != null) {
                deleteHistory(bean, true);
            }

            // getNoInstallBean matches by app id or by package name, so this can remove an entry
            // that shares only the package name with item.
            ManagerBean mb = this.getNoInstallBean(item);
            if(mb != null){
                deleteHistory(mb,true);
            }
        }
    }

    /**
     * Same routing as cancel(item), except that deletePacket decides whether files are deleted,
     * and the not-running case runs the cancel steps inline: status change, CancelCommand on this
     * thread, then a pool command that frees the bean's running slot and starts waiting items.
     */
    @Override
    public void cancel(Downloadable item, boolean deletePacket) {

        if (downloadRecords.containsKey(item)) {
            ManagerBean bean = downloadRecords.remove(item);
            int type = bean.getType();
            if (type == 0) {
                Downloader<ManagerBean> task = bean == null ? null : bean.getTask();
                if (task != null && task.isRunning()) {
                    task.cancel();
                } else {
                    downloadListener.changeStatus(DownloaderConstants.PROCESS_CANCELING, bean);
                    new CancelCommand(bean, true, deletePacket).run();
                    runSubThreadCommand(new RunWaitItemsCommand(bean));
                }
                downloadListener.onDataChanged();
            } else {
                downloadListener.onDataChanged();
                runSubThreadCommand(new CancelCommand(bean, true, deletePacket));
            }
        } else {
            ManagerBean bean = historyRecords.get(item);
            if (bean != null) {
                deleteHistory(bean, deletePacket);
            }

            ManagerBean mb = this.getNoInstallBean(item);
            if(mb != null){
                deleteHistory(mb,deletePacket);
            }
        }
    }

    /**
     * downloadRecords is consulted before historyRecords; items held only in noInstallRecords
     * report NULL.
     */
    @Override
    public DownloadStatus getStatus(Downloadable item) {
        ManagerBean bean = downloadRecords.get(item);
        if (bean == null)
            bean = historyRecords.get(item);
        return bean != null ? bean.getStatus() : DownloadStatus.NULL;
    }

    /**
     * With a null bean nothing is removed from runningTasks; the command only fills free slots
     * from the wait queue.
     */
    @Override
    public void runWaitItems() {
        this.runSubThreadCommand(new RunWaitItemsCommand(null));
    }

    @Override
    public void stopAll() {
        this.runSubThreadCommand(new StopAllCommand());
    }

    /**
     * The commands read options.limiter, not this argument, so limit only chooses which command
     * runs. With three running and limit 2, StopLimitCommand runs; with one running,
     * RunWaitItemsCommand fills free slots.
     */
    @Override
    public void changeLimit(int limit) {
        if (this.runningTasks.size() >= limit) {
            this.runSubThreadCommand(new StopLimitCommand());
        } else {
            this.runSubThreadCommand(new RunWaitItemsCommand(null));
        }
    }

    /**
     * Closes the database provider; a failing close is printed and ignored.
     */
    @Override
    public void release() {
        if (provider != null) {
            try {
                provider.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getRunningCount() {
        return this.runningTasks.size();
    }

    @Override
    public int getHistoryCount() {
        return this.historyRecords.size();
    }

    @Override
    public int getDownloadCount() {
        return this.downloadRecords.size();
    }

    @Override
    public boolean isDownloadItem(Downloadable item) {
        return this.downloadRecords.containsKey(item);
    }

    /**
     * True only when the item is in historyRecords and its bean's type is 1.
     */
    @Override
    public boolean isHistoryItem(Downloadable item) {
        ManagerBean bean = this.historyRecords.get(item);
        return bean == null || bean.getType() != 1 ? false : true;
    }

    @Override
    public boolean isExists(Downloadable item) {
        return isDownloadItem(item) || isHistoryItem(item);
    }

    @Override
    public int getVersion() {
        return VERSION;
    }

    /**
     * Queues the runnable on the Handler's looper; it runs later, after runnables posted before
     * it.
     */
    private void runMainThreadCommand(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Runs on one of the six pool threads; commands posted one after another can run at the same
     * time and finish in any order.
     */
    private void runSubThreadCommand(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Ignored while INITING or INITED. Setting INITING before the database load is posted makes
     * commands issued meanwhile wait instead of failing with -8000; a load error sets UNINIT
     * again, so init can then be repeated.
     */
    @Override
    public void init(DatabaseProvider provider, DownloadChecker checker, DownloadOptions options) {
        if (!this.isInited()) {
            this.provider = provider;
            this.checker = checker;
            downloadBasePath = options.downloadBasePath;
            this.options = options;
            initStatus.set(INITING);
            this
                    .runSubThreadCommand(new InitDataBaseCommand(provider, context,
                            new InitDBListener(options.managerListener), "selvatix_mobile_downloads.db",
                            ManagerConstants.DB_PATH));
        }
    }

    private String getDownloadBasePath() {
        return downloadBasePath;
    }

    @Override
    public boolean isInited() {
        return initStatus.get() != UNINIT;
    }

    /**
     * 启动时检测数据库的数据是否可用
     */
    public void restoreDownloadable() {
        // Rewrites the paths of records whose files are missing to another storage volume where
        // the file exists; the new paths stay in memory and are not written to the database here.
        downloadablePathCheck(this.historyRecords);
        downloadablePathCheck(this.downloadRecords);
        downloadablePathCheck(this.noInstallRecords);
    }

    /**
     * Items with a file list have each file path checked; items without one have their single save
     * path checked.
     */
    public void downloadablePathCheck(LinkedList<ManagerBean> noInstallRecords){

        for (ManagerBean mb : noInstallRecords) {
            GameItem item = (GameItem)mb.getItem();

            List<FilePath> filePaths = item.getFiles();
            if(filePaths != null){
                replacePathHandler(item,true);
            } else {
                replacePathHandler(item,false);
            }
        }
    }

    /**
     * Same check over the map's values; entries stay in place and only the path fields of their
     * items change.
     */
    public void downloadablePathCheck(LinkedHashMap<Downloadable, ManagerBean> map){
        Set<Map.Entry<Downloadable, ManagerBean>> set = map.entrySet();
        Iterator<Map.Entry<Downloadable, ManagerBean>> iter = set.iterator();
        while(iter.hasNext()){
            Map.Entry<Downloadable, ManagerBean> entry = iter.next();
            ManagerBean mb = entry.getValue();
            GameItem item = (GameItem)mb.getItem();

            List<FilePath> filePaths = item.getFiles();
            if(filePaths != null){
                replacePathHandler(item,true);
            } else {
                replacePathHandler(item,false);
            }
        }
    }

    /**
     * isObb is true whenever the item has a files list. apk entries (type 1) are re-rooted at
     * "/selvatix" and types 2 and 3 at "/Android". Existing paths are left alone, and a path with
     * no match keeps its old value.
     */
    private void replacePathHandler(GameItem item, boolean isObb){
        if(isObb){
            List<FilePath> filePaths = item.getFiles();
            for(FilePath filePath : filePaths){
                int type = filePath.getFileType();
                String path = filePath.getPath();
                String resultPath = null;
                if(type == 1 && !TextUtils.isEmpty(path)){
                    File fileOrDirectory = new File(path);
                    if(fileOrDirectory.exists()){
                        int index = path.indexOf("/selvatix");
                        if(index < 0){
                            continue;
                        }
                        continue;
                    }else{
                        // Only a missing apk path is looked up on other volumes, by its /selvatix
                        // segment.
                        resultPath = storagePathMatching(path,"/selvatix");
                    }
                }
                if((type == 2 || type == 3) && !TextUtils.isEmpty(path)){
                    File fileOrDirectory = new File(path);
                    if(fileOrDirectory.exists()){
                        int index = path.indexOf("/Android");
                        if(index < 0){
                            continue;
                        }
                        continue;
                    }else{
                        // A missing obb path is looked up on other volumes by its /Android
                        // segment.
                        resultPath = storagePathMatching(path,"/Android");
                    }
                }

                // A failed lookup gives null, so the old path stays.
                if(!TextUtils.isEmpty(resultPath)){
                    filePath.setPath(resultPath);
                }
            }
        } else{
            // Single-file items: a missing save path is looked up on other volumes by its
            // /selvatix segment.
            String path = item.getSavePath();
            if (!TextUtils.isEmpty(path)) {
                File f = new File(path);
                if (!f.exists()) {
                    String resultPath = storagePathMatching(path,"/selvatix");
                    if(!TextUtils.isEmpty(resultPath)){
                        item.setSavePath(resultPath);
                    }
                }
            }
        }
    }

    /**
     * "/storage/sdcard0/selvatix/a.apk" tried on volume "/storage/sdcard1" becomes
     * "/storage/sdcard1/selvatix/a.apk". The first existing candidate wins. The first pass trims
     * path to the part starting at parameter, so later volumes reuse the same suffix. A path
     * without parameter gives null.
     */
    private String storagePathMatching(String path, String parameter){
        // The volume order from StorageHelper decides which candidate wins when the file exists on
        // more than one volume.
        List<StorageHelper.StorageVolume> volumes = StorageHelper.getAllStorages(true,context);
        String resultPath = null;
        for(StorageHelper.StorageVolume volume : volumes){
            String currentStorageRoot = volume.file.getAbsolutePath();
            int kyxIndex = path.indexOf(parameter);
            if(kyxIndex < 0){
                return null;
            }
            path = path.substring(kyxIndex,path.length());
            resultPath = currentStorageRoot+path;
            File f = new File(resultPath);
            if(f.exists()){
                return resultPath;
            }
        }
        return null;
    }

    /**
     * 添加等待任务
     *
     * @param bean
     */
    private void addWaitTask(ManagerBean bean) {
        // Called from pool threads by the start and wait commands and on the Handler by
        // StopLimitCommand. A bean already waiting or running is ignored; otherwise it is set to
        // WAIT, appended, and onPrepare is posted, which clears its error and its network-error
        // entry.
        synchronized (lock) {
            if (!waitTasks.contains(bean) && !this.runningTasks.contains(bean)) {
                bean.setStatus(DownloadStatus.WAIT);
                waitTasks.offer(bean);
                this.runMainThreadCommand(new ListenerCommand(downloadListener, "onPrepare", bean));
            }
        }
    }

    /**
     * 删除等待项
     *
     * @param bean
     */
    private void removeWaitItems(ManagerBean bean) {
        // The status becomes STOPED even when the bean is not in the queue, for instance after it
        // has moved to runningTasks.
        synchronized (lock) {
            waitTasks.remove(bean);
            bean.setStatus(DownloadStatus.STOPED);
        }
    }

    // start service
    private void notifyDownload() {

        // The action is the package name followed by _start and setPackage limits the intent to
        // this app, so only a service of this app that handles that action can receive it.
        Intent intent = new Intent(context.getPackageName() + "_start");
        intent.setPackage(context.getPackageName());
        if (context != null && intent != null) {
            context.startService(intent);
        }
    }

    /**
     * The history entry goes at once so listeners see the change; the database row and the apk or
     * gpk files are deleted later on a pool thread, and obb files stay.
     */
    @Override
    public void deleteInstallPack(ManagerBean bean) {
        try {
            historyRecords.remove(bean.getItem());
            downloadListener.onDataChanged();
            this.runSubThreadCommand(new DeleteInstallPackCommand(bean));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 根据type 判断
    private void deleteFiles(Downloadable item, boolean apk) {
        // With apk true only type 1 and 4 files are removed: the file, its .temp copy and
        // packagename.apk in the same folder. With apk false every listed file is removed, falling
        // back to its .temp copy when the plain delete fails. Items without a file list lose their
        // save path file. Errors are printed and ignored.
        try {
            List<FilePath> filePaths = null;

            // 如果是gamedo
            if (item instanceof GameItem) {
                filePaths = ((GameItem) item).getFiles();
            }

            if (filePaths != null && !filePaths.isEmpty()) {
                for (FilePath value : filePaths) {
                    // Folder paths set by createBean already end with a separator; File collapses
                    // the doubled separator, so this names the same file.
                    StringBuilder tempBuilder = new StringBuilder(String.valueOf(value.getPath()))
                            .append(File.separator)
                            .append(value.getFileName());
                    File f = new File(tempBuilder.toString());

                    if (apk) {
                        if (value.getFileType() == 1 || value.getFileType() == 4) { // apk
                            // gpk
                            f.delete();
                            // apk downloads are saved as name.temp
                            new File(f.getAbsolutePath() + ".temp").delete();
                            // 删除安装包
                            StringBuilder packBuilder = new StringBuilder(String.valueOf(value.getPath()))
                                    .append(File.separator)
                                    .append(value.getPackageName())
                                    .append(".apk");
                            File packFile = new File(packBuilder.toString());
                            packFile.delete();
                        }
                    } else {
                        boolean success = f.delete();
                        // 删除临时文件
                        if (!success) {
                            StringBuilder s = new StringBuilder(f.getAbsolutePath()).append(".temp");
                            File sf = new File(s.toString());
                            sf.delete();
                        }
                    }
                }
            } else {
                String path = item.getSavePath();
                File f = new File(path);
                f.delete();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建或更新到数据库
     *
     * @param create
     * @param item
     */
    private void createOrupdateDb(boolean create, Downloadable item, boolean updateOperationTime) {
        // Runs on the calling thread. create saves a new row and otherwise updates the existing
        // one; updateOperationTime stamps the current time on the item first.
        if (updateOperationTime) {
            item.setOperateTime(System.currentTimeMillis());
        }
        if (create) {
            this.provider.save(item);
        } else {
            this.provider.update(item);
        }
    }

    /**
     * 创建Task实例
     *
     * @param bean
     * @return
     */
    private Downloader<ManagerBean> createTask(ManagerBean bean) {
        // Builds one TaskItem per listed file, or one for the single save path, and hands them to
        // a Downloader chosen by the item's downloader version. apk files download to a .temp
        // file, and each apk or single save file is created empty, folders included, before the
        // task starts. Every task reports to the shared downloadListener.
        int version = (int) bean.getItem().getDownloaderVersion();
        Downloader<ManagerBean> task = factory.getDownloader(version, bean, context);
        LinkedList<TaskItem> tasks = new LinkedList<TaskItem>();

        GameItem gameItem = (GameItem) bean.getItem();
        // 判断是否有files
        ArrayList<FilePath> filePaths = gameItem.getFiles();
        if (filePaths != null && filePaths.size() != 0) {
            // 遍历下载地址
            for (FilePath value : filePaths) {
                TaskItem taskItem = new TaskItem();
                taskItem.setUrl(value.getUrl());
                taskItem.setBackupUrl(value.getBackup());

                // apk文件夹路径是以.temp形式
                String savePath;

                if (value.getFileType() != 1) {    //    obb  or  gpk
                    savePath = new StringBuilder(String.valueOf(value.getPath()))
                            .append(File.separator).append(value.getFileName())
                            .toString();
                } else { // apk
                    savePath = new StringBuilder(String.valueOf(value.getPath()))
                            .append(File.separator).append(value.getFileName())
                            .append(".temp")
                            .toString();
                }
                taskItem.setSavePath(savePath);
                taskItem.setContentLenght(value.getTotalLength());

                // 将.temp文件路径赋值给gameitem的savepath
                if (value.getFileType() == 1) {
                    // The item's save path is pointed at the apk temp file, the last one when
                    // several apk files are listed.
                    gameItem.setSavePath(savePath);
                    try {
                        File f = new File(savePath);
                        if (!new File(f.getParent()).exists()) { // 判断文件夹是否存在,不存在则创建
                            new File(f.getParent()).mkdirs(); // 创建文件夹
                        }
                        f.createNewFile(); // 创建文件
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                tasks.add(taskItem);
            }

        } else {
            // Without a file list, the item's download path is the main URL and its default
            // download path the backup.
            TaskItem taskItem = new TaskItem();
            taskItem.setUrl(bean.getItem().getDownloadPath());
            taskItem.setBackupUrl(bean.getItem().getDefaultDownloadPath());
            taskItem.setSavePath(bean.getItem().getSavePath());
            taskItem.setContentLenght(bean.getItem().getContentlength());

            try {
                File f = new File(bean.getItem().getSavePath());
                if (!new File(f.getParent()).exists()) {  // 判断文件夹是否存在,不存在则创建
                    new File(f.getParent()).mkdirs();    // 创建文件夹
                }
                f.createNewFile();  // 创建文件
            } catch (Exception e) {
                e.printStackTrace();
            }
            tasks.add(taskItem);
        }

        task.setListener(downloadListener);
        task.setTasks(tasks);
        return task;
    }

    /**
     * 创建SessionId
     *
     * @return
     */
    public String getLogSessionId() {
        // MD5 in UTF-8 of a random UUID followed by the current time in milliseconds; createBean
        // stores it once per item, and every analytics log for that item carries it.
        String uuid = UUID.randomUUID().toString();
        long time = System.currentTimeMillis();
        return SecurityUtils.getMd5(new StringBuilder(uuid).append(time).toString(), "utf-8");
    }

    /**
     * 创建管理实例
     *
     * @param item
     * @return
     */
    private ManagerBean createBean(Downloadable item) throws Exception {

        // Fills in file type, log session, save path, downloader version, type -1 and a fresh
        // session on the item, then sets the folder of each listed file. Throws IOException when a
        // computed path falls outside its base, which initTask reports as -7004.
        String url = item.getDownloadPath();
        //　 fileType
        String fileType = "";
        if (!TextUtils.isEmpty(url)) {
            // The file type is the text after the URL's last dot, so game.apk gives apk; a URL
            // without a dot gives the whole URL, since lastIndexOf returns -1 and substring starts
            // at 0.
            int index = url.lastIndexOf(".");
            fileType = url.substring(index + 1);
        }

        // A file type or log session already present on the item is kept.
        if (item instanceof GameItem) {
            if (TextUtils.isEmpty(item.getFileType())) {
                ((GameItem) item).setFileType(fileType);
            }

            if (TextUtils.isEmpty(((GameItem) item).getLogSessionId())) {
                ((GameItem) item).setLogSessionId(getLogSessionId());
            }
        }

        // 获取path
        String basePath = getDownloadBasePath();
        // Path from the cached path creator for the current base path; nes items replace it just
        // below, and gpk items further down.
        String path = this.getPathCreator(getVersion()).getSavePath(basePath, item);

        // 创建文件路径
        if (item.getFileType().equalsIgnoreCase("nes")) {
            GameItem nesItem = (GameItem) item;
            // nes files go straight under the base path, named by the title; checkInsideBase
            // throws when the title makes the canonical path leave the base, for example a title
            // containing ../.
            String nesPath = basePath + nesItem.getTitle() + ".nes";
            checkInsideBase(basePath, nesPath);
            item.setSavePath(nesPath);
        } else {
            item.setSavePath(path);
        }

        item.setDownloaderVersion(getVersion());
        // Type -1 is what InitSuccessCommand reads back into downloadRecords after a restart.
        item.setType(-1);
        // 随机数
        item.setSession(UUID.randomUUID().toString());
        ManagerBean bean = new ManagerBean(0, DownloadStatus.STOPED, item);
        if (item instanceof GameItem) {
            List<FilePath> files = ((GameItem) item).getFiles();
            if (files != null && files.size() != 0) {
                for (FilePath value : files) {
                    // For apk and gpk the folder is the creator's path with the package name as
                    // last folder. A path already containing the package name is cut before its
                    // last occurrence first: .../downloads/com.x/ becomes .../downloads/ and then
                    // .../downloads/com.x/ again, not .../com.x/com.x/.
                    if (value.getFileType() == 1 || value.getFileType() == 4) {
                        //  apk or gpk
                        if (path.contains(value.getPackageName())) {
                            int index = path.lastIndexOf(value.getPackageName());
                            path = path.substring(0, index);
                        }
                        StringBuilder strBuilder = new StringBuilder(path)
                                .append(value.getPackageName())
                                .append(File.separator);
                        String pathtemp = strBuilder.toString();
                        checkInsideBase(path, pathtemp + value.getFileName());
                        value.setPath(pathtemp);

                        // A gpk file also becomes the item's save path, which fileCompleteVerify
                        // and deleteFiles use for single-path items.
                        if (value.getFileType() == 4) {

                            StringBuilder string = new StringBuilder(value.getPath())
                                    .append(value.getFileName());
                            String strPath = string.toString();
                            item.setSavePath(strPath);
                        }

                    } else if (value.getFileType() == 2 || value.getFileType() == 3) {
                        //obb

                        GameItem gameItem = (GameItem) item;
                        // obb files go to Android/obb under external storage, or, when the item
                        // installs data to the sd card, under its data root or else under
                        // mObbExternalPath.
                        String obbPath = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath())
                                .append(File.separator).append("Android/obb").toString();
                        if (gameItem.isDatainstallsdcard()) {
                            if (!TextUtils.isEmpty(gameItem.getDataRootPath())) {
                                obbPath = new StringBuilder(gameItem.getDataRootPath())
                                        .append(File.separator).append("Android/obb").toString();
                            } else {
                                obbPath = new StringBuilder(String.valueOf(mObbExternalPath))
                                        .append(File.separator).append("Android/obb").toString();
                            }
                        }
                        // Each obb file lives in a folder named after its package, checked to stay
                        // inside the obb root.
                        String obbDir = new StringBuilder(obbPath)
                                .append(File.separator).append(value.getPackageName()).append(File.separator).toString();
                        checkInsideBase(obbPath + File.separator, obbDir + value.getFileName());
                        value.setPath(obbDir);

                    }
                }
            }
        }
        return bean;
    }

    /**
     * 检查文件路径位于基础目录之内
     *
     * @param base 基础目录
     * @param path 文件路径
     */
    private static void checkInsideBase(String base, String path) throws IOException {
        // Compares canonical paths, so .. segments and links are resolved first. A base ending in
        // a separator is the folder itself, any other base stands for its parent folder, and an
        // empty base means the working directory. The trailing separator on the prefix keeps /a/bc
        // from passing for base /a/b/.
        File baseDir;
        if (TextUtils.isEmpty(base)) {
            baseDir = new File(".");
        } else if (base.endsWith(File.separator)) {
            baseDir = new File(base);
        } else {
            File parent = new File(base).getParentFile();
            baseDir = parent != null ? parent : new File(".");
        }
        String basePrefix = baseDir.getCanonicalPath();
        if (!basePrefix.endsWith(File.separator)) {
            basePrefix = basePrefix + File.separator;
        }
        if (!new File(path).getCanonicalPath().startsWith(basePrefix)) {
            throw new IOException("save path outside " + basePrefix + ": " + path);
        }
    }

    /**
     * 显示错误状态
     *
     * @param status
     */
    private void showErrorMessage(CheckErrorStatus status, Downloadable item) {
        // Only the listed statuses are reported, as onError -6000 with the status ordinal as
        // status; other statuses stay silent but still end the start. Because -6000 is above
        // -7000, onError also runs the wait queue once.
        switch (status) {
            case NETWORK_DISABLE:
            case NETWORK_GPRS:
            case SDCARD_UNMOUNTED:
            case SDCARD_UNENOUGH:
            case REQUIRED_GOOGLEPLAY:
            case REQUIRED_ACCOUNT_GOOGLE:
            case REQUIRED_BACKGROUNDDATA:
                this.runMainThreadCommand(new ListenerCommand(downloadListener, "onError",
                        -6000, status.ordinal(),
                        new String(), new ManagerBean(0, DownloadStatus.ERROR,
                        item), "ERROR_CHECK:" + status.ordinal()));
                break;

            default:
                break;
        }
    }

    /**
     * Returns a 0 to 1 fraction eased by a square root: 25 of 100 is 25 percent, sqrt gives 5,
     * times 10 is 50, over 100 is 0.5; 100 of 100 gives 1.0. calculateProgress multiplies the
     * total by it for the loaded-size text.
     */
    public float progressConvert(long current, long totalLenght) {
        float progress = (float) current / totalLenght;
        float result = progress * 100;
        // 对进度做平缓
        result = (float) (Math.sqrt(result) * 10) / 100;
        return result;
    }

    /**
     * Returns the live list, not a copy.
     */
    public LinkedList<ManagerBean> getNoInstallRecords(){
        return this.noInstallRecords;
    }

    /**
     * item must be a GameItem. The first bean whose app id equals the item's, or whose package
     * name matches ignoring case, wins; null when none matches.
     */
    public ManagerBean getNoInstallBean(Downloadable item){
        ManagerBean result = null;
        GameItem targetItem = (GameItem)item;

        for (ManagerBean bean : noInstallRecords) {
            GameItem game = (GameItem)bean.getItem();
            if(game.getAppid() == targetItem.getAppid() || game.getPackagename().equalsIgnoreCase(targetItem.getPackagename())){
                result = bean;
                break;
            }
        }
        return result;
    }

    public int getNoInstallCount(){
        return noInstallRecords.size();
    }

    /*
     * ================================================================ 自定义实现部分
     * ================================================================
     */

    @Override
    public int getCount() {
        // Counts downloads and history; the no-install list is not included.
        return this.getDownloadCount() +
                this.getHistoryCount();
    }

    @Override
    public ManagerBean getDownloadBean(Downloadable item) {
        return this.downloadRecords.get(item);
    }

    /**
     * Walks downloadRecords in insertion order, so each call costs up to the map size; null when
     * pos is negative or past the end.
     */
    @Override
    public ManagerBean getDownloadBeanByIndex(int pos) {
        int index = 0;
        for (ManagerBean value : this.downloadRecords.values()) {
            if (index++ == pos)
                return value;
        }
        return null;
    }

    /**
     * Compares items by identity, not equals, so an equal but distinct item gives -1.
     */
    public int getDownloadBeanIndex(Downloadable item) {
        int index = 0;
        for (ManagerBean value : this.downloadRecords.values()) {
            if (value.getItem() == item)
                return index;
            index++;
        }
        return -1;
    }

    @Override
    public ManagerBean getHistoryBeanByIndex(int pos) {
        int index = 0;
        for (ManagerBean value : this.historyRecords.values()) {
            if (index++ == pos)
                return value;
        }
        return null;
    }

    /**
     * Also removes the bean from the no-install list, and deletes its files on a pool thread after
     * the database row.
     */
    @Override
    public void deleteHistory(ManagerBean bean) {
        try {
            historyRecords.remove(bean.getItem());
            noInstallRecords.remove(bean);
            downloadListener.onDataChanged();
            this.runSubThreadCommand(new DeleteHistoryCommand(bean, true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ManagerBean getHistoryBean(Downloadable item) {
        return historyRecords.get(item);
    }

    /**
     * Returns null only for an empty list; an index past the end throws.
     */
    @Override
    public ManagerBean getRunningItem(int index) {
        synchronized (lock) {
            return this.runningTasks.size() > 0 ? this.runningTasks.get(index) : null;
        }
    }

    /**
     * Only beans created afterwards by createBean use the new base; existing items keep their
     * paths.
     */
    @Override
    public void changeDownloadPath(String downloadBasePath) {
        this.downloadBasePath = downloadBasePath;
    }

    /**
     * Exact, case-sensitive package match; any exception, such as from an item without a package
     * name, is printed and gives false.
     */
    @Override
    public boolean haveHistoryItem(String packageName) {
        boolean result = false;
        try {
            String targetPackageName = packageName;
            for (ManagerBean value : this.historyRecords.values()) {
                Downloadable item = value.getItem();
                if (item.getPackagename().equals(targetPackageName)) {
                    result = true;
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * First history bean with exactly this package name, or null; exceptions are printed and give
     * null.
     */
    @Override
    public ManagerBean getHistoryItem(String packageName) {
        ManagerBean result = null;
        try {
            for (ManagerBean value : this.historyRecords.values()) {
                Downloadable item = value.getItem();
                if (item.getPackagename().equals(packageName)) {
                    result = value;
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public List<ManagerBean> getNetErrorTask() {
        return this.netErrorTask;
    }

    /**
     * The database row is written, stamped with the current time, only when the item is new to
     * history; listeners hear of a data change either way.
     */
    @Override
    public void addHistory(Downloadable item) {

        try {
            if (!historyRecords.containsKey(item)) {
                // 把item 存到数据库
                this.createOrupdateDb(true, item, true);
                historyRecords.put(item, new ManagerBean(0, DownloadStatus.NULL, item));
            }
            downloadListener.onDataChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies to tasks queued afterwards through task.setUpdateRate, and at once to the interval
     * calculateProgress waits between text refreshes.
     */
    @Override
    public void setUpdateRate(long updateRate) {
        this.updateRate = updateRate;
    }

    @Override
    public void setVersion(int version) {
        VERSION = version;
    }

    public DownloadOptions getOptions() {
        return options;
    }



    /**
     * 删除历史记录
     */
    @Override
    public void deleteHistory(ManagerBean bean, boolean deleteFile) {
        // Removes the bean from whichever in-memory collection holds it, tells listeners, then
        // deletes the database row and, when deleteFile is true, every listed file on a pool
        // thread.
        try {
            if (historyRecords.containsKey(bean.getItem())) {
                historyRecords.remove(bean.getItem());
            }
            if(noInstallRecords.contains(bean)){
                noInstallRecords.remove(bean);
            }
            downloadListener.onDataChanged();
            this.runSubThreadCommand(new DeleteHistoryCommand(bean, deleteFile));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read by createBean for obb folders, so it must be set before such items are started.
     */
    @Override
    public void setObbExternalPath(String path) {
        this.mObbExternalPath = path;
    }

    /**
     * Single callback sink for all downloaders: it keeps bean status, timing and progress text
     * current, writes database changes, forwards events to wrapListeners and sends analytics.
     * Several callbacks are also reached through ListenerCommand objects posted on the Handler
     * with the callback's name.
     */
    private class DownloadListener implements FileDownloadListener<ManagerBean> {

        private void changeStatus(int status, ManagerBean bean) {
            for (DownloadWraperListener value : wrapListeners) {
                value.onChangeStatus(status, bean);
            }
        }

        public void onDataChanged() {
            for (DownloadWraperListener value : wrapListeners) {
                value.onDataChanged();
            }
        }

        /**
         * Adds the time since the bean's start time to the use time stored in the database row and
         * copies the total onto the item; a start at 10000 ms and end at 25000 ms adds 15000.
         * Zeroing the start time first means a second end callback adds nothing; nothing is added
         * when the row is gone.
         */
        public void reportDownloadEnd(ManagerBean data) {
            try{
                long startTime = data.getDownloadStartTime();
                if(startTime > 0){
                    long mUseTime = (System.currentTimeMillis() - startTime);
                    // 把开始时间设置为0, 防止重复计算的情况
                    data.setDownloadStartTime(0);
                    if(mUseTime > 0){
                        Downloadable item = data.getItem();
                        Downloadable memItem = provider.query(item.getKey());
                        if(memItem != null){
                            memItem.setDownloadUseTime(memItem.getDownloadUseTime() + mUseTime);
                            item.setDownloadUseTime(memItem.getDownloadUseTime());
                            // 更新到数据库
                            createOrupdateDb(false,memItem,false);
                            Log.i("mzw_download_usetime", "usetim:" + memItem.getDownloadUseTime());
                        }
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Reached through the ListenerCommand that addWaitTask posts; clears the last error,
         * starts the use-time clock and tells listeners the item is waiting.
         */
        @Override
        public void onPrepare(ManagerBean data) {
            if (netErrorTask.contains(data)) {
                // The removal runs inside the log call, so deleting this line would leave the bean
                // in the network-error list.
                Log.d("jht", "remove:" + netErrorTask.remove(data));
            }
            data.setErrorCode(0);
            data.setErrorMsg(null);
            data.setStatus(DownloadStatus.WAIT);
            data.setDownloadStartTime(System.currentTimeMillis());

            changeStatus(DownloaderConstants.PROCESS_WAIT, data);
        }

        /**
         * Clearing the previous time makes the next calculateProgress take a fresh baseline
         * instead of measuring speed against an earlier run.
         */
        @Override
        public void onStarting(ManagerBean data) {
            data.setPreviousLen(0);
            data.setPreviousTime(0);
            data.setPreviousLen(0);
            data.setPreviousProgress(0);
            data.setPreviousPercentText("".intern());
            data.setPreviousSizeText("".intern());
            data.setStatus(DownloadStatus.STARTING);

            changeStatus(DownloaderConstants.PROCESS_STARTING, data);
        }

        /**
         * Restarts the use-time clock that reportDownloadEnd reads.
         */
        @Override
        public void onStarted(ManagerBean data) {
            data.setDownloadStartTime(System.currentTimeMillis());
            data.setStatus(DownloadStatus.STARTED);

            changeStatus(DownloaderConstants.PROCESS_STARTED, data);
        }

        /**
         * Stores the length the server reported so the row has it after a restart.
         */
        @Override
        public void onLoadContentLength(long contentLength, ManagerBean data) {
            try {
                Downloadable item = data.getItem();
                item.setContentlength(contentLength);
                createOrupdateDb(false, item, false);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * RunWaitItemsCommand removes this bean from runningTasks and lets the next waiting item
         * take its slot.
         */
        @Override
        public void onStoping(ManagerBean data) {
            data.setStatus(DownloadStatus.STOPED);

            changeStatus(DownloaderConstants.PROCESS_STOPING, data);

            runSubThreadCommand(new RunWaitItemsCommand(data));
        }

        /**
         * Books the elapsed download time before the bean leaves the wait queue and is marked
         * STOPED.
         */
        @Override
        public void onStopPrepare(ManagerBean data) {
            reportDownloadEnd(data);
            // 结束等待项目
            removeWaitItems(data);
        }

        /**
         * Logs a pause event after telling listeners; any logging failure is ignored so it cannot
         * break the stop flow.
         */
        @Override
        public void onStoped(ManagerBean data) {
            changeStatus(DownloaderConstants.PROCESS_STOPED, data);


            try {
                GameItem gameItem = (GameItem) data.getItem();
                DownloadLogBean downloadLogBean = new DownloadLogBean(AnalyticsType.ROOT_DOWNLOAD_MODULE);
                downloadLogBean.setLogSessionId(gameItem.getLogSessionId());
                downloadLogBean.setEventid(EventId.EVENT_DOWNLOAD_PAUSE);
                downloadLogBean.setGameSize(gameItem.getSize());
                downloadLogBean.setTitle(gameItem.getTitle());
                downloadLogBean.setPackagename(gameItem.getPackagename());
                downloadLogBean.setVersionname(gameItem.getVersion());
                downloadLogBean.setVersioncode(gameItem.getVersioncode());
                // 统计初始化执行onDownloadStoped
                StatisticsUtils.sendLog(context, downloadLogBean, AnalyticsPolicy.REALTIME);
            } catch (Throwable e) {
            }

        }

        /**
         * Books the elapsed download time before onError reports the failure.
         */
        @Override
        public void onErrorPrepare(ManagerBean data) {

            reportDownloadEnd(data);
        }

        @Override
        public void onProgressPrepare(long progress, long len, ManagerBean data) {
            calculateProgress(data, progress, len);
        }

        /**
         * Passes the cached texts from the latest calculateProgress; one listener throwing does
         * not keep the others from being called.
         */
        @Override
        public void onProgress(long progress, long len, ManagerBean data) {

            for (DownloadWraperListener value : wrapListeners) {
                try {
                    value.onProgress(data, progress, len,
                            data.getPreviousSizeText(), data.getPreviousPercentText());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCanceling(ManagerBean data) {

            // Used when no running task can be cancelled, so it does the cancel itself.
            // CancelCommand removes the row and deletes files on this thread, before a start that
            // follows the cancel (a re-download) checks the row; RunWaitItemsCommand frees the
            // slot.
            changeStatus(DownloaderConstants.PROCESS_CANCELING, data);

            new CancelCommand(data, true).run();

            runSubThreadCommand(new RunWaitItemsCommand(data));
        }

        /**
         * Books the elapsed download time before the cancel completes.
         */
        @Override
        public void onCancelPrepare(ManagerBean data) {
            reportDownloadEnd(data);
        }

        /**
         * Logs a cancel event after telling listeners; logging failures are ignored.
         */
        @Override
        public void onCanceled(ManagerBean data) {
            changeStatus(DownloaderConstants.PROCESS_CANCELED, data);


            try {
                GameItem gameItem = (GameItem) data.getItem();
                DownloadLogBean downloadLogBean = new DownloadLogBean(AnalyticsType.ROOT_DOWNLOAD_MODULE);
                downloadLogBean.setLogSessionId(gameItem.getLogSessionId());
                downloadLogBean.setEventid(EventId.EVENT_DOWNLOAD_CANCEL);
                downloadLogBean.setGameSize(gameItem.getSize());
                downloadLogBean.setTitle(gameItem.getTitle());
                downloadLogBean.setPackagename(gameItem.getPackagename());
                downloadLogBean.setVersionname(gameItem.getVersion());
                downloadLogBean.setVersioncode(gameItem.getVersioncode());
                // 统计初始化执行onDownloadCancel
                StatisticsUtils.sendLog(context, downloadLogBean, AnalyticsPolicy.REALTIME);
            } catch (Throwable e) {
            }
        }

        /**
         * Timeout, unknown host, URL and connection errors put the bean on the network-error list
         * and save againTag 1, which initTask clears on the next start. Codes above -7000 also run
         * the wait queue so the slot is freed; codes of -7000 and below, such as -7004 or -8000,
         * only set the error and notify.
         */
        @Override
        public void onError(Integer errorCode, Integer status, String ex, ManagerBean data, String url) {
            if (errorCode.intValue() == DownloaderConstants.ERROR_CODE_NETWORK_TIMEOUT
                    || errorCode.intValue() == DownloaderConstants.ERROR_CODE_NETWORK_NOT_HOST
                    || errorCode.intValue() == DownloaderConstants.ERROR_CODE_URL_ERROR
                    || errorCode.intValue() == DownloaderConstants.ERROR_CODE_NETWORK_CONN_ERROR) {
                netErrorTask.add(data);
                GameItem gameItem = (GameItem) data.getItem();
                gameItem.setAgainTag(1);
                createOrupdateDb(false, gameItem, true);
            }
            if (errorCode.intValue() > -7000) {

                data.setErrorMsg(ex == null ? "" : ex);
                data.setStatus(DownloadStatus.ERROR);
                data.setErrorCode(errorCode);

                for (DownloadWraperListener value : wrapListeners) {
                    try {
                        value.onError(data.getItem().getDownloaderVersion(), errorCode, status, data);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                runSubThreadCommand(new RunWaitItemsCommand(data));
            } else {
                data.setErrorMsg(ex == null ? "" : ex);
                data.setStatus(DownloadStatus.ERROR);
                data.setErrorCode(errorCode);

                for (DownloadWraperListener value : wrapListeners) {
                    try {
                        value.onError(data.getItem().getDownloaderVersion(), errorCode, status, data);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

            // The failure log uses the given URL, or a URL built from the item when it is empty.
            try {
                GameItem gameItem = (GameItem) data.getItem();
                DownloadLogBean downloadLogBean = new DownloadLogBean(AnalyticsType.ROOT_DOWNLOAD_MODULE);
                downloadLogBean.setLogSessionId(gameItem.getLogSessionId());
                downloadLogBean.setEventid(EventId.EVENT_DOWNLOAD_FAIL);
                downloadLogBean.setGameSize(gameItem.getSize());
                downloadLogBean.setCode(errorCode);
                downloadLogBean.setStatusCode(status);
                downloadLogBean.setErrorMsg(ex);
                downloadLogBean.setDownloadUrl(TextUtils.isEmpty(url) ? StatisticsUtils.buildDownloadUrl(gameItem) : url);
                downloadLogBean.setBackupUrl(StatisticsUtils.buildBackupDownloadUrl(gameItem));
                downloadLogBean.setTitle(gameItem.getTitle());
                downloadLogBean.setPackagename(gameItem.getPackagename());
                downloadLogBean.setVersionname(gameItem.getVersion());
                downloadLogBean.setVersioncode(gameItem.getVersioncode());
                // 统计初始化执行onDownloadError
                StatisticsUtils.sendLog(context, downloadLogBean, AnalyticsPolicy.REALTIME);
            } catch (Throwable e) {
            }
        }

        /**
         * Saves type -2 with a new operate time, so a reload places the item among finished
         * records.
         */
        @Override
        public void onCompletePrepare(ManagerBean data) {
            Log.i("mzw_downloader", "onCompletePrepare");
            this.reportDownloadEnd(data);

            try {
                Downloadable item = data.getItem();
                item.setType(-2);
                createOrupdateDb(false, item, true);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Moves the bean out of downloadRecords and runningTasks, marks it type 1 and DOWNLOADED,
         * and files it in the no-install list when its file type contains nes, otherwise at the
         * front of history. Progress fields are reset, listeners hear PROCESS_COMPLETE, and the
         * wait queue is run for the next item.
         */
        @Override
        public void onComplete(ManagerBean data) {
            Log.i("mzw_downloader", "onComplete");
            data.setTask(null);
            data.setErrorCode(0);

            Downloadable item = data.getItem();
            // 下载完成

            downloadRecords.remove(item);
            runningTasks.remove(data);

            if (!historyRecords.containsKey(data)) {

                data.setType(1);
                if (item.getFileType().contains("nes")) {
                    noInstallRecords.add(data);
                } else {
                    // LinkedHashMap keeps insertion order, so putting the new entry before the old
                    // ones lists the latest download first.
                    LinkedHashMap<Downloadable, ManagerBean> temp = new LinkedHashMap<>();
                    temp.put(data.getItem(), data);
                    temp.putAll(historyRecords);
                    historyRecords = temp;
                }
            }

            data.setStatus(DownloadStatus.DOWNLOADED);
            downloadListener.onDataChanged();

            data.setPreviousLen(0);
            data.setPreviousPercentText("");
            data.setPreviousProgress(0);
            data.setPreviousSizeText("");
            data.setPreviousTime(0);


            changeStatus(DownloaderConstants.PROCESS_COMPLETE, data);

            // The bean has already left runningTasks; this run fills the freed slot.
            runSubThreadCommand(new RunWaitItemsCommand(data));


            if (item != null) {
                GameItem gameItem = (GameItem) item;
                try {
                    DownloadLogBean downloadLogBean = new DownloadLogBean(AnalyticsType.ROOT_DOWNLOAD_MODULE);
                    downloadLogBean.setLogSessionId(gameItem.getLogSessionId());
                    downloadLogBean.setEventid(EventId.EVENT_DOWNLOAD_SUCCESS);
                    downloadLogBean.setGameSize(gameItem.getSize());
                    downloadLogBean.setTitle(gameItem.getTitle());
                    downloadLogBean.setPackagename(gameItem.getPackagename());
                    downloadLogBean.setVersionname(gameItem.getVersion());
                    downloadLogBean.setVersioncode(gameItem.getVersioncode());
                    // 统计初始化执行onDownloadComplete
                    StatisticsUtils.sendLog(context, downloadLogBean, AnalyticsPolicy.REALTIME);
                } catch (Throwable e) {
                }
            }

        }

        /**
         * 计算当前进度
         *
         * @param data     管理类
         * @param progress 当前进度
         * @param len      总大小
         */
        @SuppressLint("DefaultLocale")
        private void calculateProgress(ManagerBean data, long progress, long len) {
            // 当前时间
            long time = 0;

            // The first call after a reset only stores a baseline. Later calls refresh the texts
            // only when more than updateRate ms have passed since the last refresh, so the
            // downloader can call it on every chunk.
            try {
                if (data.getPreviousTime() == 0) {
                    data.setPreviousTime(System.currentTimeMillis());
                    data.setPreviousProgress(progress);
                    data.setPreviousLen(len);
                } else {
                    time = System.currentTimeMillis();
                    time = time - data.getPreviousTime();// 时间间隔
                    if (time > updateRate) {
                        // 文本进度
                        String percentText = "";
                        // 当前进度
                        int percent = (int) ((double) progress / len * 100);
                        // Percent uses the raw ratio, so 300 of 1200 gives 25; the text shows at
                        // most 100%, while the stored progress is the uncapped value.
                        if (percent > 100) {
                            percentText = "100" + "%";
                        } else {
                            percentText = percent + "%";
                        }
                        data.setProgress(percent);

                        // The loaded-size text uses the eased fraction: 300 of 1200 is 25 percent,
                        // eased to 0.5, so it shows 600 of 1200 bytes in formatted units.
                        float mathPercent = progressConvert(progress, len);
                        long mathProgress = (long) (len * mathPercent);

                        // 当前读取
                        String progressText = Formatter.formatFileSize(context, mathProgress);
                        String totalProgressText = Formatter.formatFileSize(context, len);
                        String currentLoaded = progressText + "/" + totalProgressText;

                        // 当前网速
                        long nowSpeed = progress - data.getPreviousProgress();// 速度
                        // Bytes received since the last refresh, which lies more than updateRate
                        // ms back.
                        String speed = Formatter.formatFileSize(context,
                                nowSpeed) + "/s";
                        // Turns the formatted size into speed text: 3.47 MB/s becomes 3.47 M/s, is
                        // split at the character before the slash into 3.47 and M/s, and is
                        // reformatted to 3.5M/s; a K value is rounded to a whole number. A parse
                        // failure is printed and the previous texts stay.
                        speed = speed.toLowerCase().replace("b", "");
                        speed = speed.replace("k", "K");
                        speed = speed.replace("m", "M");
                        int index = speed.lastIndexOf("/") - 1;
                        String suffix = speed.substring(index);
                        String speedValue = speed.substring(0, index);

                        if (speed.contains("M")) {
                            speed = df_m_speed.format(Double.valueOf(speedValue)) + suffix;
                        } else {
                            speed = df_k_speed.format(Double.valueOf(speedValue)) + suffix;
                        }


                        // The new baseline makes the next speed cover only the next interval.
                        data.setPreviousTime(System.currentTimeMillis());
                        data.setPreviousProgress(progress);

                        data.setPreviousPercentText(percentText);
                        data.setPreviousSpeedText(speed);
                        data.setPreviousSpeed(nowSpeed);
                        data.setPreviousLen(len);

                        data.setCurrentLoaded(currentLoaded);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDriveChange(ManagerBean data) {
            for (DownloadWraperListener value : wrapListeners) {
                try {
                    value.onDriveChanged(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Saves the item without changing its operate time, notifies listeners, then logs a resume
         * event with the server address resolved from the URL's domain.
         */
        @Override
        // 加载完成
        public void onUrlLoaded(ManagerBean data, String url) {
            try {
                Downloadable item = data.getItem();
                createOrupdateDb(false, item, false);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            for (DownloadWraperListener value : wrapListeners) {
                try {
                    value.onUrlLoaded(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // 打点
            try {
                GameItem item = (GameItem) data.getItem();
                DownloadLogBean downloadLogBean = new DownloadLogBean(AnalyticsType.ROOT_DOWNLOAD_MODULE);
                downloadLogBean.setLogSessionId(item.getLogSessionId());
                downloadLogBean.setEventid(EventId.EVENT_DOWNLOAD_RESUME);
                String domain = StatisticsUtils.getDomain(url);
                downloadLogBean.setServerIp(domain == null ? "" : StatisticsUtils.getServerIP(domain).getHostAddress());
                downloadLogBean.setDownloadUrl(url);
                downloadLogBean.setGameSize(item.getSize());
                downloadLogBean.setTitle(item.getTitle());
                downloadLogBean.setPackagename(item.getPackagename());
                downloadLogBean.setVersionname(item.getVersion());
                downloadLogBean.setVersioncode(item.getVersioncode());
                // 统计初始化执行onDownloadUrlLoaded
                StatisticsUtils.sendLog(context, downloadLogBean, AnalyticsPolicy.REALTIME);
            } catch (Throwable e) {
            }
        }

        /**
         * Every listener receives the same StringBuilder, and a throwing listener does not stop
         * the rest.
         */
        @Override
        public void onShowVCode(String vcode, StringBuilder result) {
            for (DownloadWraperListener value : wrapListeners) {
                try {
                    value.onVCodeCall(vcode, result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Logs the first-data event with the server address of url; failures are ignored.
         */
        @Override
        public void onFirstData(ManagerBean data, String url) {

            // 打点
            try {
                GameItem item = (GameItem) data.getItem();
                DownloadLogBean downloadLogBean = new DownloadLogBean(AnalyticsType.ROOT_DOWNLOAD_MODULE);
                downloadLogBean.setLogSessionId(item.getLogSessionId());
                downloadLogBean.setEventid(EventId.EVENT_DOWNLOAD_FIRST_DATA);
                String domain = StatisticsUtils.getDomain(url);
                downloadLogBean.setServerIp(domain == null ? "" : StatisticsUtils.getServerIP(domain).getHostAddress());
                downloadLogBean.setDownloadUrl(url);
                downloadLogBean.setTitle(item.getTitle());
                downloadLogBean.setPackagename(item.getPackagename());
                downloadLogBean.setVersionname(item.getVersion());
                downloadLogBean.setVersioncode(item.getVersioncode());
                // 统计初始化执行onFirstData
                StatisticsUtils.sendLog(context, downloadLogBean, AnalyticsPolicy.REALTIME);
            } catch (Throwable e) {
            }
        }

        /**
         * Logs a redirect event with the server address of the redirect target; failures are
         * ignored.
         */
        @Override
        public void onServerRedirect(ManagerBean data, String redirectUrl) {

            // 打点
            try {
                GameItem item = (GameItem) data.getItem();
                DownloadLogBean downloadLogBean = new DownloadLogBean(AnalyticsType.ROOT_DOWNLOAD_MODULE);
                downloadLogBean.setLogSessionId(item.getLogSessionId());
                downloadLogBean.setEventid(EventId.EVENT_DOWNLOAD_REDIRECT);
                String domain = StatisticsUtils.getDomain(redirectUrl);
                downloadLogBean.setServerIp(domain == null ? "" : StatisticsUtils.getServerIP(domain).getHostAddress());
                downloadLogBean.setDownloadUrl(redirectUrl);
                downloadLogBean.setTitle(item.getTitle());
                downloadLogBean.setPackagename(item.getPackagename());
                downloadLogBean.setVersionname(item.getVersion());
                downloadLogBean.setVersioncode(item.getVersioncode());
                // 统计初始化执行onServerRedirect
                StatisticsUtils.sendLog(context, downloadLogBean, AnalyticsPolicy.REALTIME);
            } catch (Throwable e) {
            }
        }

    }

    /**
     * Posted to the Handler by initTask, which meanwhile carries on with createTask and
     * addWaitTask on its pool thread, so a new bean can be queued before it appears in
     * downloadRecords. A failure is reported as -7000, which does not run the wait queue.
     */
    private class AddDownloadItemCommand implements Runnable {

        @Override
        public void run() {
            try {
                downloadRecords.put(bean.getItem(), bean);
                downloadListener.onDataChanged();
            } catch (Exception e) {
                e.printStackTrace();
                downloadListener.onError(
                        -7000,
                        -1, e.getMessage(), bean, "AddDownloadItemCommand Exception");
            }
        }

        private ManagerBean bean;

        public AddDownloadItemCommand(ManagerBean bean) {
            this.bean = bean;
        }
    }

    // 取消命令
    private class CancelCommand implements Runnable {

        /**
         * Deletes the database row first. With runListenerMethod the bean also leaves the wait
         * queue as STOPED, onCanceled is posted, and with deletePacket every listed file is
         * deleted. Any failure is posted as onError -7005 with a new ERROR bean.
         */
        @Override
        public void run() {
            Downloadable deleteItem = null;
            try {
                deleteItem = this.bean.getItem();
                provider.delete(deleteItem);

                if (runListenerMethod) {
                    removeWaitItems(bean);

                    ListenerCommand command = !runListenerMethod ? null : new ListenerCommand(
                            downloadListener, "onCanceled", bean);
                    runMainThreadCommand(command);

                    if (deletePacket) {
                        deleteFiles(deleteItem, false);
                    }
                }

            } catch (Throwable e) {
                e.printStackTrace();
                try {

                    runMainThreadCommand(new ListenerCommand(downloadListener, "onError",
                            -7005, -1, e.getMessage(), new ManagerBean(0,
                            DownloadStatus.ERROR, deleteItem), "CancelCommand Throwable"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }

        private ManagerBean bean;
        private boolean runListenerMethod;
        private boolean deletePacket;

        public CancelCommand(ManagerBean bean, boolean runListenerMethod, boolean deletePacket) {
            this.bean = bean;
            this.runListenerMethod = runListenerMethod;
            this.deletePacket = deletePacket;
        }

        /**
         * Sets deletePacket to true, so files go with the row.
         */
        public CancelCommand(ManagerBean bean, boolean runListenerMethod) {
            this.bean = bean;
            this.runListenerMethod = runListenerMethod;
            this.deletePacket = true;
        }
    }

    /**
     * Deletes the database row, then every listed file when flag is set; errors are printed only.
     */
    private class DeleteHistoryCommand implements Runnable {

        @Override
        public void run() {
            try {
                provider.delete(this.bean.getItem());
                if (flag) {
                    deleteFiles(this.bean.getItem(), false);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private ManagerBean bean;
        private boolean flag;

        public DeleteHistoryCommand(ManagerBean bean, boolean flag) {
            this.bean = bean;
            this.flag = flag;
        }
    }

    /**
     * Deletes the row and then only the apk and gpk files; obb files stay.
     */
    private class DeleteInstallPackCommand implements Runnable {

        @Override
        public void run() {
            try {
                provider.delete(this.bean.getItem());
                deleteFiles(this.bean.getItem(), true);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private ManagerBean bean;

        public DeleteInstallPackCommand(ManagerBean bean) {
            this.bean = bean;
        }
    }

    // 初始化监听
    private class InitDBListener implements DatabaseLoadListener {

        /**
         * onLoaded hands the rows to the Handler so the record collections are filled there;
         * onError sets UNINIT, which lets init run again and makes new start and wait commands
         * report -8000.
         */
        @Override
        public void onLoaded(List<Downloadable> datas) {

            // 初始化数据库成功
            runMainThreadCommand(new InitSuccessCommand(datas, this.managerListener));
        }

        @Override
        public void onError() {

            initStatus.set(UNINIT);
            this.managerListener.onDatabaseInitedError();
        }

        private DatabaseInitListener managerListener;

        public InitDBListener(DatabaseInitListener managerListener) {
            this.managerListener = managerListener;
        }
    }

    // 初始化成功命令
    private class InitSuccessCommand implements Runnable {

        /**
         * Sorts the loaded rows: type -1 into downloadRecords as STOPED beans without a task, type
         * -2 into history or the no-install list by file type, other types nowhere. Only after all
         * rows does the status become INITED, which releases the waiting commands.
         */
        @Override
        public void run() {

            for (int i = 0; datas != null && i < datas.size(); i++) {
                Downloadable item = datas.get(i);
                // downloadRecords
                if (item.getType() == -1) {
                    Log.d(TAG, "downloadRecords:time:" + item.getOperateTime());
                    ManagerBean bean = new ManagerBean(0, DownloadStatus.STOPED, item);
                    downloadRecords.put(item, bean);
                    downloadListener.onDataChanged();
                } else if (item.getType() == -2) {
                    Log.d(TAG, "historyRecords:time:" + item.getOperateTime());
                    // historyRecords
                    if(item.getFileType().contains("apk") || item.getFileType().contains("gpk") || item.getFileType().contains("obb")){
                        // A file type containing apk, gpk or obb goes to history; any other, such
                        // as nes, goes to the no-install list.
                        historyRecords.put(item, new ManagerBean(1, DownloadStatus.DOWNLOADED, item));
                    }else {
                        noInstallRecords.add(new ManagerBean(1, DownloadStatus.DOWNLOADED,
                                item));
                    }
                    downloadListener.onDataChanged();
                }
            }
            initStatus.set(INITED);
            this.managerListener.onDatabaseInited();
        }

        private List<Downloadable> datas;
        private DatabaseInitListener managerListener;

        public InitSuccessCommand(List<Downloadable> datas,
                                  DatabaseInitListener managerListener) {
            this.datas = datas;
            this.managerListener = managerListener;
        }
    }

    /**
     * removeWaitItems runs at once on the pool thread, while onStoping and onStoped run later on
     * the Handler in that order; onStoping also runs the wait queue.
     */
    private class RemoveWaitItemCommand implements Runnable {

        @Override
        public void run() {
            // 获取管理项目
            ManagerBean bean = downloadRecords.get(item);
            if (bean != null) {
                runMainThreadCommand(new ListenerCommand(downloadListener, "onStoping",
                        bean));

                removeWaitItems(bean);

                runMainThreadCommand(new ListenerCommand(downloadListener, "onStoped", bean));
            }
        }

        private Downloadable item;

        public RemoveWaitItemCommand(Downloadable item) {
            this.item = item;
        }
    }

    /**
     * Holds lock for the whole run, so queue moves do not interleave with addWaitTask or the stop
     * commands. With limit 2, one running and A, B, C queued, A is started and the loop stops at
     * two, leaving B and C queued. A polled bean that is already running is dropped from the queue
     * without a second start.
     */
    private class RunWaitItemsCommand implements Runnable {

        @Override
        public void run() {
            try {
                synchronized (lock) {
                    if (this.bean != null) {
                        runningTasks.remove(bean);
                    }
                    for (;;) {
                        int limit = options.limiter;
                        // The limit is read on each pass, so a changed options.limiter applies at
                        // once.
                        if (runningTasks.size() >= limit) {
                            return;
                        }
                        // 从下载等待队列中取出
                        ManagerBean bean = waitTasks.poll();
                        if (bean == null) {
                            Log.d("mzw_download", "bean:null");
                            return;
                        } else {
                            if (!runningTasks.contains(bean)) {
                                Log.d("mzw_download", "bean:" + bean.toString());
                                bean.setStatus(DownloadStatus.STARTED);
                                runningTasks.add(bean);
                                try {
                                    Downloadable item = bean.getItem();
                                    item.setOperateTime(System.currentTimeMillis());
                                    // Saving the operate time is best effort; a database error
                                    // does not hold back the task.
                                    provider.update(item);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                // initTask attaches a task before queuing, so a queued bean has
                                // one.
                                Downloader<ManagerBean> task = bean.getTask();
                                task.start();
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private ManagerBean bean;

        public RunWaitItemsCommand(ManagerBean bean) {
            this.bean = bean;
        }
    }

    /**
     * Start request for one item: waits out the database load, then initTask builds or reuses the
     * bean and task, queues it and starts the download service. onDatabaseInited runs the command
     * again on the calling thread.
     */
    private class StartCommand implements Runnable, DatabaseInitListener {

        @Override
        public void run() {
            // Both INITING and INITED pass this test. While INITING, the command polls every 2 s
            // and holds one of the six pool threads. UNINIT (before init, or after a load error)
            // is reported as -8000.
            if (initStatus.get() != UNINIT) {

                while (true) {
                    if (initStatus.get() == INITING) {
                        try {
                            Thread.sleep(2000);
                            Log.d("mzw_download", "sleep 2000");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
                Log.d("mzw_download", "init Task start");
                initTask();

            } else {
                try {
                    runMainThreadCommand(new ListenerCommand(downloadListener, "onError",
                            -8000, -1, "uninit db", new ManagerBean(0,
                            DownloadStatus.ERROR, this.item), "ERROR_UNINIT_DB"));
                    Log.d("mzw_download", "db sucess!");
                } catch (Throwable e) {
                    e.printStackTrace();
                    Log.d("mzw_download", "db fail!");
                }
            }
        }

        /**
         * Three cases: an item not in downloadRecords is checked, given a bean and saved as a new
         * row; a known bean without a task needs a network, is marked restart and updated; a bean
         * with a task needs a network and only has its retry tag cleared. All three then get the
         * update rate, are queued and start the service.
         */
        private void initTask() {
            // 获取管理项目
            ManagerBean bean = null;

            this.item.setOperateTime(System.currentTimeMillis());
            try {
                bean = downloadRecords.get(item);
                Downloader<ManagerBean> task = bean == null ? null : bean.getTask();
                if (task == null) {
                    if (bean == null) {
                        // Only new items are checked, and only when init was given a checker; a
                        // non-null status is shown and ends the start.
                        if (check && checker != null) {
                            CheckErrorStatus status = checker.check(context, this.item,
                                    DownloadManagerImpl.this);
                            if (status != null) {
                                showErrorMessage(status, this.item);
                                return;
                            }
                        }

                        bean = createBean(this.item);
                        // Saves the type -1 row before the bean reaches downloadRecords on the
                        // Handler.
                        createOrupdateDb(true, this.item, true);
                        runMainThreadCommand(new AddDownloadItemCommand(bean));
                    } else {
                        if (!MobileUtils.isNetworkEnable(context)) {
                            runMainThreadCommand(new ListenerCommand(downloadListener, "onError",
                                    DownloaderConstants.ERROR_CODE_NETWORK_DISABLE, -1,
                                    "no network", bean, "ERROR_CODE_NETWORK_DISABLE"));
                            return;
                        }
                        bean.setRestart(true);
                        // The bean's item and this item can be distinct objects that are equal as
                        // map keys, so the tag is cleared on both before this item is saved.
                        if (((GameItem) bean.getItem()).getAgainTag() == 1) {
                            ((GameItem) this.item).setAgainTag(0);
                            ((GameItem) bean.getItem()).setAgainTag(0);

                        }
                        createOrupdateDb(false, this.item, true);
                    }
                    // Beans restored from the database start without a task, so one is built here.
                    task = createTask(bean);
                    bean.setTask(task);
                } else {
                    if (!MobileUtils.isNetworkEnable(context)) {
                        runMainThreadCommand(new ListenerCommand(downloadListener, "onError",
                                DownloaderConstants.ERROR_CODE_NETWORK_DISABLE, -1,
                                "no network", bean, "ERROR_CODE_NETWORK_DISABLE"));
                        return;
                    }
                    // 重置重试标记
                    if (this.item instanceof GameItem) {
                        if (((GameItem) this.item).getAgainTag() == 1) {
                            ((GameItem) this.item).setAgainTag(0);
                            createOrupdateDb(false, this.item, true);
                        }
                    }
                    bean.setRestart(true);
                }

                // 每次更新都从这里切入
                Log.d("mzw_download", "Task Loaded:" + task.toString());

                task.setUpdateRate(updateRate);
                addWaitTask(bean);

                // 启动下载服务
                notifyDownload();
                Log.d("mzw_download", "service start!");
            } catch (Throwable ex) {
                ex.printStackTrace();
                if (bean == null) {
                    bean = new ManagerBean(0, DownloadStatus.ERROR, this.item);
                }
                runMainThreadCommand(new ListenerCommand(downloadListener, "onError",
                        -7004, -1, ex.getMessage(),
                        bean, "initTask ERROR_START_ITEM "));
            }
        }

        @Override
        public void onDatabaseInited() {
            this.run();
        }

        @Override
        public void onDatabaseInitedError() {
            runMainThreadCommand(new ToastCommand(context, "init error"));
        }

        private Downloadable item;
        private boolean check;

        public StartCommand(Downloadable item, boolean check) {
            this.item = item;
            this.check = check;
        }
    }

    /**
     * Empties the wait queue without changing those beans' status and asks each running task to
     * stop. runningTasks is left as is; beans leave it through the RunWaitItemsCommand that
     * callbacks such as onStoping post.
     */
    private class StopAllCommand implements Runnable {

        @Override
        public void run() {
            try {
                synchronized (lock) {
                    while (waitTasks.size() > 0) {
                        waitTasks.poll();
                    }
                    if (runningTasks.size() > 0) {
                        for (ManagerBean value : runningTasks) {
                            Downloader<ManagerBean> task = value.getTask();
                            if (task != null) {
                                task.stop();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs while holding lock, so no RunWaitItemsCommand can refill the freed slots until it has
     * finished.
     */
    private class StopLimitCommand implements Runnable {

        @Override
        public void run() {
            try {
                synchronized (lock) {
                    for (;;) {
                        int limit = options.limiter;
                        // Stops tasks from the head of runningTasks until at most options.limiter
                        // remain, and puts each at the tail of the wait queue. Because the bean
                        // has already been polled from runningTasks, addWaitTask accepts it; it is
                        // posted after the stop callbacks, which would otherwise take it out of the
                        // queue again. For example, with limit 2 and four running, the first two
                        // are stopped and queued.
                        if (runningTasks.size() <= limit) {
                            return;
                        }
                        ManagerBean bean = runningTasks.poll();
                        if (bean == null) {
                            return;
                        }
                        Downloader<ManagerBean> task = bean.getTask();
                        task.stop();

                        runMainThreadCommand(new Runnable() {
                            @Override
                            public void run() {
                                addWaitTask(bean);
                            }
                        });
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as StartCommand except that the download service is not started and the database
     * callbacks do nothing, so the queued item starts only when a later call, such as
     * runWaitItems, changeLimit or a finishing task's callback, runs the wait queue.
     */
    private class WaitCommand implements Runnable, DatabaseInitListener {

        @Override
        public void run() {
            if (initStatus.get() != UNINIT) {

                while (true) {
                    if (initStatus.get() == INITING) {
                        try {
                            Thread.sleep(2000);
                            Log.d("mzw_download", "sleep 2000");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
                Log.d("mzw_download", "init Task start");
                initTask();

            } else {
                try {
                    runMainThreadCommand(new ListenerCommand(downloadListener, "onError",
                            -8000, -1, "uninit db", new ManagerBean(0,
                            DownloadStatus.ERROR, this.item), "ERROR_UNINIT_DB"));
                    Log.d("mzw_download", "db sucess!");
                } catch (Throwable e) {
                    e.printStackTrace();
                    Log.d("mzw_download", "db fail!");
                }
            }
        }

        private void initTask() {
            // 获取管理项目
            ManagerBean bean = null;
            this.item.setOperateTime(System.currentTimeMillis());
            try {
                bean = downloadRecords.get(item);
                Downloader<ManagerBean> task = bean == null ? null : bean.getTask();
                if (task == null) {
                    if (bean == null) {
                        if (check && checker != null) {
                            CheckErrorStatus status = checker.check(context, this.item,
                                    DownloadManagerImpl.this);
                            if (status != null) {
                                showErrorMessage(status, this.item);
                                return;
                            }
                        }

                        bean = createBean(this.item);
                        createOrupdateDb(true, this.item, true);
                        runMainThreadCommand(new AddDownloadItemCommand(bean));
                    } else {
                        if (!MobileUtils.isNetworkEnable(context)) {
                            runMainThreadCommand(new ListenerCommand(downloadListener, "onError",
                                    DownloaderConstants.ERROR_CODE_NETWORK_DISABLE, -1,
                                    "no network", bean, "ERROR_CODE_NETWORK_DISABLE"));
                            return;
                        }
                        bean.setRestart(true);
                        if (((GameItem) bean.getItem()).getAgainTag() == 1) {
                            ((GameItem) this.item).setAgainTag(0);
                            ((GameItem) bean.getItem()).setAgainTag(0);

                        }
                        createOrupdateDb(false, this.item, true);
                    }
                    task = createTask(bean);
                    bean.setTask(task);
                } else {
                    if (!MobileUtils.isNetworkEnable(context)) {
                        runMainThreadCommand(new ListenerCommand(downloadListener, "onError",
                                DownloaderConstants.ERROR_CODE_NETWORK_DISABLE, -1,
                                "no network", bean, "ERROR_CODE_NETWORK_DISABLE"));
                        return;
                    }
                    // 重置重试标记
                    if (this.item instanceof GameItem) {
                        if (((GameItem) this.item).getAgainTag() == 1) {
                            ((GameItem) this.item).setAgainTag(0);
                            createOrupdateDb(false, this.item, true);
                        }
                    }
                    bean.setRestart(true);
                }

                // 每次更新都从这里切入
                Log.d("mzw_download", "Task Loaded:" + task.toString());

                task.setUpdateRate(updateRate);
                // No notifyDownload here, unlike StartCommand.
                addWaitTask(bean);

            } catch (Throwable ex) {
                ex.printStackTrace();
                if (bean == null) {
                    bean = new ManagerBean(0, DownloadStatus.ERROR, this.item);
                }
                runMainThreadCommand(new ListenerCommand(downloadListener, "onError",
                        -7004, -1, ex.getMessage(),
                        bean, "initTask ERROR_START_ITEM "));
            }
        }

        @Override
        public void onDatabaseInited() {
        }

        @Override
        public void onDatabaseInitedError() {
        }

        private Downloadable item;
        private boolean check;

        public WaitCommand(Downloadable item, boolean check) {
            this.item = item;
            this.check = check;
        }
    }
}
