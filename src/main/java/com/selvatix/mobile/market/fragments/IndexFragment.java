/*
 * Shows a home list filled by two cached GET requests, one for ad data and one for hot games, and
 * keeps its rows in step with download, install and package events. onCreateView builds the views,
 * registers the three listeners and starts both requests; a swipe or the error button later starts
 * a new round through onRefresh. The request callbacks share isLockLoading and the two back flags,
 * so the error view appears only when one request fails after the other has come back without
 * data. Callbacks that touch the adapter post that work with runOnUiThread.
 */
package com.selvatix.mobile.market.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.selvatix.mobile.market.adapters.IndexAdapter;
import com.selvatix.mobile.market.beans.AdData;
import com.selvatix.mobile.market.beans.IndexDatas;
import com.selvatix.mobile.market.dir.DirManager;
import com.selvatix.mobile.market.http.ApiUrl;
import com.selvatix.mobile.market.http.DaoAPI;
import com.selvatix.mobile.market.http.DaoListenerAdapter;
import com.selvatix.mobile.market.http.DaoRequest;
import com.selvatix.mobile.market.http.ResponseResult;
import com.selvatix.mobile.market.http.impl.URLConnectionDaoAPI;
import com.selvatix.mobile.market.http.utils.HttpUtils;
import com.selvatix.mobile.market.interfaces.ScrollController;
import com.selvatix.mobile.market.interfaces.Scrollable;
import com.selvatix.mobile.market.utils.DownloadTools;
import com.selvatix.mobile.market.utils.ImageLoaderUtil;
import com.selvatix.mobile.market.utils.ViewUtils;
import com.selvatix.mobile.market.utils.uninstall.ApplicationStore;
import com.selvatix.mobile.market.widget.ObservableRecyclerView;
import com.selvatix.mobile.market.widget.StateView;

import java.util.ArrayList;
import java.util.List;

