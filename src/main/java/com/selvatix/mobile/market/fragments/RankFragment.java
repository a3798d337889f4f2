/*
 * Shows a paged game ranking that can be switched between week, month and total order, and keeps
 * each row's download and install state current. initDatas builds the request params and a
 * PagingProcess that shares the datas list with RankAdapter; listenerAdapter receives each page
 * and redraws the list, while the scroll listener asks for the next page once the last row is
 * reached. Download, install and package listeners are registered while the fragment is visible
 * and unregistered when it is hidden or destroyed. Each of those events maps its item back to an
 * adapter position through getIndex.
 */
package com.selvatix.mobile.market.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selvatix.core.analytics.v1.domain.AnalyticsPolicy;
import com.selvatix.core.analytics.v1.statistics.AnalyticsType;
import com.selvatix.core.analytics.v1.statistics.EventId;
import com.selvatix.core.analytics.v1.statistics.StatisticsUtils;
import com.selvatix.core.analytics.v1.statistics.bean.RankLogBean;
import com.selvatix.core.download.domain.Downloadable;
import com.selvatix.core.install.InstallTools;
import com.selvatix.core.manager.DownloadManagerImpl;
import com.selvatix.core.manager.InstallManagerImpl;
import com.selvatix.core.manager.ManagerBean;
import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.manager.listener.DownloadListenerAdapter;
import com.selvatix.core.manager.listener.InstallListenerAdapter;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.activities.DetailActivity;
import com.selvatix.mobile.market.adapters.OnItemClickListener;
import com.selvatix.mobile.market.adapters.RankAdapter;
import com.selvatix.mobile.market.http.ApiUrl;
import com.selvatix.mobile.market.http.DaoListenerAdapter;
import com.selvatix.mobile.market.http.ResponseResult;
import com.selvatix.mobile.market.interfaces.ScrollController;
import com.selvatix.mobile.market.interfaces.Scrollable;
import com.selvatix.mobile.market.utils.DownloadTools;
import com.selvatix.mobile.market.utils.ImageLoaderUtil;
import com.selvatix.mobile.market.utils.ViewUtils;
import com.selvatix.mobile.market.utils.uninstall.ApplicationStore;
import com.selvatix.mobile.market.widget.ObservableRecyclerView;
import com.selvatix.mobile.market.widget.StateView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>排行榜Fragment</p>
 */
public class RankFragment extends KyxBaseFragment  implements SwipeRefreshLayout.OnRefreshListener {


    private Context mContext;
    /** Fragment界面 */
    private View mView;
    /** 排行界面RecyclerView列表*/
    private ObservableRecyclerView rankRv;

    private LinearLayoutManager manager;

    private StateView stateView;

    private RankAdapter rankAdapter;

    /**
     * Shared list: PagingProcess is given it at creation and RankAdapter reads from it, so both
     * always work on the same rows.
     */
    private ArrayList<GameItem> datas;

    private PagingProcess<GameItem> pagingProcess;

    /**
     * Request parameters for every page request; the "order" key carries orderRank and is
     * rewritten whenever the rank type changes.
     */
    private HashMap<String, Object> params;

    private SwipeRefreshLayout mSwipeRefreshWidget;

    /** 排行榜的类型 0 周榜 1月榜 2总榜*/
    private int orderRank = 0;


    /** 手机软件中心的内核 */
    private DownloadManagerImpl mDownloadManager;

    private InstallManagerImpl im;

    public RankFragment() {

    }

