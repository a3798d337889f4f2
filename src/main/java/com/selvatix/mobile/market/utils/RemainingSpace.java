/*
 * Classifies free storage for a game's size. It checks the install path set by the user, stored
 * under "download_install_path" with the external memory file as default, and the default external
 * memory path. getStoreSpaceType builds a SpaceType; storeSpaceHandler exposes its int value, and
 * isSpaceEnough uses isInnerSpace to decide which of the two checks matters. Every comparison is
 * strict, so free space equal to the item size counts as not enough.
 */
package com.selvatix.mobile.market.utils;

import android.content.Context;
import android.os.Environment;

import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.mobile.market.utils.setting.SettingSharedPreferences;

/**
 * <p>
 * 剩余空间控制
 * </p>
 * 
 */
public class RemainingSpace {

	/**
	 * <p>
	 * 剩余空间枚举
	 * </p>
	 * 
	 */
	public enum SpaceType {

		// 软件设置路径空间足够
		SETTING("软件设置路径，空间足够", 1),
		// 系统api获取路径空间足够
		DEFAULT("系统api获取路径，空间足够", 2),
		// 全部磁盘空间不足
		NONE("全部磁盘空间不足", 3),
		// 全部路径空间足够
		ALL("全部磁盘空间足够", 4);

		private String desc;
		private int value;

		private SpaceType(String desc, int value) {
			this.desc = desc;
			this.value = value;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

		public int getValue() {
			return value;
		}

		/**
		 * The values are shared by the whole app; changing SETTING or DEFAULT here changes the
		 * sums and therefore the mapping in getStoreSpaceType.
		 */
		public void setValue(int value) {
			this.value = value;
		}
	}

	/**
	 * <p>
	 * 获取剩余空间类型
	 * </p>
	 * 
	 * @param context
	 * @param item
	 * @return
	 */
	
	public static SpaceType getStoreSpaceType(Context context, GameItem item) {

		SpaceType type;
		long availableSize = 0;
		
		// 是否下载安装数据到sdcard
		if (item.isDatainstallsdcard()) {
			
			// 数据安装空间
			availableSize = MobileUtils.getAvailableMemorySize(SettingSharedPreferences.getInstance().getString("download_install_path", 
					MobileUtils.getExternalMemoryFile(context).getAbsolutePath()));
			// 计数
			int count = 0;
			// 判断剩余空间是否足够
			if (availableSize > item.getSize()) {
				// 算入软件设置路径空间足够
				count += SpaceType.SETTING.getValue();
			}
			availableSize = MobileUtils.getAvailableMemorySize(MobileUtils.getExternalMemoryPath(context));
			if (availableSize > item.getSize()) {
				count += SpaceType.DEFAULT.getValue();
			}
			// count adds SETTING (1) and DEFAULT (2), giving 0 to 3. 0 maps to NONE, 1 to SETTING,
			// 2 to DEFAULT, and 3 to ALL.
			if (count == 0) {
				type = SpaceType.NONE;
			} else if (count == 1) {
				type = SpaceType.SETTING;
			} else if (count == 2) {
				type = SpaceType.DEFAULT;
			} else {
				type = SpaceType.ALL;
			}
		} else {
			// When data does not go to the sdcard, only the default path is tested, so the result
			// is DEFAULT or NONE and never SETTING or ALL.
			availableSize = MobileUtils.getAvailableMemorySize(MobileUtils.getExternalMemoryPath(context));
			if (availableSize > item.getSize()) {
				// 安装空间足够
				type = SpaceType.DEFAULT;
			} else {
				// 全部磁盘空间不足
				type = SpaceType.NONE;
			}
		}
		return type;
	}

	/**
	 * <p>
	 * 处理安装、下载、更新等操作的空间处理
	 * </p>
	 * 
	 * @param context
	 * @param item
	 * @return 返回剩余空间简化状态值
	 */
	public static int storeSpaceHandler(Context context, GameItem item) {
		SpaceType type = getStoreSpaceType(context, item);
		return type.getValue();
	}

	/**
	 * <p>
	 * 判断内部空间是否足够
	 * </p>
	 * 
	 * @param context
	 * @param item
	 * @return 返回内部空间是否足够
	 */
	public static boolean isInnerSpaceEnough(Context context, GameItem item) {
		String path = MobileUtils.getExternalMemoryPath(context);
		long size = MobileUtils.getAvailableMemorySize(path);
		if (size > item.getSize()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断是否有足够的安装空间
	 * 
	 * @param context
	 * @param item
	 * @return
	 */
	protected static boolean isSpaceEnough(Context context, GameItem item) {
		boolean isSpaceEnough = true;
		boolean isInnerSpace = RemainingSpace.isInnerSpace(context);
		SpaceType spaceType = RemainingSpace.getStoreSpaceType(context, item);
		// An inner setting path needs the default path to fit (DEFAULT or ALL), and any other path
		// needs the setting path to fit (SETTING or ALL). For an item without sdcard data the type
		// is DEFAULT or NONE, so a non-inner setting path always gives false.
		if (isInnerSpace) {
			if (spaceType != SpaceType.DEFAULT && spaceType != SpaceType.ALL) {
				isSpaceEnough = false;
			} else {
				isSpaceEnough = true;
			}
		} else {
			if (spaceType != SpaceType.SETTING && spaceType != SpaceType.ALL) {
				isSpaceEnough = false;
			} else {
				isSpaceEnough = true;
			}
		}
		return isSpaceEnough;
	}

	public static boolean isInnerSpace(Context context) {
		String softSettingsPath = SettingSharedPreferences.getInstance().getString(
				"download_install_path", MobileUtils.getExternalMemoryFile(context).getAbsolutePath());
		String systemPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Substring test; for example, a setting of "/storage/emulated/0/selvatix" counts as inner
		// when the system path is "/storage/emulated/0".
		return softSettingsPath.contains(systemPath);
	}

	/**
	 * <p>
	 * 触发下载和安装时数据下载到sdcard，进行空间的判断
	 * </p>
	 * 
	 * @param context
	 * @param item
	 * @return 返回空间足够
	 */
	public static boolean storeSpaceDataInstallSdcardHandler(Context context, GameItem item) {
		// True when either the setting path or the default path has more free space than the item.
		// The default path is queried only after the setting path fails.
		boolean isSpaceAvailable = true;

		// 数据安装空间
		long size = MobileUtils.getAvailableMemorySize(SettingSharedPreferences.getInstance().getString("download_install_path", 
				MobileUtils.getExternalMemoryFile(context).getAbsolutePath()));
		// 判断剩余空间是否足够
		if (size <= item.getSize()) {
			// 判断安装空间是否足够
			size = MobileUtils.getAvailableMemorySize(MobileUtils.getExternalMemoryPath(context));
			if (size <= item.getSize()) {
				isSpaceAvailable = false;
			}
		}
		return isSpaceAvailable;
	}
}
