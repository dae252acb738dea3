/*
 * Wraps a native speech engine so callers can list its installed models, voices and languages,
 * load one voice, load or release extra resources and queue text for speech synthesis. Each native
 * call (init, speak, loadResource, releaseResource, destroy) is posted to a worker handler, and
 * its result is posted back to a main handler, where listeners run and the job queue changes. Each
 * TTS request becomes a TtsAudioSource placed in a FIFO queue; at most one job is current, and
 * when it completes startNextJob takes the head of the queue. load must come before generateTts,
 * and after release the state checks reject most calls.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.ThreadUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import junit.framework.Assert;

/*package*/ abstract class VocalizerBase extends Vocalizer {
    
    /*package*/ VocalizerBase(NativeVocalizer nativeVocalizer, NMTHandler workerThreadHandler) {
        _nativeVocalizer = nativeVocalizer;
        _isReleased = false;
        
        // set some reasonable defaults
        _ttsSpeed = 100;
        _ttsPitch = 100;
        _ttsVolume = 80;
        // With 5 buffered chunks of 200 ms each, generation pauses once more than 5 chunks (about
        // one second of audio) sit unread in a source.
        _ttsBufferCount = 5;
        _ttsChunkSizeMs = 200;
        // Stays UNKNOWN until load sets a PCM type, so generateTts cannot build a job before load.
        _audioType = AudioType.UNKNOWN;
        
        // Holds only jobs still waiting; the job being generated is kept in _currentTtsSource
        // instead.
        _ttsSourcesToGenerate = new LinkedList<TtsAudioSource>();
        _mainThreadHandler = Factory.createNMTHandler();
        if (workerThreadHandler == null) {
            // This runs inside the base constructor, before any subclass constructor body or field
            // initializer, so an override must not rely on subclass state that is set later.
            _workerThreadHandler = getWorkerThreadHandler();
        }
        else {
            _workerThreadHandler = workerThreadHandler;
        }
    }

    /**
     * Called only when the constructor receives no handler; the handler it returns runs every
     * native call.
     */
    protected abstract NMTHandler getWorkerThreadHandler();
    
    @Override
    public List<VocalizerModelInfo> getAvailableModels() {
		// request models of all frequencies
        return getAvailableModels(0);
    }
    
    @Override
    public final List<VocalizerModelInfo> getAvailableModels(int freqKhz) {
        List<VocalizerModelInfo> ret;
    	ArrayList<VocalizerModelJni> result = new ArrayList<VocalizerModelJni>();
        // Asks the native side to fill the list; if it reports failure, the method logs an error
        // and returns an empty list instead of null.
        if (_nativeVocalizer.listAvailableModels(result)) {
            ret = new ArrayList<VocalizerModelInfo>(result.size());
            for (VocalizerModelJni model : result) {
            	// A freqKhz of 0 keeps every model; a value such as 22 keeps only models reported
            	// at 22 kHz.
            	if (freqKhz != 0 && freqKhz != model.freqKhz) {
            		// not this model
            		continue;
            	}
                // Models whose voice name is unknown, or whose language differs from that voice's
                // language (compared ignoring case), are logged and left out.
                VocalizerVoice voice = VocalizerVoice.findByName(model.voice);
                if (voice != null) {
                    if (voice.language.name.equalsIgnoreCase(model.language)) {
                        ret.add(new VocalizerModelInfo(voice, model.freqKhz, model.model));
                    } else {
                        Logger.warn(this, "Language name " + model.language + 
                        		" doesn't match " + voice.name + "'s language " + voice.language.name);
                    }
                } else {
                    Logger.warn(this, "Unable to find Vocalizer voice " + model.voice);
                }
            }
        } else {
            Logger.error(this, "Unable to detect supported Vocalizer models");
            ret = new ArrayList<VocalizerModelInfo>();
        }
        
        return ret;
    }
    
    @Override
    public final List<VocalizerVoice> getAvailableVoices(int freqKhz) {
        return getAvailableVoices(freqKhz, null);
    }

    @Override
    public final List<VocalizerVoice> getAvailableVoices(int freqKhz, VocalizerLanguage lang) {
        VocalizerVoice[] langVoices = null;
        if (lang != null) {
            langVoices = lang.voices;
        }
        // Each voice appears once, in the order its first model was listed; with a language given,
        // a voice is kept only if it is among that language's voices.
        List<VocalizerModelInfo> modelInfos = getAvailableModels(freqKhz);
        List<VocalizerVoice> ret = new ArrayList<VocalizerVoice>(modelInfos.size());
        
        for (VocalizerModelInfo modelInfo : modelInfos) {
            VocalizerVoice voice = modelInfo.voice;
            if (ret.contains(voice)) {
                continue;
            }
            
            if (langVoices != null) {
                boolean matchFound = false;
                for (VocalizerVoice langVoice : langVoices) {
                    // Null entries in the language's voice array are skipped, and matching uses
                    // equals.
                    if (langVoice != null && langVoice.equals(voice)) {
                        matchFound = true;
                        break;
                    }
                }
                if (!matchFound) {
                    continue;
                }
            }
            
            ret.add(voice);
        }
        return ret;
    }
    
    @Override
    public final List<VocalizerLanguage> getAvailableLanguages(int freqKhz) {
        List<VocalizerModelInfo> modelInfos = getAvailableModels(freqKhz);
        List<VocalizerLanguage> ret = new ArrayList<VocalizerLanguage>(modelInfos.size());
        
        for (VocalizerModelInfo modelInfo : modelInfos) {
            // Several voices or sample rates can share a language, so each language is added only
            // the first time it is seen.
            if (!ret.contains(modelInfo.voice.language)) {
                ret.add(modelInfo.voice.language);
            }
        }
        return ret;
    }

    @Override
    public void release(final ReleaseListener listener) {
    	Checker.checkState(this, !_isReleased);
    	
    	// cancelTts checks that the object is not yet released, so it has to run before
    	// _isReleased is set or it would fail.
    	cancelTts();
    	_isReleased = true;
    	// The native instance is destroyed on the worker thread, and the listener is then called
    	// on the main thread.
    	_workerThreadHandler.post(new Runnable() {
			@Override
			public void run() {
                _nativeVocalizer.destroy();
                if (listener != null) {
                	_mainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onReleased(VocalizerBase.this);
					}});
                }
			}});
    }

    @Override
    public void release() {
    	Checker.checkState(this, !_isReleased);

        release(null);
    }
    
    @Override
    public void load(VocalizerConfig config, final LoadListener onLoadListener) {
    	Checker.checkArgForNull("config", config);
    	
    	// _isLoaded becomes true before the native init finishes, so generateTts can queue jobs
    	// straight away.
    	loadInternal(config, onLoadListener);
    }

    @Override
    public void load(VocalizerConfig config) {
        load(config, null);
    }
    
    private void loadInternal(final VocalizerConfig config, final LoadListener onLoadListener) {
    	Checker.checkState(this, !_isReleased);

        // XXX if Vocalizer is already loaded, perhaps we should unload it first
    	// XXX to make sure native resources are not leaked
        
        // Set this to true early to avoid a possible race if
        // generateTts() is called before init() returns.
        _isLoaded = true;
        // A first guess at the output format, taken from the configured rate: 16 kHz gives PCM
        // 16-bit at 16000 Hz. The native init result replaces it when that result is non-null.
        _audioType = new AudioType(AudioType.Encoding.PCM_16, getFrequencyInHz(config.freqKhz));
        
        // Perform the init asynchronously
        _workerThreadHandler.post(new Runnable() {
        	@Override
        	public void run() {
        		final AudioType result = _nativeVocalizer.init(config.language, config.voice, config.freqKhz, config.gender);
        		_mainThreadHandler.post(new Runnable() {
        			@Override
        			public void run() {
                        if (result != null) {
                            _audioType = result;
                        }
                        if (onLoadListener != null) {
                            // The listener gets false when the native init returned null; in that
                            // case _audioType keeps the guessed format.
                            onLoadListener.onLoaded(VocalizerBase.this, result != null);
                        }
        			}
        		});
            }
        });
    }
    
    @Override
    public void setTtsSpeed(int speed) {
    	Checker.checkState(this, !_isReleased);

        if (speed < 50) {
            speed = 50;
        } else if (speed > 400) {
            speed = 400;
        }
        // Speed is clamped to 50 through 400 (30 becomes 50, 500 becomes 400). Like pitch and
        // volume, it is copied into each job when generateTts runs, so a change affects only later
        // jobs.
        _ttsSpeed = speed;
    }

    @Override
    public void setTtsPitch(int pitch) {
    	Checker.checkState(this, !_isReleased);
        
        if (pitch < 50) {
        	pitch = 50;
        } else if (pitch > 200) {
        	pitch = 200;
        }
    	// Clamped to 50 through 200.
    	_ttsPitch = pitch;
    }

    @Override
    public void setTtsVolume(int volume) {
    	Checker.checkState(this, !_isReleased);

    	if (volume < 0) {
    		volume = 0;
    	} else if (volume > 100) {
    		volume = 100;
    	}
    	// Clamped to 0 through 100.
    	_ttsVolume = volume;
    }
    
    @Override
    public void setAudioChunkSize(int timeInMs) {
    	Checker.checkState(this, !_isReleased);

    	if (timeInMs < 20) {
    		timeInMs = 20;
    	}
    	// Only a lower bound of 20 ms applies; larger values are kept as given.
    	_ttsChunkSizeMs = timeInMs;
    }
    
    @Override
    public void setAudioChunkBufferCount(int count) {
    	Checker.checkState(this, !_isReleased);

        // Zero becomes 1, -1 means no limit, and any value below -1 becomes -1 (so -5 becomes -1);
        // positive counts stay as they are.
        if (count == 0) {
            count = 1;
        }
    	if (count < -1) {
    		count = -1; /* no limit */
    	}
    	_ttsBufferCount = count;
    }
    
    @Override
    public TtsAudioSource generateTts(String text, TtsListener listener, Object listenerData) {
        Checker.checkArgForNull("text", text);

        Data.Dictionary inputParam = new Data.Dictionary();
        // Plain text goes through the dictionary form with type "text", so both entry points build
        // jobs the same way.
        inputParam.put("tts_input", text);
        inputParam.put("tts_type", "text");
        return generateTts(inputParam, listener, listenerData);
    }

    @Override
    public TtsAudioSource generateTts(Data.Dictionary param, TtsListener listener, Object listenerData) {
        Checker.checkArgForNull("param", param);
    	Checker.checkState(this, !_isReleased);
    	Checker.checkState(this, _isLoaded);
        Assert.assertNotNull(_audioType);
        
        String type = param.getString("tts_type").value;
        // Only the exact value "ssml" turns on SSML; any other type is spoken as plain text.
        boolean ssml = type.equals("ssml");
		// The job takes a snapshot of speed, pitch, volume, chunk length, per-chunk sample count
		// from the current audio type, and buffer count.
		TtsAudioSource src = new TtsAudioSource(this, 
				param.getString("tts_input").value, ssml, 
                _ttsSpeed, _ttsPitch, _ttsVolume, 
                _ttsChunkSizeMs, _audioType.getSampleCount(_ttsChunkSizeMs), 
                _ttsBufferCount, new TtsAudioSource.JobCompleteListener() {
        	@Override
        	public void onComplete(TtsAudioSource src) {
        		// If the finished job is the current one, native generation is cancelled and the
        		// next queued job starts. A job that finishes while still queued is only removed
        		// from the queue.
        		if (_currentTtsSource == src) {
        	        _currentTtsSource = null;
        	        _nativeVocalizer.cancel();
        	        startNextJob();
                } else {
                	_ttsSourcesToGenerate.remove(src);
                }
        	}
        }, listener, listenerData);
		_ttsSourcesToGenerate.add(src);
    	// Generation starts at once only when no job is current; otherwise the new job waits for
    	// the current one to finish.
    	if (_currentTtsSource == null) {
    		startNextJob();
    	}
    	return src;
    }

    @Override
    public void cancelTts() {
    	Checker.checkState(this, !_isReleased);
    	
    	Logger.debug(this, "Canceling " + (_ttsSourcesToGenerate.size() +
    			((_currentTtsSource == null) ? 0 : 1)) + " TTS jobs");

    	// The current job and all queued jobs are gathered and the queue state is cleared before
    	// any job is cancelled. As a result, if a cancel fires the completion listener, that
    	// listener finds no current job and an empty queue, and starts nothing.
    	ArrayList<TtsAudioSource> sourcesToCancel = new ArrayList<TtsAudioSource>(
    			_ttsSourcesToGenerate.size() + 1);
    	if (_currentTtsSource != null) {
    		sourcesToCancel.add(_currentTtsSource);
    		_currentTtsSource = null;
    		_nativeVocalizer.cancel();
    	}
    	sourcesToCancel.addAll(_ttsSourcesToGenerate);
    	_ttsSourcesToGenerate.clear();
    	for (TtsAudioSource ttsSource : sourcesToCancel) {
    		ttsSource.cancel();
    	}
    }
    
    @Override
    public void loadResource(final String resourceFileName, 
    		final String resourceMimeType, final ResourceLoadListener listener) {
    	Checker.checkState(this, !_isReleased);
    	Checker.checkStringArgForNullOrEmpty("fileName", resourceFileName);
    	Checker.checkStringArgForNullOrEmpty("mimeType", resourceMimeType);
        // The native load runs on the worker thread, and its boolean result reaches the listener
        // on the main thread.
        _workerThreadHandler.post(new Runnable() {
        	@Override
        	public void run() {
                final boolean result = _nativeVocalizer.loadResource(resourceFileName, resourceMimeType);
        		_mainThreadHandler.post(new Runnable() {
        			@Override
        			public void run() {
        				if (listener != null) {
    	                    listener.onLoaded(VocalizerBase.this, result);
        				}
        			}
        		});
            }
        });
    }
    
    @Override
    public void releaseResource(final String resourceFileName, final ResourceReleaseListener listener) {
    	Checker.checkState(this, !_isReleased);
    	Checker.checkStringArgForNullOrEmpty("fileName", resourceFileName);
        // The release runs on the worker thread, and the listener is called afterwards on the main
        // thread.
        _workerThreadHandler.post(new Runnable() {
        	@Override
        	public void run() {
                _nativeVocalizer.releaseResource(resourceFileName);
        		_mainThreadHandler.post(new Runnable() {
        			@Override
        			public void run() {
        				if (listener != null) {
    	                    listener.onReleased(VocalizerBase.this);
        				}
        			}
        		});
            }
        });
    }
    
    
    @Override
    public void enableVerboseAndroidLogging(boolean enable) {
        _nativeVocalizer.enableVocalizerVerboseLogging(enable);
    }
    
    @Override
    public AudioType getAudioType() {
        // Before load's native init completes, this returns the format guessed from the config, or
        // UNKNOWN if load was never called.
        return _audioType;
    }
    
    // Starts the next TTS job in the queue
    private void startNextJob() {
    	if (!_ttsSourcesToGenerate.isEmpty()) {
    		// The job becomes current and is started before its native generation is posted.
    		final TtsAudioSource ttsSource = _ttsSourcesToGenerate.removeFirst();
    		_currentTtsSource = ttsSource;
            Logger.debug(this, "Generating TTS for '" + ttsSource._text + "'");
    		ttsSource.start();
    		commenceGenerating(ttsSource);
    	}
    }

    // Actually invokes _nativeVocalizer.speak()
    private void commenceGenerating(final TtsAudioSource ttsSource) {
		Assert.assertEquals(ttsSource, _currentTtsSource);
		_workerThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// Runs on the worker thread, and the native side calls onNewChunk for each chunk
				// it produces.
				boolean result = _nativeVocalizer.speak(ttsSource._text, ttsSource._ssml, 
                        ttsSource._speed, ttsSource._pitch, ttsSource._volume, 
						ttsSource._msPerChunk, new NativeVocalizer.SpeakListener() {
					@Override
					public void onNewChunk(final AudioChunk chunk, final boolean finished) {
                        // Backpressure: the number of chunks to wait for is the unread count minus
                        // the buffer count. With 5 allowed, 8 unread and 200 ms chunks, this
                        // thread sleeps 600 ms before handing on the chunk; a count of -1 never
                        // waits.
                        if (ttsSource._bufferCount >= 0) {
                            // we only wait if buffering is configured (bufferCount >= 0)
                            
                            // We wait in order to not call addChunk() faster than
                            // getting audio out of the audio source.
                            int allowableAmount = ttsSource._bufferCount;
                            int currentAmount = ttsSource.getChunksAvailable();
                            int chunksToWait = currentAmount - allowableAmount;
                            int timeToWait = chunksToWait * ttsSource._msPerChunk;
                            if (timeToWait > 0) {
                                Logger.debug(this, "Wait " + timeToWait + "ms before generating more audio...");
                                ThreadUtils.sleep(timeToWait);
                            }
                        }
						_mainThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								// A chunk arriving after its job was cancelled or replaced is
								// dropped here on the main thread.
								if (ttsSource == _currentTtsSource) {
                                    if (ttsSource.isComplete()) {
                                        Logger.error(VocalizerBase.this, 
                                                "TTS job was completed, but still in queue!");
                                        // This should never happen. If it does, we're in very bad shape.
                                        Assert.assertTrue(false);
                                        _currentTtsSource = null;
                                    } else {
                                        // The last callback may carry no chunk and only the
                                        // finished flag, so adding a chunk and completing the job
                                        // are handled separately.
                                        if (chunk != null) {
    										ttsSource.addChunk(chunk);
    									}
    									if (finished){
    									    Logger.debug(VocalizerBase.this, 
    									            "Finished generating TTS for '" + ttsSource._text + "'");
    										ttsSource.complete(true);
    									}
                                    }
								}
							}
						});
					}
				});
				// When speak reports failure, the job is cancelled on the main thread.
				if (!(result)) {
					_mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							ttsSource.cancel();
						}
					});
				}
			}
		});
	}
    
    // Gets the frequency in Hz, given the frequency in kHz
    // Returns 22050 if the frequency in kHz was invalid
    private int getFrequencyInHz(int freqKhz) {
        // Maps 22 to 22050, 16 to 16000, 11 to 11025 and 8 to 8000; any other value, such as 44,
        // gives 22050.
        switch (freqKhz) {
            case 22:
                return 22050;
            case 16:
                return 16000;
            case 11:
                return 11025;
            case 8:
                return 8000;
            default:
                return 22050; // default
        }
    }
    
	private final NativeVocalizer _nativeVocalizer;

    private final NMTHandler _workerThreadHandler;

    private final NMTHandler _mainThreadHandler;
    
	/**
	 * Set when load begins, not when the native init succeeds.
	 */
	private boolean _isLoaded;
	
	private boolean _isReleased;
	
	private int _ttsSpeed;

	private int _ttsPitch;

	private int _ttsVolume;

	private int _ttsChunkSizeMs;
	
	private int _ttsBufferCount;
	
	/**
	 * The job whose audio is being generated, or null when idle; only chunks for this job are
	 * accepted.
	 */
	private TtsAudioSource _currentTtsSource;
	
	private final LinkedList<TtsAudioSource> _ttsSourcesToGenerate;
	
	private AudioType _audioType;
}