    /**
     * Passes the page position and the scroll controller to the base class; scroll() later reads
     * the header offset from that controller.
     */
    public RankFragment(int mPosition, ScrollController mController) {
        super(mPosition, mController);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_rank, null);
        mContext = getActivity();
        initViews();
        initDatas();
        ViewUtils.relayoutViewHierarchy(mView);
        return mView;
    }
    /**
     * Called on every onCreateView, so datas, pagingProcess and rankAdapter are created only the
     * first time and reused afterwards, while params is rebuilt from the current orderRank.
     */
    private void initDatas() {
        params = new HashMap<String, Object>();
        params.put("order", orderRank);
        if(datas == null) datas = new ArrayList<GameItem>();
        if(pagingProcess == null) pagingProcess = new PagingProcess<GameItem>(getActivity(), datas, ApiUrl.API_GAME_RANK_LIST(), listenerAdapter, stateView);
        // Starts loading the first page before the adapter is attached; results arrive through
        // listenerAdapter.
        pagingProcess.refreshPageRequest(params);
        if(rankAdapter == null){
            rankAdapter = new RankAdapter(datas,getActivity());
        }
        rankRv.setAdapter(rankAdapter);
        rankAdapter.setItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(View v, int pos) {
                // Adapter positions are two ahead of list indexes (getIndex adds two for the same
                // reason), so clicking position 2 opens datas.get(0).
                GameItem item = datas.get(pos - 2);
                Intent intent = new Intent(mContext, DetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putLong("appid", item.getAppid()); //传递游戏id
                bundle.putString("title", item.getTitle()); //传递游戏名称
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        rankAdapter.setOrderRankListener(switchOrderRank);
        // Records the week-rank event each time the data is set up.
        sendKyxLog(EventId.EVENT_RANK_WEEK_ORDER_CLICK);
    }

	/*
	 * 初始化view
	 */
    private void initViews() {
        // StateView wraps this layout and handles the loading, empty and error states that
        // listenerAdapter switches between.
        RelativeLayout satateLayout = (RelativeLayout) mView.findViewById(R.id.kyx_state);
        stateView = new StateView(satateLayout, getActivity());
        stateView.getErrorBtn().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The tag is non-null only after onError has found the network off. In that case
                // the button opens system settings once instead of retrying.
                if (arg0.getTag() != null) {
                    arg0.setTag(null);
                    Intent settingsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    startActivity(settingsIntent);
                } else{
                    pagingProcess.refreshPageRequest(params);
                }
            }
        });
        mSwipeRefreshWidget =  (SwipeRefreshLayout) mView.findViewById(R.id.swipe_refresh_widget);
        rankRv = (ObservableRecyclerView) mView.findViewById(R.id.kyx_rank_recyclerview);
        // Both offsets are scaled by ViewUtils.SCALE so the refresh spinner lines up with the
        // scaled layout; with a scale of 1.5 they become 300 and 330 pixels.
        mSwipeRefreshWidget.setProgressViewOffset(false, (int)(200 * ViewUtils.SCALE), (int)(220 * ViewUtils.SCALE));
        mSwipeRefreshWidget.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.kyx_ffffff));
        mSwipeRefreshWidget.setColorSchemeColors(getResources().getColor(R.color.kyx_ff833f));

        manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        rankRv.setLayoutManager(manager);
        // With no item animator, the frequent notifyItemChanged calls from progress callbacks
        // redraw the rows in place without animating them.
        rankRv.setItemAnimator(null);
        rankRv.setHasFixedSize(true);
        // Lets the list report its scroll to this fragment, which the shared header in the
        // ScrollController depends on.
        rankRv.setScrollCallBack(this);
        mSwipeRefreshWidget.setOnRefreshListener(this);
        rankRv.setOnScrollListener(onScrollListener);
    }

    /**
     * 	周榜月榜总榜切换
     */
    private View.OnClickListener switchOrderRank = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The three layout ids map to order values 0, 1 and 2. An unknown id leaves orderRank
            // unchanged, but the first page is still reloaded.
            switch (v.getId()) {

                case R.id.week_rank_layout:
                    orderRank = 0;
                    sendKyxLog(EventId.EVENT_RANK_WEEK_ORDER_CLICK);
                    break;
                case R.id.month_rank_layout:
                    orderRank = 1;
                    sendKyxLog(EventId.EVENT_RANK_MONTH_ORDER_CLICK);
                    break;
                case R.id.total_rank_layout:
                    orderRank = 2;
                    sendKyxLog(EventId.EVENT_RANK_TOTAL_ORDER_CLICK);
                    break;
            }
            params.put("order", orderRank);
            pagingProcess.refreshPageRequest(params);
        }
    };

    /**
     * Any Throwable from building or sending the analytics log is swallowed, so a logging failure
     * never affects the ranking screen.
     */
    private void sendKyxLog(int eventId){
        try {
            /** 打点处理 **/
            RankLogBean downloadLogBean = new RankLogBean(AnalyticsType.ROOT_RANK_MODULE);
            downloadLogBean.setEventid(eventId);
            StatisticsUtils.sendLog(getActivity(),downloadLogBean, AnalyticsPolicy.REALTIME);
            /** 打点处理结束 **/
        }catch (Throwable e){
        }
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Listeners are active only while the page is visible. Because row states may have changed
        // while it was hidden, the whole list is redrawn on return.
        if(isVisibleToUser){
            regist();
            if(rankAdapter != null){
                rankAdapter.notifyDataSetChanged();
            }
        }else{
            unregist();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onDestroy() {
        unregist();
        super.onDestroy();
    }

    /**
     * The manager instances are kept in fields so that unregist can tell whether registration ever
     * happened.
     */
    private void regist(){
        mDownloadManager = DownloadManagerImpl.getInstance(getActivity());
        mDownloadManager.registerWrapListener(downloadListenerAdapter);
        im = InstallManagerImpl.getInstance(getActivity());
        im.registerListener(installListenerAdapter);
        ApplicationStore.getInstance().registerListener(packageListener);
    }

    private void unregist(){
        // The null checks cover a hide or destroy that happens before regist has ever run.
        if (mDownloadManager != null && downloadListenerAdapter != null)
            mDownloadManager.unregisterWrapListener(downloadListenerAdapter);
        if(im != null && installListenerAdapter != null) im.unregisterListener(installListenerAdapter);
        ApplicationStore.getInstance().unregisterListener(packageListener);
    }

    //监听应用安装和卸载后刷新
    private ApplicationStore.PackageListener packageListener = new ApplicationStore.PackageListener() {
        @Override
        public void packageRemoved(String packagename) {
            // Redraws on the UI thread through runOnUiThread because the adapter must only be
            // changed there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rankAdapter.notifyDataSetChanged();
                }
            });

        }

        @Override
        public void packageAdded(String packagename) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rankAdapter.notifyDataSetChanged();
                }
            });
        }

    };

    /**
     * Each install callback redraws only the row of the item concerned, using getIndex to find it.
     */
    private InstallListenerAdapter installListenerAdapter = new InstallListenerAdapter() {

        @Override
        public void onProgress(Long progress, Long totalSize, Long currentItemSize, Long currentItemLoadedLength,
                               ManagerBean bean) {
            super.onProgress(progress, totalSize, currentItemSize, currentItemLoadedLength, bean);
            // Progress updates are skipped while isScroll is true, so rows are not redrawn during
            // a drag.
            if(!isScroll){
                int position = getIndex(bean.getItem());
                rankAdapter.notifyItemChanged(position);
            }
        }

        @Override
        public void onSuccess(ManagerBean bean, Boolean silent) {
            super.onSuccess(bean, silent);
            int position = getIndex(bean.getItem());
            rankAdapter.notifyItemChanged(position);
        }

        @Override
        public void onPrepare(Boolean silent, ManagerBean bean) {
            super.onPrepare(silent, bean);
            int position = getIndex(bean.getItem());
            rankAdapter.notifyItemChanged(position);
        };

        @Override
        public void onError(Integer code, Throwable ex, ManagerBean bean) {
            super.onError(code, ex, bean);
            int position = getIndex(bean.getItem());
            rankAdapter.notifyItemChanged(position);
            String errorStr = InstallTools.getDetailErrorString(getActivity(), code);
            // The toast shows the detailed text that InstallTools gives for the install error
            // code.
            Toast.makeText(getActivity(), errorStr, Toast.LENGTH_LONG).show();
        }
    };

    private DaoListenerAdapter<ResponseResult<GameItem>> listenerAdapter = new DaoListenerAdapter<ResponseResult<GameItem>>() {

        @Override
        public void onLoaded(ResponseResult<GameItem> result) {
            if (result != null) {
                // Hands the total, page number and rows to pagingProcess, which holds the same
                // datas list, then redraws the list.
                pagingProcess.resultHandler(result.getTotal(), result.getPagenum(), (ArrayList<GameItem>) result.getRows());
                refreshWidgetState();
                rankAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onPrepare() {
            super.onPrepare();
        }

        @Override
        public void onEmpty() {
            super.onEmpty();
            refreshWidgetState();
            // The empty view is shown only for a first-page or refresh request; an empty next page
            // leaves the loaded list in place.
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
            // As with onEmpty, a failed next-page request keeps the current list. Only a failed
            // first page shows the error view.
            if (!pagingProcess.isNextPage()) {
                stateView.showErrorView();
                if (!MobileUtils.isNetworkEnable(getActivity())) {
                    stateView.getErrorBtn().setText(getString(R.string.btn_failed_network));
                    // This tag is what the error button's click handler checks to open settings
                    // instead of retrying.
                    stateView.getErrorBtn().setTag("NetworkError");
                }
                stateView.getErrorDescView().setText(getString(R.string.loading_failed));
            }
        }

        // Shared by onLoaded, onEmpty and onError so that every outcome hides the loading view,
        // marks the request as complete in pagingProcess and stops the pull-to-refresh spinner.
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
     *
     * 下载进度监听
     *
     *
     */
    private DownloadListenerAdapter downloadListenerAdapter = new DownloadListenerAdapter() {

        @Override
        public void onProgress(ManagerBean bean, long progress, long len, String speed, String percent) {
            super.onProgress(bean, progress, len, speed, percent);
            if(!isScroll){
                int position = getIndex(bean.getItem());
                rankAdapter.notifyItemChanged(position);
            }
        }

        @Override
        public void onChangeStatus(int status, ManagerBean bean) {
            super.onChangeStatus(status, bean);
            int position = getIndex(bean.getItem());
            rankAdapter.notifyItemChanged(position);
        }

        @Override
        public void onError(long downloadVersion, int errorCode, int status, ManagerBean bean) {
            super.onError(downloadVersion, errorCode, status, bean);
            // DownloadTools turns the download error code into a string resource id, which Toast
            // can take directly.
            int msgResId = DownloadTools.getErrorStringId(errorCode);

            Toast.makeText(getActivity(), msgResId, Toast.LENGTH_SHORT).show();
            int position = getIndex(bean.getItem());
            rankAdapter.notifyItemChanged(position);
        }

        // This event carries no item, so the whole list is redrawn.
        @Override
        public void onDataChanged() {
            super.onDataChanged();
            rankAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Walks datas until it finds the same object, a package name that matches ignoring case, or
     * the same appid (a null appid counts as 0), and returns that index plus two for the header
     * rows. For example, a match on the third entry gives index 2 and position 4. If nothing
     * matches, the result is datas.size() + 2.
     */
    private int getIndex(Downloadable item) {
        int index = 0;
        long appid = ((GameItem) item).getAppid() == null ? 0 : ((GameItem) item).getAppid();
        for (GameItem _item : datas) {
            if(_item == item){
                break;
            }
            if (!_item.getPackagename().equalsIgnoreCase(item.getPackagename())) {
                if (_item.getAppid() == appid)
                    break;
                else
                    index++;
            } else
                break;
        }
        return (index + 2);
    }

    /** 是否滚动的变量*/
    private boolean isScroll;
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

        // Updated in onScrolled from the layout manager, so it reflects the most recent scroll.
        private int lastVisibleItem;
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // The next page is requested only when scrolling stops with the last adapter row
            // visible. For example, with 22 items that means last visible position 21.
            if(newState == RecyclerView.SCROLL_STATE_IDLE
                    && (lastVisibleItem + 1 == rankAdapter.getItemCount())) {
                pagingProcess.nextPageRequest(params);
            }

            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                isScroll = false;
                // Image loading is paused during a drag and resumed when the list is idle,
                // together with the isScroll flag.
                ImageLoaderUtil.resume();
            } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                isScroll = true;
                ImageLoaderUtil.pause();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            lastVisibleItem = manager.findLastVisibleItemPosition();
        }
    };
    @Override
    public void refresh(boolean refresh) {
    }

    @Override
    public void scroll() {
        // Moves the list to match the shared header's current translation, but only when the list
        // is shown.
        if (rankRv != null && rankRv.getVisibility() == View.VISIBLE){
            float transY = mController.getHeaderTransY();
            rankRv.scrollVerticallyTo(transY);
        }
    }

    @Override
    public Scrollable getScrollView() {
        return rankRv;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads the first page with the current order.
        pagingProcess.refreshPageRequest(params);
    }
}
