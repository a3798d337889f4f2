/*
 * Checks MobileUtils' storage helpers while ShadowEnvironment switches the external storage state
 * within one test. With storage removed, the app's data dir is the root. With storage mounted, the
 * root is the external storage directory, with total and free sizes above 0. A path under it that
 * does not exist reports 0 for both sizes.
 */
package com.selvatix.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** Storage paths and sizes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MobileUtilsTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/** Without a mounted card the app data dir is the storage root; a missing path has no size. */
	@Test
	public void storageRootFallsBackToAppDataAndMissingPathHasNoSize() {
		// The state is changed before each call, because each call reads the current storage
		// state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(app.getApplicationInfo().dataDir, MobileUtils.getExternalMemoryPath(app));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		assertEquals(root, MobileUtils.getExternalMemoryPath(app));
		assertTrue(MobileUtils.getTotalMemorySize(root) > 0);
		assertTrue(MobileUtils.getAvailableMemorySize(root) > 0);

		assertEquals(0, MobileUtils.getTotalMemorySize(root + "/no/such/dir"));
		assertEquals(0, MobileUtils.getAvailableMemorySize(root + "/no/such/dir"));
	}
}
