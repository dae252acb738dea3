/*
 * Records microphone audio as 16-bit PCM into a file on external storage. It also mixes two input
 * streams into one byte buffer, plays that buffer through an AudioTrack and writes it out with
 * saveMixedWav. mixAndPlay loads both inputs with readAllBytes before mixing, then plays and saves
 * the result; recordToWav and buildWavHeader stand apart from that path. The public constants give
 * the capture format of 44.1 kHz mono 16-bit PCM, and the methods share no instance state.
 */
package com.norvato.tlsipsdk.communication;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AudioRecorder {
    //音频采样率
    public static final int sampleRate = 44100;
    //设置音频的录制的声道，CHANNEL_CONFIGURATION_MONO为单声道
    public static final int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    //音频数据格式:PCM 16位每个样本。保证设备支持。PCM 8位每个样本。不一定能得到设备支持。
    public static final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Works from the data length dou: the size value is dou + 36, so 1000 data bytes give 1036,
     * and the fmt chunk length is 16. The method returns null for any input.
     */
    private String buildWavHeader(String filePath, int dou)
    {
        String szFileLen = String.format("%-4d", String.valueOf(dou + 36));
        int u32FmtLen = 16;//header length

        String szUtF16 = String.format("%-4d", String.valueOf(u32FmtLen));
        return null;
    }

    //录音保存为wav文件
    private void recordToWav() {
        DataOutputStream dos = null;
        int frequency = 44100; //音频文件的采样率
        int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        int audioEncoding = AudioFormat.ENCODING_PCM_16BIT; //音频文件的数据格式
        try {
            // Any earlier abc.wav is deleted and a fresh empty file is created, so each run starts
            // the file from zero bytes.
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/abc.wav");
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            OutputStream os = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(os);
            dos = new DataOutputStream(bos);

            // getMinBufferSize gives the smallest buffer the device accepts for this format, and
            // that same number sizes both the short array and each read request.
            int bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, audioEncoding, bufferSize);
            short[] buffer = new short[bufferSize];

            audioRecord.startRecording();
            // The loop has no exit condition, so only an exception leaves it. The catch blocks
            // print the trace and finally closes the stream.
            while (true) {
                int bufferReadResult = audioRecord.read(buffer, 0, bufferSize); //从缓冲区中读取数据，存入到buffer数组中
                for (int i = 0; i < bufferReadResult; i++) {
                    // DataOutputStream writes each sample as two bytes, high byte first.
                    dos.writeShort(buffer[i]); //向文件中写入数据
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing dos also flushes and closes the buffered and file streams beneath it, and a
            // failure while closing is ignored.
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    //do nothing
                }
            }
        }
    }

    private void mixAndPlay(InputStream is, InputStream mic) throws IOException {
        //假设有相同大小的两个wav文件，已转换为byte[]

        //第一步，创建播放用的 AudioTrack
        AudioTrack audioTrack = new AudioTrack
                (AudioManager.STREAM_MUSIC,
                        44100,
                        AudioFormat.CHANNEL_IN_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        44100,
                        AudioTrack.MODE_STREAM
                );

        //将wav文件转换为byte[]
        byte[] testbyte = new byte[is.available()];
        byte bt[] = readAllBytes(is);

        is.close();

        byte[] testbyte_source = new byte[mic.available()];
        byte soure_bt[] = readAllBytes(mic);

        mic.close();

        // 将两个音频的字节数据合并
        // 这里只是简单合并字节数据，并没有处理音频格式问题，这 length 为第一个音频的长度
        int length;
        // The mixed length comes from the first stream, so soure_bt must hold at least bt.length
        // bytes.
        length = bt.length;
        byte[] mixedData = new byte[length];

        double mvolume = 0.8;

        // 开始混音;
        audioTrack.play();

        // Each byte is scaled into [-1, 1) by dividing by 128, the pair is summed, multiplied by
        // 0.8 and clamped. For bytes 50 and 30 that is (0.390625 + 0.234375) * 0.8 = 0.5, which
        // becomes 64.
        for (int i = 0; i < length; i++) {
            float src = (float) (soure_bt[i] / 128f);
            float dst = (float) (bt[i] / 128f);
            float out = (float) ((dst + src) * mvolume);

            // Clamp
            if (out > 1.0f) out = 1.0f;
            if (out < -1.0f) out = -1.0f;

            // Back to PCM
            byte outb = (byte) (out * 128f);
            mixedData[i] = outb;
        }

        // The whole buffer goes to the track in one call, and then the same bytes are saved.
        audioTrack.write(mixedData, 0, length);
        saveMixedWav(mixedData);
        return;
    }

    /**
     * Writes the bytes as given, with no header added, to mixed.wav on external storage and
     * replaces any earlier file. Write errors are printed, and the stream is closed in finally.
     */
    public static void saveMixedWav(byte[] data) {
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/mixed.wav"));
            bos.write(data);
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    //do nothing
                }
            }
        }
    }
    /**
     * Copies the stream in 10 KiB chunks until read returns 0 or -1, so a 25 KiB stream takes
     * reads of 10, 10 and 5 KiB. The stream is left open for the caller to close.
     */
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        final int bufLen = 1024 * 10;
        byte[] buf = new byte[bufLen];
        int readLen;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        while ((readLen = inputStream.read(buf, 0, bufLen)) > 0) {
            outputStream.write(buf, 0, readLen);
        }
        return outputStream.toByteArray();
    }
}
