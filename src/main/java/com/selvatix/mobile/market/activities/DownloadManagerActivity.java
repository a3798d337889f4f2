/*
 * Shows the download list in a vertical RecyclerView and keeps each row in step with download,
 * install and package-change events. onCreate calls initViews before initDatas, because initDatas
 * attaches the adapter to the RecyclerView that initViews finds. The package, install and per-item
 * download callbacks all go through refreshItemView, which finds a row by package name and redraws
 * only that row. A change to the download data set instead redraws every row and switches between
 * the list and the empty view. Listeners are registered in initDatas and removed in onDestroy on
 * the same singleton managers.
 */
package com.selvatix.mobile.market.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.selvatix.core.analytics.v1.domain.AnalyticsPolicy;
import com.selvatix.core.analytics.v1.statistics.AnalyticsType;
import com.selvatix.core.analytics.v1.statistics.EventId;
import com.selvatix.core.analytics.v1.statistics.StatisticsUtils;
import com.selvatix.core.analytics.v1.statistics.bean.DownloadLogBean;
import com.selvatix.core.download.domain.Downloadable;
import com.selvatix.core.manager.DownloadManagerImpl;
import com.selvatix.core.manager.InstallManagerImpl;
import com.selvatix.core.manager.ManagerBean;
import com.selvatix.core.manager.listener.DownloadListenerAdapter;
import com.selvatix.core.manager.listener.InstallListenerAdapter;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.adapters.DownloadManagerAdapter;
import com.selvatix.mobile.market.beans.Category;
import com.selvatix.mobile.market.utils.uninstall.ApplicationStore;
import com.selvatix.mobile.market.widget.StateView;

/**
 * 下载管理界面
 *
 */
public class DownloadManagerActivity extends BaseActivity {
	
	//声明上下文
	private Context mContext;
	//包管理
	private ApplicationStore applicationStore;
	//管理接口
	private DownloadManagerImpl dm;
	//安装管理
	private InstallManagerImpl im;
	//Recycler View
	private RecyclerView dmRv;
	//布局管理
	private LinearLayoutManager manager;
	//适配器
	private DownloadManagerAdapter downloadManagerAdapter;
	//加载界面状态控制
	private StateView stateUi;
	// 应用安装或卸载回调方法
	private ApplicationStore.PackageListener packageListener = new ApplicationStore.PackageListener() {
		
		// A system install or uninstall changes what a row should show. Packages that are not in
		// the list are skipped, because getIndex returns -1 for them.
		@Override
		public void packageRemoved(String packagename) {
			// 已卸载的包
			refreshItemView(packagename);
		}
		
		@Override
		public void packageAdded(String packagename) {
			// 已安装的包
			refreshItemView(packagename);
		}
	};
    /**
     * 安装回调
     */
    private InstallListenerAdapter installListenerAdapter = new InstallListenerAdapter() {

        // Each install stage redraws only the row whose item matches the bean's package name.
        @Override
        public void onProgress(Long progress, Long totalSize, Long currentItemSize, Long currentItemLoadedLength, ManagerBean bean) {
            super.onProgress(progress, totalSize, currentItemSize, currentItemLoadedLength, bean);
            refreshItemView(bean.getItem());
        }

        @Override
        public void onSuccess(ManagerBean bean, Boolean silent) {
            super.onSuccess(bean, silent);
            refreshItemView(bean.getItem());
        }
        

        
        @Override
        public void onPrepare(Boolean silenced, ManagerBean bean) {
        	super.onPrepare(silenced, bean);
        	refreshItemView(bean.getItem());
        }

		@Override
		public void onCancel(ManagerBean bean) {
			refreshItemView(bean.getItem());
		}

		@Override
        public void onError(Integer state, Throwable throwable, ManagerBean bean) {
            super.onError(state, throwable, bean);
            refreshItemView(bean.getItem());
        }
    };
    /**
     * 下载回调
     */
	private DownloadListenerAdapter downloadWraperListener = new DownloadListenerAdapter() {
		// When downloads are added or removed, row positions can shift, so every row is redrawn
		// rather than one. refreshUI runs first so the list is visible again once the count leaves
		// zero.
		@Override
		public void onDataChanged() {
			super.onDataChanged();
			refreshUI();
			downloadManagerAdapter.notifyDataSetChanged();
		}

		// Progress ticks arrive often, so only the matching row is redrawn to keep the rest of the
		// list still.
		@Override
		public void onProgress(ManagerBean bean, long progress, long len, String size, String progressVal) {
			super.onProgress(bean, progress, len, size, progressVal);
			refreshItemView(bean.getItem());
		}

		@Override
		public void onChangeStatus(int currentStatus, ManagerBean bean) {
			super.onChangeStatus(currentStatus, bean);
			refreshItemView(bean.getItem());
		}

		@Override
		public void onError(long probableLen, int httpStatus, int errorTag, ManagerBean bean) {
			super.onError(probableLen, httpStatus, errorTag, bean);
			refreshItemView(bean.getItem());
		}
	};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // 初始化标题
		setInit(INIT, NOT_INIT, NOT_INIT, NOT_INIT);
        //设置页面
        setContentView(R.layout.activity_download_manager);

