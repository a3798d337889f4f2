/*
 * Tests installs end to end on Robolectric. setUp rebuilds the app's singletons and a KyxService,
 * and records InstallManagerImpl callbacks into events and errors. Two tests start stub downloads
 * and let run() pump until the installer's ACTION_VIEW appears, then compare files against the
 * served bytes or the gpk's entries. Two others hand a prepared file straight to install() and
 * expect exactly one error code and no installer start. installed() registers a PackageInfo with
 * the package manager shadow, as the installer would after success.
 */
package com.selvatix.core.install;

import static com.selvatix.testsupport.Singletons.drop;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import com.selvatix.core.manager.DownloadManagerImpl;
import com.selvatix.core.manager.InstallManagerImpl;
import com.selvatix.core.manager.ManagerBean;
import com.selvatix.core.manager.domain.DownloadStatus;
import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.manager.listener.InstallListenerAdapter;
import com.selvatix.core.security.SecurityUtils;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.mobile.market.service.KyxService;
import com.selvatix.mobile.market.utils.GameApkConbineManage;
import com.selvatix.mobile.market.utils.setting.SettingSharedPreferences;
import com.selvatix.testsupport.StubServerTestBase;
import com.selvatix.testsupport.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Installs of .apk and .gpk files as KyxMobileApplication joins them: a finished download with
 * "direct_install" on goes to InstallManagerImpl, whose "<package>_install" service start is
 * delivered here by hand. The system installer is the host: the test takes its ACTION_VIEW intent
 * and, where the job goes on, plays its part (package added, PACKAGE_ADDED broadcast).
 */
@RunWith(RobolectricTestRunner.class)
public class InstallManagerImplTest extends StubServerTestBase {

