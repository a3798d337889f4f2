/*
 * Builds a settings screen from grouped SettingBean data and turns user actions on it into saved
 * preferences and analytics events. onCreate loads the groups from SettingDatasManager into the
 * static map. drawItems then inflates one header row per group key and one row per bean into
 * contentLayout, scaling each row through ViewUtils. Switch rows get onckChangeListener, which
 * saves the checked state and logs it. Other rows get onItemClickListener, which picks an action
 * by comparing the row's title to string resources. Dialogs are created on first use and kept in
 * fields, and every analytics event goes through sendLog.
 */
package com.selvatix.mobile.market.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvatix.core.analytics.v1.domain.AnalyticsPolicy;
import com.selvatix.core.analytics.v1.statistics.AnalyticsType;
import com.selvatix.core.analytics.v1.statistics.EventId;
import com.selvatix.core.analytics.v1.statistics.StatisticsUtils;
import com.selvatix.core.analytics.v1.statistics.bean.SettingsLogBean;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.beans.SettingBean;
import com.selvatix.mobile.market.interfaces.DialogListener;
import com.selvatix.mobile.market.utils.LogUtil;
import com.selvatix.mobile.market.utils.UmengStatistics;
import com.selvatix.mobile.market.utils.ViewUtils;
import com.selvatix.mobile.market.utils.setting.SettingDatasManager;
import com.selvatix.mobile.market.widget.SwitchButton;
import com.selvatix.mobile.market.widget.dialog.DownPointDialog;
import com.selvatix.mobile.market.widget.dialog.GuiderDialog;
import com.selvatix.mobile.market.widget.dialog.InterruptDialog;
import com.selvatix.mobile.market.widget.dialog.SdcardDialog;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.List;
import java.util.Map;

public class SettingActivity extends BaseActivity {

	/**
	 * Static, so it is shared by every instance of this activity and replaced on each onCreate;
	 * groups are drawn in the order its keySet iterates.
	 */
	private static Map<String, List<SettingBean>> mapDatas;
	private LinearLayout contentLayout;
	private Activity mContext;
	private SdcardDialog dialogSdcard;
	private DownPointDialog dialogDownPoint;
	private GuiderDialog dialogCleanCache;

