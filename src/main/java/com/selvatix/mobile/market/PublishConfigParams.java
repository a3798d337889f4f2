/*
 * Holds one compile-time flag; false keeps the splash screen.
 */
package com.selvatix.mobile.market;

public class PublishConfigParams {

    //true为无闪屏，false为有闪屏
    public static final boolean IS_NO_SPLASH_AD = false;
}
