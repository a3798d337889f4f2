package com.umeng.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the Umeng analytics SDK's MobclickAgent (its service can't be had here, and the
 * served 6.x jar lacks getConfigParams/updateOnlineConfig, which the splash calls).
 * Only the members the app calls; no event is recorded or uploaded. updateOnlineConfig fetches the
 * online parameters (GET /online/config, a JSON object of key to value, reached through the JVM's
 * proxy setting like every other host of the app) on a background thread and keeps them in
 * SharedPreferences; getConfigParams reads one back ("" for a key it doesn't have).
 */
public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(String pageName) {
	}

	public static void onPageEnd(String pageName) {
	}

	public static void openActivityDurationTrack(boolean enable) {
	}

	public static void setDebugMode(boolean debug) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
	}

	private static final String CONFIG_URL = "http://config.service.example/online/config";

	public static void updateOnlineConfig(Context context) {
		final SharedPreferences prefs = prefs(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try (InputStream in = new URL(CONFIG_URL).openStream()) {
					JSONObject params = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
					SharedPreferences.Editor editor = prefs.edit();
					for (Iterator<String> keys = params.keys(); keys.hasNext();) {
						String key = keys.next();
						editor.putString(key, params.getString(key));
					}
					editor.commit();
				} catch (Exception e) {
					// no answer: the parameters kept from an earlier start stay
				}
			}
		}, "MobclickAgent").start();
	}

	public static String getConfigParams(Context context, String key) {
		return prefs(context).getString(key, "");
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("umeng_online_config", Context.MODE_PRIVATE);
	}
}
