/*
 * Delivers a whole audio input, which may be a raw resource, a file or a caller's InputStream, as
 * a queue of audio chunks in one synchronous pass. startRecordingInternal opens the input, reads
 * it buffer by buffer in prepareAudioChunks and appends every chunk to _audioChunkQueue. It then
 * signals new audio once and closes the source. Sinks later drain the queue through getAudioChunk,
 * and isActive stays true until cleanup has set _done and the queue is empty. Buffer sizes are
 * fixed per PCM rate or encoding, MP3 sizes come from Mp3HeaderParser, and SPEEX and OPUS packets
 * carry their own length prefix.
 */
package com.ixnotec.dragon.toolkit.audio.sources;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.AudioType.Encoding;
import com.ixnotec.dragon.toolkit.audio.util.Mp3HeaderParser;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTAssetFileDescriptor;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
* This recorder source reads a whole audio file, raw resource or input stream at once and delivers it as audio chunks.
*
*/
public class BurstFileRecorderSource extends RecorderSource<AudioChunk>
{
   // input files are read in buffers of this many milliseconds
   private static final int PCM_BUFFER_LENGTH_IN_MILLISECS = 400;

   /**
    * Bytes per 400 ms buffer for 16-bit mono PCM, computed as rate * 2 * 400 / 1000: 8000 Hz gives
    * 6400 bytes, 11025 gives 8820, 16000 gives 12800, 22050 gives 17640, 44100 gives 35280 and
    * 48000 gives 38400, all whole numbers.
    */
   private static final int PCM_8K_BUFFER_SIZE_IN_BYTES = 8000*2*PCM_BUFFER_LENGTH_IN_MILLISECS/1000;

   private static final int PCM_11K_BUFFER_SIZE_IN_BYTES = 11025*2*PCM_BUFFER_LENGTH_IN_MILLISECS/1000;

   private static final int PCM_16K_BUFFER_SIZE_IN_BYTES = 16000*2*PCM_BUFFER_LENGTH_IN_MILLISECS/1000;

   private static final int PCM_22K_BUFFER_SIZE_IN_BYTES = 22050*2*PCM_BUFFER_LENGTH_IN_MILLISECS/1000;

   private static final int PCM_44K_BUFFER_SIZE_IN_BYTES = 44100*2*PCM_BUFFER_LENGTH_IN_MILLISECS/1000;

   private static final int PCM_48K_BUFFER_SIZE_IN_BYTES = 48000*2*PCM_BUFFER_LENGTH_IN_MILLISECS/1000;

   // mulaw files are sent in chunks this big
   private static final int ULAW_BUFFER_SIZE_IN_BYTES = 8000*1*PCM_BUFFER_LENGTH_IN_MILLISECS/1000;
   private static final int ULAW_BUFFER_LENGTH_IN_MILLISECS = PCM_BUFFER_LENGTH_IN_MILLISECS;

   private static final int GSM_FR_BUFFER_SIZE_IN_BYTES=650;
   private static final int GSM_FR_BUFFER_LENGTH_IN_MILLISECS=400;

   private static final int AMR0_BUFFER_SIZE_IN_BYTES=260;
   private static final int AMR0_BUFFER_LENGTH_IN_MILLISECS=400;

   private static final int AMR1_BUFFER_SIZE_IN_BYTES=280;
   private static final int AMR1_BUFFER_LENGTH_IN_MILLISECS=400;

   private static final int AMR2_BUFFER_SIZE_IN_BYTES=320;
   private static final int AMR2_BUFFER_LENGTH_IN_MILLISECS=400;

   private static final int AMR3_BUFFER_SIZE_IN_BYTES=360;
   private static final int AMR3_BUFFER_LENGTH_IN_MILLISECS=400;

   private static final int AMR4_BUFFER_SIZE_IN_BYTES=400;
   private static final int AMR4_BUFFER_LENGTH_IN_MILLISECS=400;

   private static final int AMR5_BUFFER_SIZE_IN_BYTES=420;
   private static final int AMR5_BUFFER_LENGTH_IN_MILLISECS=400;

   private static final int AMR6_BUFFER_SIZE_IN_BYTES=540;
   private static final int AMR6_BUFFER_LENGTH_IN_MILLISECS=400;

