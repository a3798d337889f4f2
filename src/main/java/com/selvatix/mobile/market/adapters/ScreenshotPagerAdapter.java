/*
 * Pages through screenshot URLs in a ViewPager, creating one full-size ImageView per page and
 * loading it through ImageLoaderUtil with the detail big-screen options. setImgUrls has to be
 * called before the pager asks for the count, since getCount reads the array directly. The
 * page-change callbacks are empty.
 */
package com.selvatix.mobile.market.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selvatix.mobile.market.utils.ImageLoaderUtil;
import com.selvatix.mobile.market.utils.ViewUtils;

public class ScreenshotPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    private Context mContext;
    private String[] imgUrls;

    public ScreenshotPagerAdapter(Context context){
        this.mContext = context;
    }

    public void setImgUrls(String[] imgUrls) {
        this.imgUrls = imgUrls;
    }

    @Override
    public int getCount() {
        return imgUrls.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so comparing identity is enough.
        return view == object;
    }

    @Override
    public void destroyItem(View collection, int position, Object object) {

        // Drawables are released before the view is removed; any failure is only logged, so paging
        // continues.
        try {
            ImageView imageView = (ImageView) object;
            ViewUtils.unbindDrawables(imageView);
            ((ViewPager) collection).removeView(imageView);

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    public void finishUpdate(View container) {

    }

    @Override
    public Object instantiateItem(View collection, int location) {

        String url = imgUrls[location];

        final ImageView img = new ImageView(mContext);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                .LayoutParams.MATCH_PARENT);
        img.setLayoutParams(params);

        ((ViewPager) collection).addView(img, 0);

        // FIT_XY stretches each screenshot to fill the page, whatever its aspect ratio.
        img.setScaleType(ImageView.ScaleType.FIT_XY);

        ImageLoaderUtil.displayImage(url, img, ImageLoaderUtil.getDetailBigScreenDisplayImageOptions());

        return img;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int pos) {

    }
}
