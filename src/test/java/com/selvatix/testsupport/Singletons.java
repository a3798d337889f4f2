package com.selvatix.testsupport;

import com.selvatix.core.manager.DownloadManagerImpl;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

/** Singletons outlive one test: these forget them, so the next use starts them as a new process would. */
public final class Singletons {

	private Singletons() {
	}

	/** Clears the static field of cls that holds its instance. */
	public static void reset(Class<?> cls, String field) throws Exception {
		field(cls, field).set(null, null);
	}

	/**
	 * Clears cls's INSTANCE, first shutting down the executor the old instance keeps in pool (unless
	 * pool is null) and releasing an old download manager.
	 */
	public static void drop(Class<?> cls, String pool) throws Exception {
		Object old = field(cls, "INSTANCE").get(null);
		if (old != null) {
			if (pool != null) {
				((ExecutorService) field(cls, pool).get(old)).shutdownNow();
			}
			if (old instanceof DownloadManagerImpl) {
				((DownloadManagerImpl) old).release();
			}
			reset(cls, "INSTANCE");
		}
	}

	private static Field field(Class<?> cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
