/*
 * Turns a list of hot search terms into clickable chip TextViews and wraps them into horizontal
 * rows, which it adds to a vertical LinearLayout supplied by the caller. Row breaks come from
 * adding up each chip's measured width and comparing the sum against the screen width minus a side
 * allowance. Each chip carries its SearchHot as its tag and sends clicks through this object to
 * the single callback given at construction, so the callback can read the tapped item from the
 * view's tag.
 */
package com.selvatix.mobile.market.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.beans.SearchHot;
import com.selvatix.mobile.market.utils.ViewUtils;

import java.util.List;

/**
 * 动态生成热词按钮并按行排列，实现了onclick方法，回调接口
 */
public class HotTextViewLayout implements View.OnClickListener {
    private static final int PADING_TOP_BOTTOM = (int) (12 * ViewUtils.SCALE);// 12
    private static final int PADING_LEFT_RIGHT = (int) (34 * ViewUtils.SCALE);// 34
    private static final int MARGIN_LEFT_RIGHT = (int) (12 * ViewUtils.SCALE);// 12
    private static final int MARGIN_TOP_BOTTOM = (int) (10 * ViewUtils.SCALE);// 10

    /**
     * Receiver of every chip click; may be null, in which case taps are ignored.
     */
    private TextViewOnClickListener clickListener;

    public HotTextViewLayout(Context context, TextViewOnClickListener clickListener, LinearLayout mKeywordsLayout,
                             List<SearchHot> keywords) {
        this.clickListener = clickListener;
        initSearchKeywordsView(context, mKeywordsLayout, keywords);

    }

    private TextView createTextView(Context context, String text) {
        // Fixed chip height of 68 * SCALE; the width follows the text.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (68 * ViewUtils.SCALE));
        lp.leftMargin = MARGIN_LEFT_RIGHT;
        lp.rightMargin = MARGIN_LEFT_RIGHT;
        lp.topMargin = MARGIN_TOP_BOTTOM;
        lp.bottomMargin = MARGIN_TOP_BOTTOM;
        TextView view = new TextView(context);
        view.setText(text);
        view.setLayoutParams(lp);
        view.setPadding(PADING_LEFT_RIGHT, PADING_TOP_BOTTOM, PADING_LEFT_RIGHT, PADING_TOP_BOTTOM);
        view.setFocusableInTouchMode(false);
        view.setGravity(Gravity.CENTER);
        // Size is in raw pixels so it scales with ViewUtils.SCALE like the paddings, and the
        // row-break pass measures text with this same paint.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (28 * ViewUtils.SCALE));
        view.setTextColor(context.getResources().getColor(R.color.kyx_333333));
        view.setBackgroundResource(R.drawable.search_textview_bg);
        return view;
    }

    /**
     * Lays the keywords out in rows, starting a new row when the next one would exceed the display width.
     */
    public void initSearchKeywordsView(Context context, LinearLayout mKeywordsLayout, List<SearchHot> keywords) {

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        float itemTotalWidth = 0;
        // Usable row width: screen width less 48 * SCALE.
        int displayWidth = context.getResources().getDisplayMetrics().widthPixels - (int) (48 * ViewUtils.SCALE);
        LinearLayout horizontalLinearLayout = null;
        int length = keywords.size();
        for (int i = 0; i < length; i++) {
            String text = keywords.get(i).getTitle();
            // 限制关键字的长度在9个字符内
            if (text.length() > 9)
                text = text.substring(0, 9);
            TextView keywordView = createTextView(context, text);
            keywordView.setTag(keywords.get(i));
            // Space a chip takes in its row: text width plus both paddings plus both margins. With
            // SCALE 1 and text measuring 100 px, this is 100 + 68 + 24 = 192 px. It must follow
            // createTextView so the paint already has the chip's text size.
            float currentWidth = keywordView.getPaint().measureText(text) + PADING_LEFT_RIGHT * 2 + MARGIN_LEFT_RIGHT * 2;
            itemTotalWidth += currentWidth;
            // The first chip always opens a row. When the running total overflows, the new row
            // starts with this chip's width alone, and a chip wider than displayWidth still gets a
            // row of its own.
            if (horizontalLinearLayout == null || (itemTotalWidth) > displayWidth) {
                itemTotalWidth = currentWidth;
                horizontalLinearLayout = getHorizontalLinearLayout(context, lp);
                mKeywordsLayout.addView(horizontalLinearLayout);
            }
            keywordView.setOnClickListener(this);
            horizontalLinearLayout.addView(keywordView);
        }
    }

    private LinearLayout getHorizontalLinearLayout(Context context, LinearLayout.LayoutParams lp) {
        LinearLayout horizontalLinearLayout;
        horizontalLinearLayout = new LinearLayout(context);
        horizontalLinearLayout.setLayoutParams(lp);
        horizontalLinearLayout.setGravity(Gravity.LEFT);
        return horizontalLinearLayout;
    }

    @Override
    public void onClick(View v) {
        // A null callback makes taps do nothing.
        if (clickListener != null)
            clickListener.onClick(v);
    }

    /**
     * Implemented by the caller to receive the tapped chip view, whose tag is its SearchHot.
     */
    public interface TextViewOnClickListener {
        public void onClick(View v);
    }
}
