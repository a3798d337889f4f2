package com.selvatix.stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import io.sigpipe.jbsdiff.Diff;

/**
 * Test-data side of the game files the stand-in server serves (no part of the app): fake apks, .gpk
 * packages and bsdiff update patches, built in code from the file name. Apks and .gpks are exactly
 * FILE_SIZE bytes, the size of the server's other files (downloads tests count on it); their zips
 * hold STORED entries, so a filler entry can be sized to reach it.
 * - "PKG_VC.apk": a fake apk, a zip naming PKG and VC (not installable; the installer is played by
 *   tests): AndroidManifest.xml as plain text and a classes.dex of filler bytes.
 * - "PKG_VC.gpk": the .gpk as the app reads it: mainifest.dat (encodeManifest of
 *   {"packageName":PKG,"copyPath":"/sdcard/Android/obb/PKG"}), application.apk (a fake apk of
 *   GPK_APK_SIZE bytes), icon.png and one data entry "PKG/main.VC.PKG.obb", which the installer
 *   unpacks under the parent of the copy path, i.e. &lt;install base&gt;/Android/obb/PKG/.
 * - "PKG_FROM_TO.patch": jbsdiff (bsdiff) patch turning PKG_FROM.apk into PKG_TO.apk.
 * Other names give null.
 */
public class GpkBuilder {

	public static final int FILE_SIZE = 256 * 1024;
	/** Size of the apk inside a .gpk. */
	public static final int GPK_APK_SIZE = 64 * 1024;
	/** The manifest cipher key of SecurityUtils.decrypt (XOR, repeated). */
	private static final byte[] KEY = "selvatix-gpk".getBytes(StandardCharsets.US_ASCII);
	/** Fixed entry time, so the same name always gives the same bytes. */
	private static final long TIME = 1436000000000L;

	public static byte[] build(String name) {
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return null;
		}
		String ext = name.substring(dot + 1);
		String[] parts = name.substring(0, dot).split("_");
		try {
			if (ext.equals("apk") && parts.length == 2) {
				return apk(parts[0], Integer.parseInt(parts[1]), FILE_SIZE);
			}
			if (ext.equals("gpk") && parts.length == 2) {
				return gpk(parts[0], Integer.parseInt(parts[1]), "/sdcard/Android/obb/" + parts[0]);
			}
			if (ext.equals("patch") && parts.length == 3) {
				return patch(apk(parts[0], Integer.parseInt(parts[1]), FILE_SIZE),
						apk(parts[0], Integer.parseInt(parts[2]), FILE_SIZE));
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return null;
	}

	/** The fake apk of package pkg, version vc, size bytes long. */
	public static byte[] apk(String pkg, int vc, int size) {
		return apkOfDex(pkg, vc, size - apkOfDex(pkg, vc, 0).length);
	}

	private static byte[] apkOfDex(String pkg, int vc, int dexSize) {
		byte[] dex = new byte[dexSize];
		new Random(pkg.hashCode()).nextBytes(dex);
		// Versions differ only in their last 2 KB (at most), as an update would.
		byte[] tail = new byte[Math.min(2048, dexSize)];
		new Random(pkg.hashCode() * 31L + vc).nextBytes(tail);
		System.arraycopy(tail, 0, dex, dex.length - tail.length, tail.length);
		String manifest = "<manifest package=\"" + pkg + "\" versionCode=\"" + vc + "\"/>\n";
		return zip("AndroidManifest.xml", manifest.getBytes(StandardCharsets.UTF_8), "classes.dex", dex);
	}

	/** A .gpk of package pkg, version vc, whose manifest names copyPath; FILE_SIZE bytes long. */
	public static byte[] gpk(String pkg, int vc, String copyPath) {
		return gpkOfData(pkg, vc, copyPath, FILE_SIZE - gpkOfData(pkg, vc, copyPath, 0).length);
	}

	private static byte[] gpkOfData(String pkg, int vc, String copyPath, int dataSize) {
		byte[] data = new byte[dataSize];
		new Random(pkg.hashCode() + 7L * vc).nextBytes(data);
		String json = "{\"packageName\":\"" + pkg + "\",\"copyPath\":\"" + copyPath + "\"}";
		try {
			return zip("mainifest.dat", encodeManifest(json).getBytes(StandardCharsets.US_ASCII),
					"application.apk", apk(pkg, vc, GPK_APK_SIZE),
					"icon.png", icon(pkg),
					pkg + "/main." + vc + "." + pkg + ".obb", data);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Inverse of the app's Base.decode + SecurityUtils.decrypt + GBK: GBK, XOR key, Base64. */
	public static String encodeManifest(String json) {
		byte[] b = json.getBytes(Charset.forName("GBK"));
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (b[i] ^ KEY[i % KEY.length]);
		}
		return Base64.getEncoder().encodeToString(b);
	}

	/** bsdiff patch from oldApk to newApk (jbsdiff, the format PatchClient applies). */
	public static byte[] patch(byte[] oldApk, byte[] newApk) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			Diff.diff(oldApk, newApk, out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	private static byte[] icon(String pkg) throws IOException {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 48; x++) {
				img.setRGB(x, y, pkg.hashCode() & 0xffffff);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** A zip of STORED entries, given as name, bytes, name, bytes... */
	private static byte[] zip(Object... entries) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (int i = 0; i < entries.length; i += 2) {
				byte[] body = (byte[]) entries[i + 1];
				ZipEntry e = new ZipEntry((String) entries[i]);
				CRC32 crc = new CRC32();
				crc.update(body);
				e.setMethod(ZipEntry.STORED);
				e.setSize(body.length);
				e.setCompressedSize(body.length);
				e.setCrc(crc.getValue());
				e.setTime(TIME);
				zip.putNextEntry(e);
				zip.write(body);
				zip.closeEntry();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
