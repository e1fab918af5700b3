/*
 * Drives ClipSigner end to end against one TsaServer started for the whole class on a free port.
 * Each signer is initialised from a fresh settings folder copied from conf/, with its request URL
 * pointed at that server plus any key=value overrides. The tests check that the token in field
 * cliptsa1 stamps the signer's hash and carries the ETSI.RFC3161 subfilter. They also check
 * AES-128 copy protection with an owner password, the mark position after setSigImagePos, and the
 * error texts for a bad authority, an unknown policy and a closed port.
 */
package com.welnonor.pdf.tsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.welnonor.pdf.PdfTestSupport;
import com.welnonor.pdf.security.PdfUtil;
import com.welnonor.stub.TsaServer;

import java.io.File;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClipSignerTest {
	/**
	 * Shared by every test; it is stopped once in stopTsa after the last one.
	 */
	private static TsaServer m_tsa;

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@BeforeClass
	public static void startTsa() throws Exception {
		// Port 0 takes a free port, which initSigner reads back through getPort.
		m_tsa = new TsaServer(0);
	}

	@AfterClass
	public static void stopTsa() {
		m_tsa.stop();
	}

	/**
	 * Each call takes a new folder, so overrides from one test never reach another signer.
	 */
	private ClipSigner initSigner(String... saOverrides) throws Exception {
		ClipSignerParams oParams = new ClipSignerParams();
		oParams.setPropertyPath(PdfTestSupport.writeSettings(m_folder.newFolder(), m_tsa.getPort(), saOverrides));
		ClipSigner oSigner = new ClipSigner();
		oSigner.init(oParams);
		return oSigner;
	}

	@Test
	public void signInTwoPassesWritesTheTokenForTheHash() throws Exception {
		ClipSigner oSigner = initSigner();
		String sSrc = PdfTestSupport.makePdf(m_folder.newFile("src.pdf"));
		String sTgt = new File(m_folder.getRoot(), "tgt.pdf").getPath();
		oSigner.Sign(sSrc, sTgt);

		assertTrue(oSigner.checkSign(sTgt).contains("cliptsa1"));
		PdfReader oReader = new PdfReader(sTgt);
		assertEquals(new PdfName("ETSI.RFC3161"), oReader.getAcroFields().getSignatureDictionary("cliptsa1").getAsName(PdfName.SUBFILTER));
		oReader.close();
		PdfTestSupport.assertTokenFor(sTgt, "cliptsa1", oSigner.getHashString());
		// The hash recomputed from the signed file must equal the signer's hash, so the token
		// covers exactly the bytes the ByteRange protects.
		assertEquals(oSigner.getHashString(), new PdfUtil().toHexString(new PdfUtil().getVerifyPdfHash(sTgt, "cliptsa1")));
	}

	@Test
	public void signInOnePassWithCopyProtectionEncrypts() throws Exception {
		ClipSigner oSigner = initSigner();
		String sSrc = PdfTestSupport.makePdf(m_folder.newFile("src.pdf"));
		String sTgt = new File(m_folder.getRoot(), "tgt.pdf").getPath();
		// With copy protection on and the owner password "owner", the output is expected to be
		// encrypted.
		oSigner.Sign(sSrc, sTgt, false, true, "owner");

		PdfTestSupport.assertTokenFor(sTgt, "cliptsa1", oSigner.getHashString());
		// Anyone opens it, without copying; the owner password opens it with full permissions.
		PdfReader oReader = new PdfReader(sTgt);
		assertTrue(oReader.isEncrypted());
		// The crypto mode is masked because it can carry other flags besides the AES-128 one.
		assertEquals(PdfWriter.ENCRYPTION_AES_128, oReader.getCryptoMode() & PdfWriter.ENCRYPTION_AES_128);
		assertEquals(0, oReader.getPermissions() & PdfWriter.ALLOW_COPY);
		oReader.close();
		oReader = new PdfReader(sTgt, "owner".getBytes());
		assertTrue(oReader.isOwnerPasswordUsed());
		oReader.close();
	}

	@Test
	public void signWithTheMarkImageAlone() throws Exception {
		// With the date display off, the mark is the image alone; both Sign overloads must still
		// write a valid token, the second with no password.
		ClipSigner oSigner = initSigner("ts.signature.date.display=false");
		String sSrc = PdfTestSupport.makePdf(m_folder.newFile("src.pdf"));
		String sTgt = new File(m_folder.getRoot(), "tgt.pdf").getPath();
		oSigner.Sign(sSrc, sTgt);
		PdfTestSupport.assertTokenFor(sTgt, "cliptsa1", oSigner.getHashString());

		sTgt = new File(m_folder.getRoot(), "tgt2.pdf").getPath();
		oSigner.Sign(sSrc, sTgt, false, false, null);
		PdfTestSupport.assertTokenFor(sTgt, "cliptsa1", oSigner.getHashString());
	}

	@Test
	public void setSigImagePosAfterInitPlacesTheMark() throws Exception {
		ClipSigner oSigner = initSigner();
		// Arguments are horizontal side, vertical side, horizontal margin, vertical margin: llx
		// 10, urx 10+128=138, ury 842-20=822, lly 822-128=694.
		oSigner.setSigImagePos("L", "T", 10, 20);
		String sSrc = PdfTestSupport.makePdf(m_folder.newFile("src.pdf"));
		String sTgt = new File(m_folder.getRoot(), "tgt.pdf").getPath();
		oSigner.Sign(sSrc, sTgt);

		// A4 is 595 x 842 and the settings size the mark 128 x 128.
		assertArrayEquals(new float[] { 10, 694, 138, 822 }, PdfTestSupport.fieldRect(sTgt, "cliptsa1"), 0.01f);
	}

	@Test
	public void errorsOfAuthorityPolicyAndConnection() throws Exception {
		String sSrc = PdfTestSupport.makePdf(m_folder.newFile("src.pdf"));
		String sTgt = new File(m_folder.getRoot(), "tgt.pdf").getPath();
		// An authority known but not supported and an undefined one must fail with different
		// texts.
		assertSignFails(initSigner("ts.authority=yessign"), sSrc, sTgt, "yessign is not implementation !!");
		assertSignFails(initSigner("ts.authority=other"), sSrc, sTgt, "ts.authority is not defined (cliptsa.properties)");
		// A policy the server does not issue under comes back as a rejection whose message starts
		// with the failure info, then the text.
		assertSignFails(initSigner("ts.request.reqpolicy=1.2.3.4"), sSrc, sTgt, "256 - request contains unknown policy");

		// Opening and closing a socket yields a port that nothing listens on.
		ServerSocket oSocket = new ServerSocket(0);
		int iClosedPort = oSocket.getLocalPort();
		oSocket.close();
		ClipSigner oSigner = initSigner("ts.request.url=http://localhost:" + iClosedPort + "/");
		try {
			oSigner.Sign(sSrc, sTgt);
			fail("nothing listens there");
		} catch (Exception ex) {
			// The hash is set before the request fails, so it is not empty after the error.
			assertFalse(oSigner.getHashString().equals(""));
		}
	}

	/**
	 * Passes only when Sign throws with a message containing sText; a normal return fails the
	 * test.
	 */
	private void assertSignFails(ClipSigner oSigner, String sSrc, String sTgt, String sText) {
		try {
			oSigner.Sign(sSrc, sTgt);
			fail("expected: " + sText);
		} catch (Exception ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains(sText));
		}
	}
}
