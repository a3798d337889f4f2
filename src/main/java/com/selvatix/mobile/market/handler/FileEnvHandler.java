/*
 * Checks whether an item's downloaded files are still on disk before a resume. If at least one
 * expected file exists, or no save path is set, the result is -8003 and the chain goes on to the
 * next handler, or reports PERFECT when there is none. Otherwise the listener gets 4096 when the
 * storage root still exists, or 4097 when it does not. The item must be set with setItem before
 * operator() runs.
 */
package com.selvatix.mobile.market.handler;

import android.content.Context;
import android.text.TextUtils;

import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.tv.market.domain.FilePath;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class FileEnvHandler extends AbstractEnvHandler implements IEnvHandler {

	public FileEnvHandler(EnvHandlerListener listener,Context mContext) {
		super(listener,mContext);
	}

	private GameItem item;
	
	@Override
	public void operator() {
		int result = fileCompleteVerify(item);
		// -8003 is the only result that lets the chain continue. Any other code ends the chain at
		// the listener.
		if(-8003 == result){
			if(getHandler()!=null){
				getHandler().operator();
			}else{
				listener.interrupt(PERFECT);
			}
		}else {
			listener.interrupt(result);
		}
	}
	
	public void setItem(GameItem item) {
		this.item = item;
	}
	
	/**
	 * 校验文件的完整性
	 */
	private int fileCompleteVerify(GameItem item) {
        boolean oldFlag = false;
        List<FilePath> fileSaves = item.getFiles();
        // A null file list with a non-obb type checks the single save path. Every other case scans
        // the file list.
        if (fileSaves == null && !"obb".equalsIgnoreCase(item.getFileType())) {
            String filePath = item.getSavePath();
            // An empty save path skips the check and passes.
            if (!TextUtils.isEmpty(filePath)) {
            	File file = new File(filePath);
                if (!file.exists()) {
                	//判断存储卡是否被拔掉    ：true存储卡没被拔掉，则为文件丢失了    
                	try {
                		String savePath = item.getSavePath();
                		// For example, "/sdcard/selvatix/downloads/a.apk" gives "/sdcard". If the
                		// marker is missing, substring throws, and the result falls back to 4096.
                		String downloadPath = savePath.substring(0, savePath.lastIndexOf("/selvatix/downloads"));
                		boolean isFindPath = isDownloadInstallPathExist(downloadPath);
                		if (isFindPath) {
                			return 4096;
						}else {
                    		return 4097;
                    	}
                	} catch (Exception e) {
						e.printStackTrace();
					}
                	return 4096;
                }
            }
        } else {
            List<FilePath> filePaths = fileSaves != null ? fileSaves : Collections.<FilePath>emptyList();
            // One existing file is enough for a pass. Path and name are joined directly, so each
            // path must end with its separator.
            for (FilePath obj : filePaths) {
                String filepath = null;
                // Type 1 looks for the partial file. For example, "/sdcard/selvatix/downloads/"
                // and "a.apk" give "/sdcard/selvatix/downloads/a.apk.temp".
                if (obj.getFileType() == 1) {
                    filepath = obj.getPath() + obj.getFileName() + ".temp";
                    File file = new File(filepath);
                    if (file.exists()) {
                    	oldFlag = true;
                    }
                } else if (obj.getFileType() == 4) {
                    filepath = obj.getPath()+obj.getFileName();
                    if (filepath != null) {
                        File obbfilePath = new File(filepath);
                        if (obbfilePath.exists()) {
                        	oldFlag = true;
                        }
                    }
                } else {
                    filepath = obj.getPath() + obj.getFileName();
                    File file = new File(filepath);
                    if (file.exists()) {
                    	oldFlag = true;
                    }
                }
            }
            if (!oldFlag) {
                try {
                	// The root is taken from the first file's path. A null or empty list throws
                	// here, and the method falls through to 4096.
                	List<FilePath> files = item.getFiles();
                	String savePath = files.get(0).getPath();
                	String downloadPath = savePath.substring(0, savePath.lastIndexOf("/selvatix/downloads"));
                	boolean isFindPath = isDownloadInstallPathExist(downloadPath);
                	if (isFindPath) {
                		return 4096;
                	}else {
                		return 4097;
                	}
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 4096;
            }
        }
        return -8003;
    }
	
	/**
	 * Returns true only when the path reports a positive total size and also exists on disk.
	 */
	private boolean isDownloadInstallPathExist(String path){
		boolean bool = true;
		long spaceSize = MobileUtils.getTotalMemorySize(path);
	    if (spaceSize <= 0) {
	    	bool = false;
		}
	    File file = new File(path);
	    if (!file.exists()) {
			bool = false;
		}
		return bool;
	}
}
