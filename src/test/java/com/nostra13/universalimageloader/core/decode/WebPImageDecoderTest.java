/*
 * Opens the main screen on its first tab against the stub server. It then waits, on the test
 * clock, until some page of the banner pager shows an image whose top-left pixel is opaque
 * magenta. Native graphics mode is needed so decoded bitmaps hold real pixels that getPixel can
 * read.
 */
package com.nostra13.universalimageloader.core.decode;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.activities.MainActivity;
import com.selvatix.testsupport.Screens;
import com.selvatix.testsupport.StubServerTestBase;
import com.selvatix.testsupport.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The home tab's .webp banner loads through the app's image loader (UIL with WebPImageDecoder). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPImageDecoderTest extends StubServerTestBase {

	@Test
	public void webpBannerShowsInItsColour() {
		MainActivity main = Screens.mainOnTab(0);
		// stubs/data/banner_2.webp is solid magenta
		Wait.untilClock(() -> shows(main.findViewById(R.id.index_banner_viewpager), 0xffff00ff));
	}

	private static boolean shows(ViewGroup pager, int colour) {
		// The null check sits in the loop condition, so a screen without the pager makes the poll
		// return false and the wait retries instead of throwing.
		for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
			Drawable d = ((ImageView) pager.getChildAt(i)).getDrawable();
			// Only BitmapDrawables are sampled, so a drawable of another kind shown before the
			// banner is not counted.
			if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getPixel(0, 0) == colour) {
				return true;
			}
		}
		return false;
	}
}
