package com.jaldara.updateapp;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import io.sigpipe.jbsdiff.Patch;

/**
 * 增量更新：旧 apk + bsdiff 差分包 = 新 apk
 */
public class PatchClient {

	/**
	 * @param oldApkPath 已安装的旧 apk
	 * @param newApkPath 合成的新 apk
	 * @param patchPath  bsdiff 差分文件
	 * @throws IOException 读写失败或差分文件无效
	 */
	public static void applyPatch(String oldApkPath, String newApkPath, String patchPath) throws IOException {
		byte[] oldBytes = Files.readAllBytes(Paths.get(oldApkPath));
		byte[] patchBytes = Files.readAllBytes(Paths.get(patchPath));
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(newApkPath))) {
			Patch.patch(oldBytes, patchBytes, out);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
