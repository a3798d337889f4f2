/*
 * Keeps in-memory lists of the installed non-system packages, split into games and other apps,
 * where a package counts as a game when its name is in a list of game package names fetched from
 * the server. initDatas snapshots the installed packages and then calls requestFilterDatas, which
 * reaches GameListCallback and GameListParseThread; the list those return goes to sift, which
 * classifies each package, and then every registered DoListener is called. PackageReceiver keeps
 * the lists current on install and removal broadcasts and tells each PackageListener. The lists
 * and listener sets are static and shared, and listDoListeners only exists once getInstance has
 * run.
 */
package com.selvatix.mobile.market.utils.uninstall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.security.SecurityUtils;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.mobile.market.dir.DirManager;
import com.selvatix.mobile.market.http.ApiUrl;
import com.selvatix.mobile.market.http.DaoAPI;
import com.selvatix.mobile.market.http.DaoRequest;
import com.selvatix.mobile.market.http.impl.URLConnectionDaoAPI;
import com.selvatix.mobile.market.http.utils.HttpUtils;
import com.selvatix.mobile.market.interfaces.DoListener;
import com.selvatix.mobile.market.utils.LogUtil;
import com.selvatix.mobile.market.utils.setting.SettingSharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ApplicationStore {
	

	private static final int ONLY_GAME = 1;
	
	/**
	 * Notified by PackageReceiver on removal and by PackageAddedHandler on install; being a
	 * HashSet, registering the same listener twice keeps one entry.
	 */
	static HashSet<PackageListener> mListeners = new HashSet<PackageListener>();

	private static ApplicationStore instance;
	

	/**
	 * Set true when the first load finishes; any later finished load then also sets isRefresh.
	 */
	private boolean init = false;
	private boolean isRefresh = false;
	/***
	 * 本地游戏 
	 */
	static List<GameItem> localGames;
	/***
	 * 本地软件
	 */
	private static List<GameItem> localApps;
	
	/**
	 * Created by the first getInstance call, so addDoListener does nothing before that; each
	 * listener is called with null after every finished load.
	 */
	private static ArrayList<DoListener> listDoListeners;
	
	/**
	 * The lists are synchronized wrappers, but iterating them still needs the list's own lock, as
	 * isEssentialAppExist takes.
	 */
	private ApplicationStore(){
		localGames      = Collections.synchronizedList(new ArrayList<GameItem>());
		localApps       = Collections.synchronizedList(new ArrayList<GameItem>());
	}
	public static ApplicationStore getInstance() {
		if (instance == null) {
			instance = new ApplicationStore();
			listDoListeners = new ArrayList<DoListener>();
		}
		return instance;
	}
	
	public boolean isRefresh() {
		return isRefresh;
	}

	public void setRefresh(boolean isRefresh) {
		this.isRefresh = isRefresh;
	}
	
	/**
	 * Case-insensitive search of games and then apps, holding each list's lock while scanning; a
	 * null or empty name gives false.
	 */
	public boolean isEssentialAppExist(String packagename){
		if (TextUtils.isEmpty(packagename)) {
			return false;
		}
		synchronized (localGames) {
			for (GameItem appInfo : localGames) {
				if (appInfo.getPackagename().equalsIgnoreCase(packagename)) {
					return true;
				}
			}
		}
		
		synchronized (localApps) {
			for(GameItem appInfo : localApps) {
				if (appInfo.getPackagename().equalsIgnoreCase(packagename)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Same case-insensitive search as isEssentialAppExist, but without taking the list locks.
	 */
	public boolean isAppExist(String packagename){
		if (TextUtils.isEmpty(packagename)) {
			return false;
		}
		for (GameItem appInfo : localGames) {
			if (appInfo.getPackagename().equalsIgnoreCase(packagename)) {
				return true;
			}
		}
		
		for(GameItem appInfo : localApps) {
			if (appInfo.getPackagename().equalsIgnoreCase(packagename)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns before the data is ready; isInit turns true only when the server callback has run
	 * sift.
	 */
	public void init(Context cxt){
		initDatas(cxt);
	}

	public boolean isInit() {
		return init;
	}

	public void setInit(boolean init) {
		this.init = init;
	}

	public  List<GameItem> getLocalGames(){
		return localGames;
	}
	
	/**
	 * Case-sensitive match against games only; null when nothing matches.
	 */
	public GameItem getLocalGame(String packageName){
		for (GameItem gameItem : localGames) {
			if(packageName.equals(gameItem.getPackagename())){
				return gameItem;
			}
		}
		return null;
	}
	
	/**
	 * Searches games first, then apps, with a case-sensitive match unlike isContains; null when
	 * neither has it.
	 */
	public GameItem getAll(String packageName){
		for (GameItem gameItem : localGames) {
			if(packageName.equals(gameItem.getPackagename())){
				return gameItem;
			}
		}
		
		for (GameItem gameItem : localApps) {
			if(packageName.equals(gameItem.getPackagename())){
				return gameItem;
			}
		}
		return null;
	}
	
	public void addDoListener(DoListener doListener){
		if(listDoListeners != null && doListener != null){
			listDoListeners.add(doListener);
		}
	}
	
	/***
	 * 获取软件和游戏
	 * @return
	 */
	public ArrayList<GameItem> getAllLocal(){
		// A new list, so callers can change it without touching the stored lists; apps then games,
		// re-sorted newest install first.
		ArrayList<GameItem> list = new ArrayList<GameItem>();
		list.addAll(localApps);
		list.addAll(localGames);	
		sort(list);
		return list;
	}
	
	/**
	 * Skips null and any item whose package name already appears, ignoring case.
	 */
	static void addGameItem(GameItem info){
		if(info!=null && !isContains(localGames,info)){
			localGames.add(info);
		}
	}
	
	/**
	 * Removes only the first match, which is enough because the add paths reject duplicates.
	 */
	private void removeGameItem(String packageName){
		Iterator<GameItem> it = localGames.iterator();
		while (it.hasNext()) {
			GameItem info = it.next();
			if(info.getPackagename().equals(packageName)){
				it.remove();
				break;
			}
		}
	}
	
	static void addAppItem(GameItem info){
		if(info!=null && !isContains(localApps,info)){
			localApps.add(info);
		}
	}
	private void removeAppItem(String packageName){
		Iterator<GameItem> it = localApps.iterator();
		while (it.hasNext()) {
			GameItem info = it.next();
			if(info.getPackagename().equals(packageName)){
				it.remove();
				break;
			}
		}
	}
	
	
	/**
	 * The installed-package list is taken now, before the network request, so sift works on this
	 * snapshot.
	 */
	private void initDatas(final Context cxt){
		/* 拿到系统安装的包列表 */
		final List<PackageInfo> packages = cxt.getPackageManager().getInstalledPackages(0);					
		requestFilterDatas(cxt, new DoListener() {							
			
			@SuppressWarnings("unchecked")
			@Override
			public void toDo(Object obj) {
				final List<String> gameList = (ArrayList<String>)obj;
				// The lock on ApplicationInfo.class makes two loads, such as refresh running
				// alongside init, run sift one at a time.
				synchronized (ApplicationInfo.class) {
					/*** 将手机中安装的软件与游戏库中的游戏进行比较，得出本机上安装的游戏。*/
					sift(cxt, packages, gameList);
				}					
				// init already true means this is a reload, so isRefresh records that.
				if (init) {
					isRefresh = true;
				}
				init = true;
				
				doInitComplete();
			}
			
			private void doInitComplete(){
				for (Iterator<DoListener> iterator = listDoListeners.iterator(); iterator.hasNext();) {
					DoListener listener = iterator.next();
					listener.toDo(null);
				}
			}
		});
	
	
	}
	/**
	 * Example: gameList ["com.a.game"] with user packages com.a.game and com.b.tool puts the first
	 * in localGames and the second in localApps; a package that is this app itself is never added
	 * to localApps. Only localGames is sorted here.
	 */
	private static void sift(Context cxt,List<PackageInfo> packages,List<String> gameList){
		String            packagename;
		PackageInfo       packageInfo;
		ApplicationInfo   appInfo;
		List<ResolveInfo> queryIntentActivities = getResolveInfo(cxt.getPackageManager());
		for (int i = 0; i < packages.size(); i++) {
			packageInfo = packages.get(i);
			appInfo = packageInfo.applicationInfo;

			if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {// 筛选出非系统应用。
				continue;
			}
			boolean isGame = false;
			for (Iterator<String> it = gameList.iterator(); it.hasNext();) {
				packagename = it.next();
				if(packagename.contains("com.meiriq.game.androidtv")){
					System.out.println(1);
				}
				// Match ignores case, so "Com.A.Game" in the server list still marks com.a.game as
				// a game.
				if (packagename.equalsIgnoreCase(packageInfo.packageName)) {
					isGame = true;
					break;
				}
			}
			GameItem tmpInfo = ApplicationStore.buildGameItemByPackageInfo(packageInfo, cxt, queryIntentActivities);
			if (isGame) {
				if (!isContains(localGames, tmpInfo)){
					localGames.add(tmpInfo);
				}
			} else {
				if (!isContains(localApps, tmpInfo) && !isSelvatix(cxt, tmpInfo)) {
					localApps.add(tmpInfo);
				}
			}
		}
		sort(localGames);
	}
	
	private static boolean isSelvatix(Context context, GameItem tmpInfo) {
		return tmpInfo.getPackagename().equalsIgnoreCase(context.getPackageName());
	}
	
	/**
	 * Matches package names ignoring case; a null list gives false.
	 */
	private static boolean isContains(List<GameItem> list,GameItem tmpInfo){
		if (list != null) {
			for (GameItem gameItem : list) {
				if (gameItem.getPackagename().equalsIgnoreCase(tmpInfo.getPackagename())) {
					return true;
				}
			}
		}else {
			return false;	
		}
		return false;	
	}
	

	
	/**
	 * Newest first: install times 200 and 100 order as 200, 100; Collections.sort is stable, so
	 * equal times keep their order.
	 */
	static void sort(List<GameItem> list) {
		Collections.sort(list, new Comparator<GameItem>() {
			@Override
			public int compare(GameItem lt, GameItem rt) {
				long ltTime = lt.getFirstInstallTime();
				long rtTime = rt.getFirstInstallTime();
				int result = 0;
				if (ltTime - rtTime > 0) {
					result = -1;
				} else if (ltTime - rtTime < 0) {
					result = 1;
				} else {
					result = 0;
				}
				return result;
			}
		});
	}
	
	
	/**
	 * Both lists stay empty until the server callback runs sift again.
	 */
	public void refresh(Context cxt){
		localApps.clear();
		localGames.clear();
		initDatas(cxt);
	}
	
	/**
	 * Size is the byte length of the file at publicSourceDir; the signature is the MD5, taken as
	 * UTF-8, of the string MobileUtils returns for the package.
	 */
	static GameItem buildGameItemByPackageInfo(PackageInfo packageInfo,Context cxt,List<ResolveInfo> resoleInfos){
		ApplicationInfo applicationInfo = packageInfo.applicationInfo;
		PackageManager packageManager = cxt.getPackageManager();
		GameItem tmpInfo = new GameItem();
		long firstInstallTime = packageInfo.firstInstallTime;
		String packageName = packageInfo.packageName;
		tmpInfo.setFirstInstallTime(firstInstallTime);
		tmpInfo.setTitle(applicationInfo.loadLabel(packageManager).toString());
		tmpInfo.setPackagename(packageName);
		tmpInfo.setVersion(packageInfo.versionName);
		tmpInfo.setVersioncode(packageInfo.versionCode);
		tmpInfo.setSize(new File(applicationInfo.publicSourceDir).length());
		tmpInfo.setSignature(SecurityUtils.getMd5(MobileUtils.getApplicationSignature(packageName, cxt), "UTF-8"));
		return tmpInfo;
	}
	
	/**
	 * Asks for every activity that handles MAIN with the LAUNCHER category.
	 */
	static List<ResolveInfo> getResolveInfo(PackageManager packageManager){
		Intent resoleIntent = new Intent(Intent.ACTION_MAIN, null);
        resoleIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        return packageManager.queryIntentActivities(resoleIntent, PackageManager.GET_INTENT_FILTERS);
	}
	
	/**
	 * packageRemoved is called from onReceive, which Android runs on the main thread; packageAdded
	 * is posted to the main looper.
	 */
	public interface PackageListener {
		void packageRemoved(String packageName);

		void packageAdded(String packageName);
	}

	public void registerListener(PackageListener listener) {
		mListeners.add(listener);
	}

	public void unregisterListener(PackageListener listener) {
		mListeners.remove(listener);
	}
	
	/***
	 * 过滤出游戏
	 * @param context
	 * @param listener
	 */
	private static void requestFilterDatas(Context context,DoListener listener){
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("tid", "1");
		
		
		String url = HttpUtils.createGetURLMyGame(context, ApiUrl.API_GAMES(), params) ;
		DaoAPI api = new URLConnectionDaoAPI() ;
		DaoRequest request = new DaoRequest() ;		
		api.setCachePath(DirManager.getInstance().getPath("/gamefilter"));		
		request.setUrl(url) ;
		LogUtil.http(url);
		SettingSharedPreferences settingSharedPreferences = SettingSharedPreferences.getInstance();
		// On the first call the cache time is 0 and the flag is cleared, so every later call may
		// use a cached list.
		boolean firstInstall = settingSharedPreferences.getBoolean("first_install", true);
		if(firstInstall){
			request.setCacheTime(0L);	
			settingSharedPreferences.setBoolean("first_install", false);
		}else{
			// 缓存 12 小时
			request.setCacheTime(43200000L);
		}
		// The result goes to GameListParseThread, which hands the name list to listener.
		api.get(request, new GameListCallback(listener)) ;
	}
	
	/**
	 * Appends each row's package name in row order.
	 */
	static void addList(ArrayList<String> gameList,List<GameItem> resultList){
		for (GameItem item : resultList) {
			gameList.add(item.getPackagename());
		}	
	}
	
	/**
	 * On install it fetches the game list again and lets PackageAddedHandler classify the new
	 * package; on removal it updates the lists at once. An exception from one PackageListener is
	 * caught so the rest are still told.
	 */
	public static class PackageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context cxt, Intent intent) {
			String packageName;
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				requestFilterDatas(cxt, new PackageAddedHandler(this, cxt, intent));
			}

			if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
				// Data strings look like "package:com.x"; dropping the prefix leaves "com.x".
				packageName = intent.getDataString().replace("package:", "");
				// Skips this app's own package, and does nothing if the store was never created.
				if (!packageName.equalsIgnoreCase(cxt.getPackageName()) && instance !=null) {
					instance.removeGameItem(packageName);
					instance.removeAppItem(packageName);
					for (PackageListener listener : mListeners) {
						try {
							listener.packageRemoved(packageName);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

		}
	}
	
	

}
