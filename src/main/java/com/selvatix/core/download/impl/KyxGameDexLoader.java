/*
 * Adds nothing to DexClassLoader; the constructor passes dex path, optimized directory, library
 * path and parent straight through.
 */
package com.selvatix.core.download.impl;

import dalvik.system.DexClassLoader;

/**
 * 加载外部 dex 包的 ClassLoader
 */
public class KyxGameDexLoader extends DexClassLoader {

	public KyxGameDexLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
		super(dexPath, optimizedDirectory, librarySearchPath, parent);
	}
}
