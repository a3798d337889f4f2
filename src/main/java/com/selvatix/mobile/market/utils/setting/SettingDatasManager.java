/*
 * Builds and holds the data behind the settings screen: a map from section title to a list of
 * SettingBean rows, filled from string resources and from values saved in
 * SettingSharedPreferences. getInstance must be called first with a Context, because every
 * resource lookup uses the static context it stores. initDatas then creates the map if needed and
 * rebuilds the download and other sections, replacing each list under its title. When a row
 * changes, the updateSharepreference overloads write the new value into both the bean and the
 * preferences. Static helpers also measure and clear the cache directory and turn a saved download
 * point into its label.
 */
package com.selvatix.mobile.market.utils.setting;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.Formatter;

import com.selvatix.core.utils.FileUtil;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.beans.SettingBean;
import com.selvatix.mobile.market.dir.DirManager;
import com.selvatix.mobile.market.widget.dialog.DownPointDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * [设置页数据管理]<br>
 */
public class SettingDatasManager {
	
	private static SettingDatasManager instance;
	private Map<String,List<SettingBean>> mapDatas;
	/**
	 * This field is shared with the static helpers. It is set lazily by getInstance and by the
	 * update methods, which can run before any instance exists.
	 */
	private static SettingSharedPreferences spIntance;
	/**
	 * Only the first Context passed to getInstance is kept; later calls with another context do
	 * not replace it.
	 */
	private static Context mContext;
	
	/**
	 * Placed in the description slot of rows that have no description text.
	 */
	public static final String CENTER ="center";
	
	public static SettingDatasManager getInstance(Context cxt){
		if(mContext==null){
			mContext = cxt;
		}
		if(spIntance==null){
			spIntance = SettingSharedPreferences.getInstance();
		}
		
		if(instance==null){
			// Double-checked creation under the class lock, so concurrent first calls build only
			// one instance.
			synchronized (SettingDatasManager.class) {			
				if(instance == null){
					instance = new SettingDatasManager();  //生成单例类
				}
		    }		
		}
		return instance;
	}
	
	/**
	 * 获取设置页面中的数据源 <br>
	 * @return
	 */
	public Map<String, List<SettingBean>> getMapDatas() {
		return mapDatas;
	}

	/**
	 * 设置设置页面的数据源
	 * @param mapDatas
	 */
	public void setMapDatas(HashMap<String, List<SettingBean>> mapDatas) {
		// Replaces the map entirely, including the TreeMap ordering set up by initDatas. A later
		// initDatas call fills this replacement map in place.
		this.mapDatas = mapDatas;
	}
	
	private SettingDatasManager(){
		
	}
	
	/**
	 * 初始化设置界面的数据源 <br>
	 */
	public void initDatas(){
		if(mapDatas==null){
			// SettingComparator orders sections by the hash code of their title, not
			// alphabetically, so the display order depends on the localized title strings.
			mapDatas = new TreeMap<String, List<SettingBean>>(new SettingComparator());
		}
		// Calling initDatas again rebuilds both lists under the same keys, which refreshes the
		// saved values and the cache size.
		initDownSettingDatas();
		initOhersSettingDatas();
	}
	
	private static String getString(int id){
		Resources resources = mContext.getResources();
		return resources.getString(id);
	}
	
	private static String getSpString(String key,String value){
		return spIntance.getString(key, value);
	}
	
	private static boolean getSpBoolean(String key,boolean value){
		return spIntance.getBoolean(key, value);
	}
	
	/**
	 * 
	 * [自定义比较器]<br>
	 * 按字符串的哈希值比较<br>
	 */
	public class SettingComparator implements Comparator<String>{

		public int compare(String object1, String object2) {
			return object1.hashCode()-object2.hashCode();
		}
	}
	
