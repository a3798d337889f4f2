/*
 * Static helpers for a game download client. They read a first-start flag, build random log
 * session ids, reshape download progress, move paths containing "/selvatix" between mounted
 * volumes, start or stop every task of a DownloadManagerImpl, and classify file types. They also
 * locate and size-check game data files named in an installed app's manifest meta-data, build the
 * display size of a download, copy GameItem properties and test whether saved files exist. The
 * class keeps no state of its own. getGameDataPath relies on the private dataPathCheck and
 * obbSizeCheck, and getDownTolSize relies on isRedownload.
 */
package com.selvatix.mobile.market.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.selvatix.core.manager.DownloadManagerImpl;
import com.selvatix.core.manager.ManagerBean;
import com.selvatix.core.manager.domain.DownloadStatus;
import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.security.SecurityUtils;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.core.utils.StorageHelper;
import com.selvatix.mobile.market.utils.setting.SettingSharedPreferences;
import com.selvatix.mobile.market.utils.update.GameUpdateManageImpl;
import com.selvatix.tv.market.domain.DownloadPaths;
import com.selvatix.tv.market.domain.FilePath;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * 公共类 快游戏
 * 
 */
public class KyxUtils {

	/**
	 * 判断是手机是否是第一次启动客户端
	 * */
	public static boolean isFirstStart() {
		// The default of true is returned while the key has never been stored.
		return SettingSharedPreferences.getInstance().getBoolean(
				"first_start_client", true);
	}

	public static String getLogSessionId() {
		String uid = UUID.randomUUID().toString();
		long time = System.currentTimeMillis();
		// Hashes a random UUID joined to the current millisecond time, so each call gives a new id
		// that cannot be derived from an earlier one.
		String logSessionId = SecurityUtils.getMd5(uid + time,
				"utf-8");
		return logSessionId;
	}

	/**
	 * 处理进度条，计算进度率
	 * 
	 * @param readSize
	 * @param totalSize
	 * @return
	 */
	public static float progressConvert(long readSize, long totalSize) {

		// Float division, so a zero totalSize gives Infinity or NaN instead of throwing; a read
		// size larger than the total gives a ratio above 1.
		float tempProgress = (float) readSize / totalSize;
		// The result is the square root of the ratio, making early progress look faster. For
		// example, 25 of 100 gives 0.25, then sqrt(25) * 10 = 50, then 50 / 100 = 0.5.
		return ((float) (Math.sqrt(100 * tempProgress) * 10)) / 100;
	}

