/*
 * Robolectric tests drive the market app's second-level screens end to end by tapping views, then
 * launching the activity each tap started, the way the app moves between screens. Before each
 * test, setUp resets the singleton managers, runs Application.onCreate again and creates one
 * KyxService. Every wait then goes through until(), which keeps the looper, the clock and that
 * service moving while downloads, installs and requests proceed. Assertions read view texts,
 * DownloadManagerImpl state, the requests the server has seen and the intents handed to the
 * system. The tests act as the system installer by adding or removing packages in the shadow
 * package manager and sending the package broadcasts.
 */
package com.selvatix.mobile.market.screens;

import static com.selvatix.testsupport.Screens.launch;
import static com.selvatix.testsupport.Screens.mainOnTab;
import static com.selvatix.testsupport.Screens.next;
import static com.selvatix.testsupport.Screens.texts;
import static com.selvatix.testsupport.Singletons.reset;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvatix.core.manager.DownloadManagerImpl;
import com.selvatix.core.manager.InstallManagerImpl;
import com.selvatix.core.manager.domain.DownloadStatus;
import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.activities.AboutActivity;
import com.selvatix.mobile.market.activities.AlbumActivity;
import com.selvatix.mobile.market.activities.BigScreenshotActivity;
import com.selvatix.mobile.market.activities.CategorySecondAndThreeActivity;
import com.selvatix.mobile.market.activities.DetailActivity;
import com.selvatix.mobile.market.activities.DetailMoreGameActivity;
import com.selvatix.mobile.market.activities.DownloadManagerActivity;
import com.selvatix.mobile.market.activities.KyxSplashActivity;
import com.selvatix.mobile.market.activities.MainActivity;
import com.selvatix.mobile.market.activities.SettingActivity;
import com.selvatix.mobile.market.activities.UninstallActivity;
import com.selvatix.mobile.market.activities.UpdateActivity;
import com.selvatix.mobile.market.beans.Category;
import com.selvatix.mobile.market.beans.CategorySecond;
import com.selvatix.mobile.market.dir.DirManager;
import com.selvatix.mobile.market.service.KyxService;
import com.selvatix.mobile.market.utils.GameApkConbineManage;
import com.selvatix.mobile.market.utils.setting.SettingSharedPreferences;
import com.selvatix.mobile.market.utils.uninstall.ApplicationStore;
import com.selvatix.mobile.market.utils.update.GameUpdateManageImpl;
import com.selvatix.mobile.market.widget.dialog.DownPointDialog;
import com.selvatix.testsupport.StubServerTestBase;
import com.selvatix.testsupport.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The second-level screens (category sub-tabs, detail, album, the download point, the download
 * manager, updates, uninstall, settings, about) and the exit with downloads running, each opened
 * the way the app opens it from the main screen, against the stand-in server and the managers as
 * KyxMobileApplication sets them up. Started download and install services are run by hand
 * (Robolectric only records them); the tests play the system installer's part.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends StubServerTestBase {

	/**
	 * The application under test; setUp rebuilds its state for each test, and the helpers use it
	 * for system services and intents.
	 */
	private Application app;
	/**
	 * The KyxService created in setUp; every until() passes it to Wait.untilClock, so there must
	 * be a single instance for each test.
	 */
	private Service service;

	/**
	 * The order matters: the singletons are cleared before app.onCreate, so onCreate builds fresh
	 * ones. The service is created only once the application is set up again.
	 */
	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A fresh process: the managers and stores are singletons that outlive one test.
		reset(DownloadManagerImpl.class, "INSTANCE");
		// Listeners are held in a static list apart from the instance, so resetting the instance
		// alone would leave screens from an earlier test registered for callbacks.
		reset(GameUpdateManageImpl.class, "instance");
		GameUpdateManageImpl.getListeners().clear();
		reset(ApplicationStore.class, "instance");
		reset(InstallManagerImpl.class, "INSTANCE");
		reset(GameApkConbineManage.class, "INSTANCE");
		// Runs the application's own start-up against the cleared singletons, so managers are
		// wired as in a fresh process.
		app.onCreate();
		// Installs start from the screens' buttons, not on their own when a download ends.
		SettingSharedPreferences.getInstance().setBoolean("direct_install", false);
		// Only created, never started: started download and install work is run through until(),
		// not by the service's own lifecycle.
		service = Robolectric.buildService(KyxService.class).create().get();
		// Each test starts online on Wi-Fi; settingsOnceThenReload clears the active network for a
		// while and then puts this one back.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Opens the detail screen through the album, checks its sections, then starts a real download
	 * from its button.
	 */
	@Test
	public void detailShowsServerGameAndRelatedAndStartsDownload() {
		// Mounted before the download, since the download checks look for free space on the card
		// and would otherwise not start the task.
		mountCard();
		DetailActivity detail = openDetailOfRacer();
		assertEquals("极速赛车", text(detail, R.id.title_text));
		View related = detail.findViewById(R.id.related_include);
		// The related and same-developer sections fill in after the screen is shown, so both are
		// waited for, not read once.
		until(() -> texts(related).containsAll(Arrays.asList("PSP 山脊赛车", "漂移之王", "卡丁车大赛")));
		View firm = detail.findViewById(R.id.developer_include);
		until(() -> texts(firm).containsAll(Arrays.asList("足球联赛", "网球公开赛", "高山滑雪")));

		// the first tap on the feature row already expands it
		detail.findViewById(R.id.operate_layout).performClick();
		// A single click is enough; a toggle that starts expanded would hide the layout on this
		// click and fail here.
		assertTrue(detail.findViewById(R.id.more_layout).isShown());

		DownloadManagerImpl dm = DownloadManagerImpl.getInstance(app);
		assertEquals(0, dm.getCount());
		detail.findViewById(R.id.download_btn).performClick();
		// Waits for one task and for the state label to move off its idle "下载" text, which shows
		// that the button's state has been updated.
		until(() -> dm.getCount() == 1 && !"下载".equals(text(detail, R.id.downoad_state_text)));
		// The task may already have finished by this point, and then it sits in the history list
		// rather than the running list, so the item is taken from whichever list has it.
		GameItem item = (GameItem) (dm.getDownloadCount() == 1 ? dm.getDownloadBeanByIndex(0)
				: dm.getHistoryBeanByIndex(0)).getItem();
		assertEquals("com.example.racer", item.getPackagename());
	}

	/**
	 * Tab 2 is the ranking list; the mahjong game is offered at two download points, so its first
	 * download asks which one to use.
	 */
	@Test
	public void firstDownloadOfATwoPointGameAsksForThePointAndFetchesTheChosenOne() {
		mountCard();
		MainActivity main = mainOnTab(2);
		RecyclerView rank = (RecyclerView) main.findViewById(R.id.kyx_rank_recyclerview);
		// A RecyclerView only lays out rows near the screen, so the list is scrolled 100 pixels
		// per try until the row is bound.
		until(() -> {
			rank.scrollBy(0, 100);
			return row(rank, "欢乐麻将") != null;
		});
		row(rank, "欢乐麻将").findViewById(R.id.item_layout).performClick();
		// next() returns the intent the main screen started; launch() builds the detail screen
		// from it, as the system would.
		DetailActivity detail = launch(DetailActivity.class, next(main, DetailActivity.class));
		until(() -> detail.findViewById(R.id.download_bg_layout).isShown());
		detail.findViewById(R.id.download_btn).performClick();
		until(() -> ShadowDialog.getLatestDialog() instanceof DownPointDialog);
		// The right button picks a point, and the wait is met only when the request for the _3 apk
		// path arrives, which proves that the chosen point's file was fetched.
		ShadowDialog.getLatestDialog().findViewById(R.id.kyx_dialog_rightbtn).performClick();
		until(() -> server.requests().contains("GET /game/baidu/com.example.mahjong_3.apk"));
	}

	/**
	 * Clicking the second screenshot must open the full-screen pager on that same page, and the
	 * related section's "more" must list related games only.
	 */
	@Test
	public void detailOpensBigScreenshotsAndMoreGames() {
		DetailActivity detail = openDetailOfRacer();
		ViewGroup shots = (ViewGroup) detail.findViewById(R.id.screenshot_layout);
		// The screenshots load after the detail data, so the test waits for all three thumbnails
		// before it clicks index 1.
		until(() -> shots.getChildCount() == 3);
		shots.getChildAt(1).performClick();
		BigScreenshotActivity big = launch(BigScreenshotActivity.class, next(detail, BigScreenshotActivity.class));
		ViewPager pager = (ViewPager) big.findViewById(R.id.kyx_detail_screenshot_viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		// Page index 1 matches the clicked child at index 1, so the tapped position is passed
		// through to the pager.
		assertEquals(1, pager.getCurrentItem());

		detail.findViewById(R.id.related_include).findViewById(R.id.title_more).performClick();
		DetailMoreGameActivity more = launch(DetailMoreGameActivity.class, next(detail, DetailMoreGameActivity.class));
		until(() -> texts(more).containsAll(Arrays.asList("相关游戏", "极速赛车", "PSP 山脊赛车", "漂移之王")));
		// Blackjack exists on the server but is not related to the racer, so its absence shows the
		// list is filtered.
		assertFalse(texts(more).contains("二十一点"));
	}

	/**
	 * texts() returns strings in view order, so comparing indexOf values checks the album keeps
	 * the server's game order.
	 */
	@Test
	public void albumFromHomeListsItsGamesInOrder() {
		AlbumActivity album = openAlbum();
		List<String> shown = texts(album);
		assertTrue(shown.contains("精品大作"));
		assertTrue(shown.indexOf("星际射击") < shown.indexOf("功夫大师"));
		assertTrue(shown.indexOf("功夫大师") < shown.indexOf("PSP 山脊赛车"));
		assertFalse(shown.contains("二十一点"));
	}

	/**
	 * Runs the same offline-then-retry flow on two screens: the album, and the detail screen's
	 * related "more" list.
	 */
	@Test
	public void offlineErrorButtonOpensSettingsOnceThenReloads() {
		MainActivity main = mainOnTab(0);
		moreOfSection(main, "精品大作");
		settingsOnceThenReload(AlbumActivity.class, next(main, AlbumActivity.class), "星际射击");
		DetailActivity detail = openDetailOfRacer();
		detail.findViewById(R.id.related_include).findViewById(R.id.title_more).performClick();
		settingsOnceThenReload(DetailMoreGameActivity.class, next(detail, DetailMoreGameActivity.class), "漂移之王");
	}

	/**
	 * The "more" of the 经典模拟 section opens the sub-tab screen with FC, GBA and PSP tabs; it must
	 * open on the section's tab, not the first one.
	 */
	@Test
	public void categorySubTabsOpenAtTheSectionsTabAndReorderEveryTab() {
		MainActivity main = mainOnTab(0);
		moreOfSection(main, "经典模拟");
		// Built with a controller instead of launch() so that the same instance can be recreated
		// later in the test.
		ActivityController<CategorySecondAndThreeActivity> opened = Robolectric.buildActivity(
				CategorySecondAndThreeActivity.class, next(main, CategorySecondAndThreeActivity.class)).setup();
		CategorySecondAndThreeActivity tabs = opened.get();
		assertTrue(texts(tabs.findViewById(R.id.category_pager_indicator)).containsAll(Arrays.asList("FC", "GBA", "PSP")));
		ViewPager pager = (ViewPager) tabs.findViewById(R.id.category_viewpager);
		// Index 1, not 0: the screen opens on the tab of the section that was tapped.
		assertEquals(1, pager.getCurrentItem());
		// Each tab takes a new order only once its first page is in.
		until(() -> texts(tabs).containsAll(Arrays.asList("FC 冒险岛", "GBA 口袋冒险", "PSP 山脊赛车")));

		// The sort button opens a popup window, not a dialog, so the popup is read from the
		// application shadow.
		tabs.findViewById(R.id.orderButton).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.downloadOrder).performClick();
		// Each of the three tabs must reload with the new order, so exactly three requests carry
		// both order=1 and tid=-3.
		until(() -> server.requests().stream().filter(r -> r.contains("order=1") && r.contains("tid=-3")).count() == 3);

		// Rebuilt by the system, the tabs load their own sections again.
		int before = server.requests().size();
		// Simulates the system rebuilding the activity; the requests counted after that point show
		// that each tab loads again by itself.
		opened.recreate();
		// Skips the requests made before the recreate, so only the three reloads are counted.
		until(() -> server.requests().stream().skip(before).filter(r -> r.contains("tid=-3")).count() == 3);

		// A category whose section list is empty opens without tabs.
		Category empty = new Category();
		// An empty, non-null section list; launch() passing without an exception is the whole
		// check.
		empty.setSdatas(new ArrayList<CategorySecond>());
		launch(CategorySecondAndThreeActivity.class, new Intent(app, CategorySecondAndThreeActivity.class).putExtra("category", empty));
	}

	/**
	 * Pauses a running task from the download manager screen, then deletes it with its partial
	 * file.
	 */
	@Test
	public void downloadManagerPausesAndDeletesATask() throws Exception {
		// Held before the task starts, as in the exit test, because the pause needs a task that is
		// still running.
		server.hold();
		DownloadManagerImpl dm = DownloadManagerImpl.getInstance(app);
		GameItem item = start(0);
		// Waits until bytes are on disk, so the later check that the file is gone is not met just
		// because it was never created.
		until(() -> dm.getStatus(item) == DownloadStatus.STARTED && new File(item.getSavePath()).length() > 0);

		DownloadManagerActivity manager = launch(DownloadManagerActivity.class, fromManageTab(R.id.manage_layout,
				DownloadManagerActivity.class));
		RecyclerView list = (RecyclerView) manager.findViewById(R.id.downloadmanager_recyclerview);
		until(() -> row(list, "二十一点") != null);
		// On a running row the right button pauses; the wait checks the manager's status and also
		// the row label "已暂停".
		row(list, "二十一点").findViewById(R.id.right_btn).performClick();
		until(() -> dm.getStatus(item) == DownloadStatus.STOPED && texts(list).contains("已暂停"));

		// The path is kept now because after the delete the row and the item are gone.
		File partial = new File(item.getSavePath());
		row(list, "二十一点").findViewById(R.id.left_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.kyx_dialog_delete_native)).setChecked(true);
		// Ticking the checkbox before confirming asks the delete to remove the downloaded file as
		// well as the task.
		dialog.findViewById(R.id.kyx_dialog_rightbtn).performClick();
		until(() -> dm.getCount() == 0 && !partial.exists() && manager.findViewById(R.id.empty_layout).isShown());
		assertFalse(dialog.isShowing());
	}

	/**
	 * Two installed games at version 1 become updates once the splash's check runs; the test then
	 * covers a signature conflict, row recycling, ignoring and restoring.
	 */
	@Test
	public void updateListFillsOnRefreshThenUpdatesIgnoresAndRestores() {
		mountCard();
		// Version 1 is lower than what the server offers, so both games count as updatable.
		installGame("com.example.blackjack", "二十一点", 1);
		installGame("com.example.racer", "极速赛车", 1);
		UpdateActivity update = launch(UpdateActivity.class, fromManageTab(R.id.update_layout, UpdateActivity.class));
		// Before any check the open list shows its "all up to date" empty text.
		assertTrue(texts(update).contains("所有游戏都是最新版本"));

		// The splash's update check ends with the "refresh_update" broadcast, which fills the open list.
		launch(KyxSplashActivity.class, null);
		// The list id is spelled as in the layout.
		RecyclerView list = (RecyclerView) update.findViewById(R.id.kyx_unpdate_recyclerview);
		until(() -> row(list, "二十一点") != null && row(list, "极速赛车") != null);

		// 二十一点 is now installed signed otherwise: the update asks before it downloads
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.example.blackjack").signatures =
				new Signature[] {new Signature(new byte[] {9})};
		DownloadManagerImpl dm = DownloadManagerImpl.getInstance(app);
		// The installed signature no longer matches, so the button shows a confirmation titled
		// with the signature-fail string instead of downloading at once.
		row(list, "二十一点").findViewById(R.id.download_btn).performClick();
		Dialog sure = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.mzw_install_signature_fail),
				((TextView) sure.findViewById(R.id.kyx_dialog_title)).getText().toString());
		// Confirming goes ahead with the download despite the mismatch; the manager then holds one
		// task.
		sure.findViewById(R.id.kyx_dialog_rightbtn).performClick();
		until(() -> dm.getCount() == 1);
		// Its row, recycled for a game with no download, offers the update again.
		View blackjack = row(list, "二十一点");
		// The holder and its position are kept so that the row can be bound to another game and
		// then back again.
		RecyclerView.ViewHolder holder = list.getChildViewHolder(blackjack);
		int own = holder.getAdapterPosition();
		// Once the download is queued the button shows download state instead of "更新".
		until(() -> !"更新".equals(((TextView) blackjack.findViewById(R.id.download_btn)).getText().toString()));
		// Binding this holder to the racer's position must reset the button to "更新", because the
		// racer has no download; a label left over from the blackjack would fail.
		list.getAdapter().bindViewHolder(holder, list.getChildAdapterPosition(row(list, "极速赛车")));
		assertEquals("更新", ((TextView) blackjack.findViewById(R.id.download_btn)).getText().toString());
		// Binds the holder back to its own position so that later lookups by title find the right
		// row again.
		list.getAdapter().bindViewHolder(holder, own);

		View racer = row(list, "极速赛车");
		// update_bottom shows the row's extra actions; the ignore button is clicked after it.
		racer.findViewById(R.id.update_bottom).performClick();
		racer.findViewById(R.id.update_ignore).performClick();
		until(() -> row(list, "极速赛车") == null);
		GameUpdateManageImpl updates = GameUpdateManageImpl.getInstance(app);
		assertEquals("com.example.racer", updates.getUpdateIgnoreGames().get(0).getPackagename());
		// The header shows the number of ignored games, here "已忽略 1", and clicking it opens the
		// ignored list.
		assertEquals("已忽略 1", text(update, R.id.item_head_right_text));

		update.findViewById(R.id.item_head_right_text).performClick();
		// The header click starts a second UpdateActivity that lists the ignored games.
		UpdateActivity ignored = launch(UpdateActivity.class, next(update, UpdateActivity.class));
		RecyclerView ignoredList = (RecyclerView) ignored.findViewById(R.id.kyx_unpdate_recyclerview);
		until(() -> row(ignoredList, "极速赛车") != null);
		// In the ignored list the row's button restores the game instead of updating it; the list
		// then goes empty.
		row(ignoredList, "极速赛车").findViewById(R.id.download_btn).performClick();
		until(() -> updates.getUpdateIgnoreGames().isEmpty() && ignored.findViewById(R.id.empty_layout).isShown());
		assertEquals(2, updates.getUpdateFilterGamesCount());
	}

	/**
	 * Updates by patch: version 1 is installed with the real version-1 bytes, the patch from 1 to
	 * 2 is downloaded, and the install must hand over an apk equal to the server's version 2.
	 */
	@Test
	public void updateByPatchFromTheUpdateListInstallsTheCombinedApk() throws Exception {
		String pkg = "com.example.blackjack";
		mountCard();
		installGame(pkg, "二十一点", 1);
		// The combine step reads the installed apk from sourceDir, so the served version-1 file is
		// written there; installGame points sourceDir at the files directory so it can be written.
		Files.write(Paths.get(app.getPackageManager().getApplicationInfo(pkg, 0).sourceDir), served(GAME + pkg + "_1.apk"));
		MainActivity main = mainOnTab(3);
		// Tab 3 is the manage tab; its entries appear after the tab is laid out.
		until(() -> main.findViewById(R.id.update_layout) != null);
		main.findViewById(R.id.update_layout).performClick();
		UpdateActivity update = launch(UpdateActivity.class, next(main, UpdateActivity.class));
		launch(KyxSplashActivity.class, null);
		RecyclerView list = (RecyclerView) update.findViewById(R.id.kyx_unpdate_recyclerview);
		// The badge on the main screen counts pending updates; it is waited for along with the
		// list row, because both fill in from the same check.
		until(() -> row(list, "二十一点") != null && main.findViewById(R.id.update_count_text).isShown());
		assertEquals("1", text(main, R.id.update_count_text));

		DownloadManagerImpl dm = DownloadManagerImpl.getInstance(app);
		row(list, "二十一点").findViewById(R.id.download_btn).performClick();
		// A patch update lands in history as DOWNLOADED, so it is looked up by package rather than
		// by index.
		until(() -> dm.getHistoryItem(pkg) != null && dm.getHistoryItem(pkg).getStatus() == DownloadStatus.DOWNLOADED);
		// The file name carries the from and to version codes, 1 and 2, which shows a patch was
		// fetched and not the full apk.
		assertTrue(((GameItem) dm.getHistoryItem(pkg).getItem()).getSavePath().endsWith(pkg + "_1_2.patch"));
		// the same button now installs: the patch is combined with the installed apk first
		row(list, "二十一点").findViewById(R.id.download_btn).performClick();
		Intent view = installer();
		assertEquals("application/vnd.android.package-archive", view.getType());
		// The combined file must equal the served version-2 apk byte for byte.
		assertArrayEquals(served(GAME + pkg + "_2.apk"), Files.readAllBytes(Paths.get(view.getData().getPath())));

		// the installer's part: once the package is added the open list drops the game
		installGame(pkg, "二十一点", 2);
		// The broadcast is what the open update list reacts to; changing the package manager alone
		// is not enough.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
		until(() -> row(list, "二十一点") == null && update.findViewById(R.id.empty_layout).isShown());
	}

	/**
	 * Installs a finished task from the download manager, then, once the package exists, the same
	 * button opens the game.
	 */
	@Test
	public void downloadManagerInstallsAFinishedTaskThenOpensTheInstalledGame() throws Exception {
		DownloadManagerImpl dm = DownloadManagerImpl.getInstance(app);
		GameItem item = start(0);
		// No hold here, so the download runs to completion before the screen opens.
		until(() -> dm.getStatus(item) == DownloadStatus.DOWNLOADED);
		DownloadManagerActivity manager = launch(DownloadManagerActivity.class, fromManageTab(R.id.manage_layout,
				DownloadManagerActivity.class));
		RecyclerView list = (RecyclerView) manager.findViewById(R.id.downloadmanager_recyclerview);
		until(() -> row(list, "二十一点") != null);
		row(list, "二十一点").findViewById(R.id.right_btn).performClick();
		// The install intent must point at the task's saved file.
		assertEquals(Uri.fromFile(new File(item.getSavePath())), installer().getData());

		// the installer's part, with the game's launcher activity; the screen shows it as installed
		installGame("com.example.blackjack", "二十一点", 2);
		// Without a launcher entry for the package the app would have no activity to start; this
		// gives the package manager one to return.
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.example.blackjack";
		launcher.activityInfo.name = "com.example.blackjack.Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.blackjack"), launcher);
		// A new screen is opened so the row is built from the installed state, not the earlier
		// one.
		DownloadManagerActivity again = launch(DownloadManagerActivity.class, new Intent(app, DownloadManagerActivity.class));
		RecyclerView rows = (RecyclerView) again.findViewById(R.id.downloadmanager_recyclerview);
		until(() -> row(rows, "二十一点") != null);
		row(rows, "二十一点").findViewById(R.id.right_btn).performClick();
		// Read from the screen's own shadow, since the activity starts the game itself.
		Intent open = shadowOf(again).getNextStartedActivity();
		assertEquals("com.example.blackjack.Main", open.getComponent().getClassName());
	}

	/**
	 * With one task running, back twice opens a dialog: the right button sends the app home and
	 * keeps downloading, the left one finishes.
	 */
	@Test
	public void backTwiceWithADownloadRunningOffersBackgroundOrExit() throws Exception {
		server.hold();
		DownloadManagerImpl dm = DownloadManagerImpl.getInstance(app);
		GameItem item = start(0);
		// The dialog counts running tasks, so the task must be running before back is pressed.
		until(() -> dm.getRunningCount() == 1);
		// Never destroyed here: MainActivity.onDestroy stops all downloads and ends the process.
		MainActivity main = mainOnTab(0);
		// The same ACTION_DOWN event is reused for each press.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The dialog is read only after the second press.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The count in the text comes from the one running download.
		assertEquals("还有1个游戏正在下载，退出将暂停下载", ((TextView) dialog.findViewById(R.id.kyx_dialog_desc)).getText().toString());
		dialog.findViewById(R.id.kyx_dialog_rightbtn).performClick();
		// Going to the background starts the home screen and leaves both the activity and the task
		// running.
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(main.isFinishing());
		assertEquals(1, dm.getRunningCount());

		// A third press opens the same dialog instance again, so the earlier reference is reused.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.kyx_dialog_leftbtn).performClick();
		assertTrue(main.isFinishing());
		// the process would end in onDestroy; stop the task so it does not outlive the test
		dm.stop(item);
		// Waits for the stop to take effect so that no transfer continues into the next test.
		until(() -> dm.getRunningCount() == 0);
	}

	/**
	 * The uninstall list comes from ApplicationStore, which the splash fills; removal is delivered
	 * to the store's receiver directly.
	 */
	@Test
	public void uninstallHandsThePackageToTheSystemAndDropsItsRow() {
		installGame("com.example.chess", "中国象棋", 4);
		// The splash starts the store's scan; the list screen is opened only once isInit() is
		// true.
		KyxSplashActivity splash = launch(KyxSplashActivity.class, null);
		until(() -> ApplicationStore.getInstance().isInit());
		UninstallActivity uninstall = launch(UninstallActivity.class, fromManageTab(R.id.uninstall_layout,
				UninstallActivity.class));
		RecyclerView list = (RecyclerView) uninstall.findViewById(R.id.kyx_uninstall_recyclerview);
		until(() -> row(list, "中国象棋") != null);
		row(list, "中国象棋").findViewById(R.id.kyx_uninstall_btn).performClick();
		// The app hands removal to the system with ACTION_DELETE and a package: URI instead of
		// removing the package itself.
		Intent delete = shadowOf(uninstall).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals(Uri.parse("package:com.example.chess"), delete.getData());

		// the system removes it
		shadowOf(app.getPackageManager()).deletePackage("com.example.chess");
		// The receiver is called directly with the removed-package intent after the package
		// manager has forgotten the package.
		new ApplicationStore.PackageReceiver().onReceive(app,
				new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.chess")));
		until(() -> row(list, "中国象棋") == null && uninstall.findViewById(R.id.empty_layout).isShown());
		// The splash was left open for the store's setup and is closed at the end.
		splash.finish();
	}

	/**
	 * The Wi-Fi-only switch starts on; one click turns it off, saves false, and a new settings
	 * screen reads it back.
	 */
	@Test
	public void settingSwitchPersistsAcrossVisits() {
		SettingActivity setting = launch(SettingActivity.class, fromManageTab(R.id.settings_layout, SettingActivity.class));
		CompoundButton wifiOnly = (CompoundButton) settingRow(setting, "仅在Wi-Fi下下载").findViewById(R.id.kyx_setting_btn);
		assertTrue(wifiOnly.isChecked());
		wifiOnly.performClick();
		// The default passed here is true, so a false result proves that a value was written.
		assertFalse(SettingSharedPreferences.getInstance().getBoolean(SettingSharedPreferences.DOWNLOAD_ONLY_WIFI, true));

		SettingActivity again = launch(SettingActivity.class, new Intent(app, SettingActivity.class));
		assertFalse(((CompoundButton) settingRow(again, "仅在Wi-Fi下下载").findViewById(R.id.kyx_setting_btn)).isChecked());
	}

	@Test
	public void settingDialogsSaveTheirChoiceAndCacheIsCleaned() throws Exception {
		SettingActivity setting = launch(SettingActivity.class, fromManageTab(R.id.settings_layout, SettingActivity.class));
		View point = settingRow(setting, "默认下载方式");
		point.performClick();
		// The left button chooses normal download, which is saved as "-3" under DOWNLOAD_POINT.
		ShadowDialog.getLatestDialog().findViewById(R.id.kyx_dialog_leftbtn).performClick();
		assertEquals("普通下载", ((TextView) point.findViewById(R.id.kyx_setting_title_result)).getText().toString());
		assertEquals("-3", SettingSharedPreferences.getInstance().getString(SettingSharedPreferences.DOWNLOAD_POINT, ""));

		View dir = settingRow(setting, "下载目录");
		dir.performClick();
		Dialog folders = ShadowDialog.getLatestDialog();
		ListView cards = (ListView) folders.findViewById(R.id.listview_card);
		// Clicks position 1 with a view built by the adapter, because the dialog's list has no
		// laid-out children; that entry is the device's external memory path.
		cards.performItemClick(cards.getAdapter().getView(1, null, cards), 1, 1);
		String device = MobileUtils.getExternalMemoryPath(app);
		assertEquals(device, SettingSharedPreferences.getInstance().getString("download_install_path", ""));
		assertEquals(device, ((TextView) dir.findViewById(R.id.kyx_setting_title_result)).getText().toString());
		assertFalse(folders.isShowing());

		// A 2048-byte file in the image cache gives the clean-up something to delete.
		File cached = new File(DirManager.getInstance().getPath("/cache/img"), "shot.png");
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), new byte[2048]);
		settingRow(setting, "清理缓存").performClick();
		// Confirming starts the clean-up with a progress dialog that must be showing at first and
		// close when the work ends.
		ShadowDialog.getLatestDialog().findViewById(R.id.kyx_dialog_rightbtn).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		until(() -> !progress.isShowing());
		assertFalse(cached.exists());
	}

	/**
	 * The server offers version code 2; with version code 1 installed a dialog offers it, and at
	 * version code 2 a toast says it is the newest.
	 */
	@Test
	public void checkUpdateShowsTheServersNewerVersionElseSaysItIsTheNewest() {
		SettingActivity setting = launch(SettingActivity.class, new Intent(app, SettingActivity.class));
		// installed: version code 1 (the manifest's); the server offers 2, named 1.1
		settingRow(setting, "检查新版本").performClick();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本 1.1", shadowOf(dialog).getTitle().toString());
		// Accepting hands the app's own version-2 apk URL to the installer.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Uri.parse(GAME + "com.selvatix.mobile.market_2.apk"), installer().getData());

		// Raising the installed code to 2 makes the server's version no longer newer.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		settingRow(setting, "检查新版本").performClick();
		until(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * The dialog's view is the text field; after accepting, the text must appear in what the
	 * server received.
	 */
	@Test
	public void feedbackTextReachesTheServer() {
		SettingActivity setting = launch(SettingActivity.class, new Intent(app, SettingActivity.class));
		settingRow(setting, "意见反馈").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("下载很快，界面清楚");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> server.received().contains("下载很快，界面清楚"));
	}

	/**
	 * Both labels are read from the About screen opened from the manage tab.
	 */
	@Test
	public void aboutShowsVersionAndPublishDate() {
		AboutActivity about = launch(AboutActivity.class, fromManageTab(R.id.about_layout, AboutActivity.class));
		assertEquals("V 1.0", text(about, R.id.kyx_about_version));
		assertEquals("2015-08-20", text(about, R.id.kyx_run_number));
	}

	// ------------------------------------------------------------------ helpers

	/** Home tab, album section's "more", then the row of 极速赛车 in the album. */
	private DetailActivity openDetailOfRacer() {
		// The album's list is searched for the racer row, which is clicked as a whole to open the
		// detail screen.
		AlbumActivity album = openAlbum();
		row((RecyclerView) album.findViewById(R.id.secondCategoryRv), "极速赛车").performClick();
		DetailActivity detail = launch(DetailActivity.class, next(album, DetailActivity.class));
		// Waits for the title and the download area, so callers get a screen whose data has
		// loaded.
		until(() -> "极速赛车".equals(text(detail, R.id.title_text)) && detail.findViewById(R.id.download_bg_layout).isShown());
		return detail;
	}

	/**
	 * Opens the album from the home tab and waits until its first two games are listed.
	 */
	private AlbumActivity openAlbum() {
		MainActivity main = mainOnTab(0);
		moreOfSection(main, "精品大作");
		AlbumActivity album = launch(AlbumActivity.class, next(main, AlbumActivity.class));
		until(() -> texts(album).containsAll(Arrays.asList("星际射击", "功夫大师")));
		return album;
	}

	/**
	 * Finds a home section by its title, scrolling 200 pixels only while it is not bound yet, then
	 * taps its "more".
	 */
	private void moreOfSection(MainActivity main, String title) {
		RecyclerView home = (RecyclerView) main.findViewById(R.id.kyx_index_recyclerview);
		until(() -> {
			View section = row(home, title);
			if (section == null) {
				home.scrollBy(0, 200);
			}
			return section != null;
		});
		// Looked up again after the wait, because the row found inside the lambda is not kept.
		row(home, title).findViewById(R.id.title_more).performClick();
	}

	/** Opens screen with no network: its error button opens the system settings once, then reloads. */
	private void settingsOnceThenReload(Class<? extends Activity> screen, Intent intent, String game) {
		// The current network is saved so it can be put back after the offline part.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no active network and failing requests, the screen shows its error state.
		server.setFailing(true);
		Activity offline = launch(screen, intent);
		TextView retry = (TextView) offline.findViewById(R.id.error_btn);
		// Offline, the error button reads "设置网络" and opens the system settings.
		until(() -> retry.isShown() && "设置网络".equals(retry.getText().toString()));
		retry.performClick();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(offline).getNextStartedActivity().getAction());

		// Network and server are restored before the second click, so that click reloads the
		// screen instead of opening settings.
		shadowOf(cm).setActiveNetworkInfo(wifi);
		server.setFailing(false);
		retry.performClick();
		until(() -> texts(offline).contains(game));
	}

	/**
	 * Opens a manage-tab entry and returns the intent it started; the entry is waited for because
	 * the tab builds it after it is shown.
	 */
	private Intent fromManageTab(int entry, Class<?> screen) {
		MainActivity main = mainOnTab(3);
		until(() -> main.findViewById(entry) != null);
		main.findViewById(entry).performClick();
		return next(main, screen);
	}

	/**
	 * Looks through the direct children of the settings layout for the row whose title matches,
	 * and fails the test if none does.
	 */
	private View settingRow(SettingActivity setting, String title) {
		ViewGroup rows = (ViewGroup) setting.findViewById(R.id.kyx_setting_linearLayout);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView t = (TextView) rows.getChildAt(i).findViewById(R.id.kyx_setting_title);
			if (t != null && title.equals(t.getText().toString())) {
				return rows.getChildAt(i);
			}
		}
		throw new AssertionError("no setting row " + title);
	}

	/** A phone with a card: the download checks look for free space on it. */
	private static void mountCard() {
		// Marks the external storage as mounted and creates its directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
	}

	/** An installed package as the system reports it, with a signature the update check can hash. */
	private void installGame(String packageName, String title, int versionCode) {
		// Builds a PackageInfo with a fixed signature; versionName follows the code, for example 1
		// gives "0.1".
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.versionName = "0." + versionCode;
		info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = title;
		info.applicationInfo.publicSourceDir = "/data/app/" + packageName + ".apk";
		// sourceDir is in the files directory so that tests can write real apk bytes there, which
		// the patch test relies on.
		info.applicationInfo.sourceDir = new File(app.getFilesDir(), packageName + ".apk").getPath();
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Runs until the app hands a file to the system installer; returns that intent. */
	private Intent installer() {
		// A one-element array lets the lambda keep the intent it read.
		Intent[] found = new Intent[1];
		// Each read takes the next started intent off the queue, so intents that are not
		// ACTION_VIEW are skipped.
		until(() -> (found[0] = shadowOf(app).getNextStartedActivity()) != null
				&& Intent.ACTION_VIEW.equals(found[0].getAction()));
		return found[0];
	}

	/** Runs the main looper (clock included) and the started download/install services until cond holds. */
	private void until(BooleanSupplier cond) {
		// All waiting goes through here, with the service created in setUp.
		Wait.untilClock(cond, service);
	}

	/** The shown row of a list whose texts include text, or null. */
	private static View row(RecyclerView list, String text) {
		// Only attached children are searched, so a row scrolled out of view gives null.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * The view with this id must be a TextView, or the cast fails.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

}
