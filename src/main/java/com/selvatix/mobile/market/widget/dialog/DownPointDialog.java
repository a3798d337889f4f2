/*
 * Two-button dialog for choosing a download mode. The left button reports COMMON_DOWN and the
 * right button reports -2 to the DialogListener passed in, and either click clears the
 * "first_download_mode_tips" preference. Only the two-argument constructor inflates and sets the
 * content view; the one-argument constructor leaves the dialog empty.
 */
package com.selvatix.mobile.market.widget.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.interfaces.DialogListener;
import com.selvatix.mobile.market.utils.ViewUtils;
import com.selvatix.mobile.market.utils.setting.SettingSharedPreferences;

/**
 * 弹出框
 *
 *
 */
public class DownPointDialog extends OperateDialog {

    /**
     * Negative codes sent as the listener's argument so it can tell the two choices apart.
     */
    public static final int BAIDU_DOWN = -2;
    public static final int COMMON_DOWN = -3;

    private DialogListener dialogListner;
    private Button leftBtn;
    private Button rightBtn;

    private View line;

    private Context mContext;

    private View view;
    
    /**
     * The preference write sits after the switch, so it runs whichever button was tapped. The
     * dialog does not dismiss itself here and leaves that to the listener.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.kyx_dialog_leftbtn:// 左边按钮
                    dialogListner.leftButtonService(COMMON_DOWN);
                    break;
                case R.id.kyx_dialog_rightbtn:// 右边按钮
                    dialogListner.rightButtonService(BAIDU_DOWN);
                    break;
            }
            SettingSharedPreferences.getInstance().setBoolean("first_download_mode_tips", false);
        }
    };

    public DownPointDialog(Context context) {
        super(context);
    }

    public DownPointDialog(Context context, DialogListener dl) {
        super(context);
        mContext = context;

        this.dialogListner = dl;

        initView();
        setContentView(view);
    }

    private void initView() {
        initHorizontalDialog();
    }

    /**
     * 水平dialog
     */
    private void initHorizontalDialog() {

        view = View.inflate(mContext, R.layout.item_downpoint_dialog, null);
        leftBtn = (Button) view.findViewById(R.id.kyx_dialog_leftbtn);
        rightBtn = (Button) view.findViewById(R.id.kyx_dialog_rightbtn);
        line = view.findViewById(R.id.download_point_line);
        //设置图标
        Drawable drawable = mContext.getResources().getDrawable(R.drawable.common_down);
        // setCompoundDrawables uses the drawable's own bounds, so each icon gets a scaled 60×50
        // box. With ViewUtils.SCALE at 1.5 that is 90×75 pixels, and the padding below becomes 30.
        drawable.setBounds(0, 0, (int) (60 * ViewUtils.SCALE), (int) (50 * ViewUtils.SCALE));
        leftBtn.setCompoundDrawables(drawable, null, null, null);
        leftBtn.setCompoundDrawablePadding((int) (20 * ViewUtils.SCALE));
        
        drawable = mContext.getResources().getDrawable(R.drawable.baidu_down);
        drawable.setBounds(0, 0, (int) (60 * ViewUtils.SCALE), (int) (50 * ViewUtils.SCALE));
        rightBtn.setCompoundDrawables(drawable, null, null, null);
        rightBtn.setCompoundDrawablePadding((int) (20 * ViewUtils.SCALE));
        
        leftBtn.setOnClickListener(onClickListener);
        rightBtn.setOnClickListener(onClickListener);
    }
}