	private static final int AMR7_BUFFER_SIZE_IN_BYTES=640;
	private static final int AMR7_BUFFER_LENGTH_IN_MILLISECS=400;

	private static final int MP3_128KBPS_BUFFER_SIZE_IN_BYTES=6400;
	private static final int MP3_128KBPS_BUFFER_LENGTH_IN_MILLISECS=400;

	// length-prefixed packets are read from the stream in pieces of at most this size
	private static final int PACKET_READ_CHUNK_IN_BYTES=4096;

	/**
	 * Created on the first MP3 pass and kept. It reads straight from _inputStream, so it shares
	 * the stream position with this class.
	 */
	private Mp3HeaderParser _mp3Parser;

   /**
    * Either set by a constructor or opened in prepareAudioChunks; cleanup closes it.
    */
   private InputStream _inputStream = null;
   private AudioType _audioType;
   private String _fileName;
   private boolean _littleEndian;

	/**
	 * -1 marks the file and stream constructors; prepareAudioChunks treats -1 with no file name as
	 * having nothing to open.
	 */
	private final int _resourceId;
	private final NMTContext _context;

	private final FileManager _fileManager;

   /**
    * Filled only by prepareAudioChunks and drained by getAudioChunk; together with _done it
    * decides isActive.
    */
   private LinkedBlockingQueue<AudioChunk> _audioChunkQueue;
   private boolean _done;

   private NMTAssetFileDescriptor _assetFileDesc;

   // Used when the file will be accessed from a raw resource of the given
   // context, identified by resId.
   public BurstFileRecorderSource(AudioType audioType, int resId, NMTContext context)
   {
      // No handler is passed here. isCodecSupported returns true for every type, so the condition
      // check passes for any non-null audioType.
      super(audioType,null,null);

      Checker.checkArgForNull("audioType", audioType);
      Checker.checkArgForCondition("audioType", "a type supported by this player", isCodecSupported(audioType));
      Checker.checkArgForNull("NMTContext", context);

      _audioType = audioType;
      _resourceId = resId;
		_context = context;
      _fileName = null;
      _littleEndian=true;

      _audioChunkQueue = new LinkedBlockingQueue<AudioChunk>();
      _done = false;
	  _fileManager = null;
   }

   /**
    * fileName is not checked for null; a null name sends prepareAudioChunks to the resource
    * branch, which fails because _resourceId is -1 unless a stream was set.
    */
   public BurstFileRecorderSource(AudioType audioType, String fileName, FileManager fileManager, boolean littleEndian, NMTHandler application){
       super(audioType,null,application);

       Checker.checkArgForNull("audioType", audioType);

       _audioType = audioType;
       _fileName = fileName;
       _littleEndian=littleEndian;
       _resourceId=-1;
       _context=null;
       _fileManager=fileManager;

       _audioChunkQueue = new LinkedBlockingQueue<AudioChunk>();
       _done = false;
   }

   public BurstFileRecorderSource(AudioType audioType, String fileName, FileManager fileManager, boolean littleEndian){
       this(audioType, fileName, fileManager, littleEndian, null);
   }

   public BurstFileRecorderSource(AudioType audioType, String fileName, boolean littleEndian){
       this(audioType, fileName, null, littleEndian);
   }

   public BurstFileRecorderSource(AudioType audioType, String fileName)
   {
       this(audioType, fileName, true);
   }

   // Reads the audio from the given InputStream. PCM data is expected in
   // little-endian byte order.
   public BurstFileRecorderSource(AudioType audioType, InputStream inputStream)
   {
	   this(audioType, inputStream,true);
   }

   // Use this with care! If you know the data coming from an InputStream is in
   // different byte-order, you can make this constructor do the swapping for
   // you.
   public BurstFileRecorderSource(AudioType audioType, InputStream inputStream, boolean littleEndian)
   {
	   // Chains with a null name so _resourceId is -1, then sets the stream, which makes
	   // prepareAudioChunks skip opening anything.
	   this(audioType, (String)null,littleEndian);
       _inputStream = inputStream;
   }

   @Override
   protected AudioChunk getAudioChunk(){
       AudioChunk audioChunk = null;
       if (_audioChunkQueue.size() > 0) {
           audioChunk = _audioChunkQueue.remove();
       }
       return audioChunk;
   }

   @Override
   public AudioType getAudioType()
   {
       return _audioType;
   }

