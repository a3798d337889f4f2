package com.selvatix.core.security;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.selvatix.core.install.domain.Mainifest;
import com.selvatix.core.install.utils.ParseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** MD5 names of cache files and signatures, and the .gpk manifest decoding. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecurityUtilsTest {

	@Test
	public void md5IsLowerCaseHexWithLeadingZerosInTheGivenCharset() {
		assertEquals("0000000018e6137ac2caab16074784a6", SecurityUtils.getMd5("jk8ssl", "UTF-8"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", SecurityUtils.getMd5("", "utf-8"));
		assertEquals("a7bac2239fcdcb3a067903d8077c4a07", SecurityUtils.getMd5("中文", "UTF-8"));
		assertEquals("bcce109775e8e1972e9f5fcda3e12895", SecurityUtils.getMd5("中文", "GBK"));
	}

	/** mainifest.dat as a .gpk carries it: Base64 text (wrapped) of the key-XORed GBK JSON. */
	@Test
	public void encodedManifestDecodesLikeTheInstaller() throws Exception {
		String dat = "CEccFwIfCB9IKREGFkdWVAIbBFZIHxEGAwkJWBUVBxMPS1IIHBUVJgAAAVoXRV8YFwYNBAVbKBZJ\n"
				+ "FR8CF0oDFANbChdASRUTEggcGgRaHRlDDF8GEgwCWA4WC1oBRQQCBwkJVFtWpcGSrMSYpthOCw==\n";

		String json = new String(SecurityUtils.decrypt(Base.decode(dat)), "gbk");

		assertEquals("{\"packageName\":\"com.example.tank\",\"copyPath\":"
				+ "\"/sdcard/Android/obb/com.example.tank/main.obb\",\"title\":\"坦克大战\"}", json);
		Mainifest mainifest = ParseUtils.jsonTransMainifest(json);
		assertEquals("com.example.tank", mainifest.getPackageName());
		assertEquals("/sdcard/Android/obb/com.example.tank/main.obb", mainifest.getCopyPath());
	}
}
