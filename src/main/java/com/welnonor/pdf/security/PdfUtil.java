/*
 * Prepares PDFs for a signature made outside this class, then fills that signature in afterwards.
 * The getPdfHash and getHash overloads fill in defaults and call genHash. genHash adds an empty
 * signature field, which is either hidden or a visible box with an image and optional date text.
 * It reserves a zero-filled Contents placeholder, writes the result to the target file and returns
 * the digest of the bytes outside that placeholder. setPdfSigContents later writes the signature
 * hex into the placeholder using the field's ByteRange, and getVerifyPdfHash recomputes a SHA-256
 * over the same ranges. Other helpers merge PDFs, store and read a clip: XMP property, and convert
 * between hex, Base64 and XML entities.
 */
package com.welnonor.pdf.security;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import org.bouncycastle.util.encoders.Base64;
import com.lowagie.text.xml.simpleparser.EntitiesToUnicode;
import com.quarelor.lowagie.text.xml.xmp.UserWelnonorSchema;
import com.lowagie.text.xml.xmp.XmpWriter;
import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.impl.XMPMetaParser;
import com.adobe.xmp.properties.XMPProperty;
import com.welnonor.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no fields, so each call keeps its state in its own readers and streams.
 */
public class PdfUtil {

	static {
		// getXMPData looks up clip: properties in packets that may not declare that namespace.
		try {
			XMPMetaFactory.getSchemaRegistry().registerNamespace(UserWelnonorSchema.DEFAULT_XPATH_URI, UserWelnonorSchema.DEFAULT_XPATH_ID);
		} catch (XMPException ex) {
			// A failed registration aborts class initialisation, so every later use of PdfUtil
			// fails with NoClassDefFoundError rather than only the XMP lookups failing.
			throw new ExceptionInInitializerError(ex);
		}
	}

	/**
	 * Produces an invisible signature field named clippkcs7no1. Because bImgMarkDisplay is false,
	 * the field has zero size. It uses the Adobe.PPKLite filter with adbe.pkcs7.detached, a
	 * SHA-256 digest and a full rewrite rather than an append. The 7pt date size is never used
	 * because no date text is drawn.
	 */
	public byte[] getPdfHash(String srcFile, String destFile) throws Exception {
		byte[] pdfHash = null;
		try {
			pdfHash = genHash(srcFile, destFile, "clippkcs7no1", false, "L", "T", "", 0, 0, 0, 0, false, "", "",
					false, "", "", "Adobe.PPKLite", "adbe.pkcs7.detached", "SHA-256", false,"",7f);
		} catch (Exception ex) {
			throw new Exception(ex);
		}
		return pdfHash;
	}

	/**
	 * Visible variant. The image sits in a 70 by 70 box, 10 units from the edge that sImgMarkLR
	 * names and 15 units from the top. "L" picks the left edge and any other value picks the
	 * right. No date text is drawn.
	 */
	public byte[] getPdfHash(String srcFile, String destFile, String sImgMarkSrc, String sImgMarkLR, String sImgMarkTB)
			throws Exception {
		byte[] pdfHash = null;
		try {
			pdfHash = genHash(srcFile, destFile, "clippkcs7no1", true, sImgMarkLR, sImgMarkTB, sImgMarkSrc, 10, 15,
					70, 70, false, "", "", false, "", "", "Adobe.PPKLite", "adbe.pkcs7.detached", "SHA-256", false,"",7f);
		} catch (Exception ex) {
			throw new Exception(ex);
		}
		return pdfHash;
	}
	
	/**
	 * Same as the two-argument form, but the caller chooses the field name and whether the
	 * signature is appended as an incremental update after the source bytes.
	 */
	public byte[] getPdfHash(String srcFile, String destFile, String sSigName, boolean bAppendSig) throws Exception {
		byte[] pdfHash = null;
		try {
			pdfHash = genHash(srcFile, destFile, sSigName, false, "L", "T", "", 0, 0, 0, 0, false, "", "",
					false, "", "", "Adobe.PPKLite", "adbe.pkcs7.detached", "SHA-256", bAppendSig,"",7f);
		} catch (Exception ex) {
			throw new Exception(ex);
		}
		return pdfHash;
	}

	/**
	 * Always treats the mark as visible and anchors a 128 by 128 box to the top-right corner. Note
	 * that genHash takes the right margin before the top margin, so the two are passed in swapped
	 * order.
	 */
	public byte[] getHash(String srcFile, String destFile, String sSigName, String sImgMarkFile, int iTopMargin,
			int iRightMargin, boolean bAcro6Layers, String sCryptoFilter, String sCertificationLevel, String sFilter,
			String sSubFilter, boolean bAppendSig) throws Exception {
		return genHash(srcFile, destFile, sSigName, true, "R", "T", sImgMarkFile, iRightMargin, iTopMargin, 128, 128,
				false, "", "", bAcro6Layers, sCryptoFilter, sCertificationLevel, sFilter, sSubFilter, "SHA-256",
				bAppendSig,"",7f);
	}

