package stub;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import org.spongycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.spongycastle.asn1.x509.CRLReason;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.Extensions;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.spongycastle.cert.ocsp.CertificateID;
import org.spongycastle.cert.ocsp.CertificateStatus;
import org.spongycastle.cert.ocsp.OCSPReq;
import org.spongycastle.cert.ocsp.OCSPRespBuilder;
import org.spongycastle.cert.ocsp.Req;
import org.spongycastle.cert.ocsp.RevokedStatus;
import org.spongycastle.cert.ocsp.UnknownStatus;
import org.spongycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.spongycastle.operator.DigestCalculatorProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in OCSP responder (the CA's real responder can't be had), for tw.com.norvato.OcspVerifier.
 * Listens on 127.0.0.1 for HTTP POSTs of application/ocsp-request and answers, for each CertID:
 * "revoked" (keyCompromise, at the listed date) for a serial in its list, "good" for any other
 * serial of its CA, "unknown" for another issuer. The response is signed with the responder key,
 * carries the responder certificate and echoes the request's nonce.
 */
public class OcspResponder
{
    private final HttpServer server;
    private final X509Certificate ca;
    private final X509Certificate responderCert;
    private final PrivateKey responderKey;
    private final Map<BigInteger, Date> revoked;

    public OcspResponder(int port, X509Certificate ca, X509Certificate responderCert, PrivateKey responderKey,
            Map<BigInteger, Date> revoked) throws IOException
    {
        this.ca = ca;
        this.responderCert = responderCert;
        this.responderKey = responderKey;
        this.revoked = revoked;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Every path and method reaches this handler and only the body is read, so an OCSP GET,
        // which carries its request in the URL, ends in the malformedRequest answer below instead
        // of being served as a responder serves it.
        server.createContext("/", exchange -> {
            byte[] body = respond(exchange.getRequestBody().readAllBytes());
            exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private byte[] respond(byte[] request) throws IOException
    {
        try {
            OCSPReq req = new OCSPReq(request);
            DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
            X509CertificateHolder caHolder = new JcaX509CertificateHolder(ca);
            BasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(responderCert.getPublicKey(),
                    digests.get(CertificateID.HASH_SHA1));
            for (Req r : req.getRequestList()) {
                CertificateID id = r.getCertID();
                Date revokedAt = revoked.get(id.getSerialNumber());
                CertificateStatus status = !id.matchesIssuer(caHolder, digests) ? new UnknownStatus()
                        : revokedAt != null ? new RevokedStatus(revokedAt, CRLReason.keyCompromise)
                        : CertificateStatus.GOOD;
                builder.addResponse(id, status);
            }
            Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            if (nonce != null)
                builder.setResponseExtensions(new Extensions(nonce));
            return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(
                    new JcaContentSignerBuilder("SHA256withRSA").build(responderKey),
                    new X509CertificateHolder[] {new JcaX509CertificateHolder(responderCert)}, new Date())).getEncoded();
        } catch (Exception e) {
            try {
                // Every failure, including one while building or signing the answer, is sent as
                // malformedRequest; OCSP also has internalError for faults on the responder's
                // side, which this stub never sends.
                return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
            } catch (Exception e2) {
                throw new IOException(e2);
            }
        }
    }

    public void stop()
    {
        server.stop(0);
    }
}
