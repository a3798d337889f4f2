/*
 * Holds one static Universal Image Loader instance for the app. initLoader builds its
 * configuration and must run before any other method, since they all call the static imageLoader
 * directly. The get...DisplayImageOptions variants build display options that differ only in their
 * placeholder drawable. The displayImage overloads fill in the default options and the shared
 * listener when given null. That listener fades an image in only the first time its URI finishes
 * loading, while displayLocalImage shows the icon of an installed package instead.
 */
package com.selvatix.mobile.market.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.selvatix.core.utils.MobileUtils;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.dir.DirManager;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.WebPImageDecoder;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ImageLoaderUtil {

	/**
	 * Null until initLoader runs.
	 */
	private static ImageLoader imageLoader;
	
	public static ImageLoader getImageLoader() {
		return imageLoader;
	}
	
	public static void clearImageMemCache(){
		imageLoader.clearMemoryCache();
	}
	
	/**
	 * Initialises the library singleton with the configuration built below.
	 */
	public static void initLoader(Context context){
		
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(getImageLoaderConfiguration(context));
	}
	
	/**
	 * Default options, used by displayImage when none are given. One placeholder covers loading,
	 * an empty URI and failure, and images are cached in memory and on disk and scaled exactly to
	 * the target size.
	 */
	public static DisplayImageOptions getDisplayImageOptions(){
		int placeholder = R.drawable.icon_def_164;
		DisplayImageOptions options = new DisplayImageOptions.Builder()
													.showImageOnLoading(placeholder)
				                                    .showImageForEmptyUri(placeholder)
				                                    .showImageOnFail(placeholder)
				                                    .cacheInMemory(true)
				                                    .cacheOnDisk(true)
				                                    .considerExifParams(true)
				                                    .imageScaleType(ImageScaleType.EXACTLY)
				                                    .build();
		
		// Set on the built options so decoded bitmaps use 2 bytes per pixel instead of ARGB_8888's
		// 4, halving memory per image.
		options.getDecodingOptions().inPreferredConfig = Bitmap.Config.RGB_565;
		return options;
	}
	
	/**
	 * Same settings as the default options, with the 130 placeholder.
	 */
	public static DisplayImageOptions getDisplayImageOptions130(){
		int placeholder = R.drawable.icon_def_130;
		DisplayImageOptions options = new DisplayImageOptions.Builder()
													.showImageOnLoading(placeholder)
				                                    .showImageForEmptyUri(placeholder)
				                                    .showImageOnFail(placeholder)
				                                    .cacheInMemory(true)
				                                    .cacheOnDisk(true)
				                                    .considerExifParams(true)
				                                    .imageScaleType(ImageScaleType.EXACTLY)
				                                    .build();
		
		options.getDecodingOptions().inPreferredConfig = Bitmap.Config.RGB_565;
		return options;
	}
	/**
	 * Same settings, with the index ad placeholder.
	 */
	public static DisplayImageOptions getIndexAdDisplayImageOptions(){
		int placeholder = R.drawable.index_icon_def;
		DisplayImageOptions options = new DisplayImageOptions.Builder()
													.showImageOnLoading(placeholder)
				                                    .showImageForEmptyUri(placeholder)
				                                    .showImageOnFail(placeholder)
				                                    .cacheInMemory(true)
				                                    .cacheOnDisk(true)
				                                    .considerExifParams(true)
				                                    .imageScaleType(ImageScaleType.EXACTLY)
				                                    .build();
		
		options.getDecodingOptions().inPreferredConfig = Bitmap.Config.RGB_565;
		return options;
	}
	
	/**
	 * Same settings, with the detail screen placeholder.
	 */
	public static DisplayImageOptions getDetailScreenDisplayImageOptions(){
		int placeholder = R.drawable.detail_icon_def;
		DisplayImageOptions options = new DisplayImageOptions.Builder()
													.showImageOnLoading(placeholder)
				                                    .showImageForEmptyUri(placeholder)
				                                    .showImageOnFail(placeholder)
				                                    .cacheInMemory(true)
				                                    .cacheOnDisk(true)
				                                    .considerExifParams(true)
				                                    .imageScaleType(ImageScaleType.EXACTLY)
				                                    .build();
		
		options.getDecodingOptions().inPreferredConfig = Bitmap.Config.RGB_565;
		return options;
	}
	
	/**
	 * Same settings, with the big detail screen placeholder.
	 */
	public static DisplayImageOptions getDetailBigScreenDisplayImageOptions(){
		int placeholder = R.drawable.detail_icon_big_def;
		DisplayImageOptions options = new DisplayImageOptions.Builder()
													.showImageOnLoading(placeholder)
				                                    .showImageForEmptyUri(placeholder)
				                                    .showImageOnFail(placeholder)
				                                    .cacheInMemory(true)
				                                    .cacheOnDisk(true)
				                                    .considerExifParams(true)
				                                    .imageScaleType(ImageScaleType.EXACTLY)
				                                    .build();
		
		options.getDecodingOptions().inPreferredConfig = Bitmap.Config.RGB_565;
		return options;
	}
	
	public static ImageLoaderConfiguration getImageLoaderConfiguration(Context context) {
		final int memoryCacheSize;
		// The memory class is the per-app heap limit in megabytes, and half of it goes to the
		// image memory cache. For example, a memClass of 64 gives 32 * 1024 * 1024 = 33554432
		// bytes. Below API 5 a fixed 8 MB is used.
		if(Build.VERSION.SDK_INT >= 5) {
			final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			final int memClass = activityManager.getMemoryClass();
			memoryCacheSize = (memClass / 2) * 1024 * 1024;
		}else{
			memoryCacheSize = 8 * 1048576 /*8MB*/;
		}
		
		Log.d("memory", Formatter.formatFileSize(context, memoryCacheSize));
		
		// Defaults for loads that pass no options, also decoding as RGB_565.
		DisplayImageOptions displayImageOptions = DisplayImageOptions.createSimple();
		displayImageOptions.getDecodingOptions().inPreferredConfig = Bitmap.Config.RGB_565;
		
		int screen_width = MobileUtils.getWidthPixel(context);
		int screen_height = MobileUtils.getHeightPixel(context);
		File diskCacheDir = new File(DirManager.getInstance().getPath("/cache/img"));
		DiskCache diskCache;
		try {
			// LRU disk cache capped at 200 MB and 200 files, with file names hashed from the URI.
			// If it cannot be opened, an unlimited cache in the same directory is used instead.
			diskCache = new LruDiskCache(diskCacheDir, null, new HashCodeFileNameGenerator(), 200 * 1024 * 1024, 200);
		} catch (IOException e) {
			e.printStackTrace();
			diskCache = new UnlimitedDiskCache(diskCacheDir);
		}
		// Decoded images are limited to the screen size, and five loader threads run at priority 3
		// (NORM_PRIORITY minus 2). Only one size of each image is kept in memory. Downloads time
		// out after 5 s connecting and 30 s reading, and LIFO order loads the most recently
		// requested images first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
	        .diskCacheExtraOptions(screen_width, screen_height, null)
	        .memoryCacheExtraOptions(screen_width, screen_height)
	        .threadPoolSize(5)
	        .threadPriority(Thread.NORM_PRIORITY - 2)
	        .denyCacheImageMultipleSizesInMemory()
	        .memoryCache(new LruMemoryCache(memoryCacheSize))
	        .memoryCacheSize(memoryCacheSize)
	        .memoryCacheSizePercentage(13)
	        .diskCache(diskCache)
	        .diskCacheSize(200 * 1024 * 1024) // 200M
	        .diskCacheFileCount(200)
	        .imageDecoder(new WebPImageDecoder(false))
	        .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
	        .imageDownloader(new BaseImageDownloader(context, 5 * 1000, 30 * 1000))
	        .defaultDisplayImageOptions(displayImageOptions)
	        .writeDebugLogs()
	        .tasksProcessingOrder(QueueProcessingType.LIFO)
	        .build();
		return config;
	}
	
	/** 暂停下载 */
	public static void pause(){
		// Holds back new loading tasks until resume is called.
		imageLoader.pause();
	}
	
	/** 恢复下载 */
	public static void resume(){
		imageLoader.resume();
	}
	
	public static void stop(){
		// Cancels running and queued display tasks.
		imageLoader.stop();
	}
	
	public static void displayImage(ImageView image,String urls){
		// Uses the default options and the shared listener.
		displayImage(urls,image,null);
	}
	
	public static void displayImage(String urls,ImageView image,DisplayImageOptions options){
		if (options==null) {
			imageLoader.displayImage(urls,image,getDisplayImageOptions(),imageLoadingListener);
		}else{
			imageLoader.displayImage(urls,image,options,imageLoadingListener);
		}
	}
	
	/**
	 * Null options fall back to getDisplayImageOptions and a null listener to the shared
	 * imageLoadingListener, so a caller can override either one alone.
	 */
	public static void displayImage(String urls,ImageView image,DisplayImageOptions options, ImageLoadingListener mImageLoadingListener){
		if (options==null) {
			imageLoader.displayImage(urls,image,getDisplayImageOptions(),mImageLoadingListener==null?imageLoadingListener:mImageLoadingListener);
		}else{
			imageLoader.displayImage(urls,image,options,mImageLoadingListener==null?imageLoadingListener:mImageLoadingListener);
		}
	}
	
	/**
	 * Shows the launcher icon of an installed package, falling back to the 130 placeholder if the
	 * package is not found.
	 */
	public static void displayLocalImage(ImageView imageView,String packageName){
		try {
			ApplicationInfo info = imageView.getContext().getPackageManager().getApplicationInfo(packageName, 0);
			Drawable drawable = info.loadIcon(imageView.getContext().getPackageManager());
			imageView.setImageDrawable(drawable);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			imageView.setImageResource(R.drawable.icon_def_130);
		}
	}
	
	/**
	 * Shared listener; the view it receives must be an ImageView, since onLoadingComplete casts
	 * it.
	 */
	public static ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
		
		// Records each URI that has completed once; it grows by one entry per distinct URI and is
		// never cleared, and the synchronized wrapper locks each single call.
		public final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			
		}
		
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			// Failures are only logged; the failure placeholder comes from the display options.
			Log.e("imageloader", "onLoadingFailed " + imageUri);
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Only the first completion of a URI fades in over 500 ms; later loads of the same
				// URI, such as from cache, get no fade.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
		
		@Override
		public void onLoadingCancelled(String imageUri, View view) {

		}
	};
}
