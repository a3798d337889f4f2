/*
 * Defines the single check step of a handler chain and the int result codes a step reports;
 * SPACE_NONE_SUPPORT_ENOUGH works out to 0x101.
 */
package com.selvatix.mobile.market.handler;

public interface IEnvHandler {

	void operator();

    int NETWORK_NONE = 0x00000001;
    int NETWORK_UNWIFI = 0x00000002;

    public static final int SPACE_NONE = 0x00000100;
	
    public static final int SPACE_NONE_SUPPORT_ENOUGH = SPACE_NONE | 0x00000001;

    public static final int ERROR_FILE_NOT_EXIST = 0x00001000;
    
    public static final int ERROR_STORAGE_NOT_EXIST = 0x00001001;
    
    public static final int PERFECT = 0x00008000;

}
