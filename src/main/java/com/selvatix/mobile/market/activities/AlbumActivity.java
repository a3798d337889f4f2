/*
 * Shows a paged, pull-to-refresh list of games for the album whose id and title come from the
 * intent extras. PagingProcess loads pages from the album game list API into the shared datas
 * list. The DaoListenerAdapter then hands that list to the adapter and sets the loading, empty and
 * error states. Download, install and package listeners are registered in onCreate and removed in
 * onDestroy. Each listener posts its row or list refresh with runOnUiThread, and getIndex maps the
 * item in an event back to its row. onCreate runs its steps in an order that each later step
 * depends on.
 */
package com.selvatix.mobile.market.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selvatix.core.install.InstallListener;
import com.selvatix.core.install.InstallTools;
import com.selvatix.core.install.domain.Mainifest;
import com.selvatix.core.manager.DownloadManager;
import com.selvatix.core.manager.DownloadManagerImpl;
import com.selvatix.core.manager.InstallManagerImpl;
import com.selvatix.core.manager.ManagerBean;
import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.manager.listener.DownloadListenerAdapter;
import com.selvatix.core.manager.listener.DownloadWraperListener;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.adapters.CommonSecondAdapter;
import com.selvatix.mobile.market.fragments.PagingProcess;
import com.selvatix.mobile.market.http.ApiUrl;
import com.selvatix.mobile.market.http.DaoListenerAdapter;
import com.selvatix.mobile.market.http.ResponseResult;
import com.selvatix.mobile.market.utils.DownloadTools;
import com.selvatix.mobile.market.utils.uninstall.ApplicationStore;
import com.selvatix.mobile.market.widget.StateView;

import java.util.ArrayList;
import java.util.HashMap;

public class AlbumActivity extends BaseActivity implements View.OnClickListener,SwipeRefreshLayout.OnRefreshListener
{
    private SwipeRefreshLayout mSwipeRefreshWidget;

