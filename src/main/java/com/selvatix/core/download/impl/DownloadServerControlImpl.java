/*
 * Drives one download run through a Worker thread, while the outer class keeps the controller
 * state that other threads read. Each start() builds a new Worker that first joins the one before
 * it, so two runs never write the files at once. end() is the single synchronized gate that marks
 * a worker ended: stop, cancel, completion and failure all go through it, and only the first of
 * them per worker posts its callbacks. Per-file expected lengths and bytes on disk are summed to
 * give the totals reported to the listener and to getCurrrentLength().
 */
package com.selvatix.core.download.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.selvatix.core.download.Downloader;
import com.selvatix.core.download.FileDownloadListener;
import com.selvatix.core.download.domain.DownloaderConstants;
import com.selvatix.core.download.domain.Downloadable;
import com.selvatix.core.download.domain.TaskItem;
import com.selvatix.core.manager.ManagerBean;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.LinkedList;

/**
 * Downloads the TaskItems of one bean over HTTP, one file after the other, on its own thread.
 * A file that already exists is resumed with a Range request from its length; a failing url is
 * retried (network errors, COUNT_RETRY times) and then replaced by the backup url. Every callback
 * is posted to the main thread, in the order FileDownloadListener describes. stop() and cancel()
 * return at once; the thread ends after the read in progress and a later start() waits for it.
 */
public class DownloadServerControlImpl<T> implements Downloader<T>, DownloaderConstants {

	private final T bean;
	/**
	 * Bound to the main looper; every listener call is wrapped in post(), so the worker thread
	 * never calls the listener directly.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Every posted callback calls it without a check, so it needs to be set before start(), stop()
	 * or cancel().
	 */
	private FileDownloadListener<T> listener;
	/**
	 * In ms; progress is posted at most every max(100, updateRate / 3) ms, so 1500 gives 500 ms
	 * and 0 gives 100 ms.
	 */
	private long updateRate = 1500;
	private LinkedList<TaskItem> tasks = new LinkedList<TaskItem>();

	private Worker worker;
	/**
	 * These three are volatile because the worker thread writes them and any thread may read them.
	 */
	private volatile boolean error;
	private volatile int errorCode;
	private volatile long currentLength;

	/** Created by DownloaderFactory with the bean it reports in every callback. */
	public DownloadServerControlImpl(T bean, Context context) {
		this.bean = bean;
	}

	@Override
	public void setListener(FileDownloadListener<T> listener) {
		this.listener = listener;
	}

	@Override
	public void setUpdateRate(long updateRate) {
		this.updateRate = updateRate;
	}

	@Override
	public void setTasks(LinkedList<TaskItem> tasks) {
		this.tasks = tasks;
	}

	@Override
	public LinkedList<TaskItem> getTasks() {
		return tasks;
	}

	@Override
	public synchronized void start() {
		// A second start() during a run does nothing.
		if (worker != null && !worker.ended) {
			return;
		}
		error = false;
		errorCode = 0;
		// The old worker is handed on so the new thread joins it before touching any file.
		worker = new Worker(worker);
		worker.start();
	}

	@Override
	public void stop() {
		// Posts only if this call is the one that ended the worker, so a stop after completion,
		// error or cancel posts nothing; the callbacks can arrive before the thread has actually
		// stopped.
		if (end(worker)) {
			post(new Runnable() {
				public void run() {
					listener.onStopPrepare(bean);
					listener.onStoping(bean);
					listener.onStoped(bean);
				}
			});
		}
	}

	@Override
	public void cancel() {
		// Goes through the same gate as stop(); it leaves the files on disk as they are.
		if (end(worker)) {
			post(new Runnable() {
				public void run() {
					listener.onCancelPrepare(bean);
					listener.onCanceling(bean);
				}
			});
		}
	}

	@Override
	public synchronized boolean isRunning() {
		// Turns false as soon as end() marks the worker, even while its thread is still finishing
		// a read.
		return worker != null && !worker.ended;
	}

	@Override
	public boolean isError() {
		return error;
	}

	@Override
	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public long getCurrrentLength() {
		// Sum of bytes on disk over all tasks, refreshed on every read, even when the progress
		// callback is throttled.
		return currentLength;
	}

	/**
	 * Marks the worker ended (once); false if it had already ended.
	 */
	private synchronized boolean end(Worker w) {
		// The check and the set happen under one lock, so exactly one caller per worker gets true.
		if (w == null || w.ended) {
			return false;
		}
		w.ended = true;
		return true;
	}

