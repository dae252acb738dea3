/*
 * Plays call-related sounds: tone and ringtone resources streamed through an AudioTrack on a
 * background thread, DTMF keys through a SoundPool, and call PCM written either directly or
 * gathered in a jitter buffer. The Context constructor sets up audioManager, the track and the
 * SoundPool; the sampleRate constructor only records the rate and minimum buffer. playTone and
 * playRingtone set ringResourceId and streamType, raise the ringing flag and start streamRing,
 * which repeats the resource until stopRinging clears the flag. startCallAudio replaces the track
 * for call audio, which writeDirect, writeBytes and playWithJitter then feed, the last two
 * skipping their writes while writeDirect is inside its write.
 */
package com.norvato.tlsipsdk.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.SoundPool;

import com.norvato.tlsipsdk.R;
import com.norvato.tlsipsdk.session.SipController2;
import com.norvato.tlsipsdk.util.Log;

import java.io.InputStream;
import java.nio.ShortBuffer;
import java.util.HashMap;

public class TonePlayer
{
    private static String TAG = "SipSDK_Player";
    /**
     * Holds up to samplesPerPacket * jitterFrameCount shorts between flushes; reallocated when a
     * larger frame is needed.
     */
    private ShortBuffer jitterBuffer;
    /**
     * A count of shorts: samples per packet times packets per flush.
     */
    int frameBytes;
    /**
     * Packets put into jitterBuffer since the last flush.
     */
    int jitterCount = 0;
    /**
     * Capacity of the current jitterBuffer in shorts; 0 before the first packet, which forces the
     * first allocation.
     */
    int jitterBufferSize = 0;
    /**
     * The Context constructor sizes its track at the default 8000 Hz.
     */
    private int sampleRate = 8000, ringResourceId, streamType = 0, minBufferSize;// AudioManager.STREAM_VOICE_CALL = 0
    /**
     * Shared with the ring thread: streamRing keeps repeating the resource while this is true.
     */
    public boolean ringing = false;
    /**
     * True only while writeDirect is inside its write; writeBytes and playWithJitter drop their
     * data during that time.
     */
    private boolean directWriting = false;
    private AudioTrack audioTrack;
    private SoundPool soundPool;
    private HashMap<Integer, Integer> dtmfSoundIds;
    private Context context;
    public AudioManager audioManager;
    private InputStream ringtoneStream;

    /**
     * Keys into dtmfSoundIds; zero maps to 10, star to 11 and pound to 12, so each key has a
     * distinct code.
     */
    private final int dtmfOne = 1,
            dtmfTwo = 2,
            dtmfThree = 3,
            dtmfFour = 4,
            dtmfFive = 5,
            dtmfSix = 6,
            dtmfSeven = 7,
            dtmfEight = 8,
            dtmfNine = 9,
            dtmfZero = 10,
            dtmfStar = 11,
            dtmfPound = 12;

    /**
     * Only records the rate and minimum buffer; audioManager, audioTrack and soundPool stay null,
     * so the methods that use them need the Context constructor.
     */
    public TonePlayer(int sampleRate)
    {
        this.sampleRate = sampleRate;
        minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
    }

    public TonePlayer(Context context1)
    {
        context = context1;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Math.round(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * 0.8);
        // Five single-step raises of the voice-call stream, each capped by the platform at the
        // stream maximum.
        audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
        audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
        audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
        audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
        audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
        minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Built at the default 8000 Hz, because this constructor leaves sampleRate unchanged, with
        // twice the minimum buffer.
        audioTrack = new AudioTrack(streamType, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 2 * minBufferSize, AudioTrack.MODE_STREAM);
        audioTrack.play();

        // Up to 10 sounds at once on the music stream; the last argument is the sample-rate
        // conversion quality.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
        dtmfSoundIds = new HashMap<>();

        // Each load returns the pool's sound id, stored under the key code so playLocalSound can
        // look it up.
        dtmfSoundIds.put(dtmfZero, soundPool.load(this.context, R.raw.dtmf_0, 1));
        dtmfSoundIds.put(dtmfOne, soundPool.load(this.context, R.raw.dtmf_1, 1));
        dtmfSoundIds.put(dtmfTwo, soundPool.load(this.context, R.raw.dtmf_2, 1));
        dtmfSoundIds.put(dtmfThree, soundPool.load(this.context, R.raw.dtmf_3, 1));
        dtmfSoundIds.put(dtmfFour, soundPool.load(this.context, R.raw.dtmf_4, 1));
        dtmfSoundIds.put(dtmfFive, soundPool.load(this.context, R.raw.dtmf_5, 1));
        dtmfSoundIds.put(dtmfSix, soundPool.load(this.context, R.raw.dtmf_6, 1));
        dtmfSoundIds.put(dtmfSeven, soundPool.load(this.context, R.raw.dtmf_7, 1));
        dtmfSoundIds.put(dtmfEight, soundPool.load(this.context, R.raw.dtmf_8, 1));
        dtmfSoundIds.put(dtmfNine, soundPool.load(this.context, R.raw.dtmf_9, 1));

        dtmfSoundIds.put(dtmfStar, soundPool.load(this.context, R.raw.dtmf_m, 1));
        dtmfSoundIds.put(dtmfPound, soundPool.load(this.context, R.raw.dtmf_g, 1));
    }

