/*
 * Lists local games that can be uninstalled, taken from the ApplicationStore singleton into a
 * RecyclerView, and shows an empty state when there are none. Tapping a row records its position
 * and starts an uninstall unless the item is a NES file. The list reloads on a REFRESH_UNINSTALL
 * broadcast and redraws on package add or remove callbacks from the store. onCreate makes both
 * registrations and onDestroy undoes them. notifyDatas refreshes the adapter and switches between
 * the list with its count text and the empty view.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.adapters.UninstallAdapter;
import com.selvatix.mobile.market.interfaces.OnRecyclerViewItemClickListener;
import com.selvatix.mobile.market.utils.uninstall.ApplicationStore;
import com.selvatix.mobile.market.widget.StateView;

import java.util.List;

public class UninstallActivity extends BaseActivity {

	private UninstallAdapter adapter;

	private List<GameItem> datas;
	private RecyclerView mRecyclerView;
	private LinearLayoutManager manager;
	private TextView textViewCount;
	private StateView stateUi;
	private Activity mActivity;
	private final String GAME_TYPE_NES = "nes";

	/**
	 * Key that tells notifyDatas to do a full reload, which swaps datas into the adapter, unlike a
	 * position or null.
	 */
	private final int INIT = -2;

	/**
	 * Set after the first load from an initialized store, so later initData calls reload only when
	 * the store flags a refresh.
	 */
	private boolean init;

	/**
	 * Set only when an uninstall was started; notifyDatas checks it against -1 before redrawing
	 * for a position key.
	 */
	private int removePosition = -1;

	private int clickPosition = -1;

	public final static String REFRESH_UNINSTALL = "refresh_uninstall";

	public OnRecyclerViewItemClickListener onRecyclerViewItemClickListener = new OnRecyclerViewItemClickListener() {

		@Override
		public void onItemClick(View view, Object obj, int position) {
			GameItem mGameItem = (GameItem)obj;
			clickPosition = position;
			uninstal(mGameItem, mActivity, position);
		}
	};
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			initData();
		}
	};

	private ApplicationStore.PackageListener packageListener = new ApplicationStore.PackageListener() {

		@Override
		public void packageRemoved(String packagename) {
			// Removals are ignored until a row has been tapped.
			if(clickPosition != -1) {
				notifyDatas(clickPosition);
			}
		}

		@Override
		public void packageAdded(String packagname) {
			notifyDatas(null);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setInit(-2, 0, 0, 0);
		setContentView(R.layout.activity_uninstall_layout);

		mActivity = this;
		initView();
		initData();
		registerReciver();
		registListener();
	}

	private void registListener() {
		ApplicationStore.getInstance().registerListener(packageListener);
	}

	private void initData() {
		if(adapter == null) {
			// datas may still be null on the first call; the loaded list reaches the adapter
			// through setDatas in notifyDatas.
			adapter = new UninstallAdapter(datas, getApplicationContext());
		}

		ApplicationStore instance = ApplicationStore.getInstance();
		// The first call with an initialized store loads; after that only isRefresh triggers a
		// load, and the flag is cleared here so each refresh is used once.
		if((instance.isInit() && !init) || instance.isRefresh()) {
			datas = instance.getLocalGames();
			notifyDatas(INIT);
			init = true;
			instance.setRefresh(false);
			adapter.setOnRecyclerViewItemClickListener(onRecyclerViewItemClickListener);
			mRecyclerView.setAdapter(adapter);
		}
	}

	private void initView() {
		setReturnText(getApplicationContext().getResources().getString(R.string.uninstall));
		this.textViewCount = (TextView)findViewById(R.id.kyx_count);
		RelativeLayout satateLayout = (RelativeLayout)findViewById(R.id.kyx_state);
		this.stateUi = new StateView(satateLayout, mActivity);
		stateUi.getEmptyDescView().setText(mActivity.getResources().getString(R.string.install_none));
		stateUi.getEmptyBtn().setVisibility(View.GONE);
		this.mRecyclerView = (RecyclerView)findViewById(R.id.kyx_uninstall_recyclerview);
		manager = new LinearLayoutManager(mActivity);
		manager.setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(manager);
		mRecyclerView.setItemAnimator(null);
		mRecyclerView.setHasFixedSize(true);
		// Starts in the empty state; notifyDatas shows the list once data with at least one item
		// arrives.
		emptyShow();
	}

	private void uninstal(GameItem item, Context context, int position) {
		String fileType = item.getFileType();
		String packagename = item.getPackagename();
		// Items whose file type equals "nes" in any letter case are not uninstalled and do not set
		// removePosition.
		if(!GAME_TYPE_NES.equalsIgnoreCase(fileType)) {
			MobileUtils.uninstall(context, packagename);
			removePosition = position;
		}
	}

	private void registerReciver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(REFRESH_UNINSTALL);
		mActivity.registerReceiver(broadcastReceiver, filter);
	}

	private void notifyDatas(Integer key) {
		if(datas == null || adapter == null) return;
		int size = datas.size();
		// For a position key the adapter is redrawn only if an uninstall was started. For example,
		// key 4 with removePosition -1 skips the redraw, yet the count and visibility below still
		// update from datas.size().
		if(key == null || INIT != key) {
			if(key == null || removePosition != -1) {
				adapter.notifyDataSetChanged();
			}
		} else {
			adapter.setDatas(datas);
			adapter.notifyDataSetChanged();
		}

		if(size == 0) {
			mRecyclerView.setVisibility(View.GONE);
			textViewCount.setVisibility(View.GONE);
			stateUi.showEmptyView();
		} else {
			stateUi.dismissEmptyView();
			mRecyclerView.setVisibility(View.VISIBLE);
			textViewCount.setVisibility(View.VISIBLE);
			textViewCount.setText(
				getApplicationContext().getResources().getString(R.string.support_uninstall, size));
		}
	}

	private void emptyShow() {
		mRecyclerView.setVisibility(View.GONE);
		textViewCount.setVisibility(View.GONE);
		stateUi.showEmptyView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the receiver and listener registrations made in onCreate.
		mActivity.unregisterReceiver(broadcastReceiver);
		ApplicationStore.getInstance().unregisterListener(packageListener);
	}

}
