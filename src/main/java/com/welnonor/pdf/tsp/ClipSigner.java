/*
 * Stamps PDF files with an RFC 3161 timestamp token from a remote timestamp authority, placed as a
 * signature whose appearance can be invisible, an image, or an image with date text. Call init
 * first, because it loads every request and appearance field from the configuration that the later
 * steps read. The five-argument Sign does the work in one pass: reserve space, hash the byte
 * ranges, request the token and embed it while the stamper is still open, with optional
 * encryption. The two-argument Sign uses two passes: write a zero-filled placeholder and hash,
 * request the token, then patch its hex text into the saved file. m_hashstring keeps the hex
 * digest of the latest signing.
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
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfWriter;
import org.bouncycastle.util.encoders.Base64;
import com.welnonor.config.Configuration;
import com.welnonor.log.Logger;
import com.welnonor.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * One instance holds configuration-derived fields plus the last digest, so concurrent Sign calls
 * on one instance would overwrite each other's m_hashstring.
 */
public class ClipSigner {
	private Configuration m_config							= null;
	private ClipSignerParams m_signer_params 				= null;

	private String m_properties_path						= "";
	private String m_authority								= "";
	
	//	request
    private boolean m_request_sign							= false;
    private String m_request_sign_key						= "";
    private String m_request_sign_key_passwd				= "";
    private String m_request_sign_cert						= "";
    private String m_request_reqpolicy						= "";
    /**
     * Endpoint the DER-encoded timestamp request is POSTed to by getTimeStampTokenFromUrl.
     */
    private String m_request_url							= "";
    /**
     * Defaults to true but getConfig overwrites it; when true, a Basic Authorization header is
     * built from the user and password below.
     */
    private boolean m_request_url_authentication			= true;
    private String m_request_url_user						= "";
    private String m_request_url_passwd						= "";
    /**
     * Used twice with different rules: MessageDigest.getInstance needs a JCA name such as
     * "SHA-256", while makeTimstampRequest maps only the four SHA names to an OID and falls back
     * to SHA-256 for anything else.
     */
    private String m_request_hash_algo						= "";
    
    //  signature    
    private boolean m_signature_image_display				= false;
    /**
     * A leading "%root%" is replaced by the property path in getConfig.
     */
    private String m_signature_image_src					= "";
    
    /**
     * Only "L" selects the left edge; any other value places the box at the right.
     */
    private String m_signature_image_pos_leftright			= "R";	//	common
    private String m_signature_image_pos_topbottom			= "T";	//	common
    /**
     * Margins and sizes are PDF points, measured from the page edges chosen by the left/right and
     * top/bottom settings.
     */
    private int	m_signature_image_pos_margin_leftright		= 10;	//	common
    private int	m_signature_image_pos_margin_topbottom		= 20;	//	common
    private int	m_signature_image_size_width				= 128;
    private int	m_signature_image_size_height				= 128;
	private boolean m_signature_date_display				= false;
	private String m_signature_date_display_fontname 		= "Arial";
	private String m_font_directory							= "";
	/**
	 * When non-empty, this text replaces the generated date text in the visible signature.
	 */
	private String m_signature_date_string					= "";
	private float m_signature_date_font_size				= 10f;
	
	/**
	 * Passed inverted to setAcro6Layers, so true keeps the older layer set that carries the
	 * validity mark.
	 */
	private boolean m_signature_valid_mark_display			= true;
	/**
	 * Nothing in this class sets it, so the two-pass path always calls createSignature with append
	 * false and rewrites the document rather than adding an incremental revision.
	 */
	private boolean m_signature_append						= false;
    
	/**
	 * genHash creates the signature field under this name and setTimestampToken looks it up again
	 * by the same name, so both must see the same value.
	 */
	private String m_signature_name							= "cliptsa1";
	
	/**
	 * Hex digest of the signed byte ranges from the most recent signing; it is set as soon as the
	 * digest exists, even if a later step fails.
	 */
	private String m_hashstring								= "";
	
	public ClipSigner(){
	}
	public String getHashString(){
		return m_hashstring;
	}
	/**
	 * Font settings are not read by getConfig, so they survive init and may be set before or after
	 * it.
	 */
	public void setFontDirectory(String sFontDirectory){
		m_font_directory = sFontDirectory;
	}
	public String getSigDateDisplayFontName(){
		return m_signature_date_display_fontname ;
	}
	public void setSigDateDisplayFontName(String sFontName){
		m_signature_date_display_fontname = sFontName;
	}
	public void setSigDateString(String sSigDateString){
		m_signature_date_string = sSigDateString;
	}
	public void setSigDateFontSize(float fFontSize){
		m_signature_date_font_size = fFontSize;
	}
	/**
	 * getConfig overwrites these four values, so call this after init or the configured values
	 * replace them.
	 */
	public void setSigImagePos(String sImagePosLeftright, String sImagePosTopbottom, int iImageMarginLeftright, int iImageMarginTopbottom){
		m_signature_image_pos_leftright		= sImagePosLeftright;
		m_signature_image_pos_topbottom		= sImagePosTopbottom;
		m_signature_image_pos_margin_leftright	= iImageMarginLeftright;
		m_signature_image_pos_margin_topbottom	= iImageMarginTopbottom;
	}
	
	public void init( ClipSignerParams clipSignerParams ) throws Exception {
		
		// The Configuration and the property path must both be set before getConfig runs, because
		// getConfig expands "%root%" in the image path with m_properties_path.
		m_signer_params = clipSignerParams;
		
		//	init config
		m_config = new Configuration( m_signer_params.getPropertyPath() );
		
		//	init properties path
		m_properties_path = m_signer_params.getPropertyPath();
		
		//	get properties from config
		getConfig();

	}
	
