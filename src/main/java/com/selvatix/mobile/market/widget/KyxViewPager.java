/*
 * ViewPager that advances one page every five seconds through a Handler loop of delayed messages
 * with id what. The loop starts when an adapter is set or the view is reattached and is cancelled
 * on detach. A touch drag pauses it and release or cancel restarts it, and each change is reported
 * to an optional listener. isContinue decides whether a fired message turns the page; the message
 * is rescheduled either way.
 */
package com.selvatix.mobile.market.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class KyxViewPager extends ViewPager {

    /**
     * Interval in milliseconds between automatic page turns.
     */
    private static final long VIEWPAGER_SPLASH_DELAY = 5000;
    private ViewPagerOntouchListener pagerOntouchListener;
    public KyxViewPager(Context context) {
        super(context);

    }

    public KyxViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Whether a fired message may turn the page; set on adapter and release, cleared on drag.
     */
    private boolean isContinue = false;

    private int what = 0;

    public void setViewPagerOntouchListener(ViewPagerOntouchListener pagerOntouchListener) {
        this.pagerOntouchListener = pagerOntouchListener;
    }
    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // Each start first removes any pending message so that only one chain runs; two chains
        // would turn pages twice as often.
        viewHandler.removeMessages(what);
        viewHandler.sendEmptyMessageDelayed(what, VIEWPAGER_SPLASH_DELAY);
        isContinue = true;
    }

    Handler viewHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (KyxViewPager.this != null) {
                if (isContinue) {
                    KyxViewPager.this.setCurrentItem(KyxViewPager.this.getCurrentItem()+1);
                }
                // Rescheduled even when paused, so the loop keeps ticking until removeMessages
                // stops it.
                viewHandler.sendEmptyMessageDelayed(what, VIEWPAGER_SPLASH_DELAY);

            }
            super.handleMessage(msg);
        }

    };

    // 当触摸时，停止图片的自动切换，松开时，继续图片的自动切换
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            // A plain press only notifies the listener; the loop stops on the first move.
            case MotionEvent.ACTION_DOWN:
                if (pagerOntouchListener !=null) {
                    pagerOntouchListener.ontouch(false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                isContinue = false;
                viewHandler.removeMessages(what);
                if (pagerOntouchListener !=null) {
                    pagerOntouchListener.ontouch(false);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release or cancel resumes auto-advance and restarts the full 5 second delay.
                isContinue = true;
                viewHandler.removeMessages(what);
                viewHandler.sendEmptyMessageDelayed(what, VIEWPAGER_SPLASH_DELAY);
                if (pagerOntouchListener !=null) {
                    pagerOntouchListener.ontouch(true);
                }
                break;
            default:
                break;
        }
        // Falls through to normal ViewPager handling, so swiping still works.
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts only when an adapter exists; isContinue keeps its last value.
        if (getAdapter() != null) {
            viewHandler.removeMessages(what);
            viewHandler.sendEmptyMessageDelayed(what, VIEWPAGER_SPLASH_DELAY);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pending message so that no page turns happen while the view is off screen.
        viewHandler.removeMessages(what);
        super.onDetachedFromWindow();
    }

    public interface ViewPagerOntouchListener{
        void ontouch(boolean canAutoFlip);
    }
}
