/*
 * Shows one of four state panels (empty, network, error, loading) inside a single parent view and
 * hides the other three. The constructor finds each panel and its child views through the init
 * methods, caches them in fields and starts the loading animation at once. After that, the show
 * and dismiss methods only toggle visibility on those cached views. They need a non-null parent at
 * construction and all four layout ids present under it. Getters and setters expose or replace
 * each cached view.
 */
package com.selvatix.mobile.market.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.utils.KyxAnimationUtil;

/**
 * 空、网络、错误、加载状态视图
 *
 */
public class StateView {
	private View parentView;
	private RelativeLayout emptyLayout;
	private ImageView emptyImg;
	private TextView emptyDescView;
	private TextView emptyBtn;
	private RelativeLayout networkLayout;
	private TextView networkDescView;
	private TextView networkBtn;
	private RelativeLayout errorLayout;
	private TextView errorDescView;
	private TextView errorBtn;
	private RelativeLayout loadingLayout;
	private TextView loadingDescView;
	private ImageView loadingImg;
	
	/**
	 * A null parent skips every lookup and leaves all fields null, while the show and dismiss
	 * methods dereference the parent and the layouts.
	 */
	public StateView(View parentView, Context ctx) {
		if (null != parentView) {
			this.parentView = parentView;
			initAllViews(parentView, ctx);
		}
	}
	
	/**
	 * The order among panels does not matter because each init touches only its own fields.
	 * Calling this again re-finds only fields that are still null, but it always restarts the
	 * loading animation.
	 */
	public void initAllViews(View parentView, Context ctx) {
		initEmptyView(parentView);
		initNetworkView(parentView);
		initErrorView(parentView);
		initLoadingView(parentView, ctx);
	}
	
	/**
	 * Each field is looked up only while it is null, so a view set earlier is kept. The image is
	 * found from the parent, but the text and button are found inside emptyLayout, so the layout
	 * lookup must come first and must succeed.
	 */
	public void initEmptyView(View parentView) {
		if (null == emptyLayout) {
			emptyLayout = (RelativeLayout) parentView.findViewById(R.id.empty_layout);
		} 
		
		if (null == emptyImg) {
			emptyImg = (ImageView) parentView.findViewById(R.id.empty_img);
		}
		
		if (null == emptyDescView) {
			emptyDescView = (TextView) emptyLayout.findViewById(R.id.empty_text_show);
		}
		
		if (null == emptyBtn) {
			emptyBtn = (TextView) emptyLayout.findViewById(R.id.empty_btn);
		}
	}
	
	public void initNetworkView(View parentView) {
		if (null == networkLayout) {
			networkLayout = (RelativeLayout) parentView.findViewById(R.id.network_layout);
		}
		
		if (null == networkDescView) {
			networkDescView = (TextView) networkLayout.findViewById(R.id.network_text_show);
		}
		
		if (null == networkBtn) {
			networkBtn = (TextView) networkLayout.findViewById(R.id.network_btn);
		}
	}
	
	public void initErrorView(View parentView) {
		if (null == errorLayout) {
			errorLayout = (RelativeLayout) parentView.findViewById(R.id.error_layout);
		}
		
		if (null == errorDescView) {
			errorDescView = (TextView) errorLayout.findViewById(R.id.error_text_show);
		}
		
		if (null == errorBtn) {
			errorBtn = (TextView) errorLayout.findViewById(R.id.error_btn);
		}
	}
	
	/**
	 * Unlike the lookups, the animation call has no guard, so it runs on every call whatever the
	 * panel's visibility.
	 */
	public void initLoadingView(View parentView, Context ctx) {
		if (null == loadingLayout) {
			loadingLayout = (RelativeLayout) parentView.findViewById(R.id.loading_layout);
		}
		
		if (null == loadingImg) {
			loadingImg = (ImageView) loadingLayout.findViewById(R.id.loading_img);
		}
		
		if (null == loadingDescView) {
			loadingDescView = (TextView) loadingLayout.findViewById(R.id.loading_text_show);
		}
		
		KyxAnimationUtil.startLoadingAni(loadingImg, ctx);
	}
	
	/**
	 * Sets the parent and this panel to VISIBLE and the other three to GONE, so only one panel
	 * shows whatever the previous state. Each show method follows this shape with its own panel.
	 */
	public void showEmptyView() {
		parentView.setVisibility(View.VISIBLE);
		emptyLayout.setVisibility(View.VISIBLE);
		
		loadingLayout.setVisibility(View.GONE);
		networkLayout.setVisibility(View.GONE);
		errorLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Hides the parent and this panel only. The other panels keep their visibility, which is
	 * already GONE after any show call.
	 */
	public void dismissEmptyView() {
		parentView.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.GONE);
	}
	
