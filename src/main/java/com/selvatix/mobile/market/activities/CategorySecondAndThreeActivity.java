/*
 * Shows the second-level entries of one category as swipeable tabs, one CategotySecondFragment per
 * entry, with a popup that switches the sort order of every tab. onCreate reads the Category from
 * the intent extras. It then builds the pager and tab strip from that category's second-level list
 * and opens the page given by the optional "position" extra. The first page and every later page
 * selection each send a realtime analytics event for that entry. Choosing an order in the popup
 * stores it in defSelection, pushes "0" or "1" to every fragment, asks each one to refresh, and
 * dismisses the popup.
 */
package com.selvatix.mobile.market.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selvatix.core.analytics.v1.domain.AnalyticsPolicy;
import com.selvatix.core.analytics.v1.statistics.AnalyticsType;
import com.selvatix.core.analytics.v1.statistics.EventId;
import com.selvatix.core.analytics.v1.statistics.StatisticsUtils;
import com.selvatix.core.analytics.v1.statistics.bean.CategoryLogBean;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.adapters.CategoryPagerAdapter;
import com.selvatix.mobile.market.beans.Category;
import com.selvatix.mobile.market.beans.CategorySecond;
import com.selvatix.mobile.market.fragments.CategotySecondFragment;
import com.selvatix.mobile.market.utils.ViewUtils;
import com.selvatix.mobile.market.widget.HsTabPagerIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 二级分类的页面
 * CategorySecondAndThreeActivity
 */
