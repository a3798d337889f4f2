/*
 * Reads the channel string from the app's manifest meta-data through MobileUtils, turning a
 * missing entry into an empty string so the result is never null.
 */
package com.selvatix.mobile.market.utils;

import android.content.Context;

import com.selvatix.core.utils.MobileUtils;

/**
 * 渠道号：取自 AndroidManifest 的 meta-data UMENG_CHANNEL。
 */
public class ChannelUtil {

	private static final String CHANNEL_KEY = "UMENG_CHANNEL";

	/** 未配置时为 "" */
	public static String getChannel(Context context) {
		String channel = MobileUtils.getAppMetaData(context, CHANNEL_KEY);
		return channel == null ? "" : channel;
	}
}
