/*
 * Builds a row of dot ImageViews, one per ad item, inside a LinearLayout supplied by the caller,
 * and later moves the highlight between them. Each dot is tagged with its index when it is
 * created, and setPositionSelect reads those tags to find which dot to highlight, so the
 * constructor must run before any selection call.
 */
package com.selvatix.mobile.market.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.beans.AdData;
import com.selvatix.mobile.market.utils.ViewUtils;

import java.util.List;

/**
 * 页面切换小圆点
 */
public class CirclePageIndicatorLayout {
    /**
     * Spacing on every side of each dot, scaled by ViewUtils.SCALE; with SCALE 2 each dot is 24 px
     * square with 10 px around it.
     */
    private static final int Margin = (int) (5 * ViewUtils.SCALE);

    private LinearLayout mKeywordsLayout;

    public CirclePageIndicatorLayout(Context context, LinearLayout mKeywordsLayout, List<AdData> datas) {
        this.mKeywordsLayout = mKeywordsLayout;
        initCircleIndicatorView(context, mKeywordsLayout, datas);
    }

    /**
     * Makes one dot in the default look; the caller swaps in the selected drawable where needed.
     */
    private ImageView createTextView(Context context) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (12 * ViewUtils.SCALE), (int) (12 * ViewUtils.SCALE));
        lp.leftMargin = Margin;
        lp.rightMargin = Margin;
        lp.topMargin = Margin;
        lp.bottomMargin = Margin;
        ImageView img = new ImageView(context);
        img.setLayoutParams(lp);
        img.setFocusableInTouchMode(false);
        img.setBackgroundResource(R.drawable.index_head_circle_def);
        return img;
    }

    /**
     * Adds one dot per item; the first dot starts selected.
     */
    public void initCircleIndicatorView(Context context, LinearLayout mKeywordsLayout, List<AdData> datas) {
        // Only the list's size is used; an empty list adds no dots.
        int length = datas.size();
        for (int i = 0; i < length; i++) {
            ImageView keywordView = createTextView(context);
            if (i == 0) {
                keywordView.setBackgroundResource(R.drawable.index_head_circle_select);
            }
            // setPositionSelect reads this Integer tag back to match a position.
            keywordView.setTag(i);
            mKeywordsLayout.addView(keywordView);
        }
    }

    /**
     * Resets every dot to the default drawable and highlights the one whose tag equals position; a
     * position with no matching tag leaves all dots unselected.
     */
    public void setPositionSelect(int position) {
        // Returns early until dots exist.
        if (mKeywordsLayout == null || mKeywordsLayout.getChildCount() == 0) {
            return;
        }
        for (int i = 0; i < mKeywordsLayout.getChildCount(); i++) {
            int index = (Integer) mKeywordsLayout.getChildAt(i).getTag();
            mKeywordsLayout.getChildAt(i).setBackgroundResource(R.drawable.index_head_circle_def);
            if (index == position) {
                mKeywordsLayout.getChildAt(index).setBackgroundResource(R.drawable.index_head_circle_select);
            }
        }
    }

    public interface TextViewOnClickListener {
        public void onClick(View v);
    }
}
