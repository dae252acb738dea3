/*
 * Runs a TLS connection on its own thread and, like the TCP client, appends each chunk read to a
 * shared messages vector, while sendMessage2 queues writes on a single-thread executor. run()
 * builds the SSLContext in one of two ways: one-way trusts a single CA certificate loaded from a
 * raw resource or from SipController2.inputStream. Two-way first logs in to SipController2.simCard
 * with a PIN, presents the card's signing certificate plus a built-in CA certificate, routes
 * NONEwithRSA signing to the "CHT" provider through a SpongyCastle JSSE provider, and trusts the
 * anchors in SipController2.CACERTS. After the read loop the socket is closed, stopClient3 clears
 * state and sipClient.currentState becomes -1; a trust-anchor failure also reports register
 * failure 957.
 */
package com.norvato.tlsipsdk.transport;

import android.content.Context;

import com.api.hostapi;
import com.norvato.tlsipsdk.session.SipController2;
import com.norvato.tlsipsdk.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.spongycastle.jcajce.util.JcaJceHelper;
import org.spongycastle.jcajce.util.ProviderJcaJceHelper;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jsse.provider.BouncyCastleJsseProvider;
import org.spongycastle.tls.crypto.TlsCrypto;
import org.spongycastle.tls.crypto.impl.jcajce.JcaTlsCrypto;
import org.spongycastle.tls.crypto.impl.jcajce.JcaTlsCryptoProvider;

import tw.com.norvato.Base64Codec;
import tw.com.norvato.CertificateUtils;
import tw.com.norvato.TokenRsaKey;

public class TlsClient extends Thread {
	/**
	 * Reads the native library directory from the given context's ApplicationInfo.
	 */
	public String getNativeLibraryDir(Context context) {
		return context.getApplicationInfo().nativeLibraryDir;
	}
	// 日誌打印標識
	private String logTag = "SipSDK_TLSControl";
	/**
	 * Picks the path in run(): false builds the one-way context, true the card-backed
	 * mutual-authentication context.
	 */
	boolean twoWayTls = false;
	// 定義變量
	private static final int BUFFER_SIZE = 1024 * 40;
	/**
	 * Assigned by run() once the socket streams exist; sends that run before then find it null and
	 * only log.
	 */
	public PrintWriter writer;
	private String received;
	private BufferedReader reader; // 從Socket獲取buf
	private String host;
	private int port;
	private int localPort = 0;
	private Vector<String> messages; // 消息隊列
	boolean ready;
	/**
	 * run() sets this to true on entry; the read loop continues while it stays true, and
	 * stopClient3 clears it.
	 */
	private boolean running = true;
	public SSLSocket socket = null;
	/**
	 * One worker thread, so queued writes reach the socket in the order sendMessage2 was called.
	 */
	private final java.util.concurrent.ExecutorService sender = java.util.concurrent.Executors.newSingleThreadExecutor();

	public TlsClient(String host, int port, Vector<String> messages, boolean twoWayTls) {
		this.host = host;
		this.port = port;
		this.messages = messages;
		this.twoWayTls = twoWayTls;
	}

