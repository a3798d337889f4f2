/*
 * Runs an Android service that takes analytics commands from start intents and passes them to one
 * shared engine. onCreate sets the default policy to batch-on-launch-and-stop and gets the engine
 * singleton with the collection URL, the package name and the values of AnalyticsType's public
 * fields named ROOT-something. onStartCommand reads an operation code and calls start, end or
 * onEvent; for an event, a policy carried in the intent takes precedence over the default.
 */
package com.selvatix.core.analytics.v1;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.selvatix.core.analytics.v1.analyticer.Analyticer;
import com.selvatix.core.analytics.v1.analyticer.impl.KyxAnalytics;
import com.selvatix.core.analytics.v1.domain.AnalyticsPolicy;
import com.selvatix.core.analytics.v1.domain.LogBean;
import com.selvatix.core.analytics.v1.statistics.AnalyticsType;
import com.selvatix.core.analytics.v1.statistics.LogServiceConstants;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 日志收集器
 * 
 * 
 */
public class LogService extends Service {
	private Analyticer engine;
	private AnalyticsPolicy policy;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// 设置统计策略：启动和退出上报
			this.policy = AnalyticsPolicy.BATCH_LAUNCH_STOP;

			// The engine is built on the first call only, so if the service is created again the
			// same engine comes back with its first path, tag and numbers.
			this.engine = KyxAnalytics.getInstance("http://api.stats.example/countapi/mo_count.php",
					this.getPackageName(), getNumbers());

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private String[] getNumbers() {
		String[] numbers = null;
		try {
			Field[] fields = AnalyticsType.class.getFields();
			List<String> data = new ArrayList<String>();
			for (int i = 0; fields != null && i < fields.length; i++) {
				if (fields[i].getName().startsWith("ROOT")) {
					// get(null) reads a static field; if any ROOT field fails to read or cast, the
					// catch below replaces everything gathered with an empty array.
					String number = (String) fields[i].get(null);
					data.add(number);
				}
			}
			numbers = data.toArray(new String[] {});

		} catch (Throwable e) {
			e.printStackTrace();
			numbers = new String[] {};
		}
		return numbers;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("LogService", "onStartCommand = " + flags);
		try {

			// A missing extra reads as 0, and a code matching none of the three constants leaves
			// the engine untouched.
			int operation = intent.getIntExtra(LogServiceConstants.EXTRA_OPERATION, 0);
			if (operation == LogServiceConstants.EXTRA_OPERATION_START) { // 启动
				this.engine.start(this, this.policy);

			} else if (operation == LogServiceConstants.EXTRA_OPERATION_END) { // 结束
				this.engine.end(this);

			} else if (operation == LogServiceConstants.EXTRA_OPERATION_SEND) { // 事件
				LogBean bean = (LogBean) intent.getSerializableExtra(LogServiceConstants.EXTRA_LOGBEAN);

				AnalyticsPolicy localPolicy = null;
				try {
					// The policy extra is optional: if it is absent or unreadable it stays null,
					// and the event falls back to the policy given to the last start.
					localPolicy = (AnalyticsPolicy) intent
							.getSerializableExtra(LogServiceConstants.EXTRA_POLICY);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				if (localPolicy != null) {
					this.engine.onEvent(this, bean, localPolicy);
				} else {
					this.engine.onEvent(this, bean);

				}
				Log.i("mzw_send_ana", "log event " + this.engine);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
