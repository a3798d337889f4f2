package com.selvatix.core.security;

import android.util.Base64;

/**
 * gpk 清单文本的外层编码：标准 Base64（RFC 4648，可含换行），解码后再交给 SecurityUtils.decrypt。
 */
public class Base {

	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
