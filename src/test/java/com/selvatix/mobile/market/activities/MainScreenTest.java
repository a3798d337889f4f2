/*
 * Drives the market app's screens through Robolectric against StubServerTestBase's server. In each
 * test, next yields the intent that a screen started for a given activity class, and launch opens
 * that activity from it, so a flow is followed screen by screen. mainOnTab opens MainActivity on a
 * tab index, and texts gathers the strings under a view that the assertions search and
 * order-check. Most checks poll with Wait.untilClock until server data has been bound into the
 * views.
 */
package com.selvatix.mobile.market.activities;

import static com.selvatix.testsupport.Screens.launch;
import static com.selvatix.testsupport.Screens.mainOnTab;
import static com.selvatix.testsupport.Screens.next;
import static com.selvatix.testsupport.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.android.CaptureActivity;
import com.selvatix.core.security.SecurityUtils;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.beans.AdData;
import com.selvatix.mobile.market.interfaces.DialogListener;
import com.selvatix.mobile.market.utils.ViewUtils;
import com.selvatix.mobile.market.widget.ObservableRecyclerView;
import com.selvatix.mobile.market.widget.dialog.SdcardDialog;
import com.selvatix.testsupport.StubServerTestBase;
import com.selvatix.testsupport.Wait;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The launcher's side: the splash, the main screen's four tabs, search, the manage menu, the scan
 * button and exit, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends StubServerTestBase {

	@Test
	public void splashReachesMainScreenWithFourTabs() {
		KyxSplashActivity splash = launch(KyxSplashActivity.class, null);
		Wait.untilClock(splash::isFinishing);
		MainActivity main = launch(MainActivity.class, next(splash, MainActivity.class));
		assertTrue(texts(main.findViewById(R.id.main_table_pager_indicator))
				.containsAll(Arrays.asList("首页", "分类", "排行", "管理")));
	}

	@Test
	public void backOnTheSplashLeavesWithoutOpeningTheMainScreen() {
		ActivityController<KyxSplashActivity> splash =
				Robolectric.buildActivity(KyxSplashActivity.class).create().start().resume();
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start runs; decoding the file needs java.io opened (pom argLine)
	public void onlineSplashCoverIsFetchedOnTheSecondStartAndShownOnTheThird() {
		Application app = RuntimeEnvironment.getApplication();
		String key = KyxSplashActivity.SPLASH_PICTURE_CONFIG;
		launch(KyxSplashActivity.class, null);
		Wait.until(() -> !MobclickAgent.getConfigParams(app, key).isEmpty());
		launch(KyxSplashActivity.class, null);
		File cover = new File(MobileUtils.getExternalMemoryFile(app), "selvatix/datas/covers/"
				+ SecurityUtils.getMd5(MobclickAgent.getConfigParams(app, key), "UTF-8"));
		Wait.until(cover::exists);
		View shown = launch(KyxSplashActivity.class, null).findViewById(R.id.kyxSplashImgAd);
		// the served cover (320x180), not the built-in kyx_splash (72x128)
		assertEquals(320, ((BitmapDrawable) shown.getBackground()).getBitmap().getWidth());
	}

	@Test
	public void homeTabShowsServerBannersAndSections() {
		MainActivity main = mainOnTab(0);
		Wait.untilClock(() -> texts(main).containsAll(Arrays.asList("热门新游", "极速赛车", "功夫大师")));
		// one dot per banner
		Wait.untilClock(() -> ((ViewGroup) main.findViewById(R.id.circle_lv)).getChildCount() == 3);
	}

	@Test
	public void bannersOpenTheDetailOrTheAlbumTheirHrefNames() {
		MainActivity main = mainOnTab(0);
		Wait.untilClock(() -> banner(main, "t=1,id=1004") != null && banner(main, "t=2,id=1") != null);
		banner(main, "t=1,id=1004").performClick();
		DetailActivity detail = launch(DetailActivity.class, next(main, DetailActivity.class));
		Wait.untilClock(() -> texts(detail).contains("功夫大师"));
		banner(main, "t=2,id=1").performClick();
		AlbumActivity album = launch(AlbumActivity.class, next(main, AlbumActivity.class));
		Wait.untilClock(() -> texts(album).containsAll(Arrays.asList("星际射击", "PSP 山脊赛车")));
	}

	/** The banner page whose ad has this href, or null. */
	private static View banner(MainActivity main, String href) {
		ViewGroup pager = main.findViewById(R.id.index_banner_viewpager);
		// The null check on pager inside the loop condition makes this return null before the
		// pager exists, so Wait can keep polling.
		for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
			Object ad = pager.getChildAt(i).getTag();
			if (ad instanceof AdData && href.equals(((AdData) ad).getHref())) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void categoryOpensItsListByUpdateTimeAndLoadsPageTwoAtItsEnd() {
		MainActivity main = mainOnTab(1);
		Wait.untilClock(() -> texts(main).contains("多人游戏"));
		// Every touchable row whose texts contain the category name is clicked.
		for (View row : main.findViewById(R.id.kyx_category_recyclerview).getTouchables()) {
			if (texts(row).contains("新游")) {
				row.performClick();
			}
		}
		CategorySecondActivity screen = launch(CategorySecondActivity.class, next(main, CategorySecondActivity.class));
		RecyclerView list = screen.findViewById(R.id.secondCategoryRv);
		// a header row, then the first page's 20 games, newest first
		Wait.untilClock(() -> list.getAdapter().getItemCount() == 21);
		List<String> shown = texts(screen);
		assertTrue(shown.contains("新游"));
		assertTrue(shown.indexOf("二十一点") < shown.indexOf("僵尸突围"));
		assertTrue(shown.indexOf("僵尸突围") < shown.indexOf("极速赛车"));
		list.smoothScrollToPosition(20);
		Wait.untilClock(() -> list.getAdapter().getItemCount() == 25);
		assertTrue(server.requests().stream().anyMatch(r -> r.contains("game_category_list.php")
				&& r.contains("tid=-1") && r.contains("order=0") && r.contains("pagenum=2")));
		list.scrollToPosition(24);
		Wait.untilClock(() -> texts(list).contains("卡丁车大赛"));
	}

	@Test
	public void rankTabSwitchesFromWeekToMonth() {
		MainActivity main = mainOnTab(2);
		View rank = main.findViewById(R.id.kyx_rank_recyclerview);
		Wait.untilClock(() -> texts(rank).contains("僵尸突围"));
		assertTrue(texts(rank).indexOf("功夫大师") < texts(rank).indexOf("僵尸突围"));
		main.findViewById(R.id.month_rank_layout).performClick();
		Wait.untilClock(() -> texts(rank).contains("欢乐麻将"));
		assertTrue(texts(rank).indexOf("星际射击") < texts(rank).indexOf("功夫大师"));
	}

	@Test
	public void searchByKeywordListsMatchesAndKeepsHistory() {
		MainActivity main = mainOnTab(0);
		main.findViewById(R.id.indexSearchClick).performClick();
		SearchActivity search = launch(SearchActivity.class, next(main, SearchActivity.class));
		((EditText) search.findViewById(R.id.searchEdit)).setText("赛车");
		search.findViewById(R.id.searchBtn).performClick();
		Wait.untilClock(() -> texts(search.findViewById(R.id.searchHistoryLv)).contains("赛车"));
		SearchResultActivity result = launch(SearchResultActivity.class, next(search, SearchResultActivity.class));
		View list = result.findViewById(R.id.searchResultRv);
		Wait.untilClock(() -> texts(list).containsAll(Arrays.asList("极速赛车", "PSP 山脊赛车")));
		assertFalse(texts(list).contains("泡泡龙"));
	}

	@Test
	public void manageTabCountsTheControllerDownload() {
		MainActivity main = mainOnTab(3);
		Wait.untilClock(() -> main.findViewById(R.id.controller_layout) != null);
		assertFalse(main.findViewById(R.id.download_count_text).isShown());
		main.findViewById(R.id.controller_layout).performClick();
		// the confirm dialog: right button fetches the controller by package name and downloads it
		Wait.untilClock(() -> ShadowDialog.getLatestDialog() != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.kyx_dialog_rightbtn).performClick();
		Wait.untilClock(() -> main.findViewById(R.id.download_count_text).isShown());
		assertEquals("1", ((TextView) main.findViewById(R.id.download_count_text)).getText().toString());
	}

	@Test
	public void qrButtonOpensScanner() {
		MainActivity main = mainOnTab(0);
		main.findViewById(R.id.indexBarcodeBtn).performClick();
		next(main, CaptureActivity.class);
	}

	@Test
	public void doubleBackExits() {
		MainActivity main = mainOnTab(0);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
	}

	@Test
	public void retryButtonSendsToSettingsOnceThenReloads() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is saved so it can be restored before the second click.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		server.setFailing(true);
		MainActivity main = mainOnTab(0);
		// Two getParent steps reach the home page's container, which also holds the error button.
		View home = (View) main.findViewById(R.id.kyx_index_recyclerview).getParent().getParent();
		TextView retry = home.findViewById(R.id.error_btn);
		Wait.untilClock(() -> retry.isShown() && "设置网络".equals(retry.getText().toString()));
		retry.performClick();
		assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		shadowOf(cm).setActiveNetworkInfo(network);
		server.setFailing(false);
		retry.performClick();
		Wait.untilClock(() -> texts(home).contains("热门新游"));
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void headerFollowsTheListAndOtherTabsLineUp() {
		MainActivity main = mainOnTab(0);
		ObservableRecyclerView home = main.findViewById(R.id.kyx_index_recyclerview);
		ObservableRecyclerView rank = main.findViewById(R.id.kyx_rank_recyclerview);
		Wait.untilClock(() -> texts(home).contains("热门新游") && texts(rank).contains("功夫大师"));
		View header = main.findViewById(R.id.main_selected_change_header);
		home.scrollBy(0, 20);
		assertEquals(-20f, header.getTranslationY(), 0.5f);
		home.scrollBy(0, 400);
		// Truncated to int first, so the header check and the rank list's integer scroll offset
		// use the same value.
		float collapsed = (int) (100 * ViewUtils.SCALE);
		assertEquals(-collapsed, header.getTranslationY(), 0.5f);
		assertEquals((int) collapsed, rank.getCurrentScrollY());
	}

	@Test
	public void emptySearchUsesTheHintAndHistoryCanBeCleared() {
		Intent intent = new Intent().putExtra("searchKey", "射击");
		SearchActivity search = launch(SearchActivity.class, intent);
		search.findViewById(R.id.searchBtn).performClick();
		assertEquals("射击", next(search, SearchResultActivity.class).getStringExtra("key"));
		ListView history = search.findViewById(R.id.searchHistoryLv);
		Wait.untilClock(() -> texts(history).contains("射击"));
		history.performItemClick(null, history.getCount() - 1, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.kyx_dialog_rightbtn).performClick();
		Wait.untilClock(() -> !texts(history).contains("射击"));
	}

	@Test
	public void downloadFolderDialogReportsTheDefaultRowOnce() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<Object> picked = new ArrayList<Object>();
		SdcardDialog dialog = new SdcardDialog(activity, new DialogListener() {
			public void rightButtonService(Object obj) {
				picked.add(obj);
			}

			public void leftButtonService(Object obj) {
			}
		});
		dialog.show();
		shadowOf((ListView) dialog.findViewById(R.id.listview_card)).performItemClick(0);
		// A one-element list proves the path was reported exactly once.
		assertEquals(Arrays.asList(MobileUtils.getExternalMemoryPath(activity)), picked);
	}
}
