/*
 * Android service that runs queued downloads and installs when started with actions built from the
 * package name, and that stays in the foreground while alive. onCreate publishes the instance in a
 * static field, gets the download and install managers, enters the foreground, and creates a full
 * Wi-Fi lock without acquiring it. A start with the _start action acquires the lock if it is not
 * held and runs waiting download items; _install runs waiting install items. onDestroy clears the
 * static reference, releases the lock and leaves the foreground.
 */
package com.selvatix.mobile.market.service;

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
	 * Set in onCreate; cleared in onDestroy.
	 */
	public static KyxService INSTANCE = null;

	private DownloadManager manager;
	private InstallManager installManager;

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means the service cannot be bound; it is driven only through start
		// intents.
		return null;
	}

	public void stopAll() {
		try {
			if (manager != null) {
				manager.stopAll();
			}
			this.stopSelf();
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

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The static field is cleared only if it still points at this instance, so a newer
		// instance created before this one is destroyed keeps its reference.
		if (INSTANCE == this) {
			INSTANCE = null;
		}
		try {
			exitProtectedRes();

			stopForeground(true);
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent carries no action, so nothing is dispatched.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		String action = intent.getAction();
		if ((this.getPackageName() + "_start").equals(action)) {
			// 启动下载
			if (manager == null) {
				manager = DownloadManagerImpl.getInstance(this);
			}

			// 保证下载时wifi不会掉的功能

			// Every start queues a download, so the lock is only taken here; onDestroy releases it.
			if (!mWifiLock.isHeld()) {
				mWifiLock.acquire();
			}
			manager.runWaitItems();

		}
		if ((this.getPackageName() + "_install").equals(action)) {
			// 启动安装
			if (installManager == null) {
				installManager = InstallManagerImpl.getInstance(this);
			}
			installManager.runWaitItems();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private WifiManager.WifiLock mWifiLock;

	private void protectedDownload() {
		// Foreground id 1 with an empty Notification.
		startForeground(1, new Notification());
		WifiManager mWifiManager = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
				"mylock");
	}

	private void exitProtectedRes() {

		// The isHeld check means release is called only on a lock that was actually acquired by a
		// _start command.
		if (mWifiLock != null && mWifiLock.isHeld()) {
			mWifiLock.release();
		}

		this.stopSelf();
	}

}
