package com.selvatix.core.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The file rule the search history rests on. */
public class CoreFilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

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
}
