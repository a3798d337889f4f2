package com.jaldara.image.webP;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * WebP support for the image loader: recognises WebP data by its RIFF header and decodes it with
 * the platform decoder (Android decodes WebP itself since API 14).
 */
public class WebPFactory {

	/**
	 * True when the bytes start with a WebP file header: "RIFF", a 4-byte size, then "WEBP".
	 */
	public static boolean isWebP(byte[] data) {
		return data != null && data.length >= 12
				&& data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F'
				&& data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P';
	}

	public static Bitmap decodeImageBytes(byte[] data, BitmapFactory.Options options) {
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