	private Application app;
	private KyxService service;
	private final List<String> events = new ArrayList<String>();
	/**
	 * Codes are appended in callback order, so comparing with a one-element list also proves that
	 * no second error arrived.
	 */
	private final List<Integer> errors = new ArrayList<Integer>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Singletons of an earlier test keep its context: start them again as a new process would.
		drop(DownloadManagerImpl.class, "executor");
		drop(InstallManagerImpl.class, "executor");
		drop(GameApkConbineManage.class, "threadPools");
		app.onCreate();
		// This single KyxService receives the app's service starts whenever run() pumps.
		service = Robolectric.buildService(KyxService.class).create().get();
		// The listener is registered before any install starts, so no onSuccess or onError call is
		// missed.
		InstallManagerImpl.getInstance(app).registerListener(new InstallListenerAdapter() {
			@Override
			public void onSuccess(ManagerBean bean, Boolean silent) {
				events.add("success");
			}

			@Override
			public void onError(Integer code, Throwable throwable, ManagerBean bean) {
				errors.add(code);
			}
		});
	}

	@Test
	public void downloadedApkIsHandedToInstallerAndLeavesHistoryOncePackageAdded() throws Exception {
		// direct_install sends a finished download straight to the installer. installed_delete
		// removes the saved apk once the package is added, which the last wait checks.
		SettingSharedPreferences.getInstance().setBoolean("direct_install", true);
		SettingSharedPreferences.getInstance().setBoolean("installed_delete", true);
		GameItem item = start(0);

		Intent view = runUntilInstaller();
		File apk = new File(item.getSavePath());
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.android.package-archive", view.getType());
		// The installer receives a file URI of the saved apk itself. The file's bytes must equal
		// what the stub server serves for the first file's URL.
		assertEquals(Uri.fromFile(apk), view.getData());
		assertArrayEquals(served(item.getFiles().get(0).getUrl()), Files.readAllBytes(apk.toPath()));
		// success is awaited before the package is added, so it reports the installer's launch,
		// not the completed install.
		run(() -> events.contains("success"));

		installed(item.getPackagename(), null, apk);
		// This is the broadcast the system sends after an install. With installed_delete on, the
		// app must drop the history entry and delete the apk.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + item.getPackagename())));
		run(() -> DownloadManagerImpl.getInstance(app).getHistoryItem(item.getPackagename()) == null);
		run(() -> !apk.exists());
	}

	@Test
	public void downloadedGpkUnpacksDataUnderObbThenHandsOverItsApk() throws Exception {
		SettingSharedPreferences.getInstance().setBoolean("direct_install", true);
		GameItem item = start(2);
		String pkg = item.getPackagename();

		// For a gpk, the installer gets application.temp, extracted from the archive's
		// application.apk entry. The obb entry is copied to Android/obb/<package>/ on external
		// storage.
		Intent view = runUntilInstaller();
		run(() -> events.contains("success"));
		byte[] gpk = Files.readAllBytes(Paths.get(item.getSavePath()));
		File apk = new File(view.getData().getPath());
		assertEquals("application.temp", apk.getName());
		// entry() reads the named member out of the downloaded gpk bytes, so both comparisons are
		// against the archive itself.
		assertArrayEquals(entry(gpk, "application.apk"), Files.readAllBytes(apk.toPath()));
		File obb = new File(MobileUtils.getExternalMemoryPath(app) + "/Android/obb/" + pkg + "/main.4." + pkg + ".obb");
		assertArrayEquals(entry(gpk, pkg + "/main.4." + pkg + ".obb"), Files.readAllBytes(obb.toPath()));
		// The gpk's manifest entry must not be left next to the extracted apk.
		assertFalse(new File(apk.getParentFile(), "mainifest.dat").exists());
	}

	@Test
	public void corruptManifestReportsItsErrorCode() throws Exception {
		// The gpk is written straight into the downloads folder and handed to install(), so no
		// download takes part.
		File gpk = new File(MobileUtils.getExternalMemoryPath(app), "selvatix/downloads/com.example.broken/broken.gpk");
		gpk.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(gpk.toPath()))) {
			zip.putNextEntry(new ZipEntry("mainifest.dat"));
			// The manifest entry holds a short ASCII string that the install cannot read as the
			// package manifest, which must give code 1018.
			zip.write("bm90IGpzb24=".getBytes(StandardCharsets.US_ASCII));
			zip.putNextEntry(new ZipEntry("application.apk"));
			// The apk entry is 16 zero bytes, and the manifest is read first. The test expects the
			// error and no installer start.
			zip.write(new byte[16]);
		}
		install(item("com.example.broken", gpk.getPath(), null));

		run(() -> !errors.isEmpty());
		assertEquals(List.of(1018), errors);
		assertEquals("读取数据包信息失败，文件可能已损坏", InstallTools.getDetailErrorString(app, 1018));
		// No ACTION_VIEW was started, so the failure stopped before the installer.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void signatureOtherThanInstalledOneIsRefused() throws Exception {
		File apk = new File(MobileUtils.getExternalMemoryPath(app), "selvatix/downloads/com.example.racer/racer.apk");
		apk.getParentFile().mkdirs();
		// The apk holds the bytes the stub server serves for that URL, written directly rather
		// than downloaded.
		Files.write(apk.toPath(), served("http://cdn.gamestore.example/game/com.example.racer_3.apk"));
		// The installed package gets a Signature built from a fixed string, while the item carries
		// the MD5 of another string. The two are not expected to match, so code 1014 follows.
		Signature installedSign = new Signature("30820100");
		installed("com.example.racer", installedSign, apk);
		install(item("com.example.racer", apk.getPath(), SecurityUtils.getMd5("other", "UTF-8")));

		run(() -> !errors.isEmpty());
		assertEquals(List.of(1014), errors);
		assertEquals("安装失败：与已安装版本的签名不一致，请先卸载旧版本", InstallTools.getDetailErrorString(app, 1014));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	// ------------------------------------------------------------------ helpers

	private static GameItem item(String pkg, String savePath, String signature) {
		GameItem item = new GameItem();
		// The appid comes from the package name's hashCode, so the same package always gets the
		// same id.
		item.setAppid((long) pkg.hashCode());
		item.setPackagename(pkg);
		item.setSavePath(savePath);
		item.setSignature(signature);
		return item;
	}

	/** As the manage screens install a finished download. */
	private void install(GameItem item) {
		// The bean has status DOWNLOADED, as for a finished download.
		InstallManagerImpl.getInstance(app).install(new ManagerBean(-2, DownloadStatus.DOWNLOADED, item));
	}

	/** The installer's part: the package is now on the device. */
	private void installed(String pkg, Signature sign, File apk) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.signatures = sign == null ? null : new Signature[] { sign };
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// sourceDir points at the given file, so code that looks up the installed package's apk
		// finds it on disk.
		info.applicationInfo.sourceDir = apk.getPath();
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private Intent runUntilInstaller() throws Exception {
		Intent[] found = new Intent[1];
		// getNextStartedActivity consumes the entry it returns, so a later call sees only
		// activities started after it.
		run(() -> (found[0] = shadowOf(app).getNextStartedActivity()) != null);
		return found[0];
	}

	/** Runs the main looper and delivers the app's service starts until cond holds (20 s at most). */
	private void run(BooleanSupplier cond) {
		// The predicate i -> true lets every recorded service start through to the KyxService
		// instance.
		Wait.until(cond, service, i -> true);
	}

	private static byte[] entry(byte[] zip, String name) throws Exception {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// Entries are scanned in archive order, and the first with an exactly equal name is
			// returned. readAllBytes stops at the end of that entry's data.
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				if (e.getName().equals(name)) {
					return in.readAllBytes();
				}
			}
		}
		// A missing entry fails the test, rather than returning empty bytes that could match an
		// empty file.
		throw new AssertionError("no entry " + name);
	}
}
