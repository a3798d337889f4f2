/*
 * Confirmation dialog built in one of three layouts, chosen by the type passed to the constructor:
 * clean cache, clean cache without a description, or delete a download task. The constructor
 * records the type and the optional GameItem, inflates the matching layout, wires both buttons and
 * sets the content view. The left button always reports null to the DialogListener; the right
 * button reports a value that depends on the type. The public setters can run after construction
 * and skip any widget the chosen layout lacks.
 */
package com.selvatix.mobile.market.widget.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.interfaces.DialogListener;

/**
 * 弹出框
 *
 *
 */
public class GuiderDialog extends OperateDialog {

    private DialogListener dialogListner;
    private TextView titleView;
    private TextView descView;
    private Button leftBtn;
    private Button rightBtn;

    /**
     * Stays -1 with the one-argument constructor, which builds no content. A value other than 1, 2
     * or 3 inflates nothing in initView.
     */
    private int currentType = -1;
    public static final int TYPE_CLEAN_CACHE = 1;//应用清除
    public static final int TYPE_CLEAN_CACHE_NONE_DESC = 3;//应用清除,没有描述文字
    public static final int TYPE_DELETE_TASK = 2;//删除任务

    private Context mContext;
    private GameItem gameItem;
    private CheckBox deleteNative;
    private boolean isDelNative;
    private View view;
    private boolean showInterrupt;//是否显示中断提示

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        // Picks the right-button payload from currentType. Both clean types return gameItem, or
        // the incoming null when no item was given. Delete task returns the checkbox state as a
        // Boolean and also stores it in isDelNative. Any other type returns the incoming value
        // unchanged.
        private Object getData(Object data) {
            switch (currentType) {
                case TYPE_CLEAN_CACHE:
                    if (null != gameItem) {
                        data = gameItem;
                    }
                    break;
                case TYPE_DELETE_TASK:
                    isDelNative = deleteNative.isChecked();
                    data = isDelNative;
                    break;
                case TYPE_CLEAN_CACHE_NONE_DESC:
                    if (null != gameItem) {
                        data = gameItem;
                    }
                    break;
            }
            return data;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Starts as null, so the left button and any unmatched type report null.
            Object data = null;
            switch (id) {
                case R.id.kyx_dialog_leftbtn:// 左边按钮
                    dialogListner.leftButtonService(data);
                    break;
                case R.id.kyx_dialog_rightbtn:// 右边按钮
                    data = getData(data);
                    dialogListner.rightButtonService(data);
                    break;
            }
        }
    };

    public GuiderDialog(Context context) {
        super(context);
    }

    public GuiderDialog(Context context, int type, DialogListener dialogListner) {
        super(context);
        this.mContext = context;
        this.dialogListner = dialogListner;
        this.currentType = type;

        initView(type);
        setContentView(view);
    }

    public GuiderDialog(Context context, int type, GameItem gameItem, DialogListener dialogListner) {
        super(context);
        this.mContext = context;
        this.dialogListner = dialogListner;
        this.currentType = type;
        this.gameItem = gameItem;

        initView(type);
        setContentView(view);
    }

    public boolean isShowInterrupt() {
        return showInterrupt;
    }

    public void setShowInterrupt(boolean showInterrupt, String interruptString) {
        this.showInterrupt = showInterrupt;
    }

    /**
     * Each branch inflates its own layout into view and binds only the widgets that layout has.
     * descView is bound only for clean cache, and deleteNative only for delete task.
     */
    private void initView(int typeView) {

        switch (typeView) {
            case TYPE_CLEAN_CACHE:
                initCleanCacheView();
                break;
            case TYPE_DELETE_TASK:
                initDeleteTaskView();
                break;
            case TYPE_CLEAN_CACHE_NONE_DESC:
                initCleanCacheViewNoDesc();
                break;
        }

    }

    private void initCleanCacheView() {
        view = View.inflate(mContext, R.layout.item_clean_cache_dialog, null);
        titleView = (TextView) view.findViewById(R.id.kyx_dialog_title);
        descView = (TextView) view.findViewById(R.id.kyx_dialog_desc);
        leftBtn = (Button) view.findViewById(R.id.kyx_dialog_leftbtn);
        rightBtn = (Button) view.findViewById(R.id.kyx_dialog_rightbtn);
        setButonText(null, getString(R.string.clean));
        
        leftBtn.setOnClickListener(onClickListener);
        rightBtn.setOnClickListener(onClickListener);
    }

    private String getString(int resid) {
        return mContext.getResources().getString(resid);
    }

    public void setTitleText(String text) {
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    public void setDescText(String text) {
        if (null != descView) {
            descView.setText(text);
        }
    }

    public void setDeleteNative(String text) {
        if (null != deleteNative) {
            deleteNative.setText(text);
        }
    }

    /**
     * Null or empty text keeps the button's current label. That is why the init methods pass null
     * for the left button: it keeps the label from the layout.
     */
    public void setButonText(String lbutton, String rButton) {
        if (null != leftBtn && !TextUtils.isEmpty(lbutton)) {
            leftBtn.setText(lbutton);
        }

        if (null != rightBtn && !TextUtils.isEmpty(rButton)) {
            rightBtn.setText(rButton);
        }
    }

    /**
     * Reads deleteNative without a null check, so it needs the delete task type, the only one that
     * binds the checkbox.
     */
    public boolean isDeleteCheckBox() {
        return deleteNative.isChecked();
    }

    private void initDeleteTaskView() {
        view = View.inflate(mContext, R.layout.item_delete_task_dialog, null);
        titleView = (TextView) view.findViewById(R.id.kyx_dialog_title);
        leftBtn = (Button) view.findViewById(R.id.kyx_dialog_leftbtn);
        rightBtn = (Button) view.findViewById(R.id.kyx_dialog_rightbtn);
        deleteNative = (CheckBox) view.findViewById(R.id.kyx_dialog_delete_native);

        // These resource texts are defaults. Callers can overwrite them after construction through
        // the public setters.
        setTitleText(getString(R.string.delete_down_task_desc));
        setDeleteNative(getString(R.string.delete_native));
        setButonText(null, getString(R.string.delete));
        
        leftBtn.setOnClickListener(onClickListener);
        rightBtn.setOnClickListener(onClickListener);
    }

    private void initCleanCacheViewNoDesc() {
        view = View.inflate(mContext, R.layout.item_clean_cache_dialog_no_desc, null);
        titleView = (TextView) view.findViewById(R.id.kyx_dialog_title);
        leftBtn = (Button) view.findViewById(R.id.kyx_dialog_leftbtn);
        rightBtn = (Button) view.findViewById(R.id.kyx_dialog_rightbtn);

        setTitleText(getString(R.string.clean_cache_desc));

        setButonText(null, getString(R.string.clean));
        
        leftBtn.setOnClickListener(onClickListener);
        rightBtn.setOnClickListener(onClickListener);
    }

}
