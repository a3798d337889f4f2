/*
 * Exercises URLConnectionDaoAPI's cache rules and PagingProcess's merging of page answers. get()
 * sends one request with a given cache time and collects a Recorder's event names until the
 * awaited one, or any error, appears. hits() counts the server request lines that contain a path,
 * so the tests can tell whether a request actually went out.
 */
package com.selvatix.mobile.market.http;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.security.SecurityUtils;
import com.selvatix.mobile.market.beans.Category;
import com.selvatix.mobile.market.dir.DirManager;
import com.selvatix.mobile.market.fragments.PagingProcess;
import com.selvatix.mobile.market.http.impl.URLConnectionDaoAPI;
import com.selvatix.mobile.market.http.utils.HttpUtils;
import com.selvatix.testsupport.StubServerTestBase;
import com.selvatix.testsupport.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/** The rules URLConnectionDaoAPI and PagingProcess apply to market responses. */
@RunWith(RobolectricTestRunner.class)
public class DaoRulesTest extends StubServerTestBase {

	private final Context ctx = RuntimeEnvironment.getApplication();

	private Recorder<ResponseResult<Category>> get(String url, long cacheTime, String until) {
		DaoRequest request = new DaoRequest();
		request.setUrl(url);
		request.setCacheTime(cacheTime);
		Recorder<ResponseResult<Category>> rec = new Recorder<ResponseResult<Category>>() {
		};
		new URLConnectionDaoAPI().get(request, rec);
		// The wait ends on the awaited event or on any error entry, so a failure does not run
		// until time out.
		Wait.until(() -> rec.events.contains(until) || rec.events.toString().contains("error"));
		return rec;
	}

	private long hits(String path) {
		return new ArrayList<String>(server.requests()).stream().filter(r -> r.contains(path)).count();
	}

	@Test
	public void freshCacheAnswersAloneAndStaleCacheRevalidates() throws Exception {
		String url = HttpUtils.createGetUrl(ctx, ApiUrl.API_GAME_CATEGORY());
		File cacheFile = new File(DirManager.getInstance().getPath("/cache/servers"),
				SecurityUtils.getMd5(url, "UTF-8"));

		Recorder<ResponseResult<Category>> first = get(url, 60000, "loaded");
		assertEquals(Arrays.asList("prepare", "loaded"), first.events);
		assertEquals("模拟器", first.result.getRows().get(2).getTitle());
		long hits = hits("/moapi/game_category.php");

		// Within the cache time: the cached body only, no request.
		Recorder<ResponseResult<Category>> fresh = get(url, 60000, "refresh");
		// The sleep and a trivially true Wait give any late callback or request time to show up
		// before the events and hits are compared.
		Thread.sleep(300);
		Wait.until(() -> true);
		assertEquals(Arrays.asList("prepare", "loaded", "refresh"), fresh.events);
		assertEquals(hits, hits("/moapi/game_category.php"));

		// Past it: the cache is shown, the server asked again, and the same body is no update.
		cacheFile.setLastModified(System.currentTimeMillis() - 120000);
		Recorder<ResponseResult<Category>> stale = get(url, 60000, "noneupdate");
		assertEquals(Arrays.asList("prepare", "loaded", "refresh", "noneupdate"), stale.events);
		assertEquals(hits + 1, hits("/moapi/game_category.php"));
	}

	@Test
	public void failuresWithoutCacheReportTheirCodes() {
		server.setFailing(true);
		assertEquals(Arrays.asList("prepare", "error:-9997"),
				get(HttpUtils.createGetUrl(ctx, ApiUrl.API_INDEX_AD()), 0, "loaded").events);
		server.setFailing(false);
		// A body that is not in the market encoding (the plain update answer) cannot be parsed.
		assertEquals(Arrays.asList("prepare", "error:-9998"),
				get("http://update.example/update/check?packagename=x", 0, "loaded").events);
	}

	@Test
	public void lateAnswerForAnEarlierPageReplacesOnlyThatPage() {
		ArrayList<GameItem> datas = new ArrayList<GameItem>();
		// The page requests themselves fail; their answers are given by hand below.
		server.setFailing(true);
		Recorder<ResponseResult<GameItem>> requests = new Recorder<ResponseResult<GameItem>>() {
		};
		PagingProcess<GameItem> paging = new PagingProcess<GameItem>(ctx, datas, ApiUrl.API_GAME_RANK_LIST(),
				requests, null);
		HashMap<String, Object> params = new HashMap<String, Object>();
		paging.resultHandler(100, 1, page("a"));
		paging.nextPageRequest(params);
		paging.resultHandler(100, 2, page("b"));
		paging.nextPageRequest(params);
		paging.resultHandler(100, 3, page("c"));
		paging.nextPageRequest(params);
		// Page 2 answered again after page 3 arrived.
		paging.resultHandler(100, 2, page("B"));
		// One error for each of the three nextPageRequest calls shows that every real request has
		// settled before datas is read.
		Wait.until(() -> requests.events.stream().filter(e -> e.startsWith("error")).count() == 3);

		List<GameItem> expected = new ArrayList<GameItem>(page("a"));
		expected.addAll(page("B"));
		expected.addAll(page("c"));
		assertEquals(titles(expected), titles(datas));
	}

	private static ArrayList<GameItem> page(String name) {
		ArrayList<GameItem> list = new ArrayList<GameItem>();
		for (int i = 0; i < 20; i++) {
			GameItem item = new GameItem();
			item.setTitle(name + i);
			list.add(item);
		}
		return list;
	}

	private static List<String> titles(List<GameItem> items) {
		return items.stream().map(GameItem::getTitle).collect(Collectors.toList());
	}
}
