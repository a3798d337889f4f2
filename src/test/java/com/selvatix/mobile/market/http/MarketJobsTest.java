package com.selvatix.mobile.market.http;

import static com.selvatix.testsupport.Screens.launch;
import static com.selvatix.testsupport.Screens.mainOnTab;
import static com.selvatix.testsupport.Screens.next;
import static com.selvatix.testsupport.Screens.texts;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.activities.CategorySecondActivity;
import com.selvatix.mobile.market.activities.MainActivity;
import com.selvatix.testsupport.StubServerTestBase;
import com.selvatix.testsupport.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J3 paging: the category tab's "新游" list asks for its second page when scrolled to its end. */
@RunWith(RobolectricTestRunner.class)
public class MarketJobsTest extends StubServerTestBase {

	@Test
	public void categoryListLoadsPageTwoAtItsEnd() {
		MainActivity main = mainOnTab(1);
		Wait.untilClock(() -> texts(main).contains("新游"));
		for (View row : main.findViewById(R.id.kyx_category_recyclerview).getTouchables()) {
			if (texts(row).contains("新游")) {
				row.performClick();
			}
		}
		CategorySecondActivity screen = launch(CategorySecondActivity.class, next(main, CategorySecondActivity.class));
		RecyclerView list = screen.findViewById(R.id.secondCategoryRv);
		// a header row, then the first page's 20 games
		Wait.untilClock(() -> list.getAdapter().getItemCount() == 21);
		list.smoothScrollToPosition(20);
		Wait.untilClock(() -> list.getAdapter().getItemCount() == 25);
		assertTrue(server.requests().stream().anyMatch(r -> r.contains("game_category_list.php")
				&& r.contains("tid=-1") && r.contains("order=0") && r.contains("pagenum=2")));
		list.scrollToPosition(24);
		Wait.untilClock(() -> texts(list).contains("卡丁车大赛"));
	}
}
