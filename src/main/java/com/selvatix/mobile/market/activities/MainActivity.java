/*
 * Runs the market's home screen: a four-tab pager under a collapsible search header, a rotating
 * search-hint text, and download badges that bounce while downloads run. Startup registers a
 * download listener, builds the views and animations, fetches hot search words and may resume
 * queued downloads. Download events, resume and destroy all call refreshDownCount, which starts or
 * stops one looping bounce animation driven by the main-thread handler. Fragments report scrolling
 * back through onScroll, which moves the header and keeps the other tabs in step. A double back
 * press, or the background-download dialog, ends the screen, and onDestroy then kills the process.
 */
package com.selvatix.mobile.market.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.android.CaptureActivity;
import com.selvatix.core.analytics.v1.domain.AnalyticsPolicy;
import com.selvatix.core.analytics.v1.statistics.AnalyticsType;
import com.selvatix.core.analytics.v1.statistics.EventId;
import com.selvatix.core.analytics.v1.statistics.StatisticsUtils;
import com.selvatix.core.analytics.v1.statistics.bean.IndexLogBean;
import com.selvatix.core.analytics.v1.statistics.bean.RankLogBean;
import com.selvatix.core.manager.DownloadManager;
import com.selvatix.core.manager.DownloadManagerImpl;
import com.selvatix.core.manager.ManagerBean;
import com.selvatix.core.manager.listener.DownloadListenerAdapter;
import com.selvatix.core.manager.listener.DownloadWraperListener;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.adapters.SelectedPagerAdapter;
import com.selvatix.mobile.market.beans.SearchHot;
import com.selvatix.mobile.market.dir.DirManager;
import com.selvatix.mobile.market.fragments.CategotyFragment;
import com.selvatix.mobile.market.fragments.IndexFragment;
import com.selvatix.mobile.market.fragments.KyxBaseFragment;
import com.selvatix.mobile.market.fragments.ManageFragment;
import com.selvatix.mobile.market.fragments.RankFragment;
import com.selvatix.mobile.market.handler.EnvCheckUtils;
import com.selvatix.mobile.market.http.ApiUrl;
import com.selvatix.mobile.market.http.DaoAPI;
import com.selvatix.mobile.market.http.DaoListenerAdapter;
import com.selvatix.mobile.market.http.DaoRequest;
import com.selvatix.mobile.market.http.ResponseResult;
import com.selvatix.mobile.market.http.impl.URLConnectionDaoAPI;
import com.selvatix.mobile.market.http.utils.HttpUtils;
import com.selvatix.mobile.market.interfaces.DialogListener;
import com.selvatix.mobile.market.interfaces.ScrollController;
import com.selvatix.mobile.market.interfaces.ScrollHolder;
import com.selvatix.mobile.market.interfaces.Scrollable;
import com.selvatix.mobile.market.interfaces.Scroller;
import com.selvatix.mobile.market.service.KyxService;
import com.selvatix.mobile.market.utils.DataEyeStatistics;
import com.selvatix.mobile.market.utils.UmengStatistics;
import com.selvatix.mobile.market.utils.ViewUtils;
import com.selvatix.mobile.market.utils.setting.SettingSharedPreferences;
import com.selvatix.mobile.market.widget.HsTabPagerIndicator;
import com.selvatix.mobile.market.widget.dialog.GuiderDialog;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseFragmentActivity implements ScrollController, View.OnClickListener {

    /**
     * Hosts the four tab fragments; its current item decides which fragment's scroll events
     * onScroll acts on.
     */
    private ViewPager pager;

    private HsTabPagerIndicator mV6HsTabPagerIndicator;
    private List<KyxBaseFragment> mListContens;
    private RelativeLayout changeHeader;
    private LinearLayout rightLayout;
    private SelectedPagerAdapter pagerAdapter;
    private Button indexDownloadRl;
    private GuiderDialog downloadTaskDialog;

    /**
     * Scroll holders keyed by tab index, taken from the pager adapter, so onScroll can reach every
     * tab's scrollable view.
     */
    private SparseArrayCompat<ScrollHolder> mScrollHolders;

    /**
     * Message code for the hint rotation loop; it reposts itself every 3000 ms once started.
     */
    private final int SEARCHKEY = 1001;


    private TextView searchHintKey;
    private DownloadManager mDownloadManager;

    private RelativeLayout downloadAnim;

    private RelativeLayout downloadAnimRight;

    private TextView downloadCountTv;

    private TextView downloadCountTvRight;

    private RelativeLayout downloadAnim1;

    private RelativeLayout downloadAnimRight1;

    private TextView downloadCountTv1;

    private TextView downloadCountTvRight1;


    /**
     * ANIM_ONE and ANIM_TWO are handler message codes that advance the two halves of the badge
     * bounce cycle.
     */
    private final int ANIM_ONE = 1002;

    private final int ANIM_TWO = 1003;

    /**
     * Each badge animation runs 600 ms, and each phase change waits 200 ms, so one full cycle
     * takes 600 + 200 + 600 + 200 = 1600 ms.
     */
    private final int ANIM_TIME = 600;

    private final int ANIM_DELAY_TIME = 200;


    private TranslateAnimation animation;

    private TranslateAnimation animation1;

    private TranslateAnimation animation2;

    /**
     * Full height the header can slide up, and also the height given to rightLayout.
     */
    private int mMinHeaderHeight = (int) (100 * ViewUtils.SCALE);

    private int topViewMargin = (int) (24 * ViewUtils.SCALE);

    /**
     * Screen width minus topViewMargin on both sides; rightWidth is derived from it in initView.
     */
    private int mHeadWidth;

    private int rightWidth = 0;
    
    /**
     * Hot search words shown one at a time in the hint; items of type "1" are filtered out when
     * loaded.
     */
    private List<SearchHot> keywords = new ArrayList<SearchHot>();
    
    /**
     * Index of the next keyword to show; wraps to 0 when it reaches the list size.
     */
    private int keyPosition = 0;
    
    /**
     * The hint currently on screen, handed to the search screen so it can use that word.
     */
    private String searchKey;

    /**
     * True while the badge animation is idle; startAnim and stopAnim use it so each only acts on a
     * real state change, and the animation end listeners read it to decide whether to keep
     * looping.
     */
    private boolean isAnimStop = true;

    /**
     * Main-thread message loop for the hint rotation and the badge bounce phases.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SEARCHKEY:
                    // With no keywords the text is left alone, but the message is still reposted,
                    // so the loop keeps polling until keywords arrive.
                    if (searchHintKey != null && keywords != null && keywords.size() > 0) {
                        // For example with 3 keywords, positions 0, 1 and 2 are shown, then
                        // keyPosition 3 is reset to 0 and the cycle repeats.
                        if (keyPosition >= keywords.size()) {
                            keyPosition = 0;
                        }
                        searchHintKey.setText(keywords.get(keyPosition).getTitle());
                        searchKey = keywords.get(keyPosition).getTitle();
                        keyPosition++;
                    }
                    // Removing pending messages first keeps a single rotation loop even when
                    // requestHotDatas also starts one.
                    handler.removeMessages(SEARCHKEY);
                    handler.sendEmptyMessageDelayed(SEARCHKEY, 3000);
                    break;

                // Second half of a bounce: the front views drop back in from 46 * SCALE above
                // their rest position, while the views ending in 1 slide on from 46 to 92 * SCALE
                // down, so one badge appears to fall out as another falls in.
                case ANIM_ONE:
                    downloadAnim.clearAnimation();
                    downloadAnim.startAnimation(animation1);
                    downloadAnim1.clearAnimation();
                    downloadAnim1.startAnimation(animation2);

                    downloadAnimRight.clearAnimation();
                    downloadAnimRight.startAnimation(animation1);
                    downloadAnimRight1.clearAnimation();
                    downloadAnimRight1.startAnimation(animation2);
                    break;
                // Restarts the first half, all four views moving down by 46 * SCALE, which closes
                // the loop begun in startAnim.
                case ANIM_TWO:
                    downloadAnim.clearAnimation();
                    downloadAnim.startAnimation(animation);
                    downloadAnim1.clearAnimation();
                    downloadAnim1.startAnimation(animation);

                    downloadAnimRight.clearAnimation();
                    downloadAnimRight.startAnimation(animation);
                    downloadAnimRight1.clearAnimation();
                    downloadAnimRight1.startAnimation(animation);
                    break;
                default:
                    break;
            }


            return false;
        }
    });

    /**
     * Every download callback only refreshes the badge; runOnUiThread makes the view updates
     * happen on the main thread whichever thread reports the change.
     */
    private DownloadWraperListener downloadListener = new DownloadListenerAdapter() {
        @Override
        public void onError(long downloadVersion, int error, int newStatus, ManagerBean bean) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshDownCount();
                }
            });
        }

        @Override
        public void onDataChanged() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshDownCount();
                }
            });
        }

        @Override
        public void onChangeStatus(int newStatus, ManagerBean task) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshDownCount();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: registerReciver sets mDownloadManager, initView finds the views that
        // initAnim lays out, and initAnim creates the animations, all before refreshDownCount uses
        // them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //检查更新
        UmengStatistics.checkUpdate(this);
        UmengUpdateCallback();
        registerReciver();
        initView();
        initAnim();

        requestHotDatas();
        
        autoDownload();

        refreshDownCount();

        Log.e("Umeng_Channel", AnalyticsConfig.getChannel(this));
    }

    /**
     * Starts log sending, which onDestroy ends, and, if the "auto_download" setting is on, checks
     * once after 3 s whether queued downloads should start.
     */
    private void autoDownload() {

        boolean autoDownload = SettingSharedPreferences.getInstance().getBoolean("auto_download");

        StatisticsUtils.startSendLog(getApplicationContext());

        if (autoDownload) {
            // The 3 s wait runs on a separate thread so the main thread isn't blocked; the task
            // start itself is posted back to the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //延迟3s 检测自动下载
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The check goes ahead on Wi-Fi, or when no network is reported enabled; on
                    // other networks nothing is started.
                    if (MobileUtils.isWifi(getApplicationContext()) || !MobileUtils.isNetworkEnable(getApplicationContext())) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int count = DownloadManagerImpl.getInstance(getApplicationContext()).getDownloadCount();
                                // Tasks are started only when the download manager reports at
                                // least one download.
                                if (count > 0) {
				    EnvCheckUtils.networkStartAllTask(MainActivity.this);
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resyncs the badge count on every return to this screen.
        refreshDownCount();
        //标记是否首次启动
        SettingSharedPreferences.getInstance().setBoolean("first_start_client", false);
    }

    /**
     * The listener stays registered until onDestroy unregisters it, so badge updates also arrive
     * while the screen is paused.
     */
    private void registerReciver() {
        mDownloadManager = DownloadManagerImpl.getInstance(this);
        mDownloadManager.registerWrapListener(downloadListener);
    }

    private void initView() {
        searchHintKey = (TextView) findViewById(R.id.searchHintKey);
        RelativeLayout indexSearchClick = (RelativeLayout) findViewById(R.id.indexSearchClick);
        indexSearchClick.setOnClickListener(this);

        ImageView indexBarcodeBtn = (ImageView) findViewById(R.id.indexBarcodeBtn);
        indexBarcodeBtn.setOnClickListener(this);

        RelativeLayout searchRL = (RelativeLayout) findViewById(R.id.searchRL);
        searchRL.setOnClickListener(this);

        Button indexDownloadRlRight = (Button) findViewById(R.id.indexDownloadRlRight);
        indexDownloadRlRight.setOnClickListener(this);

        downloadAnim = (RelativeLayout) findViewById(R.id.downloadAnim);
        downloadAnim1 = (RelativeLayout) findViewById(R.id.downloadAnim1);


        downloadAnimRight = (RelativeLayout) findViewById(R.id.downloadAnimRight);
        downloadAnimRight1 = (RelativeLayout) findViewById(R.id.downloadAnimRight1);


        downloadCountTv = (TextView) findViewById(R.id.downloadCountTv);
        downloadCountTvRight = (TextView) findViewById(R.id.downloadCountTvRight);
        downloadCountTv1 = (TextView) findViewById(R.id.downloadCountTv1);
        downloadCountTvRight1 = (TextView) findViewById(R.id.downloadCountTvRight1);
        indexDownloadRl = (Button) findViewById(R.id.indexDownloadRl);
        indexDownloadRl.setOnClickListener(this);

        pager = (ViewPager) findViewById(R.id.selected_viewpager);
        mV6HsTabPagerIndicator = (HsTabPagerIndicator) findViewById(R.id.main_table_pager_indicator);
        // Tab titles come from one string resource split on "|"; its order must match the fragment
        // order added below.
        mV6HsTabPagerIndicator.populateTabStrip(getResources().getString(R.string.selected_tab_names).split("\\|"));

        changeHeader = (RelativeLayout) findViewById(R.id.main_selected_change_header);
        rightLayout = (LinearLayout) findViewById(R.id.rightLayout);

        // Each fragment gets its tab index and this activity as its scroll controller, and uses
        // the index when calling onScroll.
        IndexFragment index = new IndexFragment(0, MainActivity.this);
        CategotyFragment category = new CategotyFragment(1, MainActivity.this);
        RankFragment rankFragment = new RankFragment(2, MainActivity.this);
        ManageFragment manageFragment = new ManageFragment(3, MainActivity.this);

        mListContens = new ArrayList<KyxBaseFragment>();
        mListContens.add(index);
        mListContens.add(category);
        mListContens.add(rankFragment);
        mListContens.add(manageFragment);

        FragmentManager fm = getSupportFragmentManager();
        pagerAdapter = new SelectedPagerAdapter(fm, mListContens);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(0);
        // With four pages a limit of 4 keeps every fragment alive, so the other tabs' scroll
        // holders stay usable while onScroll syncs them.
        pager.setOffscreenPageLimit(4);

        // 页卡切换统计
        mV6HsTabPagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            // Maps the selected tab to its analytics module and page-view event; an unknown
            // position falls back to the index values set above.
            @Override
            public void onPageSelected(int position) {
                String number = AnalyticsType.ROOT_INDEX_MODULE;
                int eventid = EventId.EVENT_INDEX_PV;
                switch (position) {
                    case 0:
                        number = AnalyticsType.ROOT_INDEX_MODULE;
                        eventid = EventId.EVENT_INDEX_PV;
                        break;
                    case 1:
                        number = AnalyticsType.ROOT_CATEGORY_MODULE;
                        eventid = EventId.EVENT_CATEGORY_PV;
                        break;
                    case 2:
                        number = AnalyticsType.ROOT_RANK_MODULE;
                        eventid = EventId.EVENT_RANK_PV;
                        break;
                    case 3:
                        number = AnalyticsType.ROOT_MANAGE_MODULE;
                        eventid = EventId.EVENT_MANAGE_PV;
                        break;
                    default:
                        break;
                }
                // Any Throwable from logging is swallowed, so an analytics failure never breaks
                // tab switching.
                try {
                    RankLogBean bean = new RankLogBean(number);
                    bean.setEventid(eventid);
                    StatisticsUtils.sendLog(getApplicationContext(), bean, AnalyticsPolicy.REALTIME);
                } catch (Throwable e) {
                }
            }
        });
        mScrollHolders = pagerAdapter.getScrollTabHolders();
        mV6HsTabPagerIndicator.setViewPager(pager);

        // For example, with a 1080 px screen and a topViewMargin of 48 px, mHeadWidth is 984 and
        // rightWidth is 984 / 6 * 2 = 164 * 2 = 328, with integer division applied first.
        mHeadWidth = MobileUtils.getWidthPixel(this) - topViewMargin * 2;
        rightWidth = mHeadWidth / 6 * 2;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(rightWidth, mMinHeaderHeight);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // A negative right margin equal to its width parks rightLayout just past the right edge;
        // viewTrans slides it in as the header collapses.
        layoutParams.rightMargin = -rightWidth;
        rightLayout.setLayoutParams(layoutParams);
    }


    /**
     * Fetches the hot search words with caching on, then refills keywords and restarts the hint
     * rotation.
     */
    private void requestHotDatas() {
        String url = HttpUtils.createGetUrl(this, ApiUrl.API_SEARCHWORDRECOMMEND());
        DaoAPI api = new URLConnectionDaoAPI();
        api.setCachePath(DirManager.getInstance().getPath("/cache/servers"));

        DaoRequest request = new DaoRequest();
        request.setCache(true);
        request.setUrl(url);

        api.get(request, new DaoListenerAdapter<ResponseResult<SearchHot>>() {

            @Override
            public void onLoaded(ResponseResult<SearchHot> result) {
                // A null row list leaves the old keywords and the loop untouched; otherwise the
                // list is replaced, not appended.
                if (result.getRows() != null) {
                    keywords.clear();
                    for (SearchHot searchHot : result.getRows()) {
                        if(!searchHot.getType().equals("1")){
                            keywords.add(searchHot);
                        }
                    }
                    handler.removeMessages(SEARCHKEY);
                    handler.sendEmptyMessageDelayed(SEARCHKEY, 3000);
                }

            }

            @Override
            public void onEmpty() {
                super.onEmpty();
                // Clearing makes the rotation loop stop changing the hint, though the last word
                // shown stays in searchHintKey and searchKey.
                keywords.clear();
            }

            @Override
            public void onError(int errorCode) {
                super.onError(errorCode);
            }
        });

    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        // Both search views open the search screen and both download buttons open the download
        // manager screen; the barcode button opens the scanner and logs a page view.
        switch (id) {
            case R.id.indexSearchClick:
            case R.id.searchRL:
                startIntentSearch();
                break;

            case R.id.indexDownloadRl:
            case R.id.indexDownloadRlRight:
                Intent downloadIntent = new Intent(this, DownloadManagerActivity.class);
                startActivity(downloadIntent);
                break;

            case R.id.indexBarcodeBtn:
                Intent intentScan = new Intent(this, CaptureActivity.class);
                startActivity(intentScan);
                try {
                    IndexLogBean bean = new IndexLogBean(AnalyticsType.ROOT_INDEX_MODULE);
                    bean.setEventid(EventId.EVENT_QR_PV);
                    StatisticsUtils.sendLog(this.getApplicationContext(), bean, AnalyticsPolicy.REALTIME);
                }catch (Throwable e){

                }
                break;
            default:
                break;
        }
    }

    /**
     * searchKey is null until the rotation loop has shown its first word, so the search screen may
     * get no key.
     */
    private void startIntentSearch() {
        Intent searchIntent = new Intent(MainActivity.this, SearchActivity.class);
        Bundle bundle = new Bundle();

        bundle.putString("searchKey", searchKey);

        searchIntent.putExtras(bundle);

        startActivityForResult(searchIntent, 20002);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 20021 from the search request 20002 triggers a new hot-word fetch;
        // other results are just passed on.
        if (requestCode == 20002 && resultCode == 20021) {
            requestHotDatas();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Events from tabs that are not on screen are ignored. The current tab's scrollable decides
     * from y and the header offset whether the header should move; the other tabs are then
     * scrolled to match, and the current one records the header offset it was synced with.
     */
    @Override
    public void onScroll(float y, int selectedPosition) {

        if (pager.getCurrentItem() == selectedPosition) {
            ScrollHolder scrollHolder = mScrollHolders.get(selectedPosition);
            Scrollable scrollView = scrollHolder.getScrollView();
            Scroller scroller = scrollView.needTrans(y, getHeaderTransY());
            if (scroller != null) {
                float transY = scroller.getTransY();
                // When y is negative the header is only moved if it is already offset and the new
                // distance is smaller than that offset, so it can only move back toward its
                // resting place.
                if (y < 0) {
                    if (getHeaderTransY() != 0f && transY < -getHeaderTransY()) {
                        viewTrans(transY);
                    }

                } else {
                    viewTrans(transY);
                }
            }
            // The loop index is used as the SparseArray key, which matches the tab indices 0 to 3
            // passed to the fragments.
            for (int i = 0, j = mScrollHolders.size(); i < j; i++) {
                if (i != selectedPosition) {
                    ScrollHolder otherHolder = mScrollHolders.get(i);
                    otherHolder.scroll();
                } else {
                    scrollView.setLastHeaderY(getHeaderTransY());
                }
            }
        }
    }

    @Override
    public float getHeaderTransY() {

        // The header's translationY is the single record of how far it has collapsed, last set by
        // viewTrans.
        return changeHeader.getTranslationY();
    }

    /**
     * Turns a scroll distance into a header offset capped at mMinHeaderHeight. For example, with
     * mMinHeaderHeight 200 and rightWidth 328, an input of 100 gives transY -100, the indicator
     * gets 100, rightLayout moves -100 / 200 * 328 = -164, and the header moves up 100; an input
     * of 300 is capped at -200, which slides rightLayout its full width into view.
     */
    private void viewTrans(float mTransY) {
        float transY = Math.max(-Math.min(mTransY, mMinHeaderHeight), -mMinHeaderHeight);
        mV6HsTabPagerIndicator.refreshView((int) -transY);
        float mTransYX = transY / mMinHeaderHeight * rightWidth;
        rightLayout.setTranslationX(mTransYX);
        changeHeader.setTranslationY(transY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering first stops download callbacks from touching views of a destroyed
        // activity.
        mDownloadManager.unregisterWrapListener(downloadListener);

        StatisticsUtils.endSendLog(getApplicationContext());
        DataEyeStatistics.applicationKillOrExit();

        // 结束服务
        if (kill && KyxService.INSTANCE != null) {
            KyxService.INSTANCE.stopAll();
        }
        // The process is killed whether or not kill is set, so any destroy of this activity ends
        // the app.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    /**
     * The update listener shows a toast only for status 1 and status 3; every other status is
     * ignored.
     */
    public void UmengUpdateCallback() {
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @SuppressLint("ShowToast")
            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                getResources();
                switch (updateStatus) {
                    case 1: // has no update
                        Toast.makeText(MainActivity.this, getString(R.string.kyx_newest_version), Toast.LENGTH_SHORT).show();
                        break;
                    case 3: // time out
                        Toast.makeText(MainActivity.this, getString(R.string.kyx_update_timeout), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
    }

    /**
     * Shows the running-download count on all four badge texts and starts the bounce; at zero the
     * texts keep their last value and the bounce stops.
     */
    public void refreshDownCount() {
        int downloadCount = mDownloadManager.getRunningCount();
        if (downloadCount > 0) {
            downloadCountTv.setText(new StringBuilder().append(downloadCount).toString());
            downloadCountTvRight.setText(new StringBuilder().append(downloadCount).toString());
            downloadCountTv1.setText(new StringBuilder().append(downloadCount).toString());
            downloadCountTvRight1.setText(new StringBuilder().append(downloadCount).toString());
            startAnim();
        } else {
            stopAnim();
        }
    }

    /**
     * The badge that ends in Right1 is made visible before its first animation; the other views
     * are not changed here.
     */
    private void startAnim() {
        if (isAnimStop) {
            isAnimStop = false;
            downloadAnim.startAnimation(animation);
            downloadAnimRight.startAnimation(animation);
            downloadAnim1.startAnimation(animation);
            downloadAnimRight1.setVisibility(View.VISIBLE);
            downloadAnimRight1.startAnimation(animation);
        }
    }

    /**
     * Cancelling fires the animations' end listeners with isAnimStop already true, so they clear
     * instead of looping.
     */
    private void stopAnim() {
        if (!isAnimStop) {
            isAnimStop = true;
            animation.cancel();
            animation1.cancel();
            animation2.cancel();
            // 需要延迟一下
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopAnimEnd();
                }

            }, 1000);
        }
    }

    /**
     * Removes any running or filled-after animation, returning all four badge views to their
     * layout positions.
     */
    private void stopAnimEnd() {
        downloadAnim.clearAnimation();
        downloadAnim1.clearAnimation();
        downloadAnimRight.clearAnimation();
        downloadAnimRight1.clearAnimation();
    }


    // 初始化动画参数
    private void initDownloadParams() {
        // The same params object goes to downloadAnim and downloadAnim1, so the two views sit on
        // top of each other and take turns in the bounce.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (50 * ViewUtils.SCALE), (int) (92 * ViewUtils.SCALE));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.topMargin = -(int) (19 * ViewUtils.SCALE);
        layoutParams.rightMargin = (int) (20 * ViewUtils.SCALE);
        downloadAnim.setLayoutParams(layoutParams);
        downloadAnim1.setLayoutParams(layoutParams);

        // The Right pair shares a second params object centred horizontally, with the same size
        // and negative top margin as the left pair.
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams((int) (50 * ViewUtils.SCALE), (int) (92 * ViewUtils.SCALE));
        layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutParams1.topMargin = -(int) (19 * ViewUtils.SCALE);
        downloadAnimRight.setLayoutParams(layoutParams1);
        downloadAnimRight1.setLayoutParams(layoutParams1);
    }

    private void initAnim() {
        initDownloadParams();

        // First phase: moves a view from its place down by 46 * SCALE; fill-after holds it there
        // until the next phase starts.
        animation = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, (int) (46 * ViewUtils.SCALE));

        animation.setDuration(ANIM_TIME);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // While still running, the second phase is queued after ANIM_DELAY_TIME; once
                // stopped, the views are cleared.
                if (!isAnimStop) {
                    handler.sendEmptyMessageDelayed(ANIM_ONE, ANIM_DELAY_TIME);
                } else {
                    stopAnimEnd();
                }
            }
        });


        // Moves a view from 46 * SCALE above its place back down to it.
        animation1 = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, -(int) (46 * ViewUtils.SCALE),
                Animation.ABSOLUTE, 0);

        animation1.setDuration(ANIM_TIME);
        animation1.setFillAfter(true);
        animation1.setFillEnabled(true);
        animation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Completes the loop by queuing the first phase again, so a running bounce repeats
                // until stopAnim sets the flag.
                if (!isAnimStop) {
                    handler.sendEmptyMessageDelayed(ANIM_TWO, ANIM_DELAY_TIME);
                } else {
                    downloadAnim.clearAnimation();
                    downloadAnimRight.clearAnimation();
                }
            }
        });


        // Moves a view on from 46 to 92 * SCALE down; with no fill-after it does not hold that
        // position after ending, and its listener clears it in both branches.
        animation2 = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, (int) (46 * ViewUtils.SCALE),
                Animation.ABSOLUTE, 2 * (46 * ViewUtils.SCALE));

        animation2.setDuration(ANIM_TIME);
        animation2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isAnimStop) {
                    downloadAnim1.clearAnimation();
                    downloadAnimRight1.clearAnimation();
                } else {
                    downloadAnim1.clearAnimation();
                    downloadAnimRight1.clearAnimation();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here and routed to exit, so the default back handling never
        // finishes the activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    // 这个值很重要，是控制退出判断的值
    private boolean isExit = false;

    /**
     * Tells onDestroy that the user chose to quit, so the service's tasks are stopped too.
     */
    private boolean kill = false;

    private void exit() {
        // For example, a press at 0 ms only shows the tip; a press at 1500 ms quits or asks about
        // downloads; a press at 2500 ms counts as a first press again.
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.kyx_exit_tip), Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else if (mDownloadManager.getRunningCount() != 0) {
            showExitOrRunOnBackgroundDialog(mDownloadManager.getRunningCount());
        } else {
            kill = true;
            finish();
        }
    }

    /**
     * Resets the back-press window; message 0 sent by exit passes the what != 9 check, so isExit
     * always returns to false.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            super.handleMessage(msg);
            if (msg.what != 9) {
                isExit = false;
            }
        }
    };

    /**
     * The dialog is built once and reused; its title, description with the current download count,
     * and button texts are set again on each show.
     */
    private void showExitOrRunOnBackgroundDialog(int count) {
        if (downloadTaskDialog == null) {
            downloadTaskDialog = new GuiderDialog(this, 1, new DialogListener() {

                @Override
                public void leftButtonService(Object object) {
                    downloadTaskDialog.dismiss();
                    kill = true;
                    finish();

                }

                @Override
                public void rightButtonService(Object object) {
                    downloadTaskDialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                }
            });
        }
        downloadTaskDialog.setTitleText(getString(R.string.kyx_exit_question));
        downloadTaskDialog.setDescText(getString(R.string.kyx_exit_download_tips, count));
        downloadTaskDialog.setButonText(getString(R.string.kyx_exit_sure), getString(R.string.kyx_background));
        downloadTaskDialog.show();
    }
}
