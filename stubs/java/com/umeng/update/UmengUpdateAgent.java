package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the Umeng update SDK's UmengUpdateAgent (the SDK and its service can't be had
 * here). A small working replacement: it asks the update service whether a version of this app
 * newer than the installed one exists (GET /update/check?packagename=P&versioncode=V, reached
 * through the JVM's proxy setting like every other host of the app) and reports
 * to the listener, on the main thread, 0 when a newer version exists, 1 when there is none and
 * 3 when the service can't be reached or gives no usable answer.
 */
public class UmengUpdateAgent {

	private static final String CHECK_URL = "http://update.service.example/update/check";

	private static final int TIMEOUT_MS = 10 * 1000;

	private static UmengUpdateListener listener;

	/** The check runs on any network; the app always passes false. */
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateListener(UmengUpdateListener updateListener) {
		listener = updateListener;
	}

	public static void update(Context context) {
		final Context appContext = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int status = check(appContext);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						UmengUpdateListener l = listener;
						if (l != null) {
							l.onUpdateReturned(status, new UpdateResponse());
						}
					}
				});
			}
		}, "UmengUpdateAgent").start();
	}

	private static int check(Context context) {
		HttpURLConnection conn = null;
		try {
			String pkg = context.getPackageName();
			int localVersion = context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
			URL url = new URL(CHECK_URL + "?packagename=" + URLEncoder.encode(pkg, "UTF-8")
					+ "&versioncode=" + localVersion);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			if (conn.getResponseCode() != 200) {
				return 3;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) != -1; ) {
				out.write(buf, 0, n);
			}
			in.close();
			// {"update":true, version fields...} when a newer version exists, else {"update":false}
			return new JSONObject(out.toString("UTF-8")).getBoolean("update") ? 0 : 1;
		} catch (Exception e) {
			return 3;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
