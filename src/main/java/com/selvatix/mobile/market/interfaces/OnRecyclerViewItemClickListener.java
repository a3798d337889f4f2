/*
 * Callback receiving the clicked view, its bound data object, and its list position.
 */
package com.selvatix.mobile.market.interfaces;

import android.view.View;

/**
 * @description: 列表项点击事件监听类
 */
public interface OnRecyclerViewItemClickListener {
    void onItemClick(View view, Object data, int position);
}
