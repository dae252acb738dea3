/*
 * Provides static helpers for CMS messages: verifying attached or detached signatures, producing
 * signed data with a SmartCardKey, enveloping text for one recipient certificate with Triple-DES,
 * and opening enveloped data through CmsKeyDecryptor. The static block registers the providers
 * once at class load. Verification and encryption use the provider field, while signing asks the
 * JCA for the provider registered as CHT. Most public entry points first call
 * RuntimeGuard.isDebugged and throw NorvatoException2.licenseExpiredError when it returns true.
 * The sign overloads fill in defaults and all end in the six-argument version.
 */
package tw.com.norvato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSAlgorithm;
import org.spongycastle.cms.CMSEnvelopedData;
import org.spongycastle.cms.CMSEnvelopedDataGenerator;
import org.spongycastle.cms.CMSEnvelopedDataParser;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.CMSSignedDataParser;
import org.spongycastle.cms.CMSTypedStream;
import org.spongycastle.cms.RecipientInformation;
import org.spongycastle.cms.RecipientInformationStore;
import org.spongycastle.cms.SignerInfoGeneratorBuilder;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.spongycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.bc.BcDigestCalculatorProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.util.Store;

import tw.com.norvato.provider.CustomProvider;

public class CmsUtil {
	
	/**
	 * This is a separate BouncyCastleProvider instance, not looked up from Security, and the
	 * verify and encrypt helpers pass it explicitly.
	 */
	public static Provider provider;
	static {
		// A Bouncy Castle provider is registered globally only when none exists under the name SC,
		// so a second registration is avoided.
		if (Security.getProvider("SC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		
		provider = new BouncyCastleProvider();
		Security.addProvider(new CustomProvider());
	}
	
	/**
	 * Returns true only when the message has at least one signer, every signer has a matching
	 * certificate inside the message, and every signature checks out against that certificate. A
	 * missing certificate, a failed check or any exception yields false rather than being thrown.
	 * Only the first matching certificate is tried for each signer.
	 */
	public static boolean verifySignatures(CMSSignedDataParser sp) {
		
		if (RuntimeGuard.isDebugged()) {
			throw NorvatoException2.licenseExpiredError;
		}
		
		// getVersion returns a double, which is autoboxed to Double, so equals compares values.
		// Any version other than 1.58 throws COMMON_WRONG_BC_JCE_VERSION with the actual version
		// in the message.
		if (!new Double(1.58).equals(provider.getVersion())) {
			throw new NorvatoException2(NorvatoException2.ErrorCode.COMMON_WRONG_BC_JCE_VERSION, "", " BC version = " + provider.getVersion());
		}
		
		Store certs;
		SignerInformationStore signers;
		try {
			// The parser streams the content, so the content must be read to its end before the
			// signer infos are complete; draining it computes the digests that the signers are
			// later checked against.
			sp.getSignedContent().drain();
			
			certs = sp.getCertificates();
			signers = sp.getSignerInfos();
		} catch (Exception e) {
			e.printStackTrace(); 
			return false;
		}
			
		Collection c = signers.getSigners();
		if (c.isEmpty()) {
			return false;
		}
		Iterator it = c.iterator();
		
		while (it.hasNext()) {
			SignerInformation signer = (SignerInformation)it.next();
			Collection certCollection = certs.getMatches(signer.getSID());
			
			Iterator certIt = certCollection.iterator();
			if (!certIt.hasNext()) {
				return false;
			}
			X509CertificateHolder cert = (X509CertificateHolder)certIt.next();
			
			try {
				if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider).build(cert))) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace(); 
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks a message whose signed content is embedded; a parse failure returns false.
	 */
	public static boolean verify(byte[] pkcs7) {
		
		CMSSignedDataParser sp = null;
		try {
			sp = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().setProvider(provider).build(), pkcs7);
		} catch (Exception e) {
			e.printStackTrace(); 
			return false;
		}
		return verifySignatures(sp);
	}

	/**
	 * Handles signatures kept apart from their content: text is supplied as the signed content and
	 * is digested while verifySignatures drains it.
	 */
	public static boolean verifyDetached(byte[] text, byte[] pkcs7) {
		
		CMSSignedDataParser sp = null;
		try {
			sp = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().setProvider(provider).build(), new CMSTypedStream(new ByteArrayInputStream(text)), pkcs7);
		} catch (Exception e) {
			e.printStackTrace(); 
			return false;
		}
		return verifySignatures(sp);
	}
	/**
	 * Envelopes text for one recipient: a fresh Triple-DES CBC key encrypts the text, and that key
	 * is in turn encrypted to recipientCert's public key. getBytes uses the platform default
	 * charset. The DER result is the form that decrypt reads.
	 */
	public static byte[] encrypt(X509Certificate recipientCert, String text) throws CertificateEncodingException, CMSException, IOException {
		if (RuntimeGuard.isDebugged()) {
			throw NorvatoException2.licenseExpiredError;
		} 
		
		CMSProcessableByteArray msg = new CMSProcessableByteArray(text.getBytes());

		CMSEnvelopedDataGenerator envGen = new CMSEnvelopedDataGenerator();

		envGen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipientCert).setProvider(provider));
		CMSEnvelopedData ed = envGen.generate(
		    msg,
		    new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).setProvider(provider).build());

		return ed.toASN1Structure().getEncoded(ASN1Encoding.DER);
		
	}
	
	/**
	 * In the single-certificate overloads, cert is both the signer and the only certificate
	 * embedded in the message.
	 */
	public static byte[] sign(SmartCardKey key, X509Certificate cert, byte[] data)
		throws CertificateEncodingException, CMSException, OperatorCreationException {
		if (RuntimeGuard.isDebugged()) {
			throw NorvatoException2.licenseExpiredError;
		}
		return sign(key, new X509Certificate[] {cert}, cert, data);
	}

	public static byte[] sign(SmartCardKey key, X509Certificate cert, byte[] data, String defaultSignatureAlgorithm)
			throws CertificateEncodingException, CMSException, OperatorCreationException {
			if (RuntimeGuard.isDebugged()) {
				throw NorvatoException2.licenseExpiredError;
			}
			return sign(key, new X509Certificate[] {cert}, cert, data, defaultSignatureAlgorithm);
		}	
	
	public static byte[] sign(SmartCardKey key, X509Certificate cert, byte[] data, boolean embedData)
			throws CertificateEncodingException, CMSException, OperatorCreationException {
		
		if (RuntimeGuard.isDebugged()) {
			throw NorvatoException2.licenseExpiredError;
		}
		return sign(key, new X509Certificate[] {cert}, cert, data, embedData);
	}

	public static byte[] sign(SmartCardKey key, X509Certificate cert, byte[] data, boolean embedData, String defaultSignatureAlgorithm)
		throws CertificateEncodingException, CMSException, OperatorCreationException {
		
		if (RuntimeGuard.isDebugged()) {
			throw NorvatoException2.licenseExpiredError;
		}
		return sign(key, new X509Certificate[] {cert}, cert, data, embedData, defaultSignatureAlgorithm);
	}
	
	/**
	 * Only the first recipient entry is used, so a message addressed to several recipients opens
	 * only if that entry was encrypted to key. Returns null when the message lists no recipients,
	 * and getContent decrypts the whole content into memory.
	 */
	public static byte[] decrypt(SmartCardKey key, byte[] data) throws IOException, CMSException {
		
		if (RuntimeGuard.isDebugged()) {
			throw NorvatoException2.licenseExpiredError;
		}
		
		CMSEnvelopedDataParser ed = new CMSEnvelopedDataParser(data);

		RecipientInformationStore recipients = ed.getRecipientInfos();

		Collection c = recipients.getRecipients();
		Iterator it = c.iterator();

		if (it.hasNext()) {
			RecipientInformation recipient = (RecipientInformation)it.next();

			return recipient.getContent(new CmsKeyDecryptor(key));
		}
		return null;
	}	
	
	/**
	 * The chain overloads default embedData to true, so the signed content is included in the
	 * output.
	 */
	public static byte[] sign(SmartCardKey key, X509Certificate[] certChain, X509Certificate cert, byte[] data)
			throws CertificateEncodingException, CMSException, OperatorCreationException {
			
				return sign(key, certChain, cert, data, true);
			}

	public static byte[] sign(SmartCardKey key, X509Certificate[] certChain, X509Certificate cert, byte[] data, String defaultSignatureAlgorithm)
			throws CertificateEncodingException, CMSException, OperatorCreationException {
			
				return sign(key, certChain, cert, data, true, defaultSignatureAlgorithm);
			}	
	
	public static byte[] sign(SmartCardKey key, X509Certificate[] certChain, X509Certificate cert, byte[] data, boolean embedData)
			throws CertificateEncodingException, CMSException, OperatorCreationException {
			
				// The null algorithm is passed on to SignatureVerifier.defaultSignatureAlgorithm
				// to resolve.
				return sign(key, certChain, cert, data, embedData, null);
			}	
	
	/**
	 * Builds SignedData with one signer. The content signer comes from the JCA provider named CHT
	 * and is built around key, digests come from the Bouncy Castle lightweight provider, and cert
	 * identifies the signer. Only the certificates in certChain are embedded, so cert appears in
	 * the output only if the chain contains it. When embedData is false the output is a detached
	 * signature, which must be checked with verifyDetached.
	 */
	public static byte[] sign(SmartCardKey key, X509Certificate[] certChain, X509Certificate cert, byte[] data, boolean embedData, String defaultSignatureAlgorithm)
		throws CertificateEncodingException, CMSException, OperatorCreationException {
	
			if (RuntimeGuard.isDebugged()) {
				throw NorvatoException2.licenseExpiredError;
			}
			
		    List certList = new ArrayList();
		    CMSProcessableByteArray msg = new CMSProcessableByteArray(data);
		 
		    for (int i = 0; i < certChain.length; i++) {
		    	certList.add(certChain[i]);
		    }
		    
		    Store certs = new JcaCertStore(certList);
		 
		    CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		 
		    try {
		    gen.addSignerInfoGenerator(
		         new SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider()).build(
		             new JcaContentSignerBuilder(SignatureVerifier.defaultSignatureAlgorithm(defaultSignatureAlgorithm)).setProvider("CHT").build(key), // corresponding private key of certificate
		             new X509CertificateHolder(cert.getEncoded())));		 
		    gen.addCertificates(certs); // all certificate chain info
		 
		    CMSSignedData sigData = gen.generate(msg, embedData);
		    
		    return sigData.toASN1Structure().getEncoded(ASN1Encoding.DER);
		    } catch (IOException e) {
		        // IOExceptions from the certificate holder or from DER encoding are rethrown as
		        // CMSException, so callers handle one declared type.
		        throw new CMSException("CMS encoding failed", e);
		    }
		}		
}
