/*
 * Queues install requests for downloaded packages, runs at most LIMIT of them at a time as
 * InstallTask threads, and relays their progress to registered listeners. install checks the saved
 * file, then an InstallCommand on the executor puts the bean in waitTasks under lock.
 * notifyInstall then either starts the "<package>_install" service in the main process or calls
 * startNext, which moves beans into runningTasks and posts an InstallThread to the handler. Each
 * InstallTask reports to ManagerListener, which updates the bean, forwards the call to every
 * registered listener on the handler thread, and on success, error or cancel frees the slot and
 * schedules again. The GPK parsers separately extract and decrypt a package's manifest and icon
 * into a temporary folder.
 */
package com.selvatix.core.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.selvatix.core.download.domain.Downloadable;
import com.selvatix.core.download.domain.Installable;
import com.selvatix.core.install.InstallListener;
import com.selvatix.core.install.InstallTask;
import com.selvatix.core.install.ZipSmbUtils;
import com.selvatix.core.install.ZipUtils;
import com.selvatix.core.install.domain.Mainifest;
import com.selvatix.core.install.utils.ParseUtils;
import com.selvatix.core.manager.command.ListenerCommand;
import com.selvatix.core.manager.domain.DownloadStatus;
import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.manager.domain.InstallStatus;
import com.selvatix.core.security.Base;
import com.selvatix.core.security.SecurityUtils;
import com.selvatix.core.utils.IOUtils;
import com.selvatix.core.utils.MobileUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jcifs.smb.SmbFile;

public class InstallManagerImpl implements InstallManager {

	private static final String TAG = InstallManagerImpl.class.getSimpleName() ; 
	private static InstallManagerImpl INSTANCE = null;
	/**
	 * Most beans allowed in runningTasks at once; startNext fills up to this, so with 1 installs
	 * run one after another.
	 */
	private static final int LIMIT = 1 ;

	/**
	 * Lazily creates the one instance on the first call; later calls ignore their context
	 * argument, and synchronized keeps two first callers from building two managers.
	 */
	public synchronized static InstallManagerImpl getInstance(Context context) {

		if (INSTANCE == null) {
			INSTANCE = new InstallManagerImpl(context);
		}
		return INSTANCE;
	}

	/**
	 * Beans waiting for a slot, in FIFO order; the commands and startNext change both this and
	 * runningTasks only while holding lock.
	 */
	private Queue<ManagerBean> waitTasks = null;
	private LinkedList<ManagerBean> runningTasks = null;
	private Handler handler ;
	private ExecutorService executor ;
	private Context context ;
	private Object lock ;
	private List<InstallListener<ManagerBean>> listeners ;
	private InstallListener<ManagerBean> installListener;
	private String mBasePath;
    private PowerManager powerManager;
	private InstallManagerImpl(Context context) {

		this.context = context ;
		this.waitTasks = new LinkedList<ManagerBean>();
		this.runningTasks = new LinkedList<ManagerBean>();
		// Bound to the Looper of the thread that runs this constructor; listener callbacks and
		// InstallThread are posted to it.
		handler = new Handler();
		// Runs InstallCommand, StopCommand and RunWaitItemsCommand off the handler thread; the
		// install itself gets its own Thread.
		executor = Executors.newFixedThreadPool(6);
		lock = new Object();
		// Copy-on-write so notifyListener can iterate while listeners register or unregister.
		listeners = new CopyOnWriteArrayList<InstallListener<ManagerBean>>();
		// The one listener handed to every InstallTask; it updates bean state before forwarding to
		// the registered listeners.
		installListener=new ManagerListener();
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

	}

	public void registerListener(InstallListener<ManagerBean> listener) {
		// contains uses equals, so a listener equal to one already registered is not added again.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unregisterListener(InstallListener<ManagerBean> listener) {
		listeners.remove(listener);
	}

