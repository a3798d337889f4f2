/*
 * Base class for the market screens. Four INIT/NOT_INIT flags, all INIT by default, choose which
 * header sections are shown and which header views are looked up. Subclasses set the flags before
 * setContentView, because setContentView(View) rescales the view tree through ViewUtils and then
 * runs initTopViews. onResume and onPause report to two statistics helpers and register and
 * unregister the network receiver as a pair.
 */
package com.selvatix.mobile.market.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvatix.mobile.market.KyxMobileApplication;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.handler.NetworkManager;
import com.selvatix.mobile.market.utils.DataEyeStatistics;
import com.selvatix.mobile.market.utils.UmengStatistics;
import com.selvatix.mobile.market.utils.ViewUtils;

public class BaseActivity extends Activity {
    protected RelativeLayout headLayout;
    protected ImageView returnImg;
    protected TextView returnTextView, rightTextView;
    protected ImageView orderButton, searchButton;

    /**
     * Values for the four header flags; initTopViews treats any value other than NOT_INIT as
     * enabled.
     */
    protected final static int INIT = 1;
    protected final static int NOT_INIT = 0;
    protected int init_left = INIT;
    protected int init_right_text = INIT;
    protected int init_order_btn = INIT;
    protected int init_search_btn = INIT;

    protected KyxMobileApplication kyxApplication;

    private NetworkManager networkManager;

    /**
     * Returns early when the layout has no kyx_head, which leaves every header field null.
     * Otherwise each section is made visible, and its views are looked up, only if its flag is not
     * NOT_INIT.
     */
    protected void initTopViews() {
        headLayout = (RelativeLayout) findViewById(R.id.kyx_head);
        if (headLayout == null)
            return;

        if (init_left != NOT_INIT) {
            findViewById(R.id.head_left).setVisibility(View.VISIBLE);

            returnImg = (ImageView) findViewById(R.id.kyx_head_arrow);
            returnTextView = (TextView) findViewById(R.id.kyx_head_return);
        }
        if (init_right_text != NOT_INIT) {
            findViewById(R.id.head_righttext).setVisibility(View.VISIBLE);
            rightTextView = (TextView) findViewById(R.id.item_head_right_text);
        }
        if (init_order_btn != NOT_INIT) {
            findViewById(R.id.head_orderbutton).setVisibility(View.VISIBLE);
            orderButton = (ImageView) findViewById(R.id.orderButton);
        }
        if (init_search_btn != NOT_INIT) {
            findViewById(R.id.head_searchbutton).setVisibility(View.VISIBLE);
            searchButton = (ImageView) findViewById(R.id.searchButton);
        }
    }

    protected void setInitLeft(int init) {
        this.init_left = init;
    }

    protected void setInitRightText(int init) {
        this.init_right_text = init;
    }

    protected void setInitOrderBtn(int init) {
        this.init_order_btn = init;
    }

    protected void setInitSerachBtn(int init) {
        this.init_search_btn = init;
    }

    /**
     * Has effect only if called before setContentView, because initTopViews reads the flags once
     * during that call.
     */
    protected void setInit(int init_left, int init_right_text, int init_order_btn, int init_search_btn) {
        this.init_left = init_left;
        this.init_right_text = init_right_text;
        this.init_order_btn = init_order_btn;
        this.init_search_btn = init_search_btn;
    }

    /**
     * This setter and the ones below do nothing when their view is null, that is, when the
     * section's flag was NOT_INIT or the layout has no header.
     */
    protected void setRightText(String content) {
        if (rightTextView != null) {
            rightTextView.setText(content);
        }
    }

    protected void setRightTextClickListener(View.OnClickListener onClickListener) {
        if (rightTextView != null)
            rightTextView.setOnClickListener(onClickListener);
    }

    protected void setOrderBtnClickListener(View.OnClickListener onClickListener) {
        if (orderButton != null)
            orderButton.setOnClickListener(onClickListener);
    }

    protected void setReturnText(String content) {
        if (returnTextView != null) {
            returnTextView.setText(content);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onResume uses it to register the receiver.
        networkManager = new NetworkManager();
    }

    @Override
    protected void onResume() { // 统计
        super.onResume();
        UmengStatistics.activityOnResume(getApplicationContext());
        DataEyeStatistics.activityOnResume(getApplicationContext());
        // Registered on every resume and unregistered in onPause, so the receiver is active only
        // while the screen is in the foreground.
        networkManager.registerReceiver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UmengStatistics.activityOnPause(getApplicationContext());
        DataEyeStatistics.activityOnPause(getApplicationContext());
        networkManager.unregisterReceiver(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The layout is inflated with no parent so that the View overload applies scaling and
        // header setup to resource layouts as well.
        View view = View.inflate(this, layoutResID, null);
        setContentView(view);
    }

    @Override
    public void setContentView(View view) {
        // SCALE of 0.0f means the screen scale has not been computed yet, so it is initialized
        // once, on first use.
        if (ViewUtils.SCALE == 0.0f) {
            ViewUtils.initScreenScale(getApplicationContext());
        }
        // The hierarchy is rescaled before it is attached. initTopViews runs after
        // super.setContentView, since findViewById needs the content to be set.
        ViewUtils.relayoutViewHierarchy(view);
        super.setContentView(view);
        initTopViews();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (ViewUtils.SCALE == 0.0f) {
            ViewUtils.initScreenScale(getApplicationContext());
        }
        ViewUtils.relayoutViewHierarchy(view);
        ViewUtils.scaleLayoutParams(params);
        super.setContentView(view, params);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Has the public (View) signature that a click handler named in a layout needs, and delegates
     * to onBackPressed.
     */
    public void backOnClick(View v) {
        onBackPressed();
    }
}
