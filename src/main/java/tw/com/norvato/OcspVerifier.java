/*
 * Checks whether a certificate has been revoked by asking an OCSP responder. verify2 drives the
 * path: it draws a random nonce, and buildRequest turns the certificate into a one-entry request
 * carrying that nonce. sendRequest then POSTs the request over HTTP, through the proxy when one is
 * set, and checkResponse validates the reply's status, signature, issuer links and nonce. Finally
 * verify2 maps the certificate status to null or a SerialRecord. caCertificate, ocspUrl and proxy
 * are read on every verify2 call, and every failure surfaces as a NorvatoException2 whose error
 * code names the failing step.
 */
package tw.com.norvato;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.ocsp.CertID;
import org.spongycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.spongycastle.asn1.oiw.OIWObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.Extensions;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.ocsp.BasicOCSPResp;
import org.spongycastle.cert.ocsp.CertificateID;
import org.spongycastle.cert.ocsp.CertificateStatus;
import org.spongycastle.cert.ocsp.OCSPException;
import org.spongycastle.cert.ocsp.OCSPReq;
import org.spongycastle.cert.ocsp.OCSPReqBuilder;
import org.spongycastle.cert.ocsp.OCSPResp;
import org.spongycastle.cert.ocsp.RevokedStatus;
import org.spongycastle.cert.ocsp.SingleResp;
import org.spongycastle.cert.ocsp.UnknownStatus;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.DigestCalculator;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.util.Arrays;

public class OcspVerifier 
{
	/**
	 * Issuer of the checked certificates. When null, buildRequest derives the CertID from the
	 * end-entity certificate alone, and checkResponse skips the issuer-match and
	 * responder-signature checks.
	 */
	private X509Certificate caCertificate;
	
	/**
	 * When non-null, verify2 uses this URL instead of the one it reads from the certificate.
	 */
	private String ocspUrl = null;
	
	private Proxy proxy = null;
	
	static {
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}
	
	public static Provider bcProvider = new BouncyCastleProvider();
	
	public OcspVerifier()
	{
		caCertificate = null;
	}
	
	public OcspVerifier(X509Certificate caCertificate)
	{
		this.caCertificate = caCertificate;
	}
	
	/**
	 * Builds a request for exactly one certificate, with a non-critical nonce extension and the
	 * certificate's own subject as requestor name.
	 */
	private OCSPReq buildRequest(X509Certificate certificate, byte []nonce)
	{
		OCSPReqBuilder builder = new OCSPReqBuilder();
		
		DigestCalculator digestCalculator = null;
		// A SHA-1 digest calculator is prepared first. Only the CA-certificate branch uses it, but
		// a failure here aborts either branch.
		try {
			digestCalculator = new JcaDigestCalculatorProviderBuilder().build().get(
				new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, null));
		} catch (Exception e) {
			throw new NorvatoException2(NorvatoException2.ErrorCode.OCSP_BUILD_DIGEST_CALCULATOR_FAIL, e);
		}
		
		if (null == caCertificate)
		{
			// The issuer certificate is not available to hash, so buildCertId derives the name and
			// key hashes from the end-entity certificate.
			builder.addRequest(new CertificateID(buildCertId(certificate)));
		}
		else
		{
			// 校验用户证书
			try {
				// The end-entity certificate must verify under caCertificate's public key before
				// anything is sent. A certificate from another issuer stops here with
				// OCSP_VERIFY_EE_CERT_SIG_FAIL.
				certificate.verify(caCertificate.getPublicKey());
			} catch (Exception e) {
				throw new NorvatoException2(NorvatoException2.ErrorCode.OCSP_VERIFY_EE_CERT_SIG_FAIL, e);
			}
			
			CertificateID certificateId = null;
			try {
				// CertificateID hashes the issuer's name and public key with the SHA-1 calculator
				// and pairs them with the end-entity serial number.
				certificateId = new CertificateID(
						digestCalculator, 
						new X509CertificateHolder(caCertificate.getEncoded()), 
						certificate.getSerialNumber());
			} catch (Exception e) {
				throw new NorvatoException2(NorvatoException2.ErrorCode.OCSP_CREATE_CERTID_FAIL_W_CACERT, e);
			}
			
			builder.addRequest(certificateId);
		}
		
		// Marked non-critical. checkResponse later compares the value the responder echoes with
		// this nonce.
		Extension []extensions = {
			new Extension(
				OCSPObjectIdentifiers.id_pkix_ocsp_nonce, 
				false, 
				new DEROctetString(nonce) )
		};
		builder.setRequestExtensions(new Extensions(extensions));
		
