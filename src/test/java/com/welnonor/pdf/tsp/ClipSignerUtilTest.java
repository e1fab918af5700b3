/*
 * Calls ClipSignerUtil.issueTimestamptoken directly against one TsaServer started for the class,
 * sending a hex digest with its algorithm name and policy. The hex it returns is parsed as a
 * TimeStampResponse and checked for status, digest and policy, or the rejection text is checked.
 */
package com.welnonor.pdf.tsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welnonor.stub.TsaServer;

import java.security.MessageDigest;

import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.util.encoders.Hex;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ClipSignerUtilTest {
	private static TsaServer m_tsa;
	private static String m_sUrl;

	@BeforeClass
	public static void startTsa() throws Exception {
		m_tsa = new TsaServer(0);
		m_sUrl = "http://localhost:" + m_tsa.getPort() + "/";
	}

	@AfterClass
	public static void stopTsa() {
		m_tsa.stop();
	}

	@Test
	public void issueTimestamptokenReturnsTheGrantedResponseForTheHash() throws Exception {
		String sHash = Hex.toHexString(MessageDigest.getInstance("SHA-384").digest("document".getBytes()));
		// The policy passed must be the server's own, or the request is rejected.
		String sResponse = new ClipSignerUtil().issueTimestamptoken(sHash, m_sUrl, false, "", "", "SHA-384", TsaServer.POLICY);

		TimeStampResponse oResponse = new TimeStampResponse(Hex.decode(sResponse));
		// Status 0 is granted in RFC 3161.
		assertEquals(0, oResponse.getStatus());
		assertEquals(sHash, Hex.toHexString(oResponse.getTimeStampToken().getTimeStampInfo().getMessageImprintDigest()));
		assertEquals(TsaServer.POLICY, oResponse.getTimeStampToken().getTimeStampInfo().getPolicy().getId());
	}

	@Test
	public void aRejectionComesBackWithItsFailureInfoAndText() throws Exception {
		// A SHA-1 digest sent as SHA-256 has the wrong length for its algorithm.
		String sHash = Hex.toHexString(MessageDigest.getInstance("SHA-1").digest("document".getBytes()));
		try {
			// A 20-byte SHA-1 digest declared as SHA-256, which needs 32 bytes, makes the server
			// reject the request. The exception message is expected to start with the failure-info
			// number and contain the server's text.
			new ClipSignerUtil().issueTimestamptoken(sHash, m_sUrl, false, "", "", "SHA-256", "");
			fail("the TSA must reject the request");
		} catch (Exception ex) {
			assertTrue(ex.getMessage(), ex.getMessage().startsWith("4 - ") && ex.getMessage().contains("wrong length"));
		}
	}
}
