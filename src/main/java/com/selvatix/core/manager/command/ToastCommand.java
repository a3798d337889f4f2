package com.selvatix.core.manager.command;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a short toast when run; meant to be posted to the main thread.
 */
public class ToastCommand implements Runnable {

	private final Context context;
	private final String text;

	public ToastCommand(Context context, String text) {
		this.context = context;
		this.text = text;
	}

	@Override
	public void run() {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
