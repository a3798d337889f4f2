/*
 * Sends analytics events from bean to stub server. Each test builds a log bean and calls
 * StatisticsUtils.sendLog or startSendLog, then delivers the recorded service starts to a
 * LogService that is created once per test. It then searches the server's received uploads for the
 * record. The tests cover device fields, queuing while the server refuses uploads and flushing
 * later, the server time offset, and the uninstall event raised by the application's package
 * receiver. deliverToLogService must follow every send, because Robolectric does not start
 * services itself.
 */
package com.selvatix.core.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvatix.core.analytics.v1.LogService;
import com.selvatix.core.analytics.v1.domain.AnalyticsPolicy;
import com.selvatix.core.analytics.v1.statistics.AnalyticsType;
import com.selvatix.core.analytics.v1.statistics.StatisticsUtils;
import com.selvatix.core.analytics.v1.statistics.bean.IndexLogBean;
import com.selvatix.core.analytics.v1.statistics.bean.SettingsLogBean;
import com.selvatix.core.utils.DateUtil;
import com.selvatix.core.utils.IOUtils;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.mobile.market.KyxMobileApplication;
import com.selvatix.testsupport.StubServerTestBase;
import com.selvatix.testsupport.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/** Events sent with StatisticsUtils.sendLog, as the screens send them, reach the stats server. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsUploadTest extends StubServerTestBase {

	private Application app;
	private ServiceController<LogService> service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// create() runs onCreate once. Each delivered intent then goes through onStartCommand on
		// this same instance.
		service = Robolectric.buildService(LogService.class).create();
	}

	@Test
	public void eventArrivesWithNumberEventIdAndDeviceFields() throws Exception {
		IndexLogBean bean = new IndexLogBean(AnalyticsType.ROOT_INDEX_MODULE);
		bean.setEventid(1103);
		// Even with REALTIME, nothing is uploaded until deliverToLogService hands the recorded
		// start to the service.
		StatisticsUtils.sendLog(app, bean, AnalyticsPolicy.REALTIME);
		deliverToLogService();

		JsonObject record = awaitRecord("\"eventid\":1103");
		// The record's number field must match the number query parameter of the POST asserted
		// below.
		assertEquals("70004", record.get("number").getAsString());
		assertEquals(Build.MODEL, record.get("model").getAsString());
		assertEquals(Build.BRAND, record.get("brand").getAsString());
		assertEquals(Build.VERSION.SDK_INT, record.get("systemversion").getAsInt());
		assertEquals(1, record.get("softwareversion").getAsInt());
		// Width is only checked to be positive, because its value depends on the Robolectric
		// display configuration.
		assertTrue(record.get("width").getAsInt() > 0);
		assertTrue(server.requests().contains("POST /countapi/mo_count.php?number=70004"));
	}

	@Test
	public void refusedEventIsQueuedAndSentByTheNextFlush() throws Exception {
		// While failing, the stub server refuses uploads, so both events must end up in the
		// on-disk cache rather than in server.received().
		server.setFailing(true);
		// Two refusals in a row: the uploads after them still get a connection.
		for (String path : new String[] {"/queued/one", "/queued/path"}) {
			SettingsLogBean bean = new SettingsLogBean(AnalyticsType.ROOT_SETTINGS_MODULE);
			bean.setEventid(1905);
			bean.setPath(path);
			StatisticsUtils.sendLog(app, bean, AnalyticsPolicy.REALTIME);
		}
		deliverToLogService();

		// The kept files live under external storage in selvatix/logs/<package>. Both queued paths
		// must appear in 70011_cache.
		final File dir = new File(MobileUtils.getExternalMemoryFile(app),
				"selvatix/logs/" + app.getPackageName());
		Wait.until(() -> new File(dir, "70011_cache").exists()
				&& IOUtils.readFile(dir + "/70011_cache").contains("/queued/one")
				&& IOUtils.readFile(dir + "/70011_cache").contains("/queued/path"));
		// Refused uploads are not counted as received, so the list stays empty.
		assertTrue(server.received().isEmpty());

		// The main screen's start flushes the kept files.
		server.setFailing(false);
		// startSendLog also only records a LogService start, hence the second delivery.
		StatisticsUtils.startSendLog(app);
		deliverToLogService();

		assertEquals(1905, awaitRecord("/queued/path").get("eventid").getAsInt());
		// After a successful flush, the file 70011 and its 70011_cache copy are both deleted. The
		// test waits for the first and then asserts the second.
		Wait.until(() -> !new File(dir, "70011").exists());
		assertFalse(new File(dir, "70011_cache").exists());
	}

	@Test
	public void serverTimeOffsetIsAppliedToEventTime() throws Exception {
		// One day is 86,400,000 ms. The stub server takes the offset in seconds, so it gets
		// 86,400.
		long offset = 24L * 3600 * 1000;
		server.setTimeOffset(offset / 1000);
		// The flush is started first, and the test waits for serverTime in the mzw_time
		// preferences, so that the event sent next is stamped with the offset.
		StatisticsUtils.startSendLog(app);
		deliverToLogService();
		final SharedPreferences sp = app.getSharedPreferences("mzw_time", 0);
		Wait.until(() -> sp.getLong("serverTime", 0) != 0);

		long before = System.currentTimeMillis();
		IndexLogBean bean = new IndexLogBean(AnalyticsType.ROOT_SEARCH_MODULE);
		bean.setEventid(1501);
		StatisticsUtils.sendLog(app, bean, AnalyticsPolicy.REALTIME);
		deliverToLogService();

		JsonObject record = awaitRecord("\"eventid\":1501");
		long time = record.get("time").getAsLong();
		// The server's reply is whole seconds, so the offset may come out up to 1 s short.
		assertTrue(time >= before + offset - 1000 && time <= System.currentTimeMillis() + offset);
		// timeStr must be DateUtil.format of the same adjusted time, so both fields carry the
		// offset.
		assertEquals(DateUtil.format(new Date(time)), record.get("timeStr").getAsString());
	}

	@Test
	public void uninstalledGameIsReportedWithItsPackage() throws Exception {
		// The application listens for package broadcasts once the download database is loaded.
		Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.chess"));
		// Waits for a receiver whose class name starts with KyxMobileApplication's name, which
		// includes its nested or anonymous classes. Sending earlier would reach no application
		// listener.
		Wait.until(() -> shadowOf(app).getReceiversForIntent(removed).stream()
				.anyMatch(r -> r.getClass().getName().startsWith(KyxMobileApplication.class.getName())));
		app.sendBroadcast(removed);
		// Idling the main looper dispatches the broadcast to that receiver, which records the
		// LogService start delivered next.
		shadowOf(Looper.getMainLooper()).idle();
		deliverToLogService();

		// The uninstall record is found by event id 1801. Its packagename must be the one from the
		// package: URI.
		assertEquals("com.example.chess", awaitRecord("\"eventid\":1801").get("packagename").getAsString());
	}

	/** On a device the system starts LogService for these intents; Robolectric only records them. */
	private void deliverToLogService() {
		Intent intent;
		// getNextStartedService consumes the recorded starts one at a time, so each intent is
		// delivered at most once. Starts for other services are discarded.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() != null
					&& LogService.class.getName().equals(intent.getComponent().getClassName())) {
				// Every delivery passes flags 0 and start id 1.
				service.withIntent(intent).startCommand(0, 1);
			}
		}
	}

	private JsonObject awaitRecord(String needle) {
		// Iteration runs over ArrayList snapshots of received(), so uploads added later do not
		// change the list being read.
		Wait.until(() -> new ArrayList<String>(server.received()).stream().anyMatch(c -> c.contains(needle)));
		for (String content : new ArrayList<String>(server.received())) {
			// An upload is records joined as "{...},{...},"
			for (JsonElement e : JsonParser.parseString(
					"[" + content.substring(0, content.lastIndexOf(',')) + "]").getAsJsonArray()) {
				if (e.toString().contains(needle)) {
					return e.getAsJsonObject();
				}
			}
		}
		// Reached only when the wait saw the needle in an upload but no single record contained
		// it, for instance a needle spanning two records.
		throw new AssertionError("no record containing " + needle);
	}
}
