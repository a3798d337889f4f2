/*
 * Loads one of two rotation animations from the app's anim resources and starts it on the given
 * ImageView. Each call loads a fresh Animation, which replaces any animation already running on
 * that view.
 */
package com.selvatix.mobile.market.utils;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.selvatix.mobile.market.R;

/**
 * 加载图标的旋转动画。
 */
public class KyxAnimationUtil {

	/** 加载中状态的图标旋转 */
	public static void startLoadingAni(ImageView imageView, Context context) {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_rotate);
		imageView.startAnimation(animation);
	}

	/** 等待对话框的图标旋转 */
	public static void startInterruptAni(ImageView imageView, Context context) {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.kyx_interrupt_rotate);
		imageView.startAnimation(animation);
	}
}
