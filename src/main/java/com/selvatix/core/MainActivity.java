/*
 * A test activity that sets up the DownloadManagerImpl singleton once when it is created. The
 * setup uses a database provider, a download checker and options whose listener is the callback
 * below. After the database reports it is ready, the callback starts downloading a fixed GameItem.
 * A separate path builds a ManagerBean for a fixed local APK with status DOWNLOADED and passes it
 * to InstallManagerImpl.install.
 */
package com.selvatix.core;

import android.app.Activity;
import android.os.Bundle;

import com.selvatix.core.download.domain.Downloadable;
import com.selvatix.core.manager.DownloadManagerImpl;
import com.selvatix.core.manager.InstallManagerImpl;
import com.selvatix.core.manager.ManagerBean;
import com.selvatix.core.manager.ManagerConstants;
import com.selvatix.core.manager.checker.DownloadCheckerImpl;
import com.selvatix.core.manager.databases.impl.DatabaseProviderImpl;
import com.selvatix.core.manager.domain.DownloadOptions;
import com.selvatix.core.manager.domain.DownloadStatus;
import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.manager.listener.DatabaseInitListener;

import java.io.File;

public class MainActivity extends Activity {
	
	private DownloadManagerImpl downloadManagerImpl;
	private InstallManagerImpl installManagerImpl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		testDownload();
	}
	
	private void testDownload(){
		downloadManagerImpl = DownloadManagerImpl.getInstance(this);
		// The singleton outlives the activity, so the isInited check stops a recreated activity
		// from initialising it twice.
		if(!downloadManagerImpl.isInited()){
			DownloadOptions options = new DownloadOptions();
			options.downloadBasePath = ManagerConstants.DB_PATH;
			options.limiter = 2;
			options.managerListener = downloadManagerListener;
			options.keepWakelock = true;
			downloadManagerImpl.init(new DatabaseProviderImpl(), new DownloadCheckerImpl(), options);
		}
	}
	
	/**
	 * A field initializer, so the listener already exists when onCreate passes it into the
	 * options.
	 */
	private DatabaseInitListener downloadManagerListener = new DatabaseInitListener() {

		@Override
		public void onDatabaseInitedError() {
			System.out.println("onDatabaseInitedError");
		}

		@Override
		public void onDatabaseInited() {
			System.out.println("onDatabaseInited");
			
			// A download starts only after the database reports it is ready. An init error is only
			// printed and nothing is downloaded.
			downloadManagerImpl.start(getDownloadItem());
		}
	};
	
	/**
	 * The item carries only a download URL and a package name. Every other field is left at its
	 * default.
	 */
	private Downloadable getDownloadItem(){
		GameItem item = new GameItem();
		item.setApkpath("http://cdn.example/game/2015/06/03/BlackJack__v2.0.0.15052202.apk");
		item.setPackagename("com.BlackJack");
		return item;
	}
	
	private void testInstall(){
		ManagerBean bean = getCurrentManagerBean();
		installManagerImpl = InstallManagerImpl.getInstance(this);
		installManagerImpl.install(bean);
	}
	
	private ManagerBean getCurrentManagerBean(){
		File f =new File("/sdcard/weixin/downloads/com.BlackJack_1433414829934.apk");
		// Only prints whether the APK file exists. The bean below is built either way.
		System.out.println(f.exists()+"============");
		GameItem item = new GameItem();
		// If a setter throws, the error is printed and the bean is still built from whatever
		// fields were set.
		try {
			item.setSavePath("/sdcard/weixin/downloads/com.BlackJack_1433414829934.apk");
			item.setAppid(12345678L);
			item.setPackagename("com.baxa.fctank");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ManagerBean(1, DownloadStatus.DOWNLOADED, item);
	}
	

}
