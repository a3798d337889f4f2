/*
 * Offers a one-time choice of download source before the other checks run. While the
 * "first_download_mode_tips" preference is true, which is its default, an item whose download path
 * count is not exactly one gets a source dialog. Every other case passes straight to the next
 * handler, or reports PERFECT when there is none. Choosing a source saves it, clears the
 * preference so later downloads skip the prompt, resumes the chain and logs the choice.
 */
package com.selvatix.mobile.market.handler;

import android.content.Context;
import android.content.res.Resources;

import com.selvatix.core.analytics.v1.domain.AnalyticsPolicy;
import com.selvatix.core.analytics.v1.statistics.AnalyticsType;
import com.selvatix.core.analytics.v1.statistics.EventId;
import com.selvatix.core.analytics.v1.statistics.StatisticsUtils;
import com.selvatix.core.analytics.v1.statistics.bean.DownloadLogBean;
import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.beans.SettingBean;
import com.selvatix.mobile.market.interfaces.DialogListener;
import com.selvatix.mobile.market.utils.setting.SettingDatasManager;
import com.selvatix.mobile.market.utils.setting.SettingSharedPreferences;
import com.selvatix.mobile.market.widget.dialog.DownPointDialog;
import com.selvatix.tv.market.domain.DownloadPaths;

public class FirstDownloadHandler extends AbstractEnvHandler implements IEnvHandler{
	private GameItem item;
	
	public void setItem(GameItem item) {
		this.item = item;
	}

	public FirstDownloadHandler(EnvHandlerListener listener,Context mContext) {
		super(listener,mContext);
	}
	
	@Override
	public void operator() {
		boolean isShowTips = SettingSharedPreferences.getInstance().getBoolean("first_download_mode_tips",true);
		if(isShowTips){
			// Zero paths also open the dialog, since only a count of exactly one skips it. A null
			// item or a null path array passes straight on.
			if(item != null && item.getDownloadPaths() != null && item.getDownloadPaths().length != 1){
				selectDownPoint(item.getDownloadPaths());
			}else{
				if(getHandler()!=null){
					getHandler().operator();
				}else{
					listener.interrupt(PERFECT);
				}
			}
		}else{
			if(getHandler()!=null){
				getHandler().operator();
			}else{
				listener.interrupt(PERFECT);
			}
		}
	}
	/**
	 * The field is static, so the callbacks dismiss whichever dialog was created last.
	 */
	private static DownPointDialog dialogDownPoint;
	//下载源选择
    private void selectDownPoint(DownloadPaths[] downloadPaths){
    	// 构造可选择下载点的列表
		dialogDownPoint = new DownPointDialog(mContext, new DialogListener() {
			
			@Override
			public void rightButtonService(Object context) {
				// Both buttons take the same path. Only the value passed back decides whether the
				// chain resumes.
				setContext(context);
				dialogDownPoint.dismiss();
			}
			
			@Override
			public void leftButtonService(Object context) {
				setContext(context);
				dialogDownPoint.dismiss();
			}

			private void setContext(Object context) {
				// A null value just closes the dialog. The chain then stops with no report to the
				// listener.
				if(context != null){
					int idPoint = (Integer)context;
					SettingBean bean = getSettingBean(idPoint);
					// 更改sharepreferences  默认下载点id
					SettingDatasManager.getInstance(mContext).updateSharepreference(bean,String.valueOf(idPoint));
					// The preference is cleared before the chain resumes, so the prompt is not
					// shown again.
					SettingSharedPreferences.getInstance().setBoolean("first_download_mode_tips",false);
					if (getHandler() != null) {
						getHandler().operator();
					} else {
						listener.interrupt(PERFECT);
					}
					
					// Logging comes after the chain step and sits inside a catch-all, so a logging
					// failure cannot undo or block the resumed checks.
					int eventMode = getDownPointEveneId(idPoint);
			        try {
			        	GameItem item2 = FirstDownloadHandler.this.item;
			        	DownloadLogBean downloadLogBean = new DownloadLogBean(AnalyticsType.ROOT_DOWNLOAD_MODULE);
			        	downloadLogBean.setLogSessionId(item2.getLogSessionId());
			        	downloadLogBean.setEventid(eventMode);
			        	downloadLogBean.setGameSize(item2.getSize());
			        	downloadLogBean.setTitle(item2.getTitle());
			        	downloadLogBean.setPackagename(item2.getPackagename());
			        	downloadLogBean.setVersionname(item2.getVersion());
			        	downloadLogBean.setVersioncode(item2.getVersioncode());
			        	StatisticsUtils.sendLog(mContext, downloadLogBean, AnalyticsPolicy.REALTIME);
			        } catch (Throwable e) {
			        }
				}
			}

			private int getDownPointEveneId(int digitalId) {
				// Ids other than the two known sources log -1.
				int eventId = -1;
				switch (digitalId) {
				case DownPointDialog.BAIDU_DOWN:
					eventId = EventId.EVENT_FIRST_DOWNLOAD_MODE_BAIDU;
					break;
				case DownPointDialog.COMMON_DOWN:
					eventId = EventId.EVENT_FIRST_DOWNLOAD_MODE_DEFAULT;
					break;
				default:
					break;
				}
				return eventId;
			}

			// The bean carries the key "defaultdownloadpoint", the same preference downloadInit
			// reads to pick a source, with the chosen id as its value.
			private SettingBean getSettingBean(int id) {
				Resources res = mContext.getResources();
				String down = res.getString(R.string.down); 
				String currentDownPoint = SettingDatasManager.getDownpointTextById(id);
				return new SettingBean("defaultdownloadpoint",1,down,false,String.valueOf(id),false,res.getString(R.string.default_down_point),currentDownPoint);
			}
		});
		dialogDownPoint.show();
    }

}