	public void showNetworkView() {
		parentView.setVisibility(View.VISIBLE);
		networkLayout.setVisibility(View.VISIBLE);
		
		loadingLayout.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.GONE);
		errorLayout.setVisibility(View.GONE);
	}
	
	public void dismissNetworkView() {
		parentView.setVisibility(View.GONE);
		networkLayout.setVisibility(View.GONE);
	}
	
	public void showErrorView() {
		parentView.setVisibility(View.VISIBLE);
		errorLayout.setVisibility(View.VISIBLE);
		
		loadingLayout.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.GONE);
		networkLayout.setVisibility(View.GONE);
	}
	
	public void dismissErrorView() {
		parentView.setVisibility(View.GONE);
		errorLayout.setVisibility(View.GONE);
	}
	
	public void showLoadingView() {
		parentView.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);
		
		errorLayout.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.GONE);
		networkLayout.setVisibility(View.GONE);
	}
	
	public void dismissLoadingView() {
		parentView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
	}

	/**
	 * @return the parentView
	 */
	public View getParentView() {
		return parentView;
	}

	/**
	 * @param parentView the parentView to set
	 */
	public void setParentView(View parentView) {
		// Does not re-run the lookups, so the panel fields still point at views found under the
		// previous parent while visibility calls now target this one.
		this.parentView = parentView;
	}

	/**
	 * @return the emptyLayout
	 */
	public RelativeLayout getEmptyLayout() {
		return emptyLayout;
	}

	/**
	 * @param emptyLayout the emptyLayout to set
	 */
	public void setEmptyLayout(RelativeLayout emptyLayout) {
		// The description and button fields keep the views found inside the old layout.
		this.emptyLayout = emptyLayout;
	}

	/**
	 * @return the emptyImg
	 */
	public ImageView getEmptyImg() {
		return emptyImg;
	}

	/**
	 * @param emptyImg the emptyImg to set
	 */
	public void setEmptyImg(ImageView emptyImg) {
		this.emptyImg = emptyImg;
	}

	/**
	 * @return the emptyDescView
	 */
	public TextView getEmptyDescView() {
		return emptyDescView;
	}

	/**
	 * @param emptyDescView the emptyDescView to set
	 */
	public void setEmptyDescView(TextView emptyDescView) {
		this.emptyDescView = emptyDescView;
	}

	/**
	 * @return the emptyBtn
	 */
	public TextView getEmptyBtn() {
		return emptyBtn;
	}

	/**
	 * @param emptyBtn the emptyBtn to set
	 */
	public void setEmptyBtn(TextView emptyBtn) {
		this.emptyBtn = emptyBtn;
	}

	/**
	 * @return the networkLayout
	 */
	public RelativeLayout getNetworkLayout() {
		return networkLayout;
	}

	/**
	 * @param networkLayout the networkLayout to set
	 */
	public void setNetworkLayout(RelativeLayout networkLayout) {
		this.networkLayout = networkLayout;
	}

	/**
	 * @return the networkDescView
	 */
	public TextView getNetworkDescView() {
		return networkDescView;
	}

	/**
	 * @param networkDescView the networkDescView to set
	 */
	public void setNetworkDescView(TextView networkDescView) {
		this.networkDescView = networkDescView;
	}

	/**
	 * @return the networkBtn
	 */
	public TextView getNetworkBtn() {
		return networkBtn;
	}

	/**
	 * @param networkBtn the networkBtn to set
	 */
	public void setNetworkBtn(TextView networkBtn) {
		this.networkBtn = networkBtn;
	}

	/**
	 * @return the errorLayout
	 */
	public RelativeLayout getErrorLayout() {
		return errorLayout;
	}

	/**
	 * @param errorLayout the errorLayout to set
	 */
	public void setErrorLayout(RelativeLayout errorLayout) {
		this.errorLayout = errorLayout;
	}

	/**
	 * @return the errorDescView
	 */
	public TextView getErrorDescView() {
		return errorDescView;
	}

	/**
	 * @param errorDescView the errorDescView to set
	 */
	public void setErrorDescView(TextView errorDescView) {
		this.errorDescView = errorDescView;
	}

	/**
	 * @return the errorBtn
	 */
	public TextView getErrorBtn() {
		return errorBtn;
	}

	/**
	 * @param errorBtn the errorBtn to set
	 */
	public void setErrorBtn(TextView errorBtn) {
		this.errorBtn = errorBtn;
	}

	/**
	 * @return the loadingLayout
	 */
	public RelativeLayout getLoadingLayout() {
		return loadingLayout;
	}

	/**
	 * @param loadingLayout the loadingLayout to set
	 */
	public void setLoadingLayout(RelativeLayout loadingLayout) {
		this.loadingLayout = loadingLayout;
	}

	/**
	 * @return the loadingDescView
	 */
	public TextView getLoadingDescView() {
		return loadingDescView;
	}

	/**
	 * @param loadingDescView the loadingDescView to set
	 */
	public void setLoadingDescView(TextView loadingDescView) {
		this.loadingDescView = loadingDescView;
	}

	/**
	 * @return the loadingImg
	 */
	public ImageView getLoadingImg() {
		return loadingImg;
	}

	/**
	 * @param loadingImg the loadingImg to set
	 */
	public void setLoadingImg(ImageView loadingImg) {
		// The animation started in initLoadingView stays on the old image. A later initLoadingView
		// call animates this one, since the non-null field is not looked up again.
		this.loadingImg = loadingImg;
	}
}