	/**
	 * 设置数据源初始化 <br>
	 * [下载设置]
	 */
	private void initDownSettingDatas(){
		List<SettingBean> datas = new ArrayList<SettingBean>();
		
		Resources resources = mContext.getResources();
		String download = resources.getString(R.string.down);
		// Uses the saved value, or the unselect label if nothing is saved.
		// getDownpointTextByString turns a numeric id into its label and leaves any other text
		// unchanged.
		String defaultText = getSpString(SettingSharedPreferences.DOWNLOAD_POINT, getString(R.string.unselect));
		defaultText = getDownpointTextByString(defaultText);
		//默认下载节点
		datas.add( new SettingBean(SettingSharedPreferences.DOWNLOAD_POINT, 
				   				   1, 
				   				   download,
				   				   false,
				   				   defaultText,
				   				   false,
				   				   getString(R.string.default_down_point),
				   				   defaultText));
		
		//下载路径
		String downloadPath = getSpString(SettingSharedPreferences.DOWNLOAD_INSTALL_PATH, 
						  				  MobileUtils.getExternalMemoryPath(mContext));
		// If no path is saved, the download path defaults to the external memory path from
		// MobileUtils.
		datas.add( new SettingBean(SettingSharedPreferences.DOWNLOAD_INSTALL_PATH, 
						     	   2, 
								   download,
								   false,
								   downloadPath,
								   false,
								   getString(R.string.downloads_dir),
								   downloadPath));

		//自动安装
		
		datas.add( new SettingBean(SettingSharedPreferences.DIRECT_INSTALL, 
				     			   3, 
								   download,
								   true,
								   null,
								   getSpBoolean(SettingSharedPreferences.DIRECT_INSTALL,true),
								   getString(R.string.auto_install),
								   getString(R.string.auto_down_desc)));
		//自动删除安装包

		datas.add( new SettingBean(SettingSharedPreferences.INSTALLED_DELETE, 
			     				   4, 
			     				   download,
			     				   true,
			     				   null,
			     				   getSpBoolean(SettingSharedPreferences.INSTALLED_DELETE,true),
			     				   getString(R.string.auto_clean_package),
			     				   getString(R.string.auto_clean_package_desc)));
		
		//仅wifi下下游戏
		datas.add( new SettingBean(SettingSharedPreferences.DOWNLOAD_ONLY_WIFI, 
			     				   5, 
			     				   download,
			     				   true,
			     				   null,
			     				   getSpBoolean(SettingSharedPreferences.DOWNLOAD_ONLY_WIFI,true),
			     				   getString(R.string.down_with_wifi_only),
			     				   CENTER));
		
		//自动下游戏
		
		datas.add( new SettingBean(SettingSharedPreferences.AUTO_DOWNLOAD, 
			     				   6, 
			     				   download,
			     				   true,
			     				   null,
			     				   getSpBoolean(SettingSharedPreferences.AUTO_DOWNLOAD,true),
			     				   getString(R.string.auto_down),
			     				   CENTER));
		
		
		
		
		// The last four rows read their boolean from preferences with a default of true, so all
		// four are on when nothing is saved. The list is stored under the localized download
		// title.
		mapDatas.put(download, datas);
	}
	
	public static String getDownpointTextByString(String value) {
		try {
			// A value that does not parse as an int is returned unchanged. A number becomes its
			// label, e.g. the COMMON_DOWN id gives the common download string.
			int id = Integer.parseInt(value);
			value = getDownpointTextById(id);
		} catch (NumberFormatException e) {

		}
		return value;
	}
	
	public static String getDownpointTextById(int value) {
		String result = null;
		switch (value) {
			case DownPointDialog.BAIDU_DOWN:
				result = getString(R.string.baidu_down);
				break;
			case DownPointDialog.COMMON_DOWN:
				result = getString(R.string.common_down);
				break;
			// Any id without a matching case returns null, and getDownpointTextByString passes
			// that null on.
			default:
				break;	
		}
		return result;
	}
	

