/*
 * Runs a search screen with a text box and clear button, a list of past search keys kept by
 * CacheDataUtils, and a panel of recommended keywords fetched over HTTP. A search starts from the
 * search button, a history row or a recommended keyword, and each opens SearchResultActivity with
 * the key under "key". The search button and type "2" keywords first write the key to history and
 * reload the list. A history row searches without writing history. historyDatas is one list shared
 * by refreshHistory, the adapter and the row click handler, so it must be reloaded after every
 * history write or clear. Leaving by back sets result 20021, which the caller can use to reload
 * its own history, as onActivityResult does here.
 */
package com.selvatix.mobile.market.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selvatix.core.analytics.v1.domain.AnalyticsPolicy;
import com.selvatix.core.analytics.v1.statistics.AnalyticsType;
import com.selvatix.core.analytics.v1.statistics.EventId;
import com.selvatix.core.analytics.v1.statistics.StatisticsUtils;
import com.selvatix.core.analytics.v1.statistics.bean.IndexLogBean;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.adapters.SearchHistoryAdapter;
import com.selvatix.mobile.market.beans.SearchHot;
import com.selvatix.mobile.market.dir.DirManager;
import com.selvatix.mobile.market.http.ApiUrl;
import com.selvatix.mobile.market.http.DaoAPI;
import com.selvatix.mobile.market.http.DaoListenerAdapter;
import com.selvatix.mobile.market.http.DaoRequest;
import com.selvatix.mobile.market.http.ResponseResult;
import com.selvatix.mobile.market.http.impl.URLConnectionDaoAPI;
import com.selvatix.mobile.market.http.utils.HttpUtils;
import com.selvatix.mobile.market.interfaces.DialogListener;
import com.selvatix.mobile.market.utils.CacheDataUtils;
import com.selvatix.mobile.market.utils.ViewUtils;
import com.selvatix.mobile.market.widget.HotTextViewLayout;
import com.selvatix.mobile.market.widget.KyxListView;
import com.selvatix.mobile.market.widget.dialog.GuiderDialog;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	private EditText searchEdit;
	private ImageView clearBtn,searchBtn;
	private KyxListView searchHistoryLv;
	/**
	 * Read from the "searchKey" extra and used only as the box's hint, which the search button
	 * falls back to when the box is empty.
	 */
	private String searchKey;
	private SearchHistoryAdapter historyAdapter;
	private List<String> historyDatas;
	private LinearLayout mKeywordsLayout;
	/**
	 * Built on the first clear request and reused afterwards.
	 */
	GuiderDialog guiderDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			searchKey = extras.getString("searchKey", "");
		}
		initView();
		// The page-view log is sent in a catch-all block, so a logging failure of any kind cannot
		// stop the screen from opening.
		try {
			IndexLogBean log = new IndexLogBean(AnalyticsType.ROOT_SEARCH_MODULE);
			log.setEventid(EventId.EVENT_SEARCH_PV);
			StatisticsUtils.sendLog(getApplicationContext(), log, AnalyticsPolicy.REALTIME);
		} catch (Throwable e) {
		}

		// Must exist before refreshHistory runs below, because refreshHistory clears and refills
		// this list and hands it to the adapter.
		historyDatas = new ArrayList<String>();
		
		historyAdapter  = new SearchHistoryAdapter(this);
		searchHistoryLv.setAdapter(historyAdapter);
		
		if(searchEdit != null && searchKey != null && !TextUtils.isEmpty(searchKey)){
			searchEdit.setHint(searchKey);
		}
		
		refreshHistory();
		requestHotDatas();
	}
	
	private void initView(){
		searchBtn = (ImageView)findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(this);
		searchEdit = (EditText)findViewById(R.id.searchEdit);
		searchEdit.addTextChangedListener(watcher);
		searchHistoryLv = (KyxListView)findViewById(R.id.searchHistoryLv);
		clearBtn = (ImageView)findViewById(R.id.clearBtn);
		clearBtn.setOnClickListener(this);
		
		// The clear-history footer sits just after the last history row, at position
		// historyDatas.size(), and onItemClick relies on that position.
		View clearHistoryItemView = LayoutInflater.from(this).inflate(R.layout.item_search_history_clear,null);
		ViewUtils.relayoutViewHierarchy(clearHistoryItemView);
		searchHistoryLv.addFooterView(clearHistoryItemView);
		searchHistoryLv.setOnItemClickListener(this);
		mKeywordsLayout = (LinearLayout)findViewById(R.id.hotLinear);
	}
	
	/**
	 * Shows the clear button only while the box holds text.
	 */
	private TextWatcher watcher = new TextWatcher(){

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if(!TextUtils.isEmpty(s)){
				clearBtn.setVisibility(View.VISIBLE);
			}else{
				clearBtn.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void afterTextChanged(Editable s) {}
		
	};
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.clearBtn:
			clearBtn.setVisibility(View.GONE);
			searchEdit.setText("");
			break;
		case R.id.searchBtn:
			
			String key = searchEdit.getText().toString();
			
			// An empty box searches for the hint instead. For example, text "" with hint "maps"
			// searches "maps".
			if(TextUtils.isEmpty(key) && searchEdit.getHint() != null){
				key = searchEdit.getHint().toString();
			}
			
			if(!TextUtils.isEmpty(key)){
				CacheDataUtils.writeSearchHistory(key);
				refreshHistory();
				Intent searchIntent = new Intent(this, SearchResultActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("key", key);
				searchIntent.putExtras(bundle);
				// Request code 10020 pairs with the check in onActivityResult.
				startActivityForResult(searchIntent, 10020);
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// History is reloaded only when the result screen opened with 10020 returns 20021.
		if(requestCode == 10020 && resultCode == 20021){
			refreshHistory();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch(parent.getId()){
		case R.id.searchHistoryLv:
			// With 3 saved keys, rows 0 to 2 are keys and position 3 is the footer. Any higher
			// position is ignored.
			if(position <= historyDatas.size()){
				if(position == historyDatas.size()){//清除搜索历史
					// Tapping the footer with no history does nothing.
					if(historyDatas.size() != 0){
						cleanHistory();
					}
				}else if(historyDatas!=null && historyDatas.size() > 0){
					// Unlike the search button, this does not write history again and does not
					// wait for a result.
					searchEdit.setText(historyDatas.get(position));
					Intent searchIntent = new Intent(this, SearchResultActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("key", historyDatas.get(position));
					searchIntent.putExtras(bundle);
					startActivity(searchIntent);
				}
			}
			break;
		}
	}
	
	private void cleanHistory() {

		if(guiderDialog == null){
			// The right button clears the stored history and reloads the list. The left button
			// only closes the dialog.
			guiderDialog = new GuiderDialog(this, 3, new DialogListener() {
				
				@Override
				public void rightButtonService(Object obj) {
					CacheDataUtils.clearSearchHistory();
					refreshHistory();
					guiderDialog.dismiss();
				}
				
				@Override
				public void leftButtonService(Object obj) {
					guiderDialog.dismiss();
				}
			});
		}
		// The title is set again before every show, including on the reused dialog.
		guiderDialog.setTitleText(getString(R.string.search_clean_history_dialog_tip));
		guiderDialog.show();
	}

	private void requestHotDatas(){
		// Builds a GET request for recommended keywords, with caching turned on and a cache
		// directory under "/cache/servers".
		String url = HttpUtils.createGetUrl(this, ApiUrl.API_SEARCHWORDRECOMMEND());
		DaoAPI mDaoAPI = new URLConnectionDaoAPI();
		mDaoAPI.setCachePath(DirManager.getInstance().getPath("/cache/servers"));
		DaoRequest request = new DaoRequest();
		request.setCache(true);
		request.setCacheAndRefresh(true);
		request.setUrl(url);
		mDaoAPI.get(request,
				new DaoListenerAdapter<ResponseResult<SearchHot>>() {
					@Override
					public void onLoaded(ResponseResult<SearchHot> result) {
						
						if(result.getRows() != null){
							List<SearchHot> hotDatas = result.getRows();
							// Old keyword views are removed first, so a second load does not pile
							// onto the first. The new HotTextViewLayout is not kept: it is given
							// the panel, the data and the click listener.
							mKeywordsLayout.removeAllViews();
							new HotTextViewLayout(SearchActivity.this,
									textViewOnClickListener, mKeywordsLayout, hotDatas);
						}
					}
					
					@Override
					public void onEmpty() {
						super.onEmpty();
						// An empty response clears any keywords shown earlier.
						mKeywordsLayout.removeAllViews();
					}
					
					@Override
					public void onError(int statusCode) {
						super.onError(statusCode);
					}
				});
	}
	private HotTextViewLayout.TextViewOnClickListener textViewOnClickListener = new HotTextViewLayout.TextViewOnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Each keyword view carries its SearchHot as its tag. A view without one is ignored.
			SearchHot hot = (SearchHot)v.getTag();
			if(hot == null)
				return;
			// Type "1" opens the detail screen with gv_id parsed as a long. A non-numeric id such
			// as "abc" throws, and the catch shows a toast with the title instead.
			if(hot.getType().equals("1")){
				Intent intent;
				try {
					intent = new Intent(SearchActivity.this, DetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putLong("appid", Long.valueOf(hot.getGv_id()));
					bundle.putString("title", hot.getTitle());
					intent.putExtras(bundle);
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(SearchActivity.this, getString(R.string.edit_error)+hot.getTitle(), Toast.LENGTH_SHORT).show();
				}
			}else if(hot.getType().equals("2")){
				// Type "2" treats the title as a search key and follows the search-button path
				// without waiting for a result. Other types do nothing.
				String key = hot.getTitle();
				if(!TextUtils.isEmpty(key)){
					CacheDataUtils.writeSearchHistory(key);
					refreshHistory();
					Intent searchIntent = new Intent(SearchActivity.this, SearchResultActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("key", key);
					searchIntent.putExtras(bundle);
					startActivity(searchIntent);
				}
			}
		}
	};
	
	private void refreshHistory(){
		// Cleared before reading, so a null result from the cache leaves an empty list rather than
		// stale keys.
		historyDatas.clear();
		List<String> historyKeys = CacheDataUtils.readSearchHistorys();
		
		if(historyKeys != null){
			historyDatas.addAll(historyKeys);
		}
		
		historyAdapter.setDatas(historyDatas);
		historyAdapter.notifyDataSetChanged();
	}
	
	
	@Override
	public void backOnClick(View view) {
		// Set before closing, so the caller's onActivityResult receives 20021.
		setResult(20021);
		super.backOnClick(view);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // Only the first press is handled here. Repeat events go to the default handling.
		 if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			setResult(20021);
			finish();
			return true;
		 }
		 
		 return super.onKeyDown(keyCode, event);
	}
	
}