public class IndexFragment extends KyxBaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private View mView;

    private LinearLayoutManager manager;

    private ObservableRecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshWidget;
    private IndexAdapter indexAdapter;

    protected List<IndexDatas> datas = new ArrayList<>();

    protected View view_header_placeholder;

    private DownloadManager mDownloadManager;
    private InstallManagerImpl mInstallManager;
    private StateView stateView;

    /**
     * Set by onRefresh and cleared by the first callback of either request, so a second swipe
     * before any callback arrives is ignored rather than starting duplicate requests.
     */
    private boolean isLockLoading = false;
    /**
     * Each "back" flag is true while that request has returned without data in the current round,
     * so the error view is shown only when neither request produced data.
     */
    private boolean isLoadingAdBack = false;
    private boolean isLoadingDatasBack = false;
    /**
     * True while the list is dragging or settling; row updates from the listeners that arrive
     * meanwhile are dropped rather than queued.
     */
    private boolean isScroll = false;

    /**
     * Leaves position 0 and no controller, so the base onScroll forwards nothing.
     */
    public IndexFragment() {

    }

    public IndexFragment(int position, ScrollController controller) {
        super(position, controller);
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so layout params on the layout's root tag are not applied
        // here; the lint warning for that is suppressed on the method.
        mView = inflater.inflate(R.layout.fragment_index, null);
        // initView must run before either request starts, because the request callbacks use
        // indexAdapter, mSwipeRefreshWidget and stateView without null checks.
        initView();
        regist();
        requestAdLists();
        requestIndexLists();
        ViewUtils.relayoutViewHierarchy(mView);
        return mView;
    }

    @Override
    public void onResume() {
        // Rebinds every row on resume, since row updates can be skipped while scrolling or while
        // the listeners are unregistered.
        if (indexAdapter != null) {
            indexAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Listeners are registered while this page is visible and removed when it is hidden, so a
        // hidden page does no row refresh work; showing it again rebinds all rows to catch up on
        // events missed meanwhile.
        if (isVisibleToUser) {
            regist();
            if (indexAdapter != null) {
                indexAdapter.notifyDataSetChanged();
            }
        } else {
            unregist();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void initView() {
        RelativeLayout satateLayout = (RelativeLayout) mView.findViewById(R.id.kyx_state);
        stateView = new StateView(satateLayout, getActivity());
        stateView.getErrorBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 设置网络
                if (view.getTag() != null) {
                    // The tag is set only by the error handlers when no network is available, so
                    // the first click after such a failure opens the system settings and clears
                    // the tag, and a later click retries the load.
                    view.setTag(null);
                    Intent settingsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    startActivity(settingsIntent);
                } else {
                    // 重新加载
                    stateView.showLoadingView();
                    // onRefresh does nothing while isLockLoading is still set; in that case the
                    // loading view stays up until a pending callback of the earlier round
                    // dismisses it.
                    onRefresh();
                }
            }
        });

        mSwipeRefreshWidget = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_refresh_widget);
        mSwipeRefreshWidget.setOnRefreshListener(this);
        // The spinner starts at 200 and ends at 220 design units scaled by ViewUtils.SCALE; with a
        // SCALE of 1.5 that is 300 and 330 pixels.
        mSwipeRefreshWidget.setProgressViewOffset(false, (int) (200 * ViewUtils.SCALE), (int) (220 * ViewUtils.SCALE));
        mSwipeRefreshWidget.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.kyx_ffffff));
        mSwipeRefreshWidget.setColorSchemeColors(getResources().getColor(R.color.kyx_ff833f));
        mRecyclerView = (ObservableRecyclerView) mView.findViewById(R.id.kyx_index_recyclerview);
        // The list reports header scroll back to this fragment through the base onScroll, which
        // forwards it to the controller.
        mRecyclerView.setScrollCallBack(this);
        manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        // onScrollListener is a field initialised during construction, before initView runs, so it
        // is already non-null here.
        mRecyclerView.setOnScrollListener(onScrollListener);
        mRecyclerView.setLayoutManager(manager);
        // Without an item animator, notifyItemChanged redraws a row in place instead of running
        // the default change animation on every progress tick.
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setHasFixedSize(true);
        // The fragment is retained by the base class, so a recreated view reuses the existing
        // adapter with its rows and only rebinds it to the new RecyclerView.
        if (indexAdapter == null) {
            indexAdapter = new IndexAdapter(getActivity());
        }
        indexAdapter.setRecycleview(mRecyclerView);
        indexAdapter.setSwipeRefreshLayout(mSwipeRefreshWidget);
        mRecyclerView.setAdapter(indexAdapter);
    }

    private void regist() {
        // mDownloadManager must be assigned here before installListener.onPrepare runs, since that
        // handler uses it without a null check.
        mDownloadManager = DownloadManagerImpl.getInstance(getActivity());
        mDownloadManager.registerWrapListener(downloadListener);
        mInstallManager = InstallManagerImpl.getInstance(getActivity());
        mInstallManager.registerListener(installListener);
        ApplicationStore.getInstance().registerListener(packageListener);
    }

    private void unregist() {
        // The null checks cover unregist running before regist has ever assigned the managers.
        if (mDownloadManager != null && downloadListener != null) {
            mDownloadManager.unregisterWrapListener(downloadListener);
        }
        if (mInstallManager != null && installListener != null) {
            mInstallManager.unregisterListener(installListener);
        }
        ApplicationStore.getInstance().unregisterListener(packageListener);
    }

    @Override
    public void onDestroy() {
        // Removes all three listeners so their callbacks stop reaching this fragment once it is
        // destroyed.
        unregist();
        super.onDestroy();
    }

    private void requestAdLists() {
        String url = HttpUtils.createGetUrl(getActivity(), ApiUrl.API_INDEX_AD());

        DaoAPI api = new URLConnectionDaoAPI();
        DaoRequest request = new DaoRequest();
        api.setCachePath(DirManager.getInstance().getPath("/cache/servers"));
        request.setCache(true);
        request.setCacheAndRefresh(true);
        request.setUrl(url);

        api.get(request, new DaoListenerAdapter<ResponseResult<AdData>>() {

            @Override
            public void onLoaded(ResponseResult<AdData> result) {
                // A null result leaves the existing ad rows untouched.
                if (null != result) {
                    indexAdapter.setAdDatas(result.getRows());
                    indexAdapter.notifyDataSetChanged();
                }
                // onrefresh sets isLoadingAdBack to true and the next line then overwrites it: a
                // non-null result leaves it false, so a later hot-game error keeps the ads on
                // screen instead of showing the error view.
                onrefresh();
                isLoadingAdBack = null == result;
            }

            @Override
            public void onEmpty() {
                // An empty response counts as returning without data, because onrefresh leaves
                // isLoadingAdBack true.
                super.onEmpty();
                onrefresh();
            }

            @Override
            public void onError(int errorCode) {
                super.onError(errorCode);
                onrefresh();
                // The error view appears only if the hot-game request has already returned
                // without data. If the ads fail first, the other request's onError makes
                // the same check against isLoadingAdBack.
                if (isLoadingDatasBack) {
                    stateView.showErrorView();
                    if (!MobileUtils.isNetworkEnable(getActivity())) {
                        stateView.getErrorBtn().setText(getString(R.string.btn_failed_network));
                        stateView.getErrorBtn().setTag("NetworkError");
                    }
                    stateView.getErrorDescView().setText(getString(R.string.loading_failed));
                }
            }

            // Shared ending for every ad callback: it unlocks onRefresh, marks the ad request as
            // back, and hides both the swipe spinner and the loading view.
            public void onrefresh() {
                isLockLoading = false;
                isLoadingAdBack = true;
                mSwipeRefreshWidget.setRefreshing(false);
                stateView.dismissLoadingView();
            }
        });
    }

    private void requestIndexLists() {
        String url = HttpUtils.createGetUrl(getActivity(), ApiUrl.API_HOME_HOTGAME());
        DaoAPI api = new URLConnectionDaoAPI();
        DaoRequest request = new DaoRequest();
        api.setCachePath(DirManager.getInstance().getPath("/cache/servers"));
        request.setCache(true);
        request.setCacheAndRefresh(true);
        request.setUrl(url);
        api.get(request, new DaoListenerAdapter<ResponseResult<IndexDatas>>() {

            @Override
            public void onLoaded(ResponseResult<IndexDatas> result) {
                // Here onrefresh runs first, so the assignment below decides the final flag: a
                // result with rows leaves isLoadingDatasBack false, and a later ad error then
                // keeps the list instead of showing the error view.
                onrefresh();
                isLoadingDatasBack = null == result;
                if (null != result) {
                    indexAdapter.setDatas(result.getRows());
                    indexAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onEmpty() {
                super.onEmpty();
                onrefresh();
            }

            @Override
            public void onError(int errorCode) {
                super.onError(errorCode);
                onrefresh();
                // Mirror of the ad check: if the ad request already failed or came back empty,
                // isLoadingAdBack is true and this failure shows the error view; if ads loaded, it
                // is false and nothing changes.
                if (isLoadingAdBack) {
                    stateView.showErrorView();
                    if (!MobileUtils.isNetworkEnable(getActivity())) {
                        stateView.getErrorBtn().setText(getString(R.string.btn_failed_network));
                        stateView.getErrorBtn().setTag("NetworkError");
                    }
                    stateView.getErrorDescView().setText(getString(R.string.loading_failed));
                }
            }

            public void onrefresh() {
                isLoadingDatasBack = true;
                isLockLoading = false;
                mSwipeRefreshWidget.setRefreshing(false);
                stateView.dismissLoadingView();
            }
        });
    }

    @Override
    public void onRefresh() {
        // Ignores the refresh while a round is locked; otherwise clears both back flags so the
        // error decision counts only callbacks from this round.
        if (!isLockLoading) {
            isLockLoading = true;
            isLoadingAdBack = false;
            isLoadingDatasBack = false;
            requestAdLists();
            requestIndexLists();
        }
    }

    @Override
    public void refresh(boolean refresh) {

    }

    @Override
    public void scroll() {
        // The controller's header translation becomes the list's vertical scroll, keeping this
        // page in step with the shared header, but only while the list is visible.
        if (null != mRecyclerView && mRecyclerView.getVisibility() == View.VISIBLE) {
            float transY = mController.getHeaderTransY();
            mRecyclerView.scrollVerticallyTo(transY);
        }
    }

    @Override
    public Scrollable getScrollView() {
        return mRecyclerView;
    }

    private void notifyAdapter(GameItem gameItem) {
        // Updates are dropped while scrolling. Each index from getTypePositionFromItem is shifted
        // by two before notifying, so an index of 3 refreshes adapter position 5; -1 entries and a
        // null array are skipped.
        if (indexAdapter != null && !isScroll) {
            int[] indexs = indexAdapter.getTypePositionFromItem(gameItem);
            if (indexs != null) {
                for (int index : indexs) {
                    if (index != -1) {
                        indexAdapter.notifyItemChanged(index + 2);
                    }
                }
            }
        }
    }

    /**
     * Each handler maps the event's item back to the adapter rows that show it and refreshes only
     * those rows.
     */
    private DownloadWraperListener downloadListener = new DownloadListenerAdapter() {

        @Override
        public void onProgress(final ManagerBean bean, long total, long current, String speed,
                               String percent) {
            super.onProgress(bean, total, current, speed, percent);
            // Progress with a zero or negative total is ignored. Unlike notifyAdapter, this path
            // passes both the row index and the item's position within it to
            // refreshProgressStatus, with true as the last argument where the install handler
            // passes false.
            if (total > 0) {
                Log.i("onProgress", "progressl:" + total);
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (indexAdapter != null) {
                            GameItem gameItem = (GameItem) bean.getItem();
                            if (!isScroll) {
                                int[] indexs = indexAdapter.getTypePositionFromItem(gameItem);
                                for (int index : indexs) {
                                    if (index != -1) {
                                        int position = indexAdapter.getItemPosition(index, gameItem);
                                        indexAdapter.refreshProgressStatus(gameItem, index, position, true);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onDataChanged() {

        }

        @Override
        public void onChangeStatus(int status, final ManagerBean bean) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    GameItem gameItem = (GameItem) bean.getItem();
                    notifyAdapter(gameItem);
                }
            });
        }


        @Override
        public void onError(long itemId, final int errorType, int DownLoadStatus,
                            final ManagerBean bean) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The toast appears only when the mapped error string is non-empty; the item's
                    // rows are refreshed in either case.
                    String text = getActivity().getString(DownloadTools.getErrorStringId(errorType));
                    if (!TextUtils.isEmpty(text)) {
                        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
                    }
                    GameItem gameItem = (GameItem) bean.getItem();
                    notifyAdapter(gameItem);
                }
            });

        }
    };

    private InstallListener<ManagerBean> installListener = new InstallListener<ManagerBean>() {
        @Override
        public void onProgress(final Long progressl, Long arg1, Long arg2,
                               Long arg3, final ManagerBean bean) {
            // Zero progress is ignored; the rest mirrors the download progress handler with false
            // as the last argument.
            if (progressl > 0) {
                final GameItem gameItem = (GameItem) bean.getItem();
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (indexAdapter != null) {
                            if (!isScroll) {
                                int[] indexs = indexAdapter.getTypePositionFromItem(gameItem);
                                for (int index : indexs) {
                                    if (index != -1) {
                                        int position = indexAdapter.getItemPosition(index, gameItem);
                                        indexAdapter.refreshProgressStatus(gameItem, index, position, false);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }

        @Override
        public boolean continueProcess() {
            return false;
        }

        @Override
        public void onPrepare(Boolean arg0, final ManagerBean bean) {
            GameItem gameItem = (GameItem) bean.getItem();
            // Runs on the calling thread before the UI hop and marks the item's download history
            // entry as verified, relying on regist having assigned mDownloadManager.
            mDownloadManager.getHistoryBean(gameItem).setVerify(true);
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    notifyAdapter((GameItem) bean.getItem());
                }
            });
        }

        @Override
        public void onLoadAttributes(ManagerBean arg0, Mainifest arg1,
                                     String arg2) {

        }

        @Override
        public void onLaunchSystemInstall(ManagerBean item) {
        }

        @Override
        public void onError(final Integer errorCode, Throwable arg1,
                            final ManagerBean bean) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Both branches build the same toast from bean.getErrorCode(); errorCode only
                    // picks the branch, and the row refresh below runs in every case.
                    if (errorCode.intValue() != -8001 && errorCode.intValue() != -8002) {
                        String message = InstallTools.getDetailErrorString(
                                getActivity(), bean.getErrorCode());
                        if (!TextUtils.isEmpty(message)) {
                            Toast.makeText(getActivity(), message,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        final String message = InstallTools.getDetailErrorString(
                                getActivity(), bean.getErrorCode());
                        if (!TextUtils.isEmpty(message)) {
                            Toast.makeText(getActivity(), message,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    notifyAdapter((GameItem) bean.getItem());
                }
            });

        }

        @Override
        public void onSuccess(final ManagerBean bean, Boolean arg1) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    notifyAdapter((GameItem) bean.getItem());
                }
            });
        }

        @Override
        public void verifyComplete(final ManagerBean bean) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                }
            });
        }

        @Override
        public void onCancel(final ManagerBean bean) {
            final GameItem baseItem = (GameItem) bean.getItem();
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    notifyAdapter(baseItem);
                }
            });
        }

        @Override
        public void onInstallApk(ManagerBean bean) {
        }

        @Override
        public void notifyData() {
        }

        @Override
        public void onConfirmDataPath(String arg0, ManagerBean arg1,
                                      String arg2) {
        }
    };

    private ApplicationStore.PackageListener packageListener = new ApplicationStore.PackageListener() {

        @Override
        public void packageRemoved(String packagename) {
            // Any package added or removed rebinds every row rather than locating the affected
            // game, and does so even while isScroll is set.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (indexAdapter != null) {
                        indexAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public void packageAdded(String packagename) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (indexAdapter != null) {
                        indexAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Image loading pauses while the list moves and resumes at rest; isScroll follows the
            // same states, so the listeners skip row updates during a drag or fling.
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    ImageLoaderUtil.resume();
                    isScroll = false;
                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    ImageLoaderUtil.pause();
                    isScroll = true;
                    break;
                case RecyclerView.SCROLL_STATE_SETTLING:
                    ImageLoaderUtil.pause();
                    isScroll = true;
                    break;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };
}
