package com.welnonor.pdf;

import static org.junit.Assert.assertEquals;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Hex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Files the tests make: one-page PDFs, settings folders from conf/, and the check of a token
 * written into a signature field.
 */
public class PdfTestSupport {
	/** The project's conf/ folder; the tests run in target/. */
	public static final File CONF = new File(System.getProperty("basedir", "."), "conf");

	private static long m_lSettingsTime = System.currentTimeMillis() - 3600000L;

	/** Writes a one-page A4 (595 x 842) PDF. */
	public static String makePdf(File oFile) throws Exception {
		Document oDocument = new Document(PageSize.A4);
		PdfWriter.getInstance(oDocument, new FileOutputStream(oFile));
		oDocument.open();
		oDocument.add(new Paragraph("Security test page"));
		oDocument.close();
		return oFile.getPath();
	}

	/**
	 * Copies conf/ into oDir with the request URL on this machine's port iPort, then applies the
	 * "key=value" overrides. Each file gets a new modification time, since Configuration reloads
	 * only when that time changes.
	 */
	public static String writeSettings(File oDir, int iPort, String... saOverrides) throws Exception {
		Properties oProps = new Properties();
		FileInputStream oIn = new FileInputStream(new File(CONF, "cliptsa.properties"));
		oProps.load(oIn);
		oIn.close();
		oProps.setProperty("ts.request.url", "http://localhost:" + iPort + "/");
		for (String sOverride : saOverrides) {
			int iEq = sOverride.indexOf('=');
			oProps.setProperty(sOverride.substring(0, iEq), sOverride.substring(iEq + 1));
		}
		File oFile = new File(oDir, "cliptsa.properties");
		FileOutputStream oOut = new FileOutputStream(oFile);
		oProps.store(oOut, null);
		oOut.close();
		oFile.setLastModified(m_lSettingsTime += 1000);
		Files.copy(new File(CONF, "mark.png").toPath(), new File(oDir, "mark.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
		return oDir.getPath();
	}

	/** The widget /Rect of a field, as llx, lly, urx, ury. */
	public static float[] fieldRect(String sFile, String sField) throws Exception {
		PdfReader oReader = new PdfReader(sFile);
		PdfArray oRect = oReader.getAcroFields().getFieldItem(sField).getWidget(0).getAsArray(PdfName.RECT);
		oReader.close();
		float[] faRect = new float[4];
		for (int i = 0; i < 4; i++) {
			faRect[i] = oRect.getAsNumber(i).floatValue();
		}
		return faRect;
	}

	/** The hex in the /Contents gap of sField, read straight from the file. */
	public static String contentsHex(String sFile, String sField) throws Exception {
		PdfReader oReader = new PdfReader(sFile);
		PdfArray oRange = oReader.getAcroFields().getSignatureDictionary(sField).getAsArray(PdfName.BYTERANGE);
		int iStart = oRange.getAsNumber(1).intValue() + 1;
		int iEnd = oRange.getAsNumber(2).intValue() - 1;
		oReader.close();
		byte[] baRaw = Files.readAllBytes(new File(sFile).toPath());
		return new String(baRaw, iStart, iEnd - iStart, "US-ASCII");
	}

	/**
	 * Parses the /Contents of sField as a time-stamp token, checks the token's signature with its
	 * own certificate and that it stamps sHashHex.
	 */
	public static TimeStampToken assertTokenFor(String sFile, String sField, String sHashHex) throws Exception {
		// The token is followed by the zero padding of the placeholder.
		ASN1InputStream oIn = new ASN1InputStream(Hex.decode(contentsHex(sFile, sField)));
		TimeStampToken oToken = new TimeStampToken(new CMSSignedData(ContentInfo.getInstance(oIn.readObject())));
		oIn.close();
		X509CertificateHolder oCert = (X509CertificateHolder) oToken.getCertificates().getMatches(oToken.getSID()).iterator().next();
		oToken.validate(new JcaSimpleSignerInfoVerifierBuilder().build(oCert));
		assertEquals(sHashHex, Hex.toHexString(oToken.getTimeStampInfo().getMessageImprintDigest()));
		return oToken;
	}
}
