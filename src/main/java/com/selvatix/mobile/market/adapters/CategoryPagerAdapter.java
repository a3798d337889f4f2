/*
 * Feeds a ViewPager one prebuilt fragment per sub-category, in list order: position i shows
 * element i.
 */
package com.selvatix.mobile.market.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.selvatix.mobile.market.fragments.CategotySecondFragment;

import java.util.List;

/**
 * 分类三级页签：每个子分类一个CategotySecondFragment。
 */
public class CategoryPagerAdapter extends FragmentPagerAdapter {
    private List<CategotySecondFragment> fragmentsList;

    public CategoryPagerAdapter(FragmentManager fm, List<CategotySecondFragment> fragments) {
        super(fm);
        // The list is kept by reference, not copied, so the caller's later changes change the page
        // count.
        this.fragmentsList = fragments;
    }

    @Override
    public int getCount() {
        return fragmentsList.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentsList.get(position);
    }
}
