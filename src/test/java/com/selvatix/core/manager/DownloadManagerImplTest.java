/*
 * Drives DownloadManagerImpl end to end against the server that StubServerTestBase runs. Each test
 * gets its manager from newManager, which reruns the Application's onCreate, creates the download
 * service and registers a listener that appends status ids to statuses and error pairs to errors.
 * Tests start downloads, then call runUntil, which pumps the main looper and hands each
 * "<package>_start" intent to the service until a condition holds, so downloads move forward only
 * inside those waits. After server.hold, tests wait for HALF bytes on disk to catch a task
 * mid-transfer, and server.release lets it finish.
 */
package com.selvatix.core.manager;

import static com.selvatix.testsupport.Singletons.drop;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selvatix.core.manager.databases.impl.DatabaseProviderImpl;
import com.selvatix.core.manager.domain.DownloadStatus;
import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.manager.listener.DownloadListenerAdapter;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.handler.EnvCheckUtils;
import com.selvatix.mobile.market.handler.NetworkManager;
import com.selvatix.mobile.market.service.KyxService;
import com.selvatix.mobile.market.utils.KyxUtils;
import com.selvatix.mobile.market.utils.setting.SettingSharedPreferences;
import com.selvatix.testsupport.StubServerTestBase;
import com.selvatix.testsupport.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Downloads, network changes and the download service through DownloadManagerImpl as
 * KyxMobileApplication sets it up, against the stand-in server reached through the proxy setting.
 * The service the manager starts with "<package>_start" is run here by hand (Robolectric only
 * records started services).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerImplTest extends StubServerTestBase {

	/**
	 * Byte count at which a held transfer is caught partway: 128 * 1024 = 131072. A resumed
	 * request must name that offset in its Range header, as in "bytes=131072-".
	 */
	private static final int HALF = 128 * 1024;

	private Application app;
	/**
	 * Replaced by newManager and by the core demo test, so lambdas read the current manager rather
	 * than one captured earlier.
	 */
	private DownloadManagerImpl dm;
	/**
	 * The service that runUntil feeds with start intents; it is built by hand because Robolectric
	 * only records started services.
	 */
	private android.app.Service service;
	/**
	 * Status ids from every onChangeStatus in arrival order; newManager does not clear it, so in
	 * the restart test it also holds ids reported before the restart.
	 */
	private final List<Integer> statuses = new ArrayList<Integer>();
	/**
	 * One {errorCode, status} pair per onError; tests read errors.get(0) as the first failure, so
	 * [-3002, 500] is code -3002 with status 500.
	 */
	private final List<int[]> errors = new ArrayList<int[]>();

	@Before
	public void setUp() throws Exception {
		// app must be set before newManager, which calls app.onCreate() on it.
		app = RuntimeEnvironment.getApplication();
		newManager();
	}

	@After
	@Override
	public void stopServer() throws Exception {
		// The base teardown runs first, then the singleton is cleared so a later getInstance
		// builds a new manager.
		super.stopServer();
		drop(DownloadManagerImpl.class, null);
	}

	@Test
	public void downloadCompletesWithServedBytesAndStatus() throws Exception {
		// Checks a full download: the file matches the served bytes under a ".apk.temp" name, the
		// item moves to history, the download list is empty, all four status ids were reported and
		// the stored row's type is -2.
		GameItem item = start(0);
		runUntil(() -> dm.getStatus(item) == DownloadStatus.DOWNLOADED);

		assertArrayEquals(served(item), Files.readAllBytes(file(item).toPath()));
		assertTrue(file(item).getName().endsWith(".apk.temp"));
		assertTrue(dm.isHistoryItem(item));
		assertEquals(0, dm.getDownloadCount());
		// containsAll checks only that each id appeared, not their order or how often.
		assertTrue(statuses.containsAll(List.of(-272, -257, -258, -265)));
		assertEquals(-2, stored(item).getType());
	}

	@Test
	public void pauseThenResumeContinuesWithRangeFromPartialFile() throws Exception {
		server.hold();
		GameItem item = start(1);
		// Waiting for STARTED as well as the bytes means stop is called on a task the manager
		// reports as running.
		runUntil(() -> file(item).length() == HALF && dm.getStatus(item) == DownloadStatus.STARTED);

		dm.stop(item);
		// The running count reaching 0 is awaited before release, so the length check after
		// release sees only the bytes written before the stop.
		runUntil(() -> dm.getStatus(item) == DownloadStatus.STOPED && statuses.contains(-260)
				&& dm.getRunningCount() == 0);
		server.release();
		assertEquals(HALF, file(item).length());

		dm.start(item);
		runUntil(() -> dm.getStatus(item) == DownloadStatus.DOWNLOADED);
		// ranges() lists the Range headers received in order; only the last one belongs to the
		// resumed request.
		List<String> ranges = server.ranges();
		assertEquals("bytes=" + HALF + "-", ranges.get(ranges.size() - 1));
		assertArrayEquals(served(item), Files.readAllBytes(file(item).toPath()));
	}

	@Test
	public void cancelWithDeleteRemovesRowAndFiles() throws Exception {
		server.hold();
		GameItem item = start(2);
		runUntil(() -> file(item).length() == HALF);
		File partial = file(item);

		dm.cancel(item, true);
		// The test polls for the file to be gone as well as for the status, so it does not depend
		// on which of the two happens first.
		runUntil(() -> statuses.contains(-262) && !partial.exists());
		assertFalse(dm.isExists(item));
		assertNull(stored(item));
	}

	@Test
	public void cancelWithoutDeleteKeepsThePausedFiles() throws Exception {
		server.hold();
		GameItem item = start(14);
		runUntil(() -> file(item).length() == HALF);
		dm.stop(item);
		runUntil(() -> dm.getStatus(item) == DownloadStatus.STOPED && dm.getRunningCount() == 0);

		dm.cancel(item, false);
		runUntil(() -> statuses.contains(-262));
		assertFalse(dm.isExists(item));
		assertNull(stored(item));
		assertEquals(HALF, file(item).length());
	}

	@Test
	public void lostFileIsDownloadedAgainTenTimesInARow() throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
		server.hold();
		GameItem item = start(13);
		for (int i = 0; i < 10; i++) {
			// Also returns on an error, so the assertion below reports it instead of the wait
			// running out of time.
			runUntil(() -> file(item).length() == HALF || !errors.isEmpty());
			assertTrue(errors.isEmpty());
			dm.stop(item);
			runUntil(() -> dm.getStatus(item) == DownloadStatus.STOPED && dm.getRunningCount() == 0);
			// delete must return true, which proves the partial file existed before the prompt is
			// raised.
			assertTrue(file(item).delete());
			// a row's button checks the file and asks; the confirm cancels and downloads again
			EnvCheckUtils.networkAndFileEnv(screen, item);
			ShadowDialog.getLatestDialog().findViewById(R.id.kyx_dialog_rightbtn).performClick();
		}
		server.release();
		runUntil(() -> dm.getStatus(item) == DownloadStatus.DOWNLOADED || !errors.isEmpty());
		assertTrue(errors.isEmpty());
		assertArrayEquals(served(item), Files.readAllBytes(file(item).toPath()));

		// An obb item without a file list counts as lost, for the manager and for the row's check.
		GameItem obb = game(13);
		obb.setFileType("obb");
		dm.start(obb);
		runUntil(() -> !errors.isEmpty());
		// The first recorded error for the obb item must be -8001.
		assertEquals(-8001, errors.get(0)[0]);
		// Comparing the count of shown dialogs before and after proves that networkAndFileEnv
		// opened exactly one dialog for the obb item.
		int dialogs = ShadowDialog.getShownDialogs().size();
		EnvCheckUtils.networkAndFileEnv(screen, obb);
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void tasksAreRestoredAndStartsWaitForTheLoadAfterRestart() throws Exception {
		GameItem done = start(3);
		runUntil(() -> dm.getStatus(done) == DownloadStatus.DOWNLOADED);
		server.hold();
		GameItem paused = start(4);
		runUntil(() -> file(paused).length() == HALF);
		dm.stop(paused);
		runUntil(() -> dm.getStatus(paused) == DownloadStatus.STOPED);
		server.release();

		// Builds a new manager over the saved tasks, as a restarted process would.
		newManager();
		// Started while the saved tasks are still loading: it waits for them instead of failing
		// with -8000.
		GameItem next = start(5);
		runUntil(() -> dm.getStatus(next) == DownloadStatus.DOWNLOADED);
		assertTrue(dm.isHistoryItem(game(3)));
		// The stopped task is looked up with a freshly built item for game 4.
		GameItem restored = game(4);
		assertEquals(DownloadStatus.STOPED, dm.getStatus(restored));

		KyxUtils.startDownloadAllTask(dm);
		runUntil(() -> dm.getStatus(restored) == DownloadStatus.DOWNLOADED);
		assertEquals("bytes=" + HALF + "-", server.ranges().get(server.ranges().size() - 1));
		assertArrayEquals(served(paused), Files.readAllBytes(file(paused).toPath()));
	}

	@Test
	public void noMoreThanTwoRunAtOnce() throws Exception {
		server.hold();
		List<GameItem> items = List.of(start(6), start(7), start(8));
		runUntil(() -> items.stream().filter(i -> file(i).length() == HALF).count() == 2
				&& items.stream().anyMatch(i -> dm.getStatus(i) == DownloadStatus.WAIT));
		assertEquals(2, dm.getRunningCount());
		// Exactly two requests reached the server, so the waiting task never opened a connection.
		assertEquals(2, server.ranges().size());
		// getDownloadBeanIndex must return i for the item at getDownloadBeanByIndex(i), for each
		// of the three positions.
		for (int i = 0; i < 3; i++) {
			assertEquals(i, dm.getDownloadBeanIndex(dm.getDownloadBeanByIndex(i).getItem()));
		}

		// A lower limit stops one of the two; it waits again and finishes after the others.
		dm.getOptions().limiter = 1;
		dm.changeLimit(1);
		runUntil(() -> dm.getRunningCount() == 1
				&& items.stream().filter(i -> dm.getStatus(i) == DownloadStatus.WAIT).count() == 2);
		server.release();
		runUntil(() -> items.stream().allMatch(i -> dm.getStatus(i) == DownloadStatus.DOWNLOADED));
		for (GameItem item : items) {
			assertArrayEquals(served(item), Files.readAllBytes(file(item).toPath()));
		}
	}

	@Test
	public void serverErrorReachesListenerAsItsCode() throws Exception {
		server.setFailing(true);
		GameItem item = start(9);
		runUntil(() -> !errors.isEmpty() && dm.getStatus(item) == DownloadStatus.ERROR
				&& dm.getRunningCount() == 0);
		assertEquals(-3002, errors.get(0)[0]);
		assertEquals(500, errors.get(0)[1]);
	}

	@Test
	public void failingUrlFallsBackToBackup() throws Exception {
		JsonObject json = gameJson(10);
		JsonObject file = json.getAsJsonArray("downloadPaths").get(0).getAsJsonObject()
				.getAsJsonArray("files").get(0).getAsJsonObject();
		file.addProperty("url", file.get("url").getAsString().replace("/game/", "/missing/"));
		GameItem item = new Gson().fromJson(json, GameItem.class);
		// Items built here rather than by start(n) are passed through downloadInit before the
		// manager sees them.
		EnvCheckUtils.downloadInit(item);
		dm.start(item);
		runUntil(() -> dm.getStatus(item) == DownloadStatus.DOWNLOADED);
		assertArrayEquals(served(item), Files.readAllBytes(file(item).toPath()));
		assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /missing/")));
	}

	@Test
	public void waitQueuesUntilTheServiceRunsTheWaitingTasks() throws Exception {
		GameItem item = game(11);
		EnvCheckUtils.downloadInit(item);
		dm.wait(item);
		// Plain Wait.until is used, without the service, so nothing queued can run while the test
		// checks that nothing was started.
		Wait.until(() -> dm.getStatus(item) == DownloadStatus.WAIT);
		String start = app.getPackageName() + "_start";
		assertTrue(shadowOf(app).getAllStartedServices().stream().noneMatch(i -> start.equals(i.getAction())));
		assertTrue(server.ranges().isEmpty());

		// The start intent is delivered by hand because none was sent.
		service.onStartCommand(new Intent(start), 0, 1);
		runUntil(() -> dm.getStatus(item) == DownloadStatus.DOWNLOADED);

		// A later start, with none running, keeps Wi-Fi awake for the download it queues.
		GameItem next = game(10);
		EnvCheckUtils.downloadInit(next);
		dm.wait(next);
		Wait.until(() -> dm.getStatus(next) == DownloadStatus.WAIT);
		service.onStartCommand(new Intent(start), 0, 2);
		// Checked right after onStartCommand and before the download runs; exactly one Wi-Fi lock
		// must be active.
		assertEquals(1, shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
		runUntil(() -> dm.getStatus(next) == DownloadStatus.DOWNLOADED);
	}

	@Test
	public void mobileDataStopsAndAsksThenWifiResumes() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		new NetworkManager().registerReceiver(activity);
		// The platform's sticky connectivity broadcast, which NetworkManager skips.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		SettingSharedPreferences.getInstance().setBoolean("download_wifi", false);
		server.hold();
		GameItem item = start(12);
		runUntil(() -> file(item).length() == HALF);
		ShadowWindowManagerImpl wm = Shadow.extract(activity.getWindowManager());
		// The window count taken before the switch is the baseline for the window added on mobile
		// data and gone again on Wi-Fi.
		int windows = wm.getViews().size();

		shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		runUntil(() -> dm.getStatus(item) == DownloadStatus.STOPED);
		assertEquals(windows + 1, wm.getViews().size());
		server.release();

		SettingSharedPreferences.getInstance().setBoolean("auto_download", true);
		shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		runUntil(() -> dm.getStatus(item) == DownloadStatus.DOWNLOADED);
		assertEquals(windows, wm.getViews().size());
		assertArrayEquals(served(item), Files.readAllBytes(file(item).toPath()));
	}

	@Test
	@Config(application = Application.class)
	public void coreDemoQueuesItsDownload() throws Exception {
		// Runs the core module's MainActivity under a plain Application and draws its decor view
		// once into a bitmap of the view's size before fetching the manager.
		View demo = Robolectric.buildActivity(com.selvatix.core.MainActivity.class).setup().get().getWindow().getDecorView();
		demo.draw(new Canvas(Bitmap.createBitmap(demo.getWidth(), demo.getHeight(), Bitmap.Config.ARGB_8888)));
		// Reassigns dm and service, so runUntil feeds start intents to the core module's
		// KyxService instead of the one from setUp.
		dm = DownloadManagerImpl.getInstance(app);
		service = Robolectric.buildService(com.selvatix.core.KyxService.class).create().get();
		// The demo's single download must reach history for com.BlackJack, with the bytes served
		// at its download path.
		runUntil(() -> dm.getHistoryCount() == 1);
		GameItem item = (GameItem) dm.getHistoryBeanByIndex(0).getItem();
		assertEquals("com.BlackJack", item.getPackagename());
		assertArrayEquals(served(item.getDownloadPath()), Files.readAllBytes(new File(item.getSavePath()).toPath()));
	}

	// ------------------------------------------------------------------ helpers

	/** Forgets the manager, then runs the Application's setup again as a new process would. */
	private void newManager() throws Exception {
		drop(DownloadManagerImpl.class, null);
		app.onCreate();
		dm = DownloadManagerImpl.getInstance(app);
		service = Robolectric.buildService(KyxService.class).create().get();
		// Collects the listener's callbacks into the two lists the tests poll.
		dm.registerWrapListener(new DownloadListenerAdapter() {
			@Override
			public void onChangeStatus(int id, ManagerBean data) {
				statuses.add(id);
			}

			@Override
			public void onError(long version, int errorCode, int status, ManagerBean data) {
				errors.add(new int[] { errorCode, status });
			}
		});
	}

	private static File file(GameItem item) {
		// String.valueOf turns a null save path into the string "null", so this never throws and
		// such a file reads as length 0.
		return new File(String.valueOf(item.getSavePath()));
	}

	private GameItem stored(GameItem item) {
		// Opens its own provider on the downloads database for one query and closes it in finally,
		// so the row is read as stored; the tests expect null when no row exists.
		DatabaseProviderImpl provider = new DatabaseProviderImpl();
		provider.init(app, "selvatix_mobile_downloads.db", null);
		try {
			return provider.query(item.getAppid());
		} finally {
			provider.close();
		}
	}

	private static byte[] served(GameItem item) throws Exception {
		// Maps a /missing/ url back to /game/, so the fallback test compares against the bytes
		// that the working path serves.
		return served(item.getFiles().get(0).getUrl().replace("/missing/", "/game/"));
	}

	private static NetworkInfo network(int type) {
		// A connected NetworkInfo of the given type for the shadow ConnectivityManager to report
		// as active.
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
	}

	/** Runs the main looper and the download service until cond holds (20 s at most). */
	private void runUntil(BooleanSupplier cond) {
		// Only intents whose action is "<package>_start" are passed to the service.
		Wait.until(cond, service, i -> (app.getPackageName() + "_start").equals(i.getAction()));
	}
}
