/*
 * Shared keys, limits and numeric codes for downloads. Error codes fall in two bands: -3001 to
 * -3015 for network and URL failures, -4001 to -4010 for local storage and file failures. Process
 * states use a separate negative band, so a single int can carry either a state or an error
 * without the two overlapping.
 */
package com.selvatix.core.download.domain;

public interface DownloaderConstants {
	/**
	 * Keys for progress and length values in a data map.
	 */
	public static final String DATA_KEY_PROGRESS = "progress";
	public static final String DATA_KEY_LEN = "len";
	
	/**
	 * Retry count, thread count and read buffer size in bytes.
	 */
	public static final int COUNT_RETRY = 5;
	public static final int COUNT_THREAD = 10;
	public static final int SIZE_BUFFER = 2048;
	/**
	 * Four buffers: 2048 * 4 = 8192 bytes.
	 */
	public static final int SIZE_GAP = SIZE_BUFFER * 4;
	/**
	 * 5 * 60 * 1000 = 300000 ms, five minutes, the same for connect and read.
	 */
	public static final int TIMEOUT_CONNECT = 5 * 60 * 1000; 
	public static final int TIMEOUT_READ = 5 * 60 * 1000; 
	/**
	 * Overall statuses; the value 0 means nothing has happened yet.
	 */
	public static final int STATUS_NONE = 0;
	public static final int STATUS_STARTED = -1;
	public static final int STATUS_ERROR = -3;
	
	public static final int ERROR_CODE_NETWORK_STATUS_400 = -3001;
	public static final int ERROR_CODE_NETWORK_STATUS_500 = -3002;
	public static final int ERROR_CODE_NETWORK_STATUS_300 = -3003;
	public static final int ERROR_CODE_NETWORK_STATUS_OTHER = -3004;
	public static final int ERROR_CODE_NETWORK_ENTITY_NULL = -3005;
	public static final int ERROR_CODE_NETWORK_NO_LENGTH = -3006;
	public static final int ERROR_CODE_NETWORK_CONN_ERROR = -3007;
	public static final int ERROR_CODE_NETWORK_IO_ERROR = -3008;
	public static final int ERROR_CODE_NETWORK_NOT_FULL = -3009;
	public static final int ERROR_CODE_NETWORK_TIMEOUT = -3010;
	public static final int ERROR_CODE_NETWORK_NOT_HOST = -3011;
	public static final int ERROR_CODE_NETWORK_DISABLE = -3012;
	public static final int ERROR_CODE_NETWORK_OTHER = -3013;
	public static final int ERROR_CODE_NETWORK_CONN_STOP = -3014;
	public static final int ERROR_CODE_URL_ERROR = -3015;
	
	public static final int ERROR_CODE_LOCAL_SDCARD_UNMOUNTED = -4001;
	public static final int ERROR_CODE_LOCAL_SDCARD_NOTSPACE = -4002;
	public static final int ERROR_CODE_LOCAL_SAVEPATHNULL = -4003;
	public static final int ERROR_CODE_LOCAL_MKDIRS = -4004;
	public static final int ERROR_CODE_LOCAL_FILENOTFOUND = -4005;
	public static final int ERROR_CODE_LOCAL_CREATE_TASKBEAN = -4006;
	public static final int ERROR_CODE_LOCAL_SEEK_INDEX = -4007;
	public static final int ERROR_CODE_LOCAL_IO_EXCEPTION = -4008;
	public static final int ERROR_CODE_LOCAL_VCODE = -4009;
	public static final int ERROR_CODE_LOCAL_FILE_RW_ERROR = -4010;
	
	/**
	 * Process states run from -257 to -265, then jump to -272 and -273.
	 */
	public static final int PROCESS_STARTING = -257;
	public static final int PROCESS_STARTED = -258;
	public static final int PROCESS_STOPING = -259;
	public static final int PROCESS_STOPED = -260;
	public static final int PROCESS_CANCELING = -261;
	public static final int PROCESS_CANCELED = -262;
	public static final int PROCESS_PROGRESS = -263;
	public static final int PROCESS_ERROR= -264;
	public static final int PROCESS_COMPLETE = -265;
	public static final int PROCESS_WAIT = -272;
	//data drive
	public static final int PROCESS_DRIVECHANGED = -273;
	
}
