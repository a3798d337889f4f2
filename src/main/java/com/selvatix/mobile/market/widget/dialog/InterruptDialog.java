/*
 * Dialog that plays an interrupt animation on its image, with a line of text beside it. The view
 * is inflated, set and animated from the constructor, so the animation starts when the dialog is
 * created.
 */
package com.selvatix.mobile.market.widget.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.utils.KyxAnimationUtil;

/**
 * 加载中断图标显示的Dialog
 *
 *
 */
public class InterruptDialog extends OperateDialog {

    private Context mContext;
    private TextView titleView;

    public InterruptDialog(Context context) {
        super(context);
        mContext = context;
        initViews();
    }

    /**
     * Null or empty text leaves the layout's own text in place.
     */
    public void setContextText(String text) {
        if (titleView != null && !TextUtils.isEmpty(text)) {
            titleView.setText(text);
        }

    }

    private void initViews() {
        View view = View.inflate(mContext, R.layout.item_interrupt_dialog, null);
        setContentView(view);
        ImageView imgView = (ImageView) view.findViewById(R.id.kyx_interrupt_img);
        titleView = (TextView) view.findViewById(R.id.interrupt_title);
        KyxAnimationUtil.startInterruptAni(imgView, mContext);
    }
}
