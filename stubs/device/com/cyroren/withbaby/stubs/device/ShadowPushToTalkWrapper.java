/*
 * Stand-in for the baby monitor behind the native libraries rtmp-cyroren/ffmpeg, for tests and the launcher:
 * the PushToTalkWrapper natives, recording on the Monitor model what the app sends (talk sessions, AAC packets).
 * mkfifo makes a real named pipe; the host's microphone (stubs/host ShadowMicrophone) writes the recorder's frames
 * into it, so the app's packetizer reads them and pushes them here.
 */
package com.cyroren.withbaby.stubs.device;

import com.cyroren.withbaby.pushtotalk.PushToTalkWrapper;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = PushToTalkWrapper.class, isInAndroidSdk = false)
public class ShadowPushToTalkWrapper {

	@Implementation protected static int startPushToTalkThread() {
		Monitor.get().talkThread = true;
		return 0;
	}

	@Implementation protected static int stopPushToTalkThread() {
		Monitor.get().talkThread = false;
		return 0;
	}

	@Implementation protected static int startPushToTalkSession() {
		Monitor.get().talking = true;
		Monitor.get().talkSessionsOpened++;
		return 0;
	}

	@Implementation protected static int stopPushToTalkSession() {
		Monitor.get().talking = false;
		Monitor.get().talkSessionsClosed++;
		return 0;
	}

	@Implementation protected static int pushAACPacket(byte[] buffer, int start, int length) {
		if (start < 0 || length < 0 || start + length > buffer.length)
			return -1;
		Monitor.get().aacPackets++;
		Monitor.get().aacBytes += length;
		return 0;
	}

	@Implementation protected static int mkfifo(String path) {
		try {
			return new ProcessBuilder("mkfifo", path).start().waitFor() == 0 ? 0 : -1;
		} catch (IOException e) {
			return -1;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return -1;
		}
	}
}
