/*
 * Unit checks on DP3000 frames: a request's bytes and checksum, and which replies IsValidAck,
 * parseAck and parseBroadCastAck accept, using hand-built replies.
 */
package PeldaRo;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import org.junit.Test;

/** The frame rules: how requests are built and which replies are taken. */
public class DP3000CommandTest {

    /**
     * Builds a reply frame with a 16-byte header: a zero byte, a 4-byte total length, the
     * direction byte, two zero bytes, four fixed bytes, a 2-byte type and a 2-byte payload length.
     * lengthError shifts only the length field, e.g. "R:OK" gives 20 bytes but a length of 21 when
     * lengthError is 1.
     */
    static byte[] reply(int type, int direction, String payload, int lengthError) {
        return ByteBuffer.allocate(16 + payload.length()).put((byte) 0).putInt(16 + payload.length() + lengthError)
                .put((byte) direction).putShort((short) 0).put(new byte[] {10, 77, 0, 2}).putShort((short) type)
                .putShort((short) payload.length()).put(payload.getBytes()).array();
    }

    @Test
    public void buildsRequestFrame() {
        // checksum: header bytes but 6, 7 and 8: 18 + 168 + 200 + 250 + 0x1F + 0x41 + 2 = 734
        assertArrayEquals(new byte[] {0, 0, 0, 0, 18, 0, 0x02, (byte) 0xDE, (byte) 192, (byte) 168, (byte) 200,
                (byte) 250, 0x1F, 0x41, 0, 2, 'a', 'b'}, new CommandAppendWhiteList("192.168.200.250", "ab").GetCommandBytes());
        // A request with no payload is the 16-byte header alone.
        assertEquals(16, new CommandOpenDoor("10.0.0.1").GetCommandBytes().length);
    }

    @Test
    public void takesOnlyRepliesOfTheRightTypeDirectionAndLength() {
        assertTrue(DP3000Command.IsValidAck(reply(8002, 1, "R:OK", 0), 8002));
        // Each rejected reply differs from the accepted one in exactly one thing: type, direction,
        // or a length field one too large.
        assertFalse(DP3000Command.IsValidAck(reply(8003, 1, "R:OK", 0), 8002));
        assertFalse(DP3000Command.IsValidAck(reply(8002, 0, "R:OK", 0), 8002));
        assertFalse(DP3000Command.IsValidAck(reply(8002, 1, "R:OK", 1), 8002));
    }

    @Test
    public void parsesKnownPartsAndRejectsOthers() {
        Result r = DP3000Command.parseAck(reply(8003, 1, "R:DONE,C:0000000000A1B2C3,N:000123,M:02:00:00:00:30:00", 0), null);
        assertEquals("DONE", r.Status);
        assertEquals("0000000000A1B2C3", r.CardID);
        assertEquals("000123", r.No);
        assertEquals("02:00:00:00:30:00", r.MacAddr);
        // A reply with an unknown part, or one with only an N part, gives null rather than a
        // partial Result.
        assertNull(DP3000Command.parseAck(reply(8003, 1, "R:DONE,X:1", 0), null));
        assertNull(DP3000Command.parseAck(reply(8003, 1, "N:123", 0), null));
        assertEquals("02:00:00:00:30:00", DP3000Command.parseBroadCastAck(reply(2002, 1, "02:00:00:00:30:00", 0)));
        // One character too many for a MAC address is enough to reject the broadcast reply.
        assertNull(DP3000Command.parseBroadCastAck(reply(2002, 1, "02:00:00:00:30:001", 0)));
    }
}
