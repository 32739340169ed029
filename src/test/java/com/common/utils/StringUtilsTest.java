package com.common.utils;

import static org.junit.Assert.*;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void replaceStringTakesTheTokenLiterally() {
		assertEquals("Hi Ann, see a$b and Ann", StringUtils.replaceString("Hi $user, see a$b and $user", "$user", "Ann"));
		assertEquals("x", StringUtils.replaceString("x", "$url", "http://h/?a=$1"));
		assertEquals("go http://h/?a=$1", StringUtils.replaceString("go $url", "$url", "http://h/?a=$1"));
		assertNull(StringUtils.replaceString(null, "$url", "u"));
	}

	@Test
	public void isDigitOnlyForPlainDigits() {
		assertTrue(StringUtils.isDigit("1308723023081022"));
		assertFalse(StringUtils.isDigit(""));
		assertFalse(StringUtils.isDigit(null));
		assertFalse(StringUtils.isDigit("-1"));
		assertFalse(StringUtils.isDigit("12a"));
	}

	@Test
	public void stripHtmlTagsKeepsTheText() {
		assertEquals("Hello world!", StringUtils.stripHtmlTags("<p>Hello <b>world</b>!<!-- x --></p><script>alert(1)</script>"));
		assertNull(StringUtils.stripHtmlTags(null));
	}
}
