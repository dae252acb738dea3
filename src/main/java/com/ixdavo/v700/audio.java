/*
 * Runs two-way call audio on two background threads. AudioRec reads microphone PCM and hands each
 * chunk to talk.atx; AudioPlay pulls chunks from talk.arx and writes them to an AudioTrack.
 * start() launches both only when neither exists. stop() only sets flags: each thread frees its
 * device after its loop sees the flag, so stop() returns before the devices are released.
 */
package com.ixdavo.v700;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

public class audio {
    public static AudioRec aRec = null;
    public static AudioPlay aPlay = null;
    /**
     * Chunk size in 16-bit samples for both directions; at 8000 Hz, 512 samples last 64 ms.
     */
    private static int BUFFER_SIZE = 512;

    public static synchronized void start() {
        if (aRec == null && aPlay == null) {
            aRec = new AudioRec();
            Thread tRec = new Thread(aRec);
            tRec.start();

            aPlay = new AudioPlay();
            Thread tPlay = new Thread(aPlay);
            tPlay.start();
        }
    }

    public static synchronized void stop() {
        if (aRec != null) {
            aRec.stop();
            // References are dropped at once, so a following start() creates new threads even
            // while the old ones are still finishing.
            aRec = null;
        }

        if (aPlay != null) {
            aPlay.stop();
            aPlay = null;
        }
    }

    public static class AudioRec implements Runnable {
        private volatile boolean running = true;

        public void run() {
            try {
                // Short delay before opening the microphone.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            short[] aBuf = new short[BUFFER_SIZE];
            int rSize = 0;
        	int BUF_SIZE = 8000;
            int format = AudioFormat.CHANNEL_CONFIGURATION_DEFAULT;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            int rate    = 8000;
            int rsize = AudioRecord.getMinBufferSize(
                    BUF_SIZE, format,audioFormat);
            AudioRecord at = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    rate, AudioFormat.CHANNEL_IN_MONO, audioFormat, rsize);
            at.startRecording();
            System.out.println("AudioRec start");
            while (running) {
                rSize = at.read(aBuf, 0, BUFFER_SIZE);
                // read returns 0 or a negative error code when no data is ready; the thread then
                // sleeps 20 ms instead of spinning.
                if (rSize > 0) {
                    talk.atx(aBuf, rSize);
                } else {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            at.stop();
            at.release();
            System.out.println("AudioRec stop");
        }

        public void stop() {
            // Read by the recording thread on every loop; volatile makes the change visible across
            // threads.
            running = false;
        }
    }

    public static class AudioPlay implements Runnable {
        public volatile boolean running = true;

        public void run() {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            short[] aBuf = new short[BUFFER_SIZE];
            int rSize = 0;
            int BUF_SIZE = 8000;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            int audioBuffSize = 0;
            audioBuffSize = AudioTrack.getMinBufferSize(BUF_SIZE,
                    AudioFormat.CHANNEL_OUT_MONO, audioFormat);
            // Plays on the music stream in the same 8000 Hz mono 16-bit format the recorder
            // produces.
            AudioTrack trackplayer = new AudioTrack(AudioManager.STREAM_MUSIC,
                    BUF_SIZE, AudioFormat.CHANNEL_OUT_MONO,
                    audioFormat, audioBuffSize, AudioTrack.MODE_STREAM);
            trackplayer.setStereoVolume(1, 1);
            trackplayer.play();
            System.out.println("AudioPlay start");
            while (running) {
                rSize = talk.arx(aBuf, BUFFER_SIZE);
                // talk.arx returns the number of samples it filled; 0 or less means nothing to
                // play yet, so the thread waits 20 ms.
                if (rSize > 0) {
                    trackplayer.write(aBuf, 0, rSize);
                     trackplayer.flush();
                } else {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            trackplayer.stop();
            trackplayer.release();
            System.out.println("AudioPlay stop");
        }

        public void stop() {
            running = false;
        }
    }
}
