package com.norvato.tlsipsdk.communication.rtcp.ntp;

import android.os.SystemClock;

import com.norvato.tlsipsdk.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Singleton that queries an NTP server over UDP. It keeps the last corrected wall-clock time
 * together with the elapsedRealtime reading taken at the same moment.
 */
public class NtpClient {

    private static final String TAG = "NtpClient";

    // Number of seconds between Jan 1, 1900 and Jan 1, 1970
    // 70 years plus 17 leap days
    private static final long NTP_EPOCH_OFFSET =
            (70L * 365 + 17) * 24 * 60 * 60;

    private static final NtpClient INSTANCE = new NtpClient();

    /**
     * Server-adjusted time in milliseconds since 1970, taken when the last valid reply arrived. It
     * stays 0 until the first success.
     */
    private long correctedTime;

    /**
     * SystemClock.elapsedRealtime() when the reply arrived, paired with correctedTime. Elapsed
     * time keeps counting even when the wall clock is changed.
     */
    private long elapsedAtSync;

    private long roundTripTime;

    private static class NtpException extends Exception {
        public NtpException(String message) {
            super(message);
        }
    }

    private static final int REFERENCE_TIME_OFFSET = 16;
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    private static final int NTP_PACKET_SIZE = 48;

    private static final int NTP_PORT = 123;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_MODE_BROADCAST = 5;
    private static final int NTP_VERSION = 3;

    // Stratum is the number of hops between from the server to a stratum 1 server, which is directly attacthed to a reference clock.
    // So, stratum 1 is the first server in the hierarchy of NTP servers.
    private static final int NTP_STRATUM_MAX = 15;
    private static final int NTP_STRATUM_UNSPECIFIED = 0;

    // Leap Indicator (LI): This is a two-bit code warning of an impending
    // leap second to be inserted/deleted in the last minute of the current
    // day.  It's values may be as follows:
    // 0 no warning
    // 1 last minute has 61 seconds
    // 2 last minute has 59 seconds)
    // 3 alarm condition (clock not synchronized)
    private static final int LEAP_UNSYNCHRONIZED = 3;

    /**
     * Reads four bytes big-endian as an unsigned 32-bit value. The long result keeps values above
     * 0x7FFFFFFF positive; bytes 80 00 00 01 give 2147483649.
     */
    private long readUnsignedInt(byte[] buffer, int offset) {
        int b0 = buffer[offset];
        int b1 = buffer[offset+1];
        int b2 = buffer[offset+2];
        int b3 = buffer[offset+3];

        // Convert signed bytes to unsigned values
        if ((b0 & 0x80) == 0x80) {
            // msb is set
            b0 = (b0 & 0x7F) + 0x80;
        }
        if ((b1 & 0x80) == 0x80) {
            // msb is set
            b1 = (b1 & 0x7F) + 0x80;
        }
        if ((b2 & 0x80) == 0x80) {
            // msb is set
            b2 = (b2 & 0x7F) + 0x80;
        }
        if ((b3 & 0x80) == 0x80) {
            // msb is set
            b3 = (b3 & 0x7F) + 0x80;
        }

        // Each byte is already 0..255 here, so adding the shifted parts gives the same result as
        // OR-ing them.
        return ((long)b0 << 24) + ((long)b1 << 16) + ((long)b2 << 8) + b3;
    }

    private NtpClient() {
    }

    /** Returns the singleton instance. */
    public static NtpClient getInstance() {
        return INSTANCE;
    }

    private static void validateResponse(byte leap, byte mode, int stratum, long transmitTime) throws NtpException {
        if (leap == LEAP_UNSYNCHRONIZED) {
            throw new NtpException("unsynchronized server");
        }
        if (mode != NTP_MODE_SERVER && mode != NTP_MODE_BROADCAST) {
            throw new NtpException("untrusted mode: " + mode);
        }
        if (stratum == NTP_STRATUM_UNSPECIFIED || stratum > NTP_STRATUM_MAX) {
            throw new NtpException("untrusted stratum: " + stratum);
        }
        if (transmitTime == 0) {
            throw new NtpException("zero transmitTime");
        }
    }

