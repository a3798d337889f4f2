package com.selvatix.mobile.market.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.selvatix.testsupport.StubServerTestBase;
import com.selvatix.testsupport.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J14 'check app update': the settings screen's check, answered by the update service's data. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends StubServerTestBase {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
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
		Wait.until(() -> status[0] != -1);
		return status[0];
	}
}
