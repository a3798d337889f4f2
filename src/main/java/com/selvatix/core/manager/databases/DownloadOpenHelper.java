package com.selvatix.core.manager.databases;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Opens (or creates) the ORMLite database at a file path and makes sure the table of the given
 * class exists. A failure to open it is thrown as a RuntimeException.
 */
public class DownloadOpenHelper<ID> {

	private final SQLiteDatabase database;
	private final AndroidConnectionSource connectionSource;

	public DownloadOpenHelper(String dbFile, Class<?> tableClass) {
		database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		connectionSource = new AndroidConnectionSource(database);
		try {
			TableUtils.createTableIfNotExists(connectionSource, tableClass);
		} catch (SQLException e) {
			release();
			throw new RuntimeException(e);
		}
	}

	public <T> Dao<T, ID> getDao(Class<T> clazz) throws SQLException {
		return DaoManager.createDao(connectionSource, clazz);
	}

	public void release() {
		DaoManager.clearCache();
		connectionSource.close();
		database.close();
	}
}
