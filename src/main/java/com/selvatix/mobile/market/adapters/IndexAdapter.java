/*
 * Binds the market home feed into a RecyclerView: a placeholder header at position 0, an ad
 * carousel at position 1, one row for each IndexDatas section after that, and a footer at the last
 * position. Each section uses one of three grid layouts chosen by its type. Every game slot shows
 * an icon, a title, a size, and a status label built from the download manager and the install
 * manager. A tap on a slot button goes to itemClick, which starts, stops, resumes, installs,
 * updates or launches the game according to the same state that produced the label; other taps
 * open detail, category or album screens. refreshProgressStatus pushes live progress into a
 * visible row without a rebind, and depends on setRecycleview having been called and on the
 * data-index tags written during binding.
 */
package com.selvatix.mobile.market.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvatix.core.analytics.v1.domain.AnalyticsPolicy;
import com.selvatix.core.analytics.v1.statistics.AnalyticsType;
import com.selvatix.core.analytics.v1.statistics.EventId;
import com.selvatix.core.analytics.v1.statistics.StatisticsUtils;
import com.selvatix.core.analytics.v1.statistics.bean.IndexLogBean;
import com.selvatix.core.manager.DownloadManager;
import com.selvatix.core.manager.DownloadManagerImpl;
import com.selvatix.core.manager.InstallManagerImpl;
import com.selvatix.core.manager.ManagerBean;
import com.selvatix.core.manager.domain.DownloadStatus;
import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.mobile.market.KyxMobileApplication;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.activities.AlbumActivity;
import com.selvatix.mobile.market.activities.CategorySecondActivity;
import com.selvatix.mobile.market.activities.CategorySecondAndThreeActivity;
import com.selvatix.mobile.market.activities.DetailActivity;
import com.selvatix.mobile.market.beans.AdData;
import com.selvatix.mobile.market.beans.Category;
import com.selvatix.mobile.market.beans.IndexDatas;
import com.selvatix.mobile.market.handler.EnvCheckUtils;
import com.selvatix.mobile.market.utils.GameApkConbineManage;
import com.selvatix.mobile.market.utils.ImageLoaderUtil;
import com.selvatix.mobile.market.utils.KyxUtils;
import com.selvatix.mobile.market.utils.ViewUtils;
import com.selvatix.mobile.market.utils.uninstall.ApplicationStore;
import com.selvatix.mobile.market.utils.update.GameUpdateManageImpl;
import com.selvatix.mobile.market.utils.update.UpdateService;
import com.selvatix.mobile.market.widget.CirclePageIndicatorLayout;
import com.selvatix.mobile.market.widget.KyxViewPager;
import com.selvatix.mobile.market.widget.ObservableRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter is its own View.OnClickListener, so one listener object serves every slot container,
 * download button and section "more" link. The runtime class of the clicked view and the object in
 * its tag decide what onClick does.
 */
public class IndexAdapter extends RecyclerView.Adapter<IndexAdapter.ItemHolder> implements View.OnClickListener {

    /** 适配器上下文 */
    private static Context mContext;
    /** 下载管理器 */
    private DownloadManager dm;
    /**
     * Singleton install manager. refreshStatus, refreshType2Status and itemClick ask it whether
     * the package behind a finished download is being installed or is queued to install.
     */
    private InstallManagerImpl mInstallManager;

    /**
     * Section list. Adapter position p maps to datas.get(p - 2), because the header and the banner
     * take positions 0 and 1. It may stay null, and then only the header, banner and footer are
     * shown.
     */
    private List<IndexDatas> datas;
    /**
     * Optional. The banner's touch callback sets this layout enabled only while the pager reports
     * isup as true, so pull-to-refresh is switched off during other banner touch states.
     */
    private SwipeRefreshLayout mSwipeRefreshWidget;
    /**
     * Banner entries. If null or empty, parseBannerHolder returns without touching the banner. The
     * same list is given to the pager adapter and the indicator, and its size is the divisor in
     * the page-change modulo.
     */
    private List<AdData> adDatas;

    /**
     * View type codes returned by getItemViewType. TYPE_HEADER is 0 and also serves as the
     * header's position in isPositionHeader and onBindViewHolder, so changing its value would move
     * the header check as well.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_BANNER = 1;
    private static final int TYPE_ITEM1 = 2;
    private static final int TYPE_ITEM2 = 3;
    private static final int TYPE_ITEM3 = 4;
    private static final int TYPE_FOOTER = 5;
    /**
     * Created on the first banner bind that has a non-empty ad list, then reused for the life of
     * the adapter. Every banner holder that has no pager adapter yet gets this same instance.
     */
    private BannerPagerAdapter bannerPagerAdapter;
    /**
     * Replaced on every banner bind. The page-change listener reads this field instead of a local,
     * so page selections always go to the most recently built indicator.
     */
    private CirclePageIndicatorLayout indicatorLayout;

    /**
     * Used only by refreshProgressStatus to scan the on-screen children for a row's tag. Call
     * setRecycleview before any progress refresh.
     */
    private ObservableRecyclerView mRecyclerView;

    /**
     * Stores the context in the static field, so every IndexAdapter instance shares one context
     * and each new construction overwrites it. Then fetches the download and install manager
     * singletons for that context.
     */
    public IndexAdapter(Context context){
        mContext = context;
        dm = DownloadManagerImpl.getInstance(mContext);
        mInstallManager = InstallManagerImpl.getInstance(mContext);
    }

    public void setRecycleview(ObservableRecyclerView mRecyclerView) {
        this.mRecyclerView = mRecyclerView;
    }

