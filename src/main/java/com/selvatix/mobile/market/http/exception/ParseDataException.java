package com.selvatix.mobile.market.http.exception;

/**
 * A response or cached body that could not be decoded or parsed (reported as -9998).
 */
public class ParseDataException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParseDataException(Throwable cause) {
		super(cause);
	}
}
