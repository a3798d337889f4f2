/*
 * Fetches JSON over HttpURLConnection on a shared thread pool and parses it with Gson into the
 * listener's type argument. Each callback is posted through a Handler to the thread that built
 * this object. get and post set the request mode and queue a LoadThread. Its run method first
 * shows any readable cache file named by the URL's MD5, then goes to the network if that cache is
 * missing or expired, or if refresh is asked for. Fresh responses that have rows are written back
 * to the cache, and responses with no rows delete it.
 */
package com.selvatix.mobile.market.http.impl;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.selvatix.core.security.SecurityUtils;
import com.selvatix.mobile.market.dir.DirManager;
import com.selvatix.mobile.market.http.DaoAPI;
import com.selvatix.mobile.market.http.DaoListener;
import com.selvatix.mobile.market.http.DaoRequest;
import com.selvatix.mobile.market.http.ResponseResult;
import com.selvatix.mobile.market.http.exception.ParseDataException;
import com.selvatix.mobile.market.http.utils.HttpErrors;
import com.selvatix.mobile.market.http.utils.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class URLConnectionDaoAPI implements DaoAPI {
	private static final String TAG = "URLConnectionDaoAPI";
	/**
	 * Static, so every instance shares one cached pool; it creates threads as needed, so queued
	 * requests run at the same time rather than in order.
	 */
	private static ExecutorService mThreadPool = Executors.newCachedThreadPool();;
	private String mCachePath;
	/**
	 * Built with no Looper argument, so it binds to the constructing thread's Looper; the
	 * constructor must run on a thread that has one, or Handler() throws.
	 */
	private Handler mHandler;
	
	public URLConnectionDaoAPI(){
		mHandler = new Handler();
		// The field is never set before this point, so the default directory is always chosen and
		// created here. A path given later through setCachePath is not created here; saveCache
		// creates the parent directory when it writes.
		if(TextUtils.isEmpty(mCachePath)){
			mCachePath = DirManager.getInstance().getPath("/cache/servers");
			File cacheDir = new File(mCachePath);
			if(!cacheDir.exists()){
				cacheDir.mkdirs();
			}
		}
	}

	@Override
	public <T> void get(DaoRequest request, DaoListener<T> listener) {
		// The mode is stored on the request itself, and LoadThread.run reads it back to choose
		// between postRequest and getRequest.
		request.setMode(DaoRequest.Mode.GET);
		mThreadPool.execute(new LoadThread<T>(request, listener));
	}
	
	/**
	 * Each state maps to exactly one listener callback in MainThreadCommand.run.
	 */
	public enum ListenerState{
		PREPARE,
		LOADED,
		ERROR,
		EMPTY,
		PREPAREREFRESH,
		NONEUPDATE
	}
	

	/**
	 * Built on a worker thread with a state and an optional result or error code, then run on the
	 * Handler's thread.
	 */
	private class MainThreadCommand<T> implements Runnable{
		private ListenerState mState;
		private DaoListener<T> mListener;
		private T mResult;
		private int mErrorCode;
		public MainThreadCommand(ListenerState state,DaoListener<T> listener){
			this.mState = state;
			this.mListener = listener;
		}
		public void setErrorCode(int errorCode){
			this.mErrorCode = errorCode;
		}
		public void setResult(T result){
			this.mResult = result;
		}
		@Override
		public void run() {
			switch (mState) {
			case PREPARE:
				mListener.onPrepare();
				break;
			case LOADED:
				mListener.onLoaded(mResult);
				break;
			case ERROR:
				mListener.onError(mErrorCode);
				break;
			case EMPTY:
				mListener.onEmpty();
				break;
			case PREPAREREFRESH:
				mListener.onPrepareRefresh();
				break;
			case NONEUPDATE:
				mListener.onNoneUpdate();
			default:
				break;
			}
		}
		
	}
	
    private class LoadThread<T> implements Runnable {
    	private DaoRequest mRequest;
    	private DaoListener<T> mListener;;
    	public LoadThread(DaoRequest request,DaoListener<T> listener){
    		this.mRequest = request;
    		this.mListener = listener;
    	}
		private void reportError(int errorCode){
    		MainThreadCommand<T> over = new MainThreadCommand<T>(ListenerState.ERROR,mListener);
    		over.setErrorCode(errorCode);
    		runMainThreadCommand(over);
    	}
    	
    	/**
    	 * cacheTime is compared against milliseconds. For example, with cacheTime 60000 and a file
    	 * last written 90000 ms ago, 90000 > 60000, so the cache counts as expired.
    	 */
    	private boolean cacheTimeout(File cacheFile){
    		long interval = System.currentTimeMillis() - cacheFile.lastModified();
    		long cacheTime = mRequest.getCacheTime();
    		return interval > cacheTime;
    	}
    	
    	private boolean cacheExist(File cacheFile){
    		return cacheFile.exists() && cacheFile.canRead();
    	}
    	/**
    	 * Parses before caching, so bytes that fail to parse throw before they reach the cache. An
    	 * empty rows list deletes the cache and still returns the result so that processResult
    	 * reports EMPTY. When saveCache returns false, the result becomes null, which run turns
    	 * into NONEUPDATE if a cached copy was already shown.
    	 */
    	private T getRequest(HttpURLConnection connection,String url,OutputStream os,InputStream is,File cacheFile) throws Exception{
			T result = null;
    		connection.setConnectTimeout(10000);
   	        connection.setReadTimeout(15000);
   	        is = connection.getInputStream();
   	        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream(); 	        
   	        try {
   	        	in2out(is,byteArrayOS);
   	        } finally {
   	        	is.close();
   	        }
   	        // in2out stops early when the request is stopped, so partial data is returned as null
   	        // here instead of being parsed.
   	        if(mRequest.isStoped()){
   	        	return result;
   	        }
   	        byte[] buffers = byteArrayOS.toByteArray();
   	        result = processContent(buffers, mRequest.isEncypt());
   	        if(result != null){
				if(result instanceof ResponseResult){
					ResponseResult<?> rs = (ResponseResult<?>) result;
					List<?> rows = rs.getRows();
					if(rows == null || rows.size() == 0){
						if(cacheFile.exists()){
							cacheFile.delete();
						}
						return result;
					}
				}
				boolean cache = saveCache(buffers, cacheFile);
				if(!cache){
					result = null;
				}
   	        }
   	        return result;
    	}
    	/**
    	 * 使用POST方式获取数据
    	 */
    	private T postRequest(HttpURLConnection connection,String url,OutputStream os,InputStream is,File cacheFile) throws Exception{
    		T result = null;
    		byte[] postContent = mRequest.getPostContent();
    		connection.setConnectTimeout(10000);
    		connection.setReadTimeout(15000);
    		// setDoOutput must come before getOutputStream, or HttpURLConnection throws a
    		// ProtocolException.
    		connection.setDoOutput(true);
    		connection.setDoInput(true);
    		OutputStream writer = connection.getOutputStream();
    		writer.write(postContent);
    		writer.flush();
    		is = connection.getInputStream();
    		String conType = connection.getHeaderField("Content-Encoding");
    		// Any non-blank Content-Encoding value is treated as gzip.
    		if(null != conType && !conType.trim().equals("")){
    			is = new GZIPInputStream(is);
    		}
    		ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
    		try {
    			in2out(is,byteArrayOS);
    		} finally {
    			is.close();
    		}
   	        if(mRequest.isStoped()){
   	        	return result;
   	        }
   	        byte[] buffers = byteArrayOS.toByteArray();
   	        result = processContent(buffers, mRequest.isEncypt());
   	     if(result != null){
				if(result instanceof ResponseResult){
					ResponseResult<?> rs = (ResponseResult<?>) result;
					List<?> rows = rs.getRows();
					if(rows == null || rows.size() == 0){
						if(cacheFile.exists()){
							cacheFile.delete();
						}
						return result;
					}
				}
				boolean cache = saveCache(buffers, cacheFile);
				if(!cache){
					result = null;
				}
  	        }
    		
    		return result;
    	}

		@Override
		public void run() {
			// Java passes these references by value, so the helpers' assignments to is and os
			// never reach these locals; each helper closes its own input stream.
			OutputStream os = null;
			InputStream is = null;
			PrintWriter print = null;
			HttpURLConnection connection = null;
			T result = null;
			// cacheExist starts as the request's cache flag and is narrowed to "the file is
			// readable". cacheTimeout defaults to true, so a request without a cache always goes
			// to the network.
			boolean cacheExist = false;
			boolean cacheTimeout = true;
			try{
	    		MainThreadCommand<T> prepare = new MainThreadCommand<T>(ListenerState.PREPARE,mListener);
	    		runMainThreadCommand(prepare);
	        	cacheExist = mRequest.isCache();
	    		String url = mRequest.getUrl();
	    		// The key uses only the URL, so a GET and a POST to the same URL share one cache
	    		// file whatever the post body is.
	    		String fileName = mCachePath + "/" + SecurityUtils.getMd5(url, "UTF-8");
	    		File cacheFile = new File(fileName);
	    		if(cacheExist){
	    			cacheExist = cacheExist(cacheFile);
	    		}
	    		if(cacheExist){
	    			cacheTimeout = cacheTimeout(cacheFile);
	    		}
	        	if(cacheExist){
	        		// loadCache returns null on any failure, so an unreadable cache is reported as
	        		// EMPTY before the refresh starts.
	        		result = loadCache(cacheFile,mRequest.isEncypt());
	    			processResult(result);
		        	runMainThreadCommand(new MainThreadCommand<T>(ListenerState.PREPAREREFRESH,mListener));
	        	}
	    		// For example, a readable, unexpired cache with no refresh flag returns here after
	    		// showing the cache, and no connection is opened.
	    		if(cacheTimeout || mRequest.isCacheAndRefresh()){
	    			connection = (HttpURLConnection) new URL(url).openConnection(); 
	    			if(DaoRequest.Mode.POST == mRequest.getMode() ){
	    				if(!mRequest.isStoped()){
	    					result = postRequest(connection, url, os, is,cacheFile);
		    			}
	    			} else {
	    				if(!mRequest.isStoped()){
	    					result = getRequest(connection, url, os, is,cacheFile);
	    				}
	    			}
	    			// A null result after a cache was shown comes from a stopped request,
	    			// identical content or a failed parse of the response. The listener gets
	    			// NONEUPDATE and keeps the cached data instead of being told EMPTY.
	    			if(result == null && cacheExist){
	    				runMainThreadCommand(new MainThreadCommand<T>(ListenerState.NONEUPDATE,mListener));
	    			} else {
	    				processResult(result);
	    			}
	    		} else {
	    			return;
	    		}
			} catch (Throwable e) {
				e.printStackTrace();
				// Errors are reported only when no cache was shown. IOException covers connection,
				// timeout and read failures, and ParseDataException comes from processContent.
				if(!cacheExist){
					if(e instanceof IOException){
						reportError(HttpErrors.IOEXCEPTION);
					}else if(e instanceof ParseDataException){
						reportError(HttpErrors.PARSEEXCEPTION);
					}else {
						reportError(HttpErrors.ORTHER);
					}
				}
            } finally {
        		if(print != null){
        			try {
						print.close();
					} catch (Throwable e) {
							e.printStackTrace();
					}
        		}
        		if(os != null){
        			try {
        				os.close();
					} catch (Throwable e) {
						e.printStackTrace();
					}
        		}
        		if(is != null){
        			try {
						is.close();
					} catch (Throwable e) {
						e.printStackTrace();
					}
        		}
	        	if (connection != null) {
					try {
		                connection.disconnect();
					} catch (Throwable e) {
						e.printStackTrace();
					}
	            }
			}
		}
		
		
		/**
		 * Returns true when the file is new or its content changed. Returns false when saveFile is
		 * null or the new bytes hash the same as the stored ones.
		 */
		private boolean saveCache(byte[] datas,File saveFile){
			FileOutputStream writer = null;
			InputStream is = null;
			boolean savecache = true;
			if(saveFile == null){
				savecache = false;
				if(is != null){
					try {
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
        		}
				if(writer != null){
					try {
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
        		}
			}else{
				try{
					File pfile = saveFile.getParentFile();
					if(!pfile.exists()){
						pfile.mkdirs();
					}
					if(saveFile.exists()){
						// Both sides are hashed as UTF-8 text, and only the hashes are compared.
						String newData = SecurityUtils.getMd5(new String(datas, "UTF-8"), "UTF-8");
						is = new FileInputStream(saveFile);
						ByteArrayOutputStream writer2 = new ByteArrayOutputStream();
						in2out(is, writer2);
						byte[] resource = writer2.toByteArray();
						String oldData = SecurityUtils.getMd5(new String(resource, "UTF-8"), "UTF-8");
						// If either hash is empty, the content is treated as changed.
						if(!(TextUtils.isEmpty(oldData) || TextUtils.isEmpty(newData)) && newData.equals(oldData)){
							// content unchanged: file is rewritten but no update is reported
							writer = new FileOutputStream(saveFile);
							writer.write(datas);
							savecache = false;
						}else{
							writer = new FileOutputStream(saveFile);
							writer.write(datas);
						}
					} else {
						writer = new FileOutputStream(saveFile);
						writer.write(datas);
					}
				} catch(Throwable e){
					e.printStackTrace();
				} finally {
					if(is != null){
						try {
							is.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
	        		}
					if(writer != null){
						try {
							writer.close();
						} catch (IOException e) {
								e.printStackTrace();
						}
	        		}
				}
			} 
	       	return savecache;
		}
		
		@SuppressWarnings("unchecked")
		private T loadCache(File loadFile,boolean encrypt){
			T result = null;
			InputStream is = null;
			try {
				is = new FileInputStream(loadFile);
				ByteArrayOutputStream writer = new ByteArrayOutputStream();
				in2out(is, writer);
				byte[] resource = writer.toByteArray();
				result = processContent(resource, encrypt);
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				if(is != null){
					try {
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
        		}
			}
			return result;
		}
		
		/**
		 * Maps a null result, or a ResponseResult whose rows are null or empty, to EMPTY; every
		 * other result goes to LOADED.
		 */
		private void processResult(T result){
			if(result != null){
				if(result instanceof ResponseResult){
					ResponseResult<?> rs = (ResponseResult<?>) result;
					List<?> rows = rs.getRows();
					if(rows == null || rows.size() == 0){
						runMainThreadCommand(new MainThreadCommand<T>(ListenerState.EMPTY,mListener));
						return;
					}
				}
				MainThreadCommand<T> info = new MainThreadCommand<T>(ListenerState.LOADED,mListener);
				info.setResult(result);
	        	runMainThreadCommand(info);
			}else{
				runMainThreadCommand(new MainThreadCommand<T>(ListenerState.EMPTY,mListener));
			}
		}
    	
    	/**
    	 * Copies in 1024-byte chunks and checks isStoped before each read, so a stop cuts the copy
    	 * short and leaves partial data in output.
    	 */
    	private void in2out(InputStream input, OutputStream output) throws Exception{
	       	byte[] buffer = new byte[1024];
	       	int len;
	    	while(!mRequest.isStoped()){
	    		len = input.read(buffer);
	       		if(len == -1) break;
	       		output.write(buffer,0,len);
	       	}
    	}
    	
    	@SuppressWarnings("unchecked")
		private T processContent(byte[] buffers,boolean encrypt) throws Exception{
    		T result = null;
    		try {
            	String content = new String(buffers,"UTF-8");
            	if (encrypt){
            		content = HttpUtils.decodeResponse(content);
            	}
            	Gson gson = new Gson();
            	Type type = getType();
            	result = (T) gson.fromJson(content, type);
    		}catch (Exception e){
    			throw new ParseDataException(e);
    		}
    		return result;
    	}
        
    	/**
    	 * Reads the first type argument of the listener class's first generic interface. For
    	 * example, new DaoListener<Foo>(){} yields Foo. If that lookup throws because the
    	 * interface is missing or not parameterized, it falls back to the generic superclass's
    	 * first type argument.
    	 */
    	private Type getType(){
    		@SuppressWarnings("unchecked")
			Class<? extends DaoListener<T>> clazz = (Class<? extends DaoListener<T>>) mListener.getClass();
    		Type type = null;
    		try {
    			ParameterizedType mType = (ParameterizedType) clazz.getGenericInterfaces()[0]; 	  		
        		type = mType.getActualTypeArguments()[0];
			} catch (Throwable t) {
				ParameterizedType mType = (ParameterizedType) clazz.getGenericSuperclass(); 	  		
        		type = mType.getActualTypeArguments()[0];
			}
    		Log.i(TAG, "getType = " + type);
    		return type;
    	}
    }
    
    @Override
	public void setCachePath(String path){
    	this.mCachePath = path;
    }

	/**
	 * Every listener callback goes through here, so callbacks run on the Handler's Looper in the
	 * order they were posted.
	 */
	private void runMainThreadCommand(Runnable runnable){
		mHandler.post(runnable);
	}
    
	@Override
	public <T> void post(DaoRequest request, DaoListener<T> listener) {
		// postRequest sends the bytes from getPostContent as the request body.
		request.setMode(DaoRequest.Mode.POST);
		mThreadPool.execute(new LoadThread<T>(request, listener));
	}
}
