package com.selvatix.mobile.market.utils;

import static com.selvatix.testsupport.Singletons.reset;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.google.gson.Gson;
import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.mobile.market.dir.DirManager;
import com.selvatix.testsupport.StubServerTestBase;
import com.selvatix.tv.market.domain.FilePath;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Update by patch (J12): a downloaded bsdiff patch (file type 4) is applied to the installed apk
 * and the item then points at the new apk, which the callback installs. The old apk, the patch and
 * the new apk come from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class GameApkConbineManageTest extends StubServerTestBase {

	private static final String PKG = "com.example.blackjack";

	private Application app;
	private File dir;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The singleton keeps the context of an earlier test: make it again as the app's start does.
		reset(GameApkConbineManage.class, "INSTANCE");
		dir = new File(MobileUtils.getExternalMemoryPath(app), "selvatix/downloads/" + PKG);
		dir.mkdirs();
	}

	@Test
	public void patchOnInstalledApkYieldsTheNewApk() throws Exception {
		installed(fetch(PKG + "_1.apk"));
		GameItem item = item(fetch(PKG + "_1_2.patch"));

		combine(item);
		assertEquals(updateDir() + "/" + PKG + "1.2.0.apk", item.getSavePath());
		assertArrayEquals(served(GAME + PKG + "_2.apk"), Files.readAllBytes(new File(item.getSavePath()).toPath()));
	}

	@Test
	public void gpkOfTypeFourIsNotTakenForAPatch() throws Exception {
		installed(fetch(PKG + "_1.apk"));
		File gpk = fetch("com.example.shooter_4.gpk");
		GameItem item = item(gpk);

		combine(item);
		assertEquals(gpk.getPath(), item.getSavePath());
		assertEquals(0, new File(updateDir()).list().length);
	}

	private static String updateDir() {
		return DirManager.getInstance().getPath("/update");
	}

	/** A finished download of file, as the download manager leaves it (type 4, savePath). */
	private GameItem item(File file) {
		String json = "{\"fileType\":4,\"fileName\":\"" + file.getName() + "\",\"packageName\":\"" + PKG + "\"}";
		FilePath path = new Gson().fromJson(json, FilePath.class);
		path.setPath(file.getParent() + "/");
		GameItem item = new GameItem();
		item.setPackagename(PKG);
		item.setVersion("1.2.0");
		item.setSavePath(file.getPath());
		item.setFiles(new ArrayList<FilePath>(List.of(path)));
		return item;
	}

	private void combine(GameItem item) throws Exception {
		CountDownLatch called = new CountDownLatch(1);
		GameApkConbineManage.getInstance(app).apkCombine(app, item, called::countDown, true);
		assertTrue(called.await(10, TimeUnit.SECONDS));
	}

	/** The old version is on the device, its apk at sourceDir. */
	private void installed(File apk) {
		PackageInfo info = new PackageInfo();
		info.packageName = PKG;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PKG;
		info.applicationInfo.sourceDir = apk.getPath();
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private File fetch(String name) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), served(GAME + name));
		return f;
	}
}
