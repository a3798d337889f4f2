/*
 * Shows one of two lists of games from GameUpdateManageImpl: those with an available update, or
 * those whose update was ignored, chosen by the TYPE int extra read before the layout is set. On
 * the update screen, row taps start, stop, resume or install an update according to the download
 * manager's status, or move a game to the ignored list; on the ignored screen they move it back.
 * Download and install listeners and a REFRESH_UPDATE receiver are registered in onStart and
 * removed in onStop, and their callbacks redraw the matching row on the UI thread. The update
 * screen opens a second instance in ignore mode for a result, and that instance reports on back
 * press whether anything was un-ignored so the caller can redraw.
 */
package com.selvatix.mobile.market.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvatix.core.install.InstallListener;
import com.selvatix.core.install.InstallTools;
import com.selvatix.core.install.domain.Mainifest;
import com.selvatix.core.manager.DownloadManager;
import com.selvatix.core.manager.DownloadManagerImpl;
import com.selvatix.core.manager.InstallManagerImpl;
import com.selvatix.core.manager.ManagerBean;
import com.selvatix.core.manager.domain.DownloadStatus;
import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.manager.listener.DownloadListenerAdapter;
import com.selvatix.core.manager.listener.DownloadWraperListener;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.adapters.UpdateAdapter;
import com.selvatix.mobile.market.handler.EnvCheckUtils;
import com.selvatix.mobile.market.interfaces.OnRecyclerViewItemClickListener;
import com.selvatix.mobile.market.utils.DownloadTools;
import com.selvatix.mobile.market.utils.GameApkConbineManage;
import com.selvatix.mobile.market.utils.KyxUtils;
import com.selvatix.mobile.market.utils.update.GameUpdateManageImpl;
import com.selvatix.mobile.market.utils.update.UpdateService;
import com.selvatix.mobile.market.widget.StateView;

import java.util.List;

