package PeldaRo;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import org.junit.*;

/** Jobs C1-C8 through DP3000, as testMain calls it, against the DP3000 stand-in on a loopback address. */
public class DP3000Test {
    static Process standin;
    static BufferedReader out;
    static PrintWriter in;
    static String ip = "127.77." + (1 + new Random().nextInt(250)) + "." + (1 + new Random().nextInt(250));
    DP3000 dp;

    @BeforeClass
    public static void start() throws Exception {
        standin = new ProcessBuilder("python3", "stubs/dp3000/dp3000_standin.py", "--bind", ip)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        out = new BufferedReader(new InputStreamReader(standin.getInputStream()));
        in = new PrintWriter(standin.getOutputStream(), true);
        assertEquals("DP3000 stand-in ready on " + ip, out.readLine());
    }

    @AfterClass
    public static void stop() {
        standin.destroy();
    }

    @Before
    public void connect() throws Exception {
        dp = new DP3000("127.0.0.1", ip, 2, "target", false);
        dp.Connect(5000);
        assertEquals("DONE", dp.ClearWhiteList().Status);
    }

    @After
    public void disconnect() throws Exception {
        // c8 has already disconnected, so disconnecting is skipped when the link is down.
        if (dp.isConnected()) dp.DisConnect();
    }

    /**
     * Writes one line per argument to a temp CSV deleted when the JVM exits, and returns its file:
     * URI in place of an http URL.
     */
    static String csv(String... lines) throws Exception {
        File f = File.createTempFile("cards", ".csv");
        f.deleteOnExit();
        Files.write(f.toPath(), Arrays.asList(lines));
        return f.toURI().toString();
    }

    /** Something happens at the door; waits until the stand-in has logged it. */
    static void atDoor(String event, String logged) throws Exception {
        in.println(event);
        for (String l = out.readLine(); !l.contains(logged); l = out.readLine()) ;
    }

    PunchLogType query(PunchLogSearchType type) throws Exception {
        return dp.QueryPunchLog("2000-01-01 00:00:00", "2100-01-01 00:00:00", type);
    }

    @Test
    public void c1AppendWhiteList() throws Exception {
        assertEquals("DONE", dp.AppendWhiteList("http://" + ip + "/test.csv").Status);
        assertEquals(Arrays.asList("0000000000A1B2C3", "0000000000D4E5F6"), dp.QueryWhiteList());
        assertEquals("FAIL", dp.AppendWhiteList("http://" + ip + "/none.csv").Status);
    }

    @Test
    public void c2DeleteWhiteList() throws Exception {
        dp.AppendWhiteList(csv("00000000000000A1", "00000000000000B2"));
        assertEquals("DONE", dp.DeleteWhiteList(csv("00000000000000A1")).Status);
        assertEquals(Arrays.asList("00000000000000B2"), dp.QueryWhiteList());
    }

    @Test
    public void c3ClearWhiteList() throws Exception {
        dp.AppendWhiteList(csv("00000000000000A1"));
        assertEquals("DONE", dp.ClearWhiteList().Status);
        assertTrue(dp.QueryWhiteList().isEmpty());
    }

    @Test
    public void c4QueryWhiteListKeepsTheFirstColumn() throws Exception {
        dp.AppendWhiteList(csv("00000000000000A1,Alice,staff", "00000000000000B2"));
        assertEquals(Arrays.asList("00000000000000A1", "00000000000000B2"), dp.QueryWhiteList());
    }

    @Test
    public void c5QueryPunchLogKeepsCardSipAndRemoteLines() throws Exception {
        // A query marks what it returns as read, as the final UNREAD query finding none shows, so
        // this one keeps entries from earlier tests out of the count.
        query(PunchLogSearchType.ALL);
        dp.AppendWhiteList(csv("00000000000000A1"));
        atDoor("swipe 00000000000000A1", "00000000000000A1,");
        atDoor("swipe 00000000000000B2", "00000000000000B2,");
        atDoor("swipe 12345", "12345,");
        atDoor("sip 1001 10.9.9.9", "sip:1001@");
        dp.OpenDoor();
        dp.CloseDoor();
        PunchLogType log = query(PunchLogSearchType.UNREAD);
        assertEquals(2, log.PunchLog.size());
        assertEquals("00000000000000A1", log.PunchLog.get(0).CardID);
        // Only the A1 card was appended, so only its swipe counts as on the white list.
        assertTrue(log.PunchLog.get(0).InWhiteList);
        assertFalse(log.PunchLog.get(1).InWhiteList);
        assertEquals("1001", log.SIPLog.get(0).Phone);
        assertEquals("10.9.9.9", log.SIPLog.get(0).IP);
        // Open and close each add a remote access entry, in call order.
        assertEquals(2, log.RemoteAccessLog.size());
        assertEquals("127.0.0.1", log.RemoteAccessLog.get(0).IP);
        assertTrue(log.RemoteAccessLog.get(0).isOpen);
        assertFalse(log.RemoteAccessLog.get(1).isOpen);
        assertEquals(0, query(PunchLogSearchType.UNREAD).PunchLog.size());
        assertEquals(2, query(PunchLogSearchType.READ).PunchLog.size());
        try {
            // A malformed date is rejected with IllegalArgument.
            dp.QueryPunchLog("yesterday", "2100-01-01 00:00:00", PunchLogSearchType.ALL);
            fail();
        } catch (DP3000Exception e) {
            assertEquals(ErrorTypeEnum.IllegalArgument, e.getErrorCode());
        }
    }

    @Test
    public void c6OpenDoor() throws Exception {
        atDoor("split", "split"); // its header and payload come in two TCP segments
        assertEquals("DONE", dp.OpenDoor().Status);
    }

    @Test
    public void c7CloseDoor() throws Exception {
        assertEquals("DONE", dp.CloseDoor().Status);
    }

    @Test
    public void c8ExitDisconnects() throws Exception {
        dp.DisConnect();
        assertFalse(dp.isConnected());
        try {
            dp.OpenDoor();
            fail();
        } catch (DP3000Exception e) {
            // After DisConnect, commands fail with SockConnectError instead of reconnecting.
            assertEquals(ErrorTypeEnum.SockConnectError, e.getErrorCode());
        }
    }
}
