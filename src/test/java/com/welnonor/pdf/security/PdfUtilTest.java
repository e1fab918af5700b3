/*
 * Exercises PdfUtil on one-page A4 files from PdfTestSupport: hashing with a signature
 * placeholder, filling that placeholder and rehashing, where the mark widget lands for each
 * overload, digest length per algorithm, merging, and XMP round trips through
 * com.lorvaria.PdfUtil. It also covers the hex, Base64 and XML helpers. Every file lives in a
 * fresh temporary folder, and the expected rectangles are worked out from A4's 595 by 842 points.
 */
package com.welnonor.pdf.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.welnonor.pdf.PdfTestSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PdfUtilTest {
	private static final String MARK = new File(PdfTestSupport.CONF, "mark.png").getPath();

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private final PdfUtil m_util = new PdfUtil();

	private String newPdf() throws Exception {
		return PdfTestSupport.makePdf(m_folder.newFile());
	}

	/**
	 * The name counts the entries already in the root folder, so successive calls get new names as
	 * long as a file was created between them, as newPdf or the previous output does.
	 */
	private String target() {
		return new File(m_folder.getRoot(), "target" + m_folder.getRoot().list().length + ".pdf").getPath();
	}

	@Test
	public void placeholderIsFilledAndItsHashRecomputed() throws Exception {
		String sTgt = target();
		// The hash must survive the fill, because writing into the /Contents gap leaves the bytes
		// covered by the ByteRange unchanged.
		byte[] baHash = m_util.getPdfHash(newPdf(), sTgt);
		String sSignature = "3082abcdef0102";
		m_util.setPdfSigContents(sTgt, sSignature);

		// The signature hex starts the gap and the trailing "00" shows the rest stays zero-padded.
		assertTrue(PdfTestSupport.contentsHex(sTgt, "clippkcs7no1").startsWith(sSignature + "00"));
		assertArrayEquals(baHash, m_util.getVerifyPdfHash(sTgt, "clippkcs7no1"));
	}

	@Test
	public void imageMarkWithoutDateOnTheRightTop() throws Exception {
		// A4 is 595 x 842: top margin 20, right margin 10.
		String sTgt = target();
		m_util.getHash(newPdf(), sTgt, "sig1", MARK, 20, 10, 75, 75, false, false, "", "", "Adobe.PPKLite", "adbe.pkcs7.detached", false);
		// Here the margins come top first, then right: urx 595-10=585, llx 585-75=510, ury
		// 842-20=822, lly 822-75=747.
		assertArrayEquals(new float[] { 510, 747, 585, 822 }, PdfTestSupport.fieldRect(sTgt, "sig1"), 0.01f);

		sTgt = target();
		m_util.getHashOld(newPdf(), sTgt, "sig1", MARK, 20, 10, false, "", "", "", "", false);
		// Without size arguments the field is expected to be 128 square: 585-128=457 and
		// 822-128=694.
		assertArrayEquals(new float[] { 457, 694, 585, 822 }, PdfTestSupport.fieldRect(sTgt, "sig1"), 0.01f);

		sTgt = target();
		// This overload takes the horizontal margin first, so 10 then 20 gives the same rectangle
		// as the first call.
		m_util.getHashOld(newPdf(), sTgt, "sig1", true, "R", "T", MARK, 10, 20, 75, 75, false, false, "", "", "", "", "SHA-256", false);
		assertArrayEquals(new float[] { 510, 747, 585, 822 }, PdfTestSupport.fieldRect(sTgt, "sig1"), 0.01f);
	}

	@Test
	public void imageMarkOnTheLeftTop() throws Exception {
		String sTgt = target();
		// Worked through: ury 842-15=827, lly 827-70=757, llx 10, urx 10+70=80.
		m_util.getPdfHash(newPdf(), sTgt, MARK, "L", "T");
		// 70 x 70, 10 from the left and 15 from the top.
		assertArrayEquals(new float[] { 10, 757, 80, 827 }, PdfTestSupport.fieldRect(sTgt, "clippkcs7no1"), 0.01f);
	}

	@Test
	public void hashAlgorithmSetsTheDigestLength() throws Exception {
		// With no image and zero sizes, the return is the raw digest, so SHA-512 yields 64 bytes.
		byte[] baHash = m_util.getHash(newPdf(), target(), "sig1", false, "L", "T", "", 0, 0, 0, 0, false, false, "", "", "", "", "SHA-512", false);
		assertEquals(64, baHash.length);
	}

	@Test
	public void mergeKeepsThePagesOfBoth() throws Exception {
		String sTgt = target();
		// Both one-page sources must reach the output, giving two pages.
		m_util.mergePdf(new ArrayList<String>(Arrays.asList(newPdf(), newPdf())), sTgt);
		PdfReader oReader = new PdfReader(sTgt);
		assertEquals(2, oReader.getNumberOfPages());
		oReader.close();
	}

	@Test
	public void xmpDataReadsBackAndAbsentGivesEmpty() throws Exception {
		// First a packet without the clip namespace, before any clip packet has been read.
		File oPlain = m_folder.newFile();
		Document oDocument = new Document(PageSize.A4);
		PdfWriter oWriter = PdfWriter.getInstance(oDocument, new FileOutputStream(oPlain));
		oWriter.createXmpMetadata();
		oDocument.open();
		oDocument.add(new Paragraph("XMP without clip"));
		oDocument.close();
		// An XMP packet without the clip namespace must yield an empty string, not an error.
		assertEquals("", m_util.getXMPData(oPlain.getPath(), "docid"));

		com.lorvaria.PdfUtil oLorvaria = new com.lorvaria.PdfUtil();
		String sTgt = target();
		oLorvaria.setXMPData(newPdf(), sTgt, "docid", "A-17");
		assertEquals("A-17", oLorvaria.getXMPData(sTgt, "docid"));
		// The stream overload must read the same value as the path overload.
		InputStream oIn = new FileInputStream(sTgt);
		assertEquals("A-17", oLorvaria.getXMPData(oIn, "docid"));
		oIn.close();
		// A property that was never written gives the empty string.
		assertEquals("", oLorvaria.getXMPData(sTgt, "other"));
	}

	@Test
	public void encodingHelpers() throws Exception {
		byte[] baData = { 0x00, 0x0a, (byte) 0xff, 0x7f };
		assertEquals("000aff7f", m_util.toHexString(baData));
		assertArrayEquals(baData, m_util.hexToByteArray("000aff7f"));
		// An odd last digit is dropped; empty input gives null both ways.
		assertArrayEquals(new byte[] { (byte) 0xab }, m_util.hexToByteArray("abc"));
		assertNull(m_util.hexToByteArray(""));
		assertNull(m_util.toHexString(new byte[0]));

		assertArrayEquals("Security".getBytes(), m_util.decodeBase64("U2VjdXJpdHk="));
		// The five named entities and the numeric reference &#65; must all be replaced.
		assertEquals("<a href=\"x\">'&'</a>A", m_util.unescapeXML("&lt;a href=&quot;x&quot;&gt;&apos;&amp;&apos;&lt;/a&gt;&#65;"));
	}
}
