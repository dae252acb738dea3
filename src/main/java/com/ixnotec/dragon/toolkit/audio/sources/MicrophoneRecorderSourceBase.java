/*
 * Records 16-bit PCM from the Android microphone through AudioRecord and hands it to the
 * RecorderSource base in short chunks. startRecordingInternal sizes the record buffer and the
 * per-read sample count, starts recording, and calls the marker listener once by hand. After that,
 * each marker callback reads one chunk, re-arms the marker and schedules a fallback read on a
 * Handler in case no further marker arrives. readBuffer turns the samples read into chunks,
 * stamped from a start time that is dated back by the first read's duration. stopRecordingInternal
 * and cleanup set _done, which makes every later callback and read do nothing, and subclasses
 * build the concrete chunk type in createNewAudioChunk.
 */
package com.ixnotec.dragon.toolkit.audio.sources;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.AudioType.Encoding;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.ObjectUtils;

import junit.framework.Assert;

/**
 * This class listens for audio data coming from a microphone.
 * 
 */
public abstract class MicrophoneRecorderSourceBase<AudioChunkType extends AbstractAudioChunk> extends RecorderSource<AudioChunkType> {
   	/**
   	 * Every rate maps to the same encoding constant, which startRecordingInternal passes to
   	 * getBufferSizeInBytes as the per-sample size.
   	 */
   	private static final int PCM_8K_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int PCM_11K_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int PCM_16K_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int PCM_22K_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int PCM_44K_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int PCM_48K_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
   
    /**
     * Defaults used by the shorter constructors: a 400 ms record buffer and 20 ms read chunks.
     */
    private static final int PCM_BUFFER_LENGTH_IN_MILLISECS = 400; 
    private static final int PCM_CHUNK_LENGTH_IN_MILLISECS = 20;
    private static final int DEFAULT_AUDIO_SOURCE = MediaRecorder.AudioSource.VOICE_RECOGNITION;
    
    private final int _bufferLengthInMs;
    private final int _chunkLengthInMs;
    
    /**
     * Counts 16-bit samples (shorts) across all channels, not bytes; it is set anew on each start.
     */
    private int _readBufferSize;
	/**
	 * _startTimestamp is fixed on the first read after a start, and _totalRead counts samples
	 * delivered since that start; together they stamp each chunk.
	 */
	private long _startTimestamp;
    private int _totalRead;
    private int _sourceType;
	
    private AudioType _audioType;
    private AudioRecord _recorder;
    private boolean _done;
	private Handler _fallbackReadHandler;
    private Runnable _fallBackReadRunnable;
    
    /**
     * Subclasses may change these before recording starts. channelCount must agree with
     * channelConfig, since it scales both the buffer size and _readBufferSize.
     */
    protected int channelConfig=AudioFormat.CHANNEL_IN_MONO;
    protected int channelCount=1;
    
    /**
     * The microphone only works to record PCM audio.
     */
    protected MicrophoneRecorderSourceBase(AudioType audioType) {
        this(audioType, PCM_BUFFER_LENGTH_IN_MILLISECS, null);
    }
    
    /**
     * The microphone only works to record PCM audio.
     */
    protected MicrophoneRecorderSourceBase(int pSourceType, AudioType audioType) {
        this(pSourceType, audioType, PCM_BUFFER_LENGTH_IN_MILLISECS, null);
    }
    
    /**
     * The microphone only works to record PCM audio.
     */
    protected MicrophoneRecorderSourceBase(AudioType audioType, NMTHandler application) {
        this(audioType, PCM_BUFFER_LENGTH_IN_MILLISECS, application);
    }
    
    /**
     * The microphone only works to record PCM audio.
     */
    protected MicrophoneRecorderSourceBase(AudioType audioType, int bufferLengthInMs, NMTHandler application) {
        this(DEFAULT_AUDIO_SOURCE, audioType, bufferLengthInMs, application);
    }
    
    protected MicrophoneRecorderSourceBase(int pSourceType, AudioType audioType, int bufferLengthMs, NMTHandler application){
        this(pSourceType, audioType, bufferLengthMs, PCM_CHUNK_LENGTH_IN_MILLISECS, application);
    }
    
    protected MicrophoneRecorderSourceBase(int pSourceType, AudioType audioType, int bufferLengthMs, int chunkLengthMs, NMTHandler application) {
        super(audioType, application);
        // Only the buffer length is checked; chunkLengthMs is taken as given.
        Checker.checkArgForCondition("bufferLengthInMs", "stricly greater than 0", bufferLengthMs > 0);
        
        _sourceType = pSourceType;
        _bufferLengthInMs = bufferLengthMs;
        _chunkLengthInMs = chunkLengthMs;
    }

