/*
 * Serializes any object to JSON with Gson and appends a comma, so each record ends with ','.
 */
package com.selvatix.core.analytics.v1.parser.impl;

import com.google.gson.Gson;
import com.selvatix.core.analytics.v1.parser.LogParser;

public class JSONLogParser implements LogParser {
	@Override
	public String parse(Object obj) {
		Gson gson = new Gson();
		return gson.toJson(obj) + ",";
	}
}
