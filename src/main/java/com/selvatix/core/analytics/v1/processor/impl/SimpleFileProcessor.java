/*
 * Keeps one numbered log stream in a tag-named folder on external storage. write appends to a
 * "<number>_cache" file, and close appends that cache to the "<number>" log file, then deletes the
 * cache. read returns the log file as UTF-8 and delete removes it, so written text reaches read
 * only after close. Failures are printed or swallowed, never thrown.
 */
package com.selvatix.core.analytics.v1.processor.impl;

import android.content.Context;

import com.selvatix.core.analytics.v1.processor.AnalyticsFileProcessor;
import com.selvatix.core.utils.MobileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public class SimpleFileProcessor implements AnalyticsFileProcessor {
	
	private String number;
	
	private String tag;
	
	/**
	 * Open stream on the cache file; null before the first write and after each close.
	 */
	private PrintStream ps;

	public SimpleFileProcessor(String number,String tag) {
		this.number = number;
		this.tag = tag;
	}
	
	public synchronized void write(Context context, String content) {
		try {
			// If opening fails, the PrintStream constructor rejects the null stream, the catch
			// prints the error and ps stays null, so the next write tries again.
			if(ps == null)
				ps = new PrintStream(getOutputStream(getLogCachePath(tag,context)),true,"UTF-8");
			
			ps.print(content);
			// Auto-flush only fires on newlines, and records may end without one, so flush
			// explicitly.
			ps.flush();
		} catch (Throwable e){
			e.printStackTrace();
		}
	}
	
	private FileOutputStream getOutputStream(String path) {
		FileOutputStream fos = null;
		try {
			File file = new File(path);
			File dir = file.getParentFile();
			if(!dir.exists())
				dir.mkdirs();

			fos = new FileOutputStream(file,true);
		} catch (Throwable e) {
			e.printStackTrace();
		}


		return fos;
	}
	
	private String getLogCachePath(String tag,Context mContext) {
		String rootPath = getRootPath(tag,mContext);
		// For tag "t" and number "42" this is "<external>/selvatix/logs/t/42_cache"; getLogPath
		// gives the same path without "_cache".
		return rootPath + number + "_cache";
	}
	
	private String getLogPath(String tag,Context mContext) {
		String rootPath = getRootPath(tag,mContext);
		return rootPath + number;
	}
	
	private String getRootPath(String tag,Context mContext) {
		// For tag "t", files go under "<external>/selvatix/logs/t/".
		return MobileUtils.getExternalMemoryFile(mContext).getAbsolutePath() + "/selvatix/logs/" + tag + "/";
	}

	public synchronized String read(Context context) {
		String result = null;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			File file = new File(getLogPath(tag,context));
			if (file.exists()) {
				in2Out(new FileInputStream(file),os,true);
				byte[] buff = os.toByteArray();

				result = new String(buff,"UTF-8");
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return result;
	}

	public synchronized void close(Context context) {
		if(ps != null) {
			try{
				ps.close();
				// Clearing ps makes the next write open a fresh stream on a new cache file.
				ps = null;
			} catch (Throwable e) {
				e.printStackTrace();
			}

		}

		// Append the cache file to the log file, then remove the cache
		try{
			// A missing cache file throws here and the merge is silently skipped; the cache is
			// deleted only after a full copy.
			FileInputStream ins = new FileInputStream(getLogCachePath(tag,context));
			FileOutputStream os = getOutputStream(getLogPath(tag,context));
			in2Out(ins, os, true);

			File logCacheFile = new File(getLogCachePath(tag,context));
			logCacheFile.delete();
		}catch (Throwable e) {}
	}

	/**
	 * When close is true, both streams are closed even if copying fails. A copy failure is thrown.
	 */
	private static void in2Out(InputStream ins,OutputStream os,boolean close) throws IOException {
		try{
			byte[] buff = new byte[1024];

			int len = 0;

			while(true) {
				len = ins.read(buff);
				if(len == -1) {
					break;
				}

				os.write(buff, 0, len);
			}
		} finally {
			if(close) {
				if(ins != null)
					try {
						ins.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

				if(os != null)
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
	}

	public synchronized void delete(Context context) {
		try{
			File logFile = new File(getLogPath(tag,context));
			logFile.delete();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

}
