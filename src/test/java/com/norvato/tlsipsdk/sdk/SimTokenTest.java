/*
 * Runs the SDK's SIM-token registration end to end. It makes a key and a certificate signed by the
 * shared test CA and loads both into a token. It links the token module into the app's native
 * library folder, then calls SipController2's PIN, signing, registration and PIN-change methods in
 * the order a caller uses them. Register states reach a thread-safe list through a static
 * listener, because the engine reports them from its own threads. The finally block undoes the
 * global state the test set up (registrar process, listener, token) so that later tests in the
 * same JVM start clean.
 */
package com.norvato.tlsipsdk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static com.norvato.tlsipsdk.sdk.EhomeManagerTest.PBX;
import static com.norvato.tlsipsdk.sdk.EhomeManagerTest.certificate;
import static com.norvato.tlsipsdk.sdk.EhomeManagerTest.openssl;

import android.content.Context;
import android.os.Looper;

import com.belnorix.R;
import com.norvato.tlsipsdk.callback.RegisterStateListener;
import com.norvato.tlsipsdk.session.SipController;
import com.norvato.tlsipsdk.session.SipController2;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Signature;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import tw.com.norvato.Base64Codec;
import tw.com.norvato.P11Manager;
import tw.com.norvato.TokenTest;

/**
 * The SIP SDK's SIM-token path through SipController2's public calls, over a softhsm2 token (the P11JNI
 * stand-in), against sipp behind a TLS end that asks for the client certificate (EhomeManagerTest's peers).
 */
@RunWith(SimTokenTest.Runner.class)
public class SimTokenTest {
    /**
     * Robolectric, with tw.com.norvato from the JVM's own class loader, as TokenTest and the other token
     * library tests have it: the JNI library P11JNI binds to one class loader, and the "CHT" provider that
     * the first of them registers takes that loader's keys only. A class is named too: Robolectric tells its
     * sandboxes apart by the classes left out, not by the packages.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // The parent's configuration is kept and only extended, so Robolectric's own
            // exclusions still hold alongside the package and class left to the JVM loader.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("tw.com.norvato.").doNotAcquireClass("tw.com.norvato.P11Manager").build();
        }
    }

    /**
     * As a caller runs it: the SIP account from the token's certificate (the module where the SDK looks: the
     * app's native library folder), the PIN packet and a signed nonce, REGISTER over TLS (transport 4) with
     * the token's key as client key, to a TLS end that asks for and checks it; the PIN change; unregister.
     */
    @Test
    public void registersOverTlsWithTheSimToken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A copy-on-write list lets the engine's threads append states while the test thread polls
        // it in waitFor without locking.
        List<Integer> registerStates = new CopyOnWriteArrayList<>();
        RegisterStateListener listener = s -> registerStates.add(s.getRegState());
        // The listener is attached before init and registration, so no early state change is
        // missed.
        SipController.addRegisterStateListener(listener);
        SipController2.init(context);
        File dir = EhomeManagerTest.pki();
        openssl(dir, "req", "-newkey", "rsa:2048", "-nodes", "-keyout", "sim.key", "-out", "sim.csr", "-subj", "/CN=1001@" + PBX);
        // Signing with the same ca.pem that the SDK is given as CACERTS and that the TLS end
        // checks clients against makes the token's certificate acceptable on both sides; DER is
        // the form newToken takes.
        openssl(dir, "x509", "-req", "-in", "sim.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-CAcreateserial", "-outform", "DER", "-out", "sim.der", "-days", "2");
        TokenTest.newToken(new File(dir, "sim.key"), new File(dir, "sim.der"));
        // The module's file name comes from the app's string resource, because the SDK builds its
        // module path from that name inside nativeLibraryDir.
        File lib = new File(dir, "lib"), module = new File(lib, context.getString(R.string.PKCS11_Library_BT));
        lib.mkdirs();
        // The pki folder can be reused between runs, and createSymbolicLink throws if the link
        // already exists, so any old one is removed first.
        Files.deleteIfExists(module.toPath());
        Files.createSymbolicLink(module.toPath(), Paths.get(TokenTest.MODULE));
        context.getApplicationInfo().nativeLibraryDir = lib.getAbsolutePath();
        // The CA is passed as Base64 of its DER encoding, as the single entry of the array.
        SipController2.CACERTS = new String[] {Base64Codec.encode(certificate(new File(dir, "ca.pem")).getEncoded())};
        Process registrar = EhomeManagerTest.sipp("session.xml", "-p", "5062", "-t", "t1");
        // The TLS end listens on 5068 and forwards to the registrar on 5062; it asks for a client
        // certificate and checks it against ca.pem.
        EhomeManagerTest.tlsFront(new File(dir, "peer.p12"), 5068, 5062, new File(dir, "ca.pem"));
        try {
            // The PIN is placed in the static field before initialSlimSim runs; a non-null
            // sessionKey afterwards shows the PIN packet was built.
            SipController2.simPinCode = TokenTest.PIN;
            SipController2.initialSlimSim();
            assertTrue(SipController2.verifySimPin(TokenTest.PIN));
            assertTrue("PIN packet", SipController2.sessionKey != null);
            // Verifying with the public key from sim.der proves that signNonce signed with the
            // token's own private key, using SHA256withRSA, and returned Base64.
            Signature nonce = Signature.getInstance("SHA256withRSA");
            nonce.initVerify(certificate(new File(dir, "sim.der")));
            nonce.update("nonce-4711".getBytes());
            assertTrue(nonce.verify(Base64Codec.decode(SipController2.signNonce("nonce-4711"))));
            SipController2.restartProgram(context);
            // Robolectric's main looper runs posted work only when idled, so this runs whatever
            // restartProgram queued there.
            shadowOf(Looper.getMainLooper()).idle();
            // State 2 is the registered state, the same value SipTest waits for after the 200 to
            // REGISTER.
            EhomeManagerTest.waitFor("registered over TLS with the token's key", () -> registerStates.contains(2));
            assertEquals("CN=1001@" + PBX, EhomeManagerTest.tlsClient);
            // The new PIN only counts once verifySimCode accepts it, which shows the change
            // reached the token.
            assertTrue(SipController2.changeSimPinCode(TokenTest.PIN, "135790"));
            assertTrue(SipController2.verifySimCode("135790"));
            SipController2.stopProgram(context);
            EhomeManagerTest.finished(registrar);
        } finally {
            registrar.destroy();
            SipController.removeRegisterStateListener(listener);
            // The token is released last, after the engine has stopped and the listener has been
            // removed.
            P11Manager.releaseToken();
        }
    }
}
