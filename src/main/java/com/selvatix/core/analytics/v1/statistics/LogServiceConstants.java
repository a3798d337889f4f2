/*
 * Intent extra keys and operation codes for LogService: sendLog passes SEND with a bean and a
 * policy, startSendLog passes START and endSendLog passes END.
 */
package com.selvatix.core.analytics.v1.statistics;

public interface LogServiceConstants {

	public static final String EXTRA_OPERATION = "operation";
	public static final int EXTRA_OPERATION_SEND = -1;
	public static final int EXTRA_OPERATION_END = -2;
	public static final int EXTRA_OPERATION_START = -3;
	public static final String EXTRA_LOGBEAN = "logbean";
	public static final String EXTRA_POLICY = "policy";
	
}
