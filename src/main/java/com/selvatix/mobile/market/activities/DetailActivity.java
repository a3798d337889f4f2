/*
 * Shows one app's detail page. The appid and title come from the launching intent's extras, and
 * requestDetail fetches the GameItem from the detail API. initDatas then fills the header, hands
 * the item to a DetailFragment and a RelatedFragment shown in a two-tab ViewPager, and sets up the
 * download button. The button's action is kept as an integer tag that downloadBtnStateInit writes
 * and downloadClickListener reads; download, install and package callbacks rerun
 * downloadBtnStateInit when they concern this app. As the ScrollController, onScroll slides the
 * shared header through viewTrans and keeps the other tab in step; listeners are registered in
 * initViews and removed in onDestroy.
 */
package com.selvatix.mobile.market.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.selvatix.core.analytics.v1.domain.AnalyticsPolicy;
import com.selvatix.core.analytics.v1.statistics.AnalyticsType;
import com.selvatix.core.analytics.v1.statistics.EventId;
import com.selvatix.core.analytics.v1.statistics.StatisticsUtils;
import com.selvatix.core.analytics.v1.statistics.bean.DetailLogBean;
import com.selvatix.core.install.InstallTools;
import com.selvatix.core.manager.DownloadManagerImpl;
import com.selvatix.core.manager.InstallManagerImpl;
import com.selvatix.core.manager.ManagerBean;
import com.selvatix.core.manager.domain.DownloadStatus;
import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.manager.listener.DownloadListenerAdapter;
import com.selvatix.core.manager.listener.InstallListenerAdapter;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.adapters.DetailPagerAdapter;
import com.selvatix.mobile.market.dir.DirManager;
import com.selvatix.mobile.market.fragments.DetailFragment;
import com.selvatix.mobile.market.fragments.KyxBaseFragment;
import com.selvatix.mobile.market.fragments.RelatedFragment;
import com.selvatix.mobile.market.handler.EnvCheckUtils;
import com.selvatix.mobile.market.http.ApiUrl;
import com.selvatix.mobile.market.http.DaoAPI;
import com.selvatix.mobile.market.http.DaoListenerAdapter;
import com.selvatix.mobile.market.http.DaoRequest;
import com.selvatix.mobile.market.http.ResponseResult;
import com.selvatix.mobile.market.http.impl.URLConnectionDaoAPI;
import com.selvatix.mobile.market.http.utils.HttpUtils;
import com.selvatix.mobile.market.interfaces.ScrollController;
import com.selvatix.mobile.market.interfaces.ScrollHolder;
import com.selvatix.mobile.market.interfaces.Scrollable;
import com.selvatix.mobile.market.interfaces.Scroller;
import com.selvatix.mobile.market.utils.DownloadTools;
import com.selvatix.mobile.market.utils.ImageLoaderUtil;
import com.selvatix.mobile.market.utils.ViewUtils;
import com.selvatix.mobile.market.utils.uninstall.ApplicationStore;
import com.selvatix.mobile.market.utils.update.GameUpdateManageImpl;
import com.selvatix.mobile.market.utils.update.UpdateService;
import com.selvatix.mobile.market.widget.StateView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 详情页
 */
public class DetailActivity extends BaseFragmentActivity implements ScrollController {

    /**
     * 下载按钮的操作类型
     **/
    private static final int BTN_OPEN = 101;
    /**
     * Action codes stored on downloadBtn under the R.id.btn_operate tag. downloadBtnStateInit and
     * the download progress callback write one, and downloadClickListener switches on it to open,
     * pause, resume, install, stop installing, update or start a first download.
     */
    private static final int BTN_PAUSE = 102;
    private static final int BTN_RESUME = 103;
    private static final int BTN_INSTALL = 104;
    private static final int BTN_PAUSE_INSTALL = 105;
    private static final int BTN_UPDATE = 106;
    private static final int BTN_FIRST_DOWNLOAD = 107;

    /**
     * Cursor image width in pixels, 336 times ViewUtils.SCALE. Together with offset it sets the
     * cursor's start position and the step one between the two tabs.
     */
    private int bmpW;// 动画图片宽度

    /**
     * Stays 0 when the intent has no extras; it is the only parameter sent with the detail
     * request.
     */
    private long appid;
    private String title;
    private Context mContext;
    private TextView titleText;
    /**
     * Null until the first successful detail load. downloadBtnStateInit returns early while it is
     * null. The manager callbacks' appid comparison throws inside their try blocks at that point,
     * so they return without touching the UI.
     */
    private GameItem mGameItem;

    private ImageView iconImg;
    private TextView versionText;
    private TextView sizeText;
    private TextView categoryText;
    private TextView updateDateText;
    private TextView languageText;
    private ViewPager detailPager;

