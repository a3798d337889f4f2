/*
 * Scales a view tree laid out in design pixels to the screen. initScreenScale must run first to
 * set SCALE, because while SCALE is 0 every scaled size becomes 0. relayoutViewHierarchy then
 * walks the tree depth-first, and scaleView multiplies each view's layout params, padding and
 * TextView text size in place. unbindDrawables is a separate teardown walk that detaches
 * background callbacks and image drawables, then empties each non-adapter group.
 */
package com.selvatix.mobile.market.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 按 720px 设计宽度缩放界面：布局中的 px 尺寸（宽高、边距、内边距、字号）乘以 SCALE。
 */
public class ViewUtils {

	/** 设计稿宽度（px），与 KyxMobileApplication 一致 */
	private static final float UI_DESIGN_WIDTH = 720f;

	/** 屏幕宽度 / 设计宽度；0 表示尚未计算 */
	public static float SCALE = 0f;

	public static void initScreenScale(Context context) {
		// Example: a 1080-pixel-wide screen gives 1080 / 720 = 1.5, so a 100 px width becomes 150.
		SCALE = context.getResources().getDisplayMetrics().widthPixels / UI_DESIGN_WIDTH;
	}

	public static int getScaleNum(int num) {
		// The cast truncates toward zero. For example, 3 px at SCALE 0.75 is 2.25 and is stored as
		// 2.
		return (int) (num * SCALE);
	}

	/** 缩放 view 及其所有子 view；同一棵树只应调用一次 */
	public static void relayoutViewHierarchy(View view) {
		if (view == null) {
			return;
		}
		scaleView(view);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				relayoutViewHierarchy(group.getChildAt(i));
			}
		}
	}

	private static void scaleView(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null) {
			scaleLayoutParams(params);
		}
		view.setPadding(getScaleNum(view.getPaddingLeft()), getScaleNum(view.getPaddingTop()),
				getScaleNum(view.getPaddingRight()), getScaleNum(view.getPaddingBottom()));
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			// getTextSize is already in pixels, so the product is set with COMPLEX_UNIT_PX to
			// avoid a second density conversion.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * SCALE);
		}
	}

	/** 缩放固定宽高和边距；MATCH_PARENT / WRAP_CONTENT 不变 */
	public static void scaleLayoutParams(ViewGroup.LayoutParams params) {
		// MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative, so the > 0 test skips them. A size
		// of 0 also stays 0.
		if (params.width > 0) {
			params.width = getScaleNum(params.width);
		}
		if (params.height > 0) {
			params.height = getScaleNum(params.height);
		}
		if (params instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) params;
			mp.leftMargin = getScaleNum(mp.leftMargin);
			mp.topMargin = getScaleNum(mp.topMargin);
			mp.rightMargin = getScaleNum(mp.rightMargin);
			mp.bottomMargin = getScaleNum(mp.bottomMargin);
		}
	}

	/** 解除 view 树上图片的引用，便于回收 */
	public static void unbindDrawables(View view) {
		Drawable background = view.getBackground();
		if (background != null) {
			background.setCallback(null);
		}
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}
		// AdapterView children are neither walked nor removed, because AdapterView throws on
		// removeAllViews.
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
			group.removeAllViews();
		}
	}
}
