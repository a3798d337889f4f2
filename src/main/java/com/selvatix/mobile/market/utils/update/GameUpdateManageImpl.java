/*
 * Keeps one shared set of update lists: every pending update read from the cache, the subset worth
 * showing, and the user's ignore list. refresh() reloads the first and last from CacheDataUtils
 * and rebuilds the shown list through filterUpdateGames. Ignoring a game, or undoing that, moves a
 * matching package and version between the shown and ignored lists through getIgnoreUpdaeGame and
 * canIgnore. It then writes the ignore list to file and notifies every registered listener with
 * TYPE_REMOVE or TYPE_ADD.
 */
package com.selvatix.mobile.market.utils.update;

import android.content.Context;

import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.utils.FileUtil;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.mobile.market.utils.CacheDataUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GameUpdateManageImpl {

	public static final int TYPE_ADD = 1;
	public static final int TYPE_REMOVE = 2;

	/**
	 * Static, so register, unregister and notify all share this list; after setListeners(null)
	 * those three calls silently do nothing.
	 */
	private static List<GameUpdateListener> listeners = new ArrayList<GameUpdateListener>();

	public interface GameUpdateListener {
		public void update(Integer i);
	}

	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile GameUpdateManageImpl instance = null;

	/**
	 * Only the context given on the first call is kept; contexts passed later are ignored.
	 */
	public static GameUpdateManageImpl getInstance(Context context) {
		if (instance == null) {
			synchronized (GameUpdateManageImpl.class) {
				// 这里还要在判断一次，否则在抢占资源的时候可能会重复new
				if (instance == null) {
					instance = new GameUpdateManageImpl(context);
				}
			}
		}
		return instance;
	}

	/**
	 * 注册监听
	 * 
	 * @param listener
	 */
	public void registListener(GameUpdateListener listener) {
		if (listeners != null) {
			listeners.add(listener);
		}
	}

	public static List<GameUpdateListener> getListeners() {
		return listeners;
	}

	public static void setListeners(List<GameUpdateListener> listeners) {
		GameUpdateManageImpl.listeners = listeners;
	}

	/**
	 * 注销监听
	 * 
	 * @param listener
	 */
	public void unRegistListener(GameUpdateListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * refresh passes null here, so every listener must accept a null type.
	 */
	private void doListener(Integer type) {
		// 所有实现监听的类实现具体方法
		if (listeners != null) {
			// A listener must not register or unregister from inside update, because this for-each
			// over the default ArrayList would throw ConcurrentModificationException.
			for (GameUpdateListener listener : listeners) {
				listener.update(type);
			}
		}
	}

	private Context mContext;
	public List<GameItem> updateAllGames;//从服务器获取的所有需要更新的游戏
	public List<GameItem> updateFilterGames;//从过滤后的需要能看到的要更新的游戏
	public List<GameItem> updateIgnoreGames;//能看到的可更新的游戏的忽略列表

	private GameUpdateManageImpl(Context context) {
		this.mContext = context;
		refresh();
	}

	public void refresh() {
		// A new list each time, so lists taken earlier from getUpdateFilterGames no longer reflect
		// the manager.
		updateFilterGames = new ArrayList<GameItem>();
		updateAllGames = CacheDataUtils.readGameUpdataData(mContext);
		updateIgnoreGames = CacheDataUtils.readIgnoreGamesCache();
		// When the cache read gives null, the shown list stays empty but listeners are still
		// notified below.
		if (updateAllGames != null) {//获取得到数据，立即过滤
			// Null type keeps the filter from notifying, so refresh sends exactly one
			// notification.
			filterUpdateGames(null);
		}
		doListener(null);
	}

	public List<GameItem> getUpdateAllGames() {
		return updateAllGames;
	}

	public List<GameItem> getUpdateFilterGames() {
		return updateFilterGames;
	}

	public List<GameItem> getUpdateIgnoreGames() {
		return updateIgnoreGames;
	}

	// 升级过滤数量
	public int getUpdateFilterGamesCount() {
		return (updateFilterGames == null) ? 0 : updateFilterGames.size();
	}

	public void removeUpdateFilterGame() {

	}

	/**
	 * 需要更新的游戏进行过滤显示哪些游戏是需要显示的游戏项
	 */
	public void filterUpdateGames(Integer type) {
		// Safe to run repeatedly: the contains checks keep each qualifying item once and drop
		// items that no longer qualify.
		if (updateAllGames != null) {
			for (GameItem gameItem : updateAllGames) {
				// Example: installed version code 10 and server version code 12 shows the game,
				// unless the ignore list holds the same package with version code 12.
				if (MobileUtils.isInstalled(mContext,gameItem.getPackagename() )
						&& gameItem.getVersioncode() > MobileUtils.getPackageVersionCode(mContext, gameItem.getPackagename())
						&& !isudpateGamesIgnoreFilter(gameItem)) {
					if (!updateFilterGames.contains(gameItem)) {
						updateFilterGames.add(gameItem);
					}
				} else {// 其它的情况（没有安装、服务器版本号不比本地大、或者在忽略列表中），总之过滤后一律不显示在内存中
					if (updateFilterGames.contains(gameItem)) {
						updateFilterGames.remove(gameItem);
					}
				}

			}
		}
		// Listeners hear about a filter pass only when the caller supplies a type.
		if(type != null){
			doListener(type);
		}
	}

	/**
	 * 读取游戏更新缓存
	 * 
	 * @param mContext
	 * @param inGameItem
	 * @return
	 */
	public GameItem readGameUpdataDataFilter(Context mContext, GameItem inGameItem) {

		if (this.updateFilterGames != null && this.updateFilterGames.size() > 0) {
			Iterator iterator = this.updateFilterGames.iterator();
			while (iterator.hasNext()) {
				GameItem gameItem = (GameItem) iterator.next();
				// Matches on appid alone, ignoring version; inGameItem and its appid must be
				// non-null.
				if (inGameItem.getAppid().equals(gameItem.getAppid())) {
					return gameItem;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	public boolean isNeedToUpdate(GameItem gameItem) {
		return readGameUpdataDataFilter(mContext, gameItem) != null;
	}

	/**
	 * 是否在忽略列表中（包名和版本号都相同）
	 */
	public boolean isudpateGamesIgnoreFilter(GameItem gameItem) {
		// Requires updateIgnoreGames to be non-null, as loaded by refresh.
		for (GameItem ignoreGameItem : updateIgnoreGames) {
			if (gameItem.getPackagename().equals(ignoreGameItem.getPackagename())
					&& gameItem.getVersioncode() == ignoreGameItem.getVersioncode()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 将游戏从可更新列表移到忽略列表
	 */
	public void refreshIgnoreGamesList(GameItem mGameItem) {
		// With isCancel false this removes the first shown entry with the same package and version
		// code and returns the passed item, not the stored one.
		GameItem ignoreGame = getIgnoreUpdaeGame(mGameItem, false);
		if (ignoreGame != null && canIgnore(ignoreGame)) {
			updateIgnoreGames.add(ignoreGame);
			// Clears the expand flag on every ignored item before the list is written.
			resetExpand();
			writeIgnoreGames(updateIgnoreGames);
			doListener(TYPE_REMOVE);
		}
	}

	private void resetExpand() {
		if (updateIgnoreGames != null) {
			for (GameItem item : updateIgnoreGames) {
				item.setExpand(false);
			}
		}
	}

	/**
	 * 将游戏从忽略列表移回可更新列表
	 */
	public void refreshCancelIgnoreGamesList(GameItem mGameItem) {
		GameItem cancelIgnoreGame = getIgnoreUpdaeGame(mGameItem, true);
		if (cancelIgnoreGame != null && canIgnore(cancelIgnoreGame)) {
			cancelIgnoreGame.setExpand(false);
			// Added without a contains check, so the item goes in even if an equal entry already
			// exists.
			updateFilterGames.add(cancelIgnoreGame);
			updateIgnoreGames.remove(cancelIgnoreGame);
			writeIgnoreGames(updateIgnoreGames);
			doListener(TYPE_ADD);
		}
	}

	/**
	 * 从忽略列表（isCancel为true）或可更新列表中移除匹配的游戏，返回传入的游戏
	 */
	private GameItem getIgnoreUpdaeGame(GameItem mGameItem, boolean isCancel) {
		GameItem result = null;
		List<GameItem> gamesList;
		if (isCancel) {
			// Goes through getInstance, so it edits this singleton's own lists in place.
			gamesList = getInstance(mContext).getUpdateIgnoreGames();
		} else {
			gamesList = getInstance(mContext).getUpdateFilterGames();
		}
		Iterator<GameItem> updateGameIterator = gamesList.iterator();
		try {
			while (updateGameIterator.hasNext()) {
				GameItem updateGameItem = updateGameIterator.next();
				if (mGameItem != null && mGameItem.getPackagename().equals(updateGameItem.getPackagename())
						&& mGameItem.getVersioncode() == updateGameItem.getVersioncode()) {
					// Removing through the iterator avoids ConcurrentModificationException; break
					// stops after the first match.
					updateGameIterator.remove();
					result = mGameItem;
					break;
				}
			}
		} catch (Throwable e) {
		}
		return result;
	}

	/**
	 * 同一版本已忽略则不能再忽略；忽略列表中有同包名的旧版本时将其移除
	 */
	private boolean canIgnore(GameItem ignoreGame) {
		// Example with the ignore list holding package A at version 5: ignoring A 5 gives false; A
		// 7 removes the A 5 entry and gives true; A 3 keeps A 5 and gives true. Only the first
		// older entry is removed.
		boolean can = true;
		Iterator<GameItem> iterator = updateIgnoreGames.iterator();
		try {
			while (iterator.hasNext()) {
				GameItem itemIgnored = iterator.next();
				if (ignoreGame != null && ignoreGame.getPackagename().equals(itemIgnored.getPackagename())) {
					if (ignoreGame.getVersioncode() == itemIgnored.getVersioncode()) {
						return false;
					}
					if (ignoreGame.getVersioncode() > itemIgnored.getVersioncode()) {
						iterator.remove();
						return can;
					}
				}
			}
		} catch (Throwable e) {
		}
		return can;
	}

	private void writeIgnoreGames(List<GameItem> ignoreGameItems) {
		// Rewrites the whole ignore list to the "/ignoreGames" file under GAME_IGNORE_FILE_PATH.
		FileUtil.writeObjectListToFile(ignoreGameItems, CacheDataUtils.GAME_IGNORE_FILE_PATH, "/ignoreGames", false, false);
	}

}