	@Override
	protected boolean startRecordingInternal(AudioType audioType) {
		// A non-PCM_16 type fails this junit assertion with an AssertionFailedError instead of
		// returning false.
		Assert.assertTrue(audioType.encoding==Encoding.PCM_16);
		
		int frequency=0;
		int chunkSizeInBytes=0;
        int bufferSizeInBytes=0;
        _done=false;
        _audioType = audioType;
        _totalRead=0;

        // Any rate not listed here, 16000 included, records at 16000 Hz.
        if (_audioType.frequency==8000) {
           frequency=8000;
           chunkSizeInBytes=PCM_8K_AUDIO_FORMAT;
        } else if (_audioType.frequency==11025) {
           frequency=11025;
           chunkSizeInBytes=PCM_11K_AUDIO_FORMAT;
        } else if (_audioType.frequency==22050) {
           frequency=22050;
           chunkSizeInBytes=PCM_22K_AUDIO_FORMAT;
        } else if (_audioType.frequency==44100) {
            frequency=44100;
            chunkSizeInBytes=PCM_44K_AUDIO_FORMAT;
        } else if (_audioType.frequency==48000) {
            frequency=48000;
            chunkSizeInBytes=PCM_48K_AUDIO_FORMAT;
        } else {
            frequency=16000;
            chunkSizeInBytes=PCM_16K_AUDIO_FORMAT;
        }

        bufferSizeInBytes = getBufferSizeInBytes(chunkSizeInBytes, frequency, _bufferLengthInMs);
        
        // number of samples read for one chunk
        _readBufferSize = _chunkLengthInMs * frequency * channelCount / 1000;
         
        // The record buffer is the larger of the computed size and the platform minimum for these
        // settings.
        _recorder = new AudioRecord(_sourceType, frequency, channelConfig, AudioFormat.ENCODING_PCM_16BIT, getAdjustedBufferSizeInBytes(bufferSizeInBytes, frequency, channelConfig, AudioFormat.ENCODING_PCM_16BIT));
        
        // A recorder that did not initialize is released and the start is reported as failed.
        if (_recorder.getState() != AudioRecord.STATE_INITIALIZED) {
        	Logger.error(this, "startRecordingInternal() instantiate AudioRecord failed!!!");
        	this.cleanup();
		    return false;
        }
        
        // With 20 ms chunks at 16000 Hz mono, _readBufferSize is 320 samples, the marker is set
        // 160 frames ahead, and the fallback runs after 10 ms.
        final int notificationMarkerPosition = _readBufferSize / 2;
        final int fallbackReadPeriod = _chunkLengthInMs / 2;
		
        /* 
        	Reads are normally triggered by the AudioRecord marker notifications. In case the Android audio
        	system stops sending them, this runnable keeps reading the audio periodically.
        */
        this._fallbackReadHandler = new Handler();
        // Re-arms the marker, reads and forwards one chunk, then posts itself again each period
        // until _done is set; unlike the marker path it never signals start.
        this._fallBackReadRunnable = new Runnable() {
        	
	          	@Override
	           	public void run() {
	  	      		if ( _done ) return;
	  	      		Logger.verbose(this, "Android audio system notifications stopped, execute periodic read.");
	  	      		_recorder.setNotificationMarkerPosition(notificationMarkerPosition);
	    	  		final AbstractAudioChunk abstractAudioChunk = readBuffer();
	         	   	if ( abstractAudioChunk != null ) {
	         	   		handleNewAudio((AudioChunkType) abstractAudioChunk); 
	         	   	}         
	          		_fallbackReadHandler.postDelayed(this, fallbackReadPeriod);
	        	}
         };
        
        AudioRecord.OnRecordPositionUpdateListener updateListener = new AudioRecord.OnRecordPositionUpdateListener() {
        	
        	// Makes handleStarted fire once, on the first non-null chunk read through a marker
        	// callback.
        	private boolean _started = false;
        	
          	@Override
          	public void onMarkerReached(AudioRecord recorder) {
          		if ( _done ) return; 
          		Logger.verbose(this, "Android audio system onMarkerReached invoked");
          		// Cancelling the pending fallback and posting it again at the end means the
          		// fallback fires only if no new marker arrives within the period.
          		_fallbackReadHandler.removeCallbacks(_fallBackReadRunnable);
          		recorder.setNotificationMarkerPosition(notificationMarkerPosition);
    	  		final AbstractAudioChunk abstractAudioChunk = readBuffer();
         		if ( abstractAudioChunk != null ) {
         			if ( !_started ) {
         				_started = true;
         				handleStarted();
         			}
         			handleNewAudio((AudioChunkType) abstractAudioChunk); 
         		}         
          		_fallbackReadHandler.postDelayed(_fallBackReadRunnable, fallbackReadPeriod);
          	}

			@Override
			public void onPeriodicNotification(AudioRecord recorder) {
			}
        };

        /*
        	Reads are triggered by updates of the record position instead of a loop reading continuously.
        	The first read is started by hand right after recording begins.
         */
        _recorder.setRecordPositionUpdateListener(updateListener);
        _recorder.startRecording();
        // Recording does not reach a marker by itself at first, so this call reads the first chunk
        // and arms the marker and the fallback.
        updateListener.onMarkerReached(_recorder);		
		
		return true;
	}
	
