/*
 * Runs testMain as a separate JVM in a network namespace. A script first brings up the device
 * server in its own namespace, so the discovery broadcast reaches it. The test then feeds every
 * menu answer through stdin at once and checks the printed results.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.Test;

/**
 * testMain end to end, typed as a user would, with the DP3000 stand-in in a network namespace of
 * its own (stubs/dp3000/start-netns.sh) so that the discovery broadcast (menu 0) reaches it.
 */
public class testMainTest {

    @Test(timeout = 90000)
    public void menuFindsTheReaderAndRunsCommands() throws Exception {
        // The namespace name includes the process id, so parallel runs do not collide.
        String ns = "dpt" + ProcessHandle.current().pid();
        Process standin = new ProcessBuilder("bash", "stubs/dp3000/start-netns.sh", ns).redirectErrorStream(true).start();
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(standin.getInputStream()));
            // readLine blocks until the script prints its ready line, so the client starts only
            // once the server listens.
            assertEquals("DP3000 stand-in ready on 0.0.0.0", r.readLine());
            // The client runs in the namespace named ns plus "-c", with the same java binary and
            // the compiled classes.
            Process client = new ProcessBuilder("ip", "netns", "exec", ns + "-c", System.getProperty("java.home") + "/bin/java",
                    "-cp", "target/classes", "testMain").redirectErrorStream(true).start();
            // Each line answers one prompt in order, and closing the stream afterwards gives
            // testMain end of input.
            client.getOutputStream().write("1\n10.77.0.2\n0\n1\nhttp://localhost/test.csv\n4\n6\n5\n2000-01-01 00:00:00\n2100-01-01 00:00:00\n3\n8\n".getBytes());
            client.getOutputStream().close();
            String out = new String(client.getInputStream().readAllBytes());
            assertTrue(out, out.contains("find dp3000 : \n10.77.0.2\n"));
            assertTrue(out, out.contains("append white list status:DONE"));
            assertTrue(out, out.contains("0000000000A1B2C3\n0000000000D4E5F6\ntotal 2 record"));
            assertTrue(out, out.contains("open door status: DONE"));
            // (?s) lets the dot cross newlines, and the port of the logged access is matched as
            // any digits.
            assertTrue(out, out.matches("(?s).*remote access log : \n127\\.0\\.0\\.1 \\d+ open door\ntotal 1 record.*"));
        } finally {
            standin.destroy();
            // waitFor makes sure the script has finished before the next test runs.
            standin.waitFor();
        }
    }
}