    public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout){
        this.mSwipeRefreshWidget = swipeRefreshLayout;
    }
    /**
     * Only swaps the reference. Nothing here notifies the RecyclerView, so the caller must trigger
     * a data-set change for the item count and view types to be recomputed.
     */
    public void setDatas(List<IndexDatas> indexDatas){
        this.datas = indexDatas;
    }
    /**
     * Takes effect on the next banner bind, where parseBannerHolder hands this list to the shared
     * pager adapter and rebuilds the dot indicator from it.
     */
    public void setAdDatas(List<AdData> adDatas){
        this.adDatas = adDatas;
    }

    /**
     * Maps each of the six view type codes to a layout and a holder class. Header and banner are
     * inflated with View.inflate and no parent, so their XML root layout parameters are not
     * applied and RecyclerView supplies defaults. The section and footer layouts are inflated
     * against the parent without attaching, so their own layout parameters are kept.
     */
    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;
        ItemHolder holder = null;
        if (viewType == TYPE_HEADER) {
            view = View.inflate(parent.getContext(), R.layout.view_header_placeholder, null);
            holder = new HeaderHolder(view);
        }
        if (TYPE_BANNER == viewType) {
            view = View.inflate(parent.getContext(), R.layout.item_index_banner, null);
            holder = new BannerHolder(view);
        }
        if (TYPE_ITEM1 == viewType) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_index_type_one, parent, false);
            holder = new Type1Holder(view);
        }
        if (TYPE_ITEM2 == viewType) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_index_type_two, parent, false);
            holder = new Type2Holder(view);
        }
        if (TYPE_ITEM3 == viewType) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_index_type_three, parent, false);
            holder = new Type3Holder(view);
        }
        if (TYPE_FOOTER == viewType) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_index_type_end, parent, false);
            holder = new FooterHolder(view);
        }
        // Applied to every inflated view before it is returned. view stays null only for a type
        // code outside the six constants, and getItemViewType returns none of those.
        ViewUtils.relayoutViewHierarchy(view);
        return holder;
    }

    /**
     * Skips position 0, compared against TYPE_HEADER because that constant equals 0, since the
     * header is a static placeholder. The footer is never bound because no branch tests for
     * FooterHolder. The remaining holders are dispatched by runtime class, so a section whose type
     * fell back to TYPE_ITEM1 is bound by parseType1Holder.
     */
    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        if (position != TYPE_HEADER) {
            if (holder instanceof BannerHolder) {
                parseBannerHolder((BannerHolder) holder, position);
            }
            if (holder instanceof Type1Holder) {
                parseType1Holder((Type1Holder) holder, position);
            }
            if (holder instanceof Type2Holder) {
                parseType2Holder((Type2Holder) holder, position);
            }
            if (holder instanceof Type3Holder) {
                parseType3Holder((Type3Holder) holder, position);
            }
        }
    }

    /**
     * Example: four sections give seven positions: 0 header, 1 banner, 2 to 5 the sections at data
     * indexes 0 to 3, and 6 the footer.
     */
    @Override
    public int getItemCount() {
        /** 无论如何都将存在顶部标题/1banner，底部end 3,如果有数据 +n */
        return datas != null ? datas.size() + 3 : 3;
    }

    /**
     * Common base class, so the adapter can be typed over a single holder type. Each subclass only
     * adds the view lookups for its layout.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder {

        public ItemHolder(View itemView) {
            super(itemView);
        }
    }

    /** HEADER */
    static class HeaderHolder extends ItemHolder {
        public HeaderHolder(View itemView) {
            super(itemView);

        }
    }

    /**
     * Holds the carousel pager and the LinearLayout into which a new dot indicator is built on
     * every bind.
     */
    static class BannerHolder extends ItemHolder {

        public KyxViewPager kyxViewPager;
        public LinearLayout circleLv;

        public BannerHolder(View itemView) {
            super(itemView);

            kyxViewPager = (KyxViewPager) itemView.findViewById(R.id.index_banner_viewpager);
            circleLv = (LinearLayout) itemView.findViewById(R.id.circle_lv);
        }
    }


    /** TYPE1 样式启用*/
    static class Type1Holder extends ItemHolder {
        /**
         * Root item view. parseType1Holder tags it with the section's data index, and
         * refreshProgressStatus compares against that tag to find this row among the
         * RecyclerView's children.
         */
        public View view;
        /**
         * Section heading and "more" link. The link's tag is the whole IndexDatas, and the
         * TextView branch of onClick reads it to choose a category or album screen.
         */
        public TextView typeTitleText,more;

        /**
         * Six slots of the same shape follow, numbered in list order. Slots 1 to 3 share one title
         * line count and slots 4 to 6 another. In each slot, Speed receives the status label,
         * Click opens the detail screen, Btn triggers itemClick, and DownRL carries the status
         * background.
         */
        public TextView typeOneSpeed1;
        public TextView typeOneTitle1;
        public TextView typeOneDes1;
        public ImageView typeOneImg1;
        public RelativeLayout typeOneClick1;
        public ProgressBar typeOneProgress1;
        public Button typeOneBtn1;
        public RelativeLayout typeOneDownRL1;

        public TextView typeOneSpeed2;
        public TextView typeOneTitle2;
        public TextView typeOneDes2;
        public ImageView typeOneImg2;
        public RelativeLayout typeOneClick2;
        public ProgressBar typeOneProgress2;
        public Button typeOneBtn2;
        public RelativeLayout typeOneDownRL2;

        public TextView typeOneSpeed3;
        public TextView typeOneTitle3;
        public TextView typeOneDes3;
        public ImageView typeOneImg3;
        public RelativeLayout typeOneClick3;
        public ProgressBar typeOneProgress3;
        public Button typeOneBtn3;
        public RelativeLayout typeOneDownRL3;

        public TextView typeOneSpeed4;
        public TextView typeOneTitle4;
        public TextView typeOneDes4;
        public ImageView typeOneImg4;
        public RelativeLayout typeOneClick4;
        public ProgressBar typeOneProgress4;
        public Button typeOneBtn4;
        public RelativeLayout typeOneDownRL4;

        public TextView typeOneSpeed5;
        public TextView typeOneTitle5;
        public TextView typeOneDes5;
        public ImageView typeOneImg5;
        public RelativeLayout typeOneClick5;
        public ProgressBar typeOneProgress5;
        public Button typeOneBtn5;
        public RelativeLayout typeOneDownRL5;

        public TextView typeOneSpeed6;
        public TextView typeOneTitle6;
        public TextView typeOneDes6;
        public ImageView typeOneImg6;
        public RelativeLayout typeOneClick6;
        public ProgressBar typeOneProgress6;
        public Button typeOneBtn6;
        public RelativeLayout typeOneDownRL6;

        /**
         * Looks up every slot view once, so binding never has to search the hierarchy again. The
         * IDs mix naming patterns (typeOnetitle_1 beside typeOneSpeed1 and typeOneDownRL_1), and
         * each must match the layout exactly or the field stays null.
         */
        public Type1Holder(View itemView) {
            super(itemView);

            view = itemView;
            typeTitleText = (TextView) itemView.findViewById(R.id.typeTitleText);
            more = (TextView) itemView.findViewById(R.id.title_more);

            typeOneSpeed1 = (TextView)  itemView.findViewById(R.id.typeOneSpeed1);
            typeOneTitle1 = (TextView)  itemView.findViewById(R.id.typeOnetitle_1);
            typeOneDes1 = (TextView)  itemView.findViewById(R.id.typeOneDes_1);
            typeOneImg1 = (ImageView)  itemView.findViewById(R.id.typeOneImg_1);
            typeOneClick1 = (RelativeLayout) itemView.findViewById(R.id.typeOneClick_1);
            typeOneProgress1 = (ProgressBar) itemView.findViewById(R.id.typeOneProgress1);
            typeOneBtn1 = (Button) itemView.findViewById(R.id.typeOneBtn1);
            typeOneDownRL1 = (RelativeLayout) itemView.findViewById(R.id.typeOneDownRL_1);

            typeOneSpeed2 = (TextView)  itemView.findViewById(R.id.typeOneSpeed2);
            typeOneTitle2 = (TextView)  itemView.findViewById(R.id.typeOnetitle_2);
            typeOneDes2 = (TextView)  itemView.findViewById(R.id.typeOneDes_2);
            typeOneImg2 = (ImageView)  itemView.findViewById(R.id.typeOneImg_2);
            typeOneClick2 = (RelativeLayout) itemView.findViewById(R.id.typeOneClick_2);
            typeOneProgress2 = (ProgressBar) itemView.findViewById(R.id.typeOneProgress2);
            typeOneBtn2 = (Button) itemView.findViewById(R.id.typeOneBtn2);
            typeOneDownRL2 = (RelativeLayout) itemView.findViewById(R.id.typeOneDownRL_2);

                        typeOneSpeed3 = (TextView)  itemView.findViewById(R.id.typeOneSpeed3);
            typeOneTitle3 = (TextView)  itemView.findViewById(R.id.typeOnetitle_3);
            typeOneDes3 = (TextView)  itemView.findViewById(R.id.typeOneDes_3);
            typeOneImg3 = (ImageView)  itemView.findViewById(R.id.typeOneImg_3);
            typeOneClick3 = (RelativeLayout) itemView.findViewById(R.id.typeOneClick_3);
            typeOneProgress3 = (ProgressBar) itemView.findViewById(R.id.typeOneProgress3);
            typeOneBtn3 = (Button) itemView.findViewById(R.id.typeOneBtn3);
            typeOneDownRL3 = (RelativeLayout) itemView.findViewById(R.id.typeOneDownRL_3);


                        typeOneSpeed4 = (TextView)  itemView.findViewById(R.id.typeOneSpeed4);
            typeOneTitle4 = (TextView)  itemView.findViewById(R.id.typeOnetitle_4);
            typeOneDes4 = (TextView)  itemView.findViewById(R.id.typeOneDes_4);
            typeOneImg4 = (ImageView)  itemView.findViewById(R.id.typeOneImg_4);
            typeOneClick4 = (RelativeLayout) itemView.findViewById(R.id.typeOneClick_4);
            typeOneProgress4 = (ProgressBar) itemView.findViewById(R.id.typeOneProgress4);
            typeOneBtn4 = (Button) itemView.findViewById(R.id.typeOneBtn4);
            typeOneDownRL4 = (RelativeLayout) itemView.findViewById(R.id.typeOneDownRL_4);


                        typeOneSpeed5 = (TextView)  itemView.findViewById(R.id.typeOneSpeed5);
            typeOneTitle5 = (TextView)  itemView.findViewById(R.id.typeOnetitle_5);
            typeOneDes5 = (TextView)  itemView.findViewById(R.id.typeOneDes_5);
            typeOneImg5 = (ImageView)  itemView.findViewById(R.id.typeOneImg_5);
            typeOneClick5 = (RelativeLayout) itemView.findViewById(R.id.typeOneClick_5);
            typeOneProgress5 = (ProgressBar) itemView.findViewById(R.id.typeOneProgress5);
            typeOneBtn5 = (Button) itemView.findViewById(R.id.typeOneBtn5);
            typeOneDownRL5 = (RelativeLayout) itemView.findViewById(R.id.typeOneDownRL_5);

                        typeOneSpeed6 = (TextView)  itemView.findViewById(R.id.typeOneSpeed6);
            typeOneTitle6 = (TextView)  itemView.findViewById(R.id.typeOnetitle_6);
            typeOneDes6 = (TextView)  itemView.findViewById(R.id.typeOneDes_6);
            typeOneImg6  = (ImageView)  itemView.findViewById(R.id.typeOneImg_6);
            typeOneClick6 = (RelativeLayout) itemView.findViewById(R.id.typeOneClick_6);
            typeOneProgress6 = (ProgressBar) itemView.findViewById(R.id.typeOneProgress6);
            typeOneBtn6 = (Button) itemView.findViewById(R.id.typeOneBtn6);
            typeOneDownRL6 = (RelativeLayout) itemView.findViewById(R.id.typeOneDownRL_6);
        }
    }

    /** TYPE2 样式启用 */
    static class Type2Holder extends ItemHolder {
        /**
         * Root view. parseType2Holder tags it with the section's data index only when the section
         * has a row list.
         */
        public View view;
        /**
         * Heading and "more" link, tagged and handled the same way as in the type 1 holder.
         */
        public  TextView typeTitleText,more;

        /**
         * Six type 2 slots. Besides the fields shared with type 1, Type shows category and size,
         * Time shows the update time, and Imgbg carries the status background. While a download or
         * install is active, Type and Time are hidden and Speed and Progress appear in their
         * place.
         */
        public TextView typeTwoTitle1;
        public TextView typeTwoDes1;
        public ImageView typeTwoImg1;
        public Button typeTwoBtn1;
        public RelativeLayout typeTwoClick1;
        public ProgressBar typeTwoProgress1;
        public TextView typeTwoSpeed1;
        public TextView typeTwoType1;
        public TextView typeTwoTime1;
        public ImageView typeTwoImgbg1;

        public TextView typeTwoTitle2;
        public TextView typeTwoDes2;
        public ImageView typeTwoImg2;
        public Button typeTwoBtn2;
        public RelativeLayout typeTwoClick2;
        public ProgressBar typeTwoProgress2;
        public TextView typeTwoSpeed2;
        public TextView typeTwoType2;
        public TextView typeTwoTime2;
        public ImageView typeTwoImgbg2;

        public TextView typeTwoTitle3;
        public TextView typeTwoDes3;
        public ImageView typeTwoImg3;
        public Button typeTwoBtn3;
        public RelativeLayout typeTwoClick3;
        public ProgressBar typeTwoProgress3;
        public TextView typeTwoSpeed3;
        public TextView typeTwoType3;
        public TextView typeTwoTime3;
        public ImageView typeTwoImgbg3;

        public TextView typeTwoTitle4;
        public TextView typeTwoDes4;
        public ImageView typeTwoImg4;
        public Button typeTwoBtn4;
        public RelativeLayout typeTwoClick4;
        public ProgressBar typeTwoProgress4;
        public TextView typeTwoSpeed4;
        public TextView typeTwoType4;
        public TextView typeTwoTime4;
        public ImageView typeTwoImgbg4;

        public TextView typeTwoTitle5;
        public TextView typeTwoDes5;
        public ImageView typeTwoImg5;
        public Button typeTwoBtn5;
        public RelativeLayout typeTwoClick5;
        public ProgressBar typeTwoProgress5;
        public TextView typeTwoSpeed5;
        public TextView typeTwoType5;
        public TextView typeTwoTime5;
        public ImageView typeTwoImgbg5;

        public TextView typeTwoTitle6;
        public TextView typeTwoDes6;
        public ImageView typeTwoImg6;
        public Button typeTwoBtn6;
        public RelativeLayout typeTwoClick6;
        public ProgressBar typeTwoProgress6;
        public TextView typeTwoSpeed6;
        public TextView typeTwoType6;
        public TextView typeTwoTime6;
        public ImageView typeTwoImgbg6;

        /**
         * Same one-time lookup as the type 1 holder. Each of the six slots uses ten IDs, and most
         * end in an underscore and the slot number.
         */
        public Type2Holder(View itemView) {
            super(itemView);
            view = itemView;
            typeTitleText = (TextView) itemView.findViewById(R.id.typeTitleText);
            more = (TextView) itemView.findViewById(R.id.title_more);

            typeTwoTitle1= (TextView) itemView.findViewById(R.id.typeTwotitle_1);
            typeTwoDes1= (TextView) itemView.findViewById(R.id.typeTwoDes_1);
            typeTwoImg1= (ImageView) itemView.findViewById(R.id.typeTwoImg_1);
            typeTwoBtn1= (Button) itemView.findViewById(R.id.typeTwoBtn_1);
            typeTwoClick1= (RelativeLayout)itemView.findViewById(R.id.typeTwoClick_1);
            typeTwoProgress1= (ProgressBar) itemView.findViewById(R.id.typeTwoProgress1);
            typeTwoSpeed1= (TextView) itemView.findViewById(R.id.typeTwoSpeed1);
            typeTwoType1 = (TextView) itemView.findViewById(R.id.typeTwoType_1);
            typeTwoTime1 = (TextView) itemView.findViewById(R.id.typeTwoTime_1);
            typeTwoImgbg1 = (ImageView)itemView.findViewById(R.id.typeTwoImgbg_1);

            typeTwoTitle2= (TextView) itemView.findViewById(R.id.typeTwotitle_2);
            typeTwoDes2= (TextView) itemView.findViewById(R.id.typeTwoDes_2);
            typeTwoImg2= (ImageView) itemView.findViewById(R.id.typeTwoImg_2);
            typeTwoBtn2= (Button) itemView.findViewById(R.id.typeTwoBtn_2);
            typeTwoClick2= (RelativeLayout)itemView.findViewById(R.id.typeTwoClick_2);
            typeTwoProgress2= (ProgressBar) itemView.findViewById(R.id.typeTwoProgress2);
            typeTwoSpeed2= (TextView) itemView.findViewById(R.id.typeTwoSpeed2);
            typeTwoType2 = (TextView) itemView.findViewById(R.id.typeTwoType_2);
            typeTwoTime2 = (TextView) itemView.findViewById(R.id.typeTwoTime_2);
            typeTwoImgbg2 = (ImageView)itemView.findViewById(R.id.typeTwoImgbg_2);

            typeTwoTitle3= (TextView) itemView.findViewById(R.id.typeTwotitle_3);
            typeTwoDes3= (TextView) itemView.findViewById(R.id.typeTwoDes_3);
            typeTwoImg3= (ImageView) itemView.findViewById(R.id.typeTwoImg_3);
            typeTwoBtn3= (Button) itemView.findViewById(R.id.typeTwoBtn_3);
            typeTwoClick3= (RelativeLayout)itemView.findViewById(R.id.typeTwoClick_3);
            typeTwoProgress3= (ProgressBar) itemView.findViewById(R.id.typeTwoProgress3);
            typeTwoSpeed3= (TextView) itemView.findViewById(R.id.typeTwoSpeed3);
            typeTwoType3 = (TextView) itemView.findViewById(R.id.typeTwoType_3);
            typeTwoTime3 = (TextView) itemView.findViewById(R.id.typeTwoTime_3);
            typeTwoImgbg3 = (ImageView)itemView.findViewById(R.id.typeTwoImgbg_3);

                        typeTwoTitle4= (TextView) itemView.findViewById(R.id.typeTwotitle_4);
            typeTwoDes4= (TextView) itemView.findViewById(R.id.typeTwoDes_4);
            typeTwoImg4= (ImageView) itemView.findViewById(R.id.typeTwoImg_4);
            typeTwoBtn4= (Button) itemView.findViewById(R.id.typeTwoBtn_4);
            typeTwoClick4= (RelativeLayout)itemView.findViewById(R.id.typeTwoClick_4);
            typeTwoProgress4= (ProgressBar) itemView.findViewById(R.id.typeTwoProgress4);
            typeTwoSpeed4= (TextView) itemView.findViewById(R.id.typeTwoSpeed4);
            typeTwoType4 = (TextView) itemView.findViewById(R.id.typeTwoType_4);
            typeTwoTime4 = (TextView) itemView.findViewById(R.id.typeTwoTime_4);
            typeTwoImgbg4 = (ImageView)itemView.findViewById(R.id.typeTwoImgbg_4);

                        typeTwoTitle5= (TextView) itemView.findViewById(R.id.typeTwotitle_5);
            typeTwoDes5= (TextView) itemView.findViewById(R.id.typeTwoDes_5);
            typeTwoImg5= (ImageView) itemView.findViewById(R.id.typeTwoImg_5);
            typeTwoBtn5= (Button) itemView.findViewById(R.id.typeTwoBtn_5);
            typeTwoClick5= (RelativeLayout)itemView.findViewById(R.id.typeTwoClick_5);
            typeTwoProgress5= (ProgressBar) itemView.findViewById(R.id.typeTwoProgress5);
            typeTwoSpeed5= (TextView) itemView.findViewById(R.id.typeTwoSpeed5);
            typeTwoType5 = (TextView) itemView.findViewById(R.id.typeTwoType_5);
            typeTwoTime5 = (TextView) itemView.findViewById(R.id.typeTwoTime_5);
            typeTwoImgbg5 = (ImageView)itemView.findViewById(R.id.typeTwoImgbg_5);

                        typeTwoTitle6= (TextView) itemView.findViewById(R.id.typeTwotitle_6);
            typeTwoDes6= (TextView) itemView.findViewById(R.id.typeTwoDes_6);
            typeTwoImg6= (ImageView) itemView.findViewById(R.id.typeTwoImg_6);
            typeTwoBtn6= (Button) itemView.findViewById(R.id.typeTwoBtn_6);
            typeTwoClick6= (RelativeLayout)itemView.findViewById(R.id.typeTwoClick_6);
            typeTwoProgress6= (ProgressBar) itemView.findViewById(R.id.typeTwoProgress6);
            typeTwoSpeed6= (TextView) itemView.findViewById(R.id.typeTwoSpeed6);
            typeTwoType6 = (TextView) itemView.findViewById(R.id.typeTwoType_6);
            typeTwoTime6 = (TextView) itemView.findViewById(R.id.typeTwoTime_6);
            typeTwoImgbg6 = (ImageView)itemView.findViewById(R.id.typeTwoImgbg_6);
        }
    }


    /**
     * Three-slot version of the type 1 grid with the same field roles. refreshProgressStatus
     * addresses only slot indexes 0 to 2 for this type.
     */
    static class Type3Holder extends ItemHolder {
        public View view;
        public TextView typeTitleText,more;

        public TextView typeThreeTitle1;
        public TextView typeThreeDes1;
        public ImageView typeThreeImg1;
        public RelativeLayout typeThreeClick1;
        public TextView typeThreeSpeed1;
        public ProgressBar typeThreeProgress1;
        public Button typeThreeBtn1;
        public RelativeLayout typeThreeDownRL1;

        public TextView typeThreeTitle2;
        public TextView typeThreeDes2;
        public ImageView typeThreeImg2;
        public RelativeLayout typeThreeClick2;
        public TextView typeThreeSpeed2;
        public ProgressBar typeThreeProgress2;
        public Button typeThreeBtn2;
        public RelativeLayout typeThreeDownRL2;

        public TextView typeThreeTitle3;
        public TextView typeThreeDes3;
        public ImageView typeThreeImg3;
        public RelativeLayout typeThreeClick3;
        public TextView typeThreeSpeed3;
        public ProgressBar typeThreeProgress3;
        public Button typeThreeBtn3;
        public RelativeLayout typeThreeDownRL3;

        /**
         * Resolves the heading, the "more" link and the three slots. The title IDs use the
         * lower-case typeThreetitle_ spelling.
         */
        public Type3Holder(View itemView) {
            super(itemView);
            view = itemView;
            typeTitleText = (TextView) itemView.findViewById(R.id.typeTitleText);
            more = (TextView) itemView.findViewById(R.id.title_more);

            typeThreeTitle1 = (TextView) itemView.findViewById(R.id.typeThreetitle_1);
            typeThreeDes1 = (TextView) itemView.findViewById(R.id.typeThreeDes_1);
            typeThreeImg1 = (ImageView) itemView.findViewById(R.id.typeThreeImg_1);
            typeThreeClick1 = (RelativeLayout) itemView.findViewById(R.id.typeThreeClick_1);
            typeThreeSpeed1 = (TextView) itemView.findViewById(R.id.typeThreeSpeed1);
            typeThreeProgress1 = (ProgressBar) itemView.findViewById(R.id.typeThreeProgress1);
            typeThreeBtn1 = (Button) itemView.findViewById(R.id.typeThreeBtn1);
            typeThreeDownRL1 = (RelativeLayout) itemView.findViewById(R.id.typeThreeDownRL_1);

            typeThreeTitle2 = (TextView) itemView.findViewById(R.id.typeThreetitle_2);
            typeThreeDes2 = (TextView) itemView.findViewById(R.id.typeThreeDes_2);
            typeThreeImg2 = (ImageView) itemView.findViewById(R.id.typeThreeImg_2);
            typeThreeClick2 = (RelativeLayout) itemView.findViewById(R.id.typeThreeClick_2);
            typeThreeSpeed2 = (TextView) itemView.findViewById(R.id.typeThreeSpeed2);
            typeThreeProgress2 = (ProgressBar) itemView.findViewById(R.id.typeThreeProgress2);
            typeThreeBtn2 = (Button) itemView.findViewById(R.id.typeThreeBtn2);
            typeThreeDownRL2 = (RelativeLayout) itemView.findViewById(R.id.typeThreeDownRL_2);

            typeThreeTitle3 = (TextView) itemView.findViewById(R.id.typeThreetitle_3);
            typeThreeDes3 = (TextView) itemView.findViewById(R.id.typeThreeDes_3);
            typeThreeImg3 = (ImageView) itemView.findViewById(R.id.typeThreeImg_3);
            typeThreeClick3 = (RelativeLayout) itemView.findViewById(R.id.typeThreeClick_3);
            typeThreeSpeed3 = (TextView) itemView.findViewById(R.id.typeThreeSpeed3);
            typeThreeProgress3 = (ProgressBar) itemView.findViewById(R.id.typeThreeProgress3);
            typeThreeBtn3 = (Button) itemView.findViewById(R.id.typeThreeBtn3);
            typeThreeDownRL3 = (RelativeLayout) itemView.findViewById(R.id.typeThreeDownRL_3);
        }
    }

    /**
     * Bound to nothing. onBindViewHolder has no branch for it, so the footer shows the layout
     * exactly as inflated.
     */
    static class FooterHolder extends ItemHolder {
        public FooterHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Resolves the fixed positions before any datas lookup: header, then banner, then footer at
     * getItemCount() - 1. This order keeps position - 2 inside the list. When datas is null the
     * count is 3, so positions 0, 1 and 2 all return before the null check.
     */
    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        }
        if (position == 1) {
            return TYPE_BANNER;
        }
        if (position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        // Example: section types [2, 1, 3] give ITEM2 at position 2, ITEM1 at 3, ITEM3 at 4, and
        // the footer at 5.
        if (null != datas) {
            if (datas.get(position - 2).getType() == 1)
                return TYPE_ITEM1;
            if (datas.get(position - 2).getType() == 2)
                return TYPE_ITEM2;
            if (datas.get(position - 2).getType() == 3)
                return TYPE_ITEM3;
        }

        // Any other section type value, for example 4, falls back to the type 1 layout.
        // refreshProgressStatus looks at the raw section type, so its default branch does nothing
        // for such a section.
        return TYPE_ITEM1;
    }

    /**
     * True only for position 0, because TYPE_HEADER is 0. The banner at position 1 is tested
     * separately.
     */
    private boolean isPositionHeader(int position) {
        return position == TYPE_HEADER;
    }

    /**
     * 解析广告布局
     * @param position
     */
    private void parseBannerHolder(final BannerHolder holder,int position) {
        // With no ads the holder is left exactly as it was, including any pager content and
        // indicator from an earlier bind.
        if (null == adDatas || adDatas.size() == 0) {
            return;
        }

        // The pager adapter is created once; each new banner holder gets it and the touch listener.
        // Later binds only swap the list and call notifyDataSetChanged.
        if (null == bannerPagerAdapter) {
            bannerPagerAdapter = new BannerPagerAdapter(adDatas, mContext);
        }
        // A pager that already has an adapter belongs to a reused banner holder, so the adapter
        // and the touch listener are attached only once per holder.
        if (holder.kyxViewPager.getAdapter() == null) {
            holder.kyxViewPager.setAdapter(bannerPagerAdapter);
            holder.kyxViewPager.setViewPagerOntouchListener(new KyxViewPager.ViewPagerOntouchListener() {
                @Override
                public void ontouch(boolean isup) {
                    // The null check lets the adapter work when setSwipeRefreshLayout was never
                    // called. In that case touches on the banner affect nothing outside the pager.
                    if(mSwipeRefreshWidget != null){
                        mSwipeRefreshWidget.setEnabled(isup);
                    }
                }
            });
        }
        // Empties the indicator container so each bind builds its indicator from scratch for the
        // current ad list.
        holder.circleLv.removeAllViews();
        indicatorLayout = new CirclePageIndicatorLayout(mContext, holder.circleLv, adDatas);
        // Pushes the current list into the shared pager adapter and notifies it, so a new ad list
        // from setAdDatas shows up even when the holder and its pager are reused.
        bannerPagerAdapter.setList(adDatas);
        bannerPagerAdapter.notifyDataSetChanged();
        // Replaced on every bind. The listener reads the adDatas and indicatorLayout fields when a
        // page is selected, not values captured at bind time.
        holder.kyxViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (null != adDatas && adDatas.size() > 0) {
                    // The modulo maps a pager page number onto an ad index. For example, with 3
                    // ads page 7 selects indicator 1 and page 3 selects indicator 0. Pages within
                    // range map to themselves.
                    indicatorLayout.setPositionSelect(position % adDatas.size());
                }
            }
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }
            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // Every bind returns the carousel to its first page, including rebinds caused by data-set
        // changes.
        holder.kyxViewPager.setCurrentItem(0);
    }


    /**
     * Returns one entry per section: the section's own index if any of its rows equals item by
     * GameItem.equals, otherwise -1. Example: an item present in sections 0 and 2 out of three
     * gives [0, -1, 2]. Returns null when no data is set. Every section must have a non-null row
     * list.
     */
    public int[] getTypePositionFromItem(GameItem item){
        int[] returns;
        if(datas == null){
            returns = null;
        }else {
            returns = new int[datas.size()];
            for(int i =0;i<datas.size();i++){
                returns[i] = -1;
                List<GameItem> rows = datas.get(i).getRow();
                for(int j =0;j<rows.size();j++){
                    if(item.equals(rows.get(j))){
                        // The loop does not stop at a match, but every match writes the same value
                        // i, so an item listed twice in a section still yields that section's
                        // index once.
                        returns[i] = i;
                    }
                }
            }
        }
        return returns;
    }
     // -1：不是
    public int getItemPosition(int type_position,GameItem item){
        // Linear search for the first row equal to item in section type_position. datas must be
        // set and the index valid. Example: rows [a, b, b] and item b give 1.
        int returns = -1;
        List<GameItem> rows = datas.get(type_position).getRow();
        for(int i =0;i<rows.size();i++){
            if(item.equals(rows.get(i))){
                returns = i;
                break;
            }
        }
        return returns;
    }


    /**
     * Updates one slot's progress bar and status text in an on-screen row without a full rebind.
     * position is the section's data index (the value written as the row tag), not the adapter
     * position. type_position is the slot index inside that section. isdownload picks the download
     * bean or the history bean as the source of progress.
     */
    public void refreshProgressStatus(GameItem item,int position,int type_position,boolean isdownload) {
        // The section's raw type selects which slot IDs to look up. It is read before the bean, so
        // position must be a valid data index even when the manager has no bean for the item.
        int type = datas.get(position).getType();
        ManagerBean bean;
        if(isdownload){
            bean = dm.getDownloadBean(item);
        }else {
            bean = dm.getHistoryBean(item);
        }

        // With no bean for the item nothing is changed. The next bind of that row redraws it from
        // manager state through refreshStatus or refreshType2Status.
        if (bean != null) {
            View view = null;
            switch (type) {
                case 1:
                    // Only children currently attached to the RecyclerView are scanned. If the row
                    // is off screen, view stays null and the call has no effect. Children with no
                    // tag, such as the header, banner and footer views, are skipped.
                    for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                        Object obj = mRecyclerView.getChildAt(i).getTag();
                        Integer positionView = null;
                        if (obj != null) {
                            positionView = (Integer) obj;
                            // positionView is unboxed for the comparison with the int parameter,
                            // so values are compared, not Integer references.
                            if (positionView == position) {
                                view = mRecyclerView.getChildAt(i);
                                break;
                            }
                        }
                    }
                    if (view != null) {
                        ProgressBar typeOneProgress = null;
                        TextView typeOneSpeed = null;
                        // type_position 0 to 5 selects slot 1 to 6. Any other value leaves both
                        // views null, and nothing is written.
                        switch (type_position) {
                            case 0:
                                typeOneProgress = (ProgressBar) view.findViewById(R.id.typeOneProgress1);
                                typeOneSpeed = (TextView) view.findViewById(R.id.typeOneSpeed1);
                                break;
                            case 1:
                                typeOneProgress = (ProgressBar) view.findViewById(R.id.typeOneProgress2);
                                typeOneSpeed = (TextView) view.findViewById(R.id.typeOneSpeed2);
                                break;
                            case 2:
                                typeOneProgress = (ProgressBar) view.findViewById(R.id.typeOneProgress3);
                                typeOneSpeed = (TextView) view.findViewById(R.id.typeOneSpeed3);
                                break;
                            case 3:
                                typeOneProgress = (ProgressBar) view.findViewById(R.id.typeOneProgress4);
                                typeOneSpeed = (TextView) view.findViewById(R.id.typeOneSpeed4);
                                break;
                            case 4:
                                typeOneProgress = (ProgressBar) view.findViewById(R.id.typeOneProgress5);
                                typeOneSpeed = (TextView) view.findViewById(R.id.typeOneSpeed5);
                                break;
                            case 5:
                                typeOneProgress = (ProgressBar) view.findViewById(R.id.typeOneProgress6);
                                typeOneSpeed = (TextView) view.findViewById(R.id.typeOneSpeed6);
                                break;
                            default:
                                break;
                        }
                        if(typeOneProgress != null){
                            typeOneProgress.setProgress(bean.getProgress());
                        }
                        if(typeOneSpeed != null){
                            // Example: progress 42 sets the bar to 42 and the text to "42%",
                            // whichever bean supplied it.
                            typeOneSpeed.setText(bean.getProgress() + "%");
                        }
                    }
                    break;
                // Type 2 rows show a speed text instead of a percentage. When fed from the history
                // bean, they show the installing label while the bar still takes the progress
                // value.
                case 2:
                    view = null;
                    for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                        Object obj = mRecyclerView.getChildAt(i).getTag();
                        Integer positionView = null;
                        if (obj != null) {
                            positionView = (Integer) obj;
                            if (positionView == position) {
                                view = mRecyclerView.getChildAt(i);
                                break;
                            }
                        }
                    }
                    if (view != null) {
                        ProgressBar typeOneProgress = null;
                        TextView typeOneSpeed = null;
                        switch (type_position) {
                            case 0:
                                typeOneProgress = (ProgressBar) view.findViewById(R.id.typeTwoProgress1);
                                typeOneSpeed = (TextView) view.findViewById(R.id.typeTwoSpeed1);
                                break;
                            case 1:
                                typeOneProgress = (ProgressBar) view.findViewById(R.id.typeTwoProgress2);
                                typeOneSpeed = (TextView) view.findViewById(R.id.typeTwoSpeed2);
                                break;
                            case 2:
                                typeOneProgress = (ProgressBar) view.findViewById(R.id.typeTwoProgress3);
                                typeOneSpeed = (TextView) view.findViewById(R.id.typeTwoSpeed3);
                                break;
                            case 3:
                                typeOneProgress = (ProgressBar) view.findViewById(R.id.typeTwoProgress4);
                                typeOneSpeed = (TextView) view.findViewById(R.id.typeTwoSpeed4);
                                break;
                            case 4:
                                typeOneProgress = (ProgressBar) view.findViewById(R.id.typeTwoProgress5);
                                typeOneSpeed = (TextView) view.findViewById(R.id.typeTwoSpeed5);
                                break;
                            case 5:
                                typeOneProgress = (ProgressBar) view.findViewById(R.id.typeTwoProgress6);
                                typeOneSpeed = (TextView) view.findViewById(R.id.typeTwoSpeed6);
                                break;
                            default:
                                break;
                        }
                        if(typeOneProgress != null){
                            typeOneProgress.setProgress(bean.getProgress());
                        }
                        if(typeOneSpeed != null){

                            // Matches the STARTED branch of refreshType2Status. A non-empty
                            // previous speed text is shown in the R.color.kyx_06bf5c colour;
                            // otherwise the replay_downloading string is shown in the current text
                            // colour.
                            if(isdownload){
                                String  speedText = bean.getPreviousSpeedText();
                                if(!TextUtils.isEmpty(speedText)){
                                    int color = mContext.getResources().getColor(R.color.kyx_06bf5c);
                                    typeOneSpeed.setTextColor(color);
                                    typeOneSpeed.setText(speedText);
                                }else {
                                    typeOneSpeed.setText(mContext.getResources().getString(R.string.replay_downloading));
                                }
                            }else {
                                typeOneSpeed.setText(mContext.getResources().getString(R.string.installing_btn));
                            }
                        }
                    }
                    break;
                // Type 3 has three slots, so only type_position 0 to 2 is resolved here. Larger
                // indexes fall to the default branch and are ignored.
                case 3:
                    view = null;
                    for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                        Object obj = mRecyclerView.getChildAt(i).getTag();
                        Integer positionView = null;
                        if (obj != null) {
                            positionView = (Integer) obj;
                            if (positionView == position) {
                                view = mRecyclerView.getChildAt(i);
                                break;
                            }
                        }
                    }
                    if (view != null) {
                        ProgressBar typeOneProgress = null;
                        TextView typeOneSpeed = null;
                        switch (type_position) {
                            case 0:
                                typeOneProgress = (ProgressBar) view.findViewById(R.id.typeThreeProgress1);
                                typeOneSpeed = (TextView) view.findViewById(R.id.typeThreeSpeed1);
                                break;
                            case 1:
                                typeOneProgress = (ProgressBar) view.findViewById(R.id.typeThreeProgress2);
                                typeOneSpeed = (TextView) view.findViewById(R.id.typeThreeSpeed2);
                                break;
                            case 2:
                                typeOneProgress = (ProgressBar) view.findViewById(R.id.typeThreeProgress3);
                                typeOneSpeed = (TextView) view.findViewById(R.id.typeThreeSpeed3);
                                break;
                            default:
                                break;
                        }
                        if(typeOneProgress != null){
                            typeOneProgress.setProgress(bean.getProgress());
                        }
                        if(typeOneSpeed != null){
                            typeOneSpeed.setText(bean.getProgress()+"%");
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Same search as getItemPosition with the arguments in the opposite order. Returns the first
     * matching row index in section type_position, or -1, and needs datas set and the index valid.
     */
    public int getItemPositionItem(GameItem item, int type_position) {
        int returns = -1;
        List<GameItem> rows = datas.get(type_position).getRow();
        for(int i = 0; i<rows.size(); i++){
            if(item.equals(rows.get(i))){
                returns = i;
                break;
            }
        }
        return returns;
    }

    /**
     * 刷新item下载
     * @param  type 按钮背景
     * @param  holder 下载按钮
     * @param  progress 进度条
     * @param  size 状态文字
     * @param  item 数据对象
     * @param  position 列表位置
     */
    private void refreshStatus(RelativeLayout type,Button holder, ProgressBar progress, TextView size, GameItem item,int position) {

        // Sets one grid slot's status label, background and progress bar for layouts 1 and 3. size
        // is the text that receives the label, and type is the container whose background changes.
        // Status and download bean are read once at the start, so every branch below works from
        // the same snapshot.
        DownloadStatus status = dm.getStatus(item);
        ManagerBean bean = dm.getDownloadBean(item);

        // Every call starts from the default look (hidden bar, white text, download background)
        // because holders are recycled. Each branch below changes only what differs from that
        // default.
        progress.setVisibility(View.GONE);
        size.setTextColor(mContext.getResources().getColor(R.color.kyx_ffffff));
        type.setBackgroundResource(R.drawable.download_def_bg);
        // 首先进行已安装判断，其次解析下载状态
        boolean isUpdate = false;
        // An installed game whose local version is unknown (-1) or not older than the listed one
        // shows the open label and returns before download state is read. Example: local 12 and
        // listed 12 give open; local 10 and listed 12 set isUpdate and continue.
        if (MobileUtils.isInstalled(mContext, item.getPackagename())) {

            GameItem i = ApplicationStore.getInstance().getLocalGame(
                    item.getPackagename());
            int installed_versioncode = -1;
            if (i != null){
                installed_versioncode = i.getVersioncode();
            }

            if (installed_versioncode == -1
                    || installed_versioncode >= item
                    .getVersioncode()) {
                type.setBackgroundResource(R.drawable.pause_def_bg);
                size.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
                size.setText(R.string.open_btn);
                return;
            } else {
                isUpdate = true;
            }
        }

        // The STOPED, ERROR and STARTED/STARTING branches read progress from bean, so the download
        // manager is expected to hold a download bean whenever it reports one of these states.
        if (status == DownloadStatus.STOPED) {
            // 暂停（继续）
            type.setBackgroundResource(R.drawable.pause_def_bg);
            size.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
            progress.setVisibility(View.VISIBLE);
            progress.setProgress(bean.getProgress());
            size.setText(mContext.getResources().getString(R.string.continue_btn));

        } else if (status == DownloadStatus.ERROR) {
            // 错误情况下仍然是点击重新下载
            type.setBackgroundResource(R.drawable.pause_def_bg);
            size.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
            progress.setProgress(bean.getProgress());
            progress.setVisibility(View.VISIBLE);
            size.setText(mContext.getResources().getString(
                    R.string.redownload_btn));
        } else if (status == DownloadStatus.STARTED
                || status == DownloadStatus.STARTING) {
            // 下载中（百分比）
            type.setBackgroundResource(R.drawable.pause_def_bg);
            size.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
            progress.setProgress(bean.getProgress());
            progress.setVisibility(View.VISIBLE);
            // Example: progress 37 gives a bar at 37 and the label "37%" in the darker text colour
            // on the pause background.
            size.setText(bean.getProgress() + "%");

        } else if (status == DownloadStatus.WAIT) {
            // 等待
            size.setText(mContext.getResources().getString(R.string.wait_btn));
        } else if (status == DownloadStatus.DOWNLOADED) {
            // 已经下载
            ManagerBean historyBean = dm.getHistoryBean(item);
            // For a finished download, the history bean decides between installing (bar shown),
            // queued to install (bar shown), and ready to install (default look with the install
            // label).
            if (mInstallManager.isRunning(historyBean)) {
                size.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
                progress.setProgress(historyBean.getProgress());
                progress.setVisibility(View.VISIBLE);
                // When the installer is running and isVerify is false, the label is left as it
                // was. Only the colour and bar are updated in that case.
                if (historyBean.isVerify()) {
                    size.setText(R.string.installing_btn);
                }
            } else if (mInstallManager.isWait(historyBean)) {
                // 正在等待安装中
                size.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
                progress.setProgress(historyBean.getProgress());
                progress.setVisibility(View.VISIBLE);
                size.setText(R.string.installing_btn);
            } else {
                // 未开始安装
                size.setText(R.string.install_btn);
            }

        } else {
            // Any other status, including a game the download manager holds no record of, offers
            // update or download depending on the installed-version check above.
            if (isUpdate) {
                size.setText(mContext.getResources().getString(R.string.update_btn));
            } else {
                size.setText(mContext.getResources().getString(R.string.download_btn));
            }
        }
    }

    /**
     * 刷新index类型2样式view
     */
    private void refreshType2Status(TextView title,TextView des,Button holder,
                                    ProgressBar progress,TextView speed,ImageView bg,GameItem item) {

        // Type 2 version of refreshStatus. title and des receive the slot's category/size line and
        // update-time line, holder is the button that carries the label, speed is the secondary
        // status text, and bg is the background image.
        DownloadStatus status = dm.getStatus(item);
        ManagerBean bean = dm.getDownloadBean(item);

        // Resets colours, progress drawable and visibility to the idle look first. The STARTED
        // branch changes the drawable and the speed colour, and a recycled holder would otherwise
        // keep them.
        holder.setTextColor(mContext.getResources().getColor(R.color.kyx_ffffff));
        speed.setTextColor(mContext.getResources().getColor(R.color.kyx_999999));
        progress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.pause_progressbar));
        title.setVisibility(View.VISIBLE);
        // des 默认gone刷新不显示时再次显示
        des.setVisibility(View.VISIBLE);
        speed.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        bg.setBackgroundResource(R.drawable.download_def_bg);
        // 首先进行已安装判断，其次解析下载状态
        boolean isUpdate = false;
        // Same installed-version rule as refreshStatus. An up-to-date game keeps the idle layout
        // with both text lines visible and an open label on the button.
        if (MobileUtils.isInstalled(mContext, item.getPackagename())) {

            GameItem i = ApplicationStore.getInstance().getLocalGame(
                    item.getPackagename());
            int installed_versioncode = -1;
            if (i != null){
                installed_versioncode = i.getVersioncode();
            }

            if (installed_versioncode == -1
                    || installed_versioncode >= item
                    .getVersioncode()) {
                bg.setBackgroundResource(R.drawable.pause_def_bg);
                holder.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
                holder.setText(R.string.open_btn);
                return;
            } else {
                isUpdate = true;
            }
        }

        // Each active state calls setType2Visable, which swaps the category and time lines for the
        // progress bar and speed text. The button label then names the action that itemClick takes
        // for that state.
        if (status == DownloadStatus.STOPED) {
            // 暂停（继续）
            setType2Visable(title,des,progress,speed,bean.getProgress());
            speed.setText(mContext.getResources().getString(R.string.paused_btn));
            holder.setText(mContext.getResources().getString(R.string.continue_btn));
            holder.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
            bg.setBackgroundResource(R.drawable.pause_def_bg);
        } else if (status == DownloadStatus.ERROR) {
            // 错误情况下仍然是点击重新下载
            setType2Visable(title,des,progress,speed,bean.getProgress());
            speed.setText(mContext.getResources().getString(R.string.error_btn));
            holder.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
            holder.setText(mContext.getResources().getString(
                    R.string.redownload_btn));
            bg.setBackgroundResource(R.drawable.pause_def_bg);
        } else if (status == DownloadStatus.STARTED
                || status == DownloadStatus.STARTING) {
            // 下载中（百分比）
            setType2Visable(title,des,progress,speed,bean.getProgress());
            // The downloading_progressbar drawable is used only for active progress. Paused, error
            // and waiting states keep the pause_progressbar drawable set by the reset above.
            progress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.downloading_progressbar));
            holder.setText(mContext.getResources().getString(R.string.pause_btn));
            holder.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
            bg.setBackgroundResource(R.drawable.pause_def_bg);
            String  speedText = bean.getPreviousSpeedText();
            if(!TextUtils.isEmpty(speedText)){
                int color = mContext.getResources().getColor(R.color.kyx_06bf5c);
                speed.setTextColor(color);
                speed.setText(speedText);
            }else {
                speed.setText(mContext.getResources().getString(R.string.replay_downloading));
            }
        } else if (status == DownloadStatus.WAIT) {
            setType2Visable(title,des,progress,speed,bean.getProgress());
            // 等待
            holder.setText(mContext.getResources().getString(R.string.wait_btn));
            speed.setText(mContext.getResources().getString(R.string.wait_btn));
        } else if (status == DownloadStatus.DOWNLOADED) {
            // 已经下载
            ManagerBean historyBean = dm.getHistoryBean(item);
            // A missing history bean is checked here. In that case the slot keeps the idle look,
            // and the button text is not changed by this call.
            if (null != historyBean) {
                if (mInstallManager.isRunning(historyBean)) {
                    setType2Visable(title,des,progress,speed,historyBean.getProgress());
                    progress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.downloading_progressbar));
                    // isVerify chooses between two installing messages on the speed line. The
                    // button shows the installing label either way.
                    if (historyBean.isVerify()) {
                        speed.setText(mContext.getResources().getString(R.string.installing_btn));
                    } else {
                        speed.setText(mContext.getResources().getString(R.string.installing_tip));
                    }
                    holder.setText(R.string.installing_btn);
                } else if (mInstallManager.isWait(historyBean)) {
                    // 正在等待安装中
                    setType2Visable(title,des,progress,speed,historyBean.getProgress());
                    progress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.downloading_progressbar));
                    speed.setText(mContext.getResources().getString(R.string.wait_install_btn));
                    holder.setText(R.string.wait_installing_btn);
                } else {
                    // 未开始安装
                    holder.setText(R.string.install_btn);
                }
            }

        } else {
            // Reached for any status without its own branch. The idle layout from the reset stays,
            // and only the button label changes between update and download.
            if (isUpdate) {
                holder.setText(mContext.getResources().getString(R.string.update_btn));
            } else {
                holder.setText(mContext.getResources().getString(R.string.download_btn));
            }
        }
    }

    /**
     * Switches a type 2 slot into its progress layout. The category and time lines are set to
     * GONE, so they free their space, and the speed text and bar appear with the bar at
     * progress_st.
     */
    private void setType2Visable(TextView title,TextView des,ProgressBar progress,TextView speed,int progress_st){
        title.setVisibility(View.GONE);
        des.setVisibility(View.GONE);
        speed.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
        progress.setProgress(progress_st);
    }

    /**
     * Decides whether the first three titles need two lines. Each title is measured with the given
     * TextView's paint and compared with width in pixels. Testing them as a group lets the callers
     * give all three slots one line count. Example: a title measuring 260 px against a width of
     * 246 px makes the result true. Math.min covers lists shorter than three, and an empty list
     * gives false.
     */
    private boolean hasWideTitle(List<GameItem> lists,int width,TextView textview){

        List<GameItem> listends = new ArrayList<GameItem>();
        // subList is copied into a new list before measuring. measureText uses the paint's current
        // text size, so the answer depends on the view passed in.
        listends.addAll(lists.subList(0,Math.min(3, lists.size())));
        boolean twoLines = false;
        for(int j = 0;j<listends.size();j++){
            float items =  textview.getPaint().measureText(listends.get(j).getTitle());
            if(items > width){
                twoLines = true;
                break;
            }
        }
        return twoLines;
    }

    /**
     * Same test for items 4 to 6, but only when the list holds exactly six items (size > 3 adds
     * nothing to size == 6). With four or five items the list to measure stays empty, the result
     * is false, and those slots keep one line.
     */
    private boolean hasWideTitleInSecondRow(List<GameItem> lists,int width,TextView textview){

        List<GameItem> listends = new ArrayList<GameItem>();
        if(lists.size() > 3 && lists.size()==6){
            listends.addAll(lists.subList(3,6));
        }
        boolean twoLines = false;
        for(int j = 0;j<listends.size();j++){
            float items =  textview.getPaint().measureText(listends.get(j).getTitle());
            if(items > width){
                twoLines = true;
                break;
            }
        }
        return twoLines;
    }

    /** 解析typeOne 数据列表 */
    private void parseType1Holder(final Type1Holder holder, final int position) {

        // The "more" link is tagged with the section itself. onClick's TextView branch later reads
        // it to pick a category or album screen.
        holder.more.setOnClickListener(this);
        holder.more.setTag(datas.get(position-2));
        holder.typeTitleText.setText(datas.get(position-2).getType_title());
        // The data index, not the adapter position, is stored as the row tag.
        // refreshProgressStatus is given that same index and compares it with each child's tag.
        holder.view.setTag(position - 2);
        List<GameItem> lists = datas.get(position - 2).getRow();
        if(null != lists){
            // The width limit is 164 scaled by ViewUtils.SCALE. Both groups are measured with the
            // first slot's title paint, so both decisions use one text size.
            boolean twoLines = hasWideTitle(lists,(int)(164 * ViewUtils.SCALE),holder.typeOneTitle1);
            boolean secondRowTwoLines = hasWideTitleInSecondRow(lists,(int)(164 * ViewUtils.SCALE),holder.typeOneTitle1);
            // Each slot is filled only when the list has an item at that index. Slots past
            // lists.size() are hidden, keeping their place in the grid.
            if(lists.size() > 0){
                // The same pattern repeats for all six slots: icon, title, formatted size, button
                // tag, status through refreshStatus, then listeners and tags. The button and the
                // click layout are both tagged with the GameItem, because onClick reads the item
                // from the clicked view's tag.
                GameItem type_one_item1 = lists.get(0);
                ImageLoaderUtil.displayImage(holder.typeOneImg1, type_one_item1.getIconpath());
                if(twoLines){
                    holder.typeOneTitle1.setLines(2);
                }else {
                    holder.typeOneTitle1.setLines(1);
                }
                holder.typeOneTitle1.setText(type_one_item1.getTitle());
                // Formatter.formatFileSize turns the byte count into a localised string. For
                // example, 1536000 bytes shows as roughly 1.5 MB, with the platform choosing the
                // unit base and rounding.
                holder.typeOneDes1.setText(Formatter.formatFileSize(
                        mContext, type_one_item1.getSize()));
                holder.typeOneBtn1.setTag(type_one_item1);
                refreshStatus(holder.typeOneDownRL1, holder.typeOneBtn1,holder.typeOneProgress1,holder.typeOneSpeed1,type_one_item1,position);
                holder.typeOneClick1.setOnClickListener(this);
                holder.typeOneBtn1.setOnClickListener(this);
                holder.typeOneClick1.setTag(type_one_item1);
                // Visibility is set back to VISIBLE because a recycled holder may have hidden this
                // slot while showing a shorter list.
                holder.typeOneClick1.setVisibility(View.VISIBLE);
            }else {
                // INVISIBLE rather than GONE, so an empty slot still occupies its cell and the
                // remaining slots keep their positions.
                holder.typeOneClick1.setVisibility(View.INVISIBLE);
            }
            if(lists.size() > 1){
                if(twoLines){
                    holder.typeOneTitle2.setLines(2);
                }else {
                    holder.typeOneTitle2.setLines(1);
                }
                GameItem type_one_item2  = lists.get(1);
                ImageLoaderUtil.displayImage(holder.typeOneImg2, type_one_item2.getIconpath());
                holder.typeOneTitle2.setText(type_one_item2.getTitle());
                holder.typeOneDes2.setText(Formatter.formatFileSize(
                        mContext, type_one_item2.getSize()));
                holder.typeOneBtn2.setTag(type_one_item2);
                refreshStatus(holder.typeOneDownRL2,holder.typeOneBtn2,holder.typeOneProgress2,holder.typeOneSpeed2,type_one_item2,position);
                holder.typeOneClick2.setOnClickListener(this);
                holder.typeOneBtn2.setOnClickListener(this);
                holder.typeOneClick2.setTag(type_one_item2);
                holder.typeOneClick2.setVisibility(View.VISIBLE);
            }else {
                holder.typeOneClick2.setVisibility(View.INVISIBLE);
            }
            if(lists.size() > 2){
                if(twoLines){
                    holder.typeOneTitle3.setLines(2);
                }else {
                    holder.typeOneTitle3.setLines(1);
                }
                GameItem type_one_item3  = lists.get(2);
                ImageLoaderUtil.displayImage(holder.typeOneImg3, type_one_item3.getIconpath());
                holder.typeOneTitle3.setText(type_one_item3.getTitle());
                holder.typeOneDes3.setText(Formatter.formatFileSize(
                        mContext, type_one_item3.getSize()));
                holder.typeOneBtn3.setTag(type_one_item3);
                refreshStatus(holder.typeOneDownRL3,holder.typeOneBtn3,holder.typeOneProgress3,holder.typeOneSpeed3,type_one_item3,position);
                holder.typeOneClick3.setOnClickListener(this);
                holder.typeOneBtn3.setOnClickListener(this);
                holder.typeOneClick3.setTag(type_one_item3);
                holder.typeOneClick3.setVisibility(View.VISIBLE);
            }else {
                holder.typeOneClick3.setVisibility(View.INVISIBLE);
            }
            // Slots 4 to 6 take their line count from secondRowTwoLines instead of twoLines, so
            // the two groups are sized independently.
            if(lists.size() > 3){
                if(secondRowTwoLines){
                    holder.typeOneTitle4.setLines(2);
                }else {
                    holder.typeOneTitle4.setLines(1);
                }
                GameItem type_one_item4  = lists.get(3);
                ImageLoaderUtil.displayImage(holder.typeOneImg4, type_one_item4.getIconpath());
                holder.typeOneTitle4.setText(type_one_item4.getTitle());
                holder.typeOneDes4.setText(Formatter.formatFileSize(
                        mContext, type_one_item4.getSize()));
                holder.typeOneBtn4.setTag(type_one_item4);
                refreshStatus(holder.typeOneDownRL4,holder.typeOneBtn4,holder.typeOneProgress4,holder.typeOneSpeed4,type_one_item4,position);
                holder.typeOneClick4.setOnClickListener(this);
                holder.typeOneBtn4.setOnClickListener(this);
                holder.typeOneClick4.setTag(type_one_item4);
                holder.typeOneClick4.setVisibility(View.VISIBLE);
            }else {
                holder.typeOneClick4.setVisibility(View.INVISIBLE);
            }
            if(lists.size() > 4){
                if(secondRowTwoLines){
                    holder.typeOneTitle5.setLines(2);
                }else {
                    holder.typeOneTitle5.setLines(1);
                }
                GameItem type_one_item5  = lists.get(4);
                ImageLoaderUtil.displayImage(holder.typeOneImg5, type_one_item5.getIconpath());
                holder.typeOneTitle5.setText(type_one_item5.getTitle());
                holder.typeOneDes5.setText(Formatter.formatFileSize(
                        mContext, type_one_item5.getSize()));
                holder.typeOneBtn5.setTag(type_one_item5);
                refreshStatus(holder.typeOneDownRL5,holder.typeOneBtn5,holder.typeOneProgress5,holder.typeOneSpeed5,type_one_item5,position);
                holder.typeOneClick5.setOnClickListener(this);
                holder.typeOneBtn5.setOnClickListener(this);
                holder.typeOneClick5.setTag(type_one_item5);
                holder.typeOneClick5.setVisibility(View.VISIBLE);
            }else {
                holder.typeOneClick5.setVisibility(View.INVISIBLE);
            }
            if(lists.size() > 5){
                if(secondRowTwoLines){
                    holder.typeOneTitle6.setLines(2);
                }else {
                    holder.typeOneTitle6.setLines(1);
                }
                GameItem type_one_item6  = lists.get(5);
                ImageLoaderUtil.displayImage(holder.typeOneImg6, type_one_item6.getIconpath());
                holder.typeOneTitle6.setText(type_one_item6.getTitle());
                holder.typeOneDes6.setText(Formatter.formatFileSize(
                        mContext, type_one_item6.getSize()));
                holder.typeOneBtn6.setTag(type_one_item6);
                refreshStatus(holder.typeOneDownRL6,holder.typeOneBtn6,holder.typeOneProgress6,holder.typeOneSpeed6,type_one_item6,position);
                holder.typeOneClick6.setOnClickListener(this);
                holder.typeOneBtn6.setOnClickListener(this);
                holder.typeOneClick6.setTag(type_one_item6);
                holder.typeOneClick6.setVisibility(View.VISIBLE);
            }else {
                holder.typeOneClick6.setVisibility(View.INVISIBLE);
            }
        }
    }

    /** 解析typeTwo 数据列表 */
    private void parseType2Holder(final Type2Holder holder, final int position) {
        // Binds up to six type 2 slots with the same tagging as type 1. Titles keep whatever line
        // setting the layout defines, because no width measurement is done for this type.
        holder.more.setOnClickListener(this);
        holder.more.setTag(datas.get(position-2));
        holder.typeTitleText.setText(datas.get(position-2).getType_title());
        final List<GameItem> lists = datas.get(position - 2).getRow();
        if(null != lists){
            // The row tag is written only inside the null check. A section without a row list
            // leaves the tag from this view's previous bind.
            holder.view.setTag(position - 2);
            if(lists.size() > 0){
                final GameItem type_two_item1 = lists.get(0);
                ImageLoaderUtil.displayImage(holder.typeTwoImg1, type_two_item1.getIconpath());
                holder.typeTwoTitle1.setText(type_two_item1.getTitle());
                // A null description becomes an empty string before Html.fromHtml, which parses
                // simple HTML markup into styled text for the description line.
                String des_x = type_two_item1.getDescription() == null ? "" : type_two_item1.getDescription();
                holder.typeTwoDes1.setText(Html.fromHtml(des_x));
                holder.typeTwoBtn1.setTag(type_two_item1);
                // Category and formatted size are joined by three spaces, for example a category
                // followed by "   12 MB".
                holder.typeTwoType1.setText(type_two_item1.getCategory() + "   "
                        + Formatter.formatFileSize(mContext, type_two_item1.getSize()));
                holder.typeTwoTime1.setText(mContext.getResources()
                        .getString(R.string.item_update_des) + type_two_item1.getUpdatetime());
                // The type and time views are passed as refreshType2Status's title and des. These
                // two lines are the ones hidden during a download or install; the game title view
                // stays visible.
                refreshType2Status(holder.typeTwoType1,holder.typeTwoTime1,holder.typeTwoBtn1,
                        holder.typeTwoProgress1,holder.typeTwoSpeed1,holder.typeTwoImgbg1,type_two_item1);
                holder.typeTwoClick1.setOnClickListener(this);
                holder.typeTwoBtn1.setOnClickListener(this);
                holder.typeTwoClick1.setTag(type_two_item1);

            }
            if(lists.size() > 1){
                final GameItem type_two_item2 = lists.get(1);
                ImageLoaderUtil.displayImage(holder.typeTwoImg2, type_two_item2.getIconpath());
                holder.typeTwoTitle2.setText(type_two_item2.getTitle());
                String des_x = type_two_item2.getDescription() == null ? "" : type_two_item2.getDescription();
                holder.typeTwoDes2.setText(Html.fromHtml(des_x));
                holder.typeTwoBtn2.setTag(type_two_item2);
                holder.typeTwoType2.setText(type_two_item2.getCategory() + "   "
                        + Formatter.formatFileSize(mContext, type_two_item2.getSize()));
                holder.typeTwoTime2.setText(mContext.getResources()
                        .getString(R.string.item_update_des) + type_two_item2.getUpdatetime());
                refreshType2Status(holder.typeTwoType2,holder.typeTwoTime2,holder.typeTwoBtn2,
                        holder.typeTwoProgress2,holder.typeTwoSpeed2,holder.typeTwoImgbg2,type_two_item2);
                holder.typeTwoClick2.setOnClickListener(this);
                holder.typeTwoBtn2.setOnClickListener(this);
                holder.typeTwoClick2.setTag(type_two_item2);
            }
            if(lists.size() > 2){
                final GameItem type_two_item3 = lists.get(2);
                ImageLoaderUtil.displayImage(holder.typeTwoImg3, type_two_item3.getIconpath());
                holder.typeTwoTitle3.setText(type_two_item3.getTitle());
                String des_x = type_two_item3.getDescription() == null ? "" : type_two_item3.getDescription();
                holder.typeTwoDes3.setText(Html.fromHtml(des_x));
                holder.typeTwoBtn3.setTag(type_two_item3);
                holder.typeTwoType3.setText(type_two_item3.getCategory() + "   "
                        + Formatter.formatFileSize(mContext, type_two_item3.getSize()));
                holder.typeTwoTime3.setText(mContext.getResources()
                        .getString(R.string.item_update_des) + type_two_item3.getUpdatetime());
                refreshType2Status(holder.typeTwoType3,holder.typeTwoTime3,holder.typeTwoBtn3,
                        holder.typeTwoProgress3,holder.typeTwoSpeed3,holder.typeTwoImgbg3,type_two_item3);

                // The tag is set before the listeners here, unlike slots 1 and 2, but the outcome
                // is the same because onClick reads the tag only when a click arrives.
                holder.typeTwoClick3.setTag(type_two_item3);
                holder.typeTwoClick3.setOnClickListener(this);
                holder.typeTwoBtn3.setOnClickListener(this);
            }
            if(lists.size() > 3){
                final GameItem type_two_item4 = lists.get(3);
                ImageLoaderUtil.displayImage(holder.typeTwoImg4, type_two_item4.getIconpath());
                holder.typeTwoTitle4.setText(type_two_item4.getTitle());
                String des_x = type_two_item4.getDescription() == null ? "" : type_two_item4.getDescription();
                holder.typeTwoDes4.setText(Html.fromHtml(des_x));
                holder.typeTwoBtn4.setTag(type_two_item4);
                holder.typeTwoType4.setText(type_two_item4.getCategory() + "   "
                        + Formatter.formatFileSize(mContext, type_two_item4.getSize()));
                holder.typeTwoTime4.setText(mContext.getResources()
                        .getString(R.string.item_update_des) + type_two_item4.getUpdatetime());
                refreshType2Status(holder.typeTwoType4,holder.typeTwoTime4,holder.typeTwoBtn4,
                        holder.typeTwoProgress4,holder.typeTwoSpeed4,holder.typeTwoImgbg4,type_two_item4);
                holder.typeTwoClick4.setTag(type_two_item4);
                holder.typeTwoClick4.setOnClickListener(this);
                holder.typeTwoBtn4.setOnClickListener(this);
            }
            if(lists.size() > 4){
                final GameItem type_two_item5 = lists.get(4);
                ImageLoaderUtil.displayImage(holder.typeTwoImg5, type_two_item5.getIconpath());
                holder.typeTwoTitle5.setText(type_two_item5.getTitle());
                String des_x = type_two_item5.getDescription() == null ? "" : type_two_item5.getDescription();
                holder.typeTwoDes5.setText(Html.fromHtml(des_x));
                holder.typeTwoBtn5.setTag(type_two_item5);
                holder.typeTwoType5.setText(type_two_item5.getCategory() + "   "
                        + Formatter.formatFileSize(mContext, type_two_item5.getSize()));
                holder.typeTwoTime5.setText(mContext.getResources()
                        .getString(R.string.item_update_des) + type_two_item5.getUpdatetime());
                refreshType2Status(holder.typeTwoType5,holder.typeTwoTime5,holder.typeTwoBtn5,
                        holder.typeTwoProgress5,holder.typeTwoSpeed5,holder.typeTwoImgbg5,type_two_item5);
                holder.typeTwoClick5.setTag(type_two_item5);
                holder.typeTwoClick5.setOnClickListener(this);
                holder.typeTwoBtn5.setOnClickListener(this);
            }
            if(lists.size() > 5){
                final GameItem type_two_item6 = lists.get(5);
                ImageLoaderUtil.displayImage(holder.typeTwoImg6, type_two_item6.getIconpath());
                holder.typeTwoTitle6.setText(type_two_item6.getTitle());
                String des_x = type_two_item6.getDescription() == null ? "" : type_two_item6.getDescription();
                holder.typeTwoDes6.setText(Html.fromHtml(des_x));
                holder.typeTwoBtn6.setTag(type_two_item6);
                holder.typeTwoType6.setText(type_two_item6.getCategory() + "   "
                        + Formatter.formatFileSize(mContext, type_two_item6.getSize()));
                holder.typeTwoTime6.setText(mContext.getResources()
                        .getString(R.string.item_update_des) + type_two_item6.getUpdatetime());
                refreshType2Status(holder.typeTwoType6,holder.typeTwoTime6,holder.typeTwoBtn6,
                        holder.typeTwoProgress6,holder.typeTwoSpeed6,holder.typeTwoImgbg6,type_two_item6);
                holder.typeTwoClick6.setTag(type_two_item6);
                holder.typeTwoClick6.setOnClickListener(this);
                holder.typeTwoBtn6.setOnClickListener(this);
            }
        }
    }

    /** 解析typeThree 数据列表 */
    private void parseType3Holder(final Type3Holder holder, final int position) {

        // Three-slot version of the type 1 binding. One line count from hasWideTitle is shared by
        // all three titles, and status comes from refreshStatus.
        holder.more.setOnClickListener(this);
        holder.more.setTag(datas.get(position-2));
        holder.typeTitleText.setText(datas.get(position-2).getType_title());
        // Stored before the row list is checked, so even a section with no rows can still be
        // matched by refreshProgressStatus.
        holder.view.setTag(position - 2);
        List<GameItem> lists = datas.get(position - 2).getRow();
        if(null != lists){
            // Uses the same scaled 164 limit as type 1, measured with the first type 3 title's
            // paint.
            boolean twoLines = hasWideTitle(lists,(int)(164 * ViewUtils.SCALE),holder.typeThreeTitle1);
            if(lists.size() > 0){
                if(twoLines){
                    holder.typeThreeTitle1.setLines(2);
                }else {
                    holder.typeThreeTitle1.setLines(1);
                }
                GameItem type_three_item1 = lists.get(0);
                ImageLoaderUtil.displayImage(holder.typeThreeImg1, type_three_item1.getIconpath());
                holder.typeThreeTitle1.setText(type_three_item1.getTitle());
                holder.typeThreeDes1.setText(Formatter.formatFileSize(
                        mContext, type_three_item1.getSize()));
                holder.typeThreeBtn1.setTag(type_three_item1);
                refreshStatus(holder.typeThreeDownRL1, holder.typeThreeBtn1,holder.typeThreeProgress1,holder.typeThreeSpeed1,type_three_item1,position);
                holder.typeThreeClick1.setOnClickListener(this);
                holder.typeThreeBtn1.setOnClickListener(this);
                holder.typeThreeClick1.setTag(type_three_item1);
            }
            if(lists.size() > 1){
                if(twoLines){
                    holder.typeThreeTitle2.setLines(2);
                }else {
                    holder.typeThreeTitle2.setLines(1);
                }
                GameItem type_three_item2  = lists.get(1);
                ImageLoaderUtil.displayImage(holder.typeThreeImg2, type_three_item2.getIconpath());
                holder.typeThreeTitle2.setText(type_three_item2.getTitle());
                holder.typeThreeDes2.setText(Formatter.formatFileSize(
                        mContext, type_three_item2.getSize()));
                holder.typeThreeBtn2.setTag(type_three_item2);
                refreshStatus(holder.typeThreeDownRL2,holder.typeThreeBtn2,holder.typeThreeProgress2,holder.typeThreeSpeed2,type_three_item2,position);
                holder.typeThreeClick2.setOnClickListener(this);
                holder.typeThreeBtn2.setOnClickListener(this);
                holder.typeThreeClick2.setTag(type_three_item2);
            }
            if(lists.size() > 2){
                if(twoLines){
                    holder.typeThreeTitle3.setLines(2);
                }else {
                    holder.typeThreeTitle3.setLines(1);
                }
                GameItem type_three_item3  = lists.get(2);
                ImageLoaderUtil.displayImage(holder.typeThreeImg3, type_three_item3.getIconpath());
                holder.typeThreeTitle3.setText(type_three_item3.getTitle());
                holder.typeThreeDes3.setText(Formatter.formatFileSize(
                        mContext, type_three_item3.getSize()));
                holder.typeThreeBtn3.setTag(type_three_item3);
                refreshStatus(holder.typeThreeDownRL3,holder.typeThreeBtn3,holder.typeThreeProgress3,holder.typeThreeSpeed3,type_three_item3,position);
                holder.typeThreeClick3.setOnClickListener(this);
                holder.typeThreeBtn3.setOnClickListener(this);
                holder.typeThreeClick3.setTag(type_three_item3);
            }
        }
    }

    /** ITEM 点击事件 */
    @Override
    public void onClick(View v) {
        // The Button check must come before the TextView check because Button extends TextView. In
        // the other order, a download button would be treated as a "more" link and its GameItem
        // tag cast to IndexDatas.
        if (v instanceof Button) {
            GameItem item = (GameItem) v.getTag();
            // A view whose tag is still null (never bound with an item) is ignored instead of
            // being passed to itemClick.
            if (null == item)
                return;
            itemClick(item);
        }else if(v instanceof RelativeLayout){
            GameItem item = (GameItem) v.getTag();
            if (null == item)
                return;
            // A slot's click layout opens the detail screen with the extras appid and title taken
            // from the tagged GameItem.
            Intent intent = new Intent(mContext,DetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putLong("appid",item.getAppid());
            bundle.putString("title",item.getTitle());
            intent.putExtras(bundle);
            mContext.startActivity(intent);
        }else if(v instanceof TextView){
            // Any other TextView that received this listener is a section's "more" link, tagged
            // with its IndexDatas.
            IndexDatas indexDatas = (IndexDatas) v.getTag();
            if(null == indexDatas)
                return;
            int iscategory = indexDatas.getIscategory();
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // iscategory 1 opens a category screen and 0 opens an album screen. The same bundle
            // object is filled by whichever branch runs.
            if(iscategory == 1){
                int sid = indexDatas.getSid();
                // A non-zero sid opens the screen with sub-categories. position is the index of
                // the entry in getSdatas whose sid matches, or 0 when none matches. Example:
                // sub-entry sids [5, 8, 9] with sid 8 give position 1.
                if(sid != 0){
                    intent.setClass(mContext, CategorySecondAndThreeActivity.class);
                    Category category = new Category();
                    category.setTitle(indexDatas.getCategory_title());
                    category.setTid(indexDatas.getTid());
                    category.setSdatas(indexDatas.getSdatas());

                    bundle.putSerializable("category", category);
                    int position = 0;
                    for(int i = 0;i<indexDatas.getSdatas().size();i++){
                       if(sid == indexDatas.getSdatas().get(i).getSid()){
                           position = i;
                           break;
                       }
                    }
                    bundle.putInt("position", position);

                }else {
                    // sid 0 opens the single-level category screen. Its Category is titled with
                    // the section's type title rather than its category title and carries no
                    // sub-entry list.
                    intent.setClass(mContext, CategorySecondActivity.class);
                    Category category = new Category();
                    category.setTitle(indexDatas.getType_title());
                    category.setTid(indexDatas.getTid());
                    bundle.putSerializable("category", category);
                }
            }else if(iscategory == 0){
                // The album screen receives the section's tid under the key id, together with the
                // section title.
                intent.setClass(mContext,AlbumActivity.class);
                bundle.putInt("id", indexDatas.getTid());
                bundle.putString("title", indexDatas.getType_title());
            }
            intent.putExtras(bundle);
            mContext.startActivity(intent);
            // Logging runs after the screen has been started. Any Throwable from building or
            // sending the log is caught and printed, so a logging failure cannot undo the
            // navigation or reach the click dispatcher.
            try {
                IndexLogBean log = new IndexLogBean(AnalyticsType.ROOT_INDEX_MODULE);
                log.setEventid(EventId.EVENT_INDEX_CLICK_MORE_AD);
                log.setTitle(indexDatas.getType_title());
                log.setAppid(indexDatas.getTid());
                log.setType(-1);
                StatisticsUtils.sendLog(mContext, log, AnalyticsPolicy.REALTIME);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * item点击事件：
     * 已安装时判断是否需要更新（不需要则直接启动），
     * 否则按下载状态继续、暂停、安装、更新或开始下载
     * @param item the current item;
     */
    private void itemClick(GameItem item) {

        // isUpdate records that an older version is installed. It matters only in the final
        // branch, where it chooses between the update path and a fresh download.
        boolean isUpdate = false;
        // Same installed-version rule as the label code, so an up-to-date install launches the
        // game and returns before any download state is read.
        if (MobileUtils.isInstalled(mContext, item.getPackagename())) {
            // 查找本地是否安装
            GameItem i = ApplicationStore.getInstance().getLocalGame(
                    item.getPackagename());
            int installed_versioncode = -1;
            if (i != null)
                installed_versioncode = i.getVersioncode();
            // 本地版本不低于远程版本，直接启动
            if (installed_versioncode == -1
                    || installed_versioncode >= item
                    .getVersioncode()) {
                try {
                    // Launches with the application-wide context from KyxMobileApplication rather
                    // than mContext. Any exception from the launch is printed and swallowed.
                    MobileUtils.startApp(KyxMobileApplication.mContext, item.getPackagename());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            } else {
                // 本地比远程版本低，需要更新
                isUpdate = true;
            }
        }
        DownloadStatus status = dm.getStatus(item);
        ManagerBean bean = dm.getDownloadBean(item);
        // Each branch is the action behind the label shown for that state. A paused or failed
        // download passes the item stored in its bean to EnvCheckUtils.networkAndFileEnv; an
        // active or waiting one is stopped through the download manager.
        if (status == DownloadStatus.STOPED) {
            EnvCheckUtils.networkAndFileEnv(mContext,(GameItem) bean.getItem());
        } else if (status == DownloadStatus.ERROR) {
            EnvCheckUtils.networkAndFileEnv(mContext,(GameItem) bean.getItem());
        } else if (status == DownloadStatus.STARTED
                || status == DownloadStatus.STARTING) {
            dm.stop(bean.getItem());
        } else if (status == DownloadStatus.WAIT) {
            dm.stop(bean.getItem());
        } else if (status == DownloadStatus.DOWNLOADED) {
            // 已下载 去安装
            ManagerBean historyBean = dm.getHistoryBean(item);
            // A running or queued install is stopped. Otherwise the stored item goes through
            // KyxUtils.returnGameItem, is wrapped in a new DOWNLOADED ManagerBean, and
            // installation starts from the callback that apkCombine invokes.
            if (null != historyBean) {
                if (mInstallManager.isRunning(historyBean)) {
                    mInstallManager.stop(historyBean);
                } else if (mInstallManager.isWait(historyBean)) {
                    mInstallManager.stop(historyBean);
                } else{

                    // 启动及判断操作
                    GameItem game = KyxUtils
                            .returnGameItem((GameItem) historyBean.getItem());
                    // managerBean is final so the anonymous callback can capture it and hand the
                    // same bean to the install manager when apkCombine calls back.
                    final ManagerBean managerBean = new ManagerBean(-2, DownloadStatus.DOWNLOADED, game);
                    GameApkConbineManage.getInstance(mContext).apkCombine(mContext, (GameItem) managerBean.getItem(),
                            new GameApkConbineManage.APKConbineCallBack() {
                                @Override
                                public void onCallBack() {
                                    InstallManagerImpl.getInstance(mContext).install(managerBean);
                                }
                            }, false);
                }
            }
        } else {
            // 解析item动作，执行相应程序
            if (isUpdate) {
                // For an outdated install, the update record is looked up through
                // GameUpdateManageImpl. If none is returned, the click has no effect.
                GameItem app = GameUpdateManageImpl.getInstance(mContext)
                        .readGameUpdataDataFilter(mContext, item);
                if (null != app) {
                    UpdateService.update(app, mContext);
                }
            } else {
                // A game that is not installed and whose status matched no earlier branch is
                // passed to EnvCheckUtils.networkAndSpaceAndFileEnv.
                EnvCheckUtils.networkAndSpaceAndFileEnv(mContext, item);
            }
        }
    }

}
