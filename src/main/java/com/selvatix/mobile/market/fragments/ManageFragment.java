/*
 * Shows a management list in a vertically scrolling RecyclerView and keeps it redrawn as the
 * download manager and the game update manager report changes. The adapter's handler button runs a
 * fixed decision chain for the controller package: open it if installed, install a recorded
 * history item, start an existing download entry, or ask before fetching its game info from the
 * server and downloading it. onCreateView must run before any click or callback, because it
 * fetches the two manager singletons and registers the listeners that onDestroy later removes.
 */
package com.selvatix.mobile.market.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvatix.core.manager.DownloadManagerImpl;
import com.selvatix.core.manager.ManagerBean;
import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.manager.listener.DownloadListenerAdapter;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.adapters.ManageAdapter;
import com.selvatix.mobile.market.dir.DirManager;
import com.selvatix.mobile.market.http.ApiUrl;
import com.selvatix.mobile.market.http.DaoAPI;
import com.selvatix.mobile.market.http.DaoListenerAdapter;
import com.selvatix.mobile.market.http.DaoRequest;
import com.selvatix.mobile.market.http.ResponseResult;
import com.selvatix.mobile.market.http.impl.URLConnectionDaoAPI;
import com.selvatix.mobile.market.http.utils.HttpUtils;
import com.selvatix.mobile.market.interfaces.DialogListener;
import com.selvatix.mobile.market.interfaces.ScrollController;
import com.selvatix.mobile.market.interfaces.Scrollable;
import com.selvatix.mobile.market.utils.LogUtil;
import com.selvatix.mobile.market.utils.update.GameUpdateManageImpl;
import com.selvatix.mobile.market.widget.ObservableRecyclerView;
import com.selvatix.mobile.market.widget.dialog.GuiderDialog;
import com.selvatix.tv.market.domain.DownloadPaths;

import java.util.HashMap;

public class ManageFragment extends KyxBaseFragment{

	protected View view_header_placeholder;
	private ObservableRecyclerView mRecyclerView;
	private LinearLayoutManager manager;
	/**
	 * Package name used for the install check, the history lookup, the download queue match and
	 * the game-info request parameter.
	 */
	public static final String KYX_HANDLER_PACKAGENAME="com.selvatix.controller";
	private GuiderDialog handlerDialog;
	private ManageAdapter manageAdapter;
	private DownloadManagerImpl dm;
	private GameUpdateManageImpl gameUpdateManageImpl;
	public ManageFragment() {
	}

