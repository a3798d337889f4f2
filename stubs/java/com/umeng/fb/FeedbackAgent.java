package com.umeng.fb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the Umeng feedback SDK's FeedbackAgent (its service can't be had here).
 * Only the members the app calls: startFeedbackActivity opens a plain dialog (a text box and a send
 * button) through the context the app passed; send posts the text, unless it is empty, to the
 * feedback service (POST /feedback/post, form field content, reached through the JVM's proxy
 * setting like every other host of the app) on a background thread.
 */
public class FeedbackAgent {

	private static final String POST_URL = "http://feedback.service.example/feedback/post";

	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public void startFeedbackActivity() {
		final EditText text = new EditText(context);
		new AlertDialog.Builder(context)
				.setTitle("意见反馈")
				.setView(text)
				.setPositiveButton("发送", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String content = text.getText().toString().trim();
						if (content.length() > 0) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									post(content);
								}
							}, "FeedbackAgent").start();
						}
					}
				})
				.show();
	}

	private static void post(String content) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(POST_URL).openConnection();
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(("content=" + URLEncoder.encode(content, "UTF-8")).getBytes("UTF-8"));
			}
			conn.getResponseCode();
			conn.disconnect();
		} catch (Exception e) {
			// not sent: the feedback service can't be reached
		}
	}
}
