/*
 * Turns a hex-encoded document hash into an RFC 3161 time-stamp reply: it builds a DER time-stamp
 * request, POSTs it to a TSA over HTTP and returns the granted response hex-encoded.
 * issueTimestamptoken drives the path, calling makeTimstampRequest for the request bytes and then
 * getTimeStampTokenFromUrl to send them and check the reply. Nothing is kept between calls, and
 * each call opens and closes its own connection. Every failure surfaces as a plain Exception
 * holding only the original message.
 */
package com.welnonor.pdf.tsp;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.util.encoders.Base64;
import com.welnonor.log.Logger;
import com.welnonor.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public class ClipSignerUtil {

    /**
     * TSA 관련 Timestamptoken 생성
     */
    public String issueTimestamptoken(String pdfHashString, String tsaRequestUrl, boolean tsaRequestAuthentication, String tsaRequestUrlUser, String tsaRequestUrlPasswd, String tsaRequestHashAlgo, String tsaRequestReqpolicy) throws Exception {
        String timestamptokenhexastring = "";
        try {

            byte[] timestampreq = makeTimstampRequest(pdfHashString, tsaRequestHashAlgo, tsaRequestReqpolicy);
            if (timestampreq == null) {
                throw new Exception("make TimstampRequest fail");
            }

            //TimeStamp Request From Timestamp Authority
            byte[] timestamptoken = getTimeStampTokenFromUrl(tsaRequestUrl, tsaRequestAuthentication, tsaRequestUrlUser, tsaRequestUrlPasswd, timestampreq);
            if (timestamptoken == null) {
                throw new Exception("Issue TimeStampToken fail");
            }

            // The caller receives the DER-encoded TSA response as hex text rather than as raw
            // bytes.
            timestamptokenhexastring = Utils.toHexString(timestamptoken);
        } catch (Exception ex) {
            // Rewrapping keeps only the message, so callers see neither the original exception
            // type nor its cause, and an exception without a message yields one with a null
            // message.
            throw new Exception(ex.getMessage());
        }
        return timestamptokenhexastring;
    }

    /**
     * TimstampRequest 생성
     */
    private byte[] makeTimstampRequest(String pdfHashString, String tsaRequestHashAlgo, String tsaRequestReqpolicy) throws Exception {
        byte[] timestampreq = null;
        try {
            byte[] pdfHash = null;
            // The hex text is turned into the raw digest bytes; for SHA-256 that would be 64 hex
            // characters giving 32 bytes.
            pdfHash = Utils.hexToByteArray(pdfHashString);

            TimeStampRequestGenerator timeStampRequestGenerator = new TimeStampRequestGenerator();
            // Setting certReq asks the TSA to include its signing certificate in the returned
            // token.
            timeStampRequestGenerator.setCertReq(true);
            // An empty policy leaves reqPolicy out so the TSA applies its default; a null policy
            // throws a NullPointerException here, and a string that is not a dotted OID fails in
            // the ASN1ObjectIdentifier constructor.
            if (!tsaRequestReqpolicy.equals(""))
                timeStampRequestGenerator.setReqPolicy(new ASN1ObjectIdentifier(tsaRequestReqpolicy)); //OID to RFC 3161 : Time-Stamp Protocol (TSP)
            //nonce 생성
            long nonce = System.currentTimeMillis();
            // The nonce starts as the current time in milliseconds, written big-endian into eight
            // bytes.
            byte[] bnonce = new byte[8];
            ByteBuffer buf = ByteBuffer.wrap(bnonce);
            buf.putLong(nonce);
            byte[] nonce2 = {(byte) 0xe7, (byte) 0x80, (byte) 0xc6, (byte) 0x1a, (byte) 0x1c, (byte) 0x03, (byte) 0x85, (byte) 0xa7};
            // Only the first two bytes of nonce2 are used, overwriting the two high-order time
            // bytes; the low six bytes of the clock remain, so the nonce changes from one
            // millisecond to the next.
            System.arraycopy(nonce2, 0, bnonce, 0, 2);

            ASN1ObjectIdentifier hashAlgo = null;
            // Names are compared exactly and case-sensitively, so any other value, such as
            // "SHA256" or "sha-256", falls back to SHA-256, while a null name throws a
            // NullPointerException.
            if (tsaRequestHashAlgo.equals("SHA-1")) {
                hashAlgo = TSPAlgorithms.SHA1;
            } else if (tsaRequestHashAlgo.equals("SHA-256")) {
                hashAlgo = TSPAlgorithms.SHA256;
            } else if (tsaRequestHashAlgo.equals("SHA-384")) {
                hashAlgo = TSPAlgorithms.SHA384;
            } else if (tsaRequestHashAlgo.equals("SHA-512")) {
                hashAlgo = TSPAlgorithms.SHA512;
            } else {
                hashAlgo = TSPAlgorithms.SHA256;
            }

            // The request carries the algorithm OID, the digest bytes, the nonce read as a signed
            // big integer from the eight bytes, and the certReq and policy set above.
            TimeStampRequest timestampRequest = timeStampRequestGenerator.generate(hashAlgo, pdfHash, new BigInteger(bnonce));
            // getEncoded gives the DER bytes that are posted unchanged as the HTTP body.
            timestampreq = timestampRequest.getEncoded();
        } catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
        return timestampreq;
    }


    /**
     * TimeStamp Request From Timestamp Authority
     */
    private byte[] getTimeStampTokenFromUrl(String tsaRequestUrl, boolean tsaRequestAuthentication, String tsaRequestUrlUser, String tsaRequestUrlPasswd, byte[] timestampreq) throws Exception {

        byte[] timestamptoken = null;
        OutputStream out = null;
        HttpURLConnection con = null;
        ByteArrayOutputStream bos = null;

        try {
            URL url = new URL(tsaRequestUrl);
            con = (HttpURLConnection) url.openConnection();
            // Output must be enabled before getOutputStream is called, and caching is off so every
            // call reaches the TSA.
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");

            // Basic authentication is added only when the flag is set: user and password are
            // joined with a colon and Base64-encoded, using the platform default charset for the
            // bytes.
            if (tsaRequestAuthentication) {
                con.setRequestProperty("Content-Encoding", "identity");
                String userPassword = tsaRequestUrlUser + ":" + tsaRequestUrlPasswd;
                con.setRequestProperty("Authorization", "Basic " +
                        new String(Base64.encode(userPassword.getBytes())));
            }

            // These headers follow the RFC 3161 HTTP transport, which sends the DER request with
            // the application/timestamp-query media type.
            con.setRequestProperty("Content-type", "application/timestamp-query");
            con.setRequestProperty("Content-Transfer-Encoding", "binary");
            con.setRequestProperty("Content-length", String.valueOf(timestampreq.length));

            out = con.getOutputStream();
            out.write(timestampreq);
            out.flush();
            out.close();

            // getResponseCode completes the exchange and reads the status line; any status other
            // than 200 is logged and thrown with the code, message and URL.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {

                Logger.err.println("Received HTTP error: "
                        + con.getResponseCode() + " - "
                        + con.getResponseMessage() + " - " + tsaRequestUrl);
                throw new IOException("Received HTTP error: "
                        + con.getResponseCode() + " - "
                        + con.getResponseMessage() + " - " + tsaRequestUrl);
            }
            InputStream in = con.getInputStream();
            byte[] indata = null;
            // The body is read in 1024-byte chunks until end of stream, so a reply of any length
            // is gathered in memory before parsing.
            bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read = -1;
            while ((read = in.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
            indata = bos.toByteArray();
            // A body that is not a valid TimeStampResp fails here and is rethrown by the catch
            // below.
            TimeStampResp resp = TimeStampResp.getInstance(indata);
            TimeStampResponse response = new TimeStampResponse(resp);

            PKIStatusInfo pkistatusinfo = resp.getStatus();
            // Only PKIStatus 0 (granted) is accepted; any other status, including 1 (granted with
            // modifications), takes the error branch.
            int iStatus = pkistatusinfo.getStatus().intValue();

            // status 0 = granted
            if (iStatus == PKIStatus.GRANTED) {
                // The whole encoded response is returned, status included, not only the token
                // inside it.
                timestamptoken = response.getEncoded();
            } else {
                // A TSA may leave out the status text and the failure info; the status then stands
                // in. Otherwise getStringAt(0) reads the first status string.
                String sStatusString = pkistatusinfo.getStatusString() == null ? "PKIStatus " + iStatus : pkistatusinfo.getStatusString().getStringAt(0).getString();
                // Without failure info the exception carries just the status text or the
                // "PKIStatus n" fallback built above.
                if (response.getFailInfo() == null) {
                    throw new Exception(sStatusString);
                }
                // Every branch throws: listed codes get fixed texts, while any other value pairs
                // its number with the status text, e.g. 7 becomes "7 - " followed by that text, as
                // 256 does.
                switch (response.getFailInfo().intValue()) {
                    case 0:
                        throw new Exception("0 - unrecognized or unsupported Algorithm Identifier");
                    case 2:
                        throw new Exception("2 - transaction not permitted or supported");
                    case 5:
                        throw new Exception("5 - the data submitted has the wrong format");
                    case 14:
                        throw new Exception("14 - the TSA’s time source is not available");
                    case 15:
                        throw new Exception("15 - the requested TSA policy is not supported by the TSA");
                    case 16:
                        throw new Exception("16 - the requested extension is not supported by the TSA");
                    case 17:
                        throw new Exception("17 - the additional information requested could not be understood or is not available");
                    case 25:
                        throw new Exception("25 - the request cannot be handled due to system failure");
                    case 256:
                        throw new Exception("256 - " + sStatusString);
                    default:
                        throw new Exception(response.getFailInfo().intValue() + " - " + sStatusString);
                }
            }
        } catch (Exception ex) {
            // The HTTP IOException and any parsing errors all become plain Exceptions with the
            // same message.
            throw new Exception(ex.getMessage());
        } finally {
            // Each cleanup step has its own try so a failing close cannot skip the later ones, and
            // disconnect releases the connection even after an error.
            try {
                if (null != bos) {
                    bos.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (null != out) {
                    out.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (null != con) {
                    con.disconnect();
                }
            } catch (Exception ignored) {
            }
        }
        // Reaching this line means the status was granted, since every other path throws, so the
        // value returned is never null.
        return timestamptoken;
    }
}
