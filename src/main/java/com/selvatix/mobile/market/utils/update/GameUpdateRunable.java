/*
 * Runnable that describes every locally installed app to the app-list update endpoint and reacts
 * to the answer as its own DaoListener. run() turns each local app into a GameUpdateRequest, posts
 * the Gson JSON array as the "apps" parameter, and lets the dao call back. On a loaded response
 * GameUpdateManageImpl reloads its lists, and a "refresh_update" broadcast goes out. Error and
 * empty results are only logged.
 */
package com.selvatix.mobile.market.utils.update;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.mobile.market.dir.DirManager;
import com.selvatix.mobile.market.http.ApiUrl;
import com.selvatix.mobile.market.http.DaoListener;
import com.selvatix.mobile.market.http.DaoRequest;
import com.selvatix.mobile.market.http.ResponseResult;
import com.selvatix.mobile.market.http.impl.URLConnectionDaoAPI;
import com.selvatix.mobile.market.http.utils.HttpUtils;
import com.selvatix.mobile.market.utils.LogUtil;
import com.selvatix.mobile.market.utils.uninstall.ApplicationStore;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 游戏更新
 * 
 * 异步通知
 */
public class GameUpdateRunable implements DaoListener<ResponseResult<GameItem>>, Runnable {

	private Context mContext;

	public GameUpdateRunable(Context context) {
		this.mContext = context;
	}

	@Override
	public void onPrepare() {
	}

	@Override
	public void onPrepareRefresh() {
	}

	@Override
	public void onLoaded(ResponseResult<GameItem> result) {
		// result.getRows() must be non-null here.
		Log.i("GameUpdateRunable", result.getRows().size() + "");
		// The rows are not handed over; the manager re-reads its lists through CacheDataUtils.
		GameUpdateManageImpl.getInstance(mContext).refresh();
		Intent intent = new Intent();
		intent.setAction("refresh_update");
		// Sent through the context given to the constructor.
		mContext.sendBroadcast(intent);
	}

	@Override
	public void onError(int errorCode) {
		Log.i("GameUpdateRunable", "");
	}

	@Override
	public void onEmpty() {
		Log.i("GameUpdateRunable", "");
	}

	@Override
	public void onNoneUpdate() {
		// 列表无更新
	}

	@Override
	public void run() {
		// Responses are cached under the "/cache/servers" directory.
		URLConnectionDaoAPI dao = new URLConnectionDaoAPI();
		dao.setCachePath(DirManager.getInstance().getPath("/cache/servers"));
		DaoRequest req = new DaoRequest();
		// 参数确认
		HashMap<String, Object> params = new HashMap<String, Object>();

		// 地址确认
		String url = ApiUrl.API_APPLIST_UPDATE();
		LogUtil.http("游戏更新接口" + url);
		req.setUrl(url);
		req.setCache(true);
		// 1000 * 60 * 60 * 12 = 43,200,000 ms, a cache lifetime of 12 hours.
		req.setCacheTime(1000 * 60 * 60 * 12);
		req.setCacheAndRefresh(true);
		// One request entry per installed app, carrying its package name, signature, title,
		// version code and version name.
		ArrayList<GameItem> appList = ApplicationStore.getInstance().getAllLocal();
		ArrayList<GameUpdateRequest> requestList = new ArrayList<GameUpdateRequest>();
		for (GameItem item : appList) {
			GameUpdateRequest request = new GameUpdateRequest();
			request.setPackagename(item.getPackagename());
			request.setSign(item.getSignature());
			request.setTitle(item.getTitle());
			request.setVersioncode(item.getVersioncode());
			request.setVersionname(item.getVersion());
			Log.i("request", request.toString());
			requestList.add(request);
		}
		Gson gson = new Gson();
		String postString = gson.toJson(requestList);
		params.put("apps", postString);
		// createPostUrl builds the post body string from the params map; the URL is fetched again
		// rather than reusing url.
		String s = HttpUtils.createPostUrl(mContext, ApiUrl.API_APPLIST_UPDATE(), params);
		try {
			// UTF-8 is always supported in Java, so the catch branch never runs in practice.
			req.setPostContent(s.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The post is asynchronous, and its outcome arrives through the callbacks above.
		dao.post(req, this); // 这里异步加载了数据，也同时也得到了升级标记
	}

	/**
	 * Fields are only written through the setters; Gson reads them for the JSON body, and toString
	 * reads them for logging.
	 */
	private class GameUpdateRequest {
		private String packagename;
		private String versionname;
		private int versioncode;
		private String sign;
		private String title;

		public void setPackagename(String packagename) {
			this.packagename = packagename;
		}

		public void setVersionname(String versionname) {
			this.versionname = versionname;
		}

		public void setSign(String sign) {
			this.sign = sign;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setVersioncode(int versioncode) {
			this.versioncode = versioncode;
		}

		@Override
		public String toString() {
			return "packagename=" + packagename + "\n " + "versionname=" + versionname + "\n " + "versioncode=" + versioncode + "\n " + "sign=" + sign + "\n " + "title=" + title;
		}

	}

}
