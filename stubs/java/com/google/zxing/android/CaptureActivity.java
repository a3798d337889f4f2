package com.google.zxing.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Stand-in for the QR code scanner screen (a camera device, which can't be had here).
 * It says that no camera is available and closes.
 */
public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Toast.makeText(this, "没有可用的摄像头", Toast.LENGTH_SHORT).show();
		finish();
	}
}
