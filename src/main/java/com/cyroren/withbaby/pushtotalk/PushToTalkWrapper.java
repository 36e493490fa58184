/*
 * Static bridge to native push-to-talk code, whose static block loads both native libraries when
 * the class is first used, before any native method runs. PushToTalkRecorder treats a return of 0
 * as success.
 */
package com.cyroren.withbaby.pushtotalk;

public class PushToTalkWrapper
{
	static
	{
		System.loadLibrary("ffmpeg");
		System.loadLibrary("rtmp-cyroren");
	}

	public native static int	startPushToTalkThread();

	public native static int	stopPushToTalkThread();

	public native static int	startPushToTalkSession();

	public native static int	stopPushToTalkSession();

	public native static int	pushAACPacket(byte[] buffer, int offset, int length);

	public native static int	mkfifo(String path);

	public native static int	startPushToTaklServer();

	public native static int	stopPushToTaklServer();

	public native static int	enqueueFileForPlaying(String pathToMediaFile, boolean removeOnPlayEnd);

}
