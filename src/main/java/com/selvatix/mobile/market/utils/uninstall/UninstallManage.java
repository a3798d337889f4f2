/*
 * Copies one bundled asset file into the gamefilter directory, the same directory ApplicationStore
 * uses as its HTTP cache path, on a new background thread. The copy happens only when the target
 * file does not exist yet. init has no body.
 */
package com.selvatix.mobile.market.utils.uninstall;

import android.content.Context;

import com.selvatix.core.utils.FileUtil;
import com.selvatix.mobile.market.dir.DirManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/***
 * 将 assets 中的游戏列表文件复制到 gamefilter 目录
 * 
 *
 */
public class UninstallManage {
	private static String assertFileName = null;//assert 的文件名
	private static String targetFileName = null;//目标文件名（data目录下）
	
	private static String gamesFileName = null;

	static{
		gamesFileName = "8d7f1cbbac66da40d8abe86ed64c5d32";
		assertFileName = "uninstall/" + gamesFileName;
		// The target path is fixed once, when the class loads, from DirManager.
		targetFileName = DirManager.getInstance().getPath("/gamefilter") + "/" + gamesFileName;
	}
	
	public static void init(Context cxt){
	}
	public static void getGamesFromAssert(final Context context){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream inputStream = context.getResources().getAssets().open(assertFileName);
					if(inputStream != null){
						File target = new File(targetFileName);
						// An existing file is never overwritten; the else branch closes the unused
						// stream.
						if(!target.exists()){
							FileUtil.inToWriteNative(inputStream, targetFileName);
						} else {
							inputStream.close();
						}
					}
				} catch (IOException e) {
					// A missing asset or a failed copy is only printed; the thread then ends.
					e.printStackTrace();
				}
			}
		}).start();
	}
}