    /**
     * Writes a Java millisecond time as an NTP timestamp: 32 bits of seconds since 1900, then 32
     * bits of fraction. A time of 0 becomes all zero bytes, which readTimestamp turns back into 0.
     */
    private void writeTimestamp(byte[] buffer, int offset, long time) {
        if (time == 0) {
            Arrays.fill(buffer, offset, offset + 8, (byte)0);
            return;
        }

        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        seconds += NTP_EPOCH_OFFSET;

        // seconds since the NTP epoch
        buffer[offset++] = (byte) (seconds >> 24);
        buffer[offset++] = (byte) (seconds >> 16);
        buffer[offset++] = (byte) (seconds >> 8);
        buffer[offset++] = (byte) (seconds);

        // fractional part
        long fraction = milliseconds * 0x100000000L / 1000L;
        buffer[offset++] = (byte) (fraction >> 24);
        buffer[offset++] = (byte) (fraction >> 16);
        buffer[offset++] = (byte) (fraction >> 8);

        // lowest byte is filled with random noise
        buffer[offset] = (byte) (Math.random() * 0xFF);
    }

    /**
     * Inverse of writeTimestamp, returning milliseconds since 1970. A fraction of 0x80000000 reads
     * back as 500 ms.
     */
    private long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsignedInt(buffer, offset);
        long fraction = readUnsignedInt(buffer, offset + 4);
        if (seconds == 0 && fraction == 0) {
            return 0;
        }
        // fraction * 1000 stays below 2^42, so the long does not overflow.
        return ((seconds - NTP_EPOCH_OFFSET) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }

    /**
     * Sends one client request. Only after the reply passes validateResponse are the three result
     * fields replaced. Any failure, such as lookup, timeout or a bad reply, returns false and
     * keeps the earlier results. The timeout is in milliseconds.
     */
    public boolean requestTime(String ntpServer, int timeout) {
        DatagramSocket socket = null;
        try
        {
            InetAddress address = InetAddress.getByName(ntpServer);
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);

            byte[] buffer = new byte[NTP_PACKET_SIZE];
            DatagramPacket request = new DatagramPacket(buffer, NTP_PACKET_SIZE, address, NTP_PORT);

            // set mode = 3 (client) and version = 3
            // mode is in low 3 bits of first byte
            // version is in bits 3-5 of first byte
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

            long requestTicks = System.currentTimeMillis();
            // The round trip is timed on elapsedRealtime so a wall-clock change mid-exchange
            // cannot skew it.
            long requestTime = SystemClock.elapsedRealtime();

            // The server echoes this value back as the originate timestamp used in the offset
            // below.
            writeTimestamp(buffer, TRANSMIT_TIME_OFFSET, requestTicks);

            // send the request
            socket.send(request);

            // read the response
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();

            long roundTripTime = responseTicks - requestTime;
            // Reply time on the wall clock, derived from the request time plus the measured round
            // trip rather than read again.
            long responseTime = requestTicks + roundTripTime;

            // extract the results
            byte li_vn_mode = buffer[0];
            byte leap = (byte)(li_vn_mode >> 6 & 0x3);
            byte mode = (byte)(li_vn_mode & 0x7);
            int stratum = buffer[1] & 0xff;
            long originateTime = readTimestamp(buffer, ORIGINATE_TIME_OFFSET);
            long receiveTime = readTimestamp(buffer, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimestamp(buffer, TRANSMIT_TIME_OFFSET);
            // Java time is in milliseconds so convert NTP time to milliseconds also.
            validateResponse (leap, mode, stratum, transmitTime);

            // Time the request spent at the server. Removing it leaves the network delay: a 120 ms
            // round trip with 20 ms at the server gives 100.
            long processTime = transmitTime - receiveTime;
            long totalDelay = roundTripTime - processTime;
            // clock offset between the server and this device
            long clockOffset = (receiveTime - originateTime + (transmitTime - responseTime)) / 2;

            Log.d(TAG, "Request time form ntp server success, " + address.toString() + " ,roundTripTime: " + totalDelay);

            // save our results - use the times on this side of the network latency
            // (response rather than request time)
            correctedTime = responseTime + clockOffset;
            // Refers to the same instant as correctedTime.
            elapsedAtSync = responseTicks;

            // Stores network delay only, not the raw round trip.
            this.roundTripTime = totalDelay;

        } catch (Exception e) {
            Log.e(TAG, "Request time from ntp server failed ,msg: " + e.getMessage());
            return false;
        } finally {
            // Runs on every path, including failures.
            if (socket != null)
                socket.close();
        }

        return true;
    }

    public long getCorrectedTime() {
        return correctedTime;
    }

    public long getElapsedAtSync() {
        return elapsedAtSync;
    }

    public long getRoundTripTime() {
        return roundTripTime;
    }
}
