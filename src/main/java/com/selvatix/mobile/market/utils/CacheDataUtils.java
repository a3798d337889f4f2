/*
 * Reads and filters locally cached game data and manages a search-history file. The update list is
 * loaded from a cache file named by the MD5 of the update API URL, passed through
 * HttpUtils.decodeResponse, and parsed by Gson into a ResponseResult. gameFilterForUpdateFile then
 * keeps installed games whose server version code exceeds the local one and drops any that match
 * an entry in the ignore-list JSON file. Search history lives in a file under /searchHistory named
 * by the MD5 of a fixed string, with new entries prepended and duplicates skipped.
 */
package com.selvatix.mobile.market.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.security.SecurityUtils;
import com.selvatix.core.utils.FileUtil;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.mobile.market.dir.DirManager;
import com.selvatix.mobile.market.http.ApiUrl;
import com.selvatix.mobile.market.http.ResponseResult;
import com.selvatix.mobile.market.http.exception.ParseDataException;
import com.selvatix.mobile.market.http.utils.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CacheDataUtils {

	/**
	 * Directory of the ignore list; it is the same /cache/servers directory that
	 * readGameUpdataData reads the update cache from.
	 */
	public static final String GAME_IGNORE_FILE_PATH = DirManager
			.getInstance().getPath("/cache/servers");

	public static final String GAME_IGNORE_FILE_NAME = "/ignoreGames";

	/**
	 * Returns null when no cache file exists, but an empty list when the file exists yet cannot be
	 * read or parsed or holds no rows, so callers can tell an absent cache from an empty one.
	 */
	public static List<GameItem> readGameUpdataData(Context mContext) {
		String url = ApiUrl.API_APPLIST_UPDATE();

		String path = DirManager.getInstance().getPath("/cache/servers");
		// The file name is the MD5 of the update URL, so a different URL string maps to a
		// different cache file.
		String fileName = SecurityUtils.getMd5(url, "UTF-8");

		File file = new File(path, fileName);
		if (!file.exists()) {
			return null;
		}
		ResponseResult<GameItem> result = loadGameItemCache(file);
		if (result != null && result.getRows() != null
				&& result.getRows().size() > 0) {
			return result.getRows();

		} else {
			// 过滤为空
			return new ArrayList<GameItem>();
		}
	}

	/**
	 * Order matters: the install filter copies matches into a new list, then the ignore filter
	 * removes from that new list in place, leaving updateGamesAll unchanged.
	 */
	public static List<GameItem> gameFilterForUpdateFile(Context mContext,
			List<GameItem> updateGamesAll) {
		List<GameItem> datas = new ArrayList<GameItem>();
		updateGamesInstallFilter(mContext, updateGamesAll, datas);

		List<GameItem> ignoreGameList = CacheDataUtils.readIgnoreGamesCache();
		udpateGamesIgnoreFilter(datas, ignoreGameList);
		return datas;
	}

	/**
	 * Worked case: a server version 12 against an installed 11 is kept, 11 against 11 is dropped,
	 * and a game that is not installed is dropped whatever its version.
	 */
	private static void updateGamesInstallFilter(Context mContext,
			List<GameItem> updateGamesAll, List<GameItem> datas) {
		// 未安装和版本号<=本地版本的过滤
		for (GameItem gameItem : updateGamesAll) {
			if (MobileUtils.isInstalled(mContext, gameItem.getPackagename())) {
				if (gameItem.getVersioncode() > MobileUtils
						.getPackageVersionCode(mContext,
								gameItem.getPackagename())) {
					datas.add(gameItem);
				}
			}
		}
	}

	/**
	 * Returns the first entry in datas that passes the same installed-and-newer check and has the
	 * same appid as inGameItem, or null; a null or empty datas also gives null. inGameItem and its
	 * appid must be non-null once an entry passes the version check.
	 */
	public static GameItem readGameUpdataDataFilter(Context mContext,
			List<GameItem> datas, GameItem inGameItem) {

		if (datas != null && datas.size() > 0) {
			for (GameItem gameItem : datas) {
				if (MobileUtils.isInstalled(mContext,
						gameItem.getPackagename())) {
					if (gameItem.getVersioncode() > MobileUtils
							.getPackageVersionCode(mContext,
									gameItem.getPackagename())) {
						if (inGameItem.getAppid().equals(gameItem.getAppid())) {

							return gameItem;
						}
					}
				}
			}

		}
		return null;
	}

	/**
	 * Reads the whole file into memory and parses it; any failure, including a ParseDataException,
	 * is printed and yields null, and the stream, if it was opened, is closed in the finally
	 * block.
	 */
	private static ResponseResult<GameItem> loadGameItemCache(File file) {
		InputStream is = null;
		try {
			try {
				is = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				in2out(is, bos);
				byte[] buffers = bos.toByteArray();
				return processGameItemContent(buffers);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				is = null;
			}
		}
		return null;
	}

	private static ResponseResult<GameItem> processGameItemContent(
			byte[] buffers) throws Exception {
		try {
			// Bytes are read as UTF-8 and passed through HttpUtils.decodeResponse before Gson
			// parses them.
			String result = new String(buffers, "UTF-8");
			result = HttpUtils.decodeResponse(result);
			Gson gson = new Gson();

			// The anonymous TypeToken subclass keeps the generic GameItem parameter, which a plain
			// ResponseResult.class would lose to type erasure.
			ResponseResult<GameItem> responseResult = gson.fromJson(result,
					new TypeToken<ResponseResult<GameItem>>() {
					}.getType());
			return responseResult;
		} catch (Exception e) {
			// Any failure is wrapped in ParseDataException; loadGameItemCache catches it and
			// returns null.
			throw new ParseDataException(e);
		}

	}

	private static void in2out(InputStream ins, OutputStream os)
			throws Exception {
		// Copies in 1024-byte chunks until read returns -1; only the first len bytes of each read
		// are written, because a read may fill the buffer only partly.
		byte[] buff = new byte[1024];
		int len = 0;
		while ((len = ins.read(buff)) != -1) {
			os.write(buff, 0, len);
		}
	}

	/*
	 * 获取忽略的游戏列表
	 */
	@SuppressWarnings("finally")
	public static List<GameItem> readIgnoreGamesCache() {
		// Starts as an empty list, so a missing or empty file gives an empty list.
		List<GameItem> ignoreGamesList = new ArrayList<GameItem>();

		try {
			File ignoreGamesFile = new File(GAME_IGNORE_FILE_PATH
					+ GAME_IGNORE_FILE_NAME);
			if (ignoreGamesFile.exists()) {
				String content = FileUtil.read(GAME_IGNORE_FILE_PATH
						+ GAME_IGNORE_FILE_NAME);
				if (!TextUtils.isEmpty(content)) {
					ignoreGamesList = new Gson().fromJson(content,
							new TypeToken<List<GameItem>>() {
							}.getType());
				}
			}

		} catch (IOException e) {
			Log.e("CacheDatUtils", "读取忽略更新游戏列表失败");
		} finally {
			// Returning from finally discards any exception thrown above, including Gson parse
			// errors, so a malformed file yields the list as it stood instead of throwing.
			return ignoreGamesList;
		}
	}

	/*
	 * 过滤游戏列表
	 */
	public static void udpateGamesIgnoreFilter(List<GameItem> updateGamesList,
			List<GameItem> ignoreGamesList) {
		// Removal goes through the iterator, which deletes during iteration without a
		// ConcurrentModificationException.
		Iterator<GameItem> updateGamesIterator = updateGamesList.iterator();
		while (updateGamesIterator.hasNext()) {
			boolean ignoreFlag = false;
			GameItem updateGameItem = updateGamesIterator.next();
			// An entry is dropped only when both package name and version code match; ignoring
			// version 12 of a package still lets version 13 through.
			for (GameItem ignoreGameItem : ignoreGamesList) {
				// 相同应用包名和版本号的游戏被认为相同应用，从更新列表中去除
				if (updateGameItem.getPackagename().equals(
						ignoreGameItem.getPackagename())
						&& updateGameItem.getVersioncode() == ignoreGameItem
								.getVersioncode()) {
					ignoreFlag = true;
					break;
				}
			}
			if (ignoreFlag) {
				updateGamesIterator.remove();
			}
		}
	}

	/*
	 * 历史记录存储
	 */
	public static List<String> readSearchHistorys() {

		// Returns null when the history file does not exist or cannot be read, otherwise the
		// strings FileUtil.read added to contents, which may be none.
		String path = DirManager.getInstance().getPath("/searchHistory");

		// 保存历史数据的文件名
		String fileName = SecurityUtils.getMd5("KYXHISTORY", "UTF-8");
		File file = new File(path, fileName);
		if (!file.exists()) {
			return null;
		}

		List<String> contents = new ArrayList<String>();

		try {
			FileUtil.read(file.getAbsolutePath(), contents);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return contents;
	}

	/**
	 * 
	 * @Description 写搜索历史记录
	 * @param content
	 */
	public static void writeSearchHistory(String content) {
		// TextUtils.isEmpty treats null as empty, so null and empty content are both ignored.
		if (!TextUtils.isEmpty(content)) {

			String path = DirManager.getInstance().getPath("/searchHistory");
			// 保存历史数据的文件名
			String fileName = SecurityUtils.getMd5("KYXHISTORY", "UTF-8");
			File file = new File(path, fileName);
			List<String> contents = new ArrayList<String>();

			if (!file.exists()) {
				// mkdir creates only the last directory level, so the path above it must already
				// exist for the write to succeed.
				file.getParentFile().mkdir();
				contents.add(content);
			} else {
				try {
					FileUtil.read(file.getAbsolutePath(), contents);
				} catch (IOException e) {
					e.printStackTrace();
					// Aborting on a read failure keeps the existing file from being overwritten
					// with only the new entry.
					return;
				}
				// A repeated term keeps its old position and a new one goes to the front; history
				// [b, a] plus c gives [c, b, a], while adding a again leaves [b, a].
				if (!contents.contains(content)) {
					contents.add(0, content);
				}
			}
			FileUtil.write(contents, true, file.getAbsolutePath());
		}
	}

	/**
	 * 
	 * @Description 清除搜索历史
	 */
	public static void clearSearchHistory() {
		String path = DirManager.getInstance().getPath("/searchHistory");
		// 保存历史数据的文件名
		String fileName = SecurityUtils.getMd5("KYXHISTORY", "UTF-8");
		File file = new File(path, fileName);
		// Uses the same MD5-derived path as the read and write methods, so it removes exactly the
		// file they use; the delete result is not checked.
		if (file.exists()) {
			file.delete();
		}

	}
}