		try {
			builder.setRequestorName(new X509CertificateHolder(certificate.getEncoded()).getSubject());
		} catch (Exception e) {
			throw new NorvatoException2(NorvatoException2.ErrorCode.OCSP_PARSE_SUBJECT_NAME_FROM_EE_CERT_FAIL, e);
		}
		
		try {
			return builder.build();
		} catch (Exception e) {
			throw new NorvatoException2(NorvatoException2.ErrorCode.OCSP_BUILD_OCSP_REQUEST_FAIL, e);
		}
	}
	
	/**
	 * 送出 OCSP 請求封包，並取得 OCSP 回應封包。
	 * @param ocspUrl OCSP 的網址，通常為憑證黨所指定的 OCSP Responder 網址。<p>
	 * @param ocspReq OCSP 請求封包。
	 * @return OCSP 回應封包。
	 */
	private static OCSPResp sendRequest(String ocspUrl, OCSPReq ocspReq, Proxy proxy)
	{
		HttpURLConnection con;
		// Failures while opening the connection or writing the body map to
		// OCSP_BUILD_OCSP_REQUEST_FAIL. Failures while reading or parsing the reply map to
		// OCSP_RECEIVE_RESPONSE_FAIL.
		try {
			URL url = new URL(ocspUrl);
			con = (HttpURLConnection) 
				(proxy == null ? url.openConnection() : url.openConnection(proxy));
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/ocsp-request");
			con.setDoOutput(true);
			
			OutputStream out = null;
			try {
				out = con.getOutputStream();
				out.write(ocspReq.getEncoded());
				out.flush();
			} finally {
				// Closed in finally so the stream is released even when writing throws; the
				// exception still reaches the outer catch.
				if (out != null)
					out.close();
			}
		} catch (Exception e) {
			throw new NorvatoException2(NorvatoException2.ErrorCode.OCSP_BUILD_OCSP_REQUEST_FAIL, e);
		}
		
		try {
			InputStream in = null;
			try {
				in = con.getInputStream();
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				int cnt;
				byte[] buffer=new byte[2048];
				// Reads until end of stream in 2048-byte chunks, so a reply of any length is
				// collected whole before parsing.
				while((cnt=in.read(buffer)) != -1)
					bos.write(buffer, 0, cnt);

				return new OCSPResp(bos.toByteArray());
			} finally {
				if (in != null)
					in.close();
			}
		} catch (Exception e) {
			throw new NorvatoException2(NorvatoException2.ErrorCode.OCSP_RECEIVE_RESPONSE_FAIL, e);
		}
	}
	
	/**
	 * 檢查 OCSP 封包中的各項資訊
	 * @param certificate 欲檢查的憑證
	 * @param ocspResp OCSP 回應封包
	 * @param nonce 在 OCSP 請求封包中的亂數
	 */
	private SingleResp checkResponse(X509Certificate certificate, OCSPResp ocspResp, byte []nonce)
	{
		// 0 is the OCSP successful response status. Any other value aborts, with the status number
		// appended to the message.
		if (ocspResp.getStatus() != 0)
			throw new NorvatoException2(NorvatoException2.ErrorCode.OCSP_RESPONSE_STATUS_NOT_ZERO, "", 
				", status=" + ocspResp.getStatus());
		
		BasicOCSPResp basicOcspResp = null;
		try {
			basicOcspResp = (BasicOCSPResp)ocspResp.getResponseObject();
		} catch (OCSPException e) {
			throw new NorvatoException2(NorvatoException2.ErrorCode.OCSP_PARSE_BASIC_OCSP_RESPONSE_FAIL);
		}
		
		JcaContentVerifierProviderBuilder builder = new JcaContentVerifierProviderBuilder();
		
		X509CertificateHolder ocspResponderCert = null;
		boolean signatureIsValid = false;
		
		X509CertificateHolder []ocspCertificates = basicOcspResp.getCerts();
		// The responder certificate is only looked for among the embedded certificates, so a
		// response without any is rejected.
		if (ocspCertificates == null)
			throw new NorvatoException2(NorvatoException2.ErrorCode.OCSP_CANNOT_FIND_OCSP_CERT);

		// Use the first certificate that verifies the response signature.
		for (int i = 0; i < ocspCertificates.length; i++) {
		   ocspResponderCert = ocspCertificates[i];
		   try {
			   // A certificate whose verifier cannot be built counts as not verifying, and the
			   // loop moves on. After the loop, ocspResponderCert is the verifying certificate
			   // only when signatureIsValid is true.
			   signatureIsValid |= basicOcspResp.isSignatureValid(builder.build(ocspResponderCert));
		   } catch (Exception e) {
		      signatureIsValid = false;
		   }
		   if (signatureIsValid) break;
		}

		if (! signatureIsValid)
			throw new NorvatoException2(NorvatoException2.ErrorCode.OCSP_VERIFY_OCSP_RESPONSE_SIG_FAIL);

		System.out.println(ocspResponderCert.getSerialNumber().toString(16));
		
		// 检查 AuthorityKeyIdentifier
		checkAuthorityKeyId(certificate, ocspResponderCert);
		
		// 检查 OCSP 的 DigestCalculator
		JcaDigestCalculatorProviderBuilder digestCalculatorBuilder = 
			new JcaDigestCalculatorProviderBuilder();
		// Only the first single response is examined; buildRequest always asks about a single
		// certificate.
		final SingleResp singleResp = basicOcspResp.getResponses()[0];
		// Without a CA certificate, the response is accepted on signature, authority key
		// identifier and nonce alone.
		if (caCertificate != null) 
		{
			X509CertificateHolder issuerCertHolder = null;
			try {
				issuerCertHolder = new X509CertificateHolder(caCertificate.getEncoded());
			} catch (Exception e) {
				throw new NorvatoException2(NorvatoException2.ErrorCode.OCSP_PARSE_CA_CERT_FAIL);
			}
			
			// 比较 CA 证书与 SingleResponse 中的 CertificateID
			try {
				// matchesIssuer recomputes the name and key hashes from the CA certificate using
				// the CertID's own hash algorithm and compares them, so a response about another
				// issuer's certificate is rejected.
				if (! singleResp.getCertID().matchesIssuer(
					issuerCertHolder,
					digestCalculatorBuilder.build()))
				{
					// The catch below rethrows NorvatoException2 unchanged, so this code is not
					// rewrapped as OCSP_CERT_ID_CHECK_EXCEPTION.
					throw new NorvatoException2(NorvatoException2.ErrorCode.OCSP_CERT_ID_MISMATCH);
				}
			} catch (NorvatoException2 e){ throw e; } 
			  catch (Exception e) { throw new NorvatoException2(NorvatoException2.ErrorCode.OCSP_CERT_ID_CHECK_EXCEPTION, e); }
			
			try {
				// The responder certificate must itself verify under caCertificate's public key,
				// that is, be issued directly by the CA.
				X509Certificate ocspResponderX509Cert = CertificateUtils.parseCertificate(ocspResponderCert.getEncoded());
				ocspResponderX509Cert.verify(caCertificate.getPublicKey());
			} catch (Exception e) {
				throw new NorvatoException2(NorvatoException2.ErrorCode.OCSP_VERIFY_OCSP_CERT_SIG_FAIL);
			}
		}
		
		// These octets are the raw bytes that buildRequest placed in the extension value, so they
		// compare directly with the local nonce.
		byte []extVal = basicOcspResp.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce).getExtnValue().getOctets();

		// A differing nonce, such as one from a cached or unrelated response, is reported with
		// both values in Base64.
		if (! Arrays.areEqual(extVal, nonce))
		{
			throw new NorvatoException2(
				NorvatoException2.ErrorCode.OCSP_NONCE_MISMATCH, 
				"", 
				", localNonce=" + new String(Base64Codec.encodeToBytes(nonce)) + 
				",serverNonce=" + new String(Base64Codec.encodeToBytes(extVal)));
		}
		
		return singleResp;
	}
	
	/**
	 * 检查 OCSP Provider 相关的 AuthorityKeyIdentifier 是否一致
	 */
	private static void checkAuthorityKeyId(
		X509Certificate certificate, X509CertificateHolder ocspResponderCert) 
	{
		X509Certificate ocspResponderX509Cert = null;
		try {
			ocspResponderX509Cert = 
				new JcaX509CertificateConverter().setProvider(bcProvider).getCertificate(ocspResponderCert);
		} catch (CertificateException e) {
			throw new NorvatoException2(NorvatoException2.ErrorCode.OCSP_PARSE_OCSP_CERT_FAIL);
		}
		
		// Both certificates must carry the same authority key identifier, that is, name the same
		// issuing key. A responder certified by a different CA key fails with OCSP_AKID_MISMATCH.
		byte[] akid_cert = CertificateUtils.getAuthorityKeyId(certificate);
		byte[] akid_ocsp = CertificateUtils.getAuthorityKeyId(ocspResponderX509Cert);
		if (! Arrays.areEqual(akid_cert, akid_ocsp))
			throw new NorvatoException2(NorvatoException2.ErrorCode.OCSP_AKID_MISMATCH);
	}
	
	/**
	 * Demonstration entry point. It checks one certificate file against its issuer file through an
	 * HTTP proxy, then prints success or the getExpiry and getIssued values of the returned
	 * record.
	 */
	public static void main(String[] args) throws FileNotFoundException
	{
		Proxy proxy = new Proxy(Proxy.Type.HTTP, 
				new InetSocketAddress("10.160.3.88", Integer.parseInt("8080")));

		X509Certificate certificate = 
				CertificateUtils.parseCertificate(
					new FileInputStream(new File("C:/Users/user/Desktop/publicca_ee.cer")));
		
		X509Certificate issuerCertificate = 
				CertificateUtils.parseCertificate(
					new FileInputStream(new File("C:/Users/user/Desktop/publicca_sha1.cer")));
		
		OcspVerifier verifier = new OcspVerifier(issuerCertificate);
		verifier.setProxy(proxy);
		
		SerialRecord rmd = verifier.verify2(certificate);
		if(rmd == null) {System.out.println("Verify Successfully"); return;}
		System.err.println("(Reason, Date)=(" +rmd.getExpiry() + ", " + rmd.getIssued() + ")");
	}
	
	/**
	 * Builds a CertID without the issuer certificate. The name hash is SHA-1 over the DER issuer
	 * name copied from the end-entity certificate. The key-hash slot holds that certificate's
	 * authority key identifier rather than a hash computed from an issuer public key.
	 */
	private static CertID buildCertId(X509Certificate x509Certificate)
	{
		DigestCalculator calculator = null;
		try {
			calculator = new JcaDigestCalculatorProviderBuilder().build().get(
				new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, null));
		} catch (Exception e) {
			throw new NorvatoException2(NorvatoException2.ErrorCode.OCSP_BUILD_DIGEST_CALCULATOR_FAIL, e);
		}
		
		ASN1Integer serialNumber = null;
		DEROctetString keyHash = null;
		DEROctetString nameHash = null;
		try {
			X509CertificateHolder cert = new X509CertificateHolder(x509Certificate.getEncoded());
			OutputStream dgOut = calculator.getOutputStream();
            dgOut.write(cert.toASN1Structure().getIssuer().getEncoded("DER"));
            dgOut.close();
            
			nameHash = new DEROctetString(calculator.getDigest());
			keyHash = new DEROctetString(CertificateUtils.getAuthorityKeyId(x509Certificate));
			serialNumber = new ASN1Integer(x509Certificate.getSerialNumber());
			return new CertID(calculator.getAlgorithmIdentifier(), nameHash, keyHash, serialNumber);
		} catch (Exception e) {
			throw new NorvatoException2(NorvatoException2.ErrorCode.OCSP_CREATE_CERTID_FAIL_WO_CACERT, e);
		}
	}

	public Proxy getProxy() {
		return proxy;
	}
	
	/**
	 * 进行 OCSP 验证
	 * @param x509Certificate
	 * @return SerialRecord includes revocation date & reason if revoked, otherwise returns null.
	 */
	public SerialRecord verify2(X509Certificate x509Certificate)
	{
		// A fresh 10-byte nonce per call lets checkResponse tie the reply to this particular
		// request.
		SecureRandom random = new SecureRandom();
		byte []localNonce = new byte[10];
		random.nextBytes(localNonce);
		
		OCSPReq request = buildRequest(x509Certificate, localNonce);
		
		// The configured URL takes precedence; otherwise the certificate's own OCSP location is
		// used. With neither, the call fails before any network traffic.
		String ocspUrl = this.ocspUrl;
		if (null == ocspUrl)
			ocspUrl = CertificateUtils.getOcspUrl(x509Certificate);
		if (null == ocspUrl)
			throw new NorvatoException2(NorvatoException2.ErrorCode.OCSP_OCSP_URL_NULL);
		
		OCSPResp response = sendRequest(ocspUrl, request, this.proxy);
		SingleResp rp = checkResponse(x509Certificate, response, localNonce);
		CertificateStatus cstatus = rp.getCertStatus();
		// The library represents the good status as null.
		if(cstatus == null) return null;	// SUCCESS: certificate is good
		if(cstatus instanceof UnknownStatus) 
			throw new NorvatoException2(NorvatoException2.ErrorCode.OCSP_UNKNOWN_STATUS);
		// Any status that is neither good nor unknown is taken as revoked. Its time and reason are
		// copied into the record along with the certificate serial.
		RevokedStatus rstatus = (RevokedStatus)cstatus;
		SerialRecord rmd = new SerialRecord(x509Certificate.getSerialNumber(), 
				rstatus.getRevocationTime(), rstatus.getRevocationReason());
		
		return rmd;
	}
	
	/**
	 * 設定進行 OCSP 查詢的網址
	 * @param ocspUrl ocsp 的網址
	 */
	public void setOcspUrl(String ocspUrl) {
		// Null restores use of the URL read from each certificate.
		this.ocspUrl = ocspUrl;
	}
	
	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}
	
	/**
	 * 取得進行 OCSP 查詢的網址
	 * @return ocsp 的網址
	 */
	public String getOcspUrl() {
		return ocspUrl;
	}
}
