package com.selvatix.core.manager.command;

import android.content.Context;

import com.selvatix.core.download.domain.Downloadable;
import com.selvatix.core.manager.databases.DatabaseLoadListener;
import com.selvatix.core.manager.databases.DatabaseProvider;

import java.util.List;

/**
 * Opens the download database and loads every row, then reports them (or the failure) to the
 * listener. Runs on the thread that runs it.
 */
public class InitDataBaseCommand implements Runnable {

	private final DatabaseProvider provider;
	private final Context context;
	private final DatabaseLoadListener listener;
	private final String dbName;
	private final String outsidePath;

	public InitDataBaseCommand(DatabaseProvider provider, Context context, DatabaseLoadListener listener,
			String dbName, String outsidePath) {
		this.provider = provider;
		this.context = context;
		this.listener = listener;
		this.dbName = dbName;
		this.outsidePath = outsidePath;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void run() {
		List<Downloadable> datas;
		try {
			provider.init(context, dbName, outsidePath);
			datas = provider.queryAll();
		} catch (Throwable e) {
			e.printStackTrace();
			datas = null;
		}
		if (datas == null) {
			listener.onError();
		} else {
			listener.onLoaded(datas);
		}
	}
}
