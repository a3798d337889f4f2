/*
 * Shows a pull-to-refresh, endlessly paged list of game items for the tid and mid passed in the
 * intent, and keeps each row's download and install state current. PagingProcess issues the
 * requests with createParams and reports back through listenerAdapter. That adapter hands the
 * shared datas list to CommonSecondAdapter and settles the loading, empty or error view. Download,
 * install and package-change listeners are registered in onCreate and removed in onDestroy. Each
 * of them posts to the UI thread and redraws either the matching row, found by getIndex, or the
 * whole list.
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
import com.selvatix.mobile.market.utils.LogUtil;
import com.selvatix.mobile.market.utils.uninstall.ApplicationStore;
import com.selvatix.mobile.market.widget.StateView;

import java.util.ArrayList;
import java.util.HashMap;

public class DetailMoreGameActivity extends BaseActivity implements
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout mSwipeRefreshWidget;
    private StateView stateView;
    private RecyclerView recyclerView;
    private LinearLayoutManager manager;
    /**
     * Same list instance given to PagingProcess and later to the adapter in onLoaded; getIndex
     * searches it.
     */
    private ArrayList<GameItem> datas;
    private CommonSecondAdapter commonSecondAdapter;
    private String title;
    private int tid;
    /**
     * tid and mid are copied from the intent and sent as strings with every page request.
     */
    private int mid;
    
    //下载功能
    private DownloadManager mDownloadManager;
    // 安装功能
    private InstallManagerImpl mInstallManager;
    
    /**
     * Created once in iniDatas; the error button, swipe refresh and scroll listener all call into
     * it, so they depend on iniDatas having run.
     */
    private PagingProcess<GameItem> pagingProcess;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInit(INIT, NOT_INIT, NOT_INIT, NOT_INIT);
        setContentView(R.layout.activity_album_layout);
        getIntentData();
        // Registration happens here and is undone in onDestroy, so the three listeners are active
        // for the activity's whole life.
        regist();
        initTopView();
        initView();
        iniDatas();
    }
    
    private void regist(){
        //下载功能
        mDownloadManager = DownloadManagerImpl.getInstance(this);
        mDownloadManager.registerWrapListener(downloadListener);
        // 安装功能
        mInstallManager = InstallManagerImpl.getInstance(this);
        mInstallManager.registerListener(installListener);
        //监听应用安装或卸载，实时更新状态
        ApplicationStore.getInstance().registerListener(packageListener);
    }
    
    /**
     * Unregisters the three listeners from the instances obtained through getInstance, so they
     * stop calling back into this activity after it is destroyed.
     */
    @Override
	public void onDestroy() {
    	//取消监听
    	mDownloadManager.unregisterWrapListener(downloadListener);
    	//取消安装监听
		mInstallManager.unregisterListener(installListener);
		//取消应用安装或卸载监听
		ApplicationStore.getInstance().unregisterListener(packageListener);
		super.onDestroy();
	}

	/**
	 * Reads tid and mid as ints and title as a string; getInt returns 0 for a missing key.
	 */
	private void getIntentData() {
        Bundle extras = getIntent().getExtras();
        tid = extras.getInt("tid");
        mid = extras.getInt("mid");
        title = extras.getString("title");
    }

    private void initTopView() {
        setReturnText(title);
    }

    private void initView() {
        RelativeLayout satateLayout = (RelativeLayout) findViewById(R.id.kyx_state);
        stateView = new StateView(satateLayout, this);
        // 点击错误按钮：无网络时打开系统设置，否则重新加载
        stateView.getErrorBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is set only in onError when the network is disabled. Then this button
                // opens system settings once instead of reloading.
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
        mSwipeRefreshWidget.setOnRefreshListener(this);
        // Converts 24dp to pixels for the spinner's end offset; at a display density of 2.0 this
        // gives 48 px.
        int mProgressBymension = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        mSwipeRefreshWidget.setProgressViewOffset(false, 0,
                mProgressBymension);
        mSwipeRefreshWidget.setProgressBackgroundColorSchemeColor(getResources()
                .getColor(R.color.kyx_ffffff));
        mSwipeRefreshWidget.setColorSchemeColors(getResources().getColor(
                R.color.kyx_ff833f));

        recyclerView = (RecyclerView) findViewById(R.id.secondCategoryRv);
        recyclerView.setVisibility(View.VISIBLE);
        manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        // Item animations are turned off, so the frequent notifyItemChanged calls from progress
        // updates redraw rows without animating.
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        commonSecondAdapter = new CommonSecondAdapter(this);
        recyclerView.setAdapter(commonSecondAdapter);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setOnScrollListener(onScrollListener);
    }
    
    /**
     * Requests the next page when scrolling stops with the last adapter item visible.
     * lastVisibleItem is refreshed on every scroll step, so the idle check sees the final
     * position; with 21 items, position 20 being visible gives 20 + 1 == 21 and triggers
     * nextPageRequest.
     */
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

        private int lastVisibleItem;
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView,
                int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE
                    && (lastVisibleItem + 1 == commonSecondAdapter.getItemCount())) {
                LogUtil.d("翻页");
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
     * Builds a new map for each request with tid and mid as strings, so no request shares a map
     * with the previous one.
     */
    private HashMap<String,Object> createParams(){
        HashMap<String,Object> params = new HashMap<String, Object>();
        params.put("tid", ""+tid);
        params.put("mid", ""+mid);
        return params;
    }

    private void iniDatas() {
        datas = new ArrayList<GameItem>();
        // The null check keeps a single PagingProcess, bound to this datas list, for the
        // activity's lifetime.
        if (pagingProcess == null) {
            pagingProcess = new PagingProcess<GameItem>(this,datas,ApiUrl.API_DETAIL_MORE_GAME(),listenerAdapter,stateView);
        }
        pagingProcess.refreshPageRequest(createParams());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            default:
                break;
        }
    }

    /**
     * Pull-to-refresh calls refreshPageRequest with the same parameters as the initial load.
     */
    @Override
    public void onRefresh() {
        pagingProcess.refreshPageRequest(createParams());
    }

    private DaoListenerAdapter<ResponseResult<GameItem>> listenerAdapter = new DaoListenerAdapter<ResponseResult<GameItem>>() {

        @Override
        public void onLoaded(ResponseResult<GameItem> responseResult) {
            // resultHandler receives the total, page number and rows; the adapter is then given
            // the shared datas list and fully redrawn.
            pagingProcess.resultHandler(responseResult.getTotal(), responseResult.getPagenum(), (ArrayList<GameItem>) responseResult.getRows());
            commonSecondAdapter.setDatas(datas);
            commonSecondAdapter.notifyDataSetChanged();
            refreshWidgetState();
        }

        @Override
        public void onEmpty() {
            super.onEmpty();
            refreshWidgetState();
            // The empty view replaces the list only when isNextPage() is false; otherwise the rows
            // already shown stay in place.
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
            // Same rule as onEmpty: the full-screen error view is shown only when isNextPage() is
            // false.
            if (!pagingProcess.isNextPage()) {
                stateView.showErrorView();
                // With the network off, the button gets the network label and a tag, which the
                // error-button handler checks to open system settings instead of reloading.
                if (!MobileUtils.isNetworkEnable(DetailMoreGameActivity.this)) {
                    stateView.getErrorBtn().setText(
                            getString(R.string.btn_failed_network));
                    stateView.getErrorBtn().setTag("NetworkError");
                }

                stateView.getErrorDescView().setText(
                        getString((R.string.loading_failed)));
            }
        }
        
        @Override
        public void onPrepare() {
        	super.onPrepare();
        }

        // Shared tail of every result path: hides the loading view, marks the request finished in
        // PagingProcess and stops the swipe spinner if it is running.
        private void refreshWidgetState() {
        	stateView.dismissLoadingView();
        	if(pagingProcess != null) {
        		pagingProcess.requestComplete();
        	}
        	
            if (mSwipeRefreshWidget.isRefreshing()) {
                mSwipeRefreshWidget.setRefreshing(false);
            }
        }

    };

	//监听下载进度
	private DownloadWraperListener downloadListener = new DownloadListenerAdapter() {

		@Override
		public void onDataChanged() {
		}

		// 进度有变化
		@Override
		public void onProgress(final ManagerBean bean, long downloadVersion,
				long id, final String progress, final String loadedLength) {
			super.onProgress(bean, downloadVersion, id, progress, loadedLength);
			// Download callbacks are posted with runOnUiThread so the adapter is only touched on
			// the main thread.
			runOnUiThread(new Runnable() {
				//通知adapter进行状态改变
				@Override
				public void run() {
					notifyAdapter((GameItem) bean.getItem());
				}
			});
		}

		@Override
		public void onChangeStatus(int status, final ManagerBean bean) {
			runOnUiThread(new Runnable() {
				//改变状态
				@Override
				public void run() {
					notifyAdapter((GameItem) bean.getItem());
				}
			});
		}

		@Override
		public void onError(final long downloadVersion, final int errorCode,
				final int status, final ManagerBean bean) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String errorStr = getString(DownloadTools
							.getErrorStringId(errorCode));
					// A toast appears only when the error id resolves to non-empty text; the row
					// is redrawn in either case.
					if (!TextUtils.isEmpty(errorStr)) {
						Toast.makeText(DetailMoreGameActivity.this, errorStr,
								Toast.LENGTH_SHORT).show();
					}
					//通知adapter进行状态改变
					notifyAdapter((GameItem) bean.getItem());
				}
			});
		}
	};

	/**
	 * Returns the position of the first item in datas that is the same object, has the same
	 * package name ignoring case, or has the same appid. With no match the loop runs to the end
	 * and returns datas.size(); for three items and no match that is 3.
	 */
	private int getIndex(GameItem item) {
        int i = 0;
        for (GameItem gameItem : datas) {
            if (gameItem == item ||
                    gameItem.getPackagename().equalsIgnoreCase(item.getPackagename()) || gameItem.getAppid().longValue() == item.getAppid().longValue()) {
                break;
            } else {
                i++;
            }
        }
        return i;
    }
    
    /**
     * Redraws one row at index + 1, one position past the item's index in datas; an item at datas
     * index 2 updates adapter position 3.
     */
    private void notifyAdapter(GameItem gameItem) {
        int index = getIndex(gameItem);
        if (commonSecondAdapter != null) {
            commonSecondAdapter.notifyItemChanged(index+1);
        }
    }
    
  	//监听安装进度
  	private InstallListener<ManagerBean> installListener = new InstallListener<ManagerBean>() {

  		@Override
  		public void onSuccess(ManagerBean data, Boolean silent) {
  			runOnUiThread(new NotifyAdapterRunnable(data));
  		}

  		@Override
  		public void onProgress(Long current, Long total, final Long speed,
  				final Long percent, final ManagerBean data) {
  			runOnUiThread(new NotifyAdapterRunnable(data));
  		}

  		@Override
  		public void onLaunchSystemInstall(ManagerBean data) {
  		}

  		@Override
  		public void onLoadAttributes(ManagerBean data, Mainifest attributes,
  				String path) {
  		}

  		@Override
  		public void onError(final Integer code, Throwable error, final ManagerBean data) {

  			runOnUiThread(new Runnable() {
  				@Override
  				public void run() {
  					if (code.intValue() != -8001 && code.intValue() != -8002) {
  						String errorStr = InstallTools.getDetailErrorString(
  								DetailMoreGameActivity.this, data.getErrorCode());
  						Toast.makeText(DetailMoreGameActivity.this, errorStr,
  								Toast.LENGTH_SHORT).show();
  					} else {
  						String errorStr = InstallTools.getDetailErrorString(
  								DetailMoreGameActivity.this, data.getErrorCode());
  						Toast.makeText(DetailMoreGameActivity.this, errorStr,
  								Toast.LENGTH_SHORT).show();
  					}
  					// Whatever the code, the message comes from the bean's own error code, and the
  					// row is redrawn afterwards.
  					notifyAdapter((GameItem) data.getItem());
  				}
  			});

  		}

  		@Override
  		public void onCancel(ManagerBean data) {
  		  // The item is taken from the bean before posting, so the runnable only needs the
  		  // GameItem.
  		  final GameItem item = (GameItem) data.getItem();
  		  runOnUiThread(new Runnable() {
  		      @Override
  		      public void run() {
  		          notifyAdapter(item);
  		      }
  		  });
  		}

  		@Override
  		public void verifyComplete(ManagerBean data) {
  			runOnUiThread(new Runnable() {
  				@Override
  				public void run() {
  				}
  			});
  		}

  		@Override
  		public void onPrepare(Boolean silent, ManagerBean data) {
  			GameItem item = (GameItem) data.getItem();
  			// 设置一个状态
  			mDownloadManager.getHistoryBean(item).setVerify(true);
  			// Posted after setVerify so the redrawn row reflects the flag.
  			runOnUiThread(new NotifyAdapterRunnable(data));
  		}

  		@Override
  		public void onInstallApk(ManagerBean data) {
  		}

  		@Override
  		public void notifyData() {
  		}

  		@Override
  		public boolean continueProcess() {
  			return false;
  		}

          @Override
          public void onConfirmDataPath(String filePath,
                  ManagerBean managerBean, String packageName) {
          }
  		
          // Carries the bean to the UI thread and resolves its GameItem there before redrawing
          // that row; shared by onSuccess, onProgress and onPrepare.
          private class NotifyAdapterRunnable implements Runnable {
              ManagerBean bean;
              public NotifyAdapterRunnable(ManagerBean data) {
                  this.bean = data;
              }
              @Override
              public void run() {
                final GameItem item = (GameItem) bean.getItem();
                notifyAdapter(item);
              }
          }

  	};
  	
  	//应用安装或卸载监听接口
  	private ApplicationStore.PackageListener packageListener = new ApplicationStore.PackageListener() {
  		
		// Package events carry only a package name, which is not mapped to a row here, so the
		// whole list is redrawn on the UI thread.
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

}
