/*
 * Checks that ClipTSPException prints as its message followed by its code in brackets, with -1
 * when no code was given.
 */
package com.welnonor.exception;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClipTSPExceptionTest {
	@Test
	public void toStringIsMessageAndCode() {
		ClipTSPException oException = new ClipTSPException(ClipCode.ERR_FILE_LOAD, "load failed");
		assertEquals("load failed[240]", oException.toString());
		assertEquals(ClipCode.ERR_FILE_LOAD, oException.getLastError());
		assertEquals("no code[-1]", new ClipTSPException("no code").toString());
	}
}