    /**
     * Runs on the thread started by playTone or playRingtone. Each pass reopens ringResourceId and
     * writes it in buffer-sized chunks until the stream ends, so the sound repeats while ringing
     * is true. The flag is also checked between chunks, so a stop takes effect after the current
     * chunk write.
     */
    private void streamRing()
    {
        // Chunk size in bytes, equal to the buffer the Context constructor gives its track.
        int audioBufferLength = 2 * minBufferSize;

        byte[] audioBuffer = new byte[audioBufferLength];
        int audioBufferReadLength;

        try
        {
            while (ringing)
            {
                try
                {

                    // Reopened on each pass so the resource plays again from its start.
                    InputStream stream = context.getResources().openRawResource(ringResourceId);
                    audioBufferReadLength = stream.read(audioBuffer);

                    Log.d(TAG, "playaudio play_ring id : " + ringResourceId);
                    while (audioBufferReadLength != -1 && ringing)
                    {
                        if (audioTrack != null)
                        {
                            audioTrack.write(audioBuffer, 0, audioBufferLength);
                        }
                        else
                        {
                            // keeps waiting for a track without reading further
                            Log.d(TAG, "audio track is not initialised ");
                            continue;
                        }
                        audioBufferReadLength = stream.read(audioBuffer);
                    }
                    stream.close();
                    // Reach the end of the file, quit playing
                }
                catch (Exception e)
                {
                    // An error in one pass is logged, and the outer loop starts another pass while
                    // ringing is still true.
                    Log.d(TAG, "play_ring() error : " + e.toString());
                }
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "Play.play_ring() error : " + e.toString());
        }
    }

    // route everything to phone caller/receiver
    public void routeAudioToCall()
    {
        Log.d(TAG, "playAudioWithCall()");
        // With the speakerphone off, output goes back to the earpiece.
        audioManager.setSpeakerphoneOn(false);
    }

    public void playDtmf(char number, int duration)
    {
        int code;
        // Any character other than 0-9, * and # returns without sound.
        switch (number)
        {
            case '1':
                code = dtmfOne;
                break;
            case '2':
                code = dtmfTwo;
                break;
            case '3':
                code = dtmfThree;
                break;
            case '4':
                code = dtmfFour;
                break;
            case '5':
                code = dtmfFive;
                break;
            case '6':
                code = dtmfSix;
                break;
            case '7':
                code = dtmfSeven;
                break;
            case '8':
                code = dtmfEight;
                break;
            case '9':
                code = dtmfNine;
                break;
            case '0':
                code = dtmfZero;
                break;
            case '*':
                code = dtmfStar;
                break;
            case '#':
                code = dtmfPound;
                break;
            default:
                return;
        }
        // The last argument reaches SoundPool.play as the playback rate, and 1 keeps normal speed.
        playLocalSound(code, 1);
    }

