/*
 * Plays mono 16-bit PCM through a streaming AudioTrack on the voice-call stream, starting at 48000
 * Hz. The constructor builds and starts the track. setAudioSessionId and resetSampleRate stop,
 * release and rebuild it with the new session or rate. writePcmBytes and writePcmShorts restart
 * playback when it is not running and switch the AudioManager to in-communication mode before each
 * write. stopAudio only returns the mode to normal, and release stops and frees the track.
 */
package com.norvato.tlsipsdk.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.norvato.tlsipsdk.util.Log;

public class AudioPlayer
{
    private static String TAG = "SipSDK_AudioPlayer";
    private AudioTrack audioTrack;
    /**
     * Smallest buffer the platform accepts for the current rate, mono, 16-bit; every track built
     * here gets four times this many bytes.
     */
    private int minBufferSize;
    private int sampleRate = 48000;
    public AudioManager audioManager;
    private Context context;
    /**
     * Session id passed to tracks built by resetSampleRate; it stays 0 until setAudioSessionId
     * stores one.
     */
    private int audioSessionId = 0;

    public int getSampleRate()
    {
        return sampleRate;
    }

    public AudioPlayer(Context context1)
    {
        Log.d(TAG, "AudioPlayer(Context c)");
        context = context1;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        Log.d(TAG, "audioManager.getMode() : " + audioManager.getMode());

        // Computed before the track so the track buffer can be four times the platform minimum,
        // leaving headroom beyond it.
        minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 4 * minBufferSize, AudioTrack.MODE_STREAM);

        // Playback starts at once, so a streaming track plays each write as soon as it arrives.
        audioTrack.play();

        Log.d(TAG, "AudioPlayer(Context c)2");
        Log.d(TAG, "audioManager.getMode() : " + audioManager.getMode());
    }

    /**
     * Stores the id for later rate changes, then replaces the track with one bound to that session
     * at the current rate and buffer size; the old track is stopped and released first so only one
     * track holds the output.
     */
    public synchronized void setAudioSessionId(int audioSessionID1)
    {
        Log.d(TAG, "AudioPlayer setAudioTrackID audioSessionID:" + audioSessionID1);
        audioSessionId = audioSessionID1;
        audioTrack.stop();
        audioTrack.release();
        audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 4 * minBufferSize, AudioTrack.MODE_STREAM, audioSessionID1);
        audioTrack.play();
    }

    public void writePcmBytes(byte[] audioBuffer)
    {
        // Plays the track again if something paused or stopped it, so the data written below is
        // heard.
        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
        {
            Log.d(TAG, "audioTrack.play()");
            audioTrack.play();
        }

        // The mode is set only when it differs, so a mode changed elsewhere during a call is put
        // back on the next packet.
        if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION)
        {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }

        // In streaming mode this write can block until the track has room for the whole array.
        audioTrack.write(audioBuffer, 0, audioBuffer.length);
    }

    public void writePcmShorts(short[] audioBuffer)
    {
        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
        {
            Log.d(TAG, "audioTrack.play()");
            audioTrack.play();
        }

        if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION)
        {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }

        // Shorts are 16-bit samples, so the length here counts samples, not bytes.
        audioTrack.write(audioBuffer, 0, audioBuffer.length);
    }

    public void stopAudio()
    {
        // Only the audio mode changes; the track keeps playing and stays allocated until release.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        Log.d(TAG, "stopAudio audioManager.getMode() : " + audioManager.getMode());
    }

    /**
     * The minimum buffer is recomputed before rebuilding because it depends on the rate, and the
     * new track reuses the stored session id. Going from 48000 to 8000 Hz gives a smaller minimum
     * and so a smaller four-times buffer.
     */
    public synchronized void resetSampleRate(int sampleRate)
    {
        Log.d(TAG, "AudioPlayer resetSampleRate 0 this.SampleRate:" + this.sampleRate + ",new SampleRate:" + sampleRate);
        this.sampleRate = sampleRate;
        minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        Log.d(TAG, "AudioPlayer resetSampleRate 1");
        audioTrack.stop();
        audioTrack.release();
        audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 4 * minBufferSize, AudioTrack.MODE_STREAM, audioSessionId);
        audioTrack.play();
    }

    public void release()
    {
        Log.d(TAG, "Release:");
        // A track whose initialization failed is skipped, since stop on an uninitialized
        // AudioTrack throws IllegalStateException.
        if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED)
        {
            Log.d(TAG, "Release2:");
            audioTrack.stop();
            audioTrack.release();
        }
    }
}
