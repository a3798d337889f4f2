/*
 * Subclasses Switch only to add toggle(Context, boolean). That method swaps the track drawable
 * between an open and a closed resource and redraws, leaving the checked state and any listener
 * untouched, so the caller keeps track of the state itself.
 */
package com.selvatix.mobile.market.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

import com.selvatix.mobile.market.R;

/**
 * 设置页的开关。toggle(Context, boolean)只切换开关的样子，不再触发setChecked。
 */
public class SwitchButton extends Switch {

	public SwitchButton(Context context) {
		super(context);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * 开关动画：轨道换成开/关的图。
	 */
	public void toggle(Context context, boolean checked) {
		setTrackDrawable(context.getResources().getDrawable(
				checked ? R.drawable.switch_btn_open : R.drawable.switch_btn_close));
		invalidate();
	}
}
