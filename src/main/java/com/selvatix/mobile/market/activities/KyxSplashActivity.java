/*
 * Runs the start-up splash screen: it shows a cached or default background picture, requests a
 * full-screen splash ad, then opens MainActivity once. onCreate builds the views, then init does
 * the one-time setup: package store, analytics channel and online config, GPU info, splash picture
 * and dex init. After that the ad is requested and a 3-second fallback message is posted. The
 * timer, the skip text, ad dismissal, ad failure and ad click all check isFinish before calling
 * goIndex, which sets it. Whichever fires first opens MainActivity, and the later ones do nothing.
 */
package com.selvatix.mobile.market.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobads.AdView;
import com.baidu.mobads.SplashAd;
import com.baidu.mobads.SplashAdListener;
import com.selvatix.core.download.impl.DexUtils;
import com.selvatix.core.security.SecurityUtils;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.interfaces.DoListener;
import com.selvatix.mobile.market.utils.BitmapUtils;
import com.selvatix.mobile.market.utils.ChannelUtil;
import com.selvatix.mobile.market.utils.GpuManager;
import com.selvatix.mobile.market.utils.UmengStatistics;
import com.selvatix.mobile.market.utils.setting.SettingSharedPreferences;
import com.selvatix.mobile.market.utils.uninstall.ApplicationStore;
import com.selvatix.mobile.market.utils.update.GameUpdateRunable;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * 闪屏
 * 
 */
