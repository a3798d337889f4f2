/*
 * Analytics helpers: comma-joined download URL lists from a GameItem, host lookup and domain
 * extraction from URLs, and three starters for LogService. sendLog stamps device details onto the
 * bean, then attaches it to the service intent with the SEND code and the policy. startSendLog and
 * endSendLog send only their operation code.
 */
package com.selvatix.core.analytics.v1.statistics;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.selvatix.core.analytics.v1.LogService;
import com.selvatix.core.analytics.v1.domain.AnalyticsPolicy;
import com.selvatix.core.analytics.v1.domain.BaseLogBean;
import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.core.utils.StorageHelper;
import com.selvatix.tv.market.domain.FilePath;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatisticsUtils {

	/**
	 * Primary APK path first, then each file's URL, every one followed by a comma: path p with
	 * files u1 and u2 gives "p,u1,u2,", and no files gives "p,".
	 */
	public static String buildDownloadUrl(GameItem game) {
		ArrayList<FilePath> downloadpaths = game.getFiles();

		StringBuilder b = new StringBuilder();
		b.append(game.getApkpath()).append(",");

		if (downloadpaths != null) {
			for (FilePath ds : downloadpaths) {
				b.append(ds.getUrl()).append(",");
			}
		}

		return b.toString();
	}

	/**
	 * Same shape as buildDownloadUrl, built from the default download path and each file's backup
	 * URL.
	 */
	public static String buildBackupDownloadUrl(GameItem game) {
		ArrayList<FilePath> downloadpaths = game.getFiles();

		StringBuilder b = new StringBuilder();
		b.append(game.getDefaultDownloadPath()).append(",");

		if (downloadpaths != null) {
			for (FilePath ds : downloadpaths) {
				b.append(ds.getBackup()).append(",");
			}
		}

		return b.toString();
	}

	public static InetAddress getServerIP(String url) {
		InetAddress ip = null;

		if (!TextUtils.isEmpty(url)) {
			url = url.replace("http://", "");

			try {
				ip = InetAddress.getByName(url);
			} catch (UnknownHostException e) {
			}
		}

		return ip;
	}

	public static String getDomain(String url) {
		String domain = null;
		if (!TextUtils.isEmpty(url)) {

			Pattern pattern = Pattern.compile("(?<=//|)((\\w)+\\.)+\\w+");
			Matcher matcher = pattern.matcher(url);
			if (matcher.find()) {
				domain = matcher.group();
			}
		}
		return domain;
	}
	
	public static void sendLog(Context act,BaseLogBean bean,AnalyticsPolicy policy) {
		// Runs before putExtra so the bean carries device details when it goes into the intent.
		baseLog(bean,act);
		
		Intent intent = new Intent(act, LogService.class);
		intent.putExtra(LogServiceConstants.EXTRA_LOGBEAN, bean);
		intent.putExtra(LogServiceConstants.EXTRA_OPERATION, LogServiceConstants.EXTRA_OPERATION_SEND);
		intent.putExtra(LogServiceConstants.EXTRA_POLICY, policy);
		act.startService(intent);
	}
	
	public static void startSendLog(Context context) {
		Intent intent = new Intent(context, LogService.class);
		intent.putExtra(LogServiceConstants.EXTRA_OPERATION, LogServiceConstants.EXTRA_OPERATION_START);
		context.startService(intent);
	}
	
	public static void endSendLog(Context context) {
		Intent intent = new Intent(context, LogService.class);
		intent.putExtra(LogServiceConstants.EXTRA_OPERATION, LogServiceConstants.EXTRA_OPERATION_END);
		context.startService(intent);
	}
	
	/**
	 * Overwrites all device fields, everything but the event id, including any software version
	 * given to the constructor; rooted and external-storage support are stored as 1 or 0.
	 */
	private static void baseLog(BaseLogBean baselog,Context context) {
		baselog.setBrand(MobileUtils.getBrand());
		baselog.setCpu(MobileUtils.getCpuModel());
		baselog.setDensity(MobileUtils.getDensityDPI(context));
		baselog.setFirmwire(MobileUtils.getBuildFingerprint());
		baselog.setGpu(MobileUtils.gpuModel);
		baselog.setHeight(MobileUtils.getHeightPixel(context));
		baselog.setMac(MobileUtils.getLocalMacAddress(context));
		baselog.setModel(MobileUtils.getModel());
		baselog.setRooted(MobileUtils.haveRoot() ? 1 : 0);
		baselog.setSoftwareversion(MobileUtils.getAppVersionCode(context));
		baselog.setSystemversion(MobileUtils.getBuildSdk());
		baselog.setWidth(MobileUtils.getWidthPixel(context));
		baselog.setMemorysize(MobileUtils.getTotalMemory(context)[0]);
		baselog.setInsdcardsize(MobileUtils.getTotalMemorySize(MobileUtils.getExternalMemoryPath(context)));
		baselog.setIssupportexsdcard(StorageHelper.isEnvironmentAvailable() ? 1 : 0);
	}
}
