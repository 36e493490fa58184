/*
 * Static native controls for the local streaming server: reading and replacing its settings
 * bitmask, checking, starting and stopping it, and starting a stream from a URI and port. The
 * static block loads the same two libraries as RtmpWrapper.
 */
package com.cyroren.withbaby.rtmp;

public class RtspWrapper {
	
	public final static String TAG="RtspWrapper";
	
	/**
	 * Each flag is a distinct power of two (1<<12 to 1<<15), so they combine with OR. For example,
	 * audio plus video gives 16384|32768 = 49152, the kind of int passed to
	 * naUpdateFFSERVERSettings.
	 */
	public static final int FFSERVER_SETTING_PLAY_RESPONSE_DELAYED = 4096;
	public static final int FFSERVER_SETTING_PLAY_RESPONSE_IMMEDIATE = 8192;
	public static final int FFSERVER_SETTING_STREAM_AUDIO_ENABLED = 16384;
	public static final int FFSERVER_SETTING_STREAM_VIDEO_ENABLED = 32768;

	public native static int naGetFFSERVERSettings();
	public native static void naUpdateFFSERVERSettings(int settings);
	
	public native static int isServerRunning();
	public native static void startServer();
	public native static void stopServer();
	public native static String startStreaming(String strURI, int port);
	
	static {
	    System.loadLibrary("ffmpeg"); 
	    System.loadLibrary("rtmp-cyroren");
	}
}