	// 斷開服務器連接
	public void stopClient3() {
		// Order matters: stop the loop flag, stop accepting sends, flush and close the writer,
		// then close the socket; each block swallows its own exception, so a failure in the first
		// still lets the socket close.
		try {
			Log.d(logTag, "stopClient()");
			running = false;
			sender.shutdown();
			if (writer != null) {
				writer.flush();
				writer.close();
			}
			reader = null;
			writer = null;
			received = null;
		} catch (Exception e) {
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Trust manager that passes every check to the first manager produced by the default
	 * TrustManagerFactory over the given KeyStore, and adds logging for server chains of one
	 * certificate.
	 */
	public class DelegatingTrustManager implements X509TrustManager {
		public static final String RSA_PUBLIC_KEY_HEX = "3082010a0282010100d52ff5dd432b3a05113ec1a7065fa5a80308810e4e181cf14f7598c8d553cccb7d5111fdcdb55f6ee84fc92cd594adc1245a9c4cd41cbe407a919c5b4d4a37a012f8834df8cfe947c490464602fc05c18960374198336ba1c2e56d2e984bdfb8683610520e417a1a9a5053a10457355cf45878612f04bb134e3d670cf96c6e598fd0c693308fe3d084a0a91692bbd9722f05852f507d910b782db4ab13a92a7df814ee4304dccdad1b766bb671b6f8de578b7f27e76a2000d8d9e6b429d4fef8ffaa4e8037e167a2ce48752f1435f08923ed7e2dafef52ff30fef9ab66fdb556a82b257443ba30a93fda7a0af20418aa0b45403a2f829ea6e4b8ddbb9987f1bf0203010001";

		private X509TrustManager delegate = null;

		/**
		 * Throws when the factory yields no managers; otherwise keeps only the first one, cast to
		 * X509TrustManager.
		 */
		public DelegatingTrustManager(final KeyStore ks) throws KeyStoreException, NoSuchAlgorithmException {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(ks);
			TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
			if (trustManagers.length == 0) {
				throw new NoSuchAlgorithmException("no trust manager found");
			}
			delegate = (X509TrustManager) trustManagers[0];
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			delegate.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			Log.d(logTag, "certificates.length=" + chain.length);
			// check the first certificate of chain
			if (chain != null && chain.length == 1) {
				// Throws CertificateExpiredException or CertificateNotYetValidException, which
				// ends the check before the delegate runs.
				chain[0].checkValidity();
				delegate.checkServerTrusted(chain, authType);
				Log.d(logTag, "certificates[0].getIssuerDN()=" + chain[0].getIssuerDN().toString());
				Log.d(logTag, "certificates[0].getSignature()=" + chain[0].getSignature());
				Log.d(logTag, "certificates[0].getSigAlgName()=" + chain[0].getSigAlgName());
				Log.d(logTag, "certificates[0].getType()=" + chain[0].getType());
				Log.d(logTag, "certificates[0].getSubjectDN()=" + chain[0].getSubjectDN().toString());
				Log.d(logTag, "certificates[0].getVersion()=" + chain[0].getVersion());
				
				// Logging errors are caught here, so a failure inside CertificateUtils cannot
				// reject a certificate the delegate has already accepted.
				try {
					Log.d(logTag, "********* Parse Certificate { *********");
					Log.d(logTag, "[憑證Set rtp_receiver_port剖析] 1.1 憑證效期開始時間:" + chain[0].getNotBefore());
					Log.d(logTag, "[憑證剖析] 1.2 憑證效期結束時間:" + chain[0].getNotAfter());
					Log.d(logTag, "[憑證剖析] 2. Subject Name:" + chain[0].getSubjectDN().toString());
					Log.d(logTag, "[憑證剖析] 3. KeyUsage:" + CertificateUtils.getKeyUsageString(chain[0]));
					Log.d(logTag, "[憑證剖析] 4. Issuer:" + chain[0].getIssuerDN().toString());
					Log.d(logTag, "[憑證剖析] 5. 憑證序號:" + chain[0].getSerialNumber().toString(16).toUpperCase());
					Log.d(logTag, "[憑證剖析] 6. 憑證拇指紋:" + CertificateUtils.getSha1Thumbprint(chain[0]));
					Log.d(logTag, "[憑證剖析] 7.身份證後四碼: " + CertificateUtils.getCertificateNumber(chain[0]));
					Log.d(logTag, "********* Parse Certificate } *********");
				} catch (Exception E) {
					Log.d(logTag, "parse certificates error: " + E.toString());
				}
					
				Log.d(logTag, "certificates check ok");
			
			} else {
				Log.d(logTag, "certificates == null");
				delegate.checkServerTrusted(chain, authType);
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return delegate.getAcceptedIssuers();
		}
	}

	/**
	 * Queues the write on the sender thread; once stopClient3 has shut the executor down, execute
	 * throws and the catch only logs it.
	 */
	public void sendMessage2(final String message) {
		try {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					if (writer != null) {
						Log.d(logTag, "Sending:\n " + message);
						writer.print(message);
						writer.flush();
					} else {
						Log.d(logTag, "mBufferOut = null");
					}
				}
			};
			sender.execute(runnable);
		} catch (Exception ex) {
			Log.d(logTag, "sendMessage() error:" + ex.toString());
		}
	}
	/**
	 * Logs the same fields as the single-certificate branch of checkServerTrusted, under a fixed
	 * tag; unlike there, exceptions are not caught but passed to the caller.
	 */
	public void logCertificate(X509Certificate server) throws NoSuchAlgorithmException, CertificateEncodingException {
		Log.d("Acme-TokenJava", "********* Parse Certificate { *********");
		Log.d("Acme-TokenJava", "[憑證剖析] 1.1 憑證效期開始時間:" + server.getNotBefore());
		Log.d("Acme-TokenJava", "[憑證剖析] 1.2 憑證效期結束時間:" + server.getNotAfter());
		Log.d("Acme-TokenJava", "[憑證剖析] 2. Subject Name:" + server.getSubjectDN().toString());
		Log.d("Acme-TokenJava", "[憑證剖析] 3. KeyUsage:" + CertificateUtils.getKeyUsageString(server));
		Log.d("Acme-TokenJava", "[憑證剖析] 4. Issuer:" + server.getIssuerDN().toString());
		Log.d("Acme-TokenJava", "[憑證剖析] 5. 憑證序號:" + server.getSerialNumber().toString(16).toUpperCase());
		Log.d("Acme-TokenJava", "[憑證剖析] 6. 憑證拇指紋:" + CertificateUtils.getSha1Thumbprint(server));
		Log.d("Acme-TokenJava", "[憑證剖析] 7.身份證後四碼: " + CertificateUtils.getCertificateNumber(server));
		Log.d("Acme-TokenJava", "********* Parse Certificate } *********");
	}
	/**
	 * 0 until run() has connected, then the TLS socket's local port.
	 */
	public int getLocalPort() {
		return localPort;
	}

	@Override
	public void run() {
		running = true;
		try {

			// Resolution happens before either branch, so a failure here lands in the outer catch
			// and no socket is created.
			InetAddress serverAddr = hostapi.getNameByIP(host);
			KeyManager[] km = null;
			SSLSocket tSocket;
			if (!twoWayTls) {
				Log.e(logTag, "isOneWayTLS");
				// 创建TrustManager
				X509TrustManager tm = new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] xcs, String string) {
						Log.e(logTag, "checkClientTrusted!!!");
					}

					public void checkServerTrusted(X509Certificate[] xcs, String string) {
						Log.e(logTag, "checkServerTrusted!!!");
					}

					public X509Certificate[] getAcceptedIssuers() {
						Log.e(logTag, "getAcceptedIssuers!!!");
						return null;
					}
				};				
				// 載入CA
				
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				InputStream is = null;
				// When SipController2.callStateCode is nonzero it is used as a raw resource id;
				// otherwise the stream held in SipController2.inputStream is used.
				if (SipController2.callStateCode != 0) {
					is = SipController2.getContext().getResources().openRawResource(SipController2.callStateCode);
				} else {
					is = SipController2.inputStream;
					is.reset(); // the certificate file's bytes, read again for each connection
				}
				// Only the first certificate in the stream is parsed; finally closes the stream
				// even when parsing throws.
				Certificate ca = null;
				try {
					ca = cf.generateCertificate(is);
					Log.e(logTag, "ca=" + ((X509Certificate) ca).getSubjectDN());
				} finally {
					is.close();
				}
				// 得到KeyStore
				String keyStoreType = KeyStore.getDefaultType();
				Log.e(logTag, "keyStoreType=" + keyStoreType);
				KeyStore keyStore = KeyStore.getInstance(keyStoreType);
				// An empty in-memory KeyStore holding only the CA, so the default trust manager
				// accepts just chains that lead to this one certificate.
				keyStore.load(null, null);
				keyStore.setCertificateEntry("ca", ca);
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(keyStore);
				SSLContext context = SSLContext.getInstance("TLS");
				// No key managers, so no client certificate is offered; the null SecureRandom
				// makes the context use its default source.
				context.init(null, tmf.getTrustManagers(), null);
				// createSocket connects to the resolved address; the TLS handshake itself starts
				// on the first I/O or getSession() call.
				tSocket = (SSLSocket) context.getSocketFactory().createSocket(serverAddr, port);
			} else {
                Log.e(logTag, "isTwoWayTLS");
				// 以pin碼登入卡片
				if (SipController2.simCard.login(SipController2.simPinCode)){} else {
					Log.e(logTag, "Pin碼錯誤,登入失敗");
					SipController2.simCard.logout();
					return;
				}
				
				// CA certificate appended to the client certificate chain
				X509Certificate serverCert = CertificateUtils.parseCertificate(Base64Codec.decode(
						"MIIFPDCCAySgAwIBAgIJAN7C8f7YwkGLMA0GCSqGSIb3DQEBCwUAMD8xCzAJBgNVBAYTAlRXMQwwCgYDVQQKDANDSFQxIjAgBgNVBAMMGShUZXN0KSBTZWN1cmUgU0lQIFJvb3QgQ0EwHhcNMTkwNDE1MDgwMTQ5WhcNNDkwNDA3MDgwMTQ5WjA6MQswCQYDVQQGEwJUVzEMMAoGA1UECgwDQ0hUMR0wGwYDVQQDDBQoVGVzdCkgU2VjdXJlIFNJUCBDQTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAOKz6SxsCFh6vdDU1hhkmAzRvdg7QB8UE/UtqXPDOVDoR+k/ZwyYIC5+hS7vPqhO+5K0cUl9RGkSIZUkO87tUsBLYMKKJxfZ+V0MefrMpD3uUxm76IJQdhMHDzlgqo7mLTtdcytw/GUYlHYLePQXGPxhawSOgOdyawSswi9kY3AdnkScw/QTDHpIWotIsL6SYnveBoLJ4kfP2KpgMJN04OhqTUT571IUM351QZpByI31ZGANcjo1UpAGk3Yu57llK5viM5YlznEi1ei8oMUHROfzo3TNkvyezSYii3VgDYFBB5nm22mjDAcdJG9S7fq2AmfTaQOoCKxEQHCa9JP5TQsCAwEAAaOCAT4wggE6MBIGA1UdEwEB/wQIMAYBAf8CAQAwHwYDVR0jBBgwFoAUy8Ps6WbZQiac8PYISjYSwQYy+rAwHQYDVR0OBBYEFFLk6bMsa/+Vv49BPEVZ5eopvNEyMA4GA1UdDwEB/wQEAwIBhjCBjQYIKwYBBQUHAQEEgYAwfjBLBggrBgEFBQcwAoY/aHR0cDovL3Rlc3RTZWNTSVAuaGluZXQubmV0L3JlcG9zaXRvcnkvQ2VydHMvSXNzdWVkVG9UaGlzQ0EucDdiMC8GCCsGAQUFBzABhiNodHRwOi8vdGVzdFNlY1NJUC5oaW5ldC5uZXQvUkNBT0NTUDBEBgNVHR8EPTA7MDmgN6A1hjNodHRwOi8vdGVzdFNlY1NJUC5oaW5ldC5uZXQvcmVwb3NpdG9yeS9DUkwvQ0FSTC5jcmwwDQYJKoZIhvcNAQELBQADggIBAKplD2SJnKPeCS6Gg4s0b+TniPM38ZRa5NT8itSQyVPvLwqwfGAPUVjleymMiGBG/BtFavPWFUDUrbN7BwtS3bJyih7v0A33nhMFoHEvL9s4U7CFoUlRSP+RViwsyiA1E8WQcrSQGbqdUykO+uqbxX96IHPQcZjkrLfqroLqlDBekCrXAIEapSak0Y6okyaBUKfSfRitNRnuZwa1sKTBKPVQq71L3jYxdfxXWQzs9bAU7qMgeHcw8v9sZ+hUlPfGr7rH0O6WyGN7n8K1W0wpEgrZM7DVGUA/JmhAsKIkt8VJ9u0JKGoKrt38Zbll6LgxI72Me/9G7Vl/twmg+GjyL7T4k0fZn1TiKEbRHqTDzDKIxBKkTWpEeNJZqw9kFtfOBapcEdc8VkIWdE/29l+l0fF1URN7gA+mrIeo9keFf8aGU0ILpanjWDej3yHluDxD01Peq3suJYkaE9ekniPxh2DHRqm+xynfVb5AxtDdJKh8gHyI4wq5wpiG8bhIbv8C+bnENYMMBXgqIZyAdOliurCO/9a084lxlBuZU/VEksx9uj5twduqLtjq014R2af3r5nAZVLdL+7TKxkbn5cyi8RrA2xTV/QZOEtooOlPG+ELDPOIqOHBpxqQamTmxKSBCkc0gLise9gL28WdRbBtpimdHX8q3a8cvdlR8cewMZTW"
						));
				
				// client key and certificate sent to server
				km = new KeyManager[]{new X509KeyManager() {
					// Always answers with the same fixed alias, so the methods below ignore their
					// alias argument.
					@Override
					// 终端证书配置
					public String chooseClientAlias(String[] arg0, Principal[] arg1, Socket arg2) {
						return "CHT-RSA";
					}
					@Override
					public String chooseServerAlias(String arg0, Principal[] arg1, Socket arg2) {
						return null;
					}
					// Chain sent during the handshake: the card's signing certificate first, then
					// the CA certificate parsed above.
					@Override
					public X509Certificate[] getCertificateChain(String arg0) {
						return new X509Certificate[]{
								((TokenRsaKey) SipController2.simCard).getSignCertificate(),
								serverCert
						};
					}
					@Override
					public String[] getClientAliases(String arg0, Principal[] arg1) {
						return null;
					}
					// The card object itself serves as the private key, so simCard must be a
					// TokenRsaKey on this path or the cast throws.
					@Override
					public PrivateKey getPrivateKey(String arg0) {
						return (TokenRsaKey) SipController2.simCard;
					}
					@Override
					public String[] getServerAliases(String arg0, Principal[] arg1) {
						return null;
					}}};
				// 創建TrustManager
				BouncyCastleJsseProvider provider = new BouncyCastleJsseProvider();
				// This first provider instance is used only for its name; it is replaced below.
				Log.d("Acme-TokenJava", provider.getName());
				
				// SpongyCastle's crypto, but the client signature (NONEwithRSA over the DigestInfo) through
				// "CHT", the provider that signs with the TokenRsaKey
				final JcaJceHelper helper = new ProviderJcaJceHelper(new BouncyCastleProvider()) {
					// Security.getProvider returns null when no provider named "CHT" is
					// registered, and Signature.getInstance then throws IllegalArgumentException,
					// so that provider must be present before the handshake signs.
					@Override
					public Signature createSignature(String algorithm) throws NoSuchAlgorithmException {
						if (algorithm.equalsIgnoreCase("NoneWithRSA"))
							return Signature.getInstance(algorithm, Security.getProvider("CHT"));
						return super.createSignature(algorithm);
					}
				};
				// The JSSE provider's TLS crypto is built from the helper above, so signatures it
				// creates during the handshake go through the override.
				provider = new BouncyCastleJsseProvider(false, new JcaTlsCryptoProvider() {
					@Override
					public TlsCrypto create(SecureRandom keyRandom, SecureRandom nonceRandom) {
						return new JcaTlsCrypto(helper, keyRandom, nonceRandom) {};
					}
				}.setProvider(new BouncyCastleProvider()));
				// Each run() builds a new provider instance; Security.addProvider leaves an
				// already registered provider of the same name in place and returns -1.
				Security.addProvider(provider);
				// PKIX factory from the same provider, initialised below with explicit trust
				// anchors rather than a KeyStore.
				TrustManagerFactory tmf  = TrustManagerFactory.getInstance("PKIX", provider);						

				Set<TrustAnchor> trustCaSet = new HashSet<>();
				// Each Base64 entry of SipController2.CACERTS becomes an anchor with no name
				// constraints; an empty set makes the PKIXBuilderParameters constructor throw,
				// which ends run() in the outer catch.
				for (int i = 0; i < SipController2.CACERTS.length; i++)
					trustCaSet.add(new TrustAnchor(CertificateUtils.parseCertificate(
							Base64Codec.decode(SipController2.CACERTS[i])), null));

				// Build parameters for the trust manager
				PKIXBuilderParameters params = new PKIXBuilderParameters(trustCaSet, new X509CertSelector());
				// Revocation checking is disabled
				params.setRevocationEnabled(false);
				// Hands these PKIX parameters to the provider's trust manager; the empty
				// X509CertSelector puts no constraint on the server's end certificate.
				tmf.init(new CertPathTrustManagerParameters(params));
				
				SSLContext sslctx = SSLContext.getInstance("TLS", provider);
				// Card-backed key managers plus the CACERTS trust managers, with a fresh
				// SecureRandom.
				sslctx.init(km, tmf.getTrustManagers(), new SecureRandom());

				tSocket = (SSLSocket) sslctx.getSocketFactory().createSocket(serverAddr, port);
			}
			// Both paths meet here; socket is public and stopClient3 reads it to close the
			// connection.
			socket = tSocket;
			