	//	분리 저장
	public void Sign( String srcFile, String tgtFile ) throws Exception {
		
		// The authority comparison is case-sensitive; kt_net, koscom and kica share the same path,
		// and an empty value (init never called) falls to the final exception.
		if( m_authority.equals("kt_net") ) {
			createTimestamp( srcFile, tgtFile );
		} else if ( m_authority.equals("koscom") ) {
			createTimestamp( srcFile, tgtFile );
		} else if ( m_authority.equals("yessign") ) {
			throw new Exception("yessign is not implementation !!");
		} else if ( m_authority.equals("kica") ) {
			createTimestamp( srcFile, tgtFile );
		} else {
			throw new Exception("ts.authority is not defined (cliptsa.properties)");
		}

	}
	
	//	동일 저장
	public void Sign( String srcFile, String tgtFile, boolean bAppendSig, boolean bCopyProtect, String sOwnerPasswd ) throws Exception {
		
		// Same dispatch as the two-argument form, but it goes to the one-pass variant that can
		// also encrypt the output and restrict copying.
		if( m_authority.equals("kt_net") ) {
			createTimestamp( srcFile, tgtFile, bAppendSig, bCopyProtect, sOwnerPasswd );
		} else if ( m_authority.equals("koscom") ) {
			createTimestamp( srcFile, tgtFile, bAppendSig, bCopyProtect, sOwnerPasswd );
		} else if ( m_authority.equals("yessign") ) {
			throw new Exception("yessign is not implementation !!");
		} else if ( m_authority.equals("kica") ) {
			createTimestamp( srcFile, tgtFile, bAppendSig, bCopyProtect, sOwnerPasswd );
		} else {
			throw new Exception("ts.authority is not defined (cliptsa.properties)");
		}

	}

	/**
	 * Each key overwrites the corresponding field, including the defaults given in the field
	 * declarations; the font, date text and append settings are not read here.
	 */
	private void getConfig(){
		
		//	authority
		m_authority = m_config.get("ts.authority");
		
		//	request
		m_request_sign							= m_config.getBoolean("ts.request.sign");
	    m_request_sign_key						= m_config.get("ts.request.sign.key");
	    m_request_sign_key_passwd				= m_config.get("ts.request.sign.key.passwd");
	    m_request_sign_cert						= m_config.get("ts.request.sign.cert");
	    m_request_reqpolicy						= m_config.get("ts.request.reqpolicy");
	    m_request_url							= m_config.get("ts.request.url");
	    m_request_url_authentication			= m_config.getBoolean("ts.request.url.authentication");
	    m_request_url_user						= m_config.get("ts.request.url.user");
	    m_request_url_passwd					= m_config.get("ts.request.url.passwd");
	    m_request_hash_algo						= m_config.get("ts.request.hash_algo");
	    
	    //  signature    
	    m_signature_image_display				= m_config.getBoolean("ts.signature.image.display");
	    m_signature_image_src					= m_config.get("ts.signature.image.src");
	    // The path is joined by plain concatenation with no separator added, e.g. property path
	    // "/etc/tsa" with "%root%/img/mark.png" gives "/etc/tsa/img/mark.png".
	    if( m_signature_image_src.startsWith("%root%") ){
	    	m_signature_image_src =  m_properties_path + m_signature_image_src.substring("%root%".length());
	    }
	    m_signature_image_pos_leftright			= m_config.get("ts.signature.image.pos.leftright");
	    m_signature_image_pos_topbottom			= m_config.get("ts.signature.image.pos.topbottom");
	    m_signature_image_pos_margin_leftright	= m_config.getInt("ts.signature.image.pos.margin.leftright");
	    m_signature_image_pos_margin_topbottom	= m_config.getInt("ts.signature.image.pos.margin.topbottom");
	    m_signature_image_size_width			= m_config.getInt("ts.signature.image.size.width");
	    m_signature_image_size_height			= m_config.getInt("ts.signature.image.size.height");
		m_signature_date_display				= m_config.getBoolean("ts.signature.date.display");
		m_signature_valid_mark_display			= m_config.getBoolean("ts.signature.valid.mark.display");
	    
	}
	
	/**
	 * Two-pass flow: genHash writes tgtFile with an all-zero placeholder and returns the range
	 * digest, issueTimestamptoken turns that digest into hex token text, and setTimestampToken
	 * writes the text into the placeholder in place.
	 */
	private void createTimestamp( String srcFile, String tgtFile ) throws Exception {
		
		String pdfHashString = "";
		
		//	embedding timestamptoken
	    try {
	    	
	    	Logger.debug.println("= start =");
	    	
	    	//	pdf hash string
	    	pdfHashString = genHash( 	srcFile, tgtFile, m_signature_name, m_signature_image_display, m_signature_image_pos_leftright, m_signature_image_pos_topbottom, 
	    								m_signature_image_src, m_signature_image_pos_margin_leftright, m_signature_image_pos_margin_topbottom, 
	    								m_signature_image_size_width, m_signature_image_size_height, m_signature_date_display, m_font_directory, m_signature_date_display_fontname, m_signature_valid_mark_display,
	    								"", "CERTIFIED_NO_CHANGES_ALLOWED","Adobe.PPKLite","ETSI.RFC3161",
	    								m_request_hash_algo,
	    								m_signature_append,
	    								m_signature_date_string, m_signature_date_font_size );
	    	// Stored before the token request, so getHashString still returns this digest if the
	    	// request or the patch step fails.
	    	m_hashstring = pdfHashString;
	    	
	    	Logger.debug.println("= after genHash =");
	    	
			// Info log line is tab-separated: source path, target path, hex digest.
			Logger.info.println( srcFile + "\t" + tgtFile + "\t" + pdfHashString );
			
			//	issue timestamptokn
			String signatureBytestring = issueTimestamptoken( pdfHashString, m_request_url, m_request_url_authentication, m_request_url_user, m_request_url_passwd, m_request_hash_algo, m_request_reqpolicy );

			// setTimestampToken reopens tgtFile, so that file must be the one genHash just wrote
			// with nothing changed in between, or the byte offsets no longer match.
			Logger.debug.println("= after issueTimestamptoken =");

			//	set timestamptoken on pdf
			setTimestampToken(tgtFile, signatureBytestring, m_signature_name );
			
			Logger.debug.println("= after setTimestampToken =");

	    } catch (Exception ex) {
	    	// Wrapping keeps the original exception as the cause, unlike the helpers, which
	    	// rethrow only the message.
	    	throw new Exception(ex);
	    }

	}
	
