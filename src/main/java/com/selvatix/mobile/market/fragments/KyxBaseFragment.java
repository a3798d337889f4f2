/*
 * Base for the scroll-linked pages: it keeps the page position and shared controller, retains the
 * instance across recreation, and forwards header scroll reports to the controller tagged with
 * this page's position.
 */
package com.selvatix.mobile.market.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.selvatix.mobile.market.interfaces.ScrollCallBack;
import com.selvatix.mobile.market.interfaces.ScrollController;
import com.selvatix.mobile.market.interfaces.ScrollHolder;
import com.selvatix.mobile.market.interfaces.Scrollable;

public abstract class KyxBaseFragment extends Fragment implements
        ScrollHolder, ScrollCallBack {

    protected int mPosition;
    protected ScrollController mController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps subclass fields, such as an adapter, across recreation.
        setRetainInstance(true);
    }

    public KyxBaseFragment(int position, ScrollController controller) {
        super();
        mPosition = position;
        mController = controller;
    }

    public KyxBaseFragment() {
        super();
    }

    @Override
    public void onScroll(float headerVisibleHeight) {
        // Without a controller, which only the two-argument constructor sets, scroll reports are
        // dropped.
        if (null != mController) {
            mController.onScroll(headerVisibleHeight, mPosition);
        }
    }

    public abstract void refresh(boolean refresh);

    @Override
    public abstract Scrollable getScrollView();

}