	private void post(Runnable r) {
		handler.post(r);
	}

	/** A failed attempt: the DownloaderConstants code, HTTP status and whether to retry the url. */
	private static class Failure extends Exception {
		final int code;
		final int status;
		final boolean retry;
		/**
		 * local marks a disk or save-path problem: download() rethrows it at once without trying
		 * the backup url.
		 */
		final boolean local;

		Failure(int code, int status, String msg, boolean retry, boolean local) {
			super(msg);
			this.code = code;
			this.status = status;
			this.retry = retry;
			this.local = local;
		}
	}

	private class Worker extends Thread {
		private final Worker previous;
		private volatile boolean ended;

		/**
		 * Per task, the expected total and the bytes written; both are indexed like tasks.
		 */
		private long[] lengths;
		private long[] loaded;
		/**
		 * Guards the single onLoadContentLength plus onStarted pair per run.
		 */
		private boolean announced;
		private boolean firstData;
		private long lastProgress;
		/**
		 * The url named in onError; set before each attempt to the url before any redirect
		 * resolving.
		 */
		private String currentUrl;

		Worker(Worker previous) {
			this.previous = previous;
			setDaemon(true);
			setName("download-" + getId());
		}

		@Override
		public void run() {
			try {
				if (previous != null) {
					previous.join();
				}
			} catch (InterruptedException e) {
				// An interrupt while waiting ends the run without any callback.
				return;
			}
			// stop() or cancel() came while the previous thread was still finishing; nothing is
			// posted.
			if (ended) {
				return;
			}
			post(new Runnable() {
				public void run() {
					listener.onStarting(bean);
				}
			});
			int size = tasks.size();
			lengths = new long[size];
			loaded = new long[size];
			for (int i = 0; i < size; i++) {
				TaskItem task = tasks.get(i);
				lengths[i] = task.getContentLenght();
				String savePath = task.getSavePath();
				File f = TextUtils.isEmpty(savePath) ? null : new File(savePath);
				// An existing file counts as progress before any request is made.
				loaded[i] = f != null && f.exists() ? f.length() : 0;
			}
			for (int i = 0; i < size; i++) {
				// A file is skipped only when its length is known and matched, e.g. 2000 expected
				// and 2000 on disk; with an unknown length of 0 it is always requested.
				if (lengths[i] > 0 && loaded[i] == lengths[i]) {
					continue;
				}
				try {
					if (!download(i)) {
						// false means stop or cancel ended the run, and those already posted their
						// own callbacks.
						return;
					}
				} catch (Failure f) {
					fail(f);
					return;
				}
			}
			// Reached without an announce when every file was already complete.
			if (!announced) {
				announce();
			}
			progress(true);
			// Loses to a concurrent stop or cancel, in which case no completion is posted.
			if (end(this)) {
				post(new Runnable() {
					public void run() {
						listener.onCompletePrepare(bean);
						listener.onComplete(bean);
					}
				});
			}
		}

		/**
		 * Downloads task i from its url, then its backup url. Returns false if the download was
		 * stopped or cancelled; throws the last failure.
		 */
		private boolean download(int i) throws Failure {
			TaskItem task = tasks.get(i);
			// Thrown when both urls are empty.
			Failure last = new Failure(ERROR_CODE_URL_ERROR, -1, "no url", false, false);
			String[] urls = { task.getUrl(), task.getBackupUrl() };
			for (int u = 0; u < urls.length; u++) {
				String url = urls[u];
				// A backup url equal to the primary one is skipped so it is not tried twice.
				if (TextUtils.isEmpty(url) || (u == 1 && url.equals(urls[0]))) {
					continue;
				}
				for (int attempt = 0; attempt < COUNT_RETRY; attempt++) {
					if (ended) {
						return false;
					}
					currentUrl = url;
					try {
						// Only the first attempt on the primary url resolves it; the resolved url
						// replaces the local url, so later attempts fetch it directly, and if
						// resolving fails they fetch the unresolved url.
						if (u == 0 && attempt == 0 && needLoadUrl()) {
							url = loadUrl(url);
						}
						fetch(i, url);
						// fetch() returns normally when stopped, so ended decides the result.
						return !ended;
					} catch (Failure f) {
						if (ended) {
							return false;
						}
						last = f;
						if (f.local) {
							throw f;
						}
						// A non-retryable failure moves straight on to the backup url.
						if (!f.retry) {
							break;
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							return false;
						}
					}
				}
			}
			throw last;
		}