public class UpdateActivity extends BaseActivity{
	/**
	 * The download and install managers are fetched in registListener, so they stay null until the
	 * first onStart; the click and listener code below dereferences them without checks.
	 */
	private DownloadManager dm ;
	private InstallManagerImpl mInstallManager;
	/**
	 * Counts, the empty view and getIndex all read this list, so it must hold the same games the
	 * adapter shows.
	 */
	private List<GameItem> datas;
	/**
	 * Request code used when the update screen opens the ignore screen; resultFromIgnore acts only
	 * when it matches.
	 */
	public static final int REQUEST_CODE_UPDATE = 2015821;
	/**
	 * Result code the ignore screen returns after at least one game was un-ignored.
	 */
	public static final int RESULT_CODE_IGNORE = 2015822;
	/**
	 * Extra key whose int value is TYPE_UPDATE or TYPE_IGNORE.
	 */
	public static final String TYPE = "updateOrIgnore";
	/**
	 * Extra key for the boolean result telling the caller that games were un-ignored.
	 */
	public static final String OPERATE_IGNORE = "1";
	public static final int TYPE_UPDATE = 1;
	public static final int TYPE_IGNORE = 2;
	/**
	 * Broadcast action that makes this screen reload its list from the manager.
	 */
	public static final String REFRESH_UPDATE = "refresh_update";
	/**
	 * Stays -1 when the intent has no extras; a bundle without the TYPE key gives 0 from getInt,
	 * which matches neither type.
	 */
	private int currentType = -1;
	private Activity mActivity;
	private TextView textViewCount;
	private UpdateAdapter adapter;
	private StateView stateUi;
	private RecyclerView mRecyclerView; 
	private LinearLayoutManager manager;
	private GameUpdateManageImpl updateManageImpl; 
	private boolean hasDatas;
	/**
	 * Set once any game is un-ignored on the ignore screen; setMyResult then returns
	 * RESULT_CODE_IGNORE to the caller.
	 */
	private boolean cancelIgnore ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		// Runs before initViews and initDatas because both branch on currentType.
		getIntentData();
		setContentView(R.layout.activity_update_layout);
		initViews();
		initDatas();
	}
	/**
	 * Registers this screen's listeners on the managers; cancelListener removes exactly these two.
	 */
	private void registListener(){
		dm = DownloadManagerImpl.getInstance(mActivity);
		mInstallManager = InstallManagerImpl.getInstance(mActivity);
		dm.registerWrapListener(downloadListener);
		mInstallManager.registerListener(installListener);
	}
	private void registerReciver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(REFRESH_UPDATE);
		mActivity.registerReceiver(broadcastReceiver, filter);
	}
	/**
	 * Listeners and the receiver are registered in onStart and removed in onStop, so each visible
	 * period registers them once.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		registListener();
		registerReciver();
	} 
	@Override
	protected void onStop() {
		super.onStop();
		cancelListener();
		cancelReceiver();
	}
	private void cancelReceiver(){
		mActivity.unregisterReceiver(broadcastReceiver);
	}
	/**
	 * Any REFRESH_UPDATE broadcast reloads the list, the counts and the empty view. The manager's
	 * refresh() replaces its lists, so they are read again first.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			datas = currentType == TYPE_UPDATE ? updateManageImpl.getUpdateFilterGames() : updateManageImpl.getUpdateIgnoreGames();
			adapter.setDatas(datas);
			notifyUi(BROADCAST_REFRESH);
		}
	};
	private void getIntentData(){
		Intent intent = getIntent();
		if(intent!=null){
			Bundle bundle = intent.getExtras();
			if(bundle!=null){
				currentType = bundle.getInt(TYPE);
			}
		}
		if(TYPE_UPDATE == currentType){
			setInitOrderBtn(0);
			setInitSerachBtn(0);
		}else{
			setInit(-1, 0, 0, 0);
		}
	}
	private void initDatas(){
		// The manager is fetched once and reused on later calls.
		if(updateManageImpl==null){
			updateManageImpl = GameUpdateManageImpl.getInstance(mActivity); 
		}
		switch (currentType) {
		case TYPE_UPDATE:
			datas = updateManageImpl.getUpdateFilterGames();
			break;
		case TYPE_IGNORE:
			datas = updateManageImpl.getUpdateIgnoreGames();
			break;
		// For any other type datas keeps its previous value.
		default:
			break;
		} 
		// Counts and the empty view are refreshed before the adapter is built, which is why INIT
		// skips notifyDataSetChanged.
		notifyUi(INIT);
		// The adapter is built once and takes the type at construction; the click listener and the
		// RecyclerView binding are set again on each call.
		if(adapter==null){
			adapter = new UpdateAdapter(datas, getApplicationContext(), currentType);
		}
		adapter.setOnRecyclerViewItemClickListener(onRecyclerViewItemClickListener);
		mRecyclerView.setAdapter(adapter);
	}
	private static final int INIT = -1;
	private static final int BROADCAST_REFRESH = -2;
	/**
	 * INIT refreshes the counts and empty view only (the adapter does not exist yet);
	 * BROADCAST_REFRESH also redraws the list.
	 */
	private void notifyUi(Integer type){
		if(INIT==type){
			refreshCount();
			refreshEmptyView();
		}else{ 
			adapter.notifyDataSetChanged();
			refreshEmptyView();
			refreshCount();
		}
	}
	/**
	 * In update mode the count line shows the filtered list size and the right-hand text shows the
	 * ignored count: with 3 ignored games it formats support_ignore with "3", while with 0 it
	 * falls back to the plain ignored label. In ignore mode only the count line is set.
	 */
	private void refreshCount(){
		String littleTitleText = null;
		if(currentType == TYPE_UPDATE){
			littleTitleText = getString(R.string.support_update,datas.size());
			int size = updateManageImpl.getUpdateIgnoreGames().size();
			if(size!=0){
				setRightText(getString(R.string.support_ignore,size+""));
			}else{
				setRightText(getString(R.string.ignored));
			}
		}else{
			littleTitleText = getString(R.string.support_ignore,datas.size());
		} 
		textViewCount.setText(littleTitleText);
	}
	
	/**
	 * Only the update screen gets a clickable right-hand text, which opens the ignored list.
	 */
	private void initViews() {
		String headTitle ;
		if(TYPE_UPDATE == currentType){
			headTitle = getString(R.string.support_update_title);
			setRightText(getString(R.string.ignored)); 
			setRightTextClickListener(onClickListener); 
		}else{
			headTitle = getString(R.string.ignored);
		}
		setReturnText(headTitle); 
		textViewCount = (TextView)findViewById(R.id.kyx_count);
		RelativeLayout satateLayout = (RelativeLayout)findViewById(R.id.kyx_state); 
		stateUi = new StateView(satateLayout, mActivity);
		// The empty button is hidden, so the empty state shows only its image and text.
		stateUi.getEmptyBtn().setVisibility(View.GONE);
		mRecyclerView = (RecyclerView)findViewById(R.id.kyx_unpdate_recyclerview);
		manager = new LinearLayoutManager(mActivity);
		stateUi.getEmptyImg().setBackgroundResource(R.drawable.kyx_newest);
        // 1 is the vertical orientation.
        manager.setOrientation(1);
        mRecyclerView.setLayoutManager(manager);
        // With no item animator, the frequent notifyItemChanged calls from progress callbacks
        // redraw rows without change animations.
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setHasFixedSize(true);
        String text = null;
        switch (currentType) {
		case TYPE_UPDATE:
			text = getString(R.string.no_update);
			break;
		case TYPE_IGNORE:
			text = getString(R.string.no_ignore);
			break;

		default:
			break;
		}
		// For a type that is neither value, text stays null.
		stateUi.getEmptyDescView().setText(text);
	}
	private View.OnClickListener onClickListener = new View.OnClickListener() { 
		@Override
		public void onClick(View v) {
			// Starts another instance of this activity in ignore mode; its answer arrives in
			// onActivityResult with REQUEST_CODE_UPDATE.
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt(TYPE, TYPE_IGNORE);
			intent.putExtras(bundle);
			intent.setClass(mActivity, UpdateActivity.class);
			mActivity.startActivityForResult(intent, REQUEST_CODE_UPDATE);
		}
	};
	/**
	 * An empty list hides both the list and the count line and shows the empty state; hasDatas is
	 * set the first time the list is non-empty and is not cleared here.
	 */
	private void refreshEmptyView(){
		if(datas.size()==0){
			mRecyclerView.setVisibility(View.GONE);
			textViewCount.setVisibility(View.GONE);
			stateUi.showEmptyView(); 
		}else{ 
			hasDatas = true;
			stateUi.dismissEmptyView();
			mRecyclerView.setVisibility(View.VISIBLE);
			textViewCount.setVisibility(View.VISIBLE);
		}
	}
	public OnRecyclerViewItemClickListener onRecyclerViewItemClickListener = new OnRecyclerViewItemClickListener() {
		@Override
		public void onItemClick(View view, Object obj, int position) {
			// One listener serves three views inside a row, told apart by the clicked view's id.
			switch (view.getId()) {
			case R.id.download_btn: 
				// The download button means update on the update screen and un-ignore on the
				// ignore screen.
				switch (currentType) {
				case TYPE_UPDATE:
					updateService(obj,position); 
					break;
				case TYPE_IGNORE: //取消忽略
					ignoreOrcancelOperte(obj, position,true);
					break;
				default:
					break;
				} 
				break;
			case R.id.update_ignore: // 忽略此版本
				ignoreOrcancelOperte(obj, position,false);
				break;
			case R.id.update_bottom:
				setExpand(view,position); 
				break;
			default:
				break;
			}
		} 
	};
	/**
	 * Acts as a toggle driven by the download manager's status for the item. For every listed
	 * status except DOWNLOADED, the download bean is dereferenced without a check, so a bean must
	 * exist whenever one of those statuses is reported.
	 */
	private void updateService(Object obj,int position) {
		if(obj!=null){
			GameItem temp = (GameItem) obj;
			boolean isUpdate = true;
			//下载状态
			DownloadStatus status = dm.getStatus(temp);
			ManagerBean downloadBean  = dm.getDownloadBean(temp);
			// A stopped or failed download is passed, with the bean's own item, to the network and
			// file check.
			if(status == DownloadStatus.STOPED){
				/**网络和文件*/
				EnvCheckUtils.networkAndFileEnv(mActivity, (GameItem)downloadBean.getItem());
			}else if(status == DownloadStatus.ERROR){
				EnvCheckUtils.networkAndFileEnv(mActivity, (GameItem)downloadBean.getItem());
			}else if(status == DownloadStatus.STARTED || status == DownloadStatus.STARTING){
				dm.stop(downloadBean.getItem());
			}else if(status == DownloadStatus.WAIT){
				dm.stop(downloadBean.getItem());
			}else if(status == DownloadStatus.DOWNLOADED){
				// apk 转化
				ManagerBean historyBean = dm.getHistoryBean(temp);
				if(historyBean!=null){
					if(mInstallManager.isRunning(historyBean)){
						mInstallManager.stop(historyBean);
					}else if(mInstallManager.isWait(historyBean)){
						mInstallManager.stop(historyBean);
					}else{  

						GameItem excuteItem =  KyxUtils.returnGameItem((GameItem)historyBean.getItem());
						// The install manager receives a new bean wrapping the item converted by
						// KyxUtils.returnGameItem, and the callback installs it only after
						// apkCombine reports back.
						final ManagerBean managerBean = new ManagerBean(-2,DownloadStatus.DOWNLOADED,excuteItem);
						GameApkConbineManage.getInstance(mActivity).apkCombine(mActivity, (GameItem)managerBean.getItem(), new GameApkConbineManage.APKConbineCallBack() {
							@Override
							public void onCallBack() {
								InstallManagerImpl.getInstance(mActivity).install(managerBean);
							}
						}, false);
					}
				}
			}else{
				// Any other status, including none, starts a fresh update through UpdateService,
				// since isUpdate is always true.
				if(isUpdate){ 
					updateOperation(temp);
				}else{
					EnvCheckUtils.networkAndSpaceAndFileEnv(mActivity, temp);
				}
			}
		}
	}
	private void updateOperation(GameItem temp){
		UpdateService.update(temp, mActivity); 
	}
	/**
	 * Climbs the parents recursively until it reaches the view with id update_item, so a click on
	 * any nested view finds its row.
	 */
	private View getTargetParent(View v){
		View parent = (View)v.getParent();
		if(parent.getId()!=R.id.update_item){
			parent = getTargetParent(parent);
		}
		return parent;
	} 
	/**
	 * Toggles a row by setting visibilities directly on its views and storing the state on the
	 * GameItem. Expanded shows the up arrow, the long description, the bottom line and, on the
	 * update screen, the ignore button, while the short description and the top line go invisible.
	 * Collapsing reverses this, and the ignore button is never changed on the ignore screen.
	 */
	private void setExpand(View view,int position){
		View itemView = null;
		itemView = getTargetParent(view);
		TextView lauchDesc = (TextView)itemView.findViewById(R.id.update_desc_text_lauch);
		TextView descText = (TextView)itemView.findViewById(R.id.update_desc_text);
		View line = itemView.findViewById(R.id.line);
		View lineBottom = itemView.findViewById(R.id.lineBottom);
		ImageView imgArrow = (ImageView)itemView.findViewById(R.id.update_arrow);
		TextView ignoreBtn = (TextView)itemView.findViewById(R.id.update_ignore);
		GameItem item = adapter.getItem(position);
		if(item.isExpand()){
			imgArrow.setBackgroundResource(R.drawable.kyx_update_down_arrow);
		    item.setExpand(false);
		    line.setVisibility(View.VISIBLE);
		    descText.setVisibility(View.VISIBLE);
		    lauchDesc.setVisibility(View.GONE);
		    lineBottom.setVisibility(View.GONE);
		    if(currentType!=TYPE_IGNORE){
		        ignoreBtn.setVisibility(View.GONE);
		    }
		}else{
			imgArrow.setBackgroundResource(R.drawable.kyx_update_up_arrow);
			line.setVisibility(View.INVISIBLE);
			descText.setVisibility(View.INVISIBLE);
		    lauchDesc.setVisibility(View.VISIBLE);
		    lineBottom.setVisibility(View.VISIBLE);
			if(currentType!=TYPE_IGNORE){
		        ignoreBtn.setVisibility(View.VISIBLE);
		    }
		    item.setExpand(true);
		}
	}
	/**
	 * Moves a game between the update and ignored lists through the manager, then redraws.
	 */
	private void ignoreOrcancelOperte(Object obj,int position,boolean isCancel){
		if(obj!=null){
			GameItem item = (GameItem)obj;
			if(isCancel){
				updateManageImpl.refreshCancelIgnoreGamesList(item);
				cancelIgnore = true;
			}else{
				// Ignoring is refused with a toast while the item has any download activity or a
				// finished download.
				if(isDownOperate(item)){
					 Toast.makeText(mActivity, getString(R.string.please_cancel_down), Toast.LENGTH_SHORT).show();return ;
				}
				updateManageImpl.refreshIgnoreGamesList(item);
			} 
			// A non-null position makes notifyAfterOperate redraw the whole list.
			notifyAfterOperate(position,false);
		}
	}
	/**
	 * Returns true when the status is any of these six; any other status, including null, lets the
	 * ignore go ahead.
	 */
	private boolean isDownOperate(GameItem gameItem){
		boolean result = false ;
		DownloadStatus status = dm.getStatus(gameItem);
		if(status == DownloadStatus.STOPED||
				status == DownloadStatus.ERROR ||
				status == DownloadStatus.STARTED ||
				status == DownloadStatus.STARTING ||
				status == DownloadStatus.WAIT||
				status == DownloadStatus.DOWNLOADED){
			result = true;
		}
		return result ;
	}
	/**
	 * A null position skips the redraw of the shortened list; reload is true only on the return
	 * from the ignore screen.
	 */
	private void notifyAfterOperate(Integer position,boolean reload){
		if(position!=null&&mRecyclerView!=null){
			adapter.notifyDataSetChanged();
		}
		if(reload){
			adapter.notifyDataSetChanged();
		}
		// Counts and the empty view are refreshed whether or not the list was redrawn.
		refreshCount();
		refreshEmptyView(); 
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_CODE_IGNORE is handled; a return from the ignore screen without any
		// un-ignore carries no such result and does nothing.
		switch (resultCode) {
		case RESULT_CODE_IGNORE:
			resultFromIgnore(requestCode,data);
			break;
		default:
			break;
		}
	}
	private void resultFromIgnore(int requestCode, Intent data){
		if(requestCode == REQUEST_CODE_UPDATE&&data!=null){
			// Reads the OPERATE_IGNORE flag from the returned extras.
			boolean isIgnore = data.getExtras().getBoolean(OPERATE_IGNORE);
			if(isIgnore){
				notifyAfterOperate(null,true);//重新刷新
			}
		} 	
		// The count line is refreshed in every case, so the ignored total in the header follows
		// any change made on the ignore screen.
		refreshCount();
	}
	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity, or the caller
		// would not receive it.
		setMyResult();
		// Resets the expand flag on every loaded item before leaving.
		clearExprand();
		cancelListener();
		super.onBackPressed();
	}
	private void setMyResult(){
		// A result is set only in ignore mode and only after an un-ignore.
		if(currentType == TYPE_IGNORE && cancelIgnore){
			Intent intent = new Intent();
			Bundle extra = new Bundle();
			extra.putBoolean(OPERATE_IGNORE, cancelIgnore);
			intent.putExtras(extra);
			setResult(RESULT_CODE_IGNORE,intent); 
		}
	}
	private void cancelListener(){
		dm.unregisterWrapListener(downloadListener);
		mInstallManager.unregisterListener(installListener); 
	}
	/**
	 * Each callback posts to the UI thread, because the adapter may only be changed there, and
	 * redraws only the row of the bean's item.
	 */
	private DownloadWraperListener downloadListener = new DownloadListenerAdapter(){
		@Override
		public void onProgress(final ManagerBean bean, long progress,
				long length, String speed, String percent) {
			super.onProgress(bean, progress, length, speed, percent);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GameItem  currentItem =(GameItem) bean.getItem();
					notifyAdapter(currentItem); 
				}
			});
		}
		@Override
		public void onError(long downloadVersion, final int errorCode,
				int status, final ManagerBean bean) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The toast text is the string resource that DownloadTools maps the error code
					// to.
					String errorStr = getString(DownloadTools.getErrorStringId(errorCode));
			        android.widget.Toast.makeText(mActivity, errorStr, Toast.LENGTH_SHORT).show();
			        GameItem  currentItem =(GameItem) bean.getItem();
					notifyAdapter(currentItem);
				}
			});
		}
		@Override
		public void onChangeStatus(int status, final ManagerBean bean) { 
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GameItem  currentItem =(GameItem) bean.getItem();
					notifyAdapter(currentItem);
				}
			});
		} 
		// Left empty, so a general data change redraws nothing here.
		@Override
		public void onDataChanged() { 
		}
	};
	private InstallListener<ManagerBean> installListener = new InstallListener<ManagerBean>() {

		@Override
		public void onSuccess(final ManagerBean bean, Boolean silent) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					notifyAdapter((GameItem)bean.getItem());
				}
			});
		}

		@Override
		public void onError(final Integer errorCode, Throwable ex,
				final ManagerBean bean) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Both branches show a toast built from the bean's own error code, not
					// errorCode, and then redraw the row.
					if(errorCode.intValue()!=-8001&&errorCode.intValue()!=-8002){
						String errorStr = InstallTools.getDetailErrorString(mActivity, bean.getErrorCode());
		                Toast.makeText(mActivity, errorStr, Toast.LENGTH_SHORT).show();
					}else{
						String errorStr = InstallTools.getDetailErrorString(mActivity, bean.getErrorCode());
		                Toast.makeText(mActivity, errorStr, Toast.LENGTH_SHORT).show();
					}
					notifyAdapter((GameItem)bean.getItem());
				}
			});
		}

		@Override
		public void onProgress(final Long progress, final Long progressMax,
				Long currentItemSize, final Long currentItemUnzip,
				final ManagerBean bean) {
			// The item is read on the callback's thread and captured for the posted redraw.
			final GameItem  currentItem =(GameItem) bean.getItem();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					notifyAdapter(currentItem);
				}
			});
		}

		@Override
		public void verifyComplete(ManagerBean bean) {
			// Posts an empty task, so verification completion changes nothing on screen.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}

		@Override
		public void onPrepare(Boolean silent,final ManagerBean bean) {
			final GameItem gameItem = (GameItem)bean.getItem();
			// Marks the item's history bean as verified on the callback's thread before the row is
			// redrawn; this needs a history bean for the item.
			dm.getHistoryBean(gameItem).setVerify(true);
			runOnUiThread(new Runnable() {
				@Override 
				public void run() {
					
					notifyAdapter((GameItem)bean.getItem());
				}
			});
		}

		@Override
		public void onCancel(ManagerBean bean) { 
			final GameItem gameItem = (GameItem)bean.getItem();
			runOnUiThread(new Runnable() {
				@Override 
				public void run() { 
					notifyAdapter(gameItem);
				}
			});
		} 

		@Override
		public void notifyData() {
			
		}
		@Override
		public boolean continueProcess() {
			// Returns false for every call.
			return false;
		}
		@Override
		public void onInstallApk(ManagerBean bean) {
			
		}
		@Override
		public void onLoadAttributes(ManagerBean bean, Mainifest mainifest,
				String loadApkPath) {
			
		}
		@Override
		public void onConfirmDataPath(String dataPath, ManagerBean data,
				String loadApkPath) {
			
		}
		@Override
		public void onLaunchSystemInstall(ManagerBean bean) {
		}
	};
    /**
     * Linear search that stops at the first row matching by identity, case-insensitive package
     * name or equal appid. With rows A, B, C and an item sharing B's appid, it returns 1; with no
     * match it returns datas.size(), one past the last row.
     */
    private int getIndex(GameItem item){
    	int index = 0;
    	for(GameItem gameItem:datas){
    		if(gameItem == item||(gameItem.getPackagename().equalsIgnoreCase(item.getPackagename())||(gameItem.getAppid().longValue()==item.getAppid().longValue()))){
    			break;
    		}else{
    			index++;
    		}
    	}
    	return index;
    }
    /**
     * Redraws a single row; when no adapter exists yet, nothing is notified.
     */
    private void notifyAdapter(GameItem currentItem){
		int position = getIndex(currentItem);
		if(adapter!=null){
			adapter.notifyItemChanged(position);
		}
    }
    /**
     * A null list is skipped; otherwise every item's expand flag is cleared.
     */
    private void clearExprand(){
    	if(datas!=null){
        	for(GameItem item:datas){
        		item.setExpand(false);
        	}
        }
    }
}