	/**
	 * One-pass flow: doTsaSign hashes, requests the token and embeds it before closing the
	 * stamper, so tgtFile is written only once.
	 */
	private void createTimestamp( String srcFile, String tgtFile, boolean bAppendSig, boolean bCopyProtect, String sOwnerPasswd ) throws Exception {
		
		String pdfHashString = "";
		
		//	embedding timestamptoken
	    try {
	    	
	    	//	pdf hash string
	    	pdfHashString = doTsaSign( srcFile, tgtFile, m_signature_name, m_signature_image_display, m_signature_image_pos_leftright, m_signature_image_pos_topbottom,
	    								m_signature_image_src, m_signature_image_pos_margin_leftright, m_signature_image_pos_margin_topbottom, 
	    								m_signature_image_size_width, m_signature_image_size_height, m_signature_date_display, m_font_directory, m_signature_date_display_fontname, m_signature_valid_mark_display,
	    								"", "CERTIFIED_NO_CHANGES_ALLOWED","Adobe.PPKLite","ETSI.RFC3161",
	    								m_request_hash_algo,
	    								bAppendSig,
	    								bCopyProtect, sOwnerPasswd,
	    								m_signature_date_string, m_signature_date_font_size );
	    	
	    	m_hashstring = pdfHashString;
	    	
			Logger.info.println( srcFile + "\t" + tgtFile + "\t" + pdfHashString );

	    } catch (Exception ex) {
	    	throw new Exception(ex);
	    }

	}

	/**
	 * Builds the request, sends it, and returns the response as upper-level hex text that the
	 * callers embed directly into /Contents.
	 */
	private String issueTimestamptoken(String pdfHashString, String tsaRequestUrl, boolean tsaRequestAuthentication, String tsaRequestUrlUser, String tsaRequestUrlPasswd, String tsaRequestHashAlgo, String tsaRequestReqpolicy) throws Exception {
		
		String timestamptokenhexastring = "";

		try {
			byte[] timestampreq = makeTimstampRequest(pdfHashString, tsaRequestHashAlgo, tsaRequestReqpolicy);
			
			if( timestampreq == null ) {
				throw new Exception("make TimstampRequest fail");
			}

			byte[] timestamptoken = getTimeStampTokenFromUrl(tsaRequestUrl, tsaRequestAuthentication, tsaRequestUrlUser, tsaRequestUrlPasswd, timestampreq);
			
			if( timestamptoken == null ) {
				throw new Exception("Issue TimeStampToken fail");
			}
			
			//	convert timestamptoken to hexa string
			timestamptokenhexastring = Utils.toHexString( timestamptoken );
			// The first 18 hex characters, nine bytes of the encoded response, are dropped, and
			// only the rest is returned for embedding.
			timestamptokenhexastring = timestamptokenhexastring.substring(18);
			
		} catch ( Exception ex ) {
			
			Logger.err.println( this.getClass().getName() + " issueTimestamptoken()" + "\t" + ex.getMessage() );
			// Rethrowing with only the message loses the exception type and stack; callers see a
			// plain Exception carrying that text.
			throw new Exception(ex.getMessage());
		}

		return timestamptokenhexastring;

	}

	
	/**
	 * The digest arrives as hex and is decoded back to bytes, so the hex string from genHash or
	 * doTsaSign must have even length.
	 */
	private byte[] makeTimstampRequest(String pdfHashString, String tsaRequestHashAlgo, String tsaRequestReqpolicy) throws Exception{

		byte[] timestampreq = null;
		
		try {

			byte[] pdfHash = null;
			
			//	1. hash string to byte
			pdfHash = Utils.hexToByteArray(pdfHashString);


			//	2. 타임스탬프요청
		    TimeStampRequestGenerator timeStampRequestGenerator = new TimeStampRequestGenerator();

			// Asks the authority to include its signing certificate in the response.
			timeStampRequestGenerator.setCertReq(true);
			// The policy OID is added only when configured; a malformed dotted string makes the
			// ASN1ObjectIdentifier constructor throw, and the failure is logged below.
			if(!tsaRequestReqpolicy.equals("")) {
				timeStampRequestGenerator.setReqPolicy(new ASN1ObjectIdentifier(tsaRequestReqpolicy));
			}
	        // Nonce: the current time in milliseconds written big-endian into eight bytes, after
	        // which the first two bytes are replaced by the first two bytes of the fixed table.
	        long nonce = System.currentTimeMillis();
	        byte[] bnonce = new byte[8];
	        ByteBuffer buf = ByteBuffer.wrap( bnonce );
	        buf.putLong(nonce);
	        byte[] nonce2 = { (byte) 0xe7,(byte) 0x80,(byte) 0xc6,(byte) 0x1a,(byte) 0x1c,(byte) 0x03,(byte) 0x85,(byte) 0xa7 }; 
	        System.arraycopy( nonce2, 0, bnonce, 0 ,2);

	        ASN1ObjectIdentifier hashAlgo = null;
	        // Name-to-OID mapping; an unknown name requests SHA-256, whatever digest was computed.
	        if(tsaRequestHashAlgo.equals("SHA-1")){ hashAlgo = TSPAlgorithms.SHA1; }
	        else if(tsaRequestHashAlgo.equals("SHA-256")){ hashAlgo = TSPAlgorithms.SHA256; }
	        else if(tsaRequestHashAlgo.equals("SHA-384")){ hashAlgo = TSPAlgorithms.SHA384; }
	        else if(tsaRequestHashAlgo.equals("SHA-512")){ hashAlgo = TSPAlgorithms.SHA512; }
	        else { hashAlgo = TSPAlgorithms.SHA256; }
	        
	        // BigInteger reads the eight nonce bytes as a signed big-endian two's-complement
	        // number.
	        TimeStampRequest timestampRequest = timeStampRequestGenerator.generate(hashAlgo, pdfHash, new BigInteger(bnonce) );
	        timestampreq = timestampRequest.getEncoded();
	        
		}catch(Exception ex){
			
			Logger.err.println( this.getClass().getName() + " makeTimstampRequest()" + "\t" + ex.getMessage() );
			throw new Exception(ex.getMessage());

		}
	    
        return timestampreq;
	}
	
