/*
 * Base activity whose content views are all rescaled by ViewUtils before being attached, after
 * which an optional header is wired up according to four INIT flags. Subclasses must choose those
 * flags, with setInit or the single setters, before calling setContentView(int) or
 * setContentView(View), because initTopViews runs inside those calls. The two-argument
 * setContentView scales the layout params but never builds the header. The header helpers only act
 * on views that initTopViews found. Analytics and the network receiver follow the resume/pause
 * cycle.
 */
package com.selvatix.mobile.market.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.handler.NetworkManager;
import com.selvatix.mobile.market.utils.DataEyeStatistics;
import com.selvatix.mobile.market.utils.UmengStatistics;
import com.selvatix.mobile.market.utils.ViewUtils;

public class BaseFragmentActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * The flags are only compared against NOT_INIT, so any value other than 0 counts as
     * initialize.
     */
    protected static final int NOT_INIT = 0; // 不初始化
    protected static final int INIT = 1; // 初始化

    protected RelativeLayout headLayout;
    protected TextView returnTextView; // 返回文字
    protected TextView rightTextView; // 右边的文字
    protected ImageView searchButton; // 搜索按钮
    protected ImageView orderButton; // 订单列表或者“个人中心”按钮
    protected ImageView returnImg; // 返回按钮
    protected int init_left = INIT; // 是否初始化左边部件
    protected int init_right_text = INIT; // 是否初始化右边部件
    protected int init_order_btn = INIT; // 是否初始化订单按钮
    protected int init_search_btn = INIT; // 是否初始化搜索按钮

    private NetworkManager networkManager;

    /**
     * 初始化顶部
     */
    protected void initTopViews() {
        // With no header in the layout, nothing runs: every widget field stays null and the setter
        // helpers below do nothing.
        headLayout = (RelativeLayout) findViewById(R.id.kyx_head);
        if (headLayout != null) {
            if (init_left != NOT_INIT) {
                // The wrapper view is made visible first, then its child views are looked up and
                // kept for the helpers.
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
    }

    protected void setInitLeft(int value) {
        this.init_left = value;
    }
    protected void setInitRightText(int value) {
        this.init_right_text = value;
    }
    protected void setInitOrderBtn(int value) {
        this.init_order_btn = value;
    }
    protected void setInitSerachBtn(int value) {
        this.init_search_btn = value;
    }
    /**
     * Takes effect only if called before setContentView, because the flags are read once in
     * initTopViews.
     */
    protected void setInit(int init_left, int init_right_text, int init_order_btn, int init_search_btn) {
        this.init_left = init_left;
        this.init_right_text = init_right_text;
        this.init_order_btn = init_order_btn;
        this.init_search_btn = init_search_btn;
    }

    /**
     * Does nothing when the left part was not initialized or the layout has no header.
     */
    protected void setReturnText(String text) {
        if (returnTextView != null) {
            returnTextView.setText(text);
        }
    }
    protected void setSearchBtnClickListener(View.OnClickListener l) {
        if (searchButton != null) {
            searchButton.setOnClickListener(l);
        }
    }
    protected void setOrderBtnClickListener(View.OnClickListener l) {
        if (orderButton != null) {
            orderButton.setOnClickListener(l);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the search button is handled here, so a subclass must pass this activity to
        // setSearchBtnClickListener for a search tap to open SearchActivity.
        switch (v.getId()) {
            case R.id.searchButton:
                Intent intent = new Intent(BaseFragmentActivity.this, SearchActivity.class);
                BaseFragmentActivity.this.startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onResume and onPause use it to register and unregister its receiver
        // as a pair.
        networkManager = new NetworkManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Umeng数据统计
        UmengStatistics.activityOnResume(getApplicationContext());
        DataEyeStatistics.activityOnResume(getApplicationContext());
        networkManager.registerReceiver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Umeng数据统计
        UmengStatistics.activityOnPause(getApplicationContext());
        DataEyeStatistics.activityOnPause(getApplicationContext());
        networkManager.unregisterReceiver(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated with no parent so the whole tree can be rescaled before it is attached.
        View v = View.inflate(this, layoutResID, null);
        setContentView(v);
    }

    @Override
    public void setContentView(View view) {
        // A SCALE of 0 means the screen scale has not been computed yet, so it is computed once,
        // lazily, by the first activity that sets content.
        if (ViewUtils.SCALE == 0f) ViewUtils.initScreenScale(getApplicationContext());
        ViewUtils.relayoutViewHierarchy(view);
        super.setContentView(view);
        // Must come after super.setContentView, because findViewById only finds the header once
        // the view is attached.
        initTopViews();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (ViewUtils.SCALE == 0f) ViewUtils.initScreenScale(getApplicationContext());
        ViewUtils.relayoutViewHierarchy(view);
        ViewUtils.scaleLayoutParams(params);
        super.setContentView(view, params);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Closes the activity; it takes a View so it can serve as a click handler.
     */
    public void backOnClick(View view) {
        finish();
    }
}
