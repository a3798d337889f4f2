/*
 * Decodes an image by first reading its whole stream into a byte array, so that the same bytes
 * serve both a bounds-only pass and the real decode. decode takes the size from those bytes and
 * the EXIF rotation from the image URI, builds options through the base class, and passes bytes
 * and options to decodeBytes. decodeBytes sends WebP data to WebPFactory and other data to
 * BitmapFactory. A bitmap is then scaled and rotated by the base class, while a null result falls
 * back to the base decoder.
 */
package com.nostra13.universalimageloader.core.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.jaldara.image.webP.WebPFactory;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.L;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WebPImageDecoder extends BaseImageDecoder {
	
	/** {@value} */
    protected static final String IS_WEBP = "Image is webp ?  [%s]";
	/** {@value} */
    protected static final String ERROR_CANT_DECODE_BYTES = "Bytes can't be decoded [%s]";

	public WebPImageDecoder(boolean loggingEnabled) {
		super(loggingEnabled);
	}

	@Override
	public Bitmap decode(ImageDecodingInfo decodingInfo) throws IOException {
		InputStream imageStream = getImageStream(decodingInfo);
        // If the copy fails, decoding stops with an IOException. The stream is closed
        // either way.
        byte[] bytes = streamToBytes(imageStream);
        // streamToBytes returns null when the copy throws, and turning that into an IOException
        // keeps a null array away from the bounds decode below.
        if (bytes == null) {
            throw new IOException("Image stream could not be read fully [" + decodingInfo.getImageKey() + "]");
        }
        ImageFileInfo imageInfo = defineImageSizeAndRotation(bytes, decodingInfo.getImageUri());

        BitmapFactory.Options decodingOptions = prepareDecodingOptions(imageInfo.imageSize, decodingInfo);
        Log.d("cwx", "\u6dc7\ue1bd\u657c WebPImageDecoder inPreferredConfig = " + decodingOptions.inPreferredConfig);
        Bitmap decodedBitmap = decodeBytes(bytes, decodingOptions);

        // Null means the chosen decoder could not handle the bytes, so the base decoder is tried
        // with the same decoding info and its result, possibly null, is returned.
        if (decodedBitmap == null) {
            if (loggingEnabled) L.e(ERROR_CANT_DECODE_BYTES, decodingInfo.getImageKey());
            decodedBitmap = super.decode(decodingInfo);
        } else {
            decodedBitmap = considerExactScaleAndOrientatiton(decodedBitmap, decodingInfo, imageInfo.exif.rotation,
                    imageInfo.exif.flipHorizontal);
        }
        return decodedBitmap;
	}
	
	/**
	 * With inJustDecodeBounds set, BitmapFactory only fills outWidth and outHeight and allocates
	 * no pixels. Orientation is read from the URI rather than the bytes, and below ECLAIR a
	 * default ExifInfo is used.
	 */
	protected ImageFileInfo defineImageSizeAndRotation(byte[] bytes, String imageUri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        ExifInfo exif;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            exif = defineExifOrientation(imageUri);
        } else {
            exif = new ExifInfo();
        }
        return new ImageFileInfo(new ImageSize(options.outWidth, options.outHeight, exif.rotation), exif);
    }
	
	protected Bitmap decodeBytes(byte[] bytes, BitmapFactory.Options decodingOptions) {
		Bitmap bitmap = null;
		Log.d("cwx", "isWebP = " + WebPFactory.isWebP(bytes) + " , loggingEnabled = " + loggingEnabled);
		// Both branches get the same options, so the sampling and config from
		// prepareDecodingOptions apply to WebP and to other formats alike.
		if (WebPFactory.isWebP(bytes)) {
            if (loggingEnabled) L.e(IS_WEBP, String.valueOf(true));
            bitmap = WebPFactory.decodeImageBytes(bytes, decodingOptions);
        } else {
            if (loggingEnabled) L.e(IS_WEBP, String.valueOf(false));
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodingOptions);
        }
		
		if (bitmap != null) {
			Log.d("cwx", "WebPImageDecoder --> decodeBytes inPreferredConfig = " + decodingOptions.inPreferredConfig + " , bitmap=" + bitmap);
			// The logged size is row bytes times height; for example, 400 rows of 1600 bytes give
			// 640000.
			Log.d("cwx", "WebPImageDecoder bitmap \u6fb6\u0443\u76ac = " + bitmap.getRowBytes() * bitmap.getHeight());
		}
		
        return bitmap;
    }
	
	protected Bitmap decodeWebP(byte[] bytes, BitmapFactory.Options decodingOptions) {
		Bitmap bitmap = null;
		if (WebPFactory.isWebP(bytes)) {
            if (loggingEnabled) L.e(IS_WEBP, String.valueOf(true));
            bitmap = WebPFactory.decodeImageBytes(bytes, decodingOptions);
        } else {
            if (loggingEnabled) L.e(IS_WEBP, String.valueOf(false));
        }
        return bitmap;
    }
	
	/**
	 * Any exception during the copy yields null instead of partial bytes, and the finally block
	 * closes the stream on both paths.
	 */
	private byte[] streamToBytes(InputStream is) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            IoUtils.copyStream(is, os, null);
        } catch (Exception e) {
        	e.printStackTrace();
        	return null;
        } finally {
            IoUtils.closeSilently(is);
        }
        return os.toByteArray();
    }

}