	/**
	 * Returns the full encoded TimeStampResponse, not just the token, when the status is granted;
	 * every other outcome ends in an exception.
	 */
	private byte[] getTimeStampTokenFromUrl( String tsaRequestUrl, boolean tsaRequestAuthentication, String tsaRequestUrlUser, String tsaRequestUrlPasswd, byte[] timestampreq )
    throws Exception {
		
		byte[] timestamptoken = null;
		OutputStream out = null;
		InputStream in = null;
		HttpURLConnection con = null;
		ByteArrayOutputStream bos = null;

	    try {
	    	
	    	//	1. open URL connection
	        URL url = new URL( tsaRequestUrl );
	        con = (HttpURLConnection) url.openConnection();
	        // Output must be enabled before getOutputStream so the request body can be sent in the
	        // POST.
	        con.setDoOutput(true);
	        con.setDoInput(true);
	        con.setUseCaches(false);
	        con.setRequestMethod("POST");
	        
	        //	2. authentication 
	        if( tsaRequestAuthentication ){
	            // Credentials are joined as "user:password" and Base64-encoded with the platform
	            // default charset for the Basic scheme.
	            con.setRequestProperty("Content-Encoding", "identity"); 
	            String userPassword = tsaRequestUrlUser + ":" +  tsaRequestUrlPasswd;
	            con.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(userPassword.getBytes())));
	        }

	        //	3. content-type & send
	        con.setRequestProperty("Content-type","application/timestamp-query");
	        con.setRequestProperty("Content-Transfer-Encoding", "binary");
	        // Length header set from the DER request size, e.g. a 60-byte request sends "60".
	        con.setRequestProperty("Content-length", String.valueOf(timestampreq.length) );

	        //	4. send message
	        out = con.getOutputStream();
	        // Closing the output here completes the request body before getResponseCode waits for
	        // the server.
	        out.write( timestampreq );
	        out.flush();
	        out.close();


	        //	5. server response check
	        if( con.getResponseCode() != HttpURLConnection.HTTP_OK ) {
	        	// A non-200 status is logged, then thrown as IOException, which the catch below
	        	// logs again and rewraps.
	        	Logger.err.println("Received HTTP error: " + con.getResponseCode() + " - " + con.getResponseMessage() + " - " + tsaRequestUrl );
	            throw new IOException("Received HTTP error: " + con.getResponseCode() + " - " + con.getResponseMessage() + " - " + tsaRequestUrl );
	        }

	        //	6. read result
	        in = con.getInputStream();

	        //	7. collect response bytes
	        byte[] indata = null;
        
	        // Reads the response body to the end in 1024-byte chunks, since its length is not
	        // known in advance.
	        bos = new ByteArrayOutputStream();
        
	        byte buffer[] = new byte[1024];
	        int read = -1;
	        while ((read = in.read(buffer)) != -1) 
	        {
	        	bos.write(buffer, 0, read);
	        }
        
	        indata = bos.toByteArray();

	        //	8. generate TimeStampResp
	        TimeStampResp resp = TimeStampResp.getInstance(indata);
	        // The raw TimeStampResp gives the status fields, and the TimeStampResponse wrapper
	        // gives the encoding and failure info.
	        TimeStampResponse response = new TimeStampResponse(resp);

	        PKIStatusInfo pkistatusinfo = resp.getStatus();
	        int iStatus = pkistatusinfo.getStatus().intValue();

