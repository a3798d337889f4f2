/*
 * Callback contract: one method for database setup success, one for failure.
 */
package com.selvatix.core.manager.listener;

/**
 * 数据库初始化监听
 */
public interface DatabaseInitListener {
    void onDatabaseInited();
    void onDatabaseInitedError();
}
