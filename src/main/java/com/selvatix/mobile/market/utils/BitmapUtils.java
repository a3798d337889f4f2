/*
 * Downloads a splash image over HttpURLConnection into a file, and decodes such a file into a
 * bitmap. The two helpers share no state. A caller that decodes with getRGB565 can rely on any
 * file written by downloadSplashPicture being complete.
 */
package com.selvatix.mobile.market.utils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selvatix.core.utils.FileUtil;

/**
 * 闪屏图片的下载和读取。
 */
public class BitmapUtils {

	/**
	 * 下载闪屏图片到 file。先写入同目录的临时文件，完整下载后再改名，
	 * 所以 file 存在即表示图片完整；失败时不留下文件。
	 */
	public static boolean downloadSplashPicture(String url, File file) {
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		File temp = new File(file.getAbsolutePath() + ".tmp");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connecting gives up after 10 s and each read after 20 s without data, so a stalled
			// server yields false instead of blocking the calling thread.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// Any status other than 200, for example 404 or 204, counts as failure and leaves the
			// target file untouched.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			FileUtil.inToWriteNative(conn.getInputStream(), temp.getPath());
			return temp.renameTo(file);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// After a successful rename the temp path no longer exists, so this delete only
			// removes partial data on the failure paths.
			temp.delete();
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** 以 RGB_565 解码图片文件（省内存，闪屏无透明）；无法解码时为 null */
	public static Bitmap getRGB565(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}
}
