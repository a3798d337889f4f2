/*
 * Static wrappers over the DataEye channel SDK that report ad impressions, clicks, searches,
 * downloads and activity lifecycle events. Each impression or click is sent as a DCResourcePair
 * built from a location id and, where one is given, a resource id. The detail and category helpers
 * build four pairs at fixed location ids and send them in one batch call. The lifecycle methods
 * only forward to DCChannelAgent.
 */
package com.selvatix.mobile.market.utils;

import android.content.Context;

import com.dataeye.channel.DCChannelAgent;
import com.dataeye.channel.DCResource;
import com.dataeye.channel.DCResourceLocation;
import com.dataeye.channel.DCResourcePair;

import java.util.ArrayList;

public class DataEyeStatistics {
	
	/**
	 * Unlike the location ids below, this field is not final, so any code can reassign it.
	 */
	public static String RECOMMEND_AD_TYPE = "recommend_ad_type_";
	
	/**
	 * Location ids for four detail slots, paired by index with residArray in onDetailAdShow.
	 */
	public static final String DETAIL_AD_1 = "detail_ad_1";
	
	public static final String DETAIL_AD_2 = "detail_ad_2";
	
	public static final String DETAIL_AD_3 = "detail_ad_3";
	
	public static final String DETAIL_AD_4 = "detail_ad_4";
	
	/**
	 * Location ids for four category slots, paired by index with residArray in onCategoryAdShow.
	 */
	public static final String CATEGORY_AD_1 = "category_ad_1";
	
	public static final String CATEGORY_AD_2 = "category_ad_2";
	
	public static final String CATEGORY_AD_3 = "category_ad_3";
	
	public static final String CATEGORY_AD_4 = "category_ad_4";
	
	public static void onShow(String locationId, String pairId){
		DCResourcePair resourcePair = DCResourcePair.newBuilder()
				.setResourceLocationId(locationId)
				.setResourceId(pairId)
				.build();
		DCResourceLocation.onShow(resourcePair);
	}

	/**
	 * residArray must hold at least four ids: index 0 goes with DETAIL_AD_1 through index 3 with
	 * DETAIL_AD_4. A shorter array throws ArrayIndexOutOfBoundsException before anything is sent,
	 * and extra entries are ignored.
	 */
	public static void onDetailAdShow(String[] residArray) {
		
		ArrayList<DCResourcePair> amount = new ArrayList<DCResourcePair>();
		DCResourcePair resourcePair = DCResourcePair.newBuilder()
				.setResourceLocationId(DETAIL_AD_1)
				.setResourceId(residArray[0])
				.build();
		amount.add(resourcePair);
		
		resourcePair = DCResourcePair.newBuilder()
				.setResourceLocationId(DETAIL_AD_2)
				.setResourceId(residArray[1])
				.build();
		amount.add(resourcePair);
		
		resourcePair = DCResourcePair.newBuilder()
				.setResourceLocationId(DETAIL_AD_3)
				.setResourceId(residArray[2])
				.build();
		amount.add(resourcePair);
		
		resourcePair = DCResourcePair.newBuilder()
				.setResourceLocationId(DETAIL_AD_4)
				.setResourceId(residArray[3])
				.build();
		amount.add(resourcePair);
		
		// A single batch call reports all four impressions together.
		DCResourceLocation.onBatchShow(amount);
			
	}
	
	/**
	 * Overload that reports a location without any resource id.
	 */
	public static void onShow(String locationId){
		DCResourcePair resourcePair = DCResourcePair.newBuilder()
				.setResourceLocationId(locationId)
				.build();
		DCResourceLocation.onShow(resourcePair);
	}
	
	/**
	 * Same rules as onDetailAdShow: at least four ids, mapped in order to CATEGORY_AD_1 through
	 * CATEGORY_AD_4, then one batch call.
	 */
	public static void onCategoryAdShow(String[] residArray) {
		ArrayList<DCResourcePair> amount = new ArrayList<DCResourcePair>();
		DCResourcePair resourcePair = DCResourcePair.newBuilder()
				.setResourceLocationId(CATEGORY_AD_1)
				.setResourceId(residArray[0])
				.build();
		amount.add(resourcePair);
		resourcePair = DCResourcePair.newBuilder()
				.setResourceLocationId(CATEGORY_AD_2)
				.setResourceId(residArray[1])
				.build();
		amount.add(resourcePair);
		resourcePair = DCResourcePair.newBuilder()
				.setResourceLocationId(CATEGORY_AD_3)
				.setResourceId(residArray[2])
				.build();
		amount.add(resourcePair);
		resourcePair = DCResourcePair.newBuilder()
				.setResourceLocationId(CATEGORY_AD_4)
				.setResourceId(residArray[3])
				.build();
		amount.add(resourcePair);
		DCResourceLocation.onBatchShow(amount);
	}

	/**
	 * Builds the same pair shape as onShow but reports it as a click.
	 */
	public static void onClick(String locationId,String pairId){
		DCResourcePair resourcePair = DCResourcePair.newBuilder()
				.setResourceLocationId(locationId).setResourceId(pairId)
				.build();
		DCResourceLocation.onClick(resourcePair);
	}

	/**
	 * 搜索内容
	 * @param content
	 */
	public static void onSearch(String content){
		DCResource.onSearch(content);
	}
	
	/**
	 * 下载事件
	 * @param locationId 广告位置
	 */
	public static void onDownloadFromResourceLocation(String locationId,String pairId){
		// The SDK takes the resource id first and the location second, the reverse of this
		// method's parameters; onDownloadFromResourceLocation("detail_ad_1", "42") passes ("42",
		// "detail_ad_1").
		DCResource.onDownloadFromResourceLocation(pairId, locationId);
	}
	
	public static void onDownloadFromSearch(String resourceId,String searchWord){
		DCResource.onDownloadFromSearch(resourceId, searchWord);
	}
	
	public static void onDownloadSuccess(String resourceId){
		DCResource.onDownloadSuccess(resourceId);
	}
	
	/**
	 * Forwards to DCChannelAgent.onResume; activityOnPause is its counterpart.
	 */
	public static void activityOnResume(Context context){
		DCChannelAgent.onResume(context);
	}
	
	public static void activityOnPause(Context context){
		DCChannelAgent.onPause(context);
	}
	
	public static void applicationKillOrExit(){
		DCChannelAgent.onKillProcessOrExit();
	}
	
	public static void debugMode(boolean mode){
		DCChannelAgent.setDebugMode(mode);
	}

}