    /**
     * Releases any existing track and builds one at the given rate, with a buffer of minBufferSize
     * bytes as last computed by a constructor.
     */
    public void startCallAudio(int sampleRate)
    {
        Log.d(TAG, "playAudioWithCall(" + sampleRate + ")");
        this.sampleRate = sampleRate;
        streamType = 0;// AudioManager.STREAM_VOICE_CALL;
        if (audioTrack != null)
        {
            audioTrack.release();
        }
        audioTrack = new AudioTrack(streamType, this.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
        audioTrack.play();
    }

    public void playLocalSound(int resId, float durationSeconds)
    {
        Log.d(TAG, "playLocalSound " + resId);

        // Scales the sound by the music stream's current level over its maximum: volume 6 of 15
        // gives 0.4 for both channels. playDtmf only passes codes that were loaded in the
        // constructor.
        int maxVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float percent = (float) maxVolume / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        soundPool.play(dtmfSoundIds.get(resId), percent, percent, 1, 0, durationSeconds);
    }

    /**
     * directWriting is raised around the blocking write so writeBytes and playWithJitter calls
     * made meanwhile skip theirs.
     */
    public void writeDirect(byte[] bytes)
    {
        directWriting = true;
        audioTrack.write(bytes, 0, bytes.length);
        directWriting = false;
    }

    int jitterFrameCount = 0;
    int samplesPerPacket = 0;
    short[] previousBuffer;

    /**
     * Collects jitterFrameCount packets in jitterBuffer and writes them in one call. With
     * 160-sample packets and a count of 3, frameBytes is 480: the third packet brings jitterCount
     * to 3, the 480 samples are written and the buffer is cleared.
     */
    public void playWithJitter(short[] shorts, int jitterFrameCount)
    {
        try
        {
            if (!directWriting)
            {
                // collect jitterFrameCount packets, then write them to the track in one go
                this.jitterFrameCount = jitterFrameCount;

                samplesPerPacket = shorts.length;
                frameBytes = samplesPerPacket * jitterFrameCount;

                // Reallocates on the first call or when packet length or count grew; any partial
                // frame gathered under the old size is written first so it is not lost. A smaller
                // frame keeps the larger buffer.
                if (jitterBufferSize < frameBytes || jitterBufferSize == 0)
                {
                    try
                    {
                        // Play any existing jitter buffer
                        if (jitterCount != 0)
                        {
                            Log.d(TAG, "PlayAudioWithJitter JitterCountNow中間發生packet size改變 ");
                            audioTrack.write(jitterBuffer.array(), 0, jitterBuffer.position());
                        }
                    }
                    catch (Exception e)
                    {
                        Log.d(TAG, "PlayAudioWithJitter Error (Play buffer內舊的聲音 ");
                    }

                    Log.d(TAG, "PlayAudioWithJitter old size=" + jitterBufferSize + "  new size=" + frameBytes);
                    jitterBuffer = ShortBuffer.allocate(frameBytes);
                    jitterBufferSize = frameBytes;
                }

                jitterBuffer.put(shorts);
                jitterCount++;

                // The flush counts packets, not samples, so packets of differing length still
                // flush after jitterFrameCount puts.
                if (jitterCount >= this.jitterFrameCount)
                {
                    jitterCount = 0;
                    // Writes only the part of the backing array filled since the last clear.
                    previousBuffer = jitterBuffer.array();
                    audioTrack.write(previousBuffer, 0, jitterBuffer.position());
                    if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
                    {
                        audioTrack.play();
                    }

                    // clear resets the position to 0 without zeroing, so the next frame overwrites
                    // the same array.
                    jitterBuffer.clear();
                }

            }
        }
        catch (IllegalStateException e)
        {
        }
        catch (Exception e)
        {
            // Other errors, such as BufferOverflowException from a put that does not fit, get a
            // fresh buffer of frameBytes shorts; jitterCount keeps its value.
            jitterBuffer = ShortBuffer.allocate(frameBytes);
            Log.d(TAG, "PlayAudioWithJitter old size=" + jitterBufferSize + "  new size=" + frameBytes);
            Log.d(TAG, "player PlayAudioWithJitter error" + e.toString());
        }
    }

    public void routeAudioToSpeaker()
    {
        Log.d(TAG, "playAudioWithSpeaker()");
        // With the speakerphone on, output goes to the loudspeaker.
        audioManager.setSpeakerphoneOn(true);
    }

    /**
     * Values 0 and 1 use the voice-call type and 2 uses music; any other value keeps the previous
     * resource and type. streamType only steers the volume methods, since the existing track keeps
     * the stream it was built with.
     */
    public void playTone(int which)
    {
        if (which == 0)
        {
            ringResourceId = R.raw.busy_60;
            streamType = 0;// AudioManager.STREAM_VOICE_CALL;
        }
        else if (which == 1)
        {
            ringResourceId = R.raw.disconnect_30;
            streamType = 0;// AudioManager.STREAM_VOICE_CALL;
        }
        else if (which == 2)
        {
            ringResourceId = R.raw.dtmf_m;
            streamType = AudioManager.STREAM_MUSIC;
        }

        ringing = true;
        // A new thread is needed because streamRing blocks until ringing is cleared.
        Thread ring = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                streamRing();
            }
        });
        ring.start();
    }

    public void writeBytes(byte[] data)
    {
        if (!directWriting)
            audioTrack.write(data, 0, data.length);
    }

    /**
     * Adjusts whichever stream the last tone or ringtone chose and returns that stream's new
     * index.
     */
    public int raiseVolume()
    {
        audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
        int cur = audioManager.getStreamVolume(streamType);
        Log.e(TAG, "volume RAISE:" + cur + ",MAX=" + audioManager.getStreamMaxVolume(streamType));
        return cur;
    }

    /**
     * Value 0 plays SipController2.dialToneRes on the voice-call type; every other value plays
     * ringbackToneRes on music.
     */
    public void playRingtone(int which)
    {
        if (which == 0)
        {
            ringResourceId = SipController2.dialToneRes;
            streamType = AudioManager.STREAM_VOICE_CALL;
        }
        else
        {
            ringResourceId = SipController2.ringbackToneRes;
            streamType = AudioManager.STREAM_MUSIC;
        }
        ringing = true;
        Thread ring = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                streamRing();
            }
        });
        ring.start();
    }

    public int lowerVolume()
    {
        audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
        int cur = audioManager.getStreamVolume(streamType);
        Log.e(TAG, "volume LOWER:" + cur + ",MAX=" + audioManager.getStreamMaxVolume(streamType));
        return cur;
    }

    public int getStreamType()
    {
        return streamType;
    }

    /**
     * The flag is cleared on a new thread, so this returns at once and the ring thread ends after
     * its current chunk write.
     */
    public void stopRinging()
    {
        Thread ring = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ringing = false;
            }
        });
        ring.start();
    }

    public void releaseAudioTrack()
    {
        if (audioTrack != null)
        {
            audioTrack.stop();
            audioTrack.release();
        }
    }
}
