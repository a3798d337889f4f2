package com.selvatix.mobile.market.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.selvatix.stubserver.MarketStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J14 'check app update': the settings screen's check, answered by the update service's data. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

	private MarketStubServer server;
	private Application app;

	@Before
	public void setUp() {
		server = MarketStubServer.start(0);
		server.useAsProxy();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void reportsUpdateThenNoUpdateFromServerVersion() throws Exception {
		// The server lists version code 2 of this app; the installed one is 1.
		assertEquals(0, checkUpdate());

		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.versionCode = 2;
		assertEquals(1, checkUpdate());
	}

	@Test
	public void unreachableServiceReportsTimeout() throws Exception {
		server.setFailing(true);
		assertEquals(3, checkUpdate());
	}

	/** Runs the check as SettingActivity does and returns the status given to its listener. */
	private int checkUpdate() throws Exception {
		final int[] status = {-1};
		UmengStatistics.checkUpdate(app, (updateStatus, response) -> status[0] = updateStatus);
		long deadline = System.currentTimeMillis() + 15000;
		while (status[0] == -1) {
			if (System.currentTimeMillis() > deadline) {
				fail("no update status reported");
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return status[0];
	}
}
