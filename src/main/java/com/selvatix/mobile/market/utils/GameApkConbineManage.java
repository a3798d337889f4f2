/*
 * Merges a downloaded diff file with the installed copy of a game into a full APK under the update
 * directory. apkCombine scans the game's file list and reuses an already merged APK if one is
 * present. Otherwise it submits an UpdateAPKCombine task to a pool of three threads, which reads
 * the installed APK path from the package manager and applies the patch. The caller learns of
 * completion through APKConbineCallBack, and the merged path is stored on the GameItem with
 * setSavePath.
 */
package com.selvatix.mobile.market.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.mobile.market.dir.DirManager;
import com.selvatix.mobile.market.widget.dialog.OperateDialog;
import com.selvatix.tv.market.domain.FilePath;
import com.jaldara.updateapp.PatchClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 游戏合并管理
 */
public class GameApkConbineManage {
	
	/**
	 * Shared instance created lazily by getInstance; the context given on the first call is the
	 * one kept for all later use.
	 */
	private static GameApkConbineManage INSTANCE = null;
	private Context mContext;
	public UpdateAPKCombine apkCombine;
	
	/**
	 * Fixed pool, so at most three merges run at once and further tasks wait in its queue.
	 */
	private ExecutorService threadPools = null;
	//线程池最大值
	private static final int MAX_THREAD_NUM = 3;
	
	public GameApkConbineManage(Context context){
		this.mContext = context;
		this.threadPools = Executors.newFixedThreadPool(MAX_THREAD_NUM);
	}
	
	/**
	 * Locks on the class so concurrent first calls create only one instance; later calls return
	 * that instance and ignore their context argument.
	 */
	public static GameApkConbineManage getInstance(Context context){
		
		synchronized (GameApkConbineManage.class) {
			
			if(INSTANCE == null) INSTANCE = new GameApkConbineManage(context);
		}
		return INSTANCE;
	}
	
	/**
	 * 游戏合并执行
	 * @param context
	 * @param gameItem
	 * @param callBack
	 * @param isAutoInstall 是否是静默更新
	 */
	public void apkCombine(Context context ,final GameItem gameItem,final APKConbineCallBack callBack, final boolean isAutoInstall){
		
		final ArrayList<FilePath> files = gameItem.getFiles();
		
		 // A null or empty file list means there is nothing to merge, so the callback fires at
		 // once.
		 if(files!= null && files.size() > 0){
			 
			 boolean isConbine = false;
			 
				 for(final FilePath filePath : files){
					 
					 // The output name is the package name followed by the version, e.g. package
					 // "com.a.b" at version 12 gives update/com.a.b12.apk. run() builds the same
					 // path, which is what lets an existing file be reused here.
					 final String savePath = DirManager.getInstance().getPath("/update")+"/"+gameItem.getPackagename()+gameItem.getVersion()+".apk";
					 File file = new File(savePath);
					 
					 // 类型4也用于gpk包，gpk不参与合并
					 if(filePath.getFileType() == 4 && !filePath.getFileName().endsWith(".gpk")){ //表示是差分文件
						 
						 isConbine = true;
						 
						 // If the merged APK already exists it is reused. Only the first diff
						 // entry is handled, since all entries share one output file.
						 if(!file.exists()){
							 
								 // A dialog is made only for non-silent installs; the task
								 // dismisses it when patching ends.
								 final OperateDialog reDownloadDialog = !isAutoInstall ? showDiolag() : null;
								 apkCombine = new UpdateAPKCombine(gameItem, filePath, callBack,reDownloadDialog);
								 threadPools.execute(apkCombine);
						 }else{
							 gameItem.setSavePath(savePath);
							 callBack.onCallBack();
						 }
						 break;
					 }
				 }
				 // No diff entry was found, so the game needs no merge and the caller continues at
				 // once.
				 if(!isConbine) callBack.onCallBack();
		 }else{
			 callBack.onCallBack();
		 }
	}
	
	private class UpdateAPKCombine implements Runnable{
		
		private GameItem gameItem ;
		private FilePath filePath ;
		private APKConbineCallBack callBack;
		private OperateDialog dialog = null;
		
		public UpdateAPKCombine (GameItem gameItem ,FilePath filePath ,APKConbineCallBack callBack,OperateDialog dialog){
			this.gameItem = gameItem;
			this.filePath = filePath;
			this.callBack = callBack;
			this.dialog = dialog;
		}
		
		@Override
		public void run() {
			
			String oldApkPath;
			try {
				// sourceDir is the installed APK, used as the patch base; a game that is not
				// installed throws NameNotFoundException and lands in the last catch.
				oldApkPath = mContext.getPackageManager().getApplicationInfo(gameItem.getPackagename(), 0).sourceDir;
				
				String combinePath = DirManager.getInstance().getPath("/update");
				String diffFilePath = filePath.getPath()+filePath.getFileName();
				
				String savePath = combinePath+"/"+gameItem.getPackagename()+gameItem.getVersion()+".apk";
				
				try {
					gameItem.setSavePath(savePath);
					// Builds the merged APK at savePath from the base APK and the diff file.
					PatchClient.applyPatch(oldApkPath, savePath, diffFilePath);
					if(dialog != null) dialog.dismiss();
				} catch (IOException e) {
					e.printStackTrace();
					// Removes any partial output so the exists() check in apkCombine does not
					// later reuse it.
					File file = new File(savePath);
					if(file.exists()){
						file.delete();
					}
					
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
						return;
					}
					if(dialog != null) dialog.dismiss();
					callBack.onCallBack();
					return;
				}
				
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				callBack.onCallBack();
				
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					
					e1.printStackTrace();
				}
				
				if(dialog != null) dialog.dismiss();
				callBack.onCallBack();
			}
			
		}
		
	}
	
	/**
	 * 差分回调
	 */
	public interface APKConbineCallBack{
		public void onCallBack();
	}
	
	private OperateDialog showDiolag(){
		return new OperateDialog(mContext);
	}
	
}
