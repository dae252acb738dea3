/*
 * Wraps a raw PCM file in a 44-byte RIFF/WAVE header describing 16-bit mono PCM and writes the
 * result as a .wav file. writeWav reads the whole payload through readFile, derives the header's
 * size and rate fields from the payload length and sampling rate, then writes the header fields
 * little-endian through intToLeBytes and shortToLeBytes.
 */
package com.norvato.tlsipsdk.a.crypto;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class WavFile {
    public WavFile() {
    }

    public static void main(String[] args) {
        new WavFile();
        try {
            // Converts 8k_16bit_mono.pcm in the working directory into 8k_16bit_mono.wav.
            WavFile.writeWav("8k_16bit_mono.pcm", "8k_16bit_mono");
        } catch (Exception e) {
        }
    }

    public static void writeWav(String fromFileName, String toFileName) {
        // Uses a default sampling rate of 8000 Hz.
        writeWav(fromFileName, toFileName, 8000);
    }

    public static void writeWav(String fromFileName, String toFileName, int samplingRate) {
        int byteCountPerSecond = 1;
        int sampleBits = 16;
        // At 8000 Hz, 8000 × 16 gives 128000 bits per second, so byteRate becomes 16000.
        int bitRate = samplingRate * sampleBits;
        int byteRate = bitRate / 8;
        int sampleGranularity = sampleBits / 8;

        byte[] payload = WavFile.readFile(fromFileName);
        int contentSize = payload.length;
        // The RIFF size counts "WAVE" (4 bytes), the fmt chunk (24) and the data chunk header (8),
        // so a 16000-byte payload gives 16036.
        int docSize = contentSize + 36;

        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(
                    new File(toFileName + ".wav"))));

            dos.writeBytes("RIFF");
            dos.write(WavFile.intToLeBytes(docSize), 0, 4);
            dos.writeBytes("WAVE");

            dos.writeBytes("fmt ");
            // A PCM fmt chunk body is 16 bytes long.
            dos.write(WavFile.intToLeBytes(16), 0, 4);

            int compressionCode = 1;
            dos.write(WavFile.shortToLeBytes((short) compressionCode), 0, 2);

            int numberOfChannels = 1;
            dos.write(WavFile.shortToLeBytes((short) numberOfChannels), 0, 2);

            // byteCountPerSecond is 1, so this field is the sampling rate itself.
            dos.write(WavFile.intToLeBytes(samplingRate * byteCountPerSecond), 0, 4);
            dos.write(WavFile.intToLeBytes(byteRate), 0, 4);

            // Block align is 2 bytes per frame for one 16-bit channel.
            dos.write(WavFile.shortToLeBytes((short) sampleGranularity), 0, 2);
            dos.write(WavFile.shortToLeBytes((short) sampleBits), 0, 2);

            dos.writeBytes("data");
            dos.write(WavFile.intToLeBytes(contentSize), 0, 4);
            dos.write(payload);

            dos.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static byte[] intToLeBytes(int value) {
        // Least significant byte first, so 16036 (0x3EA4) becomes A4 3E 00 00.
        return new byte[] { (byte) (value & 0xFF), (byte) (value >> 8 & 0xFF), (byte) (value >> 16 & 0xFF),
                (byte) (value >> 24 & 0xFF) };
    }

    public static byte[] shortToLeBytes(short s) {
        return new byte[] { (byte) (s & 0x00FF), (byte) ((s & 0xFF00) >>> 8) };
    }

    public static byte[] readFile(String fileName) {
        FileInputStream in = null;
        byte[] buffer = null;
        try {
            in = new FileInputStream(fileName);
            // The buffer length comes from available() before any read.
            int byteCount = (int) in.available();
            buffer = new byte[byteCount];
            for (int i = 0, readSize = 0; i < buffer.length; i += readSize) {
                readSize = in.read(buffer, i, buffer.length - i);
                // If the stream ends before the buffer fills, the remaining bytes stay zero.
                if (readSize < 0) {
                    break;
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return buffer;
    }

}