   @Override
   public boolean isActive()
   {
       return (!this._done || this._audioChunkQueue.size() > 0);
   }

   @Override
   public int getChunksAvailable()
   {
       return this._audioChunkQueue.size();
   }

   /**
    * Opens the input in this order: an already given stream, then a file name, then a raw
    * resource. It picks a buffer size from the audio type and loops reading and queueing chunks
    * until the end of the stream or an error.
    */
   private void prepareAudioChunks()
   {
	   File audioFile;

	   // Create the inputstream and check the file
	   if(_inputStream==null) {
         try {

	         if(_fileName==null){

	             // The resource branch needs both a resource id and a context; without either,
	             // nothing is opened and nothing is queued.
	             if(_resourceId==-1){
	                 Logger.error(this, "prepareAudioChunks() FileInputStream has not been created!!!");
	                 return;
	             }

	             if(_context==null){
	                 Logger.error(this, "prepareAudioChunks() FileInputStream has not been created!!!");
	                 return;
	             }

		         // Access the binary resources to get an Asset File Descriptor
		         // If resource is compressed, it will return null;
		         _assetFileDesc = _context.openRawResourceFd(_resourceId);
		         // The IllegalArgumentException leaves this method and reaches whoever called
		         // startRecordingInternal.
		         if (_assetFileDesc == null) {
			         throw new IllegalArgumentException("resourceId must refer to an uncompressed resource");
		         }

		         // Get the input stream from the asset file descriptor
		         _inputStream=_assetFileDesc.createInputStream();
	         }
	         else{
	             audioFile = new File(_fileName);
	             // check if the file passed in has an absolute path
	             boolean absolutePath = audioFile.isAbsolute();
	             // Relative names go through the FileManager when one is present; absolute names,
	             // or any name without a manager, are opened with FileInputStream. For example,
	             // "a.pcm" with a manager uses openFileForReading, while "/data/a.pcm" is opened
	             // directly.
	             if (_fileManager != null && !absolutePath) {
		             _inputStream = _fileManager.openFileForReading(_fileName);
	             } else {
		             _inputStream=new FileInputStream(new File(_fileName));
	             }

	         }

         }catch(FileNotFoundException e){
             Logger.error(this, "prepareAudioChunks() FileNotFoundException!!!");
             return;
         }
	   }

	   if(_inputStream!=null){

	  	 // Number of bytes and length in ms of one buffer read at a time
	  	 // For mp3 the size comes from the parser and the length is 0
	  	 int bufferSizeInBytes = -1;
	  	 int bufferLengthInMs = PCM_BUFFER_LENGTH_IN_MILLISECS;

	  	 // Set the correct buffer size and determine the length in milliseconds
	  	 if (_audioType.encoding == Encoding.PCM_16) {
	  		   // Any other PCM rate leaves bufferSizeInBytes at -1 and buffer null, so the read
	  		   // loop logs an error and stops on its first pass.
	  		   if (_audioType.frequency == 8000) {
		        	 bufferSizeInBytes=PCM_8K_BUFFER_SIZE_IN_BYTES;
		        	 bufferLengthInMs = PCM_BUFFER_LENGTH_IN_MILLISECS;
		         }else if (_audioType.frequency == 11025) {
		        	 bufferSizeInBytes=PCM_11K_BUFFER_SIZE_IN_BYTES;
		        	 bufferLengthInMs = PCM_BUFFER_LENGTH_IN_MILLISECS;
		         }else if (_audioType.frequency == 16000) {
		        	 bufferSizeInBytes=PCM_16K_BUFFER_SIZE_IN_BYTES;
		        	 bufferLengthInMs = PCM_BUFFER_LENGTH_IN_MILLISECS;
		         }else if (_audioType.frequency == 22050) {
		        	 bufferSizeInBytes=PCM_22K_BUFFER_SIZE_IN_BYTES;
		        	 bufferLengthInMs = PCM_BUFFER_LENGTH_IN_MILLISECS;
		         }else if (_audioType.frequency == 44100) {
		        	 bufferSizeInBytes=PCM_44K_BUFFER_SIZE_IN_BYTES;
		        	 bufferLengthInMs = PCM_BUFFER_LENGTH_IN_MILLISECS;
		         }else if (_audioType.frequency == 48000) {
		        	 bufferSizeInBytes=PCM_48K_BUFFER_SIZE_IN_BYTES;
		        	 bufferLengthInMs = PCM_BUFFER_LENGTH_IN_MILLISECS;
		         }
	  	 } else {
	  		 if (_audioType.encoding == Encoding.ULAW) {
	  			 bufferSizeInBytes=ULAW_BUFFER_SIZE_IN_BYTES;
	        	 bufferLengthInMs = ULAW_BUFFER_LENGTH_IN_MILLISECS;
	  		 } else if (_audioType.encoding == Encoding.GSM_FR) {
	  			 bufferSizeInBytes=GSM_FR_BUFFER_SIZE_IN_BYTES;
	        	 bufferLengthInMs = GSM_FR_BUFFER_LENGTH_IN_MILLISECS;
	  		 } else if (_audioType.encoding == Encoding.AMR0) {
	  			 bufferSizeInBytes=AMR0_BUFFER_SIZE_IN_BYTES;
	        	 bufferLengthInMs = AMR0_BUFFER_LENGTH_IN_MILLISECS;
	  		 } else if (_audioType.encoding == Encoding.AMR1) {
	  			 bufferSizeInBytes=AMR1_BUFFER_SIZE_IN_BYTES;
	        	 bufferLengthInMs = AMR1_BUFFER_LENGTH_IN_MILLISECS;
	  		 } else if (_audioType.encoding == Encoding.AMR2) {
	  			 bufferSizeInBytes=AMR2_BUFFER_SIZE_IN_BYTES;
	        	 bufferLengthInMs = AMR2_BUFFER_LENGTH_IN_MILLISECS;
	  		 } else if (_audioType.encoding == Encoding.AMR3) {
	  			 bufferSizeInBytes=AMR3_BUFFER_SIZE_IN_BYTES;
	        	 bufferLengthInMs = AMR3_BUFFER_LENGTH_IN_MILLISECS;
	  		 } else if (_audioType.encoding == Encoding.AMR4) {
	  			 bufferSizeInBytes=AMR4_BUFFER_SIZE_IN_BYTES;
	        	 bufferLengthInMs = AMR4_BUFFER_LENGTH_IN_MILLISECS;
	  		 } else if (_audioType.encoding == Encoding.AMR5) {
	  			 bufferSizeInBytes=AMR5_BUFFER_SIZE_IN_BYTES;
	        	 bufferLengthInMs = AMR5_BUFFER_LENGTH_IN_MILLISECS;
	  		 } else if (_audioType.encoding == Encoding.AMR6) {
	  			 bufferSizeInBytes=AMR6_BUFFER_SIZE_IN_BYTES;
	        	 bufferLengthInMs = AMR6_BUFFER_LENGTH_IN_MILLISECS;
			 } else if (_audioType.encoding == Encoding.AMR7) {
				 bufferSizeInBytes=AMR7_BUFFER_SIZE_IN_BYTES;
				 bufferLengthInMs = AMR7_BUFFER_LENGTH_IN_MILLISECS;
		     } else if (_audioType.encoding==Encoding.MP3_128KBPS) {
			     // The ID3v2 tag is stripped once, before the first frame; the first size reported
			     // by the parser sizes the initial buffer.
			     if(_mp3Parser==null){
				     _mp3Parser=new Mp3HeaderParser(_inputStream);
				     _mp3Parser.stripID3v2Tag();
			     }
			     bufferSizeInBytes=_mp3Parser.getNextBufferSize();
			     bufferLengthInMs = 0;
	  		 }
	  	 }

	  	 byte[] buffer = null;
	  	 // SPEEX and OPUS set no size here, so buffer starts null; readPacket supplies a fresh
	  	 // array for each of their packets.
	  	 if (bufferSizeInBytes > 0){
	  		 buffer= new byte[bufferSizeInBytes];
	  	 }

         // Input is read buffer by buffer until the end of the stream
	  	 int audioIndex = 0;
	  	 boolean allDone = false;
         while (!allDone)
         {
	           int packetLenInBytes = 0;

         	   // The length bytes are most significant group first, so each byte shifts the total
         	   // left by 7 bits before adding its low 7 bits.
         	   if(_audioType.encoding==Encoding.SPEEX || _audioType.encoding==Encoding.OPUS)
         	   {
         		   // get speex buffer size.
         		   // Each packet is preceded by its length, written in 7-bit groups;
         		   // the high bit of a byte is set when more length bytes follow.
         		   // File format is / [buffersize][packet] / [buffersize][packet]...
         		   byte[] speexBufBytes=new byte[1];
         		   int speexBufferLen=0;
	        	   int actualRead=0;

	        	   do{

	        		   try{
	        			   actualRead=_inputStream.read(speexBufBytes);
	        		   }catch(IOException ioe){
	        			   Logger.error(this, "prepareAudioChunks() reading header _fis.read() threw " + ioe + "!!!");
	        			   actualRead=0;
	        		   }

	        		   if(actualRead!=1){
	        			   allDone=true;
	        			   break;
	        		   }

	        		   // Shifting a value above Integer.MAX_VALUE >> 7 left by 7 would overflow,
	        		   // so it is marked -1 and rejected by the length check below.
	        		   if(speexBufferLen > (Integer.MAX_VALUE >> 7)){
	        			   speexBufferLen=-1;
	        			   break;
	        		   }

	        		   speexBufferLen <<= 7;
	        		   // Example: bytes 0x81 then 0x10. The first gives 0 * 128 + 1 = 1 and has
	        		   // its high bit set; the second gives 1 * 128 + 16 = 144 and ends the
	        		   // prefix.
	        		   speexBufferLen += speexBufBytes[0] & 0x7F;

	        	   }while((speexBufBytes[0] & 0x80)!= 0);

	        	   // The end of the stream inside or before a prefix, including a normal end
	        	   // between packets, finishes the pass here with its own cleanup.
	        	   if(allDone){
	        		   Logger.debug(this, "allDone 1");
	        		   cleanup();
	        		   break;
	        	   }

	        	   // check the read length
	        	   if(speexBufferLen<=0){
	        		   // Reached for a zero length or an overflowed prefix; the pass stops without
	        		   // queueing that packet.
	        		   Logger.error(this, "prepareAudioChunks() Read file length error: speexBufferLen =" + speexBufferLen);
	        		   cleanup();
	        		   break;
	        	   }

	        	   try {
	        		   // readPacket may return fewer bytes than the prefix announced when the
	        		   // stream ends; an empty result becomes -1 and ends the loop. On an
	        		   // IOException packetLenInBytes stays 0, nothing is queued, and the loop
	        		   // goes on to the next prefix.
	        		   buffer=readPacket(speexBufferLen);
	        		   packetLenInBytes=buffer.length>0 ? buffer.length : -1;
	        	   } catch(IOException ioe){
	        		   Logger.error(this, "prepareAudioChunks() _fis.read() threw " + ioe + "!!!");
	        	   }
         	   }
         	   else if (_audioType.encoding==Encoding.MP3_128KBPS) {
		            // Each pass asks the parser for the next frame buffer size; a non-positive
		            // size ends the stream.
		            packetLenInBytes=_mp3Parser.getNextBufferSize();

		            if(packetLenInBytes>0){
		            	// The buffer is reallocated only when the frame size changes, and
		            	// fillBuffer's return value becomes the queued length.
		            	if(buffer.length!=packetLenInBytes){
		            		buffer=new byte[packetLenInBytes];
		            	}

		            	packetLenInBytes=_mp3Parser.fillBuffer(buffer);
		            } else {
		            	packetLenInBytes=-1;
		            }
                }
         	   else {
	        	   // No buffer size is known for this encoding or sample rate; nothing can be read.
	        	   if(buffer==null){
	        		   Logger.error(this, "prepareAudioChunks() no buffer size for this audio type!!!");
	        		   cleanup();
	        		   break;
	        	   }

	        	   int actualRead=0;
	  		       try {

	  		    	   // A short read is queued as it is; the next pass continues from where the
	  		    	   // stream stopped.
	  		    	   actualRead=_inputStream.read(buffer, 0, buffer.length);
	  		       } catch(IOException ioe){
		  			   Logger.error(this, "prepareAudioChunks() _fis.read() threw " + ioe + "!!!");
		  			   actualRead=-1;
	  		       }

	   			   // read returns -1 at end of stream, and a read error is treated the same, which
	   			   // ends the loop; 0 queues nothing and reads again.
	   			   packetLenInBytes=actualRead;
         	   }
         	   if (packetLenInBytes == -1) {
         		   allDone=true;
         	   }


   			   if (packetLenInBytes > 0) {
   				   AudioChunk audioChunk=null;

   				   if (_audioType.encoding == Encoding.PCM_16) {
   	                   // The odd trailing byte of a packet is dropped. For example, 801 bytes give
   	                   // 400 samples and the byte at index 800 is ignored.
   	                   short[] dataArray = new short[packetLenInBytes/2];
   					   for (int i=0; i<(packetLenInBytes-1); i=i+2){
   						   // The 0x00ff mask keeps the sign of the low byte from spreading into
   						   // the high byte. Bytes 0x34, 0x12 give 0x1234 in little-endian order
   						   // and 0x3412 in big-endian order.
   						   if(_littleEndian)
   							   dataArray[i/2] = (short)((0xff00 & (buffer[i+1] << 8)) | (0x00ff & buffer[i]));  // little endian
   						   else
   							   dataArray[i/2] = (short)((0xff00 & (buffer[i] << 8)) | (0x00ff & buffer[i+1]));  // big endian
   					   }
   					   // Timestamps step by the full buffer length whatever the actual read size:
   					   // the third chunk (index 2) is stamped 2 * 400 = 800.
   					   audioChunk = new AudioChunk(_audioType, dataArray, audioIndex*bufferLengthInMs);
   				   } else {
   	                   byte[] dataArray = new byte[packetLenInBytes];
                       // Keep only the part of the buffer that was filled by the last read
   	                   System.arraycopy(buffer, 0, dataArray, 0, packetLenInBytes);
   	                   // Non-PCM data is copied to its exact length and gets the fixed value 100
   	                   // as the third argument, whatever its position in the stream.
   	                   audioChunk = new AudioChunk(_audioType, dataArray, 100);
   				   }

   	               _audioChunkQueue.add(audioChunk);
                   // Keep track of how much audio data this sound has
                   audioIndex++;
               }
	   		   // The generic and MP3 paths clean up here; the SPEEX and OPUS paths leave the loop
	   		   // through break statements after their own cleanup.
	   		   if(allDone){
	   			   cleanup();
	   		   }
           }
        }
    }

