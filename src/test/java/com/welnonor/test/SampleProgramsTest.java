/*
 * Runs the sample programs tsatest and tsatest2 unchanged, after preparing the files they read at
 * their fixed paths. It then checks what they print and the tokens or signatures they write.
 */
package com.welnonor.test;

import static org.junit.Assert.assertTrue;

import com.welnonor.pdf.PdfTestSupport;
import com.welnonor.pdf.security.PdfUtil;
import com.welnonor.stub.TsaServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/**
 * Runs the sample programs as they are. Their Z:/ and D:/ paths are folders relative to the
 * working folder, which is target/ for the tests.
 */
public class SampleProgramsTest {
	@Test
	public void tsatestTimeStampsTheTargetAndPrintsSuccess() throws Exception {
		// tsatest needs a TSA, so a server on a free port is started and its URL written into the
		// settings of the folder tsatest reads.
		TsaServer oTsa = new TsaServer(0);
		PrintStream oOut = System.out;
		ByteArrayOutputStream oCaptured = new ByteArrayOutputStream();
		try {
			File oDir = new File("Z:/all/RnD/product/tsa/cliptsa");
			new File(oDir, "data").mkdirs();
			PdfTestSupport.writeSettings(oDir, oTsa.getPort());
			PdfTestSupport.makePdf(new File(oDir, "data/target.pdf"));
			// System.out is captured to find "success!"; the finally block restores it and stops
			// the server even if main throws.
			System.setOut(new PrintStream(oCaptured, true));
			tsatest.main(new String[0]);
		} finally {
			System.setOut(oOut);
			oTsa.stop();
		}
		assertTrue(oCaptured.toString(), oCaptured.toString().contains("success!"));
		String sTgt = "Z:/all/RnD/product/tsa/cliptsa/data/targetTsaSigned.pdf";
		PdfUtil oUtil = new PdfUtil();
		// The token in cliptsa1 must stamp the hash recomputed from the signed output itself.
		PdfTestSupport.assertTokenFor(sTgt, "cliptsa1", oUtil.toHexString(oUtil.getVerifyPdfHash(sTgt, "cliptsa1")));
	}

	@Test
	public void tsatest2WritesItsSignatureAndSetTsaItsTimeStamp() throws Exception {
		new File("D:/test/db").mkdirs();
		PdfTestSupport.makePdf(new File("D:/test/db/source.pdf"));
		// tsatest2 reads its image under this fixed name, so mark.png is copied there.
		Files.copy(new File(PdfTestSupport.CONF, "mark.png").toPath(), new File("D:/test/db/crosscert_tsa_back.png").toPath(), StandardCopyOption.REPLACE_EXISTING);

		tsatest2.main(new String[0]);
		// Only a fixed leading part of the /Contents hex is compared, not the whole signature.
		assertTrue(PdfTestSupport.contentsHex("D:/test/db/source-pkcs7detached.pdf", "clippkcs7no1").startsWith("308207cd06092a864886f70d010702"));

		// setTsa runs after main, and its output is checked in its own signature field.
		tsatest2.setTsa();
		assertTrue(PdfTestSupport.contentsHex("D:/test/db/source-pkcs7detached-tsa2.pdf", "dbsavingsbanktsa1").startsWith("3082080f06092a864886f70d010702"));
	}
}
