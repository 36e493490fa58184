package com.cyroren.withbaby.pushtotalk;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class NamedPipeMediaRecorder extends MediaRecorder {
	protected static final String TAG = "NamedPipeMediaRecorder";

    private final static String pipeName = "/pipeSource";
    private final static String pipeDirectory = "pipedemo";
      
    /**
     * Static, so every recorder and packetizer uses the pipe from the latest successful
     * initPipe().
     */
    protected static File streamPipe;
    
    protected ADTSPacketizer packetizer;
	
	/** True while the MediaRecorder is started */
	protected boolean streaming = false;
	
	public NamedPipeMediaRecorder() {
		packetizer = new ADTSPacketizer();
	}
	
	
	/** 
	 * Creates the named pipe where the MediaRecorder should stream the encoded bitstream.
	 * @param ctx The context used to locate the pipe directory.
	 * @return false if the pipe could not be created.
	 */
	public boolean initPipe(Context ctx) {
        Log.i(TAG, "initPipe()");

        String pipePath = ctx.getDir(pipeDirectory, Context.MODE_PRIVATE).getAbsolutePath() + pipeName;
        File f = new File(pipePath);
        // Any existing file at the path is removed first so a fresh FIFO can be made there.
        if(f.exists()) {
        	f.delete();
        }
         
        if (PushToTalkWrapper.mkfifo(pipePath) == -1) {
        	Log.d(TAG, "Pipe error " + pipePath);
        	return false;
        }
        
        streamPipe = f;
		return true;
	}
	
	/**
	 * Configures the mediarecorder to stream AAC ADTS data to the pipe read
	 * by the {@link ADTSPacketizer}. <br />
	 * Call {@link #initPipe(Context)} first.
	 * @throws IllegalStateException Thrown when initPipe was not called.
	 * @throws IOException Thrown when recorder fails to prepare.
	 */
	@Override
	public void prepare() throws IllegalStateException, IOException {
		Log.i(TAG, "prepare()");
		
		if (streamPipe == null) 
			throw new IllegalStateException("Called prepare() before initPipe() !");
			
	    // The reader thread opens the FIFO itself, so starting it first lets its blocking open
	    // meet the recorder's writer.
	    packetizer.start();
         
		setAudioSource(AudioSource.MIC); 
		setOutputFormat(OutputFormat.AAC_ADTS);
		setAudioEncoder(AudioEncoder.AAC); 	
		setAudioChannels(1);
		setAudioSamplingRate(16000);
		setAudioEncodingBitRate(96000/10);
		
		setOutputFile(streamPipe.getAbsolutePath());
		
		super.prepare();
		Log.i(TAG, "prepare() [OUT] ");
	}

	@Override
	public void start() throws IllegalStateException {
		try {
			super.start();
			streaming = true;
		} catch (NullPointerException e) {
			throw new IllegalStateException("setPacketizer() should be called before start(). Start failed");
		}		

	}
	@Override
	public void stop() {
		// Stops the reader loop even if recording never began; super.stop() failures are ignored
		// and reset() always follows.
		packetizer.stop();
		if (streaming) {
			try {
				super.stop();
			} catch (IllegalStateException e) {
			} catch (RuntimeException e) {		
			} finally {
				super.reset();
				streaming = false;
			}
		}
	}
	
	@Override  
	public void release() {
		stop();
		super.release();

	}
	
	public static class ADTSPacketizer implements Runnable {
		protected final static int RTP_HEADER_LENGTH = 12;
		protected final static int rtphl = RTP_HEADER_LENGTH;

	    protected InputStream is = null;
	    protected boolean running = false;
	    protected byte[] buffer;
	    
	    public ADTSPacketizer()	{
	    	buffer = new byte[1500];
	    }
	    
	    public void start() {
	    	if (!running) {
	    		running = true;
	    		new Thread(this).start();
	    		Log.i(TAG, "start() running = true");
	    	}
	    }

	    public void setInputStream(InputStream fin) {
	       is = fin;
	    }

	    public void stop() {
	    	running = false;
	    	Log.i(TAG, "stop()");
	    }
	    
	    private void dumpBuffer( ) {
	    	String tls = "";
	    	for (int i = rtphl; i < rtphl + 7; i++)
	    		tls = tls + " " + String.format("0x%x", buffer[i]);
	    	Log.d(TAG, "buffer = " + tls);
	    }
	    
	    @Override
	    public void run() {
	    	if (is == null) {
				try {
					InputStream fin = new FileInputStream(streamPipe);
					setInputStream(fin);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					running = false;
					return;
				}
	    	}
	    	
    		try {
	    		// Reads whole lengths from the pipe; it buffers nothing, so single reads from is mix in.
	    		DataInputStream lPipeIn = new DataInputStream(is);
	    		while (running) {
	    			int offset = 0; 

	    			// Extract AAC audio frame out of ADTS packet ...
	    			// Detecte les pb d'alignement de frame
    				lPipeIn.readFully(buffer, rtphl, 7);
    				Log.i(TAG, "buffer[rtphl] " +  buffer[rtphl] + " buffer[rtphl+1] " + buffer[rtphl+1]);
	    			// Slides over the input one byte at a time until the sync word 0xfff1 is found
	    			while (buffer[rtphl + offset] != (byte)0xff || buffer[rtphl + offset + 1] != (byte)0xf1) {
	    				is.read(buffer, rtphl + offset + 7, 1);
	    				offset++;
	    			}
	    			
	    			//ADTS headers
	    			////    AAAA AAAA  AAAA BCCD EEFF FFGH HHIJ KLMM MMMM MMMM MMMO OOOO
	    			boolean protectionAbsent = (buffer[rtphl + offset + 1] & 0x01) > 0;
	    			// 13-bit frame length over bytes 3 to 5, header included; bytes 0x00, 0x2E,
	    			// 0x20 give 369, minus 7 leaves 362.
	    			int frameLength = ((buffer[rtphl + offset + 3] & 0x03) << 11) | ((buffer[rtphl + offset + 4] & 0xFF) << 3)
	    									| ((buffer[rtphl + offset + 5] & 0xFF) >> 5);
	    			// Protection-absent bit set means a 7-byte header; clear means 2 extra CRC
	    			// bytes, skipped below.
	    			frameLength -= protectionAbsent ? 7 : 9;
	    			Log.d(TAG, "frameLength: " + frameLength + " protection: " + protectionAbsent);
		    		if (!protectionAbsent) {
		    			lPipeIn.readFully(buffer, rtphl, 2); // Skip 2 bytes
		    		}

		    		lPipeIn.readFully(buffer, rtphl + offset + 4, frameLength); 

		    		// AU header section.
		    		buffer[rtphl] = 0x00;
		    		buffer[rtphl + 1] = 0x10;
		    		// Size split as 8 high bits, then 5 low bits over 3 zero index bits; 362 gives
		    		// 0x0B, 0x50.
		    		buffer[rtphl + 2] = (byte)(frameLength >> 5);
		    		buffer[rtphl + 3] = (byte)(frameLength << 3);
		    		buffer[rtphl + 3] &= 0xF8;
		    		buffer[rtphl + 3] |= 0;
		    		
		    		PushToTalkWrapper.pushAACPacket(buffer, rtphl + offset + 4, frameLength);

	    		}	
	    	} catch (IOException e) {
	    		Log.e(TAG, "IOException: " + e.getMessage());
                e.printStackTrace();
	    	} catch (ArrayIndexOutOfBoundsException e) {
	    		Log.e(TAG, "ArrayIndexOutOfBoundsException: " +e.getMessage());
                e.printStackTrace();
	    	} finally {
	    		// Cleared on any exit so a later start() can launch a new thread, which opens the
	    		// pipe anew for its own recording.
	    		running = false;
	    		try {
	    			if (is != null)
	    				is.close();
	    		} catch (IOException e) {
	    		}
	    		is = null;
	    	}
	    }

	}

}