	public byte[] getHash(String srcFile, String destFile, String sSigName, String sImgMarkFile, int iTopMargin,
			int iRightMargin, int iImgMarkWidth, int iImgMarkHeight, boolean bAcro6Layers, boolean bDateMarkDisplay,
			String sCryptoFilter, String sCertificationLevel, String sFilter, String sSubFilter, boolean bAppendSig)
			throws Exception {
		// An empty path means no image, so genHash creates a zero-size field instead of calling
		// Image.getInstance.
		boolean bImgMarkDisplay = false;
		if (!sImgMarkFile.equals("")) {
			bImgMarkDisplay = true;
		}
		return genHash(srcFile, destFile, sSigName, bImgMarkDisplay, "R", "T", sImgMarkFile, iRightMargin, iTopMargin,
				iImgMarkWidth, iImgMarkHeight, bDateMarkDisplay, "", "", bAcro6Layers, sCryptoFilter,
				sCertificationLevel, sFilter, sSubFilter, "SHA-256", bAppendSig,"",7f);
	}

	/**
	 * Runs the same prepare-and-digest steps as genHash but written out inline, with a fixed
	 * 128-unit box at the top right and SHA-256. Changes made to genHash do not reach this method.
	 */
	public byte[] getHashOld(String srcFile, String destFile, String sSigName, String sImgMarkFile, int iTopMargin,
			int iRightMargin, boolean bAcro6Layers, String sCryptoFilter, String sCertificationLevel, String sFilter,
			String sSubFilter, boolean bAppendSig) throws Exception {
		PdfReader reader = null;
		FileOutputStream fout = null;
		PdfStamper stamper = null;
		PdfSignatureAppearance sap = null;
		PdfSignature sig = null;

		InputStream pdfrangestream = null;
		ByteArrayOutputStream buffer = null;

		byte[] pdfHash = null;
		String pdfHashString = "";

		PdfName cryptoFilterName = null;
		PdfName filterName = null;
		PdfName subfilterName = null;

		try {
			// Creating the reader and the signer
			reader = new PdfReader(srcFile);
			fout = new FileOutputStream(destFile);
			// The '\0' argument keeps the source PDF version, and a null temp file keeps the
			// output in memory until close. With bAppendSig true, the signature is written as an
			// incremental update after the original bytes.
			stamper = PdfStamper.createSignature(reader, fout, '\0', null, bAppendSig);

			// Creating the appearance
			sap = stamper.getSignatureAppearance();
			// An empty crypto filter falls back to the self-signed handler name. No key or chain
			// is given, because the signature bytes are produced elsewhere and inserted by
			// setPdfSigContents.
			if (sCryptoFilter.equalsIgnoreCase("")) {
				cryptoFilterName = PdfSignatureAppearance.SELF_SIGNED;
			} else {
				cryptoFilterName = new PdfName(sCryptoFilter);
			}
			sap.setCrypto(null, (Certificate[]) null, null, cryptoFilterName);

			// Any other level string, including an empty one, leaves the signature uncertified.
			if (sCertificationLevel.equalsIgnoreCase("CERTIFIED_NO_CHANGES_ALLOWED")) {
				sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
			}

			// size 정보
			// post script는 "user unit(UU)"를 사용함. 1UU = 1/72inch로 일반적인 단위인 CM, IN, MM등으로
			// 변경이 가능함.
			if (!(sImgMarkFile.trim().equals(""))) {
				sap.setImage(Image.getInstance(sImgMarkFile));
			}

			Rectangle pageinfo = reader.getPageSize(1);
			int iPageRotation = reader.getPageRotation(1);// 페이지 방향을 가져옴.

			float llx = 0;
			float lly = 0;
			float urx = 0;
			float ury = 0;

			// PDF LL(좌하단), RU(우상단)의 좌표계는 좌하단이(0,0)임.
			if (iPageRotation == 90 || iPageRotation == 270) {
				// 가로 방향(LandScape)
				llx = pageinfo.getTop() - iRightMargin - 128;
				// A page rotated by 90 or 270 degrees is displayed with its width and height
				// swapped. The top value therefore supplies the x range and the right value
				// supplies the y range.
				lly = pageinfo.getRight() - iTopMargin - 128;
				urx = pageinfo.getTop() - iRightMargin;
				ury = pageinfo.getRight() - iTopMargin;
			} else {
				// 세로 방향 (Portrait 또는 0)
				llx = pageinfo.getRight() - iRightMargin - 128;
				// Example on a 595 by 842 portrait page with both margins at 20: llx = 595 - 20 -
				// 128 = 447 and lly = 842 - 20 - 128 = 694, so the box runs from (447, 694) to
				// (575, 822).
				lly = pageinfo.getTop() - iTopMargin - 128;
				urx = pageinfo.getRight() - iRightMargin;
				ury = pageinfo.getTop() - iTopMargin;
			}

			if (sImgMarkFile.trim().equals("")) {
				// A zero-size rectangle on page 1 still creates the named field that the ByteRange
				// lookups later need; it simply has no visible appearance.
				sap.setVisibleSignature(new Rectangle(0f, 0f, 0f, 0f), 1, sSigName);
			} else {
				sap.setVisibleSignature(new Rectangle(llx, lly, urx, ury), 1, sSigName);
				sap.setLayer2Text(""); // the image alone, without the default text from a certificate
			}

			sap.setAcro6Layers(bAcro6Layers);

			if (sFilter.equalsIgnoreCase("")) {
				filterName = PdfName.ADOBE_PPKLITE;
			} else {
				filterName = new PdfName(sFilter);
			}

			if (sSubFilter.equalsIgnoreCase("")) {
				// An empty subfilter defaults to ETSI.RFC3161. The getPdfHash wrappers always pass
				// adbe.pkcs7.detached, so only getHash callers can reach this default.
				subfilterName = new PdfName("ETSI.RFC3161");
			} else {
				subfilterName = new PdfName(sSubFilter);
			}
			// Creating the signature
			sig = new PdfSignature(filterName, subfilterName);
			sig.setName(sSigName);

			if (sap.getSignDate() != null) {
				sig.setDate(new PdfDate(sap.getSignDate()));
			}
			if (sap.getReason() != null) {
				sig.setReason(sap.getReason());
			}
			if (sap.getLocation() != null) {
				sig.setLocation(sap.getLocation());
			}
			if (sap.getContact() != null) {
				sig.setContact(sap.getContact());
			}

			sap.setCryptoDictionary(sig);

			int contentEstimated = 15000;
			HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
			exc.put(PdfName.CONTENTS, new Integer(contentEstimated * 2 + 2));

			// preClose writes everything except the Contents value and fixes the ByteRange.
			// getRangeStream then yields only the bytes on either side of that gap.
			sap.preClose(exc);
			pdfrangestream = sap.getRangeStream();
			buffer = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int nRead;

			while ((nRead = pdfrangestream.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}
			buffer.flush();
			byte[] byteArray = buffer.toByteArray();

			pdfHash = MessageDigest.getInstance("SHA-256").digest(byteArray);

			byte[] paddedSignature = new byte[contentEstimated];
			PdfDictionary dic = new PdfDictionary();
			dic.put(PdfName.CONTENTS, new PdfString(paddedSignature).setHexWriting(true));
			sap.close(dic);
			return pdfHash;
		} catch (Exception ex) {
			throw new Exception(ex.getMessage());
		} finally {
			if (pdfrangestream != null) {
				pdfrangestream.close();
			}
			if (buffer != null) {
				buffer.close();
			}
			if (fout != null) {
				fout.close();
			}
			if (reader != null) {
				reader.close();
			}
		}
	}

	public byte[] getHash(String srcFile, String tgtFile, String sSigName, boolean bImgMarkDisplay, String sImgMarkLR,
			String sImgMarkTB, String sImgMarkSrc, int iImgMarkLRMargin, int iImgMarkTBMargin, int iImgMarkWidth,
			int iImgMarkHeight, boolean bDateMarkDisplay, boolean bAcro6Layers, String sCryptoFilter,
			String sCertificationLevel, String sFilter, String sSubFilter, String sHashAlgo, boolean bAppendSig)
			throws Exception {
		return genHash(srcFile, tgtFile, sSigName, bImgMarkDisplay, sImgMarkLR, sImgMarkTB, sImgMarkSrc,
				iImgMarkLRMargin, iImgMarkTBMargin, iImgMarkWidth, iImgMarkHeight, bDateMarkDisplay, "", "",
				bAcro6Layers, sCryptoFilter, sCertificationLevel, sFilter, sSubFilter, sHashAlgo, bAppendSig,"",10f);
	}

	/**
	 * Same placement and date logic as genHash, except the date text is always 10pt Helvetica with
	 * no font directory or replacement string. Failures are written to Logger.err before being
	 * rethrown.
	 */
	public byte[] getHashOld(String srcFile, String tgtFile, String sSigName, boolean bImgMarkDisplay,
			String sImgMarkLR, String sImgMarkTB, String sImgMarkSrc, int iImgMarkLRMargin, int iImgMarkTBMargin,
			int iImgMarkWidth, int iImgMarkHeight, boolean bDateMarkDisplay, boolean bAcro6Layers,
			String sCryptoFilter, String sCertificationLevel, String sFilter, String sSubFilter, String sHashAlgo,
			boolean bAppendSig) throws Exception {
		PdfReader reader = null;
		FileOutputStream fout = null;
		PdfStamper stamper = null;
		PdfSignatureAppearance sap = null;
		PdfSignature sig = null;

		InputStream pdfrangestream = null;
		ByteArrayOutputStream buffer = null;

		byte[] pdfHash = null;
		String pdfHashString = "";

		PdfName cryptoFilterName = null;
		PdfName filterName = null;
		PdfName subfilterName = null;

		try {
			// Creating the reader and the signer
			reader = new PdfReader(srcFile);
			fout = new FileOutputStream(tgtFile);
			stamper = PdfStamper.createSignature(reader, fout, '\0', null, bAppendSig);

			// Creating the appearance
			sap = stamper.getSignatureAppearance();
			if (sCryptoFilter.equalsIgnoreCase("")) {
				cryptoFilterName = PdfSignatureAppearance.SELF_SIGNED;
			} else {
				cryptoFilterName = new PdfName(sCryptoFilter);
			}
			sap.setCrypto(null, (Certificate[]) null, null, cryptoFilterName);

			if (sCertificationLevel.equalsIgnoreCase("CERTIFIED_NO_CHANGES_ALLOWED")) {
				sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
			}

			// size 정보
			// post script는 "user unit(UU)"를 사용함. 1UU = 1/72inch로 일반적인 단위인 CM, IN, MM등으로
			// 변경이 가능함.
			if (bImgMarkDisplay) {
				sap.setImage(Image.getInstance(sImgMarkSrc));
			}

			Rectangle pageinfo = reader.getPageSize(1);
			int iPageRotation = reader.getPageRotation(1);// 페이지 방향을 가져옴.

			// PDF LL(좌하단), RU(우상단)의 좌표계는 좌하단이(0,0)임.
			if (bImgMarkDisplay) {
				sap.setImage(Image.getInstance(sImgMarkSrc));
				float llx = 0;
				float lly = 0;
				float urx = 0;
				float ury = 0;
				if (iPageRotation == 90 || iPageRotation == 270) {
					// 가로 방향(LandScape)
					if (sImgMarkLR.equals("L")) {
						llx = iImgMarkLRMargin;
						lly = iImgMarkTBMargin + iImgMarkHeight;
						urx = iImgMarkLRMargin + iImgMarkWidth;
						ury = iImgMarkTBMargin;
					} else {
						llx = pageinfo.getTop() - iImgMarkLRMargin - iImgMarkWidth;
						lly = pageinfo.getRight() - iImgMarkTBMargin - iImgMarkHeight;
						urx = pageinfo.getTop() - iImgMarkLRMargin;
						ury = pageinfo.getRight() - iImgMarkTBMargin;
					}
				} else {
					// 세로 방향 (Portrait 또는 0)
					if (sImgMarkLR.equals("L")) {
						llx = iImgMarkLRMargin;
						lly = pageinfo.getTop() - iImgMarkTBMargin - iImgMarkHeight;
						urx = iImgMarkLRMargin + iImgMarkWidth;
						ury = pageinfo.getTop() - iImgMarkTBMargin;
					} else {
						llx = pageinfo.getRight() - iImgMarkLRMargin - iImgMarkWidth;
						lly = pageinfo.getTop() - iImgMarkTBMargin - iImgMarkHeight;
						urx = pageinfo.getRight() - iImgMarkLRMargin;
						ury = pageinfo.getTop() - iImgMarkTBMargin;
					}
				}
				Rectangle imgRect = new Rectangle(llx, lly, urx, ury);

				if (bDateMarkDisplay) {
					sap.setVisibleSignature(imgRect, 1, sSigName);
					// The leading newlines and spaces place the date, time and zone lines lower
					// and further into the box. The z field prints the default time zone's name.
					SimpleDateFormat sd = new SimpleDateFormat("\n\n        yyyy/MM/dd\n             HH:mm\n              z");
					String text = sd.format(new Date());
					sap.setLayer2Font(FontFactory.getFont("Helvetica", 10));
					sap.setLayer2Text(text);
				} else {
					sap.setVisibleSignature(imgRect, 1, sSigName);
					sap.setLayer2Text(""); // the image alone, without the default text from a certificate
				}
			} else {
				sap.setVisibleSignature(new Rectangle(0f, 0f, 0f, 0f), 1, sSigName);
			}

			sap.setAcro6Layers(bAcro6Layers);

			if (sFilter.equalsIgnoreCase("")) {
				filterName = PdfName.ADOBE_PPKLITE;
			} else {
				filterName = new PdfName(sFilter);
			}

			if (sSubFilter.equalsIgnoreCase("")) {
				subfilterName = new PdfName("ETSI.RFC3161");
			} else {
				subfilterName = new PdfName(sSubFilter);
			}
			// Creating the signature
			sig = new PdfSignature(filterName, subfilterName);
			sig.setName(sSigName);

			if (sap.getSignDate() != null) {
				sig.setDate(new PdfDate(sap.getSignDate()));
			}
			if (sap.getReason() != null) {
				sig.setReason(sap.getReason());
			}
			if (sap.getLocation() != null) {
				sig.setLocation(sap.getLocation());
			}
			if (sap.getContact() != null) {
				sig.setContact(sap.getContact());
			}

			sap.setCryptoDictionary(sig);

			int contentEstimated = 15000;
			HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
			exc.put(PdfName.CONTENTS, new Integer(contentEstimated * 2 + 2));

			sap.preClose(exc);
			pdfrangestream = sap.getRangeStream();
			buffer = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int nRead;

			while ((nRead = pdfrangestream.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}
			buffer.flush();
			byte[] byteArray = buffer.toByteArray();

			pdfHash = MessageDigest.getInstance(sHashAlgo).digest(byteArray);

			byte[] paddedSignature = new byte[contentEstimated];
			PdfDictionary dic = new PdfDictionary();
			dic.put(PdfName.CONTENTS, new PdfString(paddedSignature).setHexWriting(true));
			sap.close(dic);
			return pdfHash;
		} catch (Exception ex) {
			// Logs the class name and message before rethrowing, so the failure is recorded even
			// if the caller drops it.
			Logger.err.println(getClass().getName() + " genHash()" + "\t" + ex.getMessage());
			throw new Exception(ex.getMessage());
		} finally {
			if (pdfrangestream != null) {
				// Each close has its own catch, so one failing close does not skip the others.
				try {
					pdfrangestream.close();
				} catch (Exception ex) {
				}
			}
			if (buffer != null) {
				try {
					buffer.close();
				} catch (Exception ex) {
				}
			}
			if (fout != null) {
				try {
					fout.close();
				} catch (Exception ex) {
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Does the preparing work for every getPdfHash and getHash overload that delegates here. The
	 * target file is written during this call, and the returned digest matches only that file's
	 * bytes outside the placeholder.
	 */
	private byte[] genHash(String srcFile, String tgtFile, String sSigName, boolean bImgMarkDisplay, String sImgMarkLR,
			String sImgMarkTB, String sImgMarkSrc, int iImgMarkLRMargin, int iImgMarkTBMargin, int iImgMarkWidth,
			int iImgMarkHeight, boolean bDateMarkDisplay, String sFontDirectory, String sDateMarkDisplayFontName,
			boolean bAcro6Layers, String sCryptoFilter, String sCertificationLevel, String sFilter, String sSubFilter,
			String sHashAlgo, boolean bAppendSig, String sSigDateString, float fSigDateFontSize) throws Exception {
		PdfReader reader = null;
		FileOutputStream fout = null;
		PdfStamper stamper = null;
		PdfSignatureAppearance sap = null;
		PdfSignature sig = null;

		InputStream pdfrangestream = null;
		ByteArrayOutputStream buffer = null;

		byte[] pdfHash = null;
		String pdfHashString = "";

		PdfName cryptoFilterName = null;
		PdfName filterName = null;
		PdfName subfilterName = null;

		try {
			// Creating the reader and the signer
			reader = new PdfReader(srcFile);
			fout = new FileOutputStream(tgtFile);
			stamper = PdfStamper.createSignature(reader, fout, '\0', null, bAppendSig);

			// Creating the appearance
			sap = stamper.getSignatureAppearance();
			if (sCryptoFilter.equalsIgnoreCase("")) {
				cryptoFilterName = PdfSignatureAppearance.SELF_SIGNED;
			} else {
				cryptoFilterName = new PdfName(sCryptoFilter);
			}
			sap.setCrypto(null, (Certificate[]) null, null, cryptoFilterName);

			if (sCertificationLevel.equalsIgnoreCase("CERTIFIED_NO_CHANGES_ALLOWED")) {
				sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
			}

			// size 정보
			// post script는 "user unit(UU)"를 사용함. 1UU = 1/72inch로 일반적인 단위인 CM, IN, MM등으로
			// 변경이 가능함.
			if (bImgMarkDisplay) {
				// Image.getInstance reads the mark from sImgMarkSrc, so a missing file fails the
				// call here, after the target file has been opened.
				sap.setImage(Image.getInstance(sImgMarkSrc));
			}

			Rectangle pageinfo = reader.getPageSize(1);
			int iPageRotation = reader.getPageRotation(1);// 페이지 방향을 가져옴.

			// PDF LL(좌하단), RU(우상단)의 좌표계는 좌하단이(0,0)임.
			if (bImgMarkDisplay) {
				sap.setImage(Image.getInstance(sImgMarkSrc));
				float llx = 0;
				float lly = 0;
				float urx = 0;
				float ury = 0;
				// For rotated pages the right-edge case takes x from the top value and y from the
				// right value, because the displayed width and height are swapped.
				if (iPageRotation == 90 || iPageRotation == 270) {
					// 가로 방향(LandScape)
					if (sImgMarkLR.equals("L")) {
						llx = iImgMarkLRMargin;
						lly = iImgMarkTBMargin + iImgMarkHeight;
						urx = iImgMarkLRMargin + iImgMarkWidth;
						ury = iImgMarkTBMargin;
					} else {
						llx = pageinfo.getTop() - iImgMarkLRMargin - iImgMarkWidth;
						lly = pageinfo.getRight() - iImgMarkTBMargin - iImgMarkHeight;
						urx = pageinfo.getTop() - iImgMarkLRMargin;
						ury = pageinfo.getRight() - iImgMarkTBMargin;
					}
				} else {
					// 세로 방향 (Portrait 또는 0)
					if (sImgMarkLR.equals("L")) {
						// "L" measures from the left edge, so no page width is needed: a margin of
						// 10 and a width of 70 give x from 10 to 80.
						llx = iImgMarkLRMargin;
						lly = pageinfo.getTop() - iImgMarkTBMargin - iImgMarkHeight;
						urx = iImgMarkLRMargin + iImgMarkWidth;
						ury = pageinfo.getTop() - iImgMarkTBMargin;
					} else {
						// Example with the getPdfHash image defaults on a 595 by 842 page: llx =
						// 595 - 10 - 70 = 515, lly = 842 - 15 - 70 = 757, urx = 585 and ury = 827.
						llx = pageinfo.getRight() - iImgMarkLRMargin - iImgMarkWidth;
						lly = pageinfo.getTop() - iImgMarkTBMargin - iImgMarkHeight;
						urx = pageinfo.getRight() - iImgMarkLRMargin;
						ury = pageinfo.getTop() - iImgMarkTBMargin;
					}
				}
				Rectangle imgRect = new Rectangle(llx, lly, urx, ury);

				if (bDateMarkDisplay) {
					sap.setVisibleSignature(imgRect, 1, sSigName);
					SimpleDateFormat sd = new SimpleDateFormat("\n\n        yyyy/MM/dd\n             HH:mm\n              z");
					String text = sd.format(new Date());
					// Without a font directory, the built-in Helvetica is used. With one, every
					// font in the directory is registered so sDateMarkDisplayFontName can be found
					// by name. Both paths use Cp1252, request embedding and apply
					// fSigDateFontSize.
					if (sFontDirectory.equals("")) {
						sap.setLayer2Font(FontFactory.getFont("Helvetica", "Cp1252", true, fSigDateFontSize));
					} else {
						FontFactory.registerDirectory(sFontDirectory);
						sap.setLayer2Font(
								FontFactory.getFont(sDateMarkDisplayFontName, "Cp1252", true, fSigDateFontSize));
					}
					// A non-empty sSigDateString is drawn instead of the formatted current time.
					if (sSigDateString.equals("")) {
						sap.setLayer2Text(text);
					} else {
						sap.setLayer2Text(sSigDateString);
					}
				} else {
					sap.setVisibleSignature(imgRect, 1, sSigName);
					sap.setLayer2Text(""); // the image alone, without the default text from a certificate
				}
			} else {
				sap.setVisibleSignature(new Rectangle(0f, 0f, 0f, 0f), 1, sSigName);
			}

			sap.setAcro6Layers(bAcro6Layers);

			if (sFilter.equalsIgnoreCase("")) {
				filterName = PdfName.ADOBE_PPKLITE;
			} else {
				filterName = new PdfName(sFilter);
			}

			if (sSubFilter.equalsIgnoreCase("")) {
				subfilterName = new PdfName("ETSI.RFC3161");
			} else {
				subfilterName = new PdfName(sSubFilter);
			}
			// Creating the signature
			sig = new PdfSignature(filterName, subfilterName);
			sig.setName(sSigName);

			if (sap.getSignDate() != null) {
				sig.setDate(new PdfDate(sap.getSignDate()));
			}
			if (sap.getReason() != null) {
				sig.setReason(sap.getReason());
			}
			if (sap.getLocation() != null) {
				sig.setLocation(sap.getLocation());
			}
			if (sap.getContact() != null) {
				sig.setContact(sap.getContact());
			}

			sap.setCryptoDictionary(sig);

			// The 15000 bytes kept for the signature take 30000 hex digits plus the two angle
			// brackets, which is why 30002 bytes are excluded from the digest. A signature longer
			// than 15000 bytes cannot be inserted later.
			int contentEstimated = 15000;
			HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
			exc.put(PdfName.CONTENTS, new Integer(contentEstimated * 2 + 2));

			sap.preClose(exc);
			pdfrangestream = sap.getRangeStream();
			buffer = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int nRead;

			// Reads the range stream in 1024-byte chunks until it ends. The collected bytes are
			// exactly what a verifier hashes, so their digest is what the external signer must
			// sign.
			while ((nRead = pdfrangestream.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}
			buffer.flush();
			byte[] byteArray = buffer.toByteArray();

			// sHashAlgo goes straight to MessageDigest, so an unknown name throws here, after
			// preClose has already written part of the target file.
			pdfHash = MessageDigest.getInstance(sHashAlgo).digest(byteArray);

			// close has to follow the digest. It fills the gap with 15000 zero bytes written as
			// hex, which keeps the placeholder length, and therefore the ByteRange, unchanged.
			byte[] paddedSignature = new byte[contentEstimated];
			PdfDictionary dic = new PdfDictionary();
			dic.put(PdfName.CONTENTS, new PdfString(paddedSignature).setHexWriting(true));
			sap.close(dic);
			return pdfHash;
		} catch (Exception ex) {
			// The original exception is kept as the cause.
			throw new Exception(ex);
		} finally {
			if (pdfrangestream != null) {
				try {
					pdfrangestream.close();
				} catch (Exception ex) {
				}
			}
			if (buffer != null) {
				try {
					buffer.close();
				} catch (Exception ex) {
				}
			}
			if (fout != null) {
				try {
					fout.close();
				} catch (Exception ex) {
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ex) {
				}
			}
		}
	}
	
	/**
	 * Uses the field name that the getPdfHash overloads without sSigName give their field.
	 */
	public void setPdfSigContents(String destFile,String signatureBytestring) throws Exception{
		String sigName="clippkcs7no1";
		try{
			setPdfSigContents(destFile,signatureBytestring,sigName);
		}catch(Exception ex){
			throw new Exception(ex);
		}
	}
	
	/**
	 * Second step after genHash. It places a signature that is already hex encoded into the
	 * zero-filled placeholder of field sigName, in place, without changing the file length.
	 */
	public void setPdfSigContents(String destFile,String signatureBytestring,String sigName) throws Exception{
		int iResult=0;
		PdfReader reader = null;
		FileInputStream fin = null;
		FileOutputStream fos = null;
		ByteArrayOutputStream bos = null;
		try{
			reader = new PdfReader(destFile);
			
			AcroFields form = reader.getAcroFields();
			PdfDictionary sigdic = form.getSignatureDictionary(sigName);
			// ByteRange holds four numbers: the start and length of the bytes before the Contents
			// value, then the start and length of the bytes after it. Example: [0, 1000, 31002,
			// 500] means Contents spans bytes 1000 to 31001, which is "<", 30000 hex digits and
			// ">".
			PdfArray b = sigdic.getAsArray(PdfName.BYTERANGE);
	
			int bfOffset = b.getAsNumber(0).intValue();
			int bfLength = b.getAsNumber(1).intValue();
			int afOffset = b.getAsNumber(2).intValue();
			int afLength = b.getAsNumber(3).intValue();

			// The reader is closed and the whole file read into memory before destFile is
			// reopened, because opening a FileOutputStream truncates the file.
			reader.close();

			byte[] pdfRaw = null;
			fin = new FileInputStream(destFile);
			bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read = -1;
			while((read=fin.read(buffer)) != -1 ) {
				bos.write(buffer, 0, read);
			}
			
			pdfRaw = bos.toByteArray();
			// getBytes gives one byte per hex digit. With the ByteRange example, writing starts at
			// byte 1001, and the string must hold at most 30000 digits to stay inside the
			// placeholder.
			byte[] sigHexa = signatureBytestring.getBytes();
			// write the signature just after the '<' that opens the Contents placeholder
			System.arraycopy(sigHexa, 0, pdfRaw, bfLength+1, sigHexa.length);
			
			fos = new FileOutputStream(destFile);
			fos.write(pdfRaw);

			iResult=1;
		}catch(Exception ex){
			throw new Exception(ex);
		}finally{
			if(fin!=null) fin.close();
			if(bos!=null) bos.close();
			if(fos!=null) fos.close();
			if(reader!=null) reader.close();
		}
	}	

	
	/**
	 * Appends every page of each listed file, in list order, into one new PDF at saveFilePath. The
	 * document is opened before any page is added, and document.close writes the finished file.
	 */
	public void mergePdf(ArrayList<String> targetFileList, String saveFilePath)
			throws DocumentException, IOException {
		
		FileOutputStream fos = new FileOutputStream(saveFilePath);

		Document document = new Document();

		PdfCopy copy = new PdfCopy(document, fos);

		document.open();
		PdfReader reader = null;
		FileInputStream fis = null;
		byte[] password = null;

		// A file that fails to open or read still releases the input and the output file.
		try {
			for (String targetFile : targetFileList) {
				fis = new FileInputStream(targetFile);
				
				reader = null;
				
				if(password != null && password.length > 1) {
					reader = new PdfReader(fis,password);
				} else {
					reader = new PdfReader(fis);
				}
				
				// Reader pages are numbered from 1, hence page + 1.
				for (int page = 0; page < reader.getNumberOfPages(); page++) {
					copy.addPage(copy.getImportedPage(reader, page + 1));
				}
				
				// freeReader writes out what the copy still holds from this reader so the reader
				// can be closed before the next file is opened.
				copy.freeReader(reader);
				reader.close();
				fis.close();
			}
			
			fos.flush();
			document.close();
		} finally {
			// After a normal loop these close the last reader and stream a second time. On an
			// exception they release the file that was being read.
			if(reader!=null) reader.close();
			if(fis!=null) fis.close();
			fos.close();
		}
	}

	/**
	 * Writes a copy of srcFile to destFile whose XMP packet is rebuilt from the Info dictionary
	 * plus one clip: property. Properties from an existing packet are not carried over, so after
	 * each call the packet holds only the key just set.
	 */
	public void setXMPData(String srcFile, String destFile, String sKey, String sVal) throws Exception {
		PdfReader reader = null;
		ByteArrayOutputStream bos = null;
		PdfStamper stamper = null;
		XmpWriter xmp = null;

		try {
			reader = new PdfReader(srcFile);
			stamper = new PdfStamper(reader, new FileOutputStream(destFile));
			Map<String, String> info = reader.getInfo();
			bos = new ByteArrayOutputStream();
			xmp = new XmpWriter(bos, info);
			UserWelnonorSchema clip = new UserWelnonorSchema();
			// The clip: prefix makes the name match the lookup in getXMPData.
			clip.setProperty("clip:" + sKey, sVal);
			xmp.addRdfDescription(clip);
			// xmp.close finishes the packet in bos, so it must run before bos.toByteArray.
			xmp.close();
			stamper.setXmpMetadata(bos.toByteArray());
		} catch (Exception ex) {
			throw new Exception(ex);
		} finally {
			// stamper.close writes destFile, so setXmpMetadata must come before it.
			if (stamper != null)
				stamper.close();
			if (bos != null)
				bos.close();
			if (reader != null)
				reader.close();
		}
	}

	/**
	 * Returns the value of clip:sKey from the file's XMP packet. It returns an empty string both
	 * when there is no packet or no such property and when the property is set to empty.
	 */
	public String getXMPData(String srcFile, String sKey) throws Exception {
		PdfReader reader = null;
		byte[] metadata = null;
		XMPMeta xmpMeta = null;
		XMPProperty userclipdata = null;
		String sRtnData = "";

		try {
			reader = new PdfReader(srcFile);
			metadata = reader.getMetadata();
			if (metadata != null) {
				// Parsing and lookup happen while the reader is open. The parsed XMPMeta does not
				// need the reader, so the value is read after close.
				xmpMeta = XMPMetaParser.parse(metadata, null);
				userclipdata = xmpMeta.getProperty(UserWelnonorSchema.DEFAULT_XPATH_URI, "clip:" + sKey);
			}
		} catch (Exception ex) {
			throw new Exception(ex);
		} finally {
			if (reader != null)
				reader.close();
		}

		if (userclipdata != null) {
			sRtnData = userclipdata.getValue();
		} else {
			sRtnData = "";
		}
		return sRtnData;
	}

	/**
	 * Same lookup as the file form, reading the PDF from srcIS.
	 */
	public String getXMPData(InputStream srcIS, String sKey) throws Exception {
		PdfReader reader = null;
		byte[] metadata = null;
		XMPMeta xmpMeta = null;
		XMPProperty userclipdata = null;
		String sRtnData = "";
		try {
			reader = new PdfReader(srcIS);
			metadata = reader.getMetadata();
			if (metadata != null) {
				xmpMeta = XMPMetaParser.parse(metadata, null);
				userclipdata = xmpMeta.getProperty(UserWelnonorSchema.DEFAULT_XPATH_URI, "clip:" + sKey);
			}
		} catch (Exception ex) {
			throw new Exception(ex);
		} finally {
			if (reader != null)
				reader.close();
		}

		if (userclipdata != null) {
			sRtnData = userclipdata.getValue();
		} else {
			sRtnData = "";
		}
		return sRtnData;
	}

	/**
	 * Recomputes the digest over field sSigName's ByteRange, always with SHA-256. It equals
	 * genHash's result only when the file was prepared with SHA-256 and its bytes outside Contents
	 * are unchanged.
	 */
	public byte[] getVerifyPdfHash(String sFile, String sSigName) throws Exception {
		PdfReader reader = null;
		FileInputStream fin = null;
		FileOutputStream fos = null;
		ByteArrayOutputStream bos = null;
		byte[] hashRaw = null;

		try {
			reader = new PdfReader(sFile);
			AcroFields form = reader.getAcroFields();
			PdfDictionary sigdic = form.getSignatureDictionary(sSigName);
			PdfArray b = sigdic.getAsArray(PdfName.BYTERANGE);
			int bfOffset = b.getAsNumber(0).intValue();
			int bfLength = b.getAsNumber(1).intValue();
			int afOffset = b.getAsNumber(2).intValue();
			int afLength = b.getAsNumber(3).intValue();
			reader.close();

			byte[] pdfRaw = null;
			fin = new FileInputStream(sFile);
			bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read = -1;
			while ((read = fin.read(buffer)) != -1) {
				bos.write(buffer, 0, read);
			}

			pdfRaw = bos.toByteArray();
			// Hashing the two ranges one after the other is the same as hashing their
			// concatenation, which is the range stream genHash read.
			byte[] bfData = new byte[bfLength];
			byte[] afData = new byte[afLength];
			System.arraycopy(pdfRaw, bfOffset, bfData, 0, bfLength);
			System.arraycopy(pdfRaw, afOffset, afData, 0, afLength);

			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(bfData);
			md.update(afData);
			hashRaw = md.digest();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (fin != null)
				fin.close();
			if (bos != null)
				bos.close();
			if (fos != null)
				fos.close();
			if (reader != null)
				reader.close();
		}
		return hashRaw;
	}

	/**
	 * Each pair of characters becomes one byte, and an odd trailing character is dropped. Example:
	 * "ff0a" gives {-1, 10}, because parseInt returns 255 and the byte cast wraps it.
	 */
	public byte[] hexToByteArray(String hex) {
		if (hex == null || hex.length() == 0) {
			return null;
		}
		byte[] ba = new byte[hex.length() / 2];
		for (int i = 0; i < ba.length; i++) {
			ba[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return ba;
	}

	/**
	 * Produces lower-case hex with two digits per byte. Null or empty input gives null, not an
	 * empty string.
	 */
	public String toHexString(byte[] ba) {
		if (ba == null || ba.length == 0) {
			return null;
		}
		StringBuffer sb = new StringBuffer(ba.length * 2);
		String hexNumber;
		for (int x = 0; x < ba.length; x++) {
			// The 0xff mask stops negative bytes from sign-extending. Prefixing "0" and keeping
			// the last two characters pads single digits: 10 gives "0a", and 255 gives "0ff",
			// which is cut to "ff".
			hexNumber = "0" + Integer.toHexString(0xff & ba[x]);

			sb.append(hexNumber.substring(hexNumber.length() - 2));
		}
		return sb.toString();
	}
	
	/**
	 * Decodes with Bouncy Castle's Base64 decoder.
	 */
	public byte[] decodeBase64(String strBase64) throws Exception{
		return Base64.decode(strBase64);
	}

	/**
	 * Replaces XML character entities with the characters they stand for.
	 */
	public String unescapeXML(String xml){
		return EntitiesToUnicode.decodeString(xml);
	}
}
