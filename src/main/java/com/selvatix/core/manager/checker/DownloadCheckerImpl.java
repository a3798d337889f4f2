/*
 * Pre-download checks. check returns NETWORK_DISABLE only when the item is a GameItem and
 * MobileUtils reports no usable network; otherwise it returns null. Three static helpers query
 * system services for the background-data setting, a Gmail account and the Play Store package.
 * Each helper catches failures and returns false instead of throwing.
 */
package com.selvatix.core.manager.checker;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.selvatix.core.download.domain.Downloadable;
import com.selvatix.core.manager.DownloadManager;
import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.utils.MobileUtils;

/**
 * 检查器的实现类<br/>
 * <p>
 */
public class DownloadCheckerImpl implements DownloadChecker {

	@Override
	public CheckErrorStatus check(Context context, Downloadable item,
			DownloadManager manager) {
		// Null means no problem was found; items that are not GameItem always get null.
		CheckErrorStatus status = null;

		if (item instanceof GameItem) {
			GameItem gameItem = (GameItem) item;

			// 检查网络是否可用
			if (!MobileUtils.isNetworkEnable(context)) {
				status = CheckErrorStatus.NETWORK_DISABLE;
			}

		}

		return status;
	}

	/**
	 * 是否设置最佳流量模式（开启后台数据）
	 * 
	 * @param context
	 * @return
	 */
	public static boolean openedBackgroundDataSetting(Context context) {
		boolean openedBackgroundData = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Any exception, such as a missing service, leaves the result false.
			openedBackgroundData = cm.getBackgroundDataSetting();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return openedBackgroundData;
	}

	/**
	 * 检查用户是否登录了Google账户
	 * 
	 * @return
	 */
	@SuppressWarnings("unused")
	public static boolean checkGoogleAccountLogoned(Context context) {
		try {
			AccountManager am = AccountManager.get(context);
			Account[] as = am.getAccounts();
			for (Account a : as) {
				// A substring match on the account name; the first account that matches ends the
				// loop with true.
				if (a.name.contains("@gmail.com")) {
					return true;
				}
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return false;
	}

	/**
	 * 是否有google play
	 * 
	 * @param context
	 * @return
	 */
	@SuppressWarnings("unused")
	private static boolean haveGooglePlay(Context context) {
		boolean haveGoogleService = false;
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo("com.android.vending", 0);
			// When the package is not installed, getPackageInfo throws NameNotFoundException,
			// which is caught here, so the result stays false.
			if (packageInfo != null) {
				haveGoogleService = true;
			}
		} catch (Exception e) {

		}
		return haveGoogleService;

	}

}
