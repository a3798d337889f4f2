/*
 * Callback that reports a clicked view together with its position.
 */
package com.selvatix.mobile.market.adapters;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View v, int position);
}
