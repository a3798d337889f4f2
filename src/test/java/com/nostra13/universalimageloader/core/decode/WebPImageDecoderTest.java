package com.nostra13.universalimageloader.core.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.selvatix.mobile.market.utils.ImageLoaderUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** J21: a WebP image loads through the app's image loader (UIL with WebPImageDecoder). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPImageDecoderTest {

	@Test
	public void webpImageDecodes() throws Exception {
		Bitmap src = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.RED);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.webp");
		try (FileOutputStream out = new FileOutputStream(file)) {
			src.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, out);
		}

		// The application's onCreate has run ImageLoaderUtil.initLoader.
		Bitmap bitmap = ImageLoaderUtil.getImageLoader().loadImageSync(
				"file://" + file.getAbsolutePath(), ImageLoaderUtil.getDisplayImageOptions());

		assertNotNull(bitmap);
		assertEquals(40, bitmap.getWidth());
		assertEquals(30, bitmap.getHeight());
		assertEquals(Color.RED, bitmap.getPixel(20, 15));
	}
}
