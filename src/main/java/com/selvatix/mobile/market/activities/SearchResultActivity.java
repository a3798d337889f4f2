/*
 * Shows game search results for a keyword taken from the launching intent and keeps each row in
 * step with download and install progress. PagingProcess requests pages and fills the shared list,
 * which the adapter then draws. The first page is reloaded by the search button, swipe-to-refresh
 * or the error button, and scrolling to the last row asks for the next page. onCreate registers
 * download, install and package listeners that onDestroy removes. Download and install callbacks
 * post to the UI thread through runOnUiThread and redraw only the row that matches the item.
 */
package com.selvatix.mobile.market.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selvatix.core.analytics.v1.domain.AnalyticsPolicy;
import com.selvatix.core.analytics.v1.statistics.AnalyticsType;
import com.selvatix.core.analytics.v1.statistics.EventId;
import com.selvatix.core.analytics.v1.statistics.StatisticsUtils;
import com.selvatix.core.analytics.v1.statistics.bean.SearchLogBean;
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
import com.selvatix.mobile.market.utils.CacheDataUtils;
import com.selvatix.mobile.market.utils.DownloadTools;
import com.selvatix.mobile.market.utils.uninstall.ApplicationStore;
import com.selvatix.mobile.market.widget.StateView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 搜索结果展示
 */