	/**
	 * Attached only to switch rows. The bean it saves is the switch's own tag, set in addItems, so
	 * a switch without a tag only animates and neither saves nor logs.
	 */
	private CompoundButton.OnCheckedChangeListener	onckChangeListener 		= new CompoundButton.OnCheckedChangeListener() {

		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			// 开关动画

			SwitchButton switchBtn = (SwitchButton)buttonView;
			switchBtn.toggle(SettingActivity.this.getApplicationContext(), isChecked);
			SettingBean bean = (SettingBean)buttonView.getTag();
			if(bean != null) {
				SettingDatasManager.updateSharepreference(bean, isChecked);

				LogUtil.i("标题: " + bean.getsTitle() + "  spKey : " + bean.getSpKey() + "  spValue : " + bean.isSpValueBoolean());
				// Status is 1 for on and 0 for off; the event id comes from the bean's preference
				// key through switchEventId.
				sendLog(switchEventId(bean.getSpKey()), isChecked ? 1 : 0, null);
			}

		}
	};

	/**
	 * Dispatches on the title stored under R.id.titletext, so a row acts only if its title equals
	 * one of the five string resources compared below; an empty or other title only resets the
	 * parent's background.
	 */
	private View.OnClickListener					onItemClickListener		= new View.OnClickListener() {

		public void onClick(View v) {
			String title = (String)v.getTag(R.id.titletext);
			View parent = (View)v.getParent();
			// Runs for every clicked row, before any action is chosen.
			parent.setBackgroundColor(mContext.getResources().getColor(R.color.kyx_ffffff));

			if(!TextUtils.isEmpty(title)) {
				if(getString(R.string.default_down_point).equals(title)) {
					selectDownPoint(v);
				} else if(getString(R.string.downloads_dir).equals(title)) {
					setDownInstallDir(v);
				} else if(getString(R.string.cache_clean).equals(title)) {
					// Logged with status -1 when the row is tapped; the cancel button logs 0 and
					// clean logs 1 after a successful clear, so the three statuses tell the
					// outcomes apart.
					sendLog(EventId.EVENT_SETTINGS_CLEAR_CACHE, -1, null);
					cleanCache(v);

				} else if(getString(R.string.update_check).equals(title)) {
					sendLog(EventId.EVENT_SETTINGS_CHECK_UPDATE, null, null);
					// The progress dialog stays up until the update callback runs; it is final so
					// the callback can dismiss it.
					final InterruptDialog dialog = new InterruptDialog(mContext);
					dialog.setContextText(getString(R.string.checking_update));
					dialog.show();
					UmengStatistics.checkUpdate(mContext, new UmengUpdateListener() {
						@Override
						public void onUpdateReturned(int updateStatus, UpdateResponse arg1) {
							dialog.dismiss();
							// Only statuses 1 and 3 show a toast (no update and timeout, per the
							// inline notes); any other status just closes the progress dialog.
							switch (updateStatus) {
								case 1: // no update
									Toast.makeText(mContext, R.string.kyx_setting_newest_version, Toast.LENGTH_SHORT).show();
									break;
								case 3: // time out
									Toast.makeText(mContext, R.string.kyx_setting_update_timeout_again, Toast.LENGTH_SHORT).show();
									break;
								default:
									break;
							}
						}
					});
				} else if(getString(R.string.callBack).equals(title)) {
					sendLog(EventId.EVENT_SETTINGS_FB, null, null);
					UmengStatistics.umengFeedback(mContext);
				}
			}
		}

		// Built on the first tap and reused afterwards; the listener keeps the v passed on that
		// first call.
		private void setDownInstallDir(final View v) {
			if(dialogSdcard == null) {
				dialogSdcard = new SdcardDialog(mContext, new DialogListener() {

					@Override
					public void rightButtonService(Object obj) {

						// A null result leaves the dialog open and changes nothing; otherwise the
						// path is shown in the row's description view, saved for the row's bean,
						// and logged with the path.
						if(obj != null) {
							SettingBean settingBean = (SettingBean)v.getTag(R.id.settingbean);
							String path = (String)obj;
							TextView downPointTextView = (TextView)v.getTag(R.id.descview);
							downPointTextView.setText(path);
							SettingDatasManager.getInstance(mContext)
								.updateSharepreference(settingBean, path);
							sendLog(EventId.EVENT_SETTINGS_SAVE_PATH, null, path);
							dialogSdcard.dismiss();
						}
					}

					@Override
					public void leftButtonService(Object obj) {
						dialogSdcard.dismiss();
					}
				});
			}
			dialogSdcard.show();
		}

		private void selectDownPoint(final View v) {

			if(dialogDownPoint == null) {
				dialogDownPoint = new DownPointDialog(mContext, new DialogListener() {

					@Override
					public void rightButtonService(Object obj) {
						// Both buttons go through setContext, so either one applies a non-null
						// selection before closing.
						setContext(obj, v);
						dialogDownPoint.dismiss();
					}

					// The Integer result is shown through getDownpointTextById and saved as its
					// decimal string, e.g. 2 is stored as "2".
					private void setContext(Object obj, View v) {
						SettingBean settingBean = (SettingBean)v.getTag(R.id.settingbean);
						if(obj != null) {
							int point = (Integer)obj;
							TextView downPointTextView = (TextView)v.getTag(R.id.descview);
							downPointTextView.setText(SettingDatasManager.getDownpointTextById(point));
							SettingDatasManager.getInstance(mContext)
								.updateSharepreference(settingBean, point + "");
							sendLog(getDownPointEveneId(point), null, null);
						}
					}

					// Values other than COMMON_DOWN and BAIDU_DOWN yield -1, which is still passed
					// to sendLog.
					private int getDownPointEveneId(int point) {
						int result = -1;
						switch(point) {
							case DownPointDialog.COMMON_DOWN:
								result = EventId.EVENT_SETTINGS_DOWNLOAD_MODE_DEFAULT;
								break;

							case DownPointDialog.BAIDU_DOWN:
								result = EventId.EVENT_SETTINGS_DOWNLOAD_MODE_BAIDU;
								break;
						}
						return result;
					}

					@Override
					public void leftButtonService(Object obj) {
						setContext(obj, v);
						dialogDownPoint.dismiss();
					}

				});
			}
			dialogDownPoint.show();
		}

		private void cleanCache(final View v) {
			if(dialogCleanCache == null) {
				// Created once; confirm closes the dialog before starting clean, while cancel logs
				// status 0 and closes.
				dialogCleanCache = new GuiderDialog(mContext, 3,//
					new DialogListener() {

						@Override
						public void rightButtonService(Object obj) {
							dialogCleanCache.dismiss();
							clean(v, mContext);
						}

						@Override
						public void leftButtonService(Object obj) {
							sendLog(EventId.EVENT_SETTINGS_CLEAR_CACHE, 0, null);
							dialogCleanCache.dismiss();
						}
					});
			}
			dialogCleanCache.show();

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setInit(INIT, NOT_INIT, NOT_INIT, NOT_INIT);
		setContentView(R.layout.activity_setting_layout);
		this.mContext = this;
		// initDatas must run before initViews, because drawItems reads mapDatas and adds no rows
		// when it is null or empty.
		initDatas();
		initViews();
	}

	private void initDatas() {
		SettingDatasManager instance = SettingDatasManager.getInstance(getApplicationContext());
		instance.initDatas();
		mapDatas = instance.getMapDatas();
	}

	private void initViews() {
		setReturnText(getApplicationContext().getResources().getString(R.string.setting));
		this.contentLayout = (LinearLayout)findViewById(R.id.kyx_setting_linearLayout);
		drawItems();
	}

	private void drawItems() {
		if(mapDatas == null || mapDatas.size() == 0) return;
		for(String key : mapDatas.keySet()) {
			addTitleItem(key);
			List<SettingBean> list = mapDatas.get(key);
			if(list != null) {
				for(SettingBean settingBean : list) {
					addItems(settingBean);
				}
			}
		}
	}

	/**
	 * Header rows are inflated without a parent, then scaled and appended the same way as setting
	 * rows.
	 */
	private void addTitleItem(String key) {
		View titleItem = View.inflate(getApplicationContext(), R.layout.item_title, null);
		TextView textView = (TextView)titleItem.findViewById(R.id.kyx_count);
		textView.setText(key);
		addScaleView(titleItem);
	}

	private void addScaleView(View titleItem) {
		scaleView(titleItem);
		contentLayout.addView(titleItem);
	}

	private void scaleView(View view) {
		ViewUtils.relayoutViewHierarchy(view);
	}

	private void addItems(SettingBean settingBean) {
		String title = settingBean.getsTitle();
		String result = settingBean.getsResult();
		boolean switchH = settingBean.isSwitch();
		View itemView = View.inflate(getApplicationContext(), R.layout.item_setting, null);

		TextView titleView = (TextView)itemView.findViewById(R.id.kyx_setting_title);
		TextView descTextView = (TextView)itemView.findViewById(R.id.kyx_setting_title_result);
		ImageView arrowImageView = (ImageView)itemView.findViewById(R.id.kyx_setting_arrow);
		// The click listener and the dialog listeners read these three tags back: the title to
		// choose an action, the description view to update, and the bean to save.
		itemView.setTag(R.id.titletext, title);
		itemView.setTag(R.id.descview, descTextView);
		itemView.setTag(R.id.settingbean, settingBean);

		SwitchButton switchBtn = (SwitchButton)itemView.findViewById(R.id.kyx_setting_btn);

		showArrowOrSwitch(itemView, result, switchH, titleView, descTextView, arrowImageView, switchBtn);
		if(switchH) {
			boolean spValueBoolean = settingBean.isSpValueBoolean();
			// The listener was attached in showArrowOrSwitch but the tag is not set yet. If
			// setChecked fires the listener, the bean lookup is null, so the initial state is
			// neither saved again nor logged.
			switchBtn.setChecked(spValueBoolean);
			switchBtn.setTag(settingBean);
		}

		titleView.setText(title);
		descTextView.setText(result);
		addScaleView(itemView);
	}

	private void showArrowOrSwitch(View itemView, String result, boolean switchH, TextView titleView,
			TextView descTextView, ImageView arrowImageView, SwitchButton switchBtn) {
		if(switchH) {
			arrowImageView.setVisibility(View.GONE);
			switchBtn.setVisibility(View.VISIBLE);
			switchBtn.setOnCheckedChangeListener(onckChangeListener);
		} else {
			arrowImageView.setVisibility(View.VISIBLE);
			switchBtn.setVisibility(View.GONE);
			itemView.setOnClickListener(onItemClickListener);
		}
		// A result of exactly "center" hides the description and centers the title vertically; any
		// other value is shown as the description text.
		if("center".equals(result)) {
			titleView.setGravity(Gravity.CENTER_VERTICAL);
			descTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * The clean runs off the main thread. Either way the UI thread then closes the progress dialog
	 * and refreshes the size; only a successful clean is logged.
	 */
	private void clean(final View v, final Activity acitivty) {
		final InterruptDialog dialog = new InterruptDialog(mContext);
		dialog.setContextText(getString(R.string.cleanning_cache));
		dialog.show();
		new Thread(new Runnable() {

			@Override
			public void run() {

				// Runs on the worker thread; only the boolean crosses to the UI thread, where the
				// views are touched.
				final boolean cleanCache = SettingDatasManager.cleanCache(SettingDatasManager.getCacheFile());
					acitivty.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(cleanCache) {
								sendLog(EventId.EVENT_SETTINGS_CLEAR_CACHE, 1, null);
							}
							// The Handler is created inside the UI-thread runnable, so it posts to
							// the main looper. The 300 ms delay keeps the progress dialog visible
							// briefly even when the clean is fast.
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									dialog.dismiss();
									TextView cacheTextView = (TextView)v.getTag(R.id.descview);
									cacheTextView.setText(SettingDatasManager.getCacheSize());
								}
							}, 300);
						}
					});
			}

		}).start();

	}

	/**
	 * Maps a switch's preference key to its analytics event; a key not listed here returns null.
	 */
	private Integer switchEventId(String spKey) {
		Integer result = null;
		if("direct_install".equals(spKey)) {
			result = EventId.EVENT_SETTINGS_DOWNLOAD_AUTO_INSTALL;
		} else if("installed_delete".equals(spKey)) {
			result = EventId.EVENT_SETTINGS_DOWNLOAD_AUTO_CLEAN;
		} else if("download_wifi".equals(spKey)) {
			result = EventId.EVENT_SETTINGS_DOWNLOAD_ONLY_WIFI;
		} else if("auto_download".equals(spKey)) {
			result = EventId.EVENT_SETTINGS_DOWNLOAD_UNFINISH_TASK;
		} else if("download_install_path".equals(spKey)) {
			result = EventId.EVENT_SETTINGS_SAVE_PATH;
		} else if("cache_clean".equals(spKey)) {
			result = EventId.EVENT_SETTINGS_CLEAR_CACHE;
		} else if("check_update".equals(spKey)) {
			result = EventId.EVENT_SETTINGS_CHECK_UPDATE;
		} else if("um_fb".equals(spKey)) {
			result = EventId.EVENT_SETTINGS_FB;
		}
		return result;
	}

	/**
	 * status and path are optional and set only when non-null. Every event uses the realtime
	 * policy, and anything thrown while building or sending is swallowed, so logging does not
	 * interrupt the settings UI.
	 */
	private void sendLog(int eventId, Integer status, String path) {
		try {
			SettingsLogBean bean = new SettingsLogBean(AnalyticsType.ROOT_SETTINGS_MODULE);
			bean.setEventid(eventId);
			if(status != null) {
				bean.setStatus(status);
			}

			if(path != null) {
				bean.setPath(path);
			}
			StatisticsUtils.sendLog(mContext, bean, AnalyticsPolicy.REALTIME);
		} catch(Throwable e) {
		}
	}

}
