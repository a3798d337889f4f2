/*
 * Joins an object's collected values into one newline-ended line, separated by character code 1.
 */
package com.selvatix.core.analytics.v1.parser.impl;

import java.util.HashMap;

public class CsvLogParser extends SplitLogParser {
	@Override
	public String parse(Object obj) {
		HashMap<Integer, Entry> entries = this.collectEntry(obj);
		
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<entries.size();i++) {
			Entry entry = entries.get(i);
			sb.append(entry.getValue()).append((char)1);
		}
		// Drops the trailing separator; an empty entry map makes this throw.
		sb.deleteCharAt(sb.length() - 1);
		sb.append("\n");
		return sb.toString();
	}
	
}
