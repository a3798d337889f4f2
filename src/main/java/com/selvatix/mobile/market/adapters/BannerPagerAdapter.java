/*
 * Feeds an endless-looking ad carousel to a ViewPager. It reports Integer.MAX_VALUE pages and maps
 * each position onto the ad list with a modulo. Pages reuse four cached ImageViews keyed by
 * position % 4; each is inflated once and then rebound with the ad's image, with the ad itself
 * stored as its tag. A shared click listener reads that tag, parses the ad's href into a type and
 * an id, opens a detail or album screen, and sends a realtime analytics event.
 */
package com.selvatix.mobile.market.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.selvatix.core.analytics.v1.domain.AnalyticsPolicy;
import com.selvatix.core.analytics.v1.statistics.AnalyticsType;
import com.selvatix.core.analytics.v1.statistics.EventId;
import com.selvatix.core.analytics.v1.statistics.StatisticsUtils;
import com.selvatix.core.analytics.v1.statistics.bean.IndexLogBean;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.activities.AlbumActivity;
import com.selvatix.mobile.market.activities.DetailActivity;
import com.selvatix.mobile.market.beans.AdData;
import com.selvatix.mobile.market.utils.ImageLoaderUtil;

import java.util.List;

public class BannerPagerAdapter extends PagerAdapter {

    private Context mContext;

    private List<AdData> mList;

    /**
     * Holds at most four page views, keyed by position % 4, so positions four apart share the same
     * ImageView instance.
     */
    private SparseArray<ImageView> mViews;

    public BannerPagerAdapter(Context context){
        this.mContext = context;
        mViews= new SparseArray<ImageView>();
    }

    public BannerPagerAdapter(List<AdData> list, Context context) {
        this.mList = list;
        this.mContext = context;
        mViews= new SparseArray<ImageView>();
    }

    public void setList(List<AdData> list) {
        this.mList = list;
    }

    /**
     * A null list counts as empty, so callers can test this before any list has been set.
     */
    public boolean isEmpty() {
        return mList == null? true : mList.isEmpty();
    }

    /**
     * Empties the list object the caller passed in, in place; it expects a list to have been set
     * first.
     */
    public void clear(){
        mList.clear();
    }

    @Override
    public int getCount() {
        // The huge count lets the user swipe practically without end; instantiateItem wraps every
        // position back onto the real ads.
        return Integer.MAX_VALUE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // For example, position 9 uses view slot 9 % 4 = 1, and with three ads it shows ad 9 % 3 =
        // 0.
        int layoutPosition = position % 4;
        ImageView imageView = null;
        String url = "";
        AdData adData = null;
        // With no list or an empty one, the page gets an empty url and a null tag, so the listener
        // ignores clicks on it.
        if (mList != null && mList.size() > 0) {
            adData = mList.get(position % mList.size());
            url = mList.get(position % mList.size()).getImg();
        }

        imageView = mViews.get(layoutPosition, null);
        if (imageView == null) {
            imageView = (ImageView) View.inflate(mContext, R.layout.banner_pager_item, null);

            mViews.append(layoutPosition, imageView);
        }
        ImageLoaderUtil.displayImage(url, imageView,
                ImageLoaderUtil.getIndexAdDisplayImageOptions());
        // The cached view may still be attached to the container from an earlier position in the
        // same slot; removing it first avoids adding a view that already has a parent.
        container.removeView(imageView);
        container.addView(imageView);

        // The tag is the only link between this page and its ad when the shared listener fires.
        imageView.setTag(adData);

        imageView.setOnClickListener(listener);
        return imageView;
    }


    /**
     * Parses an href of the form "x=type,y=id" and ignores the keys before each '='. For example,
     * "t=1,id=42" opens DetailActivity with appid 42, while type "2" opens AlbumActivity with an
     * int id. Other types do nothing, and an href that is null or has no comma shows an error
     * toast.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object object = v.getTag();
            if (object != null) {
                AdData adData = (AdData) object;

                String href = adData.getHref();
                if (href!=null && href.contains(",")) {
                    String[] hs = href.split(",");
                    if (hs != null && hs.length > 1 && hs[0].contains("=") && hs[1].contains("=")) {
                        String[] types = hs[0].split("=");
                        String[] ids = hs[1].split("=");
                        // String.split drops trailing empty strings, so a part like "t=" yields
                        // one element and fails this length check, which leaves the click doing
                        // nothing.
                        if (types != null && types.length > 1 && ids != null && ids.length > 1) {
                            String type = types[1];
                            String id = ids[1];
                            if (type != null && id != null) {
                                if (type.equals("1")) {
                                    Intent intent = new Intent(BannerPagerAdapter.this.mContext,
                                            DetailActivity.class);
                                    Bundle bundle = new Bundle();

                                    bundle.putLong("appid", Long.valueOf(id));
                                    bundle.putString("title", adData.getTitle());

                                    intent.putExtras(bundle);
                                    BannerPagerAdapter.this.mContext.startActivity(intent);
                                    //统计数据：
                                    try {
                                        // Any error from building or sending the log is swallowed;
                                        // the activity has already been started by then.
                                        IndexLogBean indexLogBean = new IndexLogBean(AnalyticsType.ROOT_INDEX_MODULE);
                                        indexLogBean.setEventid(EventId.EVENT_INDEX_AD);
                                        indexLogBean.setType(1);
                                        indexLogBean.setTitle(adData.getTitle());
                                        indexLogBean.setAppid(Integer.valueOf(id));
                                        StatisticsUtils.sendLog(BannerPagerAdapter.this.mContext,
                                                indexLogBean,
                                                AnalyticsPolicy.REALTIME);
                                    }catch (Throwable e){}

                                } else if (type.equals("2")) {
                                    Intent intent2 = new Intent(BannerPagerAdapter.this.mContext,
                                            AlbumActivity.class);

                                    Bundle bundle = new Bundle();
                                    bundle.putInt("id", Integer.valueOf(id));
                                    bundle.putString("title", adData.getTitle());
                                    intent2.putExtras(bundle);
                                    BannerPagerAdapter.this.mContext.startActivity(intent2);
                                    //统计数据：
                                    try{
                                        // This is the same logging as the detail branch, but it
                                        // records type 2 for album clicks.
                                        IndexLogBean indexLogBean = new IndexLogBean(AnalyticsType.ROOT_INDEX_MODULE);
                                        indexLogBean.setEventid(EventId.EVENT_INDEX_AD);
                                        indexLogBean.setType(2);
                                        indexLogBean.setTitle(adData.getTitle());
                                        indexLogBean.setAppid(Integer.valueOf(id));
                                        StatisticsUtils.sendLog(BannerPagerAdapter.this.mContext, indexLogBean,
                                                AnalyticsPolicy.REALTIME);
                                    }catch (Throwable e){}
                                }
                            }
                        }
                    }
                }else{
                    Toast.makeText(BannerPagerAdapter.this.mContext, BannerPagerAdapter.this.mContext.getString(R.string.edit_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Uses the same modulo slot as instantiateItem to find the view to detach.
        int layoutPosition = position % 4;
        ImageView view = mViews.get(layoutPosition, null);
        container.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so identity comparison is
        // enough.
        return view==object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as changed on a data-set change, so it
        // recreates pages with the new list.
        return POSITION_NONE;
    }


}