public class CategorySecondAndThreeActivity extends BaseFragmentActivity implements
        View.OnClickListener {

    private ViewPager pager;
    private CategoryPagerAdapter categoryPagerAdapter;
    private HsTabPagerIndicator categoryPagerIndicator;
    private PopupWindow popupWindow;
    /**
     * Fragments in the same order as secondDatas and the tab titles; orderRefresh walks this list,
     * so it must hold every page.
     */
    private List<CategotySecondFragment> mListContens;
    private String title;
    /**
     * Second-level entries from the intent; index i here matches pager page i, which sendLog
     * relies on.
     */
    private List<CategorySecond> secondDatas;
    // 0 = update order, 1 = download order
    private int defSelection = 0;
    private int tid;
    /**
     * Page opened first; stays 0 unless the intent carries a "position" extra.
     */
    private int currentItem = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInit(INIT, NOT_INIT, INIT, NOT_INIT);
        setContentView(R.layout.activity_category_second_andthree);
        // Intent data must be read first, because initTopView needs title and initView needs tid
        // and secondDatas.
        getIntentData();
        initTopView();
        initView();
    }

    /**
     * Requires a "category" extra holding a Category; there is no fallback when it is absent.
     */
    private void getIntentData() {
        Bundle bundle = getIntent().getExtras();
        Category category = (Category) bundle.getSerializable("category");
        tid = category.getTid();
        title = category.getTitle();
        secondDatas = category.getSdatas();
        
        if (bundle.containsKey("position")) {
            currentItem = bundle.getInt("position");
        }

    }

    private void initTopView() {
        setReturnText(title);
        setOrderBtnClickListener(this);
    }

    private void initView() {
        pager = (ViewPager) findViewById(R.id.category_viewpager);
        // Keeps up to four pages on each side of the current one alive, so switching between
        // nearby tabs does not rebuild their fragments.
        pager.setOffscreenPageLimit(4);
        pager.setVisibility(View.VISIBLE);
        categoryPagerIndicator = (HsTabPagerIndicator) findViewById(R.id.category_pager_indicator);
        mListContens = new ArrayList<CategotySecondFragment>();

        // With no second-level list the method stops here, leaving the pager without an adapter
        // and the tab strip unset.
        if (secondDatas == null) {
            return;
        }

        String[] tstr = new String[secondDatas.size()];
        CategotySecondFragment categoryFragment;
        for (int i = 0; i < secondDatas.size(); i++) {
            tstr[i] = secondDatas.get(i).getTitle();
            categoryFragment = new CategotySecondFragment(tid, secondDatas.get(i).getSid(), tstr[i]);
            mListContens.add(categoryFragment);
        }

        categoryPagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager(),mListContens);

        // An empty list gives a zero-length array, so the tab strip setup is skipped while the
        // pager still receives an adapter with no pages.
        if (tstr != null && tstr.length > 0) {
            categoryPagerIndicator.setTextColor(getResources().getColor(R.color.kyx_666666));
            categoryPagerIndicator.setIconVisable(false);
            categoryPagerIndicator.populateTabStrip(tstr);
            categoryPagerIndicator.setVisibility(View.VISIBLE);
            categoryPagerIndicator.setViewPager(pager);
        }

        pager.setAdapter(categoryPagerAdapter);
        pager.setCurrentItem(currentItem);
        
        // The page listener is attached only after setCurrentItem, so the first page has to be
        // logged explicitly here.
        sendLog(currentItem);
        
        categoryPagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                sendLog(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    /**
     * Logs the entry at the given page index; any Throwable, such as an index out of range or a
     * null list, is swallowed so analytics never interrupts paging.
     */
    private void sendLog(int position) {
        try {
            CategorySecond second = secondDatas.get(position);
            CategoryLogBean log = new CategoryLogBean(AnalyticsType.ROOT_CATEGORY_MODULE);
            
            log.setEventid(EventId.EVENT_CATEGORY_SECOND_ITEM_CLICK);
            log.setCategoryName(second.getTitle());
            log.setCategoryId(second.getSid());
            StatisticsUtils.sendLog(getApplicationContext(), log, AnalyticsPolicy.REALTIME);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.orderButton:
                initPopView();
                break;

            default:
                break;
        }

    }

    /**
     * Builds a fresh popup on every tap of the order button and places it relative to orderButton,
     * with offsets scaled by ViewUtils.SCALE; with SCALE 1.5, -155 × 1.5 = -232.5 truncates to
     * -232 px and -27 × 1.5 = -40.5 truncates to -40 px.
     */
    private void initPopView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.pop_order_category, null);
        ViewUtils.relayoutViewHierarchy(view);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.category_order_bg));
        popupWindow.showAsDropDown(orderButton, (int) (-155.0F * ViewUtils.SCALE),
                (int) (-27.0F * ViewUtils.SCALE));
        TextView downloadOrder = (TextView) view.findViewById(R.id.downloadOrder);
        TextView updateOrder = (TextView) view.findViewById(R.id.updateOrder);

        // Highlights whichever order is currently active.
        if (defSelection == 0) {
            updateOrder.setTextColor(getResources().getColor(R.color.kyx_ff833f));
        } else {
            downloadOrder.setTextColor(getResources().getColor(R.color.kyx_ff833f));
        }

        updateOrder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Acts only when switching away from download order; tapping the already active
                // option changes nothing and leaves the popup open.
                if (defSelection == 1) {
                    defSelection = 0;
                    orderRefresh("0");
                    try {
                        CategoryLogBean log = new CategoryLogBean(AnalyticsType.ROOT_CATEGORY_MODULE);

                        if (defSelection == 1) {
                            log.setEventid(EventId.EVENT_CATEGORY_DOWNLOAD_ORDER_CLICK);
                        } else {
                            log.setEventid(EventId.EVENT_CATEGORY_UPDATE_ORDER_CLICK);
                        }

                        StatisticsUtils.sendLog(getApplicationContext(), log,
                                AnalyticsPolicy.REALTIME);
                    } catch (Throwable t) {
                    }

                }
            }
        });

        downloadOrder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mirror of the update option: only a change from 0 to 1 refreshes the fragments
                // and sends a log.
                if (defSelection == 0) {
                    defSelection = 1;
                    orderRefresh("1");
                    try {
                        CategoryLogBean log = new CategoryLogBean(AnalyticsType.ROOT_CATEGORY_MODULE);

                        if (defSelection == 1) {
                            log.setEventid(EventId.EVENT_CATEGORY_DOWNLOAD_ORDER_CLICK);
                        } else {
                            log.setEventid(EventId.EVENT_CATEGORY_UPDATE_ORDER_CLICK);
                        }

                        StatisticsUtils.sendLog(getApplicationContext(), log,
                                AnalyticsPolicy.REALTIME);
                    } catch (Throwable t) {
                    }
                }
            }
        });

    }

    /**
     * Sets the same order string on every fragment and reloads each one, not just the visible
     * page; popupWindow is non-null here because this runs only from the popup's own options.
     */
    private void orderRefresh(String orderType) {
        for (CategotySecondFragment fragment : mListContens) {
            fragment.setOrder(orderType);
            fragment.onRefresh();
        }

        popupWindow.dismiss();
    }

}
