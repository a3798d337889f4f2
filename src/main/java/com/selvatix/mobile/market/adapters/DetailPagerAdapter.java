/*
 * Pages a fixed list of KyxBaseFragment instances in a ViewPager. As the pager asks for each page,
 * that fragment is recorded as a ScrollHolder keyed by its position, so callers can reach every
 * created page through getScrollTabHolders.
 */
package com.selvatix.mobile.market.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.view.ViewGroup;

import com.selvatix.mobile.market.fragments.KyxBaseFragment;
import com.selvatix.mobile.market.interfaces.ScrollHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * pagerAdapter
 */

public class DetailPagerAdapter extends FragmentPagerAdapter {

    /**
     * Held by reference from the two-argument constructor; the one-argument constructor leaves it
     * empty and nothing here adds to it.
     */
    private List<KyxBaseFragment> fragmentsList;
    private SparseArrayCompat<ScrollHolder> mScrollHolders;

    public DetailPagerAdapter(FragmentManager fm) {
        super(fm);
        this.fragmentsList = new ArrayList<KyxBaseFragment>();
        mScrollHolders = new SparseArrayCompat<ScrollHolder>();
    }

    public DetailPagerAdapter(FragmentManager supportFragmentManager, List<KyxBaseFragment> mListContens) {
        super(supportFragmentManager);
        this.fragmentsList = mListContens;
        mScrollHolders = new SparseArrayCompat<ScrollHolder>();
    }

    @Override
    public int getCount() {
        // The page count comes from the list given to the two-argument constructor, or is zero.
        return fragmentsList.size();
    }

    @Override
    public KyxBaseFragment getItem(int arg0) {


        // Each position is registered once, so asking for page 2 twice appends a single entry and
        // returns the same fragment both times.
        if (mScrollHolders.get(arg0, null)==null){
            mScrollHolders.append(arg0,fragmentsList.get(arg0));
        }
        return fragmentsList.get(arg0);
    }

    @Override//The position value is always POSITION_UNCHANGED
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    public SparseArrayCompat<ScrollHolder> getScrollTabHolders() {
        return mScrollHolders;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }
}
