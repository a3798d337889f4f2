package com.selvatix.mobile.market.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.mobile.market.fragments.PagingProcess;
import com.selvatix.testsupport.StubServerTestBase;
import com.selvatix.testsupport.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

/** J3 paging: a category list's second page from the stand-in server. */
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
}
