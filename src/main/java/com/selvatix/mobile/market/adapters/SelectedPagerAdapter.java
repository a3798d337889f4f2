/*
 * Supplies a list of fragments to a ViewPager and, the first time the pager asks for each
 * position, records that fragment as a ScrollHolder under its position. getScrollTabHolders
 * exposes this registry to callers.
 */
package com.selvatix.mobile.market.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.view.ViewGroup;

import com.selvatix.mobile.market.fragments.KyxBaseFragment;
import com.selvatix.mobile.market.interfaces.ScrollHolder;

import java.util.List;

public class SelectedPagerAdapter extends FragmentPagerAdapter {
    private List<KyxBaseFragment> fragmentsList;
    /**
     * Filled lazily by getItem, so positions the pager has not requested yet are absent.
     */
    private SparseArrayCompat<ScrollHolder> mScrollHolders;

    public SelectedPagerAdapter(FragmentManager fm) {
        super(fm);
        mScrollHolders = new SparseArrayCompat<ScrollHolder>();
    }

    public SelectedPagerAdapter(FragmentManager fm, List<KyxBaseFragment> mListContens) {
        super(fm);
        this.fragmentsList = mListContens;
        mScrollHolders = new SparseArrayCompat<ScrollHolder>();
    }

    @Override
    public int getCount() {
        return fragmentsList.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public KyxBaseFragment getItem(int position) {
        // Registers each position only once; the stored ScrollHolder is the same fragment instance
        // the pager receives.
        if (mScrollHolders.get(position, null) == null){
            mScrollHolders.append(position, fragmentsList.get(position));
        }
        return fragmentsList.get(position);
    }

    public SparseArrayCompat<ScrollHolder> getScrollTabHolders() {
        return mScrollHolders;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }
}
