package com.norvato.tlsipsdk.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.norvato.tlsipsdk.callback.CallStateListener;
import com.norvato.tlsipsdk.callback.RegisterStateListener;
import com.norvato.tlsipsdk.communication.srtp2.SrtpManager;
import com.norvato.tlsipsdk.object.SipParameter;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SipTest {
    private static final String SDP = "v=0\r\no=2001 1 1 IN IP4 127.0.0.2\r\ns=-\r\nc=IN IP4 127.0.0.2\r\nt=0 0\r\n"
            + "m=audio 4000 RTP/AVP 8 0 101\r\na=rtpmap:101 telephone-event/8000\r\n"
            + "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:AUDIOKEY\r\na=sendonly\r\n"
            + "m=video 4002 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
            + "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:VIDEOKEY\r\n";

    private static String invite(String callId, String sdp) {
        return "INVITE sip:1001@127.0.0.1 SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP 127.0.0.1:5099;branch=z9hG4bK776;rport\r\n"
                + "From: \"Door\" <sip:2001@127.0.0.1>;tag=abc\r\n"
                + "To: <sip:1001@127.0.0.1>\r\n"
                + "Call-ID: " + callId + "\r\nCSeq: 102 INVITE\r\n"
                + "Contact: <sip:2001@127.0.0.1:5099>\r\n"
                + "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp;
    }

    private static void localCodecs() {
        // what SipSDKManager.setCodecs({0, 8}) writes, as ehomeManager.init asks
        SipController2.setCall(0, "PCMU");
        SipController2.addCall(8, "PCMA");
        SipController2.addCall(101, "telephone-event");
        SipController2.setRingingCall(96, "H264");
    }

    /** An INVITE's headers and SDP: ports, keys, the inverted direction and the codecs both sides have, in our order. */
    @Test
    public void parsesInviteAndMatchesCodecs() {
        localCodecs();
        SipMessage msg = new SipMessage();
        assertTrue(msg.parseMessage(invite("c1@127.0.0.1", SDP)));
        assertEquals("INVITE", msg.getMsgType());
        assertEquals("z9hG4bK776", msg.branch);
        assertEquals("abc", msg.fromTag);
        assertNull(msg.toTag);
        assertEquals("sip:2001@127.0.0.1", msg.fromUri);
        assertEquals("sip:2001@127.0.0.1:5099", msg.contact);
        assertEquals("c1@127.0.0.1", msg.getCallId());
        assertEquals("102", msg.getCseq());
        assertEquals("INVITE", msg.getCseqMethod());
        assertEquals("127.0.0.2", msg.getMediaIp());
        assertEquals("4000", msg.getAudioPort());
        assertEquals("4002", msg.getVideoPort());
        assertEquals("AUDIOKEY", msg.getAudioCryptoKey());
        assertEquals("VIDEOKEY", msg.getVideoCryptoKey());
        assertEquals("recvonly", msg.getAudioDirection());
        assertEquals("[PCMU, PCMA, telephone-event]", SipController2.missedNumbers.toString());
        assertEquals("[0, 8, 101]", SipController2.answeredIds.toString());
        assertEquals("[96]", SipController2.answeredNumbers.toString());

        // PCMA under a dynamic payload type is not taken for G.711 A-law
        String dynamic = SDP.replace("RTP/AVP 8 0 101", "RTP/AVP 96").replace("a=rtpmap:101 telephone-event", "a=rtpmap:96 PCMA");
        assertTrue(new SipMessage().parseMessage(invite("c2@127.0.0.1", dynamic)));
        assertTrue(SipController2.answeredIds.isEmpty());

        // a body shorter than its Content-Length is an incomplete message
        String cut = invite("c3@127.0.0.1", SDP);
        assertFalse(new SipMessage().parseMessage(cut.substring(0, cut.length() - 5)));
        assertFalse(new SipMessage().parseMessage("HELLO sip:x SIP/2.0\r\n\r\n"));
    }

    /** Digest challenges: WWW-Authenticate (401) and Proxy-Authenticate (407) give realm, nonce and qop. */
    @Test
    public void parsesChallenges() {
        SipMessage www = new SipMessage();
        www.parseMessage("SIP/2.0 401 Unauthorized\r\nCSeq: 1 REGISTER\r\n"
                + "WWW-Authenticate: Digest realm=\"asterisk\",nonce=\"5d1f\",qop=\"auth\"\r\nContent-Length: 0\r\n\r\n");
        assertEquals("401", www.getMsgType());
        assertEquals("asterisk", www.realm);
        assertEquals("5d1f", www.nonce);
        assertEquals("auth", www.qop);
        SipMessage proxy = new SipMessage();
        proxy.parseMessage("SIP/2.0 407 Proxy Authentication Required\r\nCSeq: 2 INVITE\r\n"
                + "Proxy-Authenticate: Digest realm=\"sip.test\", nonce=\"77ab\", algorithm=MD5\r\nContent-Length: 0\r\n\r\n");
        assertEquals("Digest", proxy.proxyAuth);
        assertEquals("sip.test", proxy.realm);
        assertEquals("77ab", proxy.nonce);
    }

    /** Our SDP offer: the audio m= line with one rtpmap per codec, and with SRTP a complete a=crypto line. */
    @Test
    public void buildsAudioSectionWithCrypto() {
        localCodecs();
        SrtpManager.getInstance().setReceiverReady(true);
        try {
            String section = new SipMessage().mediaSectionAudio("audio", "4000", "RTP/AVP",
                    SipController2.callIds, SipController2.callNumbers) + "a=sendrecv\r\n";
            assertTrue(section, section.startsWith("m=audio 4000 RTP/AVP 0 8 101\r\n"
                    + "a=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\na=rtpmap:101 telephone-event/8000\r\n"));
            String line = section.substring(section.indexOf("a=crypto:"), section.indexOf("a=sendrecv"));
            assertTrue(line, line.startsWith("a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:") && line.indexOf('\n') == line.length() - 1 && line.endsWith("\r\n"));
            byte[] key = Base64.decode(line.substring(line.indexOf("inline:") + 7).trim(), Base64.NO_PADDING);
            byte[] master = SrtpManager.getInstance().getAudioContext().getMasterKey();
            assertArrayEquals(master, java.util.Arrays.copyOf(key, 16));
        } finally {
            SrtpManager.getInstance().setReceiverReady(false);
        }
    }

    /** The engine cuts whole messages out of a stream (TCP, TLS) by Content-Length. */
    @Test
    public void framesStreamByContentLength() {
        SipController engine = new SipController(RuntimeEnvironment.getApplication(),
                new SipParameter(2, false, false, "1001", "pw", "127.0.0.1", "127.0.0.1", 5060));
        String first = invite("f1@h", SDP);
        String second = "OPTIONS sip:1001@h SIP/2.0\r\nl: 0\r\n\r\n";
        String third = "MESSAGE sip:1001@h SIP/2.0\r\nl: 11\r\n\r\n1,王小明"; // 11 bytes in UTF-8
        java.lang.reflect.Field pending;
        try {
            pending = SipController.class.getDeclaredField("pending");
            pending.setAccessible(true);
            ((StringBuilder) pending.get(engine)).append("\r\n").append(first).append(second).append(third).append("BYE sip:x SIP/2.0\r\nContent-Le");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        assertEquals(first, engine.nextMessage());
        assertEquals(second, engine.nextMessage());
        assertEquals(third, engine.nextMessage());
        assertNull(engine.nextMessage());
    }

    private static String receive(DatagramSocket socket, DatagramPacket[] from) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
        socket.receive(packet);
        from[0] = packet;
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    private static String header(String msg, String name) {
        for (String line : msg.split("\r\n")) if (line.startsWith(name + ": ")) return line.substring(name.length() + 2);
        return null;
    }

    private static void reply(DatagramSocket socket, SocketAddress to, String request, String status, String extra) throws Exception {
        String msg = "SIP/2.0 " + status + "\r\nVia: " + header(request, "Via") + "\r\nFrom: " + header(request, "From")
                + "\r\nTo: " + header(request, "To") + ";tag=srv\r\nCall-ID: " + header(request, "Call-ID")
                + "\r\nCSeq: " + header(request, "CSeq") + "\r\n" + extra + "Content-Length: 0\r\n\r\n";
        byte[] data = msg.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, to));
    }

    private static void waitFor(List<Integer> states, int state) throws InterruptedException {
        for (int i = 0; i < 100 && !states.contains(state); i++) Thread.sleep(50);
        assertTrue(states + " lacks " + state, states.contains(state));
    }

    private static void send(DatagramSocket socket, SocketAddress to, String msg) throws Exception {
        byte[] data = msg.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, to));
    }

    /** Messages received while waiting for another (UdpControl sends each on its own thread, in no fixed order). */
    private final List<String> backlog = new java.util.ArrayList<>();

    /** The first message starting with prefix, from the backlog or the socket. */
    private String expect(DatagramSocket socket, DatagramPacket[] from, String prefix) throws Exception {
        for (int i = 0; i < 10; i++) {
            for (String msg : backlog) {
                if (msg.startsWith(prefix)) {
                    backlog.remove(msg);
                    return msg;
                }
            }
            backlog.add(receive(socket, from));
        }
        throw new AssertionError("no " + prefix + " in " + backlog);
    }

    /**
     * Over UDP loopback: REGISTER answers the 401 with an MD5 digest and reports registered; an
     * incoming INVITE rings (state 3), and rings again when it is retransmitted; accepting answers
     * 200 with our SDP (state 2) and the peer's BYE ends it (state 0); a call out answers the 407,
     * is connected by the 200 and ACKed, sends DTMF as INFO and hangs up with BYE; a lost unregister is
     * retransmitted.
     */
    @Test
    public void registersAndCallsInAndOut() throws Exception {
        SipController2.init(RuntimeEnvironment.getApplication());
        localCodecs();
        List<Integer> registerStates = new CopyOnWriteArrayList<>();
        List<Integer> callStates = new CopyOnWriteArrayList<>();
        RegisterStateListener registerListener = s -> registerStates.add(s.getRegState());
        CallStateListener callListener = s -> callStates.add(s.getCallState());
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            SipController.addRegisterStateListener(registerListener);
            SipController.addCallStateListener(callListener);
            SipController engine = new SipController(RuntimeEnvironment.getApplication(),
                    new SipParameter(1, false, false, "1001", "secret", "127.0.0.1", "127.0.0.1", server.getLocalPort()));
            SipController2.sipClient = engine;
            int t1 = SipController2.sipT1Msec;
            try {
                engine.start();
                engine.doRegister2();
                DatagramPacket[] from = new DatagramPacket[1];
                String register = expect(server, from, "REGISTER sip:127.0.0.1 SIP/2.0\r\n");
                assertNull(header(register, "Authorization"));
                reply(server, from[0].getSocketAddress(), register, "401 Unauthorized",
                        "WWW-Authenticate: Digest realm=\"asterisk\",nonce=\"n0nce\"\r\n");
                String again = expect(server, from, "REGISTER ");
                String auth = header(again, "Authorization");
                String expected = SipController.md5(SipController.md5("1001:asterisk:secret") + ":n0nce:"
                        + SipController.md5("REGISTER:sip:127.0.0.1"));
                assertTrue(auth, auth.startsWith("Digest username=\"1001\",realm=\"asterisk\",nonce=\"n0nce\"")
                        && auth.contains("response=\"" + expected + "\""));
                reply(server, from[0].getSocketAddress(), again, "200 OK", "Expires: 120\r\n");
                waitFor(registerStates, 2);
                assertEquals(2, engine.getRegisterState().getRegState());
                SocketAddress ua = from[0].getSocketAddress();

                // call in
                send(server, ua, invite("in1@127.0.0.1", SDP));
                String ring = expect(server, from, "SIP/2.0 180 ");
                assertTrue(ring, header(ring, "To").contains(";tag="));
                waitFor(callStates, 3);
                assertEquals("2001", engine.getCallState("in1@127.0.0.1").getCallFrom());
                // the INVITE again (retransmitted): it still rings, unanswered
                send(server, ua, invite("in1@127.0.0.1", SDP));
                expect(server, from, "SIP/2.0 180 ");
                assertTrue(SipController2.answerCall("in1@127.0.0.1"));
                String ok = expect(server, from, "SIP/2.0 200 OK\r\n");
                assertTrue(ok, ok.contains("\r\nm=audio ") && ok.contains(" RTP/AVP 0 8 101\r\n") && header(ok, "Contact") != null);
                waitFor(callStates, 2);
                send(server, ua, "BYE sip:1001@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:5099;branch=z9hG4bKb1;rport\r\n"
                        + "From: <sip:2001@127.0.0.1>;tag=abc\r\nTo: " + header(ok, "To") + "\r\nCall-ID: in1@127.0.0.1\r\n"
                        + "CSeq: 103 BYE\r\nContent-Length: 0\r\n\r\n");
                assertTrue(expect(server, from, "SIP/2.0 200 OK\r\n").contains("CSeq: 103 BYE"));
                waitFor(callStates, 0);
                assertNull(engine.getCallState("in1@127.0.0.1"));

                // call out
                callStates.clear();
                assertTrue(engine.startCall("2001", false));
                String out = expect(server, from, "INVITE sip:2001@127.0.0.1 SIP/2.0\r\n");
                waitFor(callStates, 1);
                reply(server, ua, out, "407 Proxy Authentication Required",
                        "Proxy-Authenticate: Digest realm=\"asterisk\", nonce=\"n1\", qop=\"auth\"\r\n");
                assertTrue(expect(server, from, "ACK ").contains("CSeq: 1 ACK"));
                String authed = expect(server, from, "INVITE ");
                String proxyAuth = header(authed, "Proxy-Authorization");
                assertTrue(authed, proxyAuth != null && proxyAuth.contains("qop=auth") && header(authed, "CSeq").equals("2 INVITE"));
                String sdp = "v=0\r\no=2001 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 4010 RTP/AVP 8\r\n";
                String answer = "SIP/2.0 200 OK\r\nVia: " + header(authed, "Via") + "\r\nFrom: " + header(authed, "From")
                        + "\r\nTo: " + header(authed, "To") + ";tag=peer\r\nCall-ID: " + header(authed, "Call-ID")
                        + "\r\nCSeq: 2 INVITE\r\nContact: <sip:2001@127.0.0.1:5099>\r\nContent-Type: application/sdp\r\n"
                        + "Content-Length: " + sdp.length() + "\r\n\r\n" + sdp;
                send(server, ua, answer);
                String ack = expect(server, from, "ACK sip:2001@127.0.0.1:5099 SIP/2.0\r\n");
                assertTrue(ack, header(ack, "To").endsWith(";tag=peer"));
                waitFor(callStates, 2);
                String callId = header(authed, "Call-ID");
                assertEquals(8, engine.audioRtp.getCodec().getPayloadType());
                engine.onRegisterError("#");
                String info = expect(server, from, "INFO ");
                assertTrue(info, info.contains("Content-Type: application/dtmf-relay") && info.contains("Signal=#"));
                assertTrue(engine.endCall(callId));
                String bye = expect(server, from, "BYE sip:2001@127.0.0.1:5099 SIP/2.0\r\n");
                assertEquals(callId, header(bye, "Call-ID"));
                waitFor(callStates, 0);
                assertNull(engine.audioRtp);

                // a lost unregister (the same holds for a refresh) is sent again while registered
                SipController2.sipT1Msec = 300;
                engine.destroyCallManager();
                String unregister = expect(server, from, "REGISTER ");
                assertEquals("0", header(unregister, "Expires"));
                assertEquals(header(unregister, "CSeq"), header(expect(server, from, "REGISTER "), "CSeq"));
            } finally {
                SipController2.sipT1Msec = t1;
                SipController2.sipClient = null;
                engine.shutdown();
                SipController.removeRegisterStateListener(registerListener);
                SipController.removeCallStateListener(callListener);
            }
        }
    }
}