		private boolean needLoadUrl() {
			return bean instanceof ManagerBean && ((ManagerBean) bean).getItem().needLoadUrl();
		}

		/**
		 * Resolves a url that leads to the file through redirects; the final url becomes the
		 * item's real url.
		 */
		private String loadUrl(String url) throws Failure {
			HttpURLConnection conn = open(url);
			// Asks for a single byte so resolving the redirects does not transfer the file.
			conn.setRequestProperty("Range", "bytes=0-0");
			try {
				int status = conn.getResponseCode();
				// 3xx here means HttpURLConnection did not follow the redirect itself.
				if (status >= 300) {
					throw statusFailure(status);
				}
			} catch (IOException e) {
				throw networkFailure(e);
			} finally {
				conn.disconnect();
			}
			final String real = conn.getURL().toString();
			final Downloadable item = ((ManagerBean) bean).getItem();
			item.setRealurl(real);
			post(new Runnable() {
				public void run() {
					listener.onUrlLoaded(bean, real);
				}
			});
			return real;
		}

		private HttpURLConnection open(String url) throws Failure {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(TIMEOUT_CONNECT);
				conn.setReadTimeout(TIMEOUT_READ);
				return conn;
			} catch (MalformedURLException e) {
				// Not retryable, so the next url is tried.
				throw new Failure(ERROR_CODE_URL_ERROR, -1, e.toString(), false, false);
			} catch (Exception e) {
				throw networkFailure(e);
			}
		}

		/**
		 * Downloads task i from url into its file, appending from the file's length. A stop or
		 * cancel ends it after the read in progress, whose bytes are then dropped.
		 */
		private void fetch(int i, final String url) throws Failure {
			TaskItem task = tasks.get(i);
			if (TextUtils.isEmpty(task.getSavePath())) {
				throw new Failure(ERROR_CODE_LOCAL_SAVEPATHNULL, -1, "save path null", false, true);
			}
			File file = new File(task.getSavePath());
			File parent = file.getParentFile();
			if (parent != null && !parent.exists() && !parent.mkdirs()) {
				throw new Failure(ERROR_CODE_LOCAL_MKDIRS, -1, "mkdirs " + parent, false, true);
			}
			// Resumes from the bytes already on disk.
			long start = file.exists() ? file.length() : 0;
			// A file longer than the known length is restarted, e.g. 2500 bytes on disk for 2000
			// expected gives start 0.
			if (lengths[i] > 0 && start > lengths[i]) {
				start = 0;
			}
			HttpURLConnection conn = open(url);
			if (start > 0) {
				conn.setRequestProperty("Range", "bytes=" + start + "-");
			}
			RandomAccessFile out = null;
			InputStream in = null;
			try {
				int status = conn.getResponseCode();
				if (ended) {
					return;
				}
				final String finalUrl = conn.getURL().toString();
				if (!finalUrl.equals(url)) {
					post(new Runnable() {
						public void run() {
							listener.onServerRedirect(bean, finalUrl);
						}
					});
				}
				long fileLength;
				// The server rejects the range because the file is already full, e.g. start 2000
				// of 2000, so it counts as done; any other 416 becomes a status failure.
				if (status == 416 && start > 0 && start == lengths[i]) {
					return;
				} else if (status == HttpURLConnection.HTTP_PARTIAL && start > 0) {
					fileLength = contentRangeTotal(conn.getHeaderField("Content-Range"));
					if (fileLength <= 0 && conn.getContentLengthLong() > 0) {
						fileLength = start + conn.getContentLengthLong();
					}
				} else if (status == HttpURLConnection.HTTP_OK) {
					start = 0;
					fileLength = conn.getContentLengthLong();
				} else {
					throw statusFailure(status);
				}
				if (fileLength <= 0) {
					throw new Failure(ERROR_CODE_NETWORK_NO_LENGTH, status, "no content length", false, false);
				}
				boolean changed = lengths[i] != fileLength;
				lengths[i] = fileLength;
				task.setContentLenght(fileLength);
				// Reset to start, which can be 0 instead of the file length counted at the
				// beginning.
				loaded[i] = start;
				if (!announced) {
					announce();
				} else if (changed) {
					final long total = sum(lengths);
					post(new Runnable() {
						public void run() {
							listener.onLoadContentLength(total, bean);
						}
					});
				}
				try {
					out = new RandomAccessFile(file, "rw");
					// Truncates the file to start, dropping anything beyond it before the new
					// bytes are appended.
					out.setLength(start);
					out.seek(start);
				} catch (IOException e) {
					throw new Failure(ERROR_CODE_LOCAL_FILENOTFOUND, -1, e.toString(), false, true);
				}
				in = conn.getInputStream();
				if (in == null) {
					throw new Failure(ERROR_CODE_NETWORK_ENTITY_NULL, status, "no body", true, false);
				}
				byte[] buffer = new byte[SIZE_GAP];
				int n;
				while ((n = in.read(buffer)) != -1 && !ended) {
					try {
						out.write(buffer, 0, n);
					} catch (IOException e) {
						throw new Failure(ERROR_CODE_LOCAL_FILE_RW_ERROR, -1, e.toString(), false, true);
					}
					loaded[i] += n;
					if (!firstData) {
						firstData = true;
						post(new Runnable() {
							public void run() {
								listener.onFirstData(bean, url);
							}
						});
					}
					progress(false);
				}
				// A short body is retryable; the next attempt resumes from the new file length
				// with a Range request.
				if (!ended && loaded[i] < fileLength) {
					throw new Failure(ERROR_CODE_NETWORK_NOT_FULL, status, "got " + loaded[i] + " of " + fileLength, true, false);
				}
			} catch (IOException e) {
				// Failure is not an IOException, so failures thrown above pass through unchanged.
				throw networkFailure(e);
			} finally {
				close(out);
				conn.disconnect();
			}
		}

