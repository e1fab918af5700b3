/*
 * Checks that Configuration reads cliptsa.properties from the folder it is given, converts values
 * to int and boolean, and answers an absent key with an empty string. It also checks that a
 * rewritten file is picked up, and that a folder without the file or a non-numeric integer value
 * is refused. Each test writes into a fresh JUnit temporary folder.
 */
package com.welnonor.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationTest {
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * The text is written as ISO-8859-1 bytes under the fixed name cliptsa.properties, replacing
	 * any earlier file in the folder. The file is returned so the caller can change its time.
	 */
	private File writeProperties(File oDir, String sText) throws Exception {
		File oFile = new File(oDir, "cliptsa.properties");
		FileOutputStream oOut = new FileOutputStream(oFile);
		oOut.write(sText.getBytes("ISO-8859-1"));
		oOut.close();
		return oFile;
	}

	@Test
	public void loadsTheFileOfTheFolderAndReloadsWhenItChanges() throws Exception {
		File oDir = m_folder.newFolder();
		File oFile = writeProperties(oDir, "ts.authority=kica\nts.size=128\nts.on=TRUE\n");
		Configuration oConfig = new Configuration(oDir.getPath());
		assertEquals("kica", oConfig.get("ts.authority"));
		assertEquals(128, oConfig.getInt("ts.size"));
		assertTrue(oConfig.getBoolean("ts.on"));
		// An absent key is expected to give the empty string, not null.
		assertEquals("", oConfig.getString("ts.absent"));

		writeProperties(oDir, "ts.authority=koscom\n");
		// The rewrite can fall within the clock resolution of the first write, so the time is
		// moved 5 seconds later; the second Configuration must then see the new authority.
		oFile.setLastModified(oFile.lastModified() + 5000);
		oConfig = new Configuration(oDir.getPath());
		assertEquals("koscom", oConfig.get("ts.authority"));
	}

	@Test
	public void missingFileAndNonNumberAreErrors() throws Exception {
		try {
			new Configuration(m_folder.newFolder().getPath());
			fail("a folder without cliptsa.properties must be refused");
		} catch (Exception ex) {
			// The refusal must name the missing file.
			assertTrue(ex.getMessage(), ex.getMessage().contains("cliptsa.properties"));
		}

		File oDir = m_folder.newFolder();
		writeProperties(oDir, "ts.size=big\n");
		Configuration oConfig = new Configuration(oDir.getPath());
		try {
			oConfig.getInt("ts.size");
			fail("a non-number must be refused");
		} catch (IllegalArgumentException ex) {
			assertEquals("Illegal Integer Key : ts.size", ex.getMessage());
		}
	}
}
