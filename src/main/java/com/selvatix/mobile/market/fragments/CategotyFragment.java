/*
 * Fragment that shows a vertical list of game categories with pull-to-refresh. On creation it
 * fills a shared list with eleven built-in categories and attaches an adapter over that list. It
 * then requests the category list from the server through a cached GET. A successful response
 * replaces the list contents in place and notifies the adapter. Every response path stops the
 * refresh spinner, and vertical scrolling is driven by the header translation that the base
 * class's controller supplies.
 */
package com.selvatix.mobile.market.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.adapters.CategoryAdapter;
import com.selvatix.mobile.market.beans.Category;
import com.selvatix.mobile.market.dir.Dir;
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
import com.selvatix.mobile.market.utils.ViewUtils;
import com.selvatix.mobile.market.widget.ObservableRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class CategotyFragment extends KyxBaseFragment {
	private SwipeRefreshLayout		mSwipeRefreshWidget;
	/**
	 * Holds the last visible adapter position from onScrolled, which can be -1 when nothing is
	 * laid out; onScrollStateChanged compares it with the adapter's item count.
	 */
	private int						lastVisibleItem;
	
	private CategoryAdapter			categoryAdapter;

	/**
	 * The adapter is built over this same list instance, so clearing and refilling it and then
	 * calling notifyDataSetChanged updates the screen.
	 */
	protected List<Category>		datas		= new ArrayList<Category>();

	/**
	 * Icons line up with the default categories index by index; for example, index 2 pairs
	 * category_icon_emulator with the third title.
	 */
	int[]							intArray	= new int[] { R.drawable.category_icon_new,
														  R.drawable.category_icon_big,
														  R.drawable.category_icon_emulator,
														  R.drawable.category_icon_multiplayer,
														  R.drawable.category_icon_remote,
														  R.drawable.category_icon_role,
														  R.drawable.category_icon_casual,
														  R.drawable.category_icon_action,
														  R.drawable.category_icon_sports,
														  R.drawable.category_icon_chess,
														  R.drawable.category_icon_racing };

	private ObservableRecyclerView	mRecyclerView;
	
	private LinearLayoutManager		manager;
	
	protected View					view_header_placeholder;

	public CategotyFragment() {
		super();
	}

	public CategotyFragment(int mPosition, ScrollController mController) {
		super(mPosition, mController);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// Inflated with a null parent, so layout params from the XML root are not resolved against
		// the container.
		View mView = inflater.inflate(R.layout.fragment_category, null);
		mSwipeRefreshWidget = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_refresh_widget);
		// Set the OnRefreshListener
		mSwipeRefreshWidget.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				requestCategoryList(true);
			}
		});
		// This can be used to set a custom distance from top
		mSwipeRefreshWidget.setProgressViewOffset(false, 0,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getActivity()
						.getResources().getDisplayMetrics()));
		// Allow the widget to take over the screen when the pull happens
		 mSwipeRefreshWidget.setProgressViewOffset(false,
		 (int) (200 * ViewUtils.SCALE), (int) (220 * ViewUtils.SCALE));
		mSwipeRefreshWidget.setProgressBackgroundColorSchemeColor(getResources().getColor(
				R.color.kyx_ffffff));
		mSwipeRefreshWidget.setColorSchemeColors(getResources().getColor(R.color.kyx_ff833f));
		// -------------------------------------------------------------------------------
		mRecyclerView = (ObservableRecyclerView) mView.findViewById(R.id.kyx_category_recyclerview);
		mRecyclerView.setScrollCallBack(this);
		manager = new LinearLayoutManager(getActivity());
		manager.setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				if (newState == RecyclerView.SCROLL_STATE_IDLE
						&& lastVisibleItem + 1 == categoryAdapter.getItemCount()) {

				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Updated on every scroll event so the idle-state check sees the current bottom
				// position.
				lastVisibleItem = manager.findLastVisibleItemPosition();
			}
		});
		mRecyclerView.setLayoutManager(manager);
		// With no item animator, replacing the whole list through notifyDataSetChanged shows no
		// change animations.
		mRecyclerView.setItemAnimator(null);
		mRecyclerView.setHasFixedSize(true);
		// Defaults must be installed first: the adapter has to exist before the request's onLoaded
		// calls notifyDataSetChanged on it.
		initDefaultData();
		requestCategoryList(false);
		return mView;
	}

	/**
	 * 初始化默认分类的内容
	 */
	private void initDefaultData() {
		String[] mTitleArrays = getResources().getStringArray(R.array.category_title_array);
		datas.clear();
		// category_title_array must hold at least eleven entries, or indexing up to 10 throws
		// ArrayIndexOutOfBoundsException.
		datas.add(new Category(-1, mTitleArrays[0], 0, intArray[0]));
		datas.add(new Category(-2, mTitleArrays[1], 0, intArray[1]));
		datas.add(new Category(-3, mTitleArrays[2], 1, intArray[2]));
		datas.add(new Category(-5, mTitleArrays[3], 0, intArray[3]));
		datas.add(new Category(-6, mTitleArrays[4], 0, intArray[4]));
		datas.add(new Category(8, mTitleArrays[5], 0, intArray[5]));
		datas.add(new Category(10, mTitleArrays[6], 0, intArray[6]));
		datas.add(new Category(14, mTitleArrays[7], 0, intArray[7]));
		datas.add(new Category(9, mTitleArrays[8], 0, intArray[8]));
		datas.add(new Category(6, mTitleArrays[9], 0, intArray[9]));
		datas.add(new Category(5, mTitleArrays[10], 0, intArray[10]));
		// The adapter is created only once, and later calls reattach the same adapter, which still
		// wraps datas.
		if (categoryAdapter == null) {
			categoryAdapter = new CategoryAdapter(getActivity(), datas);
		}
		mRecyclerView.setAdapter(categoryAdapter);
	}

	@Override
	public void refresh(boolean isInited) {

	}

	@Override
	public void scroll() {
		// Runs only after the view exists and while it is visible, moving the list to match the
		// header's vertical translation.
		if (mRecyclerView != null && mRecyclerView.getVisibility() == View.VISIBLE) {
			float scaleY = mController.getHeaderTransY();
			mRecyclerView.scrollVerticallyTo(scaleY);
		}
	}
	
	@Override
	public Scrollable getScrollView() {
		return mRecyclerView;
	}

	// ------------------------------------------------------------------------

	private void requestCategoryList(final boolean onlyWifi) {
		String url = HttpUtils.createGetUrl(getActivity(), ApiUrl.API_GAME_CATEGORY());
		DaoAPI dao = new URLConnectionDaoAPI();
		DaoRequest request = new DaoRequest();
		// getPath returns null if DirManager.init has not run or found no files dir.
		dao.setCachePath(DirManager.getInstance().getPath(Dir.CACHE_DATA));
		request.setCache(true);
		request.setUrl(url);
		// Only the pull-to-refresh call passes true, which adds setCacheAndRefresh; the initial
		// load passes false and keeps only plain caching.
		if (onlyWifi) {
			// 刷新缓存
			request.setCacheAndRefresh(true);
		}
		dao.get(request, new DaoListenerAdapter<ResponseResult<Category>>() {
			@Override
			public void onLoaded(ResponseResult<Category> responseResult) {
				// 处理接口获取的json数据
				if (responseResult != null) {
					// Server rows replace the built-in defaults entirely, not merge with them.
					datas.clear();
					datas.addAll(responseResult.getRows());
					categoryAdapter.notifyDataSetChanged();
					}
				// Called whether or not the result was null, so the spinner stops on every loaded
				// response.
				refreshWidgetState();
				};

				@Override
				public void onEmpty() {
					super.onEmpty();
					// Empty and error responses also stop the spinner; the default categories stay
					// on screen.
					refreshWidgetState();
				}

				@Override
				public void onError(int code) {
					super.onError(code);
					refreshWidgetState();

				}

				/**
				 * 使终止刷新
				 */
				private void refreshWidgetState() {
					// The initial load never starts the spinner, so this check makes ending a
					// refresh a no-op in that case.
					if (mSwipeRefreshWidget.isRefreshing()) {
						mSwipeRefreshWidget.setRefreshing(false);
					}
				}
			});
	}
}
