package com.selvatix.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.selvatix.core.manager.domain.GameItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** Installed-app checks and the intents handed to the system; storage paths and sizes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MobileUtilsTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void installedAppIsStartedThroughItsLaunchIntent() throws Exception {
		assertFalse(MobileUtils.isInstalled(app, "com.example.tank"));
		assertEquals(-1, MobileUtils.getPackageVersionCode(app, "com.example.tank"));

		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.tank";
		info.versionCode = 7;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName("com.example.tank", "com.example.tank.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);

		assertTrue(MobileUtils.isInstalled(app, "com.example.tank"));
		assertEquals(7, MobileUtils.getPackageVersionCode(app, "com.example.tank"));
		MobileUtils.startApp(app, "com.example.tank");
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(main, started.getComponent());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void installAndUninstallGoToTheSystem() {
		GameItem item = new GameItem();
		item.setSavePath("/sdcard/selvatix/downloads/com.example.tank/tank.temp");
		MobileUtils.install(item, app);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(new File(item.getSavePath())), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());

		MobileUtils.uninstall(app, "com.example.tank");
		Intent uninstall = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals(Uri.parse("package:com.example.tank"), uninstall.getData());
	}

	/** Without a mounted card the app data dir is the storage root; a missing path has no size. */
	@Test
	public void storageRootFallsBackToAppDataAndMissingPathHasNoSize() {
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
