/*
 * Shows one page-by-page list of game items for a category, loaded from the category-list API with
 * the tid, sid and order values, and keeps each row in step with download, install and package
 * events. onCreateView builds the view once and initView wires the state view, pull-to-refresh,
 * the scroll listener, the manager listeners, the adapter and the first request, in that order.
 * PagingProcess shares the datas list with the adapter: listenerAdapter receives each response,
 * hands it to PagingProcess and redraws the list. Download and install callbacks find the changed
 * item's row and rebind only that row on the UI thread, while package changes redraw the whole
 * list; onDestroy removes the listeners that initView registered.
 */
package com.selvatix.mobile.market.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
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
import com.selvatix.mobile.market.adapters.CommonSecondAdapter;
import com.selvatix.mobile.market.http.ApiUrl;
import com.selvatix.mobile.market.http.DaoListenerAdapter;
import com.selvatix.mobile.market.http.ResponseResult;
import com.selvatix.mobile.market.utils.DownloadTools;
import com.selvatix.mobile.market.utils.ViewUtils;
import com.selvatix.mobile.market.utils.uninstall.ApplicationStore;
import com.selvatix.mobile.market.widget.StateView;

import java.util.ArrayList;
import java.util.HashMap;

public class CategotySecondFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private View rootView;

    private StateView stateView;

    /**
     * The same list object is given to PagingProcess and, after each load, to the adapter, so
     * whatever PagingProcess puts in it is what the list shows and what getIndex searches.
     */
    private ArrayList<GameItem> datas;
    private CommonSecondAdapter commonSecondAdapter;
    private LinearLayoutManager manager;
    /**
     * Created once per fragment instance; later refreshes reuse it, so it keeps its paging
     * position between calls.
     */
    private PagingProcess<GameItem> pagingProcess;


    private int tid;
    private int sid;
    /**
     * Sent unchanged as the "order" request parameter; setOrder replaces it for later requests.
     */
    private String order = "0";
    private String title;

    private SwipeRefreshLayout mSwipeRefreshWidget;

    private RecyclerView mRecyclerView;

    private InstallManagerImpl mInstallManager;
    private DownloadManager mDownloadManager;

    public CategotySecondFragment() {

    }

    /**
     * tid and sid are also kept in the fragment arguments, so an instance the system rebuilds
     * through the no-arg constructor reads them back in onCreateView. The title is only held here.
     */
    public CategotySecondFragment(int tid, int sid, String title) {
        this.tid = tid;
        this.sid = sid;
        this.title = title;
        Bundle args = new Bundle();
        args.putInt("tid", tid);
        args.putInt("sid", sid);
        setArguments(args);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cached rootView outlives this call, so it is taken out of its old container here; a
        // view that still has a parent cannot be added to the next container when onCreateView
        // returns it again.
        if (rootView != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated, scaled and set up once; later calls hand back the same view with its list,
        // listeners and paging state.
        if (rootView == null) {
            // Read from the arguments rather than trusting the fields, because an instance rebuilt
            // through the no-arg constructor has only the arguments.
            tid = getArguments().getInt("tid");
            sid = getArguments().getInt("sid");
            rootView = inflater.inflate(R.layout.fragment_category_second, null);
            ViewUtils.relayoutViewHierarchy(rootView);

            initView();
        }

        return rootView;
    }

    private void initView() {
        RelativeLayout satateLayout = (RelativeLayout) rootView.findViewById(R.id.kyx_state);
        stateView = new StateView(satateLayout, getActivity());
        stateView.getErrorBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tag is set only in onError when the network is down. Then the button opens
                // system settings once; otherwise it retries the first page.
                if (v.getTag() != null) {
                    v.setTag(null);
                    Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
                    startActivity(settingsIntent);
                } else {
                    pagingProcess.refreshPageRequest(createParams());
                }

            }
        });

        mSwipeRefreshWidget = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_widget);

        mSwipeRefreshWidget.setOnRefreshListener(this);
        // Starts the refresh spinner 24 dp from the top, converted to pixels for the current
        // screen; at a density of 2.0 that is 48 px.
        mSwipeRefreshWidget.setProgressViewOffset(false, 0, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getActivity().getResources().getDisplayMetrics()));
        mSwipeRefreshWidget.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.kyx_ffffff));
        mSwipeRefreshWidget.setColorSchemeColors(getResources().getColor(R.color.kyx_ff833f));

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.categorySecondRv);
        manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setOnScrollListener(onScrollListener);
        mRecyclerView.setLayoutManager(manager);
        // Progress callbacks rebind single rows often; with no item animator each rebind redraws
        // in place.
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setHasFixedSize(true);
        // Listeners are registered before the first request, so download or install events that
        // arrive while the first page loads are not missed.
        regist();
        initAdapter();
        iniDatas();

    }

    private void regist() {
        mDownloadManager = DownloadManagerImpl.getInstance(getActivity());
        mDownloadManager.registerWrapListener(downloadListener);
        mInstallManager = InstallManagerImpl.getInstance(getActivity());
        mInstallManager.registerListener(installListener);

        ApplicationStore.getInstance().registerListener(packageListener);

    }

    @Override
    public void onDestroy() {
        // Removes the three listeners added in regist; without this the manager singletons would
        // keep calling into a dead fragment.
        mDownloadManager.unregisterWrapListener(downloadListener);
        mInstallManager.unregisterListener(installListener);
        ApplicationStore.getInstance().unregisterListener(packageListener);
        super.onDestroy();
    }

    /**
     * Every value is sent as a string and the locale is always "cn"; for tid 5, sid 12 and the
     * default order the map is tid="5", sid="12", locale="cn", order="0".
     */
    private HashMap<String, Object> createParams() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("tid", "" + tid);
        params.put("sid", "" + sid);
        params.put("locale", "cn");
        params.put("order", order);
        return params;
    }

    private void initAdapter() {
        commonSecondAdapter = new CommonSecondAdapter(getActivity());
        mRecyclerView.setAdapter(commonSecondAdapter);
    }

    /**
     * Runs once per view because initView is only reached when rootView is null; the null check
     * keeps a second PagingProcess from being created over the same list.
     */
    private void iniDatas() {
        datas = new ArrayList<GameItem>();
        if (pagingProcess == null) {
            pagingProcess = new PagingProcess<GameItem>(getActivity(), datas, ApiUrl.API_CATEGORY_LIST(), listenerAdapter, stateView);
        }
        pagingProcess.refreshPageRequest(createParams());

    }

    private DaoListenerAdapter<ResponseResult<GameItem>> listenerAdapter = new DaoListenerAdapter<ResponseResult<GameItem>>() {
        @Override
        public void onLoaded(ResponseResult<GameItem> result) {
            // PagingProcess takes the total, page number and rows of the response first, and only
            // then is the shared list handed to the adapter and fully redrawn.
            pagingProcess.resultHandler(result.getTotal(), result.getPagenum(), (ArrayList<GameItem>) result.getRows());
            commonSecondAdapter.setDatas(datas);
            commonSecondAdapter.notifyDataSetChanged();
            refreshWidgetState();
        }

        @Override
        public void onEmpty() {
            super.onEmpty();

            refreshWidgetState();

            // The empty screen is shown only when isNextPage() reports false; otherwise the rows
            // already on screen stay and nothing is shown.
            if (!pagingProcess.isNextPage()) {
                stateView.getEmptyDescView().setText(getActivity().getString(R.string.empty));
                stateView.getEmptyBtn().setVisibility(View.GONE);
                stateView.showEmptyView();
            }

        }

        @Override
        public void onError(int errorCode) {
            super.onError(errorCode);

            refreshWidgetState();

            // As with onEmpty, the error screen replaces the list only when isNextPage() is false.
            if (!pagingProcess.isNextPage()) {
                stateView.showErrorView();

                // With no network the button text changes and the tag is set, which turns the next
                // tap into opening system settings instead of retrying.
                if (!MobileUtils.isNetworkEnable(getActivity())) {
                    stateView.getErrorBtn().setText(getActivity().getString(R.string.btn_failed_network));
                    stateView.getErrorBtn().setTag("NetworkError");
                }
                stateView.getErrorDescView().setText(getActivity().getString(R.string.loading_failed));

            }

        }

        @Override
        public void onPrepare() {
            super.onPrepare();
        }

        // Called on every outcome (loaded, empty, error) so the loading view, the PagingProcess
        // request flag and the pull-to-refresh spinner are always cleared, whatever the result.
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


    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        private int lastVisibleItem;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Asks for the next page only once scrolling stops with the last adapter row in view;
            // with 21 adapter rows the request fires when lastVisibleItem is 20.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == commonSecondAdapter.getItemCount()) {
                pagingProcess.nextPageRequest(createParams());
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Recorded on every scroll step so onScrollStateChanged can check the final visible
            // position when the list comes to rest.
            lastVisibleItem = manager.findLastVisibleItemPosition();

        }
    };

    @Override
    public void onRefresh() {

        if (pagingProcess != null) {
            pagingProcess.refreshPageRequest(createParams());
        }
    }

    /**
     * Only stores the order and passes it to the adapter; nothing is reloaded here, so the new
     * order reaches the server on the next refresh or page request.
     */
    public void setOrder(String order) {
        this.order = order;
        if (commonSecondAdapter != null)
            commonSecondAdapter.setOrder(order);
    }

    private DownloadWraperListener downloadListener = new DownloadListenerAdapter() {

        @Override
        public void onDataChanged() {

        }

        @Override
        public void onProgress(final ManagerBean bean, long progress, long len, String speed, String percent) {
            super.onProgress(bean, progress, len, speed, percent);

            // Download callbacks are marshalled onto the UI thread before the adapter is touched.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyAdapter((GameItem) bean.getItem());


                }
            });
        }

        @Override
        public void onChangeStatus(final int status, final ManagerBean bean) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyAdapter((GameItem) bean.getItem());

                }
            });
        }


        @Override
        public void onError(final long downloadVersion, final int errorCode, final int status, final ManagerBean bean) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The error code is mapped to a string resource, and a toast appears only when
                    // that text is not empty; the row is rebound in either case.
                    String errorStr = getActivity().getString(DownloadTools.getErrorStringId(errorCode));
                    if (!TextUtils.isEmpty(errorStr)) {
                        Toast.makeText(getActivity(), errorStr, Toast.LENGTH_SHORT).show();
                    }

                    notifyAdapter((GameItem) bean.getItem());
                }
            });
        }
    };

    private InstallListener<ManagerBean> installListener = new InstallListener<ManagerBean>() {


        @Override
        public void onSuccess(final ManagerBean data, Boolean isUpdate) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyAdapter((GameItem) data.getItem());

                }
            });

        }

        @Override
        public void onError(final Integer errorCode, Throwable err, final ManagerBean bean) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String errorStr = "";
                    // Both branches build the message from the bean's own error code, not from the
                    // errorCode argument, and show it as a short toast.
                    if (errorCode == -8001 || errorCode == -8002) {
                        errorStr = InstallTools.getDetailErrorString(getActivity(), bean.getErrorCode());
                        Toast.makeText(getActivity(), errorStr, Toast.LENGTH_SHORT).show();

                    } else {
                        errorStr = InstallTools.getDetailErrorString(getActivity(), bean.getErrorCode());
                        Toast.makeText(getActivity(), errorStr, Toast.LENGTH_SHORT).show();

                    }


                    notifyAdapter((GameItem) bean.getItem());
                }
            });
        }

        @Override
        public void onProgress(Long progress, Long totalSize, Long currentItemSize, Long currentItemLoadedLength, final
        ManagerBean bean) {

            final GameItem currentItem = (GameItem) bean.getItem();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyAdapter(currentItem);
                }
            });


        }

        @Override
        public void onPrepare(Boolean isSlient, final ManagerBean data) {
            final GameItem gameItem = (GameItem) data.getItem();
            // The download history entry for this item is marked as verified before its row is
            // redrawn, so the rebound row reads the updated entry.
            mDownloadManager.getHistoryBean(gameItem).setVerify(true);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    notifyAdapter((GameItem) data.getItem());

                }
            });


        }

        @Override
        public void verifyComplete(ManagerBean data) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });

        }

        @Override
        public void onLaunchSystemInstall(ManagerBean data) {

        }

        @Override
        public void notifyData() {

        }

        @Override
        public void onConfirmDataPath(String toConfirmPath, ManagerBean data, String depentsid) {

        }

        @Override
        public boolean continueProcess() {
            return false;
        }

        @Override
        public void onLoadAttributes(ManagerBean data, Mainifest mainfest, String iconPath) {

        }

        @Override
        public void onCancel(final ManagerBean bean) {
            final GameItem gameItem = (GameItem) bean.getItem();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    notifyAdapter(gameItem);
                }
            });

        }

        @Override
        public void onInstallApk(ManagerBean data) {

        }

    };

    private ApplicationStore.PackageListener packageListener = new ApplicationStore.PackageListener() {
        @Override
        public void packageRemoved(String packagename) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only a package name arrives here and it is not matched against the list, so
                    // every row is redrawn.
                    commonSecondAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void packageAdded(String packagename) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    commonSecondAdapter.notifyDataSetChanged();
                }
            });

        }
    };

    /**
     * Matches by object identity, by package name ignoring case, or by app id, and returns the
     * first index that matches; with no match the loop runs out and the result is datas.size(),
     * e.g. 3 for a three-item list.
     */
    private int getIndex(GameItem currentItem) {
        int i = 0;
        for (GameItem item : datas) {

            if (item == currentItem || item.getPackagename().equalsIgnoreCase(currentItem.getPackagename()) ||
                    item.getAppid().longValue() == currentItem.getAppid().longValue()) {
                break;
            }

            i++;
        }
        return i;
    }

    private void notifyAdapter(GameItem currentItem) {

        int position = getIndex(currentItem);

        if (commonSecondAdapter != null)
            commonSecondAdapter.notifyItemChanged(position + 1);

    }
}
