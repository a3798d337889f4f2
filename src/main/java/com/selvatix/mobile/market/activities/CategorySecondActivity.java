/*
 * Shows one category's games as a vertically scrolling, paged list, with pull-to-refresh, loading
 * more when scrolled to the end, and an order popup that switches between two sort values. The
 * category id and title come from the launching Intent, and PagingProcess sends requests built by
 * createParams, reporting results to listenerAdapter, which fills the adapter and shows the empty
 * or error state. Download, install and package listeners are registered in onCreate and removed
 * in onDestroy, and each callback redraws the affected row or the whole list on the UI thread.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvatix.core.analytics.v1.domain.AnalyticsPolicy;
import com.selvatix.core.analytics.v1.statistics.AnalyticsType;
import com.selvatix.core.analytics.v1.statistics.EventId;
import com.selvatix.core.analytics.v1.statistics.StatisticsUtils;
import com.selvatix.core.analytics.v1.statistics.bean.CategoryLogBean;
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
import com.selvatix.mobile.market.beans.Category;
import com.selvatix.mobile.market.fragments.PagingProcess;
import com.selvatix.mobile.market.http.ApiUrl;
import com.selvatix.mobile.market.http.DaoListenerAdapter;
import com.selvatix.mobile.market.http.ResponseResult;
import com.selvatix.mobile.market.utils.DownloadTools;
import com.selvatix.mobile.market.utils.ViewUtils;
import com.selvatix.mobile.market.utils.uninstall.ApplicationStore;
import com.selvatix.mobile.market.widget.StateView;

import java.util.ArrayList;
import java.util.HashMap;

public class CategorySecondActivity extends BaseActivity implements View.OnClickListener {

    private PopupWindow popupWindow;

    private DownloadManager mDownloadManager;
    private InstallManagerImpl mInstallManager;

    /**
     * Category id from the launching Intent, sent as the "tid" request parameter on every page
     * request.
     */
    private int tid;
    /**
     * Which popup entry is selected: 0 means the update-order entry (order "0"), 1 means the
     * download-order entry (order "1"). It always changes together with order.
     */
    private int defPopSelection = 0;

    /**
     * Sort value sent as the "order" parameter; only "0" or "1" is ever assigned.
     */
    private String order = "0";
    private LinearLayoutManager manager;
    private String title;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout mSwipeRefreshWidget;
    private StateView stateView;
    private CommonSecondAdapter commonSecondAdapter;
    /**
     * The list instance handed to PagingProcess at construction and given to the adapter again
     * after each loaded result.
     */
    private ArrayList<GameItem> datas;
    private PagingProcess<GameItem> pagingProcess;

    /**
     * Order matters: stateView is created in initView before iniDatas passes it to PagingProcess,
     * and the title must be read from the Intent before initTopView uses it. The click, refresh
     * and scroll listeners use pagingProcess, which only exists once iniDatas has run.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInit(INIT, NOT_INIT, INIT, NOT_INIT);
        setContentView(R.layout.activity_category_second_layout);
        regist();
        getIntentData();
        initTopView();
        initView();
        iniDatas();
    }

    /**
     * Hooks this screen to download, install and package add/remove events so rows can be redrawn
     * when an item's state changes; onDestroy removes the same three listeners.
     */
    private void regist() {
        mDownloadManager = DownloadManagerImpl.getInstance(this);
        mDownloadManager.registerWrapListener(downloadListener);

        mInstallManager = InstallManagerImpl.getInstance(this);
        mInstallManager.registerListener(installListener);

        ApplicationStore.getInstance().registerListener(packageListener);
    }

    /**
     * Expects the Intent extras to hold a Serializable Category under "category"; if the extras or
     * that entry are absent, this throws and the activity cannot start.
     */
    private void getIntentData() {
        Category category = (Category) getIntent().getExtras().getSerializable("category");
        tid = category.getTid();
        title = category.getTitle();
    }

    private void initTopView() {
        setReturnText(title);
        setOrderBtnClickListener(this);
    }

    private void initView() {
        RelativeLayout satateLayout = (RelativeLayout) findViewById(R.id.kyx_state);
        stateView = new StateView(satateLayout, this);
        // The error button does two jobs. onError tags it "NetworkError" when the network is off,
        // so the first click opens system settings and clears the tag, and a later click retries
        // the first page.
        stateView.getErrorBtn()
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() != null) {
                            v.setTag(null);
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            startActivity(intent);
                        } else {
                            pagingProcess.refreshPageRequest(createParams());
                        }
                    }
                });
        mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
        mSwipeRefreshWidget.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pagingProcess.refreshPageRequest(createParams());
            }
        });
        // Pulls the refresh spinner 24dp down, converted to pixels for the current screen density.
        mSwipeRefreshWidget.setProgressViewOffset(false, 0, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        mSwipeRefreshWidget.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.kyx_ffffff));
        mSwipeRefreshWidget.setColorSchemeColors(getResources().getColor(R.color.kyx_ff833f));
        recyclerView = (RecyclerView) findViewById(R.id.secondCategoryRv);
        recyclerView.setVisibility(View.VISIBLE);
        manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        commonSecondAdapter = new CommonSecondAdapter(CategorySecondActivity.this);
        recyclerView.setAdapter(commonSecondAdapter);
        recyclerView.setVisibility(View.VISIBLE);
        // Visibility is set twice, before and after the adapter is attached; both calls set
        // VISIBLE.
        recyclerView.setOnScrollListener(onScrollListener);
    }

    /**
     * Infinite scroll: onScrolled records the last visible position, and when scrolling stops with
     * that position on the final adapter row the next page is requested. Example: with 21 adapter
     * rows, stopping with row 20 visible gives 20 + 1 == 21 and fires nextPageRequest.
     */
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        private int lastVisibleItem;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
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
     * Builds a fresh map on every request, so page requests always carry the current tid and
     * order. tid is sent as a string, e.g. 37 becomes "37".
     */
    private HashMap<String, Object> createParams() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("tid", tid + "");
        params.put("order", order);
        return params;
    }

    /**
     * Creates the PagingProcess only once, bound to datas, the category list URL, listenerAdapter
     * and stateView, then asks for the first page.
     */
    private void iniDatas() {
        datas = new ArrayList<GameItem>();
        if (pagingProcess == null) {
            pagingProcess = new PagingProcess<GameItem>(CategorySecondActivity.this,
                    datas, ApiUrl.API_CATEGORY_LIST(), listenerAdapter, stateView);
        }
        pagingProcess.refreshPageRequest(createParams());
    }

    /**
     * Receives PagingProcess results. Every outcome path calls refreshWidgetState, so the loading
     * view and pull spinner are cleared and the paging request is marked complete whether loading
     * succeeded, came back empty or failed.
     */
    private DaoListenerAdapter<ResponseResult<GameItem>> listenerAdapter = new DaoListenerAdapter<ResponseResult<GameItem>>() {
        @Override
        public void onLoaded(ResponseResult<GameItem> result) {
            // resultHandler receives the total, the page number and the rows; the adapter is then
            // pointed at datas and fully redrawn.
            CategorySecondActivity.this.pagingProcess.resultHandler(result.getTotal(), result.getPagenum(), (ArrayList) result.getRows());
            commonSecondAdapter.setDatas(datas);
            commonSecondAdapter.notifyDataSetChanged();
            refreshWidgetState();
        }

        @Override
        public void onEmpty() {
            super.onEmpty();
            refreshWidgetState();
            // The full-screen empty view is shown only when isNextPage() is false; otherwise the
            // rows already on screen stay.
            if (!pagingProcess.isNextPage()) {
                stateView.getEmptyDescView()
                        .setText(getString(R.string.empty));
                stateView.getEmptyBtn()
                        .setVisibility(View.GONE);
                stateView.showEmptyView();
            }
        }

        @Override
        public void onError(int errorCode) {
            super.onError(errorCode);
            refreshWidgetState();
            // Same rule as onEmpty: the full-screen error view appears only when isNextPage() is
            // false. If the device has no network, the button text changes and the tag is set so
            // the next click opens settings instead of retrying.
            if (!pagingProcess.isNextPage()) {
                stateView.showErrorView();
                if (!MobileUtils.isNetworkEnable(CategorySecondActivity.this)) {
                    stateView.getErrorBtn()
                            .setText(getString(R.string.btn_failed_network));
                    stateView.getErrorBtn()
                            .setTag("NetworkError");
                }
                stateView.getErrorDescView()
                        .setText(getString(R.string.loading_failed));
            }
        }

        @Override
        public void onPrepare() {
            super.onPrepare();
        }

        // Shared cleanup for every request outcome. The null check on pagingProcess guards a
        // callback arriving before iniDatas has assigned it.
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
     * Unregisters before super.onDestroy so download, install and package callbacks stop reaching
     * this activity and its adapter after it is gone.
     */
    @Override
    public void onDestroy() {
        mDownloadManager.unregisterWrapListener(downloadListener);
        mInstallManager.unregisterListener(installListener);
        ApplicationStore.getInstance().unregisterListener(packageListener);
        super.onDestroy();
    }

    /**
     * Download callbacks post their work with runOnUiThread before touching the adapter, and each
     * redraws only the row of the item the event belongs to.
     */
    private DownloadWraperListener downloadListener = new DownloadListenerAdapter() {

        @Override
        public void onProgress(final ManagerBean bean, final long progress,
                               long len, String speed, String percent) {
            super.onProgress(bean, progress, len, speed, percent);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GameItem currentItem = (GameItem) bean.getItem();
                    notifyAdapter(currentItem);
                }
            });
        }

        @Override
        public void onError(long downloadVersion, final int errorCode, int status, final ManagerBean bean) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The error code is mapped to a string resource; a toast appears only when
                    // that string is not empty, but the row is redrawn in either case.
                    String errorStr = getString(DownloadTools.getErrorStringId(errorCode));
                    if (!TextUtils.isEmpty(errorStr)) {
                        Toast.makeText(CategorySecondActivity.this, errorStr, Toast.LENGTH_SHORT).show();
                    }
                    GameItem currentItem = (GameItem) bean.getItem();
                    notifyAdapter(currentItem);
                }
            });
        }

        @Override
        public void onChangeStatus(int status, final ManagerBean bean) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GameItem currentItem = (GameItem) bean.getItem();
                    notifyAdapter(currentItem);
                }
            });
        }

        @Override
        public void onDataChanged() {
        }

    };

    /**
     * Install callbacks, also posted to the UI thread; most redraw the single affected row, and
     * several callbacks have empty bodies.
     */
    private InstallListener<ManagerBean> installListener = new InstallListener<ManagerBean>() {

        @Override
        public void onSuccess(ManagerBean data, Boolean silent) {
            final ManagerBean bean = data;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyAdapter((GameItem) bean.getItem());
                }
            });
        }

        @Override
        public void onLaunchSystemInstall(ManagerBean data) {
        }

        @Override
        public void onLoadAttributes(ManagerBean data,
                                     Mainifest manifest, String apkPath) {
        }

        @Override
        public void onPrepare(Boolean silent, ManagerBean data) {
            GameItem gameItem = (GameItem) data.getItem();
            // Marks the item's download history entry as verified before the row is redrawn, so
            // the adapter sees the new state when it rebinds.
            mDownloadManager.getHistoryBean(gameItem).setVerify(true);
            final ManagerBean bean = data;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyAdapter((GameItem) bean.getItem());
                }
            });

        }

        @Override
        public void onProgress(Long progress, Long totalSize,
                               Long currentItemSize, Long currentItemLoadedLength,
                               ManagerBean data) {
            final GameItem currentItem = (GameItem) data.getItem();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyAdapter(currentItem);
                }
            });
        }

        @Override
        public boolean continueProcess() {
            // Always returns false.
            return false;
        }

        @Override
        public void onCancel(ManagerBean data) {
            final ManagerBean bean = data;
            final GameItem gameItem = (GameItem) bean.getItem();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyAdapter(gameItem);
                }
            });
        }

        @Override
        public void onError(final Integer errorCode, Throwable ex,
                            final ManagerBean data) {
            final ManagerBean bean = data;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Error codes -8001 and -8002 take the else branch; both branches show a toast
                    // built from the bean's own error code, not from the errorCode argument, then
                    // redraw the row.
                    if (errorCode.intValue() != -8001
                            && errorCode.intValue() != -8002) {
                        String errorStr = InstallTools
                                .getDetailErrorString(CategorySecondActivity.this,
                                        bean.getErrorCode());
                        Toast.makeText(CategorySecondActivity.this, errorStr,
                                Toast.LENGTH_SHORT).show();

                    } else {
                        String errorStr = InstallTools.getDetailErrorString(
                                CategorySecondActivity.this, data.getErrorCode());
                        Toast.makeText(CategorySecondActivity.this, errorStr,
                                Toast.LENGTH_SHORT).show();
                    }
                    notifyAdapter((GameItem) bean.getItem());
                }
            });

        }

        @Override
        public void onInstallApk(ManagerBean data) {
        }

        @Override
        public void onConfirmDataPath(String packagename, ManagerBean data,
                                      String group) {
        }

        @Override
        public void notifyData() {
        }

        @Override
        public void verifyComplete(ManagerBean data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    };

    /**
     * Any app being installed or removed redraws the whole list, because the changed package is
     * not looked up among the rows.
     */
    private ApplicationStore.PackageListener packageListener = new ApplicationStore.PackageListener() {
        @Override
        public void packageRemoved(String packagename) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    commonSecondAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void packageAdded(String packagename) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    commonSecondAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Only the order button, whose listener is set in initTopView, is handled.
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        switch (i) {
            case R.id.orderButton:
                initPopView();
                break;

        }
    }

    /**
     * Inflates a new popup each time the order button is clicked, anchored under orderButton (from
     * the base class) with offsets of -155 and -27 scaled by ViewUtils.SCALE. The current choice
     * is shown in the highlight color, and clicking it does nothing.
     */
    private void initPopView() {
        View contentView = LayoutInflater.from(CategorySecondActivity.this).inflate(
                R.layout.pop_order_category, null);
        ViewUtils.relayoutViewHierarchy(contentView);
        popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.category_order_bg));
        popupWindow.showAsDropDown(orderButton, (int) (-155 * ViewUtils.SCALE), (int) (-27 * ViewUtils.SCALE));
        TextView downloadOrder = (TextView) contentView
                .findViewById(R.id.downloadOrder);
        TextView updateOrder = (TextView) contentView
                .findViewById(R.id.updateOrder);
        // defPopSelection 0 highlights the update entry, matching order "0"; 1 highlights the
        // download entry.
        if (defPopSelection == 0) {
            updateOrder.setTextColor(getResources().getColor(R.color.kyx_ff833f));
        } else {
            downloadOrder.setTextColor(getResources().getColor(R.color.kyx_ff833f));
        }

        updateOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Runs only when switching from download order to update order. It sets both
                // selection fields, tells the adapter the new order, reloads from the first page
                // and closes the popup.
                if (defPopSelection == 1) {
                    defPopSelection = 0;
                    order = 0 + "";
                    commonSecondAdapter.setOrder("" + order);
                    pagingProcess.refreshPageRequest(createParams());
                    popupWindow.dismiss();

                    // order is already "0" here, so the update-order click event is logged; any
                    // failure while logging is swallowed, so analytics cannot undo the sort
                    // change.
                    try {
                        CategoryLogBean logBean = new CategoryLogBean(AnalyticsType.ROOT_CATEGORY_MODULE);
                        if ("1".equals(order)) {
                            logBean.setEventid(EventId.EVENT_CATEGORY_DOWNLOAD_ORDER_CLICK);
                        } else {
                            logBean.setEventid(EventId.EVENT_CATEGORY_UPDATE_ORDER_CLICK);
                        }
                        StatisticsUtils.sendLog(
                                getApplicationContext(), logBean, AnalyticsPolicy.REALTIME);
                    } catch (Throwable e) {
                    }
                }
            }
        });
        downloadOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Mirror of the update entry: switches 0 to 1, sets order "1", reloads from the
                // first page and closes the popup.
                if (defPopSelection == 0) {
                    defPopSelection = 1;
                    order = 1 + "";
                    commonSecondAdapter.setOrder("" + order);
                    pagingProcess.refreshPageRequest(createParams());
                    popupWindow.dismiss();

                    // order is already "1" here, so the download-order click event is logged;
                    // failures are ignored as in the other entry.
                    try {
                        CategoryLogBean logBean = new CategoryLogBean(AnalyticsType.ROOT_CATEGORY_MODULE);
                        if ("1".equals(order)) {
                            logBean.setEventid(EventId.EVENT_CATEGORY_DOWNLOAD_ORDER_CLICK);
                        } else {
                            logBean.setEventid(EventId.EVENT_CATEGORY_UPDATE_ORDER_CLICK);
                        }
                        StatisticsUtils.sendLog(
                                getApplicationContext(), logBean, AnalyticsPolicy.REALTIME);
                    } catch (Throwable e) {
                    }
                }
            }
        });

    }

    /**
     * Linear search of datas for the item from a callback, matching on the same instance, on a
     * case-insensitive package name or on an equal app id. If nothing matches, the loop runs out
     * and the result is datas.size().
     */
    private int getIndex(GameItem items) {
        int i = 0;
        for (GameItem item : datas) {
            if (item == items
                    || item.getPackagename().equalsIgnoreCase(
                    items.getPackagename())
                    || item.getAppid().longValue() == items.getAppid()
                    .longValue()) {
                break;
            }
            i++;
        }
        return i;
    }


    /**
     * Redraws one row. The adapter row is the datas index plus one, e.g. the item at datas index 4
     * is redrawn at adapter position 5. The null check covers callbacks that arrive before
     * initView creates the adapter.
     */
    private void notifyAdapter(GameItem currentItem) {
        int position = getIndex(currentItem);
        if (commonSecondAdapter != null) {
            commonSecondAdapter.notifyItemChanged(position + 1);
        }
    }
}
