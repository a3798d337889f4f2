package com.selvatix.core.download;

/**
 * Callbacks of a Downloader, all delivered on the main thread.
 * Start: onStarting, onLoadContentLength, onStarted, onFirstData, onProgressPrepare/onProgress...,
 * onCompletePrepare, onComplete. Stop: onStopPrepare, onStoping, onStoped. Cancel: onCancelPrepare,
 * onCanceling. Error: onErrorPrepare, onError.
 */
public interface FileDownloadListener<T> {

	void onPrepare(T data);

	void onStarting(T data);

	void onStarted(T data);

	void onLoadContentLength(long contentLength, T data);

	void onStoping(T data);

	void onStopPrepare(T data);

	void onStoped(T data);

	void onErrorPrepare(T data);

	void onProgressPrepare(long progress, long len, T data);

	void onProgress(long progress, long len, T data);

	void onCanceling(T data);

	void onCancelPrepare(T data);

	void onCanceled(T data);

	/**
	 * @param errorCode  one of the DownloaderConstants ERROR_CODE_* values
	 * @param status     the HTTP status, or -1
	 * @param url        the url that failed
	 */
	void onError(Integer errorCode, Integer status, String ex, T data, String url);

	void onCompletePrepare(T data);

	void onComplete(T data);

	void onDriveChange(T data);

	void onUrlLoaded(T data, String url);

	void onShowVCode(String vcode, StringBuilder result);

	void onFirstData(T data, String url);

	void onServerRedirect(T data, String redirectUrl);
}