    private ImageView moreOperateImg;
    private ImageView ifAdImg;
    private TextView ifAdText;
    private ImageView ifSingleImg;
    private TextView ifSingleText;
    private ImageView customKeyImg;
    private ImageView controllerImg;
    private ImageView storageImg;
    private RelativeLayout changeHeader;
    private View moreLayout;
    private ProgressBar downloadPb;
    private Button downloadBtn;
    private TextView stateText;
    private TextView downCountText;
    private View downloadBgView;
    private View operateLayout;
    private LinearLayout placeHeaderLayout;
    private TextView firstTabText;
    private TextView secondTabText;
    private ImageView cursor;

    private DetailFragment detailFragment;
    private RelatedFragment relatedFragment;
    private DetailPagerAdapter detailPagerAdapter;
    private List<KyxBaseFragment> list;

    private FragmentManager fm;

    private InstallManagerImpl installManager;
    private DownloadManagerImpl downloadManager;

    private StateView stateUi;

    /**
     * Scroll holders keyed by ViewPager position, taken from the adapter. onScroll looks up the
     * scrolled page by position and calls scroll() on the others.
     */
    private SparseArrayCompat<ScrollHolder> mScrollHolders;

    /**
     * 默认详情页高度 显示其他view 需要高度
     */
    public static int mMinHeader = 390;
    /**
     * Full header height when the options panel is open, scaled once when the activity is
     * constructed. The closed header is 64 scaled pixels shorter, so with SCALE 1 it is 390 open
     * and 326 closed.
     */
    private int mMinHeaderHeight = ViewUtils.getScaleNum(DetailActivity.mMinHeader);