	/**
	 * 判断指定路径是否存在
	 * 
	 * @param path
	 * @param context
	 * @return
	 */
	public static String storagesPathExist(String path, Context context) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		// A path that already exists is returned as is, before any volume is scanned.
		if (new File(path).exists()) {

			return path;
		}
		// The part from "/selvatix" onward is tried on each mounted volume in turn. For example,
		// "/storage/sdcard1/selvatix/a.apk" is tried as "<volume>/selvatix/a.apk".
		String sdType = "/selvatix";
		// 都不存在时返回最后一个拼接出的路径
		String checkPath = null;
		for (StorageHelper.StorageVolume nowStorage : StorageHelper.getAllStorages(true,
				context)) {
			String sdPath = nowStorage.file.getAbsolutePath();
			int startIndex = path.indexOf(sdType);
			// A path without "/selvatix" cannot be moved to another volume and gives null.
			if (startIndex < 0) {
				return null;
			}
			// path is cut down in place, so later rounds find "/selvatix" at index 0 and keep the
			// same suffix.
			path = path.substring(startIndex, path.length());
			checkPath = sdPath + path;
			if (new File(checkPath).exists()) {
				return checkPath;
			}
		}
		// Returns null if there are no volumes at all.
		return checkPath;
	}

	/**
	 * 开始下载 所有下载
	 * 
	 * @param mDownloadManagerImpl
	 */
	public static void startDownloadAllTask(DownloadManagerImpl mDownloadManagerImpl) {
		int downloadCount = mDownloadManagerImpl.getDownloadCount();
		for (int i = 0; i < downloadCount; i++) {
			ManagerBean mDownloadBean = mDownloadManagerImpl.getDownloadBeanByIndex(i);
			// Starts every task that is not DOWNLOADED, STARTED or STARTING, including WAIT tasks
			// and tasks in any other status.
			if (mDownloadBean.getStatus() != DownloadStatus.DOWNLOADED) {
				if (mDownloadBean.getStatus() != DownloadStatus.STARTED) {
					if (mDownloadBean.getStatus() != DownloadStatus.STARTING) {
						mDownloadManagerImpl.start(mDownloadBean.getItem());
					}
				}
			}
		}
	}

	/**
	 * 暂停下载 所有下载
	 * 
	 * @param mDownloadManagerImpl
	 */
	public static void stopDownloadAllTask(DownloadManagerImpl mDownloadManagerImpl) {
		int downloadCount = mDownloadManagerImpl.getDownloadCount();
		for (int i = 0; i < downloadCount; i++) {
			ManagerBean mDownloadBean = mDownloadManagerImpl.getDownloadBeanByIndex(i);
			// Only WAIT, STARTED and STARTING tasks are stopped; finished and other tasks are left
			// alone.
			if (mDownloadBean.getStatus() == DownloadStatus.WAIT
					|| mDownloadBean.getStatus() == DownloadStatus.STARTED
					|| mDownloadBean.getStatus() == DownloadStatus.STARTING) {
				mDownloadManagerImpl.stop(mDownloadBean.getItem());
			}
		}
	}

	/**
	 * 此方法用于判断游戏类型，确认是否属于psp游戏
	 * 
	 * @return true 为psp false 为普通安卓类型的游戏
	 */
	public static boolean isPspGameType(String fileType) {
		if (!TextUtils.isEmpty(fileType)) {

			// Returns true for "psp", "iso" or "cso" in any case as the whole string, or for any
			// string containing ISO or CSO in all upper or all lower case. For example, "game.iso"
			// gives true but "a.IsO" gives false.
			return (("psp".equalsIgnoreCase(fileType)
					|| "ISO".equalsIgnoreCase(fileType) || "CSO"
						.equalsIgnoreCase(fileType)))
					|| (fileType.contains("ISO")
							|| fileType.contains("CSO")
							|| fileType.contains("iso") || fileType
								.contains("cso")) ? true : false;

		}
		return false;

	}

	// 判断是否有游戏的obb数据文件，如果存在返回true
	public static boolean isHaveGameData(String packagename, Context paramContext) {
		PackageManager mPackageManager = paramContext.getPackageManager();

		boolean isHasGameDataFile = false;

		ApplicationInfo mApplicationInfo;
		try {
			// An uninstalled package, null meta-data or a missing key throws; the catch below
			// turns any of these into false.
			mApplicationInfo = mPackageManager.getApplicationInfo(
					packagename, PackageManager.GET_META_DATA);
			Bundle mBundle = mApplicationInfo.metaData;

			String dataName = mBundle
					.getString("kyx_dataName");

			// 缺少obb大小信息时会抛出异常，视为没有数据文件
			mBundle.getString("kyx_obbSize").replace("_", "");
			// A non-empty data name other than "apk" counts as game data, but only when
			// kyx_obbSize was also present.
			if (!TextUtils.isEmpty(dataName)
					&& !"apk".equalsIgnoreCase(dataName)) {
				isHasGameDataFile = true;
			}
		} catch (Throwable localException) {
		}
		return isHasGameDataFile;
	}

	/**
	 * 返回游戏数据文件所在的目录，没有找到或校验不通过时返回空串
	 * 
	 */

	public static String getGameDataPath(String packagename, Context paramContext) {

		// Collects each volume root, in the order StorageHelper returns them, for dataPathCheck to
		// search.
		List<StorageHelper.StorageVolume> mList = StorageHelper.getAllStorages(true,
				paramContext);
		List<String> mountPointList = new ArrayList<String>();

		for (StorageHelper.StorageVolume localStorageVolume : mList) {
			mountPointList.add(localStorageVolume.file.getAbsolutePath());
		}

		PackageManager mPackageManager = paramContext.getPackageManager();

		try {
			ApplicationInfo mApplicationInfo = mPackageManager
					.getApplicationInfo(packagename,
							PackageManager.GET_META_DATA);
			Bundle mBundle = mApplicationInfo.metaData;

			String dataName = mBundle
					.getString("kyx_dataName");
			String obbSize = mBundle
					.getString("kyx_obbSize");
			// Underscores are stripped before parsing, so "1_000" is read as 1000.
			obbSize = obbSize.replace("_", "");
			String dataPath;
			// For gpk data, looks for an entry named kyx_data under
			// <volume>/Android/data/<package>. It returns that directory, or "" if no volume has
			// it, with no size check.
			if ("gpk".equalsIgnoreCase(dataName)) {

				dataPath = dataPathCheck(mountPointList,
						packagename,
						"kyx_data", "/Android/data/");

				if (dataPath == null) {
					dataPath = "";
				}
				return dataPath;
			}

			// A null data name throws here and ends up as "" through the catch.
			if (dataName.endsWith(".obb")) {
				// Names and sizes are comma lists paired by index. For example, "a.obb,b.obb" with
				// sizes "100,20" needs a.obb of exactly 100 bytes and b.obb of exactly 20. A
				// missing size entry or an unparsable size throws and gives "".
				if (dataName.contains(",")) {
					String[] mDataList = dataName.split(",");
					String[] obbSizeList = obbSize.split(",");
					dataPath = "";
					int i = 0;
					int j = mDataList.length;
					while (i < j) {
						String obbName = mDataList[i];
						long obbfilesize = Long
								.parseLong(obbSizeList[i]);
						String obbfilePath = dataPathCheck(
								mountPointList,
								packagename, obbName,
								"/Android/obb/");
						if (obbfilePath == null) {
							return "";
						}
						if (!obbSizeCheck(new File(obbfilePath, obbName),
								obbfilesize)) {
							return "";
						}
						dataPath = obbfilePath;
						i++;
					}
					// Each file may sit on a different volume; only the directory of the last one
					// is returned.
					return dataPath;
				}

				long obbfilesize = Long.parseLong(obbSize);
				String obbfilePath = dataPathCheck(mountPointList,
						packagename, dataName,
						"/Android/obb/");
				if (obbfilePath == null) {
					return "";
				}
				if (!obbSizeCheck(new File(obbfilePath,
						dataName), obbfilesize)) {
					return "";
				}
				return obbfilePath;
			}
		} catch (Throwable localException) {
		}
		// Reached when the data name is neither gpk nor an .obb name, and after any exception.
		return "";
	}

	/**
	 * 游戏数据路径的检查
	 * 
	 * @param storResList
	 * @param packageName
	 * @param name
	 * @param path
	 * 
	 * @return 最终的路径
	 * 
	 */
	private static String dataPathCheck(List<String> storResList,
			String packageName, String name, String path) {

		// Returns the first directory <volume><path><packageName> that contains an entry called
		// name, trying volumes in list order. The path argument carries the slashes, since volume
		// roots have no trailing slash.
		String dataPath = null;

		Iterator<String> iterator = storResList.iterator();
		while (iterator.hasNext()) {
			String file = iterator.next();

			dataPath = file + path + packageName;
			File obbTem = new File(dataPath, name);
			if (obbTem.exists()) {
				return dataPath;
			}
			dataPath = null;

		}
		return dataPath;
	}

	/**
	 * 游戏数据的充足检查
	 * 
	 * @param dataFile
	 * @param size
	 * @return
	 */

	private static boolean obbSizeCheck(File dataFile, long size) {
		// Exact byte match only; a missing file has length 0, so it matches only when the expected
		// size is 0.
		if (dataFile.length() == size) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取传入路径得卡的根路径，如果没有匹配是内部空间
	 * 
	 * @param path
	 * @param paramContext
	 * @return
	 */
	public static String getStorageRootPath(String path, Context paramContext) {

		// Returns the first volume root, with a trailing "/", found anywhere inside path; it
		// returns "" if none matches. An empty path gives the external storage directory without a
		// trailing slash.
		String RootPath = "";
		List<StorageHelper.StorageVolume> mList = StorageHelper.getAllStorages(true,
				paramContext);
		if (!TextUtils.isEmpty(path)) {
			for (StorageHelper.StorageVolume localStorageVolume : mList) {
				String fileString = localStorageVolume.file.getAbsolutePath();
				// This is a substring test, not a prefix test, so the order of volumes decides
				// which root wins when one root appears inside another.
				if (path.contains(fileString)) {
					RootPath = localStorageVolume.file.getAbsolutePath() + "/";
					break;
				}

			}

		} else {
			// 内部总空间
			RootPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		}

		return RootPath;
	}

	/**
	 * 获取下载需要的总大小
	 * 
	 * @param localGameItem
	 * @param paramItem
	 * @param mContext
	 * @param isUpdateList
	 * @return
	 */

	public static String getDownTolSize(GameItem localGameItem,
			GameItem paramItem, Context mContext, boolean isUpdateList) {
		String dowSize = "";
		if (!isUpdateList) {
			GameUpdateManageImpl updateManage = GameUpdateManageImpl
					.getInstance(mContext);
			// Outside the update list, the caller's localGameItem is ignored and replaced by the
			// stored update record for paramItem.
			localGameItem = updateManage.readGameUpdataDataFilter(mContext, paramItem);
		}

		boolean reDown = false;
		DownloadPaths[] downpath = paramItem.getAgainDownloadPaths();
		if (downpath != null) {
			// Without againDownloadPaths the item never counts as a re-download.
			reDown = isRedownload(localGameItem, downpath);
			
		}
		long Size = 0;

		if (reDown) {
			
			// A re-download shows the full size, and a null size is treated as 0 bytes.
			Size = paramItem.getSize() != null ? paramItem.getSize() : 0;
			dowSize = Formatter.formatFileSize(mContext, Size);
			
			
		} else {
			// 如果已经有下载路径信息了 用之前下载记录的
			if (paramItem.getPathsize() > 0) {
				// Otherwise a positive pathsize from the earlier download record is preferred over
				// the catalogue size.
				Size = paramItem.getPathsize();
				dowSize = Formatter.formatFileSize(mContext, Size);
			} else {
				Size = paramItem.getSize() != null ? paramItem.getSize() : 0;
				dowSize = Formatter.formatFileSize(mContext, Size);
			}
		}
		return dowSize;
	}

	/**
	 * 判断是否重新下载
	 * 
	 * @param reDownloadItem
	 * @param againDownloadPaths
	 * @return
	 */
	private static boolean isRedownload(GameItem reDownloadItem,
			DownloadPaths[] againDownloadPaths) {
		
		boolean isreDownLod = false;
		List<FilePath> redownList = reDownloadItem.getFiles();
		// Only the first entry of againDownloadPaths is compared.
		DownloadPaths rePaths = againDownloadPaths[0];
		List<FilePath> list = rePaths.getFiles();
		// A null file list on the new paths means no re-download.
		if (list != null) {
			if (redownList != null) {
				int size = redownList.size();
				int j = 0;
				for (FilePath redownFile : redownList) {
					// Each local file is matched with the first new file of the same type. A
					// different URL returns false at once, the same URL moves to the next local
					// file, and a local file with no same-type partner is skipped.
					for (FilePath againFile : list) {
						if (redownFile.getFileType() == againFile.getFileType()) {

							if (redownFile.getUrl().equals(againFile.getUrl())) {

							} else {

								return false;
							}
							break;
						}
					}
					// j counts every local file, so once the loop ends without returning, size
					// equals j.
					j++;
				}

				if (size == j) {
					isreDownLod = true;
				}
			} else {
				// With no local file list, the local apk path is compared with the URL of the
				// first new download path.
				isreDownLod = (reDownloadItem.getApkpath()
						.equals(rePaths.getUrl()));
			}
		}

		return isreDownLod;
	}

	/**
	 * 创建
	 */

	public static GameItem returnGameItem(GameItem gameItem) {
		// Builds a new GameItem and copies each property below through its getter and setter; a
		// property is carried over only if it has a line here.
		GameItem mGameItemRet = new GameItem();
		mGameItemRet.setAdaptation(gameItem.getAdaptation());
		mGameItemRet.setAgainDownloadPaths(gameItem.getAgainDownloadPaths());
		mGameItemRet.setApkpath(gameItem.getApkpath());
		mGameItemRet.setAppid(gameItem.getAppid());
		mGameItemRet.setCategory(gameItem.getCategory());
		mGameItemRet.setContentlength((gameItem.getContentlength()));
		mGameItemRet.setCurrentIntallSize(gameItem.getCurrentIntallSize());
		mGameItemRet.setDatainstallsdcard(gameItem.isDatainstallsdcard());
		mGameItemRet.setDatapackcount(gameItem.getDatapackcount());
		mGameItemRet.setDataRootPath(gameItem.getDataRootPath());
		mGameItemRet.setDefaultDownloadPath(gameItem.getDefaultDownloadPath());
		mGameItemRet.setDescription(gameItem.getDescription());
		mGameItemRet.setDownloaderVersion(gameItem.getDownloaderVersion());
		mGameItemRet.setDownloadPaths(gameItem.getDownloadPaths());
		mGameItemRet.setDownloadscount(gameItem.getDownloadscount());
		mGameItemRet.setDownloadStartTime(gameItem.getDownloadStartTime());
		mGameItemRet.setDownloadUseTime(gameItem.getDownloadUseTime());
		mGameItemRet.setDrives(gameItem.getDrives());
		mGameItemRet.setDriveTime(gameItem.getDriveTime());
		mGameItemRet.setDriveType((gameItem.getDriveType()));
		mGameItemRet.setFiles(gameItem.getFiles());
		mGameItemRet.setFileType(gameItem.getFileType());
		mGameItemRet.setIconpath(gameItem.getIconpath());
		mGameItemRet.setLanguage(gameItem.getLanguage());
		mGameItemRet.setLogSessionId(gameItem.getLogSessionId());
		mGameItemRet.setMainAcitivtyName(gameItem.getMainAcitivtyName());
		mGameItemRet.setNeedLoadUrl(gameItem.needLoadUrl());
		mGameItemRet.setNewest(gameItem.getNewest());
		mGameItemRet.setOperateTime(gameItem.getOperateTime());
		mGameItemRet.setPackagename(gameItem.getPackagename());
		mGameItemRet.setPathsize(gameItem.getPathsize());
		mGameItemRet.setProgress(gameItem.getProgress());
		mGameItemRet.setPropCamera(gameItem.isPropCamera());
		mGameItemRet.setPropCustomController(gameItem.isPropCustomController());
		mGameItemRet.setSignature(gameItem.getSignature());
		mGameItemRet.setType(gameItem.getType());
		mGameItemRet.setUnzipsize((gameItem.getUnzipsize()));
		mGameItemRet.setTitle(gameItem.getTitle());
		mGameItemRet.setVersion((gameItem.getVersion()));
		mGameItemRet.setVersioncode(gameItem.getVersioncode());
		mGameItemRet.setSavePath((gameItem.getSavePath()));
		mGameItemRet.setSize(gameItem.getSize());
		return mGameItemRet;
	}

	/**
	 * APP 是否下载完成
	 * 
	 * @param mGameItem
	 */
	public static boolean isAppDownloaded(GameItem mGameItem) {
		boolean isAppDownloaded = false;
		String savePath = mGameItem.getSavePath();
		
		// Null or empty save path means not downloaded; otherwise the answer is whether that file
		// exists now.
		if (TextUtils.isEmpty(savePath)) {
			isAppDownloaded = false;

		} else {
			isAppDownloaded = new File(savePath).exists();
		}

		return isAppDownloaded;
	}

	/**
	 * 判断savefile文件是否存在
	 * 
	 * @param item
	 * @return
	 */
	public static boolean savefileExists(GameItem item) {
		boolean result = false;
		GameItem gameItem = item;
		// Needs getDownloadPaths() to be non-null and non-empty. Whether its first entry has a
		// file list decides whether item.getFiles() or the single save path is checked.
		List<FilePath> fileList2 = gameItem.getDownloadPaths()[0].getFiles();

		if (fileList2 != null) {
			List<FilePath> filelist = gameItem.getFiles();
			String path;

			// Any one existing file makes the result true. Type 1 files are looked for with a
			// ".temp" suffix, and all other types by path plus file name.
			for (FilePath filePath : filelist) {
				if (filePath.getFileType() == 1) {
					path = filePath.getPath() + filePath.getFileName()
							+ ".temp";
					File file = new File(path);
					if (file.exists()) {
						result = true;
					}
				} else if (filePath.getFileType() == 4) {
					String savePath = filePath.getPath() + filePath.getFileName();
					
					if (savePath != null) {
						File file = new File(savePath);
						if (file.exists()) {
							result = true;
						}
					}
				} else {
					path = filePath.getPath() + filePath.getFileName();
					File file = new File(path);
					if (file.exists()) {
						result = true;
					}
				}

			}
		} else {
			
			// A null save path leaves the result false.
			String savePath = gameItem.getSavePath();
			if (savePath != null) {
				File file = new File(savePath);
				if (file.exists()) {
					result = true;
				} else {
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * 获取安装路径是否存在
	 * 
	 * @param downloadInstallPath
	 * @return
	 */
	public static boolean isDownloadInstallPathExit(String downloadInstallPath){
		 // 获取安装路径的总空间大小
        long size = MobileUtils.getTotalMemorySize(downloadInstallPath);
        // Returns true only when the path does not exist and its reported total size is zero or
        // less.
        return !new File(downloadInstallPath).exists() && size <= 0;
	}
	/**
	 * 线程休眠
	 * 
	 * @param milliseconds
	 */
	public static void sleep(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			// The exception is printed and swallowed, and the catch leaves the thread's interrupt
			// status cleared.
			e.printStackTrace();
		}
	}



	/**
	 * 可根据id获取string资源
	 * 
	 * @param context
	 * @param resId
	 * @return
	 */
	public static String getString(Context context, int resId) {
		// Returns null for a null context; an unknown resId still throws from Resources.
		return context == null ? null : context.getResources().getString(resId);
	}	
	// 下载
	public static final int TYPE_DOWNLOAD = 1000;

	
	public interface DownloadOrInstallListener {

		public void onType(int type, int value);
	}
	
	
	// 检测PSP插件是否成功安装之后的事件接口
	public static interface PspPluginListener {
		public void onFinish();
	}


	
	
}
