package com.selvatix.core.manager.command;

import java.lang.reflect.Method;

/**
 * Calls one method of a listener by name when run, so a callback can be posted to another
 * thread. The method is found by name and argument count (walking up the class hierarchy, any
 * visibility); null arguments match any object parameter. Failures are printed, not thrown.
 */
public class ListenerCommand implements Runnable {

	private final Object target;
	private final String method;
	private final Object[] args;

	public ListenerCommand(Object target, String method, Object... args) {
		this.target = target;
		this.method = method;
		this.args = args == null ? new Object[0] : args;
	}

	@Override
	public void run() {
		try {
			Method m = findMethod();
			if (m == null) {
				throw new NoSuchMethodException(target.getClass().getName() + "." + method);
			}
			m.setAccessible(true);
			m.invoke(target, args);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private Method findMethod() {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(method) && m.getParameterTypes().length == args.length
						&& accepts(m.getParameterTypes())) {
					return m;
				}
			}
		}
		return null;
	}

	private boolean accepts(Class<?>[] types) {
		for (int i = 0; i < types.length; i++) {
			if (args[i] == null) {
				if (types[i].isPrimitive()) {
					return false;
				}
			} else if (!types[i].isPrimitive() && !types[i].isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}
}
