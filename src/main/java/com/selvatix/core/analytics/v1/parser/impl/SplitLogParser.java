package com.selvatix.core.analytics.v1.parser.impl;

import com.selvatix.core.analytics.v1.annotation.LogEvent;
import com.selvatix.core.analytics.v1.parser.LogParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Base of the parsers that write a record as separated values. The values are the fields marked
 * with @LogEvent (in the class and its superclasses), ordered by their index.
 */
public abstract class SplitLogParser implements LogParser {

	/**
	 * Returns the marked fields' values keyed 0..n-1 in index order.
	 */
	protected HashMap<Integer, Entry> collectEntry(Object obj) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.isAnnotationPresent(LogEvent.class)) {
					fields.add(f);
				}
			}
		}
		Collections.sort(fields, new Comparator<Field>() {
			@Override
			public int compare(Field a, Field b) {
				return Integer.compare(a.getAnnotation(LogEvent.class).value(),
						b.getAnnotation(LogEvent.class).value());
			}
		});
		HashMap<Integer, Entry> entries = new HashMap<Integer, Entry>();
		for (int i = 0; i < fields.size(); i++) {
			Field f = fields.get(i);
			f.setAccessible(true);
			try {
				entries.put(i, new Entry(f.get(obj)));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return entries;
	}

	/**
	 * One field value of a record.
	 */
	public static class Entry {
		private final Object value;

		public Entry(Object value) {
			this.value = value;
		}

		public Object getValue() {
			return value;
		}
	}
}
