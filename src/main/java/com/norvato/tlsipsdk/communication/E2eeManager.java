/*
 * Runs an end-to-end encryption handshake carried in byte messages with a six-byte tag prefix, and
 * holds the AES cipher it produces. The constructor reads static state on SipController2: when
 * simVerified is set it splits the outgoing session key into the tagged part1Key and part2Key
 * messages, otherwise it marks the session ready with no encryption. handleHandshakeMsg sorts
 * incoming messages by prefix. A P1 payload is stored, and a following P2 verifies the joined
 * payloads and calls initSession to key the cipher. encrypt and decrypt then hand off to that
 * cipher.
 */
package com.norvato.tlsipsdk.communication;

import com.norvato.tlsipsdk.a.crypto.AesCipher;
import com.norvato.tlsipsdk.handshake.EcdhHandshake;
import com.norvato.tlsipsdk.session.SipController2;
import com.norvato.tlsipsdk.util.Log;
import tw.com.norvato.Base64Codec;
import tw.com.norvato.CertificateUtils;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Runs the E2EE handshake and holds its session state.
 * */
public class E2eeManager {
	private static String logTag = "SipSDK_E2EEManager";
	
	public byte[] basePrefix = "E2EEP".getBytes();

    /**
     * Each tag is six bytes, and handleHandshakeMsg compares exactly the first six bytes of
     * incoming data against these arrays.
     */
    public byte[] p0Tag = "E2EEP0".getBytes(); // 6
    public byte[] p1Tag = "E2EEP1".getBytes(); // 6
    /**
     * Payload of the latest P1 message with its tag removed; it is kept until a P2 arrives,
     * because P2 handling needs both halves.
     */
    public byte[] p1Data = null;
    public byte[] p2Tag = "E2EEP2".getBytes(); // 6
    public byte[] p2Data = null;
	/**
	 * The starting value 10 matches none of the named states; the constructor replaces it with
	 * stateHandshake straight away.
	 */
	public int state = 10;
	public int stateIdle = 11;
	public int stateHandshake = 12;
	public int stateP0Received = 13;
	/**
	 * Gates initSession and the verification step in P2 handling; once true, neither runs again,
	 * so the cipher is keyed at most once.
	 */
	public boolean sessionReady = false;
    public boolean authFailed = false;
    public boolean handshakeSeen = false;
	AesCipher agent = new AesCipher();
	boolean securityDialogShown = false;
    boolean unusedFlag = false;
	public byte[] part1Key = p1Tag; // p1Tag followed by the first part of the outgoing key data
    public byte[] part2Key = p2Tag; // p2Tag followed by the rest of the outgoing key data
	/**
	 * Millisecond time of the last accepted P0 message; 0 means none has been accepted yet.
	 */
	long lastP0Time = 0;
	boolean unusedFlag2 = false;

	
	/**
	 * Resets the shared registerWaitTimes counter and enters the handshake state before deciding
	 * whether encryption is needed.
	 */
	public E2eeManager(){
		SipController2.registerWaitTimes =0;
		state = stateHandshake;
		if (SipController2.simVerified) {
			SipController2.encrypted = true;
			sessionReady = false;
			// Any exception is printed and swallowed, so the key parts keep whatever values they
			// held by then, at worst the bare tags.
			try {
				Log.d(logTag,"dhe_out:"+EcdhHandshake.toHexString(SipController2.sessionKey)); 
				// Key data longer than 1000 bytes is split across two messages. For a 1500-byte
				// key, part1Key is 1006 bytes (tag plus bytes 0–999) and part2Key is 506 bytes
				// (tag plus bytes 1000–1499). A key of 1000 bytes or fewer goes entirely into
				// part1Key, and part2Key stays the six-byte p2Tag alone.
				if(SipController2.sessionKey.length>1000){
					part1Key = concatBytesRange(p1Tag,SipController2.sessionKey,0,1000);	
					part2Key = concatBytesRange(p2Tag,SipController2.sessionKey,1000,SipController2.sessionKey.length - 1000);		
				}else{
					part1Key = concatBytes(p1Tag,SipController2.sessionKey);
				}
				Log.d(logTag,"dhe_out_p1:"+EcdhHandshake.toHexString(part1Key));
				Log.d(logTag,"dhe_out_p2:"+EcdhHandshake.toHexString(part2Key));
			} catch (Exception e1) { 
				e1.printStackTrace();
			}			
		} else {
			// Without SIM verification the session counts as ready, so initSession and the P2
			// verification path both return without doing anything.
			sessionReady = true;
			SipController2.encrypted = false;
		}
	}
	