		private void announce() {
			announced = true;
			final long total = sum(lengths);
			post(new Runnable() {
				public void run() {
					listener.onLoadContentLength(total, bean);
					listener.onStarted(bean);
				}
			});
		}

		private void progress(boolean force) {
			// currentLength is updated before the throttle check so it is always current.
			final long progress = sum(loaded);
			currentLength = progress;
			long now = System.currentTimeMillis();
			if (!force && now - lastProgress < Math.max(100, updateRate / 3)) {
				return;
			}
			lastProgress = now;
			final long len = sum(lengths);
			post(new Runnable() {
				public void run() {
					listener.onProgressPrepare(progress, len, bean);
					listener.onProgress(progress, len, bean);
				}
			});
		}

		private void fail(final Failure f) {
			// Loses to a stop or cancel that already ended the worker, so an error after stopping
			// is not reported.
			if (!end(this)) {
				return;
			}
			final String url = currentUrl;
			// Set before posting so isError() is already true when onError runs.
			error = true;
			errorCode = f.code;
			post(new Runnable() {
				public void run() {
					listener.onErrorPrepare(bean);
					listener.onError(f.code, f.status, f.getMessage(), bean, url);
				}
			});
		}
	}

	private static Failure statusFailure(int status) {
		int code;
		// All status failures are non-retryable, e.g. 404 maps to the 400 code and moves on to the
		// backup url.
		if (status >= 500) {
			code = ERROR_CODE_NETWORK_STATUS_500;
		} else if (status >= 400) {
			code = ERROR_CODE_NETWORK_STATUS_400;
		} else if (status >= 300) {
			code = ERROR_CODE_NETWORK_STATUS_300;
		} else {
			code = ERROR_CODE_NETWORK_STATUS_OTHER;
		}
		return new Failure(code, status, "http status " + status, false, false);
	}

	private static Failure networkFailure(Exception e) {
		// Timeouts and socket errors retry the same url, an unknown host goes to the backup url,
		// and anything else retries.
		if (e instanceof SocketTimeoutException) {
			return new Failure(ERROR_CODE_NETWORK_TIMEOUT, -1, e.toString(), true, false);
		} else if (e instanceof UnknownHostException) {
			return new Failure(ERROR_CODE_NETWORK_NOT_HOST, -1, e.toString(), false, false);
		} else if (e instanceof SocketException) {
			return new Failure(ERROR_CODE_NETWORK_CONN_ERROR, -1, e.toString(), true, false);
		}
		return new Failure(ERROR_CODE_NETWORK_OTHER, -1, e.toString(), true, false);
	}

	/** "bytes 100-199/2000" gives 2000; anything else gives -1. */
	private static long contentRangeTotal(String contentRange) {
		if (contentRange == null) {
			return -1;
		}
		int slash = contentRange.lastIndexOf('/');
		try {
			return Long.parseLong(contentRange.substring(slash + 1).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static long sum(long[] values) {
		long s = 0;
		for (long v : values) {
			s += v;
		}
		return s;
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