	/**
	 * 设置数据源初始化 <br>
	 * [其他设置]
	 */
	private void initOhersSettingDatas() {
		List<SettingBean> datas = new ArrayList<SettingBean>();
		Resources resources = mContext.getResources();
		String others = resources.getString(R.string.other_setting);
		
		// 清理图片缓存
		datas.add( new SettingBean(SettingSharedPreferences.CACHE_CLEAN, 
								2, 
								others,
								false,
								getSpString(SettingSharedPreferences.CACHE_CLEAN, ""),
								false,
								getString(R.string.cache_clean),
								getCacheSize()));

		//检查新版本
		datas.add( new SettingBean(SettingSharedPreferences.UM_CHECK_UPDATE, 
				   				   3, 
				   				   others,
				   				   false,
				   				   null,
				   				   false,
				   				   getString(R.string.update_check),
				   				   CENTER));
		
		// u盟反馈
		datas.add( new SettingBean(SettingSharedPreferences.UM_FB, 
		   						   4, 
		   						   others,
		   						   false,
		   						   null,
		   						   false,
		   						   getString(R.string.callBack),
		   						   CENTER));
		
		
		// The cache row holds the size measured when the list was built, so it stays out of date
		// until initDatas runs again.
		mapDatas.put(others, datas);
	}
	
	/**
	 * 更新开关信息到sharepreference <br>
	 * @param bean
	 * @param value
	 */
	public static void updateSharepreference(final SettingBean bean,boolean value) {
		String spKey = bean.getSpKey();
		// Updates the bean before writing the preference, so the shown row and the stored value
		// match. The method is static and fetches the preferences wrapper itself if getInstance
		// has not run yet.
		bean.setSpValueBoolean(value);
		if(spIntance==null){
			spIntance = SettingSharedPreferences.getInstance();
		}
		spIntance.setBoolean(spKey, value);
	}
	
	/**
	 * 更新文本值到sharepreference<br>
	 * @param bean 
	 */
	public void updateSharepreference(final SettingBean bean,String string) {
		// Same as the boolean form, but called on the instance and writing a string value.
		String spKey = bean.getSpKey();
		bean.setSpValueString(string);
		if(spIntance==null){
			spIntance = SettingSharedPreferences.getInstance();
		}
		spIntance.setString(spKey, string);
	}
	
	/**
	 * <li>[获取图片缓存大小]<br>
	 */
	public static String getCacheSize(){		
		// If the cache directory does not exist, this zero-size label is returned as it is.
		String result = 0+"MB"+" "+"缓存文件";
		File cache = getCacheFile();
		if(cache.exists()){
			long size = getFileSize(cache.getAbsolutePath());
			result = formateSize(size);
		}
		return result;
	}
	
	public static File getCacheFile(){
		File cache = new File(DirManager.getInstance().getPath("/cache/img"));
		// Returns the parent of the image cache directory, so size and cleaning cover everything
		// under that cache root, not only images.
		return cache.getParentFile();
	} 
	
	/**
	 * <li>[格式化字节大小]<br>
	 * @param size
	 * @return
	 */
	private static String formateSize(long size){
		String sizeText = 0+"MB"+" "+"缓存文件";
		try {
			// formatShortFileSize picks a unit such as KB or MB to fit the byte count. If any
			// exception occurs, the zero-size label is kept.
			sizeText = Formatter.formatShortFileSize(mContext, size);
			sizeText += " 缓存文件";
		} catch (Exception e) {
		}
		return sizeText;
	}
	
	/**
	 * <li>[获取文件夹大小]<br>
	 * @param filepath
	 * @return
	 */
	private static long getFileSize(String filepath){
		long size = 0;
		File fileCache = new File(filepath);
		// Walks the tree depth-first, adding file sizes and recursing into subdirectories. An
		// exception on one entry skips only that entry.
		for(File file : fileCache.listFiles()){
			try {	
				if(file.exists()){
					if(file.isFile()){
						size += FileUtil.getFileSizes(file);
					}else{
						size +=  getFileSize(file.getAbsolutePath());
					}
				}	
			} catch (Exception e) {
			}
		}
		
		return size;
	}
	
	/**
	 * <li>[清除文件夹下全部文件]<br>
	 * @param fileCache
	 * @return 是否清除成功
	 */
	public static boolean cleanCache(File fileCache){
		boolean flag = true;
		for(File file : fileCache.listFiles()){
			try {
				if(file.exists()){
					if(file.isFile()){
						// With &=, the result stays false once any delete fails, but the loop
						// still tries every remaining file. Directories are emptied, not deleted,
						// and an empty directory gives true.
						flag &= file.delete();
					}else{
						flag &= cleanCache(file);
					}
				}		
			} catch (Exception e) {
			}
		}
		return flag;
	}
}
