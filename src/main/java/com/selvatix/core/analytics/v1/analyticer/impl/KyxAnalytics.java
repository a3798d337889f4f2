/*
 * Sends analytics records as JSON, either posting each one at once or appending it to a per-number
 * file that is posted later. A process-wide singleton hands every public call to a cached thread
 * pool. start restores or fetches a server clock offset and flushes the stored files, end clears
 * the offset and flushes, and onEvent stamps the bean with the corrected time and routes it by
 * policy. One lock object serializes file appends, flushes and deletions. Each post reports to a
 * PostListener, which deletes a flushed file on server code 1 or writes a failed realtime record
 * into its file.
 */
package com.selvatix.core.analytics.v1.analyticer.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.selvatix.core.analytics.v1.analyticer.Analyticer;
import com.selvatix.core.analytics.v1.domain.AnalyticsPolicy;
import com.selvatix.core.analytics.v1.domain.LogBean;
import com.selvatix.core.analytics.v1.parser.LogParser;
import com.selvatix.core.analytics.v1.parser.impl.JSONLogParser;
import com.selvatix.core.analytics.v1.processor.AnalyticsFileProcessor;
import com.selvatix.core.analytics.v1.processor.AnalyticsFileProcessorFactory;
import com.selvatix.core.analytics.v1.utils.FileUtils;
import com.selvatix.core.analytics.v1.utils.HttpPostManager;
import com.selvatix.core.utils.DateUtil;
import com.selvatix.tv.market.domain.ResponseResult;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class KyxAnalytics implements Analyticer {

	/**
	 * The cached pool has no fixed thread count, so start's two tasks and any queued events can
	 * run at the same time.
	 */
	private ExecutorService SERVICE = null;
	private LogParser parser = null;
	private String path;
	private Object lock;
	/**
	 * networkStartTime is a server time in milliseconds taken when the local clock read
	 * mobileStartTime; 0 in either means the offset is unknown.
	 */
	private long networkStartTime;
	private long mobileStartTime;
	/**
	 * Set only by start and used by the two-argument onEvent.
	 */
	private AnalyticsPolicy defaultPolicy;
	private String[] numbers;
	/**
	 * Replaced by every public call; file reads, writes and deletes use this field rather than the
	 * context passed along with the task.
	 */
	private Context mContext;

	private static final String PREFS_TIME = "mzw_time";
	private static final String KEY_SERVERTIME = "serverTime";
	private static final String KEY_LOCALTIME = "localTime";
	
	private AnalyticsFileProcessorFactory factory;

	private KyxAnalytics(String path, String tag, String[] numbers) {
		this.SERVICE = Executors.newCachedThreadPool();
		lock = new Object();
		parser = new JSONLogParser();
		this.path = path;
		this.numbers = numbers;
		try {
			// A failure here is only printed, so the instance is still created and file work fails
			// later inside its own catch blocks.
			factory = AnalyticsFileProcessorFactory.getInstance(tag);
			factory.initFileProcessor(numbers);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onEvent(Context context, LogBean logBean) {
		this.mContext = context;
		this.onEvent(context, logBean, defaultPolicy);
	}

	private static KyxAnalytics INSTANCE;

	/**
	 * Synchronized so two first calls cannot build two instances; arguments of later calls are
	 * ignored.
	 */
	public static synchronized KyxAnalytics getInstance(String path,
			String tag, String[] numbers) {
		if (INSTANCE == null) {
			INSTANCE = new KyxAnalytics(path, tag, numbers);
		}
		return INSTANCE;
	}

	@Override
	public void onEvent(Context context, LogBean logBean,
			AnalyticsPolicy policy) {
		this.mContext = context;
		try {
			SERVICE.execute(new ProcessThread(policy, logBean, context));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void start(final Context context, AnalyticsPolicy policy) {
		this.mContext = context;
		try {
			defaultPolicy = policy;
			// The time fetch and the flush are separate tasks, so events parsed before the fetch
			// ends are stamped with the plain local clock.
			SERVICE.execute(new GetTimeThread(context));
			// 启动流程 - 检测文件是否需要上传
			SERVICE.execute(new Runnable() {
				@Override
				public void run() {
					try {
						flushTempFile(context);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void end(final Context context) {
		this.mContext = context;
		SERVICE.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Clearing the offset makes events after end use local time until the next
					// start restores it from preferences.
					networkStartTime = 0;// 服务器开始时间
					mobileStartTime = 0;// 手机开启统计功能的时间点
					// flushTempFile takes the same lock again; Java monitors are reentrant, so
					// this nesting does not block.
					synchronized (lock) {
						flushTempFile(context);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}

	private class GetTimeThread implements Runnable {
		private Context context;

		public GetTimeThread(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			initTime(context);
			// Drops the context reference once the task is done.
			context = null;
		}

		private void initTime(Context context) {
			SharedPreferences sp = context.getSharedPreferences(PREFS_TIME,
					Context.MODE_PRIVATE);
			networkStartTime = sp.getLong(KEY_SERVERTIME, 0);
			mobileStartTime = sp.getLong(KEY_LOCALTIME, 0);
			// The saved pair is reused only when both values are non-zero; otherwise the server is
			// asked again.
			if (networkStartTime == 0 || mobileStartTime == 0) {
				// 从服务器获取时间，成功则持久化
				networkStartTime = getServerTime();
				if (networkStartTime > 0) {
					// The server value is scaled by 1000, treating it as seconds: 1,700 becomes
					// 1,700,000 ms, paired with the local clock read just after.
					networkStartTime = networkStartTime * 1000;
					mobileStartTime = System.currentTimeMillis();
					SharedPreferences.Editor editor = sp.edit();
					editor.putLong(KEY_SERVERTIME, networkStartTime);
					editor.putLong(KEY_LOCALTIME, mobileStartTime);
					editor.commit();
				}
			}
		}
	
		private long getServerTime() {
			HttpURLConnection conn = null;
			BufferedReader reader = null;
			try {
				URL url = new URL(
						"http://time.service.example/api/time.php");
				conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(10 * 1000);
				conn.setConnectTimeout(10 * 1000);
				InputStream ins = conn.getInputStream();
				reader = new BufferedReader(new InputStreamReader(ins));
				String value = reader.readLine();
				// Only the first response line is parsed; a null or non-numeric line throws, is
				// caught, and 0 is returned.
				return Long.valueOf(value);
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Throwable e2) {
						e2.printStackTrace();
					}
				}
				if (conn != null) {
					try {
						conn.disconnect();
					} catch (Throwable e2) {
						e2.printStackTrace();
					}
				}
			}
			// A 0 result leaves networkStartTime at 0, so parseContent keeps using local time.
			return 0;
		}
	}

	/**
	 * 往tempFile中写指定的number文件
	 * 
	 * @param context
	 * @param number
	 * @param json
	 */
	private void appendFile(Context context, String number, String json) {
		// With no mounted card, or no processor for the number, the record is dropped.
		if (FileUtils.isSDCardMounted()) {
			try {
				synchronized (lock) {
					AnalyticsFileProcessor fileProcessor = factory.getFileProcessor(number);
					if(fileProcessor != null) {
						fileProcessor.write(mContext, json);
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 提交文件到服务器
	 * 
	 * @param context
	 */
	private void flushTempFile(Context context) {
		synchronized (lock) {
			if (FileUtils.isSDCardMounted()) {
				// 读取所有的文件,如果没有或长度为零就不上传
				for (int i = 0; numbers != null && i < numbers.length; i++) {
					try {
						// A number without a processor throws here; the per-number catch lets the
						// remaining numbers still flush.
						AnalyticsFileProcessor fileProcessor = factory.getFileProcessor(numbers[i]);
						fileProcessor.close(mContext); // 先关闭流
						// json null and append false: the file's contents are posted, deleted on
						// success and kept for the next flush on failure.
						uploadFile(context, fileProcessor, numbers[i], null, false);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 保存新的文件
	 * 
	 * @param context
	 * @param json
	 */
	private void saveNewFile(Context context, String number, String json) {
		try {
			// Realtime records are posted directly with append true, so a failed post writes the
			// record into the number's file for a later flush.
			uploadFile(context, factory.getFileProcessor(number), number, json, true);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 上传文件
	 * 
	 * @param fileProcessor
	 * @param json
	 *            要上传的数据，为空时上传文件中的数据
	 * @param append
	 *            上传失败后是否存入文件
	 */
	private void uploadFile(Context context,
			AnalyticsFileProcessor fileProcessor, String number, String json,
			boolean append) {
		String content = json;
		// An empty json means a file upload; an empty file skips the post entirely.
		if (TextUtils.isEmpty(content)) { // 上传的是文件
			// 从文件中读取json数据
			content = fileProcessor.read(mContext);
			if (TextUtils.isEmpty(content))
				return;
		}

		Log.i("mzw_logger_send", "send:" + json);
		Map<String, String> data = new HashMap<String, String>();
		data.put("content", content);
		data.put("number", String.valueOf(number));
		// The number travels both as a query parameter and as a form field.
		HttpPostManager.getInstance().post(path + "?number=" + number, data,
				new PostListener(fileProcessor, json, append, number));
	}

	/**
	 * 半异步处理的线程
	 * 
	 * 
	 */
	private class ProcessThread implements Runnable {

		private AnalyticsPolicy policy;
		private LogBean logBean;
		private Context context;

		public ProcessThread(AnalyticsPolicy policy, LogBean logBean,
				Context context) {
			this.policy = policy;
			this.logBean = logBean;
			this.context = context;
		}

		/**
		 * 编码内容
		 * 
		 * @return
		 */
		private String parseContent() {
			String json = null;
			try {
				long time = System.currentTimeMillis();
				// Corrected time is server start plus local elapsed: server 5,000,000, local start
				// 2,000,000, now 2,003,000 gives 5,003,000.
				if (networkStartTime > 0 && mobileStartTime > 0) {
					long period = System.currentTimeMillis() - mobileStartTime;
					time = period + networkStartTime;
				}

				logBean.setTime(time);
				logBean.setTimeStr(DateUtil.format(new Date(time)));
				// Any failure returns null, which run treats as nothing to send.
				json = parser.parse(logBean);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return json;
		}

		@Override
		public void run() {
			try {
				String json = parseContent();
				if (!TextUtils.isEmpty(json)) {
					// Policies other than these two send nothing.
					switch (policy) {
					case REALTIME: { // 实时统计
						Log.i("kyx_analytic_realtime", "policy:realtime,json:"
								+ json);
						saveNewFile(context, logBean.getNumber(), json);
						break;
					}
					case BATCH_LAUNCH_STOP: {// 按启动前-》退出后统计处理
						Log.i("kyx_analytic", "policy:batch,json:" + json);
						appendFile(context, logBean.getNumber(), json);
						break;
					}
					default:
						break;
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 上传结果监听
	 */

	private class PostListener implements HttpPostManager.PostListener {

		private AnalyticsFileProcessor fileProcessor;
		private String json;
		private boolean append;
		private String number;

		public PostListener(AnalyticsFileProcessor fileProcessor, String json,
				boolean append, String number) {
			this.fileProcessor = fileProcessor;
			this.json = json;
			this.append = append;
			this.number = number;
		}

		@Override
		public void onPrepare() {
			Log.i("mzw_logger_send", "onPrepare:");
		}

		@Override
		public void onError(int resultCode, Throwable e, Object attachement) {
			Log.i("mzw_logger_send", "onError:" + resultCode + ",number:"
					+ number);
			try {
				if (!append) {
					// File uploads have append false, so the file is left as it was and retried on
					// the next flush.
					return;
				}
				fileProcessor.write(mContext, json);
			} catch (Throwable e2) {
				e2.printStackTrace();
			}
		}

		@Override
		public void onComplete(ResponseResult resultJson) {
			boolean flag = false;
			try {
				int code = resultJson.getCode();

				Log.i("mzw_logger_send", "server return code : " + code);
				// Only code 1 counts as success; a sent flush deletes the number's file (a realtime
				// post leaves it, as it holds records still to be flushed). Any other code, or
				// an exception such as a null result, counts as failure.
				if (code == 1) {
					Log.i("mzw_logger_send", "server onSuccess:" + number);
					if (fileProcessor != null && !append) {
						synchronized (lock) {
							// Deletion holds the lock, as appends and flushes do.
							fileProcessor.delete(mContext);
						}
					}// 直接删除该文件
				} else {// 若服务器上报失败
					flag = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				flag = true;// 遇到异常，算上报失败，在后面写出该文件
			}
			// Writing back applies only to realtime posts; a failed flush keeps its file
			// untouched.
			if (flag && append) {
				Log.i("mzw_logger_send", "onError complete:" + number);
				fileProcessor.write(mContext, json);
			}
		}
	}
}
