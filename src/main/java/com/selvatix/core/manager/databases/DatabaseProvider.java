package com.selvatix.core.manager.databases;

import android.content.Context;

import java.util.List;

/**
 * Storage of download items. init opens the database dbName; queryAll gives null on failure.
 */
public interface DatabaseProvider<T> {
	void init(Context context, String dbName, String outsideDBPath);

	void save(T object);

	void update(T object);

	void delete(T object);

	void close();

	List<T> queryAll();

	T query(Object uniqueKey);
}