	public void install(ManagerBean bean) {
		
		Downloadable item = bean.getItem();
		// Only -8003 (file exists) goes on to queueing; -8001 and -8002 are both reported as error
		// 1001.
		int code = fileCompleteVerify(item);
		if( code != -8003 ){
			try {
				Throwable throwable = new Throwable("file complete verify : " + code);
				// The report carries a new ManagerBean built from the item with
				// DownloadStatus.ERROR rather than the caller's bean, and is posted to the handler
				// for installListener's onError.
				ManagerBean mBean = new ManagerBean(1, DownloadStatus.ERROR , item);
				runMainThreadCommand(new ListenerCommand(installListener,"onError" , 1001 , throwable , mBean ) );
			} catch (Throwable t) {
				t.printStackTrace();
			}  
		}else{
			// 执行run , 第一次执行整个方法时 首先置等待状态 
			runSubThreadCommand(new InstallCommand(bean));
		}
		
	}
	
	/**
	 * 文件完整性校验
	 * @param item　GameItem
	 * @return 如果文件存在，返回 -8003 ；如果文件不存在且存储路径不可用，返回 -8002 ；
	 * 其余情况返回初始值 -8001
	 */
	private int fileCompleteVerify(Downloadable item) {
		
		// The cast means only GameItem downloads are accepted; any other Downloadable throws
		// ClassCastException here.
		GameItem gameItem = (GameItem) item;
		String filePath = gameItem.getSavePath();
		int code = -8001;
		if( !TextUtils.isEmpty( filePath )  ){
			File file = new File(filePath);
			if( file.exists() ){
				code = -8003;
			}else {
				try{
					String installPath = gameItem.getSavePath();
					// Cuts the path at the last "/selvatix/downloads", e.g.
					// "/mnt/sdcard/selvatix/downloads/a.gpk" gives "/mnt/sdcard". If the marker
					// is absent, substring(0, -1) throws, which is caught, and the code stays
					// -8001.
					installPath = installPath.substring(0, installPath.lastIndexOf("/selvatix/downloads"));
					
					// Example: file gone and storage root unusable gives -8002; file gone but root
					// usable leaves -8001.
					if ( !isDownloadInstallPathExist( installPath )  ){
						code = -8002 ;
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			} 
		}
		return code;
		
	}
	
	/**
	 * 用于判断存储路径是否存在，true：存在  false：不存在
	 * @param path 肯定是全路径
	 * @return
	 */
	private boolean isDownloadInstallPathExist( String path ){
		
		boolean isExist = false;
		
		// The path counts as present only when MobileUtils reports a positive size for it and the
		// directory exists.
		long size = MobileUtils.getTotalMemorySize( path );
		if( size > 0 ){
			File file = new File( path );
			if(  file.exists() ){
				isExist = true;
			}
		}
		return isExist;
		
	}

	public void stop(ManagerBean bean) {
		runSubThreadCommand(new StopCommand(bean));
	}

	/**
	 * Runs the command on the handler's Looper thread, in posting order.
	 */
	private void runMainThreadCommand(Runnable command) {
		handler.post(command);
	}

	private void runSubThreadCommand(Runnable command) {
		executor.execute(command);
	}
	
	private String getProcessName(){
		String processName ;
		int pid = android.os.Process.myPid();
		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Matches this process's pid against the running processes; if none matches, null is
		// returned and notifyInstall skips scheduling.
		for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				processName = appProcess.processName;
				return processName;
			}
		}
		processName = null ; 
		return processName;
	}

	/**
	 * A null bean removes nothing and only triggers scheduling. This takes lock to remove the
	 * bean from runningTasks. If the process name can't be found, nothing is scheduled.
	 */
	private void notifyInstall(Installable bean) {
		if (bean != null) {
			Log.i("mzw_installer", "wait  running lock");
			synchronized (lock) {
				// Frees the bean's slot first, so whichever path schedules next sees room.
				runningTasks.remove(bean);
			}
		}
		String pgname = getProcessName();
		if (!TextUtils.isEmpty(pgname) && context != null) {
			// In the main process scheduling is left to the service started by the
			// "<package>_install" action, limited to this package; any other process runs
			// startNext here directly.
			if (pgname.equals(context.getPackageName())) {
				// 如果是主进程
				Log.i("mzw_installer", "start service");
				Intent intent = new Intent(context.getPackageName() + "_install");
				intent.setPackage(context.getPackageName());
				context.startService(intent);
			} else {
				startNext();
			}
		}
		
	}

