package com.selvatix.core.security;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** MD5 names of cache files and signatures. */
public class SecurityUtilsTest {

	@Test
	public void md5IsLowerCaseHexWithLeadingZeros() {
		assertEquals("0000000018e6137ac2caab16074784a6", SecurityUtils.getMd5("jk8ssl", "UTF-8"));
	}
}
