/*
 * The DoListener that PackageReceiver uses for an install broadcast: given the game name list, it
 * builds a GameItem for the new package and files it under games or apps. It then tells each
 * PackageListener on the main thread. Installs of this app itself are ignored.
 */
package com.selvatix.mobile.market.utils.uninstall;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.mobile.market.interfaces.DoListener;

import java.util.ArrayList;
import java.util.List;

class PackageAddedHandler implements DoListener{
	private final Intent intent;
	private final Context cxt;
	final ApplicationStore.PackageReceiver receiver;
	PackageAddedHandler(ApplicationStore.PackageReceiver receiver,Context cxt, Intent intent) {
		this.receiver = receiver;
		this.cxt = cxt;
		this.intent = intent;
	}
	@SuppressWarnings("unchecked")
	@Override
	public void toDo(Object obj) {
		List<ResolveInfo> queryIntentActivities = ApplicationStore.getResolveInfo(cxt.getPackageManager());
		List<String> gameList = (ArrayList<String>)obj;
		// Data string "package:com.x" becomes "com.x".
		String packageName = intent.getDataString().replace("package:", "");
		if (!packageName.equalsIgnoreCase(cxt.getPackageName())) {
			PackageManager packageManager = cxt.getPackageManager();
			try {
				// Throws NameNotFoundException if the package is gone by now; the catch skips
				// adding it, but listeners below are still told.
				PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
				
				GameItem tmpInfo = ApplicationStore.buildGameItemByPackageInfo(packageInfo, cxt,queryIntentActivities);
				
				boolean isGame = false;
				// Ignores case, as sift does.
				for (String name: gameList) {
					if(name.equalsIgnoreCase(packageName)){
						isGame = true;
						break;
					}
				}
				if (isGame) {
					ApplicationStore.addGameItem(tmpInfo);
					// addGameItem appends at the end, so games are re-sorted newest first.
					ApplicationStore.sort(ApplicationStore.localGames);
				}else {
					// Apps are not re-sorted here; getAllLocal sorts its copy when read.
					ApplicationStore.addAppItem(tmpInfo);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// This runs on GameListParseThread; the listeners update screens, so they are called on
			// the main thread, as packageRemoved is.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					for (ApplicationStore.PackageListener listener : ApplicationStore.mListeners) {
						try {
							listener.packageAdded(packageName);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}
}