	private void startNext() {
		Log.i("mzw_installer", "startnext wait lock");
		
		synchronized (lock) {
			// Example: runningTasks empty and waitTasks [A, B]: A is polled and added, size
			// reaches LIMIT 1 and the loop ends with B still waiting. A polled bean that is
			// already running is dropped from the queue, not re-queued.
			while (runningTasks.size() < LIMIT) {
				ManagerBean bean = waitTasks.poll();
				if (bean == null) {
					break;
				}
				if (!runningTasks.contains(bean)) {
					runningTasks.add(bean);
					Log.i("kyx_installer", "run install appid:" + ((GameItem)bean.getItem()).getAppid() );
					// The bean counts as running before its InstallTask exists, so the slot stays
					// taken while the post waits.
					runMainThreadCommand(new InstallThread(bean));
				}
			}
		}
	}

	public boolean isWait(ManagerBean bean) {

		Log.i("kyx_installer", "isWait:" + ((GameItem)bean.getItem()).getSavePath() );
		// True if the bean is queued, or if its own status still says WAIT.
		return waitTasks.contains(bean) ? true:bean.getInstallStatus() == InstallStatus.WAIT;
	}

	public boolean isRunning(ManagerBean bean) {
		int pos = runningTasks.indexOf(bean);
		boolean rst = false;
		if (pos != -1) {
			ManagerBean mb = runningTasks.get(pos);
			InstallStatus status = mb.getInstallStatus();
			Log.i("kyx_installer", "status:" + status );
			// A bean in runningTasks counts as running only once its status has left WAIT and is
			// not ERROR or NULL; the status is read from the list's equal instance.
			rst = (status != InstallStatus.WAIT  && status != InstallStatus.ERROR && status != InstallStatus.NULL);
		}
		return rst;
	}

	public void notifyData() {
		installListener.notifyData();
	}

	public int getRunningCount() {
		return runningTasks.size();
	}

