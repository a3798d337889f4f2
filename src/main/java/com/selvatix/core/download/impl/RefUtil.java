/*
 * Reads and writes a named field by reflection, searching from the object's runtime class upward
 * through its superclasses.
 */
package com.selvatix.core.download.impl;

import java.lang.reflect.Field;

/**
 * 反射读写对象字段（包括父类中声明的私有字段）
 */
public class RefUtil {

	public static Object getFieldValue(Object target, String name) throws Exception {
		return findField(target.getClass(), name).get(target);
	}

	public static void setFieldValue(Object target, String name, Object value) throws Exception {
		findField(target.getClass(), name).set(target, value);
	}

	/**
	 * The nearest declaring class wins, so a subclass field hides a same-named one above it; a
	 * miss throws naming the starting class.
	 */
	private static Field findField(Class<?> cls, String name) throws NoSuchFieldException {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(cls.getName() + "." + name);
	}
}
