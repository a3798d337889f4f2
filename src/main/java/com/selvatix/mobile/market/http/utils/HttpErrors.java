/*
 * Four distinct negative int constants, -9996 through -9999, used as error codes.
 */
package com.selvatix.mobile.market.http.utils;

public interface HttpErrors {
	static final int IOEXCEPTION = -9997;
	static final int NETWORKDISABLE = -9996;
	static final int PARSEEXCEPTION = -9998;
	static final int ORTHER = -9999;
}
