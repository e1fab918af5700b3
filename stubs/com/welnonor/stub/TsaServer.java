/*
 * STAND-IN: not the real time-stamp authority (TSA) that ClipSigner was written for, which cannot
 * be had here. A small RFC 3161 server on this machine, for the tests and the sample programs.
 * Its tokens are real, made by Bouncy Castle's TSP classes with a key and certificate it makes at
 * start; nobody else trusts them.
 */
package com.welnonor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class TsaServer implements HttpHandler {
	/** The one policy this TSA issues under; a request naming another is rejected. */
	public static final String POLICY = "1.3.6.1.4.1.60000.3161.1";

	private final HttpServer m_server;
	private final TimeStampTokenGenerator m_tokenGen;
	private final Set<ASN1ObjectIdentifier> m_algorithms = new HashSet<ASN1ObjectIdentifier>(
			Arrays.asList(TSPAlgorithms.SHA1, TSPAlgorithms.SHA256, TSPAlgorithms.SHA384, TSPAlgorithms.SHA512));
	private final Set<ASN1ObjectIdentifier> m_policies = Collections.singleton(new ASN1ObjectIdentifier(POLICY));
	private final AtomicLong m_serial = new AtomicLong(System.currentTimeMillis());

	/**
	 * Listens on the loopback address; port 0 takes a free one (see getPort).
	 */
	public TsaServer(int iPort) throws Exception {
		KeyPairGenerator oKeyGen = KeyPairGenerator.getInstance("RSA");
		oKeyGen.initialize(2048);
		KeyPair oKeyPair = oKeyGen.generateKeyPair();

		X500Name oName = new X500Name("CN=Stand-in TSA, O=Security tests");
		long lNow = System.currentTimeMillis();
		JcaX509v3CertificateBuilder oCertBuilder = new JcaX509v3CertificateBuilder(oName, BigInteger.ONE,
				new Date(lNow - 86400000L), new Date(lNow + 3650L * 86400000L), oName, oKeyPair.getPublic());
		// A TSA certificate must carry timeStamping as its only, critical, extended key use.
		oCertBuilder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		X509CertificateHolder oCert = oCertBuilder.build(new JcaContentSignerBuilder("SHA256withRSA").build(oKeyPair.getPrivate()));

		m_tokenGen = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", oKeyPair.getPrivate(), oCert),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier(POLICY));
		m_tokenGen.addCertificates(new JcaCertStore(Collections.singletonList(oCert)));

		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), iPort), 0);
		m_server.createContext("/", this);
		m_server.start();
	}

	public int getPort() {
		return m_server.getAddress().getPort();
	}

	public void stop() {
		m_server.stop(0);
	}

	public void handle(HttpExchange oExchange) throws IOException {
		try {
			String sType = oExchange.getRequestHeaders().getFirst("Content-type");
			if (!"POST".equals(oExchange.getRequestMethod()) || !"application/timestamp-query".equals(sType)) {
				oExchange.sendResponseHeaders(400, -1);
				return;
			}
			byte[] baReply = answer(readAll(oExchange.getRequestBody())).getEncoded();
			oExchange.getResponseHeaders().set("Content-type", "application/timestamp-reply");
			oExchange.sendResponseHeaders(200, baReply.length);
			OutputStream oOut = oExchange.getResponseBody();
			oOut.write(baReply);
			oOut.close();
		} catch (TSPException ex) {
			oExchange.sendResponseHeaders(500, -1);
		} finally {
			oExchange.close();
		}
	}

	/**
	 * A granted answer carries the bare status, with no status text, as the TSAs ClipSigner was
	 * written for answer. A request that fails the checks gets a rejection with its failure info
	 * and text.
	 */
	private TimeStampResponse answer(byte[] baBody) throws TSPException {
		// A response generator keeps the failure info and texts it has given, so each answer
		// gets a new one.
		TimeStampResponseGenerator oGenerator = new TimeStampResponseGenerator(m_tokenGen, m_algorithms, m_policies);
		TimeStampRequest oRequest;
		try {
			oRequest = new TimeStampRequest(baBody);
		} catch (Exception ex) {
			return oGenerator.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat, "the request is not a time-stamp request");
		}
		try {
			return oGenerator.generateGrantedResponse(oRequest, BigInteger.valueOf(m_serial.incrementAndGet()), new Date());
		} catch (TSPException ex) {
			return oGenerator.generateRejectedResponse(ex);
		}
	}

	private static byte[] readAll(InputStream oIn) throws IOException {
		ByteArrayOutputStream oBuffer = new ByteArrayOutputStream();
		byte[] baData = new byte[1024];
		int iRead;
		while ((iRead = oIn.read(baData)) != -1) {
			oBuffer.write(baData, 0, iRead);
		}
		return oBuffer.toByteArray();
	}

	/**
	 * Starts the stand-in on the port given as the one argument, and runs until stopped.
	 */
	public static void main(String[] args) throws Exception {
		TsaServer oServer = new TsaServer(Integer.parseInt(args[0]));
		System.out.println("stand-in TSA listening on http://localhost:" + oServer.getPort() + "/");
	}
}
