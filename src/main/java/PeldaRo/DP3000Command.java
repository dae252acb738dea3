/*
 * Encodes command frames for the card reader and decodes its replies. A frame is a 16-byte header
 * followed by a text body. Subclasses set the command type, the body and its length, and
 * GetCommandBytes then lays out the header, the checksum and the body. The static helpers check a
 * received frame's type, direction byte and length, split its comma-separated body into a Result,
 * and read the text out of a broadcast reply.
 */
package PeldaRo;

import java.util.regex.Pattern;

public class DP3000Command {

    protected char cmd_cmdtype;
    protected int cmd_dlen;
    protected int cmd_len;
    protected int[] cmd_ip = new int[4];
    protected String cmd_data;

    public String getCmd_data() {
        return cmd_data;
    }

    public int getCmd_len() {
        return cmd_len;
    }

    /**
     * Parses a dotted IPv4 address into the four octets written to header bytes 8 to 11. A part
     * that is not a number throws NumberFormatException, and more than four parts overrun the
     * array.
     */
    public DP3000Command(String ip) {
        String[] ips = ip.split("\\.");
        int count = 0;
        for (String i : ips) {
            cmd_ip[count++] = Integer.parseInt(i, 10);
        }
    }

    /**
     * Must be given the body's byte count, because the total frame length is that count plus the
     * 16-byte header.
     */
    public void SetCmdDLen(int dlen) {
        cmd_dlen = dlen;
        cmd_len = dlen + 16;
    }

    public byte[] GetCommandBytes() {
        // Header layout: byte 0 is zero, bytes 1-4 hold the big-endian total length, byte 5 is
        // zero, bytes 6-7 hold the checksum, bytes 8-11 the IP octets, bytes 12-13 the command
        // type and bytes 14-15 the body length.
        byte[] ret = new byte[cmd_len];
        ret[0] = 0;
        ret[1] = (byte) (cmd_len >> 24);
        ret[2] = (byte) (cmd_len >> 16);
        ret[3] = (byte) (cmd_len >> 8);
        ret[4] = ((byte) (cmd_len));
        ret[5] = 0;
        for (int i = 0; i < 4; i++)
            ret[8 + i] = (byte) (cmd_ip[i]);
        ret[12] = (byte) (cmd_cmdtype >> 8);
        ret[13] = (byte) (cmd_cmdtype);
        ret[14] = (byte) (cmd_dlen >> 8);
        ret[15] = (byte) (cmd_dlen);
        // header checksum: unsigned sum of header bytes except 6, 7 and 8
        int temp = 0;
        // With an empty body, for example, the 16 in byte 4 is summed along with bytes 9-11 and
        // the type bytes, while the first IP octet in byte 8 is left out.
        for (int i = 0; i < 16; i++) {
            if (i != 6 && i != 7 && i != 8) {
                int d = ret[i] < 0 ? ret[i] + 256 : ret[i];
                temp += d;
            }
        }
        ret[6] = (byte) (temp >> 8);
        ret[7] = (byte) (temp);

        if (cmd_data == null) return ret;

        // Body bytes use the platform default charset, and more bytes than cmd_dlen would run past
        // the array.
        byte[] datas = cmd_data.getBytes();
        int count = 16;
        int j = 0;
        for (byte i : datas)
            ret[count++] = datas[j++];

        return ret;
    }

    static final Pattern RES_STATUS_PATTERN = Pattern.compile("R\\:[a-zA-Z]+");
    static final Pattern RES_CARDID_PATTERN = Pattern.compile("C\\:[0-9a-zA-Z ]+");
    static final Pattern RES_NO_PATTERN = Pattern.compile("N\\:[0-9]{6}");
    static final Pattern RES_MACADDR_PATTERN = Pattern.compile("M\\:([0-9a-fA-F]{2}\\:){5}[0-9a-fA-F]{2}");

    /**
     * Reads the body length from bytes 14-15, then splits the body into comma-separated tagged
     * parts: R: status, C: card ID, N: six-digit number and M: MAC address. For example,
     * R:OK,N:000123 gives Status OK and No 000123. An untagged part or a short frame yields null,
     * which callers treat as an invalid response.
     */
    public static Result parseAck(byte[] Ack, AutoDateLogger logger) {
        try {
            int len = (Ack[14] < 0 ? 256 + Ack[14] : Ack[14]) << 8;
            len += (Ack[15] < 0 ? 256 + Ack[15] : Ack[15]);
            String s = new String(Ack, 16, len, "US-ASCII");
            if (logger != null) logger.DWriteLine("Get Ack : %s", s);
            String[] respliter = s.split(",");
            Result ret = new Result();
            for (String i : respliter) {
                if (RES_STATUS_PATTERN.matcher(i).matches())
                    ret.Status = i.substring(2);
                else if (RES_CARDID_PATTERN.matcher(i).matches())
                    ret.CardID = i.substring(2);
                else if (RES_NO_PATTERN.matcher(i).matches())
                    ret.No = i.substring(2);
                else if (RES_MACADDR_PATTERN.matcher(i).matches())
                    ret.MacAddr = i.substring(2);
                else
                    throw new Exception("unknown ack part !");
            }
            return ret;
        } catch (Exception e) {
            if (logger != null) logger.LogException(e);
            return null;
        }
    }

    /**
     * Accepts only a frame of the expected type whose byte 5 is 1, not the 0 written into outgoing
     * commands, and whose 32-bit length field equals the array length.
     */
    public static Boolean IsValidAck(byte[] Ack, int type) {
        if (Ack == null || Ack.length < 16) return false;
        int cmdtype = ((Ack[12] < 0 ? 256 + Ack[12] : Ack[12]) << 8) + (Ack[13] < 0 ? 256 + Ack[13] : Ack[13]);
        if (cmdtype != type || Ack[5] != 1) return false;
        int length = ((Ack[1] < 0 ? 256 + Ack[1] : Ack[1]) << 24) + ((Ack[2] < 0 ? 256 + Ack[2] : Ack[2]) << 16) + ((Ack[3] < 0 ? 256 + Ack[3] : Ack[3]) << 8) + (Ack[4] < 0 ? 256 + Ack[4] : Ack[4]);
        if (length == Ack.length) return true;
        return false;
    }

    public static String parseBroadCastAck(byte[] Ack) {
        // Returns bytes 16 to 32 as 17 characters, one char per byte, or null for an array of any
        // other size.
        if (Ack == null || Ack.length != 33) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 16; i < 33; i++)
            sb.append((char) Ack[i]);
        return sb.toString();
    }
}
