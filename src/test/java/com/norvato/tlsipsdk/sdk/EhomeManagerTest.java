package com.norvato.tlsipsdk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belnorix.R;
import com.norvato.tlsipsdk.callback.CallStateListener;
import com.norvato.tlsipsdk.callback.RegisterStateListener;
import com.norvato.tlsipsdk.object.CallLogItem;
import com.norvato.tlsipsdk.session.SipController2;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The SIP SDK as MainActivity drives it (ehomeManager), against Debian's SIP tester (sipp) as the
 * PBX on 127.0.0.2:5060 (a loopback address of its own, so a SIP peer on 127.0.0.1 doesn't meet it)
 * running the scenarios in stubs/sipp.
 */
@RunWith(RobolectricTestRunner.class)
public class EhomeManagerTest {
    private static final String PBX = "127.0.0.2";
    private final ehomeManager sdk = ehomeManager.getInstance();
    private final List<Integer> registerStates = new CopyOnWriteArrayList<>();
    private final List<String> callStates = new CopyOnWriteArrayList<>();
    private final RegisterStateListener registerListener = s -> registerStates.add(s.getRegState());
    private final CallStateListener callListener = s -> callStates.add(s.getCallState() + " " + s.getCallID());

    @Before
    public void startLikeMainActivity() {
        // the microphone: 20 ms of a 400 Hz tone per read, at the pace of a real one
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++) data[offset + i] = (short) (8000 * Math.sin(i * 2 * Math.PI / 20));
                return size;
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.init(activity);
        sdk.setVideoResolution(2, 500);
        sdk.setCallHoldAudio(R.raw.toy_mono);
        sdk.setCallBackAudio(R.raw.ringback);
        sdk.setCalledAudio(R.raw.oldphone_mono);
        sdk.addRegistrationStatesListener(registerListener);
        sdk.addCallStatesListener(callListener);
        sdk.setCertificateID(R.raw.cs031104);
        sdk.setIsDebugLog(false);
    }

    @After
    public void stop() {
        sdk.stop();
        sdk.removeRegistrationStatesListener(registerListener);
        sdk.removeCallStatesListener(callListener);
    }

    /** sipp with a scenario of stubs/sipp, one call; returns once it listens on 5060 (server mode). */
    private static Process sipp(String scenario, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("sipp", "-sf", "stubs/sipp/" + scenario,
                "-i", PBX, "-m", "1", "-timeout", "30", "-timeout_error", "-nostdin"));
        command.addAll(Arrays.asList(args));
        new File("target/sipp").mkdirs();
        Process p = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/sipp/" + scenario + ".log")).start();
        int port = Integer.parseInt(command.get(command.indexOf("-p") + 1));
        for (int i = 0; i < 100 && !listening(port, command.contains("t1")); i++) Thread.sleep(50);
        return p;
    }

    /** Whether something listens on the port (UDP: bound, seen in /proc so as not to take the port). */
    private static boolean listening(int port, boolean tcp) {
        try {
            if (tcp) {
                new Socket(PBX, port).close();
                return true;
            }
            String bound = String.format("%08X:%04X ", Integer.reverseBytes(java.nio.ByteBuffer.wrap(InetAddress.getByName(PBX).getAddress()).getInt()), port);
            return java.nio.file.Files.readAllLines(java.nio.file.Paths.get("/proc/net/udp")).stream().anyMatch(l -> l.contains(bound));
        } catch (Exception e) {
            return false;
        }
    }

    /** TLS on the PBX's port 5060 with the peer's certificate, relaying one connection to sipp's TCP port. */
    private static void tlsFront(File p12, int tcpPort) throws Exception {
        java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = new java.io.FileInputStream(p12)) {
            keys.load(in, "peer".toCharArray());
        }
        javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, "peer".toCharArray());
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        java.net.ServerSocket server = tls.getServerSocketFactory().createServerSocket(5060, 1, InetAddress.getByName(PBX));
        new Thread(() -> {
            try (java.net.ServerSocket s = server; Socket client = s.accept(); Socket sipp = new Socket(PBX, tcpPort)) {
                Thread up = new Thread(() -> pump(client, sipp));
                up.start();
                pump(sipp, client);
                up.join();
            } catch (Exception e) {
                // the SDK or sipp closed the connection
            }
        }).start();
    }

    private static void pump(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (Exception e) {
            // closed
        }
    }

    private static void finished(Process sipp) throws Exception {
        assertTrue("sipp still running", sipp.waitFor(40, TimeUnit.SECONDS));
        assertEquals("sipp's verdict (0: its scenario passed)", 0, sipp.exitValue());
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(what, condition.getAsBoolean());
    }

    private String callId(int state) throws InterruptedException {
        waitFor("call state " + state + " in " + callStates, () -> callStates.stream().anyMatch(s -> s.startsWith(state + " ")));
        String entry = callStates.stream().filter(s -> s.startsWith(state + " ")).reduce((a, b) -> b).get();
        return entry.substring(entry.indexOf(' ') + 1);
    }

    private void register(String password) throws Exception {
        Process registrar = sipp("register.xml", "-p", "5060");
        assertEquals(0, sdk.setSipAccount(1, false, "1001", password, PBX, PBX, 5060));
        assertEquals(0, sdk.doSipRegister());
        finished(registrar);
    }

    /** A 401 is answered with the account's digest and registers; a wrong password ends in the failure state. */
    @Test
    public void registerAnswersDigestChallenge() throws Exception {
        register("secret");
        waitFor("registered", () -> registerStates.contains(2));
        sdk.stop();
        registerStates.clear();
        register("wrong");
        waitFor("failed", () -> registerStates.contains(0));
        assertTrue(!registerStates.contains(2));
    }

    /** A call out and a call in (accepted): G.711 both ways, DTMF #, hang up; both in the call log. */
    @Test
    public void callsOutAndIn() throws Exception {
        register("secret");
        waitFor("registered", () -> registerStates.contains(2));

        Process callee = sipp("uas.xml", "-p", "5060", "-rtp_echo");
        assertTrue(sdk.doMakeACall("2001", false));
        String out = callId(2);
        waitFor("RTP echoed back", () -> SipController2.sipClient.audioRtp != null && SipController2.sipClient.audioRtp.receivedCount > 10);
        assertTrue(sdk.doSendDTMF(11));
        assertTrue(sdk.hangUp(out));
        finished(callee);
        waitFor("call ended", () -> callStates.get(callStates.size() - 1).equals("0 " + out));

        java.lang.reflect.Field port = SipController2.sipClient.getClass().getDeclaredField("localPort");
        port.setAccessible(true);
        Process caller = sipp("uac.xml", "-p", "5060", "-rtp_echo", "127.0.0.1:" + port.get(SipController2.sipClient));
        String in = callId(3);
        assertTrue(sdk.doAcceptACall(in));
        waitFor("answered", () -> callStates.contains("2 " + in));
        waitFor("RTP echoed back", () -> SipController2.sipClient.audioRtp != null && SipController2.sipClient.audioRtp.receivedCount > 10);
        assertTrue(sdk.doSendDTMF(11));
        assertTrue(sdk.hangUp(in));
        finished(caller);

        List<CallLogItem> log = SipController2.getCallLogs();
        assertEquals(2, log.size());
        assertEquals(1, log.get(0).getCallType());
        assertEquals(0, log.get(1).getCallType());
        assertEquals("2001", log.get(1).getTel());
    }

    /** Over UDP, TCP and TLS (trusting the test's own CA): register, then unregister and stop end the session. */
    @Test
    public void registersAndUnregistersOverEachTransport() throws Exception {
        File dir = new File("target/sipp");
        dir.mkdirs();
        openssl(dir, "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem", "-days", "2", "-subj", "/CN=SDK test CA");
        openssl(dir, "req", "-newkey", "rsa:2048", "-nodes", "-keyout", "peer.key", "-out", "peer.csr", "-subj", "/CN=" + PBX);
        openssl(dir, "x509", "-req", "-in", "peer.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-CAcreateserial", "-out", "peer.pem", "-days", "2");
        openssl(dir, "pkcs12", "-export", "-in", "peer.pem", "-inkey", "peer.key", "-out", "peer.p12", "-passout", "pass:peer");
        for (int mode = 1; mode <= 3; mode++) {
            registerStates.clear();
            Process registrar;
            if (mode == 3) {
                // Debian's sipp has no TLS: it listens on TCP 5062 behind the test's TLS end on 5060
                registrar = sipp("session.xml", "-p", "5062", "-t", "t1");
                tlsFront(new File(dir, "peer.p12"), 5062);
                sdk.setCertificateID(0);
                sdk.setCertificatePath(new File(dir, "ca.pem").getAbsolutePath());
            } else {
                registrar = sipp("session.xml", "-p", "5060", "-t", mode == 1 ? "u1" : "t1");
            }
            assertEquals(0, sdk.setSipAccount(mode, false, "1001", "secret", PBX, PBX, 5060));
            assertEquals(0, sdk.doSipRegister());
            final int transport = mode;
            waitFor("registered over " + transport, () -> registerStates.contains(2));
            assertEquals(0, sdk.doSipUnRegister());
            finished(registrar);
            assertNull(SipController2.sipClient);
            sdk.stop();
        }
    }

    private static void openssl(File dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("openssl"));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "openssl.log")).start();
        assertEquals(0, p.waitFor());
    }
}
