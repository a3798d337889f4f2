/*
 * Formats dates as text with fixed US-locale patterns in the device's default time zone.
 */
package com.selvatix.core.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期格式化。
 */
public class DateUtil {

    /** 如 2015-08-20 13:05:09 */
    public static String format(Date date) {
        // A new formatter is built on each call because SimpleDateFormat keeps internal state and
        // is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /** 如 2015-08-20 */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }
}
