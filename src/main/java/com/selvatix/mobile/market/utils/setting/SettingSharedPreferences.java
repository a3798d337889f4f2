/*
 * Holds one process-wide wrapper around a private SharedPreferences file, along with the key names
 * the settings code stores in it. init must be given a Context before any setter or getString
 * call, since those use the preferences field directly. The getBoolean forms instead return true
 * while that field is unset. Writes use commit, so each setter returns only after the value is
 * saved.
 */
package com.selvatix.mobile.market.utils.setting;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 
 * [设置sp存储单例封装]<br>
 */
public class SettingSharedPreferences {
	
	/**
	 * Created when the class loads, so getInstance never returns null. The preferences field
	 * inside stays null until init is called.
	 */
	private static SettingSharedPreferences instance = new SettingSharedPreferences();
	
	public void init(Context context) {
		preferences = context.getSharedPreferences("kyx_coc_preferences", Context.MODE_PRIVATE);
	}
	
	public static final String UPDATE_APK = "update_apk";//是否有新版本
	public static final String UM_FB = "um_fb";
	public static final String UM_CHECK_UPDATE = "check_update";//检查新版本
	public static final String NOTIFICATION_TIPS = "notification_tips";//接收系统通知
	public static final String DOWNLOAD_ONLY_WIFI = "download_wifi";//仅使用Wifi网络下载
	public static final String DOWNLOAD_INSTALL_PATH = "download_install_path";//下载路径
	public static final String CACHE_CLEAN = "cache_clean";//清除缓存
	public static final String INSTALLED_DELETE = "installed_delete";//安装后删除安装包
	public static final String DIRECT_INSTALL = "direct_install";//下载完成后直接安装
	public static final String AUTO_DOWNLOAD = "auto_download";//自动下游戏
	
	public static final String DOWNLOAD_POINT = "defaultdownloadpoint";
	
	public static final String FIRST_DOWNLOAD_MODE_TIPS = "first_download_mode_tips";// 按移动网络下载提示
	public static final String FIRST_DOWNLOAD = "first_download";
	public static final String FIRST_INSTALL = "first_install";

	public static final String GPU_INFO = "gpu_info";
	public static final String FIRST_START_CLIENT = "first_start_client";// 第一次打开客户端
	
	private SharedPreferences preferences;

	private SettingSharedPreferences() {
		
	}

	public static SettingSharedPreferences getInstance() {
		return instance;
	}

	public void setBoolean(String key, Boolean value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value).commit();
	}
	
	public void setString(String key, String value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value).commit();
	}

	public String getString(String key) {
		return preferences.getString(key, "");
	}
	
	public String getString(String key, String defaut) {
		return preferences.getString(key, defaut);
	}

	/**
	 * Description：在sharedPreferences中获取boolean 类型值 <br/>
	 */
	public boolean getBoolean(String key) {
		// Returns true when preferences are unset or when nothing is stored under the key.
		return null != preferences ? preferences.getBoolean(key, true) : true;
	}

	/**
	 * Description：在sharedPreferences中获取boolean 类型值 <br/>
	 */
	public boolean getBoolean(String key, boolean defaut) {
		// While preferences are unset, this returns true even if defaut is false.
		return null == preferences ? true : preferences.getBoolean(key, defaut);
	}

}