	        // Only GRANTED counts as success.
	        if( iStatus == PKIStatus.GRANTED ){
	        	timestamptoken = response.getEncoded();
	        } else {
	        	
	        	// A TSA may leave out the status text and the failure info; the status then stands in.
	        	String sStatusString = pkistatusinfo.getStatusString() == null ? "PKIStatus " + iStatus : pkistatusinfo.getStatusString().getStringAt(0).getString();
	        	
	        	// Without failure info, the exception carries the status text or the "PKIStatus n"
	        	// fallback built above.
	        	if( response.getFailInfo() == null )
	        		throw new Exception( sStatusString );
	        	int iResultFailureInfo = response.getFailInfo().intValue();
	        	
	        	// Known failure values map to fixed messages; 256 and unknown values carry the
	        	// status text instead.
	        	switch( iResultFailureInfo ){
	        	case 0		:	throw new Exception( "0 - unrecognized or unsupported Algorithm Identifier");
	        	case 2		:	throw new Exception( "2 - transaction not permitted or supported");
	        	case 5		:	throw new Exception( "5 - the data submitted has the wrong format");
	        	case 14		:	throw new Exception( "14 - the TSA’s time source is not available");
	        	case 15		:	throw new Exception( "15 - the requested TSA policy is not supported by the TSA");
	        	case 16		:	throw new Exception( "16 - the requested extension is not supported by the TSA");
	        	case 17		:	throw new Exception( "17 - the additional information requested could not be understood or is not available");
	        	case 25		:	throw new Exception( "25 - the request cannot be handled due to system failure");
	        	case 256	:	throw new Exception( "256 - " + sStatusString );
	        	default: throw new Exception( response.getFailInfo().intValue() + " - " + sStatusString);
	        	}
	        }

	    }catch(Exception ex){
	    	
			Logger.err.println( this.getClass().getName() + " getTimeStampTokenFromUrl()" + "\t" + ex.getMessage() );
			throw new Exception(ex.getMessage());
			
	    }finally{
	    	// Closes quietly on every path; out may already be closed above, and a second close
	    	// error is swallowed.
	    	if( bos != null ) try { bos.close(); } catch (Exception ex) {}
	    	if( out != null ) try { out.close(); } catch (Exception ex) {}
	    	if( in != null ) try { in.close(); } catch (Exception ex) {}
	    }
	    
	    return timestamptoken;
	}
	
	/**
	 * Writes the hex token text into the zero-filled /Contents placeholder of an already saved
	 * file, byte for byte, without re-serialising the PDF.
	 */
	private int setTimestampToken(String destFile, String signatureBytestring, String sigName ) throws Exception {

		int iResult = 0;
		PdfReader	reader = null;
		FileInputStream fin = null;
		FileOutputStream fos = null;
		ByteArrayOutputStream bos = null;
		
		try {
		
			reader = new PdfReader(destFile);
			AcroFields form = reader.getAcroFields();
	        // A missing field name gives a null dictionary, and the NullPointerException is logged
	        // and rethrown through the catch.
	        PdfDictionary sigdic = form.getSignatureDictionary(sigName);
	        PdfArray b = sigdic.getAsArray( PdfName.BYTERANGE );
	        // ByteRange is [0, len1, start2, len2]; element 1 is the length of the first signed
	        // range, which is the offset of the '<' that opens /Contents.
	        int contentsOffset = b.getAsNumber(1).intValue();

			// The reader is closed before the same path is reopened for writing.
			reader.close();
			
			//	get pdf raw data
			byte[] pdfRaw = null;
			// The whole file is loaded into memory, so memory use grows with document size.
			fin = new FileInputStream(destFile);
			bos = new ByteArrayOutputStream();
			byte buffer[] = new byte[1024];
			int read = -1;
			while ((read = fin.read(buffer)) != -1) 
			{
		         bos.write(buffer, 0, read);
	        }
			// Token hex characters overwrite placeholder bytes starting just after '<', e.g. with
			// '<' at offset 9000 they start at 9001. Any placeholder characters left over stay
			// '0', so /Contents remains valid hex, but the text must not exceed the
			// 30000-character placeholder.
			pdfRaw = bos.toByteArray();
    
            // signature bytestring to bytes
	        byte[] sigHexa = signatureBytestring.getBytes();
	        
	        //	set signature 
			System.arraycopy(sigHexa, 0, pdfRaw, contentsOffset + 1, sigHexa.length);
	
			//	set pdf raw to file
			fos = new FileOutputStream(destFile);
			// Writes the patched buffer back over the original path; the byte length is unchanged,
			// so the ByteRange stays valid.
			fos.write(pdfRaw);
			
			// 1 marks success; failures leave by exception, not by this value.
			iResult = 1;

		} catch (Exception ex ) {
			
	    	Logger.err.println( this.getClass().getName() + " setTimestampToken()" + "\t" + ex.getMessage() );
			throw new Exception(ex.getMessage());
			
		}finally{
			if( fin != null ) try { fin.close(); } catch (Exception ex) {}
			if( bos != null ) try { bos.close(); } catch (Exception ex) {}
			if( fos != null ) try { fos.close(); } catch (Exception ex) {}
			if( reader != null) try { reader.close(); } catch (Exception ex) {}
		}
			
		return iResult;

	}
	
	
	/**
	 * Creates the signature field and appearance, reserves a 15000-byte /Contents, computes the
	 * digest of everything outside it, and saves tgtFile with zeros in the placeholder; the hex
	 * digest is returned for the token request.
	 */
	private String genHash( String srcFile, String tgtFile, 
							String sSigName, boolean bImgMarkDisplay, String sImgMarkLR, String sImgMarkTB, 
							String sImgMarkSrc, int iImgMarkLRMargin, int iImgMarkTBMargin, int iImgMarkWidth, int iImgMarkHeight, boolean bDateMarkDisplay, String sFontDirectory, String sDateMarkDisplayFontName,
							boolean bAcro6Layers, String sCryptoFilter, String sCertificationLevel, String sFilter, String sSubFilter, String sHashAlgo, boolean bAppendSig, String sSigDateString, float fSigDateFontSize ) throws Exception {

		PdfReader		reader = null;
		FileOutputStream fout = null;
		PdfStamper		stamper = null;
		PdfSignatureAppearance sap = null;
       	PdfSignature dic = null;
       	InputStream		pdfrangestream = null;
		ByteArrayOutputStream buffer = null;
		byte[] pdfHash = null;
		String pdfHashString = "";
		
		PdfName cryptoFilterName = null;
		PdfName filterName = null;
	    PdfName subfilterName = null;

		try {

			reader	= new PdfReader(srcFile);
			fout	= new FileOutputStream(tgtFile);
			// '\0' keeps the source PDF version; the append flag chooses an incremental update
			// over a full rewrite.
			stamper = PdfStamper.createSignature( reader, fout, '\0', null, bAppendSig );
			sap		= stamper.getSignatureAppearance();
	    	
			// An empty filter name falls back to the library's self-signed filter name.
			if( sCryptoFilter.equalsIgnoreCase("")){
				cryptoFilterName = PdfSignatureAppearance.SELF_SIGNED;
			}else{
				cryptoFilterName = new PdfName(sCryptoFilter);
			}
 
	    	// No key or certificate is supplied, because the signature contents are supplied from
	    	// outside at close.
	    	sap.setCrypto( null, (Certificate[]) null, null, cryptoFilterName );
	    	
	    	// Certification is applied only for the exact name CERTIFIED_NO_CHANGES_ALLOWED,
	    	// ignoring case; other names leave the signature uncertified.
	    	if( sCertificationLevel.equalsIgnoreCase("CERTIFIED_NO_CHANGES_ALLOWED") ) {
	    		sap.setCertificationLevel( PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED );
	    	}
	    	
    		if( bImgMarkDisplay ) {
    			sap.setImage( Image.getInstance(sImgMarkSrc) );
    		}

	    	//	setting signature field
        	Rectangle pageinfo = reader.getPageSize(1);	//	page size
        	// Only page 1 is measured, and the signature is always placed on page 1.
        	int iPageRotation = reader.getPageRotation(1);	//	page rotation
        	
    		if( bImgMarkDisplay ){

    			sap.setImage( Image.getInstance(sImgMarkSrc) );
    			
    			float llx = 0, lly = 0, urx = 0, ury = 0;
    			
        		// On a page rotated by 90 or 270, getTop bounds the horizontal placement and
        		// getRight the vertical, because the displayed width and height are swapped.
        		if( iPageRotation == 90 || iPageRotation == 270 ){

        			if( sImgMarkLR.equals("L") ){
        				llx = iImgMarkLRMargin;
        				lly = iImgMarkTBMargin + iImgMarkHeight;
        				urx = iImgMarkLRMargin + iImgMarkWidth;
        				ury = iImgMarkTBMargin;
        			}else{
        				// Example: a 595x842 page rotated by 90, margins 10 and 20, size 128 gives
        				// llx 704, lly 447, urx 832, ury 575.
        				llx = pageinfo.getTop() - iImgMarkLRMargin - iImgMarkWidth;
        				lly = pageinfo.getRight() - iImgMarkTBMargin - iImgMarkHeight;
        				urx = pageinfo.getTop() - iImgMarkLRMargin;
        				ury = pageinfo.getRight() - iImgMarkTBMargin;
        			}
        			
        		}else{
        			
        			// Unrotated pages measure the box down from the top edge by the top/bottom
        			// margin.
        			if( sImgMarkLR.equals("L") ){
        				
        				llx = iImgMarkLRMargin;
        				lly = pageinfo.getTop() - iImgMarkTBMargin - iImgMarkHeight;
        				urx = llx + iImgMarkWidth;
        				ury = pageinfo.getTop() - iImgMarkTBMargin;
        				
        			}else{
        				
        				// Example: an unrotated 595x842 page, margins 10 and 20, size 128 gives
        				// llx 457, lly 694, urx 585, ury 822.
        				llx = pageinfo.getRight() - iImgMarkLRMargin - iImgMarkWidth;
        				lly = pageinfo.getTop() - iImgMarkTBMargin - iImgMarkHeight;
        				urx = pageinfo.getRight() - iImgMarkLRMargin;
        				ury = pageinfo.getTop() - iImgMarkTBMargin;

        			}
        		}
        		
        		Rectangle imgRect = new Rectangle(llx, lly, urx, ury);
        		
	    		// With date display on, layer 2 holds either the formatted current time or the
	    		// configured date string, drawn over the image.
	    		if( bDateMarkDisplay ) {

	    			// date string
	    			sap.setVisibleSignature( imgRect, 1, sSigName);
	    			// Newlines and leading spaces in the pattern place date, time and zone on
	    			// separate lines inside the box.
	    			SimpleDateFormat sd = new SimpleDateFormat("\n\n        yyyy/MM/dd\n             HH:mm\n              z");
	    			String text = sd.format(new Date());

	    			// Without a font directory, Helvetica is used; otherwise the directory is
	    			// registered and the named font is looked up in it, both with Cp1252 encoding
	    			// and embedding on.
	    			if( sFontDirectory.equals("") ){
	    				sap.setLayer2Font(FontFactory.getFont( "Helvetica", "Cp1252", true, fSigDateFontSize ));
	    			}else{
		    			FontFactory.registerDirectory( sFontDirectory );
		    			sap.setLayer2Font( FontFactory.getFont( sDateMarkDisplayFontName, "Cp1252", true, fSigDateFontSize ));
	    			}
	    			
					if( sSigDateString.equals("")){
						sap.setLayer2Text( text );
					}else{
						sap.setLayer2Text( sSigDateString );
					}
	    			
	    			
	    		} else {

	    			//	mark image only
	    			sap.setVisibleSignature( imgRect, 1, sSigName);
	    			sap.setLayer2Text( "" );	// the image alone, without the default text from a certificate
	    		}

	    		
	    	} else {

	    		//	invisible signature
	    		sap.setVisibleSignature(new Rectangle(0,0,0,0), 1, sSigName);

	    	}

    		// Inverted flag: a true valid-mark setting disables Acrobat 6 layers so the extra
    		// layers, including the validity mark, are drawn.
    		sap.setAcro6Layers( !bAcro6Layers );
	    	
    		// Empty filter and subfilter names fall back to Adobe.PPKLite and ETSI.RFC3161;
    		// callers here pass those names explicitly.
    		if( sFilter.equalsIgnoreCase("")){
    			filterName = PdfName.ADOBE_PPKLITE;
    		}else{
    			filterName = new PdfName(sFilter);
    		}

    		if( sSubFilter.equalsIgnoreCase("")){
    			subfilterName = new PdfName("ETSI.RFC3161");
    		}else{
    			subfilterName = new PdfName(sSubFilter);
    		}
    		
        	dic = new PdfSignature( filterName, subfilterName );
        	dic.setName(sSigName);
        	
        	// Only values already present on the appearance are copied into the signature
        	// dictionary.
        	if (sap.getSignDate() != null ) {
            	dic.setDate(new PdfDate(sap.getSignDate()));
            }
        	
        	if (sap.getReason() != null ) {
        		dic.setReason(sap.getReason());
        	}
        	
        	if (sap.getLocation() != null ) {
        		dic.setLocation(sap.getLocation());
        	}
        	
        	if (sap.getContact() != null ) {
        		dic.setContact(sap.getContact());
        	}
        	
        	sap.setCryptoDictionary(dic);
        	
        	// Placeholder size in bytes; the token placed in it must fit.
        	int contentEstimated = 15000;
			HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
			// The reserved /Contents text is 30002 characters: two hex digits per byte plus the
			// '<' and '>' delimiters.
			exc.put(PdfName.CONTENTS, Integer.valueOf(contentEstimated * 2 + 2));
			// preClose writes everything except /Contents, so the range stream below covers
			// exactly the bytes the token will protect.
			sap.preClose(exc);

			pdfrangestream = sap.getRangeStream();

			// range data to byte
			int nRead;
			buffer = new ByteArrayOutputStream();
			byte[] data = new byte[1024];

			while ((nRead = pdfrangestream.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}

			buffer.flush();
			// The digest covers both byte ranges, read fully into memory, with sHashAlgo as the
			// JCA digest name; an unknown name makes getInstance throw.
			byte[] byteArray = buffer.toByteArray();
			
	        //	1. pdf hash
			pdfHash = MessageDigest.getInstance(sHashAlgo).digest(byteArray);

	        //	2. reserve empty signature contents
			byte[] paddedSignature = new byte[contentEstimated];

			// All-zero bytes written as hex fill the placeholder with '0' characters that
			// setTimestampToken later overwrites.
			PdfDictionary dic2 = new PdfDictionary();
			dic2.put(PdfName.CONTENTS, new PdfString(paddedSignature).setHexWriting(true));
			// Closing finalises tgtFile; the digest is valid only while this file stays
			// byte-for-byte unchanged.
			sap.close(dic2);
			
			pdfHashString = Utils.toHexString(pdfHash);

		} catch (Exception ex ) {
			
			Logger.err.println( this.getClass().getName() + " genHash()" + "\t" + ex.getMessage() );
			throw new Exception(ex.getMessage());
			
		}finally{
			if( pdfrangestream != null ) try { pdfrangestream.close(); } catch (Exception ex) {}
			if( buffer != null ) try { buffer.close(); } catch (Exception ex) {}
			if( fout != null ) try { fout.close(); } catch (Exception ex) {}
			if( reader != null ) try { reader.close(); } catch (Exception ex) {}
		}
		
		return pdfHashString;
		
	}
	
	/**
	 * Same field, appearance and digest steps as genHash, with optional encryption first and the
	 * token fetched and embedded before close, so the saved file is complete.
	 */
	private String doTsaSign( String srcFile, String tgtFile, 
			String sSigName, boolean bImgMarkDisplay, String sImgMarkLR, String sImgMarkTB, 
			String sImgMarkSrc, int iImgMarkLRMargin, int iImgMarkTBMargin, int iImgMarkWidth, int iImgMarkHeight, boolean bDateMarkDisplay, String sFontDirectory, String sDateMarkDisplayFontName,
			boolean bAcro6Layers, String sCryptoFilter, String sCertificationLevel, String sFilter, String sSubFilter, String sHashAlgo, boolean bAppendSig, boolean bCopyProtect, String sOwnerPasswd,
			String sSigDateString, float fSigDateFontSize ) throws Exception {

		PdfReader		reader = null;
		FileOutputStream fout = null;
		PdfStamper		stamper = null;
		PdfSignatureAppearance sap = null;
       	PdfSignature dic = null;
       	InputStream		pdfrangestream = null;
    	ByteArrayOutputStream buffer = null;
    	byte[] pdfHash = null;
    	String pdfHashString = "";
    	
    	PdfName cryptoFilterName = null;
		PdfName filterName = null;
	    PdfName subfilterName = null;

		try {

			reader	= new PdfReader(srcFile);
			fout	= new FileOutputStream(tgtFile);
			stamper = PdfStamper.createSignature( reader, fout, '\0', null, bAppendSig );
			
			// Encryption is applied when copy protection is asked for or any owner password is
			// given, including an empty one.
			if( bCopyProtect || sOwnerPasswd != null ){
				// Without copy protection only copying is allowed; with it, the complement sets
				// every permission bit except copying.
				int iPermission = PdfWriter.ALLOW_COPY;
				byte[] bOwnerPasswd = null;
				if( bCopyProtect ){
					iPermission = ~PdfWriter.ALLOW_COPY;
				}
				// A blank or whitespace-only password is passed as null; the user password is
				// always null.
				if( sOwnerPasswd != null && !sOwnerPasswd.trim().equals("")){
					bOwnerPasswd = sOwnerPasswd.getBytes();
				}
				// AES-128 encryption must be set before the appearance is taken and preClose runs,
				// so the whole output is written encrypted.
				stamper.setEncryption( null, bOwnerPasswd, iPermission, PdfWriter.ENCRYPTION_AES_128 );
			}

			sap		= stamper.getSignatureAppearance();

			if( sCryptoFilter.equalsIgnoreCase("")){
				cryptoFilterName = PdfSignatureAppearance.SELF_SIGNED;
			}else{
				cryptoFilterName = new PdfName(sCryptoFilter);
			}
 
	    	sap.setCrypto( null, (Certificate[]) null, null, cryptoFilterName );
	    	
	    	if( sCertificationLevel.equalsIgnoreCase("CERTIFIED_NO_CHANGES_ALLOWED") ) {
	    		sap.setCertificationLevel( PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED );
	    	}
	    	   		
    		if( bImgMarkDisplay ) {
    			sap.setImage( Image.getInstance(sImgMarkSrc) );
    		}

	    	//	setting signature field
	    	Rectangle pageinfo = reader.getPageSize(1);	//	page size
	    	int iPageRotation = reader.getPageRotation(1);	//	page rotation
        	
    		if( bImgMarkDisplay ){

    			sap.setImage( Image.getInstance(sImgMarkSrc) );

    			float llx = 0, lly = 0, urx = 0, ury = 0;
    			
        		// Placement follows the same rotation and left/right rules as genHash, with the
        		// same worked numbers.
        		if( iPageRotation == 90 || iPageRotation == 270 ){

        			if( sImgMarkLR.equals("L") ){
        				llx = iImgMarkLRMargin;
        				lly = iImgMarkTBMargin + iImgMarkHeight;
        				urx = iImgMarkLRMargin + iImgMarkWidth;
        				ury = iImgMarkTBMargin;
        			}else{
        				llx = pageinfo.getTop() - iImgMarkLRMargin - iImgMarkWidth;
        				lly = pageinfo.getRight() - iImgMarkTBMargin - iImgMarkHeight;
        				urx = pageinfo.getTop() - iImgMarkLRMargin;
        				ury = pageinfo.getRight() - iImgMarkTBMargin;
        			}
        			
        		}else{
        			
        			if( sImgMarkLR.equals("L") ){
        				
        				llx = iImgMarkLRMargin;
        				lly = pageinfo.getTop() - iImgMarkTBMargin - iImgMarkHeight;
        				urx = llx + iImgMarkWidth;
        				ury = pageinfo.getTop() - iImgMarkTBMargin;
        				
        			}else{
        				
        				llx = pageinfo.getRight() - iImgMarkLRMargin - iImgMarkWidth;
        				lly = pageinfo.getTop() - iImgMarkTBMargin - iImgMarkHeight;
        				urx = pageinfo.getRight() - iImgMarkLRMargin;
        				ury = pageinfo.getTop() - iImgMarkTBMargin;

        			}
        		}
        		
        		Rectangle imgRect = new Rectangle(llx, lly, urx, ury);
        		
	    		if( bDateMarkDisplay ) {
	    			sap.setVisibleSignature(imgRect, 1, sSigName);
	    			SimpleDateFormat sd = new SimpleDateFormat("\n\n        yyyy/MM/dd\n             HH:mm\n              z");
	    			String text = sd.format(new Date());
	    			
	    			if( sFontDirectory.equals("") ){
	    				sap.setLayer2Font(FontFactory.getFont("Helvetica", "Cp1252", true, fSigDateFontSize ));
	    			}else{
		    			FontFactory.registerDirectory( sFontDirectory );
		    			sap.setLayer2Font( FontFactory.getFont( sDateMarkDisplayFontName, "Cp1252", true, fSigDateFontSize ));
	    			}

					if( sSigDateString.equals("")){
						sap.setLayer2Text( text );
					}else{
						sap.setLayer2Text( sSigDateString );
					}
					
	    		} else {
	    			//	mark image only
	    			sap.setVisibleSignature(imgRect, 1, sSigName);
	    			sap.setLayer2Text( "" );	// the image alone, without the default text from a certificate
	    		}
	    	} else {
	    		//	invisible signature
	    		sap.setVisibleSignature(new Rectangle(0,0,0,0), 1, sSigName);
	    	}
	    		
    		// Inverted as in genHash, so a true valid-mark setting keeps the validity layers.
    		sap.setAcro6Layers( !bAcro6Layers );
	    	
    		if( sFilter.equalsIgnoreCase("")){
    			filterName = PdfName.ADOBE_PPKLITE;
    		}else{
    			filterName = new PdfName(sFilter);
    		}

    		if( sSubFilter.equalsIgnoreCase("")){
    			subfilterName = new PdfName("ETSI.RFC3161");
    		}else{
    			subfilterName = new PdfName(sSubFilter);
    		}
    		
        	dic = new PdfSignature( filterName, subfilterName );
        	dic.setName(sSigName);
        	
        	if (sap.getSignDate() != null ) {
            	dic.setDate(new PdfDate(sap.getSignDate()));
            }
        	
        	if (sap.getReason() != null ) {
        		dic.setReason(sap.getReason());
        	}
        	
        	if (sap.getLocation() != null ) {
        		dic.setLocation(sap.getLocation());
        	}
        	
        	if (sap.getContact() != null ) {
        		dic.setContact(sap.getContact());
        	}
        	
        	sap.setCryptoDictionary(dic);
        	
        	// The token bytes must fit in this 15000-byte buffer; 30002 hex characters are
        	// reserved as in genHash.
        	int contentEstimated = 15000;
			HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
			exc.put( PdfName.CONTENTS, Integer.valueOf(contentEstimated * 2 + 2));
			// preClose fixes the byte ranges, and the network request below happens while the
			// output stream is still open.
			sap.preClose(exc);

			pdfrangestream = sap.getRangeStream();

			// range data to byte
			int nRead;
			buffer = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			
			while ((nRead = pdfrangestream.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}

			buffer.flush();
			byte[] byteArray = buffer.toByteArray();
			
	        //	1. pdf hash
		    pdfHash = MessageDigest.getInstance(sHashAlgo).digest(byteArray);

	        //	2. issue timestamptoken and embed it into the signature contents
	        byte[] paddedSignature = new byte[contentEstimated];
	        // Token text is fetched from the TSA with the configured URL, credentials, algorithm
	        // and policy, so signing blocks on the HTTP round trip.
	        String signatureBytestring = issueTimestamptoken( Utils.toHexString(pdfHash), m_request_url, m_request_url_authentication, m_request_url_user, m_request_url_passwd, m_request_hash_algo, m_request_reqpolicy );
			// The hex text is decoded back to bytes and laid into the zero-filled buffer from the
			// start; a token longer than 15000 bytes makes arraycopy throw.
			byte[] encodedSig = Utils.hexToByteArray( signatureBytestring );
			System.arraycopy( encodedSig, 0, paddedSignature, 0, encodedSig.length );
			
			PdfDictionary dic2 = new PdfDictionary();
			dic2.put(PdfName.CONTENTS, new PdfString(paddedSignature).setHexWriting(true));
			// Writes /Contents as hex with the token followed by zero padding, completing tgtFile.
			sap.close(dic2);
			
			// The returned digest is the same one that was sent to the TSA.
			pdfHashString = Utils.toHexString(pdfHash);

		} catch (Exception ex ) {
			
			Logger.err.println( this.getClass().getName() + " doTsaSign()" + "\t" + ex.getMessage() );
			throw new Exception(ex.getMessage());
			
		}finally{
			if( pdfrangestream != null ) try { pdfrangestream.close(); } catch (Exception ex) {}
			if( buffer != null ) try { buffer.close(); } catch (Exception ex) {}
			if( fout != null ) try { fout.close(); } catch (Exception ex) {}
			if( reader != null ) try { reader.close(); } catch (Exception ex) {}
		}
		
		return pdfHashString;
		
	}
	
	/**
	 * Opens the file read-only and returns the names of its signature fields; any read failure is
	 * logged and rethrown with the message only.
	 */
	public ArrayList checkSign( String srcFile ) throws Exception {

		PdfReader		reader = null;
		ArrayList alSigNames = null;

		try {

			reader	= new PdfReader(srcFile);
			AcroFields af = reader.getAcroFields();
		    alSigNames = af.getSignatureNames();

		} catch (Exception ex) {
			
			Logger.err.println( this.getClass().getName() + " checkSign()" + "\t" + ex.getMessage() );
			throw new Exception(ex.getMessage());
			
		} finally {

	    	if( reader != null ) try { reader.close(); } catch (Exception ex) {}
			
		}
			
		return alSigNames;
	}
}
