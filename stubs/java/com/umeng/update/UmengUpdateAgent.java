package com.umeng.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
 * 3 when the service can't be reached or gives no usable answer. On 0 it shows, as the SDK does,
 * a plain dialog through the Activity passed to update(): the new version and its update notes
 * from the reply, a confirm button handing the reply's apk URL to the system (ACTION_VIEW) and a
 * cancel button.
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

	public static void update(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JSONObject reply = check(context.getApplicationContext());
				final int status = reply == null ? 3 : reply.optBoolean("update") ? 0 : 1;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						UmengUpdateListener l = listener;
						if (l != null) {
							l.onUpdateReturned(status, new UpdateResponse());
						}
						if (status == 0 && context instanceof Activity && !((Activity) context).isFinishing()) {
							showDialog((Activity) context, reply);
						}
					}
				});
			}
		}, "UmengUpdateAgent").start();
	}

	private static void showDialog(final Activity activity, final JSONObject reply) {
		new AlertDialog.Builder(activity)
				.setTitle("发现新版本 " + reply.optString("version"))
				.setMessage(reply.optString("updateLog"))
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(reply.optString("path"))));
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
	}

	/** The service's reply ({"update":true, version fields...} or {"update":false}), or null. */
	private static JSONObject check(Context context) {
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
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) != -1; ) {
				out.write(buf, 0, n);
			}
			in.close();
			JSONObject reply = new JSONObject(out.toString("UTF-8"));
			reply.getBoolean("update"); // throws when the answer has no "update" flag
			return reply;
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
