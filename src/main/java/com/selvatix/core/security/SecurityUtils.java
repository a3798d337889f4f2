/*
 * Produces lowercase hex MD5 digests of text and reverses the byte-wise XOR applied to gpk
 * manifests. decrypt expects the bytes Base.decode returns, and because XOR is its own inverse the
 * same routine would also encode.
 */
package com.selvatix.core.security;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要与 gpk 清单解密。
 * 清单加密方式：每个字节与循环使用的 ASCII 密钥 "selvatix-gpk" 逐字节异或（加密、解密相同）。
 */
public class SecurityUtils {

	private static final byte[] GPK_KEY = { 's', 'e', 'l', 'v', 'a', 't', 'i', 'x', '-', 'g', 'p', 'k' };

	/** 按 charset 编码后取 MD5，返回 32 位小写十六进制 */
	public static String getMd5(String source, String charset) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes(charset));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Each byte becomes two hex digits, high nibble first; masking with 0xf drops sign
				// extension, so byte -1 (0xff) gives "ff" rather than a negative digit.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** 解密 gpk 清单（Base.decode 之后的字节） */
	public static byte[] decrypt(byte[] data) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// The key index wraps with the modulus, so the key repeats every GPK_KEY.length bytes;
			// the output has the input's length, and an empty input gives an empty array.
			out[i] = (byte) (data[i] ^ GPK_KEY[i % GPK_KEY.length]);
		}
		return out;
	}
}