			// Keep-alive probes; the linger of zero set next makes close() drop unsent data and
			// reset the connection instead of waiting.
			socket.setKeepAlive(true);
			/* 開啟localport可以重複使用 */
			socket.setSoLinger(true, 0);
			socket.setReuseAddress(true);
			/* 不要聚在一塊 */
			socket.setTcpNoDelay(true);
						
			// Errors from the handshake or from reads surface inside this try, so they reach the
			// catch that checks for the trust-anchor message.
			try {
				// 判断客户端和服务器是否连接成功
				if (socket.isConnected()) {
					Log.d(logTag, "Socket Connected!!!");					
					localPort = socket.getLocalPort();
					Log.d(logTag, "localPort = " + localPort);
				}
				writer = new PrintWriter(socket.getOutputStream());
				Log.d(logTag, "set mBufferOut ok!");
				reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				Log.d(logTag, "set mBufferIn ok!");
				char[] buffer = new char[BUFFER_SIZE];
				int numberOfCharactersRead;

				// Waits 100 ms before the session state is queried and logged below.
				Thread.sleep(100);

				Log.d(logTag, "socket.getNeedClientAuth()=" + socket.getNeedClientAuth());
				// getSession() starts the handshake if it has not run yet; on failure it returns
				// an invalid session rather than throwing, so isValid() logs false.
				Log.d(logTag, "socket.getSession().isValid()=" + socket.getSession().isValid());

				if (socket.isConnected()) {
					Log.d(logTag, "TLS localport=" + socket.getLocalPort());
				}
				
				while (running) {

					// Blocks until data, end of stream or an error; e.g. a 1200-char response
					// returns 1200, and a 1200-char string is queued.
					numberOfCharactersRead = reader.read(buffer);
					if (numberOfCharactersRead == -1) break;
					if (numberOfCharactersRead != -1) {
						// Cut to the count just read, so stale chars in the rest of the 40960-char
						// buffer are not queued.
						received = new String(buffer);
						received = received.substring(0, numberOfCharactersRead);
					}
					if (received != null) {
						messages.add(received);
					}
					received = null;
				}

				Log.d(logTag, "Received Server Message: " + received);
			} catch (Exception e) {
				Log.d(logTag, "Received Server Error: ", e);
				// Only an exception whose text contains this phrase reports code 957 to sipClient;
				// every other error is just logged.
				if (e.toString().contains("Trust anchor for certification path not found")) {
					SipController2.sipClient.onRegisterFail("957");
				}
			} finally {
				// stopClient3 closes the socket again, which a closed socket ignores, then stops
				// the executor and clears the streams; currentState -1 is set last.
				socket.close();
				stopClient3();
				Log.e(logTag, "TLS Socket closed");
				SipController2.sipClient.currentState = -1;
			}
		} catch (Exception e) {
			// Failures before the socket exists, such as name resolution, CA loading or trust
			// setup, end here without changing currentState.
			Log.e(logTag, "Client: Error", e);
		}

	}
}
