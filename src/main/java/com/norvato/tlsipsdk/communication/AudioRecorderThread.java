/*
 * Captures mono 16-bit PCM at 8000 Hz from the voice-communication source on its own thread and
 * appends the raw frames to filePath until the recording flag is cleared. It then closes the file
 * and calls WavFile.writeWav with that path. startRecording must set the flag before the thread
 * starts, because recordToFile skips capture entirely when the flag is already false.
 */
package com.norvato.tlsipsdk.communication;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.norvato.tlsipsdk.a.crypto.WavFile;
import com.norvato.tlsipsdk.util.Log;

import java.io.FileOutputStream;

public class AudioRecorderThread extends Thread {
	private String tag = "SipSDK_AudioRecorder";
	FileOutputStream output = null;
	private boolean recording = false;
	String filePath;
	int sampleRate = 8000;

	public AudioRecorderThread(String filePath) {
		this.filePath = filePath;
	}

	public void startRecording() {
		recording = true;
		this.start();
	}

	public void setRecording(boolean value) {
		recording = value;
	}

	public void writeFrame(byte[] frame) {
		try {
			output.write(frame, 0, frame.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopRecording() {
		recording = false;
	}

	public void recordToFile() {

		AudioRecord audioRecord;
		try {
			

			output = new FileOutputStream(filePath, false);

			int minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			if (recording) {
				audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 3);
				audioRecord.startRecording();

				// 160 bytes is 80 samples, which is 10 ms of audio at 8000 Hz mono 16-bit.
				byte[] buffer = new byte[160];

				while (recording) {
					audioRecord.read(buffer, 0, 160);
					writeFrame(buffer);
				}
				audioRecord.stop();
				audioRecord.release();
				output.close();
				// The second argument is filePath minus its last four characters, so "a/call.raw"
				// becomes "a/call".
				WavFile.writeWav(
						filePath,
						filePath.substring(0, filePath.length() - 4));
			}
		} catch (Exception e) {
			Log.e(tag, "error", e);
		}
		Log.d(tag, "Transmitter End.");
	}

	public void run() {
		recordToFile();
	}

}
