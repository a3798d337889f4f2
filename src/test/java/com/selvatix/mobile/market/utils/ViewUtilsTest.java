/*
 * Checks under Robolectric that ViewUtils scales a view's layout size, margins, padding and pixel
 * text size by screen width over design width. The 360dp-wide xxhdpi screen (density 3) is 1080
 * px, so the scale is 1080 / 720 = 1.5. SCALE is a shared static, so the test saves it and puts it
 * back.
 */
package com.selvatix.mobile.market.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Layout px values are design px on a 720 px wide screen; a 1080 px screen scales them by 1.5. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w360dp-h640dp-xxhdpi")
public class ViewUtilsTest {

	/**
	 * Captured when the test instance is built, before initScreenScale overwrites the static.
	 */
	private final float oldScale = ViewUtils.SCALE;

	@After
	public void restore() {
		ViewUtils.SCALE = oldScale;
	}

	@Test
	public void hierarchyIsScaledFromTheDesignWidth() {
		Application app = RuntimeEnvironment.getApplication();
		// 360 dp × 3 = 1080 px; 1080 / 720 = 1.5.
		ViewUtils.initScreenScale(app);
		assertEquals(1.5f, ViewUtils.SCALE, 0f);

		LinearLayout root = new LinearLayout(app);
		TextView text = new TextView(app);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(200, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.setMargins(10, 20, 0, 4);
		text.setPadding(8, 0, 8, 2);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28);
		root.addView(text, lp);

		// 200 × 1.5 = 300.
		ViewUtils.relayoutViewHierarchy(root);

		assertEquals(300, lp.width);
		// MATCH_PARENT is a flag value, not a size, so scaling must leave it alone.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lp.height);
		assertEquals(15, lp.leftMargin);
		assertEquals(30, lp.topMargin);
		assertEquals(6, lp.bottomMargin);
		assertEquals(12, text.getPaddingLeft());
		assertEquals(3, text.getPaddingBottom());
		// 28 px × 1.5 = 42 px.
		assertEquals(42f, text.getTextSize(), 0f);
		assertEquals(45, ViewUtils.getScaleNum(30));
	}
}
