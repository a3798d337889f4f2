/*
 * Wraps the Umeng analytics, feedback and update agents in static helpers, so callers can report
 * page lifecycles, setting toggles, download and install counts and error codes without calling
 * the SDK directly. The event helpers either send a bare event id or put string attributes into a
 * map sent under an EVENT id. The game helpers read title, version, version code and app id from a
 * GameItem. gameDownload also sends a GET request to the market's own server through the DaoAPI
 * classes, passing the app id and the device SDK level. No state is kept between calls.
 */
package com.selvatix.mobile.market.utils;

import android.content.Context;
import android.os.Build;

import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.mobile.market.dir.DirManager;
import com.selvatix.mobile.market.http.ApiUrl;
import com.selvatix.mobile.market.http.DaoAPI;
import com.selvatix.mobile.market.http.DaoListenerAdapter;
import com.selvatix.mobile.market.http.DaoRequest;
import com.selvatix.mobile.market.http.impl.URLConnectionDaoAPI;
import com.selvatix.mobile.market.http.utils.HttpUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;

import java.util.HashMap;
import java.util.Map;

/**
 * [友盟统计封装工具类]<br>
 */
public class UmengStatistics {

	/**
	 * Event ids passed to MobclickAgent. Each constant's string equals its own name, so getEventId
	 * returns the same text as name().
	 */
	public static enum EVENT{
		Essential("Essential"),
		DownloadTotal("DownloadTotal"),
		InstallTotal("InstallTotal"),
		InstallErrorCode("InstallErrorCode"),
		DownloadErrorCode("DownloadErrorCode"),
		Debug("Debug")
		;
		private String eventId;
		EVENT(String eventId){
			this.eventId = eventId;
		}
		
		public String getEventId(){
			return eventId;
		}
	}
	/**
	 * 友盟启动统计 <br>
	 * @param enable ： false 表示手动
	 */
	public static void activityDurationTrack(boolean enable){
		// With false, the SDK stops timing activities by itself, and page durations come only from
		// the pageOnStart and pageOnEnd calls.
		MobclickAgent.openActivityDurationTrack(enable);
	}
	
	/**
	 * 打开友盟用户反馈
	 * @param context 上下文
	 */
	public static void umengFeedback(Context context){
		// Builds a new FeedbackAgent from the given context on each call and opens the SDK's
		// feedback screen at once.
		FeedbackAgent agent = new FeedbackAgent(context);
		agent.startFeedbackActivity();
	}
	
	public static void checkUpdate(Context context){
		// Clears the Wi-Fi-only restriction before checking, so the update check also runs on
		// mobile data.
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(context);
	}
	
	public static void checkUpdate(Context context,UmengUpdateListener listener){
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		// The listener is set before update is called so that it receives the result of this
		// check.
		UmengUpdateAgent.setUpdateListener(listener);
		UmengUpdateAgent.update(context);
	}
	
	/**
	 * @see com.umeng.analytics.MobclickAgent#onResume(android.content.Context)
	 * @param context
	 */
	public static void activityOnResume(Context context){
		MobclickAgent.onResume(context);
	}
	
	/**
	 * @see com.umeng.analytics.MobclickAgent#onPause(android.content.Context)
	 * @param context
	 */
	public static void activityOnPause(Context context){
		MobclickAgent.onPause(context);
	}
	
	/**
	 * 用于fragment页面统计
	 * @param name ：页面名称
	 */
	public static void pageOnStart(String name){
		MobclickAgent.onPageStart(name);
	}
	
	/**
	 * @param name ：页面名称
	 */
	public static void pageOnEnd(String name){
		MobclickAgent.onPageEnd(name);
	}

	public static void setDebugMode(boolean debug) {
		MobclickAgent.setDebugMode(debug);
	}
	
	public static void event(Context context,EVENT eventId,Map<String, String> map){
		MobclickAgent.onEvent(context, eventId.getEventId(), map);
	}
	
	/**
	 * Puts a single key and value into a new one-entry map, e.g. event(ctx, EVENT.Debug, "text",
	 * "x") sends Debug with {text=x}.
	 */
	public static void event(Context context,EVENT eventId,String key,String value){
		Map<String, String> map = new HashMap<String, String>();
		map.put(key, value);
		MobclickAgent.onEvent(context, eventId.getEventId(), map);
	}


	/**
	 * Each switch change sends two events: Open or Close for the new state, and a Total event.
	 * Total therefore counts every change in either direction. The four methods below follow the
	 * same pattern with their own prefixes.
	 */
	public static void softSettingInstallSdcard(Context context, boolean isOpen) {
		if(isOpen){
			MobclickAgent.onEvent(context, "InstallSdcardOpen");
		}else{
			MobclickAgent.onEvent(context, "InstallSdcardClose");
		}
		MobclickAgent.onEvent(context, "InstallSdcardTotal");
	}
	public static void softSettingDownloadSdcard(Context context, boolean isOpen) {
		if(isOpen){
			MobclickAgent.onEvent(context, "DownloadSdcardOpen");
		}else{
			MobclickAgent.onEvent(context, "DownloadSdcardClose");
		}
		MobclickAgent.onEvent(context, "DownloadSdcardTotal");
	}
	public static void softSettingInstallDelete(Context context, boolean isOpen) {
		if(isOpen){
			MobclickAgent.onEvent(context, "InstallDeleteOpen");
		}else{
			MobclickAgent.onEvent(context, "InstallDeleteClose");
		}
		MobclickAgent.onEvent(context, "InstallDeleteTotal");
	}
	public static void softSettingDirectInstall(Context context, boolean isOpen) {
		if(isOpen){
			MobclickAgent.onEvent(context, "DirectInstallOpen");
		}else{
			MobclickAgent.onEvent(context, "DirectInstallClose");
		}
		MobclickAgent.onEvent(context, "DirectInstallTotal");
	}
	