@SuppressLint("NewApi")
public class KyxSplashActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * 闪屏的控制
	 */
	public static final String SPLASH_PICTURE_CONFIG = "mobile_splash_picture_2015_8";
	/**
	 * 加载广告的父控件
	 */
	private ViewGroup rootView;
	
	/**
	 * 闪屏的地址
	 */
	private String splashUrl = "";
	/**
	 * 跳过按钮
	 */
	private TextView jumpTxt;
	/**
	 * 闪屏背景图
	 */
	private ImageView kyxSplashImgAd;
	/**
	 * 是否跳转
	 */
	private boolean isFinish = false;

	/**
	 * Message code for the fallback timer posted in onCreate.
	 */
	private final int GOINDEX = 1001;

	/**
	 * The Handler is created while the activity is built, so it is bound to the main looper.
	 */
	public Handler handler = new Handler(new Handler.Callback() { // 该回调函数默认运行在UI线程
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case GOINDEX:
				if(!isFinish){
					goIndex();
				}
				break;
			default:
				break;
			}
			// Returning false lets Handler.handleMessage run as well, which by default does
			// nothing.
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化View
		initViews();
		init(getApplicationContext());
		showbaidu();
		// Opens MainActivity after 3000 ms even if the ad never reports back.
		handler.sendEmptyMessageDelayed(GOINDEX, 3000);
	}

	private void goIndex() {
		// Set before startActivity, so any callback or timer that arrives later sees the flag and
		// does nothing.
		isFinish = true;
		Intent indexIntent = new Intent(KyxSplashActivity.this, MainActivity.class);
		startActivity(indexIntent);
		finish();
	}

	private void showbaidu() {
		// 初始化广告sdk
		AdView.setAppSid(this, "YOUR_BAIDU_APP_SID");

		// adPlaceId为需要加载的广告位的ID
		String adPlaceId = "YOUR_AD_PLACE_ID";

		// adsParent为承载广告内容的全屏透明层
		RelativeLayout adsParent = (RelativeLayout) this.findViewById(R.id.adView1);

		// 广告回调
		SplashAdListener listener = new SplashAdListener() {

			@Override
			public void onAdDismissed() {
				if(!isFinish){
					goIndex();
				}

			}

			@Override
			public void onAdFailed(String arg0) {
				if(!isFinish){
					goIndex();	
				}
			}

			@Override
			public void onAdPresent() {
				jumpTxt.setVisibility(View.VISIBLE);
				// The skip text is shown and made clickable while the ad is on screen.
				jumpTxt.setClickable(true);
			}

			@Override
			public void onAdClick() {
				if(!isFinish){
					goIndex();
				}

			}

		};
		// No reference to the ad is kept, so the listener is the only way its result reaches this
		// screen.
		new SplashAd(this, adsParent, listener, adPlaceId, true);
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		// The inflated root is kept in rootView for lookups here and is also handed to GpuManager.
		rootView = (ViewGroup) View.inflate(getApplicationContext(), R.layout.activity_splash_layout, null);
		setContentView(rootView);
		jumpTxt = (TextView) rootView.findViewById(R.id.jumpTxt);
		jumpTxt.setOnClickListener(this);
		kyxSplashImgAd = (ImageView) rootView.findViewById(R.id.kyxSplashImgAd);
	}

	/**
	 * 获取GPU
	 */
	private void initGpu() {
		// GPU info is cached in settings under "gpu_info". An empty value hands rootView to
		// GpuManager; a stored value is copied into MobileUtils.gpuModel.
		String gpu = SettingSharedPreferences.getInstance().getString("gpu_info");
		if (TextUtils.isEmpty(gpu)) {
			// 找GPU的信息
			GpuManager.getInstance().gpuView(rootView, this);
		} else {
			// 存在gpu信息
			MobileUtils.gpuModel = gpu;
		}
	}

	/**
	 * 更新闪屏的控制信息
	 */
	private void updateSplashPicture() {
		try {
			// Any failure while reading the online parameter leaves an empty URL, which makes
			// showSplashPicture use the default picture.
			splashUrl = MobclickAgent.getConfigParams(getApplicationContext(), SPLASH_PICTURE_CONFIG);
		} catch (Throwable e) {
			splashUrl = "";
		}
	}
	/**
	 * 闪屏
	 * @param url
	 */
	private void showSplashPicture(final String url) {
		// 显示广告
		if (!TextUtils.isEmpty(url)) {
			// The picture is cached under the MD5 of its URL. If the file is missing, it is
			// downloaded on a background thread and the default picture is shown this time. A
			// later launch can then find the file.
			final String md5String = SecurityUtils.getMd5(url, "UTF-8");
			final File file = new File(MobileUtils.getExternalMemoryFile(getApplicationContext()).getAbsolutePath() + "/selvatix/datas/covers/", md5String);
			if (!file.exists()) {
				// 下载闪屏
				new Thread(new Runnable() {
					@Override
					public void run() {
						BitmapUtils.downloadSplashPicture(url, file);
					}
				}).start();
				// 显示默认的闪屏
				kyxSplashImgAd.setBackgroundResource(R.drawable.kyx_splash);

			} else {
				// setBackground exists from API 16. Older versions use setBackgroundDrawable.
				Bitmap bm = BitmapUtils.getRGB565(file);
				if (Build.VERSION.SDK_INT >= 16) {
					kyxSplashImgAd.setBackground(new BitmapDrawable(getResources(), bm));
				} else {
					kyxSplashImgAd.setBackgroundDrawable(new BitmapDrawable(getResources(), bm));
				}
			}
		} else {
			// 未找到闪屏的地址
			kyxSplashImgAd.setBackgroundResource(R.drawable.kyx_splash);
		}
		kyxSplashImgAd.setVisibility(View.VISIBLE);
	}

	/**
	 * 初始化
	 * 
	 * @param cxt
	 */
	private void init(final Context cxt) {
		// 初始化卸载信息
		initUninstallInfo(getApplicationContext());
		AnalyticsConfig.setChannel(ChannelUtil.getChannel(cxt));
		// The online config is updated before updateSplashPicture reads its splash parameter.
		MobclickAgent.updateOnlineConfig(getApplicationContext());
		// 初始化GPU
		initGpu();
		// 初始化闪屏信息
		updateSplashPicture();
		showSplashPicture(splashUrl);
		try {
			// A dex init failure is only logged, and the splash flow continues.
			DexUtils.init(this);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void initUninstallInfo(final Context cxt) {
		ApplicationStore instance = ApplicationStore.getInstance();
		instance.addDoListener(new DoListener() {

			@Override
			public void toDo(Object obj) {
				Intent intent = new Intent();
				intent.setAction("refresh_uninstall");
				getApplicationContext().sendBroadcast(intent);
				runOnUiThread(new GameUpdateRunable(cxt));
			}
		});
		instance.init(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 统计
		UmengStatistics.activityOnResume(getApplicationContext());
		UmengStatistics.pageOnStart("KyxSplash");

	}

	@Override
	protected void onPause() {
		super.onPause();
		// 统计
		UmengStatistics.activityOnPause(getApplicationContext());
		UmengStatistics.pageOnEnd("KyxSplash");
	}

	@Override
	protected void onDestroy() {
		// A screen left before its end, by back, opens nothing later: not the 3 s timer, nor an
		// ad callback that arrives after it.
		isFinish = true;
		handler.removeMessages(GOINDEX);
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.jumpTxt:
			// 直接跳过
			if(!isFinish){
				// The skip text only becomes visible and clickable in onAdPresent.
				goIndex();
			}
			break;
		default:
			break;
		}
	}
}
