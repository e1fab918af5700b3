/*
 * getDelDateSep strips both '-' and '/' separators and turns null into an empty string.
 */
package com.welnonor.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateTimeTest {
	@Test
	public void delDateSepRemovesBothSeparatorsAndNullGivesEmpty() {
		assertEquals("20261217", DateTime.getDelDateSep("2026-12/17"));
		assertEquals("", DateTime.getDelDateSep(null));
	}
}