	/**
	 * 自动下载统计 <br>
	 */
	public static void softSettingAutoDownload(Context context, boolean isOpen) {
		if(isOpen){
			MobclickAgent.onEvent(context, "AutoDownloadOpen");
		}else{
			MobclickAgent.onEvent(context, "AutoDownloadClose");
		}
		MobclickAgent.onEvent(context, "AutoDownloadTotal");
	}

	
	
	
	/**
	 * 安装错误码统计 <br>
	 * @param context
	 * @param errorCode
	 * @param mItem
	 */
	public static void installErrorCodeEvent(Context context,String errorCode,GameItem mItem){
		// All attributes are strings, and numeric fields are turned into text with +"". A null
		// GameItem throws NullPointerException before anything is sent.
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("ErrorCode", errorCode);
		map.put("GameTitle", mItem.getTitle());
		map.put("GameVersionName", mItem.getVersion());
		map.put("GameVersionCode", mItem.getVersioncode()+"");
		map.put("GameAppid", mItem.getAppid()+"");
		map.put("GameFileType", mItem.getFileType());
		event(context, EVENT.InstallErrorCode, map );
	}
	
	/**
	 * 下载错误码统计 <br>
	 * @param context
	 * @param errorCode
	 * @param mItem
	 */
	public static void downloadErrorCodeEvent(Context context,String errorCode,GameItem mItem){
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("ErrorCode", errorCode);
		map.put("GameTitle", mItem.getTitle());
		map.put("GameVersionName", mItem.getVersion());
		map.put("GameVersionCode", mItem.getVersioncode()+"");
		map.put("GameAppid", mItem.getAppid()+"");
		// Unlike the install error event, this records the apk path instead of the file type.
		// Because of +"", a null path is sent as the text "null".
		map.put("GameUrl", mItem.getApkpath()+"");
		event(context, EVENT.DownloadErrorCode, map );
	}
	
	/**
	 * 测试统计 <br>
	 * @param context
	 * @param text :连接好的字符串
	 */
	public static void DebugEvent(Context context,String text){
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("text", text);
		event(context, EVENT.Debug, map );
	}
	
	/**
	 * Same as setDebugMode(true).
	 */
	public static void debugMode(){
		MobclickAgent.setDebugMode(true);
	}
	
	/**
	 * 游戏-下载量 统计 <br>
	 * @param context
	 * @param mItem : 游戏实体类
	 */
	public static void gameDownload(final Context context,GameItem mItem){
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("GameTitle", mItem.getTitle());
		map.put("GameVersionName", mItem.getVersion());
		map.put("GameVersionCode", mItem.getVersioncode()+"");
		map.put("GameAppid", mItem.getAppid()+"");
		// The download total is sent to Umeng as a bare event id, with no attributes.
		MobclickAgent.onEvent(context, EVENT.DownloadTotal.getEventId());
		
		// 向服务器上报下载统计
		DaoAPI dao = new URLConnectionDaoAPI();
		// Each call builds a new URLConnectionDaoAPI, with its cache directory taken from
		// DirManager.
		dao.setCachePath(DirManager.getInstance().getPath("/cache/servers"));
		DaoRequest req = new DaoRequest();
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appid", mItem.getAppid()+"");
		// sysversion is the device's Android API level as text, e.g. "19" on Android 4.4.
		params.put("sysversion", Build.VERSION.SDK_INT+"");
		
		String requestUrl = HttpUtils.createGetUrl(context, ApiUrl.API_GAMEDOWN(), params);
		LogUtil.http("下载统计请求："+requestUrl);
		req.setUrl(requestUrl);
		// Caching is off, so each download makes a real request rather than being answered from
		// the cache.
		req.setCache(false);
		dao.get(req, new DaoListenerAdapter<GameItem>(){

			// The reply is not used; only sending the request matters here.
			@Override
			public void onLoaded(GameItem result) {
			}
			
		});
		
		
	}
	/**
	 * 游戏-安装量统计 <br>
	 * @param context
	 * @param mItem : 游戏实体
	 */
	public static void gameInstall(Context context,GameItem mItem){
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("GameTitle", mItem.getTitle());
		map.put("GameVersionName", mItem.getVersion());
		map.put("GameVersionCode", mItem.getVersioncode()+"");
		map.put("GameAppid", mItem.getAppid()+"");
		map.put("GameFileType", mItem.getFileType());
		// Unlike gameDownload, the install total carries the game attributes, and nothing is sent
		// to the market server.
		MobclickAgent.onEvent(context, EVENT.InstallTotal.getEventId(), map);
	}
	
}
