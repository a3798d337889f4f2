/*
 * Checks storage before a game download as one link of the handler chain, using the GameItem given
 * through setItem, which must be set before operator runs. It first checks internal space when the
 * item's data does not go to the SD card, then keeps only storage volumes with room for the game.
 * It then requires one of those volumes to be the configured download path, reporting SPACE_NONE
 * or SPACE_NONE_SUPPORT_ENOUGH on failure, and otherwise passes on to the next handler or reports
 * PERFECT.
 */
package com.selvatix.mobile.market.handler;

import android.content.Context;

import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.core.utils.StorageHelper;
import com.selvatix.mobile.market.utils.RemainingSpace;
import com.selvatix.mobile.market.utils.setting.SettingSharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class SpaceEnvHandler extends AbstractEnvHandler implements IEnvHandler {

	private GameItem item;

	public SpaceEnvHandler(EnvHandlerListener listener, Context mContext) {
		super(listener, mContext);
	}

	@Override
	public void operator() {
		if(!item.isDatainstallsdcard()){
			boolean innerSpaceEnough = RemainingSpace.isInnerSpaceEnough(mContext,item);
			if(!innerSpaceEnough){
				//内部存储空间不够
				listener.interrupt(SPACE_NONE);
				return;
			}
		}

		long gameSize = item.getSize();
		List<StorageHelper.StorageVolume> storageVolumeList =
                StorageHelper.getAllStorages(true, mContext);
		//该手机支持的存储设备个数
		if(storageVolumeList == null || storageVolumeList.size() == 0){
			listener.interrupt(SPACE_NONE);
			return;
		}

		List<StorageHelper.StorageVolume> suitableStoragePathList
                = new ArrayList<StorageHelper.StorageVolume>();
		for(StorageHelper.StorageVolume storageVolume : storageVolumeList){
			String absolutePath = storageVolume.file.getAbsolutePath();
			long availableMemorySize = MobileUtils.getAvailableMemorySize(absolutePath);
			//如果可用空间不够则排除
			if(availableMemorySize > gameSize){
				suitableStoragePathList.add(storageVolume);
			}
		}

		if(suitableStoragePathList.size() == 0){
			//所有存储空间都不够，禁止下载
			listener.interrupt(SPACE_NONE);
			return;
		}
		//检测可用存储设备中是否有设置参数中的默认存储设备
		String downloadInstallpath = SettingSharedPreferences.getInstance().getString(
                "download_install_path",
                MobileUtils.getExternalMemoryFile(mContext).getAbsolutePath());
		// 设置在SD卡，但是不能确定手机中是否有设置默认路径的SD卡（手机可能有内置SD卡和外置SD卡），故需要检测

		boolean isContains = false;
		// A flag file is created in the configured path and each suitable volume is checked for
		// it; failing that, the volume path is compared with the configured path.
		StorageHelper.createFlagFile(downloadInstallpath);
        loop_suitaboe_storage:
		for(StorageHelper.StorageVolume storageVolume : suitableStoragePathList){
			String path = storageVolume.file.getAbsolutePath();
			if(StorageHelper.checkFlagFile(path)){
				isContains = true;
				break  loop_suitaboe_storage;
			}else{
				// Matches on equality ignoring case or on containment, so a configured
				// /storage/sdcard matches a volume at /storage/sdcard1.
				if(path.equalsIgnoreCase(downloadInstallpath) || path.contains(downloadInstallpath)){
					isContains = true;
					break  loop_suitaboe_storage;
				}
			}
		}

		// Space exists on some volume but not on the configured one, which is reported apart from
		// plain SPACE_NONE.
		if(!isContains){
			listener.interrupt(SPACE_NONE_SUPPORT_ENOUGH);
			return;
		}

		if(getHandler() != null){
			getHandler().operator();
		}else{
			listener.interrupt(PERFECT);
		}

	}
	
	public void  setItem(GameItem item){
		this.item = item;
	}
}
