/*
 * Turns one log object into a text record; each implementation chooses the format.
 */
package com.selvatix.core.analytics.v1.parser;

public interface LogParser {
	String parse(Object obj);
}