	/**
	 * Records the first call in securityDialogShown so later calls log nothing new, and raises
	 * authFailed from the shared wait counter.
	 */
	public void showSecurityDialog(){
		Log.d(logTag, "isSecurityDialogPop : "+securityDialogShown);
		if(!securityDialogShown){
			securityDialogShown = true;
			Log.d(logTag, "pop dialog!!!");
		}

		// Only a registerWaitTimes value of exactly 2 sets authFailed; the flag is never cleared
		// here.
		if (SipController2.registerWaitTimes != 1 && SipController2.registerWaitTimes == 2) {
            authFailed = true;
		}
	}

	/**
	 * Checks the signature on the given certificate against the public keys of three embedded CA
	 * certificates in turn. A SecurityException is thrown if none of them verifies it.
	 */
	public void verifyCertificateChain(X509Certificate certChain) {

		int flag1=0;
		int flag2=0;

		// Base64-encoded DER certificates, decoded and parsed one per loop pass in the order
		// parent CA, root CA, root CI.
		String parentCACert="MIIFQDCCAyigAwIBAgIQG8k8Hlrr21h/O0yDJmBmazANBgkqhkiG9w0BAQUFADBLMQswCQYDVQQGEwJUVzE8MDoGA1UECgwzKOa4rOippueUqCkgR292ZXJubWVudCBSb290IENlcnRpZmljYXRpb24gQXV0aG9yaXR5MB4XDTEyMDEwMTE2MDAwMFoXDTI3MDEwMTE2MDAwMFowVjELMAkGA1UEBhMCVFcxEjAQBgNVBAoMCeihjOaUv+mZojEzMDEGA1UECwwqKOa4rOippueUqCkg5pS/5bqc5ris6Kmm5oaR6K2J566h55CG5Lit5b+DMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvdcd3HARjQUCvigrfY6fWlevYuOiJTqju2hL3ElVgswj5lGCAK5YxbUF8GsA/Rfy6cpjle1mwoLpMvsgCQZJ0zOrVNMu4XB1aId1luweIXTGWfBmj6a8k19C5sJHuWVXjx+If87DXP19htnUAK5LGGE/S1HKmtmwdd0l9uNXEQmIUTJ4Ej0cWfTS1AT3FveMAk/Ux9D6nbtRPqM6lMLPtsrVz4hFpkQ6PGtOrr+HAFHt3iAJaNxq3ytEUGtV7KLTiQ9rFU/qK5aS0b16zrU+Ndro4L6VpLG+gtxrDSvtPSFkbO/1x0iuT0CegniqhdI5HxsnU24lLzOI4ZYMha5ckQIDAQABo4IBEzCCAQ8wHwYDVR0jBBgwFoAUghzFjM4F7inE8mGU9+QYdLBzLdgwHQYDVR0OBBYEFI5babTaHFBcY8gEE2hBBssR41daMA4GA1UdDwEB/wQEAwIBBjAUBgNVHSAEDTALMAkGB2CGdmUAAwAwEgYDVR0TAQH/BAgwBgEB/wIBADA8BgNVHR8ENTAzMDGgL6AthitodHRwOi8vMjEwLjI0MS42OS4xODEvcmVwb3NpdG9yeS9DUkwvQ0EuY3JsMFUGCCsGAQUFBwEBBEkwRzBFBggrBgEFBQcwAoY5aHR0cDovLzIxMC4yNDEuNjkuMTgxL3JlcG9zaXRvcnkvQ2VydHMvSXNzdWVkVG9UaGlzQ0EucDdiMA0GCSqGSIb3DQEBBQUAA4ICAQBRTwbiryl7uBIW5JUQ0pF35ZMooBPt6BL3C6Wcb5stqxhO/j2yzf7Mj5YZAcBYsOIUKiTu63LsZw07JLiVS4i8xyX9sIxw3/pPa3JJG5VtUal9ZJiY/vpXhRLJQub/2+rQdQC4O9Xfv5TPcVCSAm/bA7ye8wORrR4CuCR6xd7rkqyNHyNk1ppy8D4Y31ArX1PyVlcTkHjUshnk9wy6AX98DhGABvP0OHwGAUBopHUYMNU/ImN5z+aN7xmM9QsDdiMqobvrPODpW4e+4zhz1JmxK14xPhJQlDij5+Uek2qaQpXuakJo2+0X9Z5ldo0lpzvyXJbH/ZJIyNutnWvWJEDS/atboKLOjfwPxzFI8lFHDV5FN9CpbvbI4gaQ+VkBYGW+qTJsNM4s8bUr0VEdPyML28/ta0vDEC7kyh+OI3+BsOncTXplYOB3NMXrcKkLfmqkvjwGlJj5EXXoE3XICGXlcE7CsUxNwNqNzoiNuA8nVPUYd2PzEB8s0w86lge3aI96XNk92lnfYUlLgNcgJ8Av5saaL4+XMxBK9BPnpEhS6b/m6GHzeZ9Rjm/N0VSqYuwzrLWh2Gzt/w7y4sL1i1m8h8h0Cr2q4yE5mKLzUuJggxQ4+89/wpPzYDFIhJj/66R8e0UMPcYQE8RdwA/sC7XWEX8n/mjRPvxl2EfYDAzHxw==";

		String rootCACert="MIIFQjCCAyqgAwIBAgIRANY0gtb1e/6Qvq6pwxLh38UwDQYJKoZIhvcNAQELBQAwSzELMAkGA1UEBhMCVFcxPDA6BgNVBAoMMyjmuKzoqabnlKgpIEdvdmVybm1lbnQgUm9vdCBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTAeFw0xMjAzMDExNjAwMDBaFw0yNzAzMDExNjAwMDBaMFYxCzAJBgNVBAYTAlRXMRIwEAYDVQQKDAnooYzmlL/pmaIxMzAxBgNVBAsMKijmuKzoqabnlKgpIOaUv+W6nOa4rOippuaGkeitieeuoeeQhuS4reW/gzCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBALUWHsbDBvEpoqDnYvORNH8p6UsFhBmrTs5x0enO1HF8I/g+Ah7WE+19/3tgWLZ4Zf4GDKDRTthohckcAUq2yU7839WIGEgfHijPEnahAjDuOUx3uDgquu12+OuSCZwl0qUTyyl/wCe76XR7eWYW9rtCT+Ef1tEicMzMovk9NR92t3W/Um90AEqlCrxCtcfaHXEKvK4hWBI6F4AgRLqsInu4rJT41cYoao7FdddCc2PVvCchALvsj4/p5k8lY15uvCFBkvZgEyy6IKzpOlHdxkcAJx4rh5uGXWdTCLs5f6T9vgNzXIm2pcYyqGq19buwRPaU2U7mE6d6QLUfH5AS3GMCAwEAAaOCARQwggEQMB8GA1UdIwQYMBaAFFR6LyftUGZguPPZnW8stSqt3Qp3MB0GA1UdDgQWBBR3r9Blh+4dyKn2l6AlRw7JldpxqzAOBgNVHQ8BAf8EBAMCAQYwFAYDVR0gBA0wCzAJBgdghnZlAAMAMBIGA1UdEwEB/wQIMAYBAf8CAQAwPQYDVR0fBDYwNDAyoDCgLoYsaHR0cDovLzIxMC4yNDEuNjkuMTgxL3JlcG9zaXRvcnkvQ1JMMi9DQS5jcmwwVQYIKwYBBQUHAQEESTBHMEUGCCsGAQUFBzAChjlodHRwOi8vMjEwLjI0MS42OS4xODEvcmVwb3NpdG9yeS9DZXJ0cy9Jc3N1ZWRUb1RoaXNDQS5wN2IwDQYJKoZIhvcNAQELBQADggIBAF7s9rPtU3/ZlSo+Zl2mxCc1fFk66qidURaaH2NbYeuQMUyR05fcWSGbJrhBDII6w8b5KCGumIyg5ByEt1SL0bEjzMOcqkBWbFJpmDDmEJhHvKwyHaUoufKkOmaANfQ9KClCJQWl099rHqT0UxhXEEM1BVzoeKrMDUIraG+c77zkSBSUS7m7YPfz/92r+iHqQUMxhcUeGtCKLviBht5VB9nQBoV277Yflipn0RPmnyuCBB+2XmEBNKdVZzNaAAYbJ4oielujMXk0MwUal9ZzGOdUKVHTa7k8Mh6wxEYvYlKOmpQYtlf8s2wkrp8KVEKO3ot7vZE0N2Nw4yRaOCBFCvF6CzQ3kms86NKVxvNXarJBI+PPB7bAunIDaXXcLuEy+xGattInEcFRs6cr1lfyrJ+UBDfJBdf50IAdmibMZhyTkK2iWntbwkYYpT5HpTvbjKJh+FFc/PqDHqdfQZuPwSqBdRZUCch1lXru5jxo/JSDHYxkbkTO8jHXXRCq/CJS+Ir0LCW/ksBj8BbDB9G6K/YrkIRgVCW+FzLzIOei2Mzdws1W/yF/IHD/KJFm+dePyTuXVFL7Q91I227xZcSbNMuoH6Hiot5fh50I3TUWZFdvAkEzZoj0PwcTFex8P4QcERAbRd0e4m8RLSyUOsjX65AoyAAQb4mVVOxlcM9X2BQK";

		String rootCICert="MIIDDzCCApagAwIBAgIQE1TAv1EPblP/6X/Pe947bTAKBggqhkjOPQQDAzBkMQswCQYDVQQGEwJUVzESMBAGA1UECgwJ6KGM5pS/6ZmiMUEwPwYDVQQDDDgo5ris6Kmm55SoKSBHb3Zlcm5tZW50IFJvb3QgQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkgLSBHNDAeFw0xNjA0MzAxNjAwMDBaFw0zMTA0MzAxNjAwMDBaMFsxCzAJBgNVBAYTAlRXMRIwEAYDVQQKDAnooYzmlL/pmaIxODA2BgNVBAMMLyjmuKzoqabnlKgpIOaUv+W6nOa4rOippuaGkeitieeuoeeQhuS4reW/gyAtIEc0MHYwEAYHKoZIzj0CAQYFK4EEACIDYgAEkODI+CRe2w+IzTe0UX6l+rz1yLifLdIJaknoskvHBMh1pmvEJ0GWRQSyPdsWypE5jM/n+8QBI1xXTaZ+Ql37VE8RlZCQxUbZ04cG051AHzoJQC1kgmc9fR6Koq5QcF1zo4IBFDCCARAwHwYDVR0jBBgwFoAUn86XTgj3GMOMklsIFiO11EjSF0kwHQYDVR0OBBYEFIZ1IBu3sHjYa5r6SvsYBeLdcf4kMBQGA1UdIAQNMAswCQYHYIZ2ZQADADA9BgNVHR8ENjA0MDKgMKAuhixodHRwOi8vMjEwLjI0MS42OS4xODEvcmVwb3NpdG9yeS9DUkw0L0NBLmNybDBVBggrBgEFBQcBAQRJMEcwRQYIKwYBBQUHMAKGOWh0dHA6Ly8yMTAuMjQxLjY5LjE4MS9yZXBvc2l0b3J5L0NlcnRzL0lzc3VlZFRvVGhpc0NBLnA3YjAOBgNVHQ8BAf8EBAMCAQYwEgYDVR0TAQH/BAgwBgEB/wIBADAKBggqhkjOPQQDAwNnADBkAjB6S8xmw/sctYe4G0Q32yiqad2dZyGcMGFDTibgnbUeCMLiDDmCi4aQXEkf6bLEeAgCMEHYMEfXBVn90lvt0AS1Y+mSihsX6aSMfM3I2NtLS9/Rl7aTSsWP271/gPsedNExYQ==";

		X509Certificate[] caCertificates=new X509Certificate[3];
		// Both flags are set by a successful verify, so the loop stops at the first CA that
		// verifies and parses no further certificates.
		for(int i=0;i<3&&(flag1==0||flag2==0);i++){
			String caCert="";
			switch(i){
				case 0:
					caCert=parentCACert;
					break;
				case 1:
					caCert=rootCACert;
					break;
				case 2:
					caCert=rootCICert;
					break;
			}
			caCertificates[i] = CertificateUtils.parseCertificate(Base64Codec.decode(caCert));
			if(flag1==0) {
				try {
					// verify throws when the signature doesn't match this CA's key; the exception
					// is printed and the next CA is tried.
					certChain.verify(caCertificates[i].getPublicKey());
					flag1=1;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(flag2==0){
				try {
					certChain.verify(caCertificates[i].getPublicKey());
					flag2=1;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if(flag1==0||flag2==0){
			throw new SecurityException("certificate chain verification failed");
		}
	}	
	
	/**
	 * Both directions use agent, which holds a session key only after initSession has run.
	 */
	public byte[] decrypt(byte[] msg){
		return agent.decrypt(msg);
	}
	
	public byte[] encrypt(byte[] msg){
		return agent.encrypt(msg);
	}
	
	/**
	 * Returns null if either input is null. For example, a 6-byte tag and a 4-byte payload give a
	 * 10-byte array with the tag first.
	 */
	public byte[] concatBytes(byte[] p1, byte[] p2){
		if(p1==null||p2==null)
			return null;	        
        byte[] msg = new byte[p1.length + p2.length];
        System.arraycopy(p1, 0, msg, 0, p1.length);
        System.arraycopy(p2, 0, msg, p1.length, p2.length);                    
        return msg;
	}
	
	/**
	 * Copies all of p1, then total bytes of p2 starting at begin; begin plus total must not exceed
	 * p2.length, or arraycopy throws IndexOutOfBoundsException.
	 */
	public byte[] concatBytesRange(byte[] p1, byte[] p2,int begin,int total){
		if(p1==null||p2==null)
			return null;	        
        byte[] msg = new byte[p1.length + total];
        System.arraycopy(p1, 0, msg, 0, p1.length);
        System.arraycopy(p2, begin, msg, p1.length, total);                    
        return msg;
	}
	
	public void initSession() { 		
		if(sessionReady)
			return;
		try {			
			// The shared secret comes from the helper that verified the peer's packet, so this
			// only makes sense after a successful P2 verification.
			byte[] rawSecret = SipController2.cryptoHelper.computeSharedSecret();
			agent.resetKey(rawSecret);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Set even when computing or installing the secret threw, so a failed keying is not
		// retried by later P2 messages.
		sessionReady = true;
	}
	
	/**
	 * Writes the certificate's validity period, subject, key usage, issuer, serial number, SHA-1
	 * thumbprint and certificate number to the debug log.
	 */
	public void logCertificate(X509Certificate cert) throws NoSuchAlgorithmException,CertificateEncodingException {
		android.util.Log.d(logTag, "********* Parse Certificate { *********");
		android.util.Log.d(logTag, "[憑證剖析] 1.1 憑證效期開始時間:" + cert.getNotBefore());
		android.util.Log.d(logTag, "[憑證剖析] 1.2 憑證效期結束時間:" + cert.getNotAfter());

		// SubjectDN是x.500 name
		android.util.Log.d(logTag, "[憑證剖析] 2. Subject Name:" + cert.getSubjectDN().toString());

		// KeyUsage
		android.util.Log.d(logTag, "[憑證剖析] 3. KeyUsage:" + CertificateUtils.getKeyUsageString(cert));

		// IssuerDN是x.500 name
		android.util.Log.d(logTag, "[憑證剖析] 4. Issuer:" + cert.getIssuerDN().toString());

		// Serial Number (BigInteger)
		android.util.Log.d(logTag, "[憑證剖析] 5. 憑證序號:" + cert.getSerialNumber().toString());

		android.util.Log.d(logTag, "[憑證剖析] 6. 憑證拇指紋:" + CertificateUtils.getSha1Thumbprint(cert));

		android.util.Log.d(logTag, "[憑證剖析] 7.身份證後四碼: " + CertificateUtils.getCertificateNumber(cert));
		android.util.Log.d(logTag, "********* Parse Certificate } *********");
	}
	
	/**
	 * Reading data.length throws NullPointerException on null input; arrays shorter than the
	 * six-byte tag are logged and ignored.
	 */
	public void handleHandshakeMsg(byte[] data) {
		if (data.length < 6) {
			Log.i(logTag, "E2EE putHandMsg length error");
			return;
		}
		
		if (Arrays.equals(p0Tag, Arrays.copyOf(data, 6))) {
			handshakeSeen = true;
			Log.i(logTag, "putHandMsg E2EEP0");
			long t_now = System.currentTimeMillis();
			// P0 messages within 500 ms of the last accepted one are dropped. For example, with
			// P0s at 1000, 1300 and 1600 ms, the one at 1300 is dropped (300 < 500). The one at
			// 1600 is accepted, being 600 ms after the last accepted message.
			if (lastP0Time == 0 || t_now - lastP0Time >= 500) {
				lastP0Time = t_now;
				state = stateP0Received;
			} else {
				Log.i(logTag, "duplicated handshakeP0");
			}
			
		} else if (Arrays.equals(p1Tag, Arrays.copyOf(data, 6))) {
			handshakeSeen = true;
			Log.i(logTag, "E2EE putHandMsg handshakeP1");
			// A later P1 replaces the stored payload; nothing is checked until a P2 arrives.
			p1Data = Arrays.copyOfRange(data, 6, data.length);
			
		} else if (Arrays.equals(p2Tag, Arrays.copyOf(data, 6))) {
			handshakeSeen = true;
			Log.i(logTag, "E2EE putHandMsg handshakeP2");
			p2Data = Arrays.copyOfRange(data, 6, data.length);
			// p2Data was just assigned, so only a missing P1 ends here. A P1 that arrives after
			// its P2 does not start verification, so P1 must come first.
			if (p1Data == null || p2Data == null)
				return;
			
			Log.d("e2ee0213", "p2_ECDHEIn:" + EcdhHandshake.toHexString(concatBytes(p1Data, p2Data)));
			if(!sessionReady) {
                // The joined P1+P2 payload is checked against SipController2.CACERTS, and only on
                // success is the cipher keyed. A failure is logged, and a later P2 can try again.
                if (SipController2.cryptoHelper.verifyServerPacket(concatBytes(p1Data, p2Data), SipController2.CACERTS)) {
                    Log.d("CHT-HiSecureJava", "[憑證剖析] 2. Subject Name:" + extractAccount(SipController2.cryptoHelper.peerCertificate));
                    Log.d("CHT-HiSecureJava", "[憑證剖析] 2. Subject Name:" + SipController2.cryptoHelper.peerCertificate.getSubjectDN().toString());
                    Log.i(logTag, "getSessionKey: done");
                    System.out.println("ske1 session key ---->");
                    Log.d("e2ee0213", "getSessionKey: done");
                    
                    initSession();
                } else {
                    Log.e(logTag, "E2EE p2_ECDHEIn error!!");
                }
            }			
			
		} else {
			// Unknown prefixes are logged as text and otherwise ignored.
			Log.i(logTag, "putHandMsg other : " + new String(Arrays.copyOf(data, 6)));
		}
	}
	
	/**
	 * Takes the text between "CN=" and the first "@" of the subject DN; for example
	 * "CN=user@host,O=x" yields account "user" and host "host". With no "@", indexOf returns -1
	 * and substring throws StringIndexOutOfBoundsException. The host is only logged.
	 */
	public String extractAccount(X509Certificate cert){
		String subjectDN = cert.getSubjectDN().toString();
		String account = subjectDN.substring(subjectDN.indexOf("CN=") + 3, subjectDN.indexOf("@"));
		String serverhost = subjectDN.substring(subjectDN.indexOf("@") + 1).split(",")[0];
		Log.d(logTag, "read simcard set account ="  + account);
		Log.d(logTag, "read simcard set serverhost ="  + serverhost);
		
		// the 10.244.26.212 host is replaced by 10.144.26.212
		if("10.244.26.212".equals(serverhost)){
			serverhost = "10.144.26.212";
		}

        Log.d(logTag, "read simcard set account ="  + account);
        Log.d(logTag, "read simcard set serverhost ="  + serverhost);
		
		return account;
	}

	public byte[] getP0Tag() {
		return p0Tag;
	}

	/**
	 * Holds the tagged first part of the outgoing key built by the constructor, or the bare p1Tag
	 * if no key was split.
	 */
	public byte[] getPart1Key() {
		return part1Key;
	}

	public byte[] getPart2Key() {
		return part2Key;
	}

	
}