    private RecyclerView recyclerView;
    private LinearLayoutManager manager;
    private CommonSecondAdapter commonSecondAdapter;
    private  StateView stateView;
    /**
     * Created in iniDatas and handed to PagingProcess, and the same list is given to the adapter
     * after every load; getIndex searches it to find an event's row.
     */
    private ArrayList<GameItem> datas;
    private PagingProcess<GameItem> pagingProcess;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Only the header's left back section is built, so only returnTextView is set for
        // setReturnText.
        setInit(INIT, NOT_INIT, NOT_INIT, NOT_INIT);
        setContentView(R.layout.activity_album_layout);
        // getIntentData must run before initTopView, which reads title. initView must run before
        // iniDatas, which passes stateView to PagingProcess and triggers the listener that uses
        // the adapter.
        getIntentData();
        regist();
        initTopView();
        initView();
        iniDatas();
    }


    private DownloadManager mDownloadManager;
    private InstallManagerImpl mInstallManager;

    /**
     * Registers three listeners on shared instances; onDestroy removes each of them, so these
     * calls and that cleanup must stay paired.
     */
    private void regist()
    {
        mDownloadManager = DownloadManagerImpl.getInstance(this);
        mDownloadManager.registerWrapListener(downloadListener);
        mInstallManager = InstallManagerImpl.getInstance(this);
        mInstallManager.registerListener(installListener);
        //包状态发生变化要监听
        ApplicationStore.getInstance().registerListener(packageListener);
    }


    @Override
    public void onDestroy()
    {
        // The listeners are removed before super.onDestroy so no further callbacks reach this
        // activity's views.
        mDownloadManager.unregisterWrapListener(downloadListener);
        mInstallManager.unregisterListener(installListener);
        ApplicationStore.getInstance().unregisterListener(packageListener);
        super.onDestroy();
    }
    /**
     * 监听下载中的状态
     */
    private DownloadWraperListener downloadListener = new DownloadListenerAdapter() {

        // Like every callback here that touches the list, this posts its row refresh with
        // runOnUiThread, because RecyclerView adapter changes must happen on the UI thread.
        @Override
        public void onProgress(final ManagerBean bean, long progress,
                               long maxPregress, String linkUrl, String filePath) {

            super.onProgress(bean, progress, maxPregress, linkUrl, filePath);

            AlbumActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //通知adapter刷新
                    GameItem item = (GameItem) bean.getItem();
                    notifyAdapter(item);
                }
            });

        }

        @Override
        public void onError(long downloadVersion, final int errorCode, int status,
                            final ManagerBean bean) {
            AlbumActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The error code is mapped to a string resource, and the toast is shown only
                    // when that string is not empty; the row is refreshed either way.
                    String errorStr = getString(DownloadTools
                            .getErrorStringId(errorCode));
                    if (!TextUtils.isEmpty(errorStr)) {
                        Toast.makeText(AlbumActivity.this, errorStr, Toast.LENGTH_SHORT)
                                .show();
                    }

                    GameItem item = (GameItem) bean.getItem();
                    notifyAdapter(item);

                }
            });
        }

        @Override
        public void onDataChanged() {

        }

        @Override
        public void onChangeStatus(int status, final ManagerBean bean) {
            AlbumActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GameItem item = (GameItem) bean.getItem();
                    notifyAdapter(item);
                }
            });
        }

    };

    /**
     * Install events drive the same per-row refresh as download events, so a row's state follows
     * both the download and the install stage.
     */
    private InstallListener<ManagerBean> installListener = new InstallListener<ManagerBean>() {
        public void onSuccess(final ManagerBean e, Boolean silent) {
            //成功
            AlbumActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GameItem item = (GameItem) e.getItem();
                    notifyAdapter(item);
                }
            });

        }

        @Override
        public void onError(final Integer status, Throwable ex, final ManagerBean info) {
            AlbumActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //错误的时候，出个提示
                    if (status == -8001 || status == -8002) {
                        String errorStr = InstallTools.getDetailErrorString(AlbumActivity.this, info.getErrorCode());
                        Toast.makeText(AlbumActivity.this, errorStr, Toast.LENGTH_SHORT).show();
                    } else {
                        String errorStr = InstallTools.getDetailErrorString(AlbumActivity.this, info.getErrorCode());
                        Toast.makeText(AlbumActivity.this, errorStr, Toast.LENGTH_SHORT).show();
                    }
                    //再刷新item
                    GameItem item = (GameItem) info.getItem();
                    notifyAdapter(item);
                }
            });


        }

        @Override
        public void onProgress(Long m, Long sum, Long currentItemSize, Long currentItemLoadedLength, final ManagerBean info) {
            // The item is read on the callback's thread and only the adapter notification is
            // posted to the UI thread.
            GameItem currentItem = (GameItem) info.getItem();
            AlbumActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyAdapter(currentItem);
                }
            });
        }

        @Override
        public void onLoadAttributes(ManagerBean gilBean, Mainifest mainifest, String distDir) {

        }

        @Override
        public boolean continueProcess() {
            return false;
        }

        @Override
        public void onInstallApk(ManagerBean bean) {

        }

        @Override
        public void notifyData() {

        }

        public void verifyComplete(final ManagerBean bean) {
            AlbumActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        // Before the row is refreshed, setVerify(true) is called on the download history bean for
        // this item, on the calling thread.
        public void onPrepare(Boolean silent, final ManagerBean bean) {
            GameItem item = (GameItem) bean.getItem();
            mDownloadManager.getHistoryBean(item).setVerify(true);
            AlbumActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    GameItem item = (GameItem) bean.getItem();
                    //再刷新item
                    notifyAdapter(item);
                }
            });
        }

        public void onLaunchSystemInstall(ManagerBean bean) {

        }

        public void onCancel(ManagerBean bean) {
            final GameItem item = (GameItem) bean.getItem();
            AlbumActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyAdapter(item);
                }
            });
        }

        @Override
        public void onConfirmDataPath(String tag, ManagerBean bean, String url) {

        }
    };
    /**
     * A package event carries only a package name, which is not mapped to a row here, so the whole
     * list is redrawn.
     */
    private ApplicationStore.PackageListener packageListener = new ApplicationStore.PackageListener() {

        public void packageRemoved(String packagename) {
            AlbumActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    commonSecondAdapter.notifyDataSetChanged();
                }
            });
        }

        public void packageAdded(String packagename) {
            AlbumActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    commonSecondAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    private int albumid;
    private String title;
    /**
     * Reads the extras "id" and "title"; Bundle.getInt returns 0 when "id" is absent, and that 0
     * would then be sent as the album id.
     */
    private void getIntentData(){
        Bundle bundle = getIntent().getExtras();
        albumid =bundle.getInt("id");
        title =bundle.getString("title");
    }

    private void initTopView() {
        setReturnText(title);
    }

    private void initView() {

        // StateView wraps the kyx_state layout and supplies the loading, empty and error views and
        // buttons that the load listener switches between.
        RelativeLayout satateLayout = (RelativeLayout) findViewById(R.id.kyx_state);
        stateView = new StateView(satateLayout,this);
        stateView.getErrorBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is set only by onError when the network is off. With the tag, the button
                // opens system settings once; without it, the button repeats the refresh request.
                if(view.getTag() !=null){
                    view.setTag(null);
                    Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
                    startActivity(settingsIntent);

                }else{
                    pagingProcess.refreshPageRequest(createParams());
                }
            }
        });

        mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
        mSwipeRefreshWidget.setOnRefreshListener(this);
        // The spinner's end offset is 24dp converted to pixels for this screen; for example, at a
        // density of 2.0 it becomes 48 px.
        mSwipeRefreshWidget.setProgressViewOffset(false, 0, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        mSwipeRefreshWidget.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.kyx_ffffff));
        mSwipeRefreshWidget.setColorSchemeColors(getResources().getColor(R.color.kyx_ff833f));



        recyclerView = (RecyclerView) findViewById(R.id.secondCategoryRv);
        recyclerView.setVisibility(View.VISIBLE);
        manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        // With no item animator, the frequent notifyItemChanged calls from progress callbacks
        // redraw a row without a change animation.
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        commonSecondAdapter = new CommonSecondAdapter(this);
        recyclerView.setAdapter(commonSecondAdapter);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setOnScrollListener(onScrollListener);
    }

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

        // Updated on every scroll step, so it holds the last visible adapter position when
        // scrolling stops.
        private int lastVisibleItem;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // A next page is requested only when scrolling settles with the final adapter row
            // visible. For example, with 21 items and lastVisibleItem 20, 20 + 1 == 21 and a
            // request is sent.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == commonSecondAdapter.getItemCount()) {
                pagingProcess.nextPageRequest(createParams());
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            lastVisibleItem = manager.findLastVisibleItemPosition();
        }
    };
    /**
     * Receives every page result from PagingProcess. Each outcome (loaded, empty or error) calls
     * refreshWidgetState, which ends the request and stops the swipe spinner.
     */
    private DaoListenerAdapter<ResponseResult<GameItem>> listenerAdapter = new DaoListenerAdapter<ResponseResult<GameItem>>() {
        @Override
        public void onLoaded(ResponseResult<GameItem> entity) {
            // resultHandler receives the total, the page number and the rows. The shared datas
            // list is then given to the adapter and the whole list is redrawn.
            pagingProcess.resultHandler(entity.getTotal(), entity.getPagenum(),(ArrayList<GameItem>) entity.getRows());
            commonSecondAdapter.setDatas(datas);
            commonSecondAdapter.notifyDataSetChanged();
            refreshWidgetState();

        }

        @Override
        public void onEmpty() {
            super.onEmpty();
            refreshWidgetState();
            // The full-page empty view is shown only when isNextPage() is false. An empty result
            // while isNextPage() is true leaves the current list on screen.
            if (!pagingProcess.isNextPage()) {

                stateView.getEmptyDescView().setText(getString(R.string.empty));
                stateView.getEmptyBtn().setVisibility(View.GONE);
                stateView.showEmptyView();
            }

        }

        @Override
        public void onError(int errorCode) {
            super.onError(errorCode);
            refreshWidgetState();
            // As with onEmpty, the error view is shown only when isNextPage() is false. When the
            // network is off, the button text is changed and the tag is set that the error
            // button's click handler checks.
            if (!pagingProcess.isNextPage()) {
                stateView.showErrorView();
                if(!MobileUtils.isNetworkEnable(AlbumActivity.this)){
                    stateView.getErrorBtn().setText(getString(R.string.btn_failed_network));
                    stateView.getErrorBtn().setTag("NetworkError");
                }
                stateView.getErrorDescView().setText(getString(R.string.loading_failed));
            }
        }

        @Override
        public void onPrepare() {
            super.onPrepare();
        }

        // Hides the loading view, tells PagingProcess the request is complete (null-checked, since
        // it is only created in iniDatas), and stops the swipe spinner if it is running.
        private void refreshWidgetState() {
            stateView.dismissLoadingView();
            if (pagingProcess != null) {
                pagingProcess.requestComplete();
            }
            if (mSwipeRefreshWidget.isRefreshing()) {
                mSwipeRefreshWidget.setRefreshing(false);
            }
        }
    };

    /**
     * Every request, whether first, refresh or next page, sends only the album id, as a string;
     * for example, id 12 gives "albumid" = "12".
     */
    private HashMap<String, Object> createParams() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("albumid", albumid+"");
        return params;
    }
    /**
     * PagingProcess is created once, with the same datas list, the album API URL, the listener and
     * stateView, and the first page is then requested.
     */
    private void iniDatas() {

        datas = new ArrayList<GameItem>();
        if (pagingProcess == null) {
            pagingProcess = new PagingProcess<GameItem>(this, datas, ApiUrl.API_ALBUMGAMELIST(), listenerAdapter,stateView);
        }

        pagingProcess.refreshPageRequest(createParams());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {


        }
    }

    @Override
    public void onRefresh() {
        // A swipe refresh goes through the same refreshPageRequest used by the error button and
        // the first load.
        pagingProcess.refreshPageRequest(createParams());
    }


    /**
     * Counts entries until the first one that is the same object, has the same package name
     * ignoring case, or has the same appid. For example, if the match is the third entry it
     * returns 2. With no match it returns datas.size().
     */
    private int getIndex(GameItem item){
        int i=0;
        for(GameItem gameItem:datas){
            if(gameItem!=item && !gameItem.getPackagename().equalsIgnoreCase(item.getPackagename()) && gameItem.getAppid().longValue()!=item.getAppid().longValue()){
                i++;
            }else{
                break;
            }
        }
        return i;
    }
    /**
     * The adapter is notified at the found index plus one. For example, an item at index 2 in
     * datas refreshes adapter position 3.
     */
    private void notifyAdapter(GameItem currentItem){
        int position = getIndex(currentItem);
        if(commonSecondAdapter!=null)
            commonSecondAdapter.notifyItemChanged(position + 1);
    }
}