	@Override
	protected void stopRecordingInternal() {
		// Returns at once after an earlier stop or a failed read has already run cleanup.
		if (_done) //checking if we haven't already stopped the recording
			return;
		this._fallbackReadHandler.removeCallbacks(this._fallBackReadRunnable);  //We need to clean the runnable callback.
		// One last chunk is read and forwarded before the recorder is released.
		final AudioChunkType abstractAudioChunk = readBuffer();
		if (abstractAudioChunk != null) {
			//Cleaning the buffer to the end first
			this.handleNewAudio(abstractAudioChunk);
		}
		this.cleanup();
		this.handleSourceClosed();
	}


    /**
     * Example: a sample size of 2, 16000 Hz, 400 ms and one channel give 2 * 16000 * 400 * 1 /
     * 1000 = 12800 bytes.
     */
    private int getBufferSizeInBytes(int sampleSizeInBytes, int frequency, int bufferLengthMs) {
        int bufferSizeInBytes = sampleSizeInBytes * frequency * bufferLengthMs * channelCount / 1000;
        return bufferSizeInBytes;
    }
  
    private int getAdjustedBufferSizeInBytes(final int bufferSizeInBytes, final int frequency, final int channelConfig, final int audioFormat ){
    	final int minBufferSizeinBytes = AudioRecord.getMinBufferSize(frequency, channelConfig, audioFormat);
    	// Error codes from getMinBufferSize are ignored, and the computed size is kept.
    	if ( minBufferSizeinBytes != AudioRecord.ERROR_BAD_VALUE  && minBufferSizeinBytes != AudioRecord.ERROR && minBufferSizeinBytes > bufferSizeInBytes ){
    		return minBufferSizeinBytes;
    	}
    	return bufferSizeInBytes;
    }
    
	private void cleanup() {
		// _done is set first so that callbacks still pending on the handler return without
		// touching the released recorder.
		this._done = true;
		if ( this._recorder !=  null ) {
	        if(this._recorder.getState() == AudioRecord.STATE_INITIALIZED) {
	        	Logger.debug(this,"cleanup() stop _recorder.");
		        this._recorder.stop();
	        }
	        Logger.debug(this,"cleanup() release _recorder.");
	        this._recorder.release();
		}
	}
	
	/**
	 * Fills one chunk of _readBufferSize samples, calling read repeatedly until the chunk is full
	 * or read returns a negative value.
	 */
	private AudioChunkType readBuffer() {
        if ( this._done ) return null;
        final short[] dataArray = new short[this._readBufferSize];			
        int readLen = 0;
        int bytesToRead = this._readBufferSize;
        do {
        	int read = this._recorder.read(dataArray, readLen, bytesToRead);
	        if (read<0) break;
	        readLen += read;
	        bytesToRead -= read;
		} while ( bytesToRead > 0 );
        
        
        short[] subarray = dataArray;
        // A chunk with no samples ends recording: the recorder is released and the source is
        // closed with false.
        if ( readLen <= 0) {
       	   	Logger.error(this, "readBuffer() _recorder.read() didn't read any audio!!!");
       	   	this.cleanup();
       	   	this.handleSourceClosed(false);
       	   	return null;
        }
        
        // A partial read is trimmed to the samples actually read, and the chunk is still
        // delivered.
        if ( readLen < this._readBufferSize ) {
       	   	Logger.warn(this, "readBuffer() _recorder.read() didn't read expected len!!! " + readLen);
       	   	subarray = ObjectUtils.createSubArray(dataArray, 0, readLen);
        } 
        
        // On the first read, date the start back by the duration of the audio already read.
    	if(this._totalRead == 0){
    		// The first chunk's start time is set back by its own duration, so it is stamped about
    		// when its first sample was captured.
    		long delta = this._audioType.getDuration(readLen);
    		this._startTimestamp = ((SystemClock.uptimeMillis() - delta)); //getting a more accurate timestamp
    	}

    	// Each later chunk is stamped by the samples delivered before it: the second 320-sample
    	// chunk gets the start time plus getDuration(320).
    	final long timestamp = this._startTimestamp + this._audioType.getDuration(this._totalRead);
    	this._totalRead+=readLen;
    	
       	final AudioChunkType audioChunk = this.createNewAudioChunk(this._audioType, subarray, timestamp);

       	return audioChunk;
	}

    /**
     * All PCM 16 formats are supported by the microphone.
     */
    @Override
    protected boolean isCodecSupported(AudioType audioType) {
        // Only the encoding is checked here; an unlisted frequency is quietly recorded at 16000
        // Hz.
        return audioType.encoding == Encoding.PCM_16;
    }
    
	/**
	 * Subclasses wrap the samples in their own chunk type; the timestamp is in the
	 * SystemClock.uptimeMillis time base.
	 */
	protected abstract AudioChunkType createNewAudioChunk(AudioType type, final short[] data, long timestamp);
}