	/**
	 * Reads exactly length bytes unless the stream ends first, using a scratch array of at most
	 * 4096 bytes. For example, length 10000 takes at least three reads of up to 4096, 4096 and
	 * 1808 bytes, and short reads just loop again.
	 */
	private byte[] readPacket(int length) throws IOException {
		byte[] chunk = new byte[Math.min(length, PACKET_READ_CHUNK_IN_BYTES)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0) {
			int read = _inputStream.read(chunk, 0, Math.min(remaining, chunk.length));
			if (read == -1)
				break;
			out.write(chunk, 0, read);
			remaining -= read;
		}
		return out.toByteArray();
	}

	/**
	 * Errors on close are ignored. _done is set last, which lets isActive turn false once the
	 * queue is empty.
	 */
	private void cleanup() {
		if(_inputStream!=null){
			try{
		        _inputStream.close();
			}catch(IOException ioe){	}
		}
		if(_assetFileDesc!=null)
			_assetFileDesc.close();

		_done=true;
	}

   @Override
   protected boolean startRecordingInternal(AudioType audioType) {
       // Everything runs on the caller's thread: start is signalled, the whole input is queued,
       // one null new-audio notice follows, and the source is closed. True is returned even when
       // opening failed.
       handleStarted();
       prepareAudioChunks();
       handleNewAudio(null);
       handleSourceClosed();
       return true;
   }

	/**
	 * Nothing can be stopped, because startRecordingInternal has already read the whole input
	 * before returning.
	 */
	@Override
	protected void stopRecordingInternal() {
		// can't stop recording.
	}

	@Override
	protected void onSinkConnected(AudioSink<AudioChunk> sink) {
		super.onSinkConnected(sink);
		// A sink attached after the one-time burst would otherwise never be told that chunks are
		// waiting.
		if(!isEmpty()){
			sink.chunksAvailable(this);
		}
	}

	@Override
	protected boolean isCodecSupported(AudioType audioType) {
		// Every type is accepted; unsupported PCM rates or encodings show up only when
		// prepareAudioChunks finds no buffer size.
		return true;
	}

}
