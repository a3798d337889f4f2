package com.selvatix.mobile.market.http;

import static com.selvatix.testsupport.Screens.launch;
import static com.selvatix.testsupport.Screens.next;
import static com.selvatix.testsupport.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.activities.AlbumActivity;
import com.selvatix.mobile.market.activities.DetailActivity;
import com.selvatix.mobile.market.activities.DetailMoreGameActivity;
import com.selvatix.mobile.market.fragments.PagingProcess;
import com.selvatix.testsupport.StubServerTestBase;
import com.selvatix.testsupport.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** J3 paging, J6 detail, J7 album against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MarketJobsTest extends StubServerTestBase {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ArrayList<GameItem> datas = new ArrayList<GameItem>();
	private PagingProcess<GameItem> paging;

	@Test
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void categoryListLoadsPageTwoInUpdateOrder() {
		// CategorySecondActivity's listener and parameters ("new games", by update time).
		paging = new PagingProcess<GameItem>(ctx, datas, ApiUrl.API_CATEGORY_LIST(),
				new DaoListenerAdapter<ResponseResult<GameItem>>() {
					public void onLoaded(ResponseResult<GameItem> result) {
						paging.resultHandler(result.getTotal(), result.getPagenum(), (ArrayList) result.getRows());
					}
				}, null);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("tid", "-1");
		params.put("order", "0");
		paging.refreshPageRequest(params);
		Wait.until(() -> datas.size() == 20);
		paging.nextPageRequest(params);
		Wait.until(() -> datas.size() == 24);

		assertTrue(server.requests().stream().anyMatch(r -> r.contains("game_category_list.php") && r.contains("pagenum=2")));
		assertEquals("二十一点", datas.get(0).getTitle());
		assertEquals("卡丁车大赛", datas.get(23).getTitle());
		for (int i = 1; i < datas.size(); i++) {
			assertTrue(datas.get(i - 1).getUpdatetime().compareTo(datas.get(i).getUpdatetime()) >= 0);
		}
	}

	@Test
	public void detailShowsTheGameAndOpensItsRelatedList() {
		Intent intent = new Intent(ctx, DetailActivity.class).putExtra("appid", 1004L).putExtra("title", "功夫大师");
		DetailActivity detail = launch(DetailActivity.class, intent);
		Wait.until(() -> texts(detail).containsAll(Arrays.asList("1.5.0", "动作", "相关游戏", "忍者传说")));

		// "More" beside the related games: the games of the same category.
		detail.findViewById(R.id.title_more).performClick();
		DetailMoreGameActivity list = launch(DetailMoreGameActivity.class, next(detail, DetailMoreGameActivity.class));
		Wait.until(() -> texts(list).containsAll(Arrays.asList("功夫大师", "FC 冒险岛", "忍者传说")));
		assertFalse(texts(list).contains("星际射击"));
	}

	@Test
	public void albumListsItsGames() {
		Intent intent = new Intent(ctx, AlbumActivity.class).putExtra("id", 2).putExtra("title", "经典模拟");
		AlbumActivity album = launch(AlbumActivity.class, intent);
		Wait.until(() -> texts(album).contains("PSP 山脊赛车"));
		List<String> shown = texts(album);
		assertTrue(shown.indexOf("FC 冒险岛") < shown.indexOf("GBA 口袋冒险"));
		assertTrue(shown.indexOf("GBA 口袋冒险") < shown.indexOf("PSP 山脊赛车"));
		assertFalse(shown.contains("功夫大师"));
	}
}
