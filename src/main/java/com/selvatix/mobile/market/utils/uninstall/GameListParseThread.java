package com.selvatix.mobile.market.utils.uninstall;

import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.mobile.market.http.ResponseResult;
import com.selvatix.mobile.market.interfaces.DoListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the listener off the network callback's thread. A null or empty row list ends without
 * calling the listener.
 */
class GameListParseThread extends Thread {
	private final ResponseResult result;
	private final DoListener listener;
	final GameListCallback callback;
	GameListParseThread(GameListCallback callback,ResponseResult result, DoListener listener) {
		super();
		this.callback = callback;
		this.result = result;
		this.listener = listener;
	}
	@Override
	public void run() {
		// Only package names are passed on; the server's GameItem rows are discarded.
		List<GameItem> resultList = result.getRows();
		if (resultList != null && resultList.size() > 0) {
			ArrayList<String> gameList = new ArrayList<String>();
			ApplicationStore.addList(gameList, resultList);
			
			listener.toDo(gameList);
		}
	}
}
