/*
 * A started-only Android service that runs in the foreground and forwards two intent actions to
 * singleton managers. An action of the package name plus "_start" runs queued downloads, and plus
 * "_install" runs queued installs. onCreate gets both managers, enters the foreground and creates
 * a Wi-Fi lock. "_start" acquires that lock and onDestroy releases it. A static INSTANCE points to
 * the live service while it exists.
 */
package com.selvatix.core;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.selvatix.core.manager.DownloadManager;
import com.selvatix.core.manager.DownloadManagerImpl;
import com.selvatix.core.manager.InstallManager;
import com.selvatix.core.manager.InstallManagerImpl;

public class KyxService extends Service {

	/**
	 * Set in onCreate and cleared in onDestroy only if it still refers to this object, so a newer
	 * instance is not wiped.
	 */
	public static KyxService INSTANCE;
	private DownloadManager manager;
	private InstallManager installManager;
	private WifiManager.WifiLock mWifiLock;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Stops every download, then calls stopSelf, which leads to onDestroy. Any Throwable is caught
	 * and printed.
	 */
	public void stopAll() {
		try {
			if (manager != null)
				manager.stopAll();
			KyxService.this.stopSelf();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		INSTANCE = this;
		manager = DownloadManagerImpl.getInstance(this);
		installManager = InstallManagerImpl.getInstance(this);
		protectedDownload();
	}
	
	private void protectedDownload(){
		//是否能阻止Service被kill？
    	Notification notification = new Notification();
    	this.startForeground(1, notification);
    	// The lock is only created here. It is acquired in onStartCommand.
    	mWifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
	}
	
	private void exitProtectedRes(){
    	// The isHeld check avoids releasing an unheld lock, which WifiLock rejects with an
    	// exception. Acquiring only when not held keeps the count at one, so one release frees it.
    	if (mWifiLock != null && mWifiLock.isHeld()){
			mWifiLock.release();
    	}
		this.stopSelf();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(INSTANCE==this){
			INSTANCE=null;
		}
		try {
			exitProtectedRes();
			this.stopForeground(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as on a system restart, or an intent without an action falls through to
		// the default return value.
		if(intent==null||intent.getAction()==null){
			return super.onStartCommand(intent, flags, startId);
		}
		String action=intent.getAction();
		if(action.equals(getPackageName()+"_start")){
			// Every start queues a download, so the lock is only taken here; onDestroy releases it.
			if(!mWifiLock.isHeld()){
				mWifiLock.acquire();
			}
			manager.runWaitItems();
		}
		// installManager is fetched again if it is null before running queued installs.
		if(action.equals(getPackageName()+"_install")){
			if(installManager==null){
				installManager=InstallManagerImpl.getInstance(this);
			}
			installManager.runWaitItems();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
