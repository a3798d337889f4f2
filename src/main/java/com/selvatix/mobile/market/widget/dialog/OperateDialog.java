/*
 * Base dialog with a full-screen translucent style. All three setContentView overloads pass the
 * content through ViewUtils.relayoutViewHierarchy and stretch it to MATCH_PARENT in both
 * directions.
 */
package com.selvatix.mobile.market.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.utils.ViewUtils;

/**
 * 对话框
 *
 *
 */
public class OperateDialog extends Dialog {

	private Context mContext;
	private View view;

	public OperateDialog(Context context) {
		super(context, R.style.FullScreenTranslucentDialog );
		mContext = context;
	}

	@Override
	public void setContentView(int layoutResID) {
		view = LayoutInflater.from(mContext).inflate(layoutResID, null);
		ViewUtils.relayoutViewHierarchy(view);
		ViewGroup.LayoutParams params= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		super.setContentView(view,params);
	}
	
	@Override
	public void setContentView(View view) {
		ViewGroup.LayoutParams params= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		ViewUtils.relayoutViewHierarchy(view);
		super.setContentView(view,params );
	}

	/**
	 * Any params the caller passes are ignored and replaced with MATCH_PARENT. The super call goes
	 * straight to Dialog's version, so the view is relaid once and not again by these overrides.
	 */
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		ViewGroup.LayoutParams mparams= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		ViewUtils.relayoutViewHierarchy(view);
		super.setContentView(view,mparams );
	}
}