public class SearchResultActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView recyclerView;
    /**
     * The same list instance is handed to PagingProcess in initData and to the adapter after each
     * load, and getIndex searches it to map a game to its row.
     */
    private ArrayList<GameItem> datas;
    private CommonSecondAdapter commonSecondAdapter;
    private StateView stateView;
    private ImageView clearBtn;
    private ImageView searchBtn;
    private EditText searchEdit;
    /**
     * Created in initData, while the click, refresh and scroll handlers set up in initView
     * dereference it, so those handlers depend on onCreate having reached initData.
     */
    private PagingProcess<GameItem> pagingProcess;
    /**
     * Current search term; createParams reads it when each request is built, so assigning it
     * before a refresh changes what is queried.
     */
    private String key;
    private LinearLayoutManager manager;
    private DownloadManager mDownloadManager;
    private InstallManagerImpl mInstallManager;
    //下拉控件
    private SwipeRefreshLayout mSwipeRefreshWidget;
    /**
     * Shows the clear button while the box has text and hides it when empty; it also fires for the
     * programmatic setText calls in initData and onClick.
     */
    private TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (!TextUtils.isEmpty(s)) {
                clearBtn.setVisibility(View.VISIBLE);
            } else {
                clearBtn.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        // initView must run before initData, because initData writes into searchEdit and passes
        // stateView to PagingProcess.
        initView();
        regist();
        getIntentData();
        initData();
    }

    /**
     * 注册监听service
     */
    private void regist() {
        // The managers are obtained through getInstance and hold these anonymous listeners, which
        // reference this activity, so each registration here needs its matching removal in
        // onDestroy.
        mDownloadManager = DownloadManagerImpl.getInstance(this);
        mDownloadManager.registerWrapListener(downloadListener);
        mInstallManager = InstallManagerImpl.getInstance(this);
        mInstallManager.registerListener(installListener);
        ApplicationStore.getInstance().registerListener(packageListener);
    }

    @Override
    public void onDestroy() {
        // Removes the three listeners added in regist, in the same order, before the superclass
        // tears the activity down.
        mDownloadManager.unregisterWrapListener(downloadListener);
        mInstallManager.unregisterListener(installListener);
        ApplicationStore.getInstance().unregisterListener(packageListener);
        super.onDestroy();
    }

    /**
     * 初始化View
     */
    private void initView() {
        RelativeLayout satateLayout = (RelativeLayout) findViewById(R.id.kyx_state);
        stateView = new StateView(satateLayout, this);
        // The error button has two roles: when onError found no network it tags the button, and
        // the first tap clears that tag and opens system settings; an untagged tap reloads the
        // first page.
        stateView.getErrorBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() != null) {
                    v.setTag(null);
                    Intent settingsIntent=new Intent(Settings.ACTION_SETTINGS);
                    startActivity(settingsIntent);
                } else {
                    pagingProcess.refreshPageRequest(createParams());
                }
            }
        });
        searchBtn = (ImageView) findViewById(R.id.searchBtn);
        searchBtn.setOnClickListener(this);
        searchEdit = (EditText) findViewById(R.id.searchEdit);
        clearBtn = (ImageView) findViewById(R.id.clearBtn);
        clearBtn.setOnClickListener(this);
        searchEdit.addTextChangedListener(watcher);
        mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
        mSwipeRefreshWidget
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        pagingProcess.refreshPageRequest(createParams());
                    }
                });

        // Places the refresh spinner 24dp below the top; applyDimension turns dp into pixels, so
        // at a density of 3.0 the offset is 72px.
        mSwipeRefreshWidget.setProgressViewOffset(false, 0, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources()
                        .getDisplayMetrics()));

        mSwipeRefreshWidget
                .setProgressBackgroundColorSchemeColor(getResources().getColor(
                        R.color.kyx_ffffff));
        mSwipeRefreshWidget.setColorSchemeColors(getResources().getColor(
                R.color.kyx_ff833f));

        recyclerView = (RecyclerView) findViewById(R.id.searchResultRv);
        recyclerView.setVisibility(View.GONE);
        manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        // With no item animator, the frequent notifyItemChanged calls from download and install
        // progress redraw rows without running change animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        commonSecondAdapter = new CommonSecondAdapter(SearchResultActivity.this);
        recyclerView.setAdapter(commonSecondAdapter);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setOnScrollListener(onScrollListener);
    }

    /**
     * 获取intent传递数据
     */
    private void getIntentData() {
        // Precondition: the launching intent must carry extras, since getExtras() is dereferenced
        // directly; a missing "key" entry leaves key null and skips the first search.
        key = getIntent().getExtras().getString("key");
    }

    /**
     * 初始化数据
     */
    private void initData() {
        searchEdit.setText(key);
        datas = new ArrayList<>();
        if (pagingProcess == null) {
            pagingProcess = new PagingProcess<>(this, datas, ApiUrl.API_GAMELISTSEARCH(), listenerAdapter, stateView);
        }
        // With an empty or null key nothing is logged or requested, and the list stays empty until
        // the user searches from the box.
        if (!TextUtils.isEmpty(key)) {
            //搜索日志
            try {
                SearchLogBean bean = new SearchLogBean(AnalyticsType.ROOT_SEARCH_MODULE);
                bean.setHotWords(key);
                bean.setEventid(EventId.EVENT_SEARCH_HOT_WORDS);
                StatisticsUtils.sendLog(getApplicationContext(), bean, AnalyticsPolicy.REALTIME);
            } catch (Throwable e) {
            }
            pagingProcess.refreshPageRequest(createParams());
        }
    }

    /**
     * Receives every paging response; each outcome calls refreshWidgetState, so the loading view
     * and the refresh spinner are cleared on success, empty and error alike.
     */
    private DaoListenerAdapter<ResponseResult<GameItem>> listenerAdapter = new DaoListenerAdapter<ResponseResult<GameItem>>() {

        @Override
        public void onLoaded(ResponseResult<GameItem> result) {
            recyclerView.setVisibility(View.VISIBLE);
            // PagingProcess is given the total, the page number and the new rows, and the adapter
            // is then pointed at the shared datas list and fully redrawn.
            pagingProcess.resultHandler(result.getTotal(), result.getPagenum(), (ArrayList<GameItem>) result.getRows());
            commonSecondAdapter.setDatas(datas);
            commonSecondAdapter.notifyDataSetChanged();
            refreshWidgetState();
        }

        @Override
        public void onEmpty() {
            super.onEmpty();
            refreshWidgetState();
            // The empty view replaces the list only when no further page is being fetched; an
            // empty later page keeps the rows already shown.
            if (!pagingProcess.isNextPage()) {
                recyclerView.setVisibility(View.GONE);
                stateView.showEmptyView();
                stateView.getEmptyDescView().setText(getString(R.string.search_empty));
                stateView.getEmptyBtn().setVisibility(View.GONE);
            }
        }

        @Override
        public void onError(int errorCode) {
            super.onError(errorCode);
            refreshWidgetState();
            if (!pagingProcess.isNextPage()) {
                recyclerView.setVisibility(View.GONE);
                stateView.showErrorView();
                // Without a network, the button is relabelled and tagged so that its click handler
                // opens system settings instead of retrying.
                if (!MobileUtils.isNetworkEnable(SearchResultActivity.this)) {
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

        // Ends a request cycle: it hides the loading view, tells PagingProcess the request is done
        // if it exists, and stops the swipe spinner if it is running.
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

        // Updated on every scroll from the layout manager, so onScrollStateChanged can test it
        // once scrolling stops.
        private int lastVisibleItem;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Loads the next page only when scrolling has stopped on the last adapter position;
            // with 20 items, a last visible position of 19 gives 19 + 1 == 20 and triggers the
            // request.
            if (newState == RecyclerView.SCROLL_STATE_IDLE
                    && lastVisibleItem + 1 == commonSecondAdapter.getItemCount()) {
                pagingProcess.nextPageRequest(createParams());
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            lastVisibleItem = manager.findLastVisibleItemPosition();
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clearBtn:
                // Clearing the text hides the button directly; the watcher also hides it when the
                // empty text arrives.
                clearBtn.setVisibility(View.GONE);
                searchEdit.setText("");
                break;
            case R.id.searchBtn:
                String editText = searchEdit.getText().toString();
                // Blank input only shows a toast; the current key and results stay unchanged.
                if (TextUtils.isEmpty(editText)) {
                    Toast.makeText(SearchResultActivity.this, getString(R.string.search_input_tip), Toast.LENGTH_SHORT).show();
                } else {
                    // The new term replaces key and is written to search history before logging
                    // and the reload, so createParams sends the new term.
                    key = editText;
                    CacheDataUtils.writeSearchHistory(key);
                    //搜索日志
                    try {
                        SearchLogBean bean = new SearchLogBean(AnalyticsType.ROOT_SEARCH_MODULE);
                        bean.setHotWords(key);
                        bean.setEventid(EventId.EVENT_SEARCH_HOT_WORDS);
                        StatisticsUtils.sendLog(getApplicationContext(), bean, AnalyticsPolicy.REALTIME);
                    } catch (Throwable e) {
                    }
                    pagingProcess.refreshPageRequest(createParams());
                }
                break;
        }
    }

    /**
     * Builds a new map on each call with a single "searchkey" entry holding the current key, which
     * may be null if the intent had none.
     */
    private HashMap<String, Object> createParams() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("searchkey", key);
        return params;
    }


    private DownloadWraperListener downloadListener = new DownloadListenerAdapter() {
        @Override
        public void onChangeStatus(int status, final ManagerBean bean) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyAdapter((GameItem) bean.getItem());
                }
            });
        }

        @Override
        public void onProgress(ManagerBean bean, long cur, long total, String percent, String speed) {
            super.onProgress(bean, cur, total, percent, speed);
            // The item is read before posting so the runnable redraws the row for the bean that
            // reported this progress.
            final GameItem item= (GameItem) bean.getItem();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyAdapter(item);
                }
            });
        }

        @Override
        public void onDataChanged() {
        }

        @Override
        public void onError(long id, final int errorCode, int errorMessageCode, final ManagerBean data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String errorStr = getString(DownloadTools.getErrorStringId(errorCode));
                    if (!TextUtils.isEmpty(errorStr)) {
                        Toast.makeText(SearchResultActivity.this, errorStr, Toast.LENGTH_SHORT).show();
                    }
                    notifyAdapter((GameItem) data.getItem());
                }
            });
        }
    };

    private InstallListener<ManagerBean> installListener = new InstallListener<ManagerBean>() {
        @Override
        public void onPrepare(Boolean isAsync, final ManagerBean item) {
            GameItem gameItem = (GameItem) item.getItem();
            // Sets the verify flag on the download manager's history bean for this game before its
            // row is redrawn.
            mDownloadManager.getHistoryBean(gameItem).setVerify(true);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyAdapter((GameItem) item.getItem());
                }
            });
        }

        @Override
        public boolean continueProcess() {
            // Returns false to the install manager each time it asks whether to continue.
            return false;
        }

        @Override
        public void onProgress(Long packageSize, Long processedSize,
                               Long currentSize, Long verifyTotalSize,
                               ManagerBean items) {
            final GameItem currentItem = (GameItem) items.getItem();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyAdapter(currentItem);
                }
            });
        }

        @Override
        public void onCancel(final ManagerBean gameModel) {
            final GameItem gameItem = (GameItem) gameModel.getItem();
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    notifyAdapter(gameItem);
                }
            });
        }

        @Override
        public void onLoadAttributes(ManagerBean data, Mainifest mainifest,
                                     String path) {

        }

        @Override
        public void onError(final Integer errorCode, Throwable exception,
                            final ManagerBean item) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    String errorStr = "";
                    // Whichever branch runs, the toast text comes from the bean's own error code
                    // through InstallTools, not from the errorCode argument.
                    if (errorCode == -8001 || errorCode == -8002) {
                        errorStr = InstallTools.getDetailErrorString(
                                SearchResultActivity.this, item.getErrorCode());
                        Toast.makeText(SearchResultActivity.this, errorStr,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        errorStr = InstallTools.getDetailErrorString(
                                SearchResultActivity.this, item.getErrorCode());
                        Toast.makeText(SearchResultActivity.this, errorStr,
                                Toast.LENGTH_SHORT).show();
                    }
                    notifyAdapter((GameItem) item.getItem());

                }
            });
        }

        @Override
        public void onInstallApk(ManagerBean item) {
        }

        @Override
        public void onConfirmDataPath(String downloadPath, ManagerBean mb,
                                      String obbPath) {
        }

        @Override
        public void onSuccess(final ManagerBean item, Boolean autoinstall) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyAdapter((GameItem) item.getItem());
                }
            });
        }

        @Override
        public void verifyComplete(final ManagerBean item) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void notifyData() {

        }

        @Override
        public void onLaunchSystemInstall(ManagerBean mb) {
        }
    };

    /**
     * 更新数据项
     */
    private void notifyAdapter(GameItem currentItem) {
        // Adapter rows sit one position after list indexes, so a game at datas index 0 redraws row
        // 1; when no game matches, getIndex returns datas.size() and row size + 1 is notified.
        int position = getIndex(currentItem);
        if (commonSecondAdapter != null) {
            commonSecondAdapter.notifyItemChanged(position + 1);
        }
    }

    /**
     * Returns the index of the first list entry that is the same object, has the same package name
     * ignoring case, or has the same app id; if none matches, the loop runs to the end and the
     * result equals the list size.
     */
    private int getIndex(GameItem item) {
        //先取得需要他更新的position
        int positionIndex = 0;
        for (GameItem gameItem : datas) {
            if (gameItem == item || gameItem.getPackagename().equalsIgnoreCase(item.getPackagename()) ||
                    gameItem.getAppid().longValue() == item.getAppid().longValue()) {
                break;
            }
            positionIndex++;
        }
        return positionIndex;
    }

    /**
     * 系统监听
     */
    private ApplicationStore.PackageListener packageListener = new ApplicationStore.PackageListener() {
        // Package add and remove events are received here, but both runnables post no work.
        @Override
        public void packageRemoved(String packageName) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void packageAdded(final String packageName) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });

        }
    };

    @Override
    public void backOnClick(View v) {
        // Back from the toolbar and the hardware back key both finish with result code 20021, so
        // the caller sees the same result either way.
        setResult(20021);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event is handled here; repeated events from holding the key go
        // to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            setResult(20021);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
