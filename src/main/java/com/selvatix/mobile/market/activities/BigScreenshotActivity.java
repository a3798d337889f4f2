/*
 * Shows a game's screenshots full screen in a swipeable pager. The GameItem and the starting index
 * both come from the launching intent's extras under "game_item" and "index".
 */
package com.selvatix.mobile.market.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.adapters.ScreenshotPagerAdapter;

/**
 * 显示游戏截图的大图
 */
public class BigScreenshotActivity extends BaseActivity {
    private ViewPager screenshotPager = null;
    private GameItem mGameItem;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.kyx_gamedetail_dialog_screenshot);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Stays 0 when the intent carries no extras, so the pager then opens on the first
        // screenshot.
        int page = 0;
        if (bundle != null) {
            mGameItem = (GameItem) bundle.getParcelable("game_item");
            page = bundle.getInt("index");
        }

        ScreenshotPagerAdapter pagerAdapter = null;
        if (screenshotPager == null) {
            screenshotPager = (ViewPager) findViewById(R.id.kyx_detail_screenshot_viewpager);
        }
        if (pagerAdapter == null) {
            pagerAdapter = new ScreenshotPagerAdapter(this);
            // Relies on the extras having supplied game_item, since the URLs come from mGameItem.
            pagerAdapter.setImgUrls(mGameItem.getScreenshot());
        }
        // The adapter also serves as the page change listener.
        screenshotPager.setOnPageChangeListener(pagerAdapter);
        screenshotPager.setAdapter(pagerAdapter);
        screenshotPager.setOffscreenPageLimit(1);
        // Set after setAdapter so the index applies to the loaded pages; ViewPager clamps an
        // out-of-range index to the valid range.
        screenshotPager.setCurrentItem(page);
    }

}