        initViews();
        initDatas();

    }
    /**
     * 初始化所有的数据
     */
    private void initDatas() {
    	// These are shared instances. onDestroy unregisters from the same objects that are
    	// registered below.
    	dm = DownloadManagerImpl.getInstance(mContext);
    	im = InstallManagerImpl.getInstance(mContext);
    	applicationStore = ApplicationStore.getInstance();
    	//下载数据
		downloadManagerAdapter =new DownloadManagerAdapter(mContext);
		// The adapter exists before any listener is registered. Callbacks reach getIndex, which
		// reads the adapter's item count and would hit a null adapter otherwise.
		dmRv.setAdapter(downloadManagerAdapter);


		/**
		 * *注册下载
		 */
        dm.registerWrapListener(downloadWraperListener);
        /**
         * *安装管理
         */
        im.registerListener(installListenerAdapter);
		/**
		 * *注册包状态的监听事件
		 */
		applicationStore.registerListener(packageListener);
        // Sets the first state from the current count, before any data-changed callback arrives.
        refreshUI();
    }
       
    /**
     * 显示下载界面
     */
    private void showDmRv(boolean show){
    	if (dmRv != null) {
    		if (show) {
    			dmRv.setVisibility(View.VISIBLE);
			}else {
				dmRv.setVisibility(View.GONE);
			}
		}
    }

    /**
     * 对UI界面进行更新
     */
    private void refreshUI(){
    	//根据是否有下载数据，如果有下载数据则显示下载,没有下载数据则显示没有数据的
		int count = DownloadManagerImpl.getInstance(mContext).getCount();
		// With 0 downloads the empty view shows and the list is GONE. With, say, 3 downloads the
		// empty view is dismissed and the list is VISIBLE.
		if (count == 0) {
			if (stateUi != null) {
				stateUi.showEmptyView();
				showDmRv(false);
			}
		}else {
			stateUi.dismissEmptyView();
			showDmRv(true);
		}
    }
    
    /**
     * 获取此包名在下载列表中的位置，没有则返回-1
     * @param packageName
     * @return
     */
    private int  getIndex(String packageName){
		// Scans rows in order and returns the first match, so if a package name appears twice only
		// the first row is refreshed. Rows with a null bean or null item are skipped. An empty
		// adapter gives -1 at once.
		int index  = -1;
		int size = downloadManagerAdapter.getItemCount();
		for (int i = 0; i < size; i++) {
			ManagerBean iBean = downloadManagerAdapter.getItem(i);
			if (iBean != null && iBean.getItem() != null) {
				if (iBean.getItem().getPackagename().equals(packageName)) {
					return  i;
				}
			}
		}
		return index;
    }
    

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The managers outlive this screen, so without this they would keep calling into a
        // destroyed activity and its adapter.
        dm.unregisterWrapListener(downloadWraperListener);
        im.unregisterListener(installListenerAdapter);
        applicationStore.unregisterListener(packageListener);
    }

    /**
     * 刷新下载界面
     * @param iBean
     */
    private void refreshItemView(Downloadable iBean) {
    	// Rows are keyed by package name, so a Downloadable is reduced to its name.
    	refreshItemView(iBean.getPackagename());
	}
    /**
     * 刷新下载界面的对象
     * @param packageName
     */
    private void refreshItemView(String packageName) {
		int position = getIndex(packageName);
		// -1 means the package has no row, and notifying position -1 would be out of range.
		if (position != -1) {
			downloadManagerAdapter.notifyItemChanged(position);
		}
	}

    /**
     * 初始化布局
     */
    private void initViews() {
        setReturnText(getApplicationContext().getResources().getString(R.string.download_manage));
        dmRv = (RecyclerView) findViewById(R.id.downloadmanager_recyclerview);
        RelativeLayout satateLayout = (RelativeLayout) findViewById(R.id.kyx_state);
		//Loading动画
		stateUi = new StateView(satateLayout, mContext);
		// The empty view's button opens a category page, giving the user something to download.
		stateUi.getEmptyBtn().setText(getString(R.string.more_hot));
		stateUi.getEmptyBtn().setOnClickListener(onClickListener);
        manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        dmRv.setLayoutManager(manager);
        //设置item不带动画
        dmRv.setItemAnimator(null);
        // The list's own size does not depend on its contents, so item updates need not relayout
        // the RecyclerView.
        dmRv.setHasFixedSize(true);
		// A page-view event is sent in real time. Any Throwable is swallowed so a logging failure
		// cannot stop the screen from opening.
		try {
			//统计打开了下载管理界面
			DownloadLogBean bean = new DownloadLogBean(AnalyticsType.ROOT_DOWNLOAD_MODULE);
			bean.setEventid(EventId.EVENT_DM_PV);
			StatisticsUtils.sendLog(getApplicationContext(), bean, AnalyticsPolicy.REALTIME);
		} catch (Throwable e) {
		}
    }
	/**
	 * 按钮事件
	 */
	private android.view.View.OnClickListener onClickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.empty_btn:
				//跳转到分类页面
				Category newCategory = new Category();
				// A category is built here with tid -1 and the "new" title, then passed as a
				// Serializable under the key "category" to CategorySecondActivity.
				newCategory.setTid(-1);
				newCategory.setTitle(getString(R.string.kyx_category_new));
				Intent intent = new Intent(mContext, CategorySecondActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("category", newCategory);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
				break;
			default:
				break;
			}
		}
	};
}
