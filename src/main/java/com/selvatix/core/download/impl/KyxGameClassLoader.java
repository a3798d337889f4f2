package com.selvatix.core.download.impl;

/**
 * 替换进 LoadedApk 的 ClassLoader。加载外部 dex 之前只把请求交给原 ClassLoader（parent），
 * setClassLoader 之后交给 dex 的 ClassLoader（它自己先问原 ClassLoader）
 */
public class KyxGameClassLoader extends ClassLoader {
	private static volatile ClassLoader dexClassLoader;

	public KyxGameClassLoader(ClassLoader parent) {
		super(parent);
	}

	public static void setClassLoader(ClassLoader loader, String path) {
		dexClassLoader = loader;
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		ClassLoader loader = dexClassLoader;
		if (loader != null) {
			return loader.loadClass(name);
		}
		return super.loadClass(name, resolve);
	}
}
