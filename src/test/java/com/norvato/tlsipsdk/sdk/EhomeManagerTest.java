package com.norvato.tlsipsdk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.util.Size;
import android.view.SurfaceView;

import com.belnorix.R;
import com.norvato.tlsipsdk.callback.CallStateListener;
import com.norvato.tlsipsdk.callback.RegisterStateListener;
import com.norvato.tlsipsdk.SipSDKManager;
import com.norvato.tlsipsdk.a.codec.G711;
import com.norvato.tlsipsdk.job.NetworkCheckJobService;
import com.norvato.tlsipsdk.object.CallLogItem;
import com.norvato.tlsipsdk.object.SipParameter;
import com.norvato.tlsipsdk.session.SipController;
import com.norvato.tlsipsdk.session.SipController2;

import java.io.File;
import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The SIP SDK as MainActivity drives it (ehomeManager), against Debian's SIP tester (sipp) as the
 * PBX on 127.0.0.2:5060 (a loopback address of its own, so a SIP peer on 127.0.0.1 doesn't meet it)
 * running the scenarios in stubs/sipp.
 */
@RunWith(RobolectricTestRunner.class)
public class EhomeManagerTest {
    static final String PBX = "127.0.0.2";
    /** The media tests' peers, apart from 127.0.0.1 and .2 that other test runs on this machine use. */
    private static final String PEER = "127.0.0.5", PEER2 = "127.0.0.6";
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
        sdk.enableSrtp(false);
        sdk.removeRegistrationStatesListener(registerListener);
        sdk.removeCallStatesListener(callListener);
    }

    /** sipp with a scenario of stubs/sipp, one call; returns once it listens on 5060 (server mode). */
    static Process sipp(String scenario, String... args) throws Exception {
        return sippOn(PBX, scenario, args);
    }

    private static Process sippOn(String ip, String scenario, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("sipp", "-sf", "stubs/sipp/" + scenario,
                "-i", ip, "-m", "1", "-timeout", "30", "-timeout_error", "-nostdin"));
        command.addAll(Arrays.asList(args));
        new File("target/sipp").mkdirs();
        Process p = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/sipp/" + scenario + ".log")).start();
        int port = Integer.parseInt(command.get(command.indexOf("-p") + 1));
        for (int i = 0; i < 100 && !listening(ip, port, command.contains("t1")); i++) Thread.sleep(50);
        return p;
    }

    /** Whether something listens on the port (UDP: bound, seen in /proc so as not to take the port). */
    public static boolean listening(String ip, int port, boolean tcp) {
        try {
            if (tcp) {
                new Socket(ip, port).close();
                return true;
            }
            String bound = String.format("%08X:%04X ", Integer.reverseBytes(java.nio.ByteBuffer.wrap(InetAddress.getByName(ip).getAddress()).getInt()), port);
            return java.nio.file.Files.readAllLines(java.nio.file.Paths.get("/proc/net/udp")).stream().anyMatch(l -> l.contains(bound));
        } catch (Exception e) {
            return false;
        }
    }

    /** The subject of the client certificate the TLS end last accepted. */
    static volatile String tlsClient;

    /**
     * TLS on the PBX's port with the peer's certificate, relaying one connection to sipp's TCP port; with a
     * clientCa it asks for a client certificate and checks it against that CA.
     */
    static void tlsFront(File p12, int port, int tcpPort, File clientCa) throws Exception {
        java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = new java.io.FileInputStream(p12)) {
            keys.load(in, "peer".toCharArray());
        }
        javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, "peer".toCharArray());
        // asking for a client certificate, SpongyCastle's TLS 1.2 end: the SDK's SpongyCastle 1.58 fails on the
        // newer signature schemes (RSA-PSS, EdDSA) that the platform's end lists in its certificate request
        javax.net.ssl.SSLContext tls = clientCa == null ? javax.net.ssl.SSLContext.getInstance("TLS")
                : javax.net.ssl.SSLContext.getInstance("TLS", new org.spongycastle.jsse.provider.BouncyCastleJsseProvider());
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance("PKIX");
        if (clientCa != null) {
            java.security.KeyStore trust = java.security.KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("ca", certificate(clientCa));
            tmf.init(trust);
        }
        tls.init(kmf.getKeyManagers(), clientCa == null ? null : tmf.getTrustManagers(), null);
        javax.net.ssl.SSLServerSocket server = (javax.net.ssl.SSLServerSocket) tls.getServerSocketFactory().createServerSocket(port, 1, InetAddress.getByName(PBX));
        server.setNeedClientAuth(clientCa != null);
        new Thread(() -> {
            try (java.net.ServerSocket s = server; Socket client = s.accept(); Socket sipp = new Socket(PBX, tcpPort)) {
                if (clientCa != null) tlsClient = ((javax.net.ssl.SSLSocket) client).getSession().getPeerPrincipal().getName();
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

    static void finished(Process sipp) throws Exception {
        assertTrue("sipp still running", sipp.waitFor(40, TimeUnit.SECONDS));
        assertEquals("sipp's verdict (0: its scenario passed)", 0, sipp.exitValue());
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(what, condition.getAsBoolean());
    }

    private String callId(int state) throws InterruptedException {
        waitFor("call state " + state + " in " + callStates, () -> callStates.stream().anyMatch(s -> s.startsWith(state + " ")));
        String entry = callStates.stream().filter(s -> s.startsWith(state + " ")).reduce((a, b) -> b).get();
        return entry.substring(entry.indexOf(' ') + 1);
    }

    private void register(String password) throws Exception {
        register(PBX, password);
    }

    private void register(String pbx, String password) throws Exception {
        Process registrar = sippOn(pbx, "register.xml", "-p", "5060");
        assertEquals(0, sdk.setSipAccount(1, false, "1001", password, pbx, pbx, 5060));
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

    /** The tests' CA (ca.pem) and the PBX's certificate under it (peer.p12, password "peer"), in target/sipp. */
    static File pki() throws Exception {
        File dir = new File("target/sipp");
        dir.mkdirs();
        openssl(dir, "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem", "-days", "2", "-subj", "/CN=SDK test CA");
        openssl(dir, "req", "-newkey", "rsa:2048", "-nodes", "-keyout", "peer.key", "-out", "peer.csr", "-subj", "/CN=" + PBX);
        openssl(dir, "x509", "-req", "-in", "peer.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-CAcreateserial", "-out", "peer.pem", "-days", "2");
        openssl(dir, "pkcs12", "-export", "-in", "peer.pem", "-inkey", "peer.key", "-out", "peer.p12", "-passout", "pass:peer");
        return dir;
    }

    static X509Certificate certificate(File file) throws Exception {
        try (java.io.InputStream in = new FileInputStream(file)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** Over UDP, TCP and TLS (trusting the test's own CA): register, then unregister and stop end the session. */
    @Test
    public void registersAndUnregistersOverEachTransport() throws Exception {
        File dir = pki();
        for (int mode = 1; mode <= 3; mode++) {
            registerStates.clear();
            Process registrar;
            if (mode == 3) {
                // Debian's sipp has no TLS: it listens on TCP 5062 behind the test's TLS end on 5060
                registrar = sipp("session.xml", "-p", "5062", "-t", "t1");
                tlsFront(new File(dir, "peer.p12"), 5060, 5062, null);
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

    /**
     * The restart job that the SDK schedules when it starts its client (to run when a network is up): the
     * registrar stops (its connection closes), comes back, and the job's run registers again.
     */
    @Test
    public void restartJobRegistersAgainWhenTheRegistrarIsBack() throws Exception {
        File dir = pki();
        sdk.setCertificateID(0);
        sdk.setCertificatePath(new File(dir, "ca.pem").getAbsolutePath());
        Process registrar = sipp("session.xml", "-p", "5062", "-t", "t1");
        tlsFront(new File(dir, "peer.p12"), 5060, 5062, null);
        assertEquals(0, sdk.setSipAccount(3, false, "1001", "secret", PBX, PBX, 5060));
        assertEquals(0, sdk.doSipRegister());
        waitFor("registered", () -> registerStates.contains(2));
        registrar.destroy();
        waitFor("connection closed", () -> SipController.currentState == -1);
        JobInfo job = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(NetworkCheckJobService.class.getName(), job.getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());

        registerStates.clear();
        registrar = sipp("session.xml", "-p", "5062", "-t", "t1");
        tlsFront(new File(dir, "peer.p12"), 5060, 5062, null);
        Robolectric.setupService(NetworkCheckJobService.class).onStartJob(null);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("registered again", () -> registerStates.contains(2));
        assertEquals(0, sdk.doSipUnRegister());
        finished(registrar);
    }

    static void openssl(File dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("openssl"));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "openssl.log")).start();
        assertEquals(0, p.waitFor());
    }

    /** What the SDK's audio track plays. */
    @Implements(AudioTrack.class)
    public static class PlayedAudio extends ShadowAudioTrack {
        static final List<short[]> frames = new CopyOnWriteArrayList<>();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            frames.add(Arrays.copyOfRange(data, offset, offset + size));
            return size;
        }
    }

    private interface Hop {
        void take(DatagramPacket packet) throws Exception;
    }

    /** Hands each datagram the socket receives on to hop, until the socket closes. */
    private static void relay(DatagramSocket socket, Hop hop) {
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(new byte[65535], 65535);
                    socket.receive(p);
                    hop.take(p);
                }
            } catch (Exception e) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * SRTP between two SDK instances: the app's (A, through ehomeManager) calls a second SIP engine (B).
     * The engine sends everything to its server, so the test stands as the server of both (B's on PEER,
     * A's on PEER2) and passes each one's SIP on to the other; B's answer names a tap as its audio port,
     * which sees A's packets on the wire and passes them on to B.
     */
    @Test
    @Config(shadows = PlayedAudio.class)
    public void srtpCallBetweenTwoSdkInstances() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        List<byte[]> wire = new CopyOnWriteArrayList<>();
        int[] aPort = {0}, bAudio = {0};
        SipController2.audioPlayer = null; // the call's player gets a new track, under this test's shadow
        sdk.enableSrtp(true);
        register(PEER2, "secret");
        waitFor("registered", () -> registerStates.contains(2));
        try (DatagramSocket serverOfB = new DatagramSocket(5060, InetAddress.getByName(PEER));
             DatagramSocket serverOfA = new DatagramSocket(5060, InetAddress.getByName(PEER2));
             DatagramSocket tap = new DatagramSocket(19700, lo)) {
            SipController b = new SipController(RuntimeEnvironment.getApplication(), new SipParameter(1, false, false, "2001", "secret", PEER, PEER, 5060));
            b.start();
            java.lang.reflect.Field port = SipController.class.getDeclaredField("localPort");
            port.setAccessible(true);
            int bPort = (int) port.get(b);
            relay(serverOfA, p -> {
                aPort[0] = p.getPort();
                serverOfB.send(new DatagramPacket(p.getData(), p.getLength(), lo, bPort));
            });
            relay(serverOfB, p -> {
                String text = new String(p.getData(), 0, p.getLength(), "ISO-8859-1");
                Matcher m = Pattern.compile("m=audio (\\d{5}) ").matcher(text);
                if (m.find()) {
                    bAudio[0] = Integer.parseInt(m.group(1));
                    text = text.replace(m.group(), "m=audio " + tap.getLocalPort() + " ");
                }
                byte[] data = text.getBytes("ISO-8859-1");
                serverOfA.send(new DatagramPacket(data, data.length, lo, aPort[0]));
            });
            relay(tap, p -> {
                wire.add(Arrays.copyOf(p.getData(), p.getLength()));
                tap.send(new DatagramPacket(p.getData(), p.getLength(), lo, bAudio[0]));
            });

            assertTrue(sdk.doMakeACall("2001", false));
            String id = callId(3);
            b.send200AfterInvited(b.activeCalls.get(id));
            SipController a = SipController2.sipClient;
            waitFor("SRTP both ways", () -> a.audioRtp != null && a.audioRtp.receivedCount > 10 && b.audioRtp.receivedCount > 10);

            // the microphone's frame as sent: the tone times the SDK's gain, in G.711 u-law
            short[] tone = new short[160];
            for (int i = 0; i < 160; i++) tone[i] = (short) ((short) (8000 * Math.sin(i * 2 * Math.PI / 20)) * SipController2.volumeGain);
            byte[] plain = G711.ulawEncode(tone);
            byte[] packet = wire.get(wire.size() - 1);
            assertEquals("header, payload, 80-bit tag", 12 + 160 + 10, packet.length);
            assertEquals("plain header (v2, PCMU)", 0x80 | 0, (packet[0] & 0xFF) | (packet[1] & 0x7F));
            assertTrue("payload encrypted", !Arrays.equals(plain, Arrays.copyOfRange(packet, 12, 172)));
            short[] played = G711.ulawDecode(plain);
            assertTrue("the tone played", PlayedAudio.frames.stream().filter(f -> Arrays.equals(f, played)).count() > 10);

            assertTrue(sdk.hangUp(id));
            waitFor("B's call ended", () -> b.activeCalls.isEmpty());
            b.shutdown();
        }
    }

    /** RTCP on: the SDK sends SR and SDES to the peer's RTP port + 1 during the call, and BYE when it ends. */
    @Test
    public void sendsRtcpToThePeer() throws Exception {
        register(PEER, "secret");
        waitFor("registered", () -> registerStates.contains(2));
        SipSDKManager.getInstance().enableRtcp(true);
        // sipp takes the media port and that + 2; the test stands on + 1, its RTCP port
        try (DatagramSocket rtcp = new DatagramSocket(19611, InetAddress.getByName(PEER))) {
            rtcp.setSoTimeout(8000);
            Process callee = sippOn(PEER, "uas.xml", "-p", "5060", "-mp", "19610", "-rtp_echo");
            assertTrue(sdk.doMakeACall("2001", false));
            String id = callId(2);
            waitFor("RTP echoed back", () -> SipController2.sipClient.audioRtp != null && SipController2.sipClient.audioRtp.receivedCount > 10);
            // the report is due 5 s on (Robolectric's clock, which runs only when told)
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(5));
            DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
            rtcp.receive(p);
            byte[] sr = Arrays.copyOf(p.getData(), p.getLength());
            int srLength = ((sr[2] & 0xFF) << 8 | (sr[3] & 0xFF)) * 4 + 4;
            assertEquals("SR, one report block", 0x81c8, (sr[0] & 0xFF) << 8 | (sr[1] & 0xFF));
            assertEquals(28 + 24, srLength);
            assertTrue("packets sent", java.nio.ByteBuffer.wrap(sr, 20, 4).getInt() > 10);
            assertEquals("then SDES", 202, sr[srLength + 1] & 0xFF);
            assertTrue(sdk.doSendDTMF(11));
            assertTrue(sdk.hangUp(id));
            do rtcp.receive(p); while ((p.getData()[1] & 0xFF) != 203);
            assertEquals("BYE from the SR's source", java.nio.ByteBuffer.wrap(sr, 4, 4).getInt(), java.nio.ByteBuffer.wrap(p.getData(), 4, 4).getInt());
            finished(callee);
        }
    }

    /**
     * A video call and local video: the camera (Robolectric's, one front camera at 640x480) feeds
     * PreviewEncoder through the yuv stand-in and MediaCodec (Robolectric's, set to make each frame one
     * IDR NAL unit); H.264 RTP reaches the peer, which echoes it; switchLocalVideo closes and reopens the camera.
     */
    @Test
    public void localVideoReachesThePeer() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(0x21 /* BLOB: JPEG */, new Size(640, 480)).build());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", characteristics);
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(640 * 480 * 3 / 2, 1000, (in, out) -> {
            byte[] slice = new byte[200];
            in.get(slice);
            out.put(new byte[] {0, 0, 0, 1, 0x65}).put(slice);
        }));
        sdk.setLocalViewSurface(new SurfaceView(RuntimeEnvironment.getApplication()));
        register(PEER, "secret");
        waitFor("registered", () -> registerStates.contains(2));

        Process callee = sippOn(PEER, "uas_video.xml", "-p", "5060", "-mp", "19620", "-rtp_echo");
        assertTrue(sdk.doMakeACall("2001", true));
        String id = callId(2);
        SipController engine = SipController2.sipClient;
        waitFor("video stream", () -> engine.videoRtp != null);
        previewUntil(engine, 5);
        assertEquals(0, sdk.switchLocalVideo(false));
        assertNull(engine.videoRtp.getCameraController().getCamera());
        assertEquals(0, sdk.switchLocalVideo(true));
        previewUntil(engine, engine.videoRtp.receivedCount + 5);
        assertTrue(sdk.doSendDTMF(11));
        assertTrue(sdk.hangUp(id));
        finished(callee);
    }

    /** Camera frames (of the preview size the SDK chose) until that many video packets have come back. */
    private static void previewUntil(SipController engine, long echoed) throws Exception {
        for (int i = 0; i < 200 && engine.videoRtp.receivedCount < echoed; i++) {
            Camera camera = engine.videoRtp.getCameraController().getCamera();
            if (camera != null && shadowOf(camera).isPreviewing()) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            }
            Thread.sleep(50);
        }
        assertTrue("video echoed: " + engine.videoRtp.receivedCount, engine.videoRtp.receivedCount >= echoed);
    }
}
