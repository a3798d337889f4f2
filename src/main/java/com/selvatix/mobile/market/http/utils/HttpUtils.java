package com.selvatix.mobile.market.http.utils;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds market API request URLs and bodies, and decodes response bodies. The URL must stay the
 * same for the same parameters, because the cache file is named by its MD5.
 */
public class HttpUtils {

	public static String createGetUrl(Context context, String url) {
		return url;
	}

	/** Null values are left out; keys and values are URL-encoded as UTF-8. */
	public static String createGetUrl(Context context, String url, Map<String, ?> params) {
		String query = encodeParams(params);
		if (query.length() == 0) {
			return url;
		}
		return url + (url.indexOf('?') < 0 ? "?" : "&") + query;
	}

	public static String createGetURLMyGame(Context context, String url, Map<String, ?> params) {
		return createGetUrl(context, url, params);
	}

	/** Returns the form body to POST to url (url itself is requested as it is). */
	public static String createPostUrl(Context context, String url, Map<String, ?> params) {
		return encodeParams(params);
	}

	/** Response bodies are Base64 of the UTF-8 JSON text. */
	public static String decodeResponse(String content) throws UnsupportedEncodingException {
		return new String(Base64.decode(content, Base64.DEFAULT), "UTF-8");
	}

	private static String encodeParams(Map<String, ?> params) {
		StringBuilder sb = new StringBuilder();
		if (params == null) {
			return "";
		}
		try {
			for (Map.Entry<String, ?> e : params.entrySet()) {
				if (e.getValue() == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}
}
