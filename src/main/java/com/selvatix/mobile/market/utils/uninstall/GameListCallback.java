/*
 * Receives the game-list response and starts a GameListParseThread that turns it into package
 * names for the waiting DoListener. onEmpty and onError only defer to the adapter and pass nothing
 * to listener.
 */
package com.selvatix.mobile.market.utils.uninstall;

import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.mobile.market.http.DaoListenerAdapter;
import com.selvatix.mobile.market.http.ResponseResult;
import com.selvatix.mobile.market.interfaces.DoListener;

class GameListCallback extends DaoListenerAdapter<ResponseResult<GameItem>> {
	private final DoListener listener;
	GameListCallback(DoListener listener) {
		this.listener = listener;
	}
	@Override
	public void onLoaded(ResponseResult<GameItem> result) {//过滤出游戏的列表
		new GameListParseThread(this, result, listener).start();
		
	}
	
	@Override
	public void onEmpty() {
		super.onEmpty();
	}	
	@Override
	public void onError(int failCode) {
		super.onError(failCode);
	}
}
