/*
 * Converts a Drawable to a Bitmap and makes a rounded-corner copy of a bitmap. The two can be
 * chained to round an icon of any Drawable type.
 */
package com.selvatix.mobile.market.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * 图标的 Bitmap 转换与圆角处理。
 */
public class KyxBitmapUtils {

	/** Drawable 转 Bitmap：BitmapDrawable 直接取图，其它按固有尺寸绘制 */
	public static Bitmap drawableToBitMap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			// This returns the drawable's own bitmap, not a new one, so recycling it affects the
			// drawable too.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// A drawable with no intrinsic size, such as a ColorDrawable (which reports -1), is drawn
		// at 1x1. Without this, createBitmap would throw on a zero or negative size.
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/** 返回圆角半径为 pixels 的新图 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawARGB(0, 0, 0, 0);
		// The rounded rectangle is drawn first as a mask. With SRC_IN set next, the bitmap's
		// pixels are kept only where the mask is opaque, so the corners outside the curve stay
		// transparent.
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