	public ManageFragment(int mPosition, ScrollController mController) {
		super(mPosition, mController);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment_manage, null);
		// This runs before the view is wired, so dm and gameUpdateManageImpl are set for the click
		// listener and for onDestroy; it runs again on every view creation.
		registListener();
		mRecyclerView = (ObservableRecyclerView) mView.findViewById(R.id.kyx_manage_recyclerview);
		mRecyclerView.setScrollCallBack(this);
		manager = new LinearLayoutManager(getActivity());
		manager.setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(manager);
		// With no item animator, the frequent notifyItemChanged calls from progress events redraw
		// the row in place with no change animation.
		mRecyclerView.setItemAnimator(null);
		mRecyclerView.setHasFixedSize(true);
		// The adapter is created once per fragment instance, while it and the handler click
		// listener are bound again on every view creation.
		if(manageAdapter == null){
			manageAdapter = new ManageAdapter();
		}
		mRecyclerView.setAdapter(manageAdapter);
		manageAdapter.setHandlerClickListener(handlerClickListener);
		return mView;
	}
	private View.OnClickListener handlerClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both lookups run before the branch so that the chain below can check them in
			// priority order.
			ManagerBean historyBean = dm.getHistoryItem(KYX_HANDLER_PACKAGENAME);
			ManagerBean downloadBean = getDownloadItem();

			// Priority runs installed, then a history item to install, then a queued download to
			// start, and only when none of these apply, the download prompt.
			if(MobileUtils.isInstalled(getActivity(), KYX_HANDLER_PACKAGENAME)){//已安装
				//直接打开
				System.out.println("open");
				try {
					MobileUtils.startApp(getActivity(), KYX_HANDLER_PACKAGENAME);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(historyBean != null && historyBean.getItem() != null){
				//安装
				MobileUtils.install((GameItem)historyBean.getItem(),getActivity());
			}else if(downloadBean != null && downloadBean.getItem() != null){
				dm.start(downloadBean.getItem());
			}else{
				//下载
				showHandlerDialog();
			}

		}
		// Scans the download queue by index and returns the first entry whose item has the handler
		// package name; it returns null for an empty queue or no match, and entries without an
		// item are skipped.
		public ManagerBean getDownloadItem() {
			ManagerBean result = null;
			int count = DownloadManagerImpl.getInstance(getActivity()).getDownloadCount();
			for(int i = 0 ;i < count;i++){
				ManagerBean managerBean = DownloadManagerImpl.getInstance(getActivity()).getDownloadBeanByIndex(i);
				if(managerBean.getItem() != null){
					if(KYX_HANDLER_PACKAGENAME.equals(((GameItem)managerBean.getItem()).getPackagename())){
						result = managerBean;
						break;
					}
				}
			}
			return result;
		}
	};
	private void showHandlerDialog(){
		// The right button sends the game-info request and closes the dialog; the left button only
		// closes it.
		handlerDialog = new GuiderDialog(getActivity(), 3, new DialogListener(){

			@Override
			public void rightButtonService(Object obj) {
				requestHandler();
				if(handlerDialog.isShowing()){
					handlerDialog.dismiss();
				}
			}

			@Override
			public void leftButtonService(Object obj) {
				if(handlerDialog.isShowing()){
					handlerDialog.dismiss();
				}
			}


		});
		// The left label means cancel and the right means install; the title asks the user to
		// confirm downloading the virtual controller component.
		handlerDialog.setButonText("取消","安装");
		handlerDialog.setTitleText("使用虚拟手柄功能需下载相应组件，是否确认下载？");
		handlerDialog.show();
	}

	private void requestHandler(){
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("packagename",KYX_HANDLER_PACKAGENAME);
		// Builds a GET URL carrying only packagename; the response is cached under /cache/servers.
		String url = HttpUtils.createGetUrl(getActivity(), ApiUrl.API_GET_GAME_INFO(),params);
		LogUtil.http(url);
		DaoAPI api = new URLConnectionDaoAPI();
		DaoRequest request = new DaoRequest();
		api.setCachePath(DirManager.getInstance().getPath("/cache/servers"));
		request.setCache(true);
		request.setUrl(url);
		api.get(request,new DaoListenerAdapter<ResponseResult<GameItem>>(){

			@Override
			public void onLoaded(ResponseResult<GameItem> result) {
				try{
					// Only the first row is used; if the result or its rows are missing or empty,
					// the exception is swallowed and no download starts.
					GameItem item=result.getRows().get(0);
					downloadInit(item);
					dm.start(item);
				}catch (Throwable e){

				}
			}
			// Copies the first download path entry into the item's download fields; if the array
			// is null, the item keeps its own values.
			public void downloadInit(GameItem downloadGameItem) {//初始化的时候，给downloadPaths一个默认值
				DownloadPaths[] downloadPaths = downloadGameItem.getDownloadPaths();
				if(downloadPaths != null){
					DownloadPaths downloadPath = downloadPaths[0];
					downloadGameItem.setApkpath(downloadPath.getUrl());
					downloadGameItem.setDriveType(downloadPath.getId());
					downloadGameItem.setDefaultDownloadPath(downloadPath.getBackup());
					downloadGameItem.setNeedLoadUrl(downloadPath.isParse());
				}
			}
			@Override
			public void onError(int errorCode) {
				super.onError(errorCode);
			}

			@Override
			public void onEmpty() {
				super.onEmpty();
			}
		});
	}

	private void registListener(){
		dm = DownloadManagerImpl.getInstance(getActivity());
		gameUpdateManageImpl = GameUpdateManageImpl.getInstance(getActivity());
		// The same listener objects are kept in fields so that unregistListener can pass the
		// identical instances back.
		dm.registerWrapListener(adapter);
		gameUpdateManageImpl.registListener(gameUpdateListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregistListener();
	}

	private void unregistListener(){
		dm.unregisterWrapListener(adapter);
		gameUpdateManageImpl.unRegistListener(gameUpdateListener);
	}
	private DownloadListenerAdapter adapter = new DownloadListenerAdapter(){
		@Override
		public void onChangeStatus(int status, ManagerBean result) {
			super.onChangeStatus(status, result);
			// Status and progress events redraw only the row at adapter position 1, while
			// onDataChanged redraws the whole list.
			manageAdapter.notifyItemChanged(1);
		}
		@Override
		public void onProgress(ManagerBean result, long Downloaded, long total,
							   String speed, String percent) {

			super.onProgress(result, Downloaded, total, speed, percent);
			manageAdapter.notifyItemChanged(1);
		}

		@Override
		public void onDataChanged() {
			super.onDataChanged();
			manageAdapter.notifyDataSetChanged();
		}
	};
	private GameUpdateManageImpl.GameUpdateListener gameUpdateListener = new GameUpdateManageImpl.GameUpdateListener(){

		@Override
		public void update(Integer num) {
			// The update count is not used; any update redraws every row.
			manageAdapter.notifyDataSetChanged();
		}
	};
	@Override
	public void refresh(boolean loadMore) {
	}

	@Override
	public void scroll() {
		// Matches the list's scroll to the controller's header translation, and is skipped before
		// the view exists or while it is hidden.
		if (mRecyclerView != null && mRecyclerView.getVisibility() == View.VISIBLE) {
			float transY = mController.getHeaderTransY();
			mRecyclerView.scrollVerticallyTo(transY);
		}
	}

	@Override
	public Scrollable getScrollView() {
		return mRecyclerView;
	}
}
