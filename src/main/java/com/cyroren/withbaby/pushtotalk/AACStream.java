/*
 * AACStream sets up the microphone recorder for mono 16 kHz AAC in ADTS at 9600 bits per second,
 * and refuses to prepare when the shared support flag is cleared. The parent prepare then checks
 * the pipe, starts the packetizer and sets the output file.
 */
package com.cyroren.withbaby.pushtotalk;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

public class AACStream extends NamedPipeMediaRecorder {

	public AACStream() {
		packetizer = new ADTSPacketizer();
	}
	
	/**
	 * Static, so clearing it blocks prepare for every instance.
	 */
	public static boolean aacSupported = true;
	
	public static void setAACSupported(boolean value) {
		aacSupported = value;
	}
	
	/**
	 * Not implemented yet, always returns null.
	 */
	public String generateSessionDescriptor() throws IllegalStateException, IOException {
		return null;
	}

	@Override
	public void prepare() throws IllegalStateException, IOException {
		String TAG = "MediaStream";
		Log.i(TAG, "prepare() ");
		if (!aacSupported) 
			throw new IllegalStateException("AAC not supported !");
		

		setAudioSource(MediaRecorder.AudioSource.MIC);
		setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
		setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		setAudioChannels(1);
		setAudioSamplingRate(16000);
		setAudioEncodingBitRate(9600);

		Log.i(TAG, "before super.prepare() ");
		// Throws IllegalStateException unless initPipe was called first, and applies these same
		// settings again.
		super.prepare();	

	}
}