    /**
     * Left margin of the cursor inside one tab's half of the screen, computed in initViews.
     */
    private int offset = 0;// 动画图片偏移量
    /**
     * Tab the cursor currently sits under, 0 or 1. moveCursorBg reads it to pick the animation
     * direction before overwriting it.
     */
    private int currIndex = 0;// 当前页卡编号
    /**
     * Pixel distance between the cursor's place under tab 0 and under tab 1, set by
     * MyOnPageChangeListener's constructor.
     */
    private int one;// 单个水平平移量

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInit(INIT, NOT_INIT, NOT_INIT, INIT);
        setContentView(R.layout.activity_detail);
        mContext = this;
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Without extras, appid stays 0 and title stays null. A bundle lacking "appid" also yields
        // 0 from getLong.
        if (null != bundle) {
            appid = bundle.getLong("appid");
            title = bundle.getString("title");
            title = title == null ? "" : title;
        }
        // initViews must run first, because it creates the views and fragments that
        // requestDetail's callbacks and initDatas write to.
        initViews();
        requestDetail();
    }

    /**
     * Formats a download count. Below 10000 it is the plain number; otherwise it is the count
     * divided by 10000 with R.string.million appended; null gives an empty string. For 123456 the
     * quotient is 12.3456, which shows as 12.3.
     */
    private String translateDowncount(Integer downcount) {
        String dc = "";
        if (downcount != null) {
            if (downcount < 10000) {
                dc += downcount;
            } else if (downcount >= 10000) {
                double d = downcount.intValue();
                BigDecimal b = new BigDecimal(d / 10000);
                // 四舍五入，保留1位小数
                dc = b.setScale(1, 4).doubleValue() + getString(R.string.million);
            }
        }
        return dc;
    }

    /**
     * Fills the page from mGameItem and is called only from the detail request's onLoaded, after
     * mGameItem is set. Missing text fields show as empty strings, and the download count line is
     * hidden for null or 0. The options panel is closed, the button state is computed, and a
     * real-time page-view log is sent.
     */
    private void initDatas() {
        detailFragment.refreshGameItem(mGameItem);
        relatedFragment.refreshGameItem(mGameItem);
        ImageLoaderUtil.displayImage(iconImg, mGameItem.getIconpath());
        titleText
                .setText(mGameItem.getTitle() == null ? "" : mGameItem.getTitle());
        versionText.setText(mGameItem.getVersion() == null ? "" : mGameItem
                .getVersion());
        categoryText.setText(mGameItem.getCategory() == null ? "" : mGameItem
                .getCategory());
        updateDateText.setText(mGameItem.getUpdatetime() == null ? ""
                : mGameItem.getUpdatetime());
        languageText.setText(mGameItem.getLanguage() == null ? "" : mGameItem
                .getLanguage());
        Integer downloadscount = mGameItem.getDownloadscount();
        // A zero count is treated like a missing one, so "0" is never shown.
        if (downloadscount == null || downloadscount == 0) {
            downCountText.setVisibility(View.GONE);
        } else {
            downCountText.setVisibility(View.VISIBLE);
            downCountText.setText(getString(R.string.downcount,
                    translateDowncount(downloadscount)));
        }
        long size = mGameItem.getSize();
        // formatFileSize turns the byte count into a unit-scaled string for the current locale.
        String sizeStr = Formatter.formatFileSize(mContext, size);
        sizeText.setText(sizeStr);

        int supportImgResid = R.drawable.kyx_detail_operate_support;
        // The online/offline icon gets the support drawable in both cases; only its text tells the
        // two apart.
        if (mGameItem.isRequireInternet()) {// require internet
            ifSingleImg.setImageResource(supportImgResid);
            ifSingleText.setText(R.string.if_single_net);
        } else {
            ifSingleImg.setImageResource(supportImgResid);
            ifSingleText.setText(R.string.if_single);
        }
        // Feature icons are only ever switched to the support drawable here, so an icon whose
        // feature is absent keeps the drawable it already has.
        if (mGameItem.isPropOutCard()) {// prop out card
            storageImg.setImageResource(supportImgResid);
        }

        // For ads the support drawable marks that the item has none, the reverse of the other
        // feature icons.
        if (mGameItem.isHaveAd()) {
            ifAdText.setText(R.string.if_ad_have);
        } else {
            ifAdText.setText(R.string.if_ad);
            ifAdImg.setImageResource(supportImgResid);
        }
        if (mGameItem.isPropCustomController()) {// custom key
            customKeyImg.setImageResource(supportImgResid);
        }
        if (mGameItem.isPropGameHandle()) {// game handle
            controllerImg.setImageResource(supportImgResid);
        }

        // Each load starts with the options panel closed. clickMoreOperateView also resizes the
        // header and tells both fragments.
        isMore = false;
        clickMoreOperateView(isMore);

        // Runs after the fields above so the button reflects this item's install and download
        // state.
        downloadBtnStateInit();

        // Analytics failures are caught and ignored, so logging cannot stop the page from showing.
        try {
            DetailLogBean info = new DetailLogBean(AnalyticsType.ROOT_DETAIL_MODULE);
            info.setEventid(EventId.EVENT_DETAIL_PV);
            info.setPackagename(mGameItem.getPackagename());
            info.setAppid(mGameItem.getAppid());
            info.setTitle(mGameItem.getTitle());
            info.setVersioncode(mGameItem.getVersioncode());
            info.setVersionname(mGameItem.getVersion());
            StatisticsUtils.sendLog(getApplicationContext(), info, AnalyticsPolicy.REALTIME);
        } catch (Throwable e) {
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds all views, places the tab cursor and wires the tab, options and download click
     * listeners. It also gets the download and install managers, registers listeners on them and
     * builds the two fragments behind the pager. It uses only the intent title, so it runs before
     * any data arrives.
     */
    private void initViews() {
        setReturnText(title);
        setSearchBtnClickListener(this);
        firstTabText = (TextView) findViewById(R.id.text1);
        secondTabText = (TextView) findViewById(R.id.text2);
        cursor = (ImageView) findViewById(R.id.cursor);
        bmpW = (int) (336 * ViewUtils.SCALE);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;// 获取分辨率宽度
        // Centers the cursor in the left half: with a 1080-pixel screen and SCALE 1, (540 - 336) /
        // 2 = 102.
        offset = (screenW / 2 - bmpW) / 2;// 计算偏移量

        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        cursor.setImageMatrix(matrix);// 设置动画初始位置

        operateLayout = findViewById(R.id.operate_layout);
        moreLayout = findViewById(R.id.more_layout);
        moreOperateImg = (ImageView) findViewById(R.id.more_operate);

        ifAdImg = (ImageView) findViewById(R.id.if_ad);
        ifAdText = (TextView) findViewById(R.id.if_ad_text);
        ifSingleImg = (ImageView) findViewById(R.id.if_single);
        ifSingleText = (TextView) findViewById(R.id.if_single_text);
        customKeyImg = (ImageView) findViewById(R.id.custom_key);
        controllerImg = (ImageView) findViewById(R.id.support_controller);
        storageImg = (ImageView) findViewById(R.id.support_storage);
        downloadPb = (ProgressBar) findViewById(R.id.download_pb);

        downloadBtn = (Button) findViewById(R.id.download_btn);
        stateText = (TextView) findViewById(R.id.downoad_state_text);
        downloadBgView = findViewById(R.id.download_bg_layout);

        iconImg = (ImageView) findViewById(R.id.icon_img);
        titleText = (TextView) findViewById(R.id.title_text);
        sizeText = (TextView) findViewById(R.id.size_text);
        versionText = (TextView) findViewById(R.id.version_text);
        updateDateText = (TextView) findViewById(R.id.update_text);
        categoryText = (TextView) findViewById(R.id.category_text);
        languageText = (TextView) findViewById(R.id.language_text);
        downCountText = (TextView) findViewById(R.id.down_count_text);

        // Inflated with no parent; this class only changes its top padding, in
        // clickMoreOperateView.
        View decorView = View.inflate(mContext, R.layout.view_header_detail_placeholder, null);
        placeHeaderLayout = (LinearLayout) decorView.findViewById(R.id.detail_header);
        detailPager = (ViewPager) findViewById(R.id.detail_viewpager);
        changeHeader = (RelativeLayout) findViewById(R.id.main_selected_change_header);

        // MyOnPageChangeListener's constructor computes one from offset and bmpW, so it must be
        // created after both are set above.
        detailPager.setOnPageChangeListener(new MyOnPageChangeListener());
        firstTabText.setOnClickListener(new MyOnClickListener(0));
        secondTabText.setOnClickListener(new MyOnClickListener(1));
        operateLayout.setOnClickListener(onClickListener);
        downloadBtn.setOnClickListener(downloadClickListener);
        downloadBtn.setVisibility(View.VISIBLE);

        downloadManager = DownloadManagerImpl.getInstance(mContext);
        installManager = InstallManagerImpl.getInstance(mContext);
        // Paired with unregisterListener in onDestroy.
        registerListener();

        list = new ArrayList<KyxBaseFragment>();
        // Fragment positions 0 and 1 match the tab indexes used by MyOnClickListener and by the
        // cursor logic.
        detailFragment = new DetailFragment(0, this);
        relatedFragment = new RelatedFragment(1, this);
        list.add(detailFragment);
        list.add(relatedFragment);
        fm = getSupportFragmentManager();
        detailPagerAdapter = new DetailPagerAdapter(fm, list);
        detailPager.setAdapter(detailPagerAdapter);
        // A limit of 2 keeps both pages alive, so both scroll holders stay available to onScroll.
        detailPager.setOffscreenPageLimit(2);
        mScrollHolders = detailPagerAdapter.getScrollTabHolders();
    }

    /**
     * Picks the download button's label, progress and action tag, checking install state first and
     * download state second. An installed app whose local versioncode is unknown or not below the
     * server's gets Open. An older one, for example local 5 against server 7, sets isUpdate and
     * falls through to the download status, reaching Update only when none of the download
     * branches applies.
     */
    private void downloadBtnStateInit() {
        if (mGameItem == null) {
            return;
        }
        boolean isUpdate = false;
        if (MobileUtils.isInstalled(mContext, mGameItem.getPackagename())) {
            GameItem g = ApplicationStore.getInstance().getLocalGame(mGameItem.getPackagename());
            int oldVersion = -1;
            if (null != g) {
                oldVersion = g.getVersioncode();
            }
            // An oldVersion of -1 means ApplicationStore has no local record, and that case is
            // treated as up to date.
            if (oldVersion == -1 || oldVersion >= mGameItem.getVersioncode()) {
                int boxResid;
                boxResid = R.string.open_btn;
                stateText.setText(boxResid);
                downloadBtn.setTag(R.id.btn_operate, BTN_OPEN);
                return;
            }
            isUpdate = true;
        }
        // The download bean supplies saved progress for the stopped, started and waiting branches.
        ManagerBean managerBean = downloadManager.getDownloadBean(mGameItem);
        DownloadStatus status = downloadManager.getStatus(mGameItem);
        // STOPED and ERROR both map to resume; only ERROR hides the progress bar and turns the
        // label white.
        if (status == DownloadStatus.STOPED) {
            int boxResid;
            downloadBtn.setTag(R.id.btn_operate, BTN_RESUME);
            boxResid = R.string.continue_btn;
            stateText.setText(boxResid);
            int count = managerBean.getProgress();
            downloadPb.setMax(100);
            downloadPb.setProgress(count);
        } else if (status == DownloadStatus.ERROR) {
            int boxResid;
            downloadBtn.setTag(R.id.btn_operate, BTN_RESUME);
            boxResid = R.string.continue_btn;
            stateText.setText(boxResid);
            downloadPb.setVisibility(View.GONE);
                int stateColor = mContext.getResources().getColor(
                        R.color.kyx_ffffff);
                stateText.setTextColor(stateColor);
        } else if (status == DownloadStatus.STARTED || status == DownloadStatus.STARTING) {
            int count = managerBean.getProgress();
            downloadPb.setMax(100);
            downloadPb.setProgress(count);
            downloadBtn.setTag(R.id.btn_operate, BTN_PAUSE);
        } else if (status == DownloadStatus.WAIT) {
            downloadBtn.setTag(R.id.btn_operate, BTN_PAUSE);
            int count = managerBean.getProgress();
            downloadPb.setMax(100);
            downloadPb.setProgress(count);
            stateText.setText(mContext.getResources().getString(R.string.wait_btn));
        } else if (status == DownloadStatus.DOWNLOADED) {// 以下载完成 state
            ManagerBean bean = downloadManager.getHistoryBean(mGameItem);
            if (null != bean) {
                if (installManager.isRunning(bean)) {// is installing
                    downloadBtn.setTag(R.id.btn_operate, BTN_PAUSE_INSTALL);
                    stateText.setText(mContext.getResources().getString(R.string.installing_tip));
                    if (bean.isVerify()) {// do verify
                        stateText.setText(R.string.installing_tip);
                    }
                } else {
                    if (installManager.isWait(bean)) {// is wait
                        downloadBtn.setTag(R.id.btn_operate,
                                BTN_PAUSE_INSTALL);
                        stateText.setText(mContext.getResources().getString(
                                R.string.wait_install_btn));
                    } else {// wait to install
                        downloadPb.setVisibility(View.GONE);
                        downloadBtn.setTag(R.id.btn_operate, BTN_INSTALL);
                        int stateColor = mContext.getResources().getColor(
                                R.color.kyx_ffffff);
                        stateText.setTextColor(stateColor);
                        stateText.setText(mContext.getResources().getString(R.string.install_btn));
                    }
                }
            }
        } else {
            // Any other status lands here, so an installed older version shows Update and
            // everything else shows Download.
            if (isUpdate) {
                downloadBtn.setTag(R.id.btn_operate, BTN_UPDATE);
                stateText.setText(mContext.getResources().getString(R.string.update_btn));
            } else {
                int boxResid;
                boxResid = R.string.download_btn;
                stateText.setText(boxResid);
                downloadBtn.setTag(R.id.btn_operate, BTN_FIRST_DOWNLOAD);
            }
        }

    }

    /**
     * 请求详情数据
     */
    private void requestDetail() {

        // Builds a fresh StateView on each call, so a retry from stateUiClick also resets the
        // loading view before the new request.
        RelativeLayout satateLayout = (RelativeLayout) findViewById(R.id.kyx_state);
        stateUi = new StateView(satateLayout, mContext);
        stateUi.getEmptyDescView().setText(getString(R.string.empty));
        stateUi.getEmptyBtn().setVisibility(View.GONE);
        // Loading shows until onLoaded gets at least one row, or until onEmpty or onError swaps in
        // its view.
        stateUi.showLoadingView();

        stateUi.getErrorBtn().setOnClickListener(stateUiClick);
        stateUi.getEmptyBtn().setOnClickListener(stateUiClick);

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("appid", appid);
        String url = HttpUtils.createGetUrl(mContext,
                ApiUrl.API_GAME_APP_DETAIL(), map);
        DaoAPI dao = new URLConnectionDaoAPI();
        DaoRequest request = new DaoRequest();
        request.setCacheAndRefresh(true);
        dao.setCachePath(DirManager.getInstance().getPath(
                "/cache/servers"));
        request.setUrl(url);

        dao.get(request, new DaoListenerAdapter<ResponseResult<GameItem>>() {
            @Override
            public void onLoaded(ResponseResult<GameItem> model) {
                // Only the first row is used. When rows is null or empty nothing changes here, so
                // the loading view stays up.
                if (model.getRows() != null
                        && model.getRows().size() > 0) {
                    stateUi.dismissLoadingView();
                    changeHeader.setVisibility(View.VISIBLE);
                    detailPager.setVisibility(View.VISIBLE);
                    downloadBgView.setVisibility(View.VISIBLE);
                    // mGameItem must be set before initDatas, which reads it throughout.
                    mGameItem = model.getRows().get(0);
                    initDatas();
                }
            }

            @Override
            public void onEmpty() {
                super.onEmpty();
                stateUi.showEmptyView();
            }

            @Override
            public void onError(int errCode) {
                super.onError(errCode);
                stateUi.showErrorView();
            }
        });
    }

    /**
     * Runs the action stored in the button's tag. The bean comes from the active download or,
     * failing that, the download history; the resume and install cases use it.
     */
    private OnClickListener downloadClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            ManagerBean managerBean = downloadManager.getDownloadBean(mGameItem);
            if(managerBean == null){
                managerBean = downloadManager.getHistoryBean(mGameItem);
            }
            int BTN_FLAG = -1;
            // The tag holds the code last written by downloadBtnStateInit or by the download
            // progress callback.
            BTN_FLAG = (Integer) v.getTag(R.id.btn_operate);
            switch (BTN_FLAG) {
                case BTN_OPEN:
                    try {
                        MobileUtils.startApp(mContext, mGameItem.getPackagename());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case BTN_PAUSE:
                    downloadManager.stop(mGameItem);
                    break;
                case BTN_RESUME:
                    // Resume passes the bean's own stored item to EnvCheckUtils rather than
                    // mGameItem.
                    EnvCheckUtils.networkAndFileEnv(mContext, (GameItem) managerBean.getItem());
                    break;
                case BTN_INSTALL:
                    installManager.install(managerBean);
                    break;
                case BTN_PAUSE_INSTALL:
                    installManager.stop(managerBean);
                    break;
                case BTN_UPDATE:
                    // Update uses the stored update record for this item; when none is found the
                    // click does nothing.
                    GameItem g = GameUpdateManageImpl.getInstance(mContext).readGameUpdataDataFilter(mContext, mGameItem);
                    if (g != null) {
                        UpdateService.update(g, mContext);
                    }

                    break;
                case BTN_FIRST_DOWNLOAD:
                    // First download passes mGameItem to EnvCheckUtils.networkAndSpaceAndFileEnv,
                    // while resume uses networkAndFileEnv.
                    EnvCheckUtils.networkAndSpaceAndFileEnv(mContext, mGameItem);
                    break;
            }

        }
    };

    /**
     * Shared by the error and empty buttons; both rerun the whole request.
     */
    private OnClickListener stateUiClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            requestDetail();
        }
    };

    /**
     * Mirrors isMore after each clickMoreOperateView call. viewTrans reads it to choose how far
     * the header may slide.
     */
    boolean isMoreVisable = false;

    /**
     * Download callbacks from the manager. Each one except onDataChanged first checks that the
     * bean's item has this page's appid, and returns on a mismatch or on any exception.
     */
    private DownloadListenerAdapter downloadListenerAdapter = new DownloadListenerAdapter() {

        @Override
        public void onProgress(ManagerBean managerBean, long current,
                               long total, String speed, String downLableText) {
            super.onProgress(managerBean, current, total, speed, downLableText);

            // Only progress past zero updates the UI. The tag is set to pause here too, so a click
            // during a download stops it even before a status change arrives.
            if (current > 0) {
                GameItem item;
                try {
                    item = (GameItem) managerBean.getItem();
                    if (!(item.getAppid().longValue() == mGameItem.getAppid().longValue())) {
                        return;
                    }
                } catch (Throwable e) {
                    return;
                }
                downloadBtn.setTag(R.id.btn_operate, BTN_PAUSE);
                int per = managerBean.getProgress();
                downloadPb.setMax(100);
                downloadPb.setProgress(per);
                // The bean's last speed text is shown when present; otherwise a generic
                // downloading label is shown.
                String speedSite = managerBean.getPreviousSpeedText();
                int stateColor = mContext.getResources().getColor(
                        R.color.kyx_333333);
                stateText.setTextColor(stateColor);
                if (!TextUtils.isEmpty(speedSite)) {
                    stateText.setText(speedSite);
                } else {
                    stateText.setText(mContext.getResources().getString(
                            R.string.replay_downloading));
                }
                // The bar is shown again because the ERROR and Install branches of
                // downloadBtnStateInit hide it.
                downloadPb.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onDataChanged() {
            super.onDataChanged();
            downloadBtnStateInit();
        }

        @Override
        public void onChangeStatus(int status, ManagerBean managerBean) {
            super.onChangeStatus(status, managerBean);
            GameItem item;
            try {
                item = (GameItem) managerBean.getItem();
                if (!(item.getAppid().longValue() == mGameItem.getAppid().longValue())) {
                    return;
                }
            } catch (Throwable e) {
                return;
            }
            downloadBtnStateInit();

        }

        @Override
        public void onError(long current, int errorStatu,
                            int errorCode, ManagerBean managerBean) {
            super.onError(current, errorStatu, errorCode, managerBean);
            GameItem item;
            try {
                item = (GameItem) managerBean.getItem();
                if (!(item.getAppid().longValue() == mGameItem.getAppid().longValue())) {
                    return;
                }
            } catch (Throwable e) {
                return;
            }
            downloadBtnStateInit();

            // The toast text is chosen from the error status, not from the error code.
            int resourceId = DownloadTools.getErrorStringId(errorStatu);
            Toast.makeText(mContext, resourceId, Toast.LENGTH_SHORT).show();

        }

    };

    /**
     * Install callbacks, filtered by appid in the same way. onPrepare, onSuccess, onCancel and
     * onError recompute the button, while onProgress only updates the bar and shows the installing
     * label.
     */
    private InstallListenerAdapter installListenerAdapter = new InstallListenerAdapter() {
        @Override
        public void onProgress(Long current, Long total,
                               Long currentPack, Long count, ManagerBean managerBean) {
            super.onProgress(current, total, currentPack, count,
                    managerBean);
            if (current > 0) {
                GameItem item;
                try {
                    item = (GameItem) managerBean.getItem();
                    if (!(item.getAppid().longValue() == mGameItem.getAppid().longValue())) {
                        return;
                    }
                } catch (Throwable e) {
                    return;
                }
                int stateColor = mContext.getResources().getColor(
                        R.color.kyx_333333);
                stateText.setTextColor(stateColor);
                int per = managerBean.getProgress();
                downloadPb.setMax(100);
                downloadPb.setProgress(per);
                stateText.setText(mContext.getResources().getString(R.string.installing_tip));
                // Made visible here for the same reason as in the download progress callback: the
                // Install branch hides the bar.
                downloadPb.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onSuccess(ManagerBean managerBean, Boolean silent) {
            super.onSuccess(managerBean, silent);
            GameItem item;
            try {
                item = (GameItem) managerBean.getItem();
                if (!(item.getAppid().longValue() == mGameItem.getAppid().longValue())) {
                    return;
                }
            } catch (Throwable e) {
                return;
            }

            downloadBtnStateInit();
        }

        @Override
        public void onPrepare(Boolean silent, ManagerBean managerBean) {
            super.onPrepare(silent, managerBean);
            GameItem item;
            try {
                item = (GameItem) managerBean.getItem();
                if (!(item.getAppid().longValue() == mGameItem.getAppid().longValue())) {
                    return;
                }
            } catch (Throwable e) {
                return;
            }
            downloadBtnStateInit();
        }

        @Override
        public void onCancel(ManagerBean managerBean) {
            GameItem item;
            try {
                item = (GameItem) managerBean.getItem();
                if (!(item.getAppid().longValue() == mGameItem.getAppid().longValue())) {
                    return;
                }
            } catch (Throwable e) {
                return;
            }
            downloadBtnStateInit();
        }

        @Override
        public void onError(Integer code, Throwable ex, ManagerBean managerBean) {
            super.onError(code, ex, managerBean);
            GameItem item;
            try {
                item = (GameItem) managerBean.getItem();
                if (!(item.getAppid().longValue() == mGameItem.getAppid().longValue())) {
                    return;
                }
            } catch (Throwable e) {
                return;
            }
            downloadBtnStateInit();

            String errorStr = InstallTools.getDetailErrorString(getApplicationContext(),
                    code);
            Toast.makeText(DetailActivity.this, errorStr, Toast.LENGTH_LONG)
                    .show();
        }
    };

    /**
     * 页卡切换监听
     */
    public class MyOnPageChangeListener implements OnPageChangeListener {

        /**
         * One tab step is twice the margin plus the cursor width. With the 1080-pixel example, 2 ×
         * 102 + 336 = 540, exactly half the screen.
         */
        public MyOnPageChangeListener() {
            one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
        }

        @Override
        public void onPageSelected(int arg0) {
            moveCursorBg(arg0);
            textColorSwitch(arg0);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

    }

    /**
     * 位移动画
     *
     * @param index
     */
    private void moveCursorBg(int index) {
        // Animates the cursor only between different tabs. Selecting the current tab again leaves
        // animation null and just records the index.
        TranslateAnimation animation = null;
        switch (index) {
            case 0:
                if (currIndex == 1) {
                    animation = new TranslateAnimation(one, 0, 0, 0);
                }
                break;
            case 1:
                if (currIndex == 0) {
                    // The cursor starts at offset through the image matrix in initViews, so moving
                    // to tab 1 animates from 0 to one. Moving back animates from one to 0.
                    animation = new TranslateAnimation(0, one, 0, 0);
                }
                break;
        }

        // Updated whether or not an animation runs, so the next call compares against the page now
        // shown.
        currIndex = index;
        if (null != animation) {
            animation.setFillAfter(true);// set ture to save current state
            animation.setDuration(300);// duration 300ms
            cursor.startAnimation(animation);
        }

    }

    /**
     * 根据滑动switch text颜色
     */
    private void textColorSwitch(int index) {
        // Resets both labels to the normal color, then highlights the selected one; an index other
        // than 0 or 1 leaves both normal.
        int currentColor = mContext.getResources().getColor(
                R.color.kyx_ff833f);
        int normalColor = mContext.getResources().getColor(
                R.color.kyx_848484);
        secondTabText.setTextColor(normalColor);
        firstTabText.setTextColor(normalColor);
        switch (index) {
            case 0:
                // 设置为选中
                firstTabText.setTextColor(currentColor);
                break;

            case 1:
                // 设置为选中
                secondTabText.setTextColor(currentColor);
                break;
        }
    }

    /**
     * 按钮监听
     */
    public class MyOnClickListener implements OnClickListener {
        /**
         * Page index this label selects.
         */
        private int index = 0;

        public MyOnClickListener(int i) {
            index = i;
        }

        @Override
        public void onClick(View v) {
            // Changing the page fires onPageSelected, which moves the cursor and recolors the
            // labels.
            detailPager.setCurrentItem(index);

        }
    }

    /**
     * Toggles the options panel open or closed.
     */
    private OnClickListener onClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            isMore = !isMore;
            clickMoreOperateView(isMore);
        }
    };

    /**
     * Open state of the options panel; initDatas resets it to false on each load.
     */
    boolean isMore = false;

    /**
     * 切换详情view 高度
     */
    private void clickMoreOperateView(boolean isClick) {
        // Resizes the header for the panel state. Open uses the full height and matching
        // placeholder padding; closed subtracts 64 scaled pixels from both. Both fragments are
        // then told to switch their header views, so this needs initViews to have created them.
        int headerHeight = mMinHeaderHeight;
        if (isClick) {
            isMoreVisable = true;
            moreLayout.setVisibility(View.VISIBLE);//切换ui显示
            placeHeaderLayout.setPadding(0, mMinHeaderHeight, 0, 0);
            moreOperateImg.setImageResource(R.drawable.kyx_update_up_arrow);
        } else {
            isMoreVisable = false;
            headerHeight = mMinHeaderHeight - ViewUtils.getScaleNum(64);
            moreLayout.setVisibility(View.GONE);
            placeHeaderLayout.setPadding(0, ViewUtils.getScaleNum(mMinHeader
                    - 64), 0, 0);
            moreOperateImg.setImageResource(R.drawable.kyx_update_down_arrow);
        }
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                headerHeight);
        // New LayoutParams carry no rules, so the rule keeping the header below kyx_head must be
        // added again.
        params.addRule(RelativeLayout.BELOW, R.id.kyx_head);
        changeHeader.setLayoutParams(params);//修改整个切换头的容器高度
        relatedFragment.adapterHeaderViewSwitch(isClick);
        detailFragment.adapterHeaderViewSwitch(isClick);
    }

    @Override
    public void onScroll(float currentY, int position) {
        // Holder for the scrolled page; a position with no holder skips the whole update.
        ScrollHolder scrollHolder = mScrollHolders.get(position);
        if (scrollHolder != null) {
            Scrollable scrollable = scrollHolder.getScrollView();
            // needTrans receives the scroll value and the current header offset; a null result
            // means the header is not moved.
            Scroller scroller = scrollable.needTrans(currentY, getHeaderTransY());
            if (scroller != null) {
                float scrollY = scroller.getTransY();
                // For negative currentY the header moves only when it is already offset and
                // scrollY is below the negated offset. Otherwise any returned scrollY is applied.
                if (currentY < 0) {
                    if ((getHeaderTransY() != 0) && (scrollY < -getHeaderTransY())) {
                        viewTrans(scrollY);
                    }
                } else {
                    viewTrans(scrollY);
                }
            }

            // Other pages call scroll() to catch up with the new header offset, while the scrolled
            // page records that offset as its last header position.
            for (int i = 0; i < mScrollHolders.size(); i++) {
                if (i != position) {
                    ScrollHolder holder = mScrollHolders.get(i);
                    holder.scroll();
                } else {
                    scrollable.setLastHeaderY(getHeaderTransY());
                }
            }
        }
    }

    @Override
    public float getHeaderTransY() {
        // Header's current vertical translation. It is 0 until viewTrans moves it, and then equals
        // the value viewTrans last set.
        return changeHeader.getTranslationY();
    }

    /**
     * ui 联动
     *
     * @param distance
     */
    private void viewTrans(float distance) {
        // Slides the header up by distance, with a cap, and the expression reduces to
        // -min(distance, limit). With SCALE 1 the limit is 390 - 152 = 238 when the panel is
        // closed and 390 - 88 = 302 when open. That leaves 88 pixels of the 326- or 390-pixel
        // header visible; when closed, distance 100 gives -100 and 300 gives -238.
        if (!isMoreVisable) {
            float distance2 = Math.max(-Math.min(distance, mMinHeaderHeight - ViewUtils.getScaleNum(152)), -(mMinHeaderHeight - ViewUtils.getScaleNum(152)));
            changeHeader.setTranslationY(distance2);
        } else {
            float distance1 = Math.max(-Math.min(distance, mMinHeaderHeight - ViewUtils.getScaleNum(88)), -(mMinHeaderHeight - ViewUtils.getScaleNum(88)));
            changeHeader.setTranslationY(distance1);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listeners so that manager and package callbacks stop updating this
        // activity's views after destruction.
        unregisterListener();
    }

    private void unregisterListener() {
        // Same null check as registerListener, so only listeners that were added are removed from
        // the managers.
        if (downloadManager != null && installManager != null) {
            downloadManager.unregisterWrapListener(downloadListenerAdapter);
            installManager.unregisterListener(installListenerAdapter);
        }
        ApplicationStore.getInstance().unregisterListener(packageListener);
    }


    private void registerListener() {
        if (downloadManager != null && installManager != null) {
            downloadManager.registerWrapListener(downloadListenerAdapter);
            installManager.registerListener(installListenerAdapter);
        }
        // Package add and remove events arrive through ApplicationStore, separately from the
        // managers.
        ApplicationStore.getInstance().registerListener(packageListener);
    }


    /**
     * Installing or removing this app's package changes whether Open, Update or Download applies.
     * Names are compared ignoring case, and events before the item loads are ignored.
     */
    private ApplicationStore.PackageListener packageListener = new ApplicationStore.PackageListener() {
        @Override
        public void packageRemoved(String packageName) {
            if (mGameItem != null && packageName.equalsIgnoreCase(mGameItem.getPackagename())) {
                downloadBtnStateInit();
            }

        }

        @Override
        public void packageAdded(String packageName) {
            if (mGameItem != null && packageName.equalsIgnoreCase(mGameItem.getPackagename())) {
                downloadBtnStateInit();
            }

        }
    };

}