	@Override
	public Mainifest parseGPK(ManagerBean bean) {
		File targetFile = null ; 
		try {
			// 获得gpk在手机上的路径并检测
			File downPath = new File(MobileUtils.getExternalMemoryPath(context)
					+ "/android/data/" + context.getPackageName() +"/gpk/");
			if (!downPath.exists())
				downPath.mkdirs();
			GameItem gameItem = (GameItem) bean.getItem();
			String gpkPath = gameItem.getSavePath();
			File gpkFile = new File(gpkPath);
			if (!gpkFile.exists()) {
				return null;
			}

			Log.i("parseGPK", gpkFile.getPath());
			// 目标文件夹存在时 删除目标文件夹
			// 创建目标文件夹
			String outDirName = ((GameItem) bean.getItem()).getPackagename();
			// Without a package name the folder name joins the current time and the gpk length,
			// e.g. time 1234 and length 5678 give "12345678".
			if (TextUtils.isEmpty(outDirName)) {
				outDirName = System.currentTimeMillis() + ""
						+ gpkFile.length();
			}

			targetFile = new File(downPath,
					outDirName);
			// A leftover folder of that name is deleted and recreated, so only freshly extracted
			// files are read.
			if (targetFile.exists()) {
				IOUtils.deleteFile(targetFile);
			}
			targetFile.mkdirs();
			// 解压gpk到目标文件夹
			ZipUtils.zipToFile(gpkFile.getAbsolutePath(),
					targetFile.getAbsolutePath(), "mainifest.dat");
			ZipUtils.zipToFile(gpkFile.getAbsolutePath(),
					targetFile.getAbsolutePath(), "icon.png");

			// jsonConfig
			String mianifestStr = IOUtils.readFile(targetFile.getAbsolutePath()
					+ "/mainifest.dat");
			// The manifest text is decoded by Base, decrypted by SecurityUtils and read as GBK
			// before JSON parsing; a failure in any step lands in the catch and yields null.
			byte[] data = Base.decode(mianifestStr);
			data = SecurityUtils.decrypt(data);
			String mainifestJson = new String(data, "gbk");
			Mainifest mainfest = ParseUtils.jsonTransMainifest(mainifestJson);
			// App size is the gpk file's length.
			mainfest.setAppSize(gpkFile.length());
			// 读取icon图片
			String iconPath = targetFile.getAbsolutePath() + "/"
					+ "icon.png";
			// A failed icon decode only loses the icon; the manifest is still returned.
			try {
				Bitmap iconDraw = BitmapFactory.decodeFile(iconPath);
				mainfest.setIcon(iconDraw);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The temporary folder is deleted both here and in the catch.
			IOUtils.deleteFile(targetFile);

			return mainfest;
		} catch (Throwable e) {
			e.printStackTrace();
			IOUtils.deleteFile(targetFile);
		}
		return null;
	}
	
	@Override
	public Mainifest parseGPKBySMB(ManagerBean bean) {
		File targetFile = null; 
		try {
			// 获得gpk在手机上的路径并检测
			File downPath = new File(MobileUtils.getExternalMemoryPath(context)
					+ "/android/data/" + context.getPackageName() + "/gpk/");
			if (!downPath.exists()) {
				downPath.mkdirs();
			}

			GameItem gameItem = (GameItem) bean.getItem();
			String gpkPath = gameItem.getSavePath();
			// Same flow as parseGPK, but the saved path is opened as an SmbFile and its two
			// entries are extracted with ZipSmbUtils.
			SmbFile gpkFile = new SmbFile(gpkPath);
			if (!gpkFile.exists()) {
				return null;
			}

			String outDirName = ((GameItem) bean.getItem()).getPackagename();
			if (TextUtils.isEmpty(outDirName)) {
				// Unlike parseGPK, the fallback folder name is the time alone, without the length.
				outDirName = System.currentTimeMillis() + "";
			}

			targetFile = new File(downPath,
					outDirName);
			if (targetFile.exists()) {
				IOUtils.deleteFile(targetFile);
			}
			targetFile.mkdirs();
			
			// 解压gpk到目标文件夹
			ZipSmbUtils.zipToFile(gpkFile.getPath(), targetFile.getPath(), "mainifest.dat");
			ZipSmbUtils.zipToFile(gpkFile.getPath(), targetFile.getPath(), "icon.png");

			// jsonConfig
			String mianifestStr = IOUtils.readFile(targetFile.getPath() + "/mainifest.dat");
			byte[] data = Base.decode(mianifestStr);
			data = SecurityUtils.decrypt(data);
			String mainifestJson = new String(data, "gbk");
			Mainifest mainfest = ParseUtils.jsonTransMainifest(mainifestJson);
			mainfest.setAppSize(gpkFile.length());
			// 读取icon图片
			String iconPath = targetFile.getPath() + "/" + "icon.png";
			try {
				Bitmap iconDraw = BitmapFactory.decodeFile(iconPath);
				mainfest.setIcon(iconDraw);
			} catch (Exception e) {
				e.printStackTrace();
			}

			IOUtils.deleteFile(targetFile);

			return mainfest;
		} catch (Throwable e) {
			e.printStackTrace();
			IOUtils.deleteFile(targetFile);
		}
		return null;
	}


	@Override
	public void runWaitItems() {
		// Scheduling runs on the executor, not on the caller's thread.
		Log.i("mzw_installer", "run wait");
		// 移到executor线程池中 执行
		runSubThreadCommand(new RunWaitItemsCommand());
	}

	@Override
	public ManagerBean[] getRunningBeans() {
		ManagerBean[] beans;
		if (runningTasks != null) {
			// Copies the current running beans into a new array; later changes to runningTasks
			// don't show in it.
			List<ManagerBean> runBeans = runningTasks
					.subList(0, runningTasks.size());
			beans = new ManagerBean[runBeans.size()];
			for (int i = 0; i < runBeans.size(); i++) {
				beans[i] = runBeans.get(i);

			}
		} else {
			beans = new ManagerBean[0];
		}
		return beans;
	}


	@Override
	public void setBasePath(String basePath) {
		// Read by InstallThread when it builds each InstallTask, so a change affects only installs
		// started afterward.
		this.mBasePath=basePath;
	}
	
	private class ManagerListener implements InstallListener<ManagerBean> {
		private void notifyListener(String methodName, Object... args) {
			// Each listener gets its own ListenerCommand posted to the handler, and a throw while
			// posting for one does not stop the rest.
			for (InstallListener<ManagerBean> listener : listeners) {
				try {
					runMainThreadCommand(new ListenerCommand(listener,
							methodName, args));
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

		@Override
		public boolean continueProcess() {
			return true;
		}

		@Override
		public void onSuccess(ManagerBean t, Boolean isSilentInit) {
			// Status goes back to NULL and the slot is freed and scheduling run before the success
			// is posted to listeners.
			t.setInstallStatus(InstallStatus.NULL);
			notifyInstall(t);
			notifyListener("onSuccess",t,isSilentInit);
			try {
				// Releases the wake lock taken in onPrepare.
				PowerManager.WakeLock wakeLock = t.getWakeLock();
				if (wakeLock != null) {
					wakeLock.release();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(Integer code, Throwable ex, ManagerBean bean) {
			bean.setInstallStatus(InstallStatus.ERROR);
			bean.setErrorCode(code);
			notifyInstall(bean);
			// A null code is sent as 0; the exception is wrapped in a new Throwable with ex as
			// cause, or is a plain "error" Throwable when ex is null.
			notifyListener("onError", code == null ? 0 : code,
					ex == null ? new Throwable("error") : new Throwable(ex),
					bean);
			try {
				PowerManager.WakeLock wakeLock = bean.getWakeLock();
				if (wakeLock != null) {
					wakeLock.release();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onProgress(Long progress, Long totalSize, Long currentItemSize, Long currentItemLoadedLength,
				ManagerBean bean) {
			bean.setInstallStatus(InstallStatus.UNPACKING);
			// 缓存数据
			bean.setPreviousLen(totalSize);
			bean.setPreviousProgress(progress);

			String fileSize=Formatter.formatFileSize(context, progress)+"/"+Formatter.formatFileSize(context, totalSize);
			// Example: progress 512 of 2048 gives 25%. With totalSize 0 the double division gives
			// Infinity, which casts above 100 and shows "100%", or NaN for 0/0, which casts to 0%.
			int percent = (int)((double)progress/totalSize*100);
			String filePercent = percent > 100 ? "100%" : percent+"%";
			
			bean.setPreviousSizeText(fileSize);
			bean.setPreviousPercentText(filePercent);
			notifyListener("onProgress", progress, totalSize,currentItemSize,currentItemLoadedLength, bean);
		}

		@Override
		public void verifyComplete(ManagerBean bean) {
			bean.setInstallStatus(InstallStatus.UNPACKING);
			notifyListener("verifyComplete", bean);
		}

		@Override
		public void notifyData() {
			notifyListener("notifyData");
		}

		@Override
		public void onPrepare(Boolean silent, ManagerBean bean) {
			// Clears any error code left from an earlier failed attempt.
			bean.setErrorCode(0);
			// An apk (".apk", or ".temp" as downloads save it) skips straight to INSTALLINGAPK;
			// anything else starts at VERIFYING.
			if (bean.getItem().getSavePath().endsWith(".apk") || bean.getItem().getSavePath().endsWith(".temp")) {
				bean.setInstallStatus(InstallStatus.INSTALLINGAPK);
			}else{
				bean.setInstallStatus(InstallStatus.VERIFYING);
			}
			notifyListener("onPrepare", silent, bean);
			try {
				// A screen-dim wake lock is stored on the bean so onSuccess, onError or onCancel
				// can release it.
				PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
				bean.setWakeLock(wakeLock);
				wakeLock.acquire();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onInstallApk(ManagerBean bean) {
			// silent is true when the apk is installed here and set false in onLaunchSystemInstall
			// when the system installer is launched.
			bean.setSilent(true);
			bean.setInstallStatus(InstallStatus.INSTALLINGAPK);
			notifyListener("onInstallApk", bean);
		}

		@Override
		public void onLaunchSystemInstall(ManagerBean bean) {
			bean.setSilent(false);
			notifyListener("onLaunchSystemInstall", bean);
		}

		@Override
		public void onLoadAttributes(ManagerBean bean, Mainifest mainifest,
				String path) {
			notifyListener("onLoadAttributes", bean, mainifest,path);
		}

		@Override
		public void onCancel(ManagerBean bean) {
			// Handled like success: status NULL, slot freed, scheduling run, wake lock released.
			bean.setInstallStatus(InstallStatus.NULL);
			notifyInstall(bean);
			notifyListener("onCancel", bean);
			try {
				PowerManager.WakeLock wakeLock = bean.getWakeLock();
				if (wakeLock != null) {
					wakeLock.release();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onConfirmDataPath(String dataPath, ManagerBean data, String packageName) {
			notifyListener("onConfirmDataPath", dataPath, data , packageName);
		}

	}
	
	private class InstallCommand implements Runnable {

		private ManagerBean bean;

		public InstallCommand(ManagerBean bean) {
			this.bean = bean;
		}

		@Override
		public void run() {
			if (bean != null) {
				Log.i("mzw_installer", "onInstall wait lock");
				synchronized (lock) {
					Log.i("mzw_installer", "enter lock " );
					Log.i("mzw_installer", "if " + (runningTasks.contains(bean) || waitTasks.contains(bean)) );
					// A bean already queued or running, by equals, is ignored and no scheduling is
					// triggered.
					if (runningTasks.contains(bean)
							|| waitTasks.contains(bean)) {
						return;
					}
					bean.setInstallStatus(InstallStatus.WAIT);
					Log.i("kyx_installer", "add to wait appid:" + ((GameItem)bean.getItem()).getAppid() );
					waitTasks.offer(bean);
					// Tells listeners the wait list changed.
					installListener.notifyData();
				}
				// Scheduling runs after the lock is released; startNext takes it again.
				notifyInstall(null);
			}
		}
	}
	
	private class InstallThread implements Runnable {
		private ManagerBean bean;

		public InstallThread(ManagerBean bean) {
			this.bean = bean;
		}

		@Override
		public void run() {


			try{
				String packagename=bean.getItem().getPackagename();
				String filePath=bean.getItem().getSavePath();
				// The task gets the bean's own path and package name plus the current base path
				// and reports through installListener; the bean keeps the task so StopCommand can
				// stop it.
				InstallTask installTask = new InstallTask(context,bean, filePath, packagename, false);
				installTask.setBasePath(mBasePath);
				installTask.setInstallListener(installListener);
				bean.setInstallTask(installTask);
				// The install runs on a new thread, so the handler thread does only this setup.
				new Thread(installTask).start();

				Log.i("mzw_installer", "execute");

			}catch (Exception e){
				e.printStackTrace();
				// A setup failure is reported as 1006, which marks the bean ERROR and frees its
				// running slot.
				installListener.onError(1006,e,bean);
			}
		}
	}

	private class RunWaitItemsCommand implements Runnable {

		@Override
		public void run() {
			try {
				Log.i("mzw_installer", "startnext");
				// Any throwable from scheduling is printed and not rethrown.
				startNext();
			} catch (Throwable t) {
				t.printStackTrace();
			}

		}

	}

	private class StopCommand implements Runnable {

		private ManagerBean bean;

		public StopCommand(ManagerBean bean) {
			this.bean = bean;
		}

		@Override
		public void run() {
			synchronized (lock) {
				// A waiting bean is removed and cancelled through installListener, a running one
				// is removed and its task stopped, and a bean in neither list is ignored.
				int pos = runningTasks.indexOf(bean);
				if (pos == -1) {
					if (waitTasks.contains(bean)) {
						waitTasks.remove(bean);
						installListener.onCancel(bean);
					}
				} else {
					// The list's own equal instance is used, since it holds the InstallTask set by
					// InstallThread.
					bean = runningTasks.remove(pos);
					InstallTask task = bean.getInstallTask();
					if (task != null) {
						task.stop();
					}
				}
			}

		}
	}	
}
