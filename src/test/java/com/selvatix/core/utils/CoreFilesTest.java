package com.selvatix.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** File rules the installer, the search history and the ignore list rest on. */
public class CoreFilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File touch(File dir, String name) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		f.createNewFile();
		return f;
	}

	/** After the system installer is launched, the gpk temp dir is cleared except the apk it reads. */
	@Test
	public void deleteFileNotApkSparesTheApkBeingInstalled() throws Exception {
		File temp = tmp.newFolder("gpk", "com.example.tank");
		File apk = touch(temp, "application.temp");
		File manifest = touch(temp, "mainifest.dat");
		File data = touch(temp, "Android/obb/com.example.tank/main.obb");

		IOUtils.deleteFileNotApk(temp);

		assertTrue(apk.exists());
		assertFalse(manifest.exists());
		assertFalse(data.exists());
		assertFalse(new File(temp, "Android").exists());

		IOUtils.deleteFile(temp);
		assertFalse(temp.exists());
	}

	/** The search history is rewritten whole: writing with cover=true replaces the old lines. */
	@Test
	public void writeWithCoverReplacesTheLines() throws Exception {
		String path = new File(tmp.getRoot(), "history").getAbsolutePath();
		FileUtil.write(Arrays.asList("a", "b"), true, path);
		FileUtil.write(Arrays.asList("c", "a", "b"), true, path);

		List<String> lines = new ArrayList<String>();
		FileUtil.read(path, lines);
		assertEquals(Arrays.asList("c", "a", "b"), lines);
	}

	/** The ignore list is stored as Gson JSON and read back with Gson; a rewrite replaces it. */
	@Test
	public void objectListIsWrittenAsJsonIntoANewDir() throws Exception {
		String dir = new File(tmp.getRoot(), "cache/servers").getAbsolutePath();
		FileUtil.writeObjectListToFile(Arrays.asList("x", "y"), dir, "/ignoreGames", false, false);
		FileUtil.writeObjectListToFile(Arrays.asList("z"), dir, "/ignoreGames", false, false);

		String json = IOUtils.readFile(dir + "/ignoreGames");
		assertArrayEquals(new String[] { "z" }, new Gson().fromJson(json, String[].class));
	}
}
