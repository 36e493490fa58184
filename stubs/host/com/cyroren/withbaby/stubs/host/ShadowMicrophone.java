/*
 * The host's microphone for MediaRecorder under Robolectric, used by the tests and the launcher: while a recorder set to
 * AAC ADTS records, it writes silent ADTS frames to the recorder's output (the app's named pipe) as the device's encoder
 * does, and at stop writes the last frame and closes it, so the reader on the pipe's other end runs as on a device.
 */
package com.cyroren.withbaby.stubs.host;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {

	/** One ADTS frame (AAC LC, 16 kHz, mono, no CRC, 16 bytes) of a silent AAC frame. */
	private static final byte[] SILENT_FRAME = { (byte) 0xFF, (byte) 0xF1, 0x60, 0x40, 0x02, 0x1F, (byte) 0xFC,
			0x21, 0x00, 0x49, (byte) 0x90, 0x02, 0x19, 0x00, 0x23, (byte) 0x80 };

	private volatile boolean recording;
	private Thread encoder;

	@Override
	@Implementation
	protected void start() {
		super.start();
		// Other output formats get no data here, unlike a device's MediaRecorder, which writes
		// every format it records.
		if (getOutputFormat() != MediaRecorder.OutputFormat.AAC_ADTS || getOutputPath() == null)
			return;
		final String path = getOutputPath();
		recording = true;
		encoder = new Thread(new Runnable() {
			public void run() {
				try (FileOutputStream out = new FileOutputStream(path)) { // a pipe opens once its reader does
					do {
						out.write(SILENT_FRAME);
						out.flush();
						Thread.sleep(64); // 1024 samples at 16 kHz
					} while (recording);
					out.write(SILENT_FRAME); // what the encoder flushes at stop
				} catch (IOException | InterruptedException e) {
					// the recording ends
				}
			}
		}, "microphone");
		encoder.setDaemon(true);
		encoder.start();
	}

	@Override
	@Implementation
	protected void stop() {
		recording = false;
		if (encoder != null) {
			try {
				encoder.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			encoder = null;
		}
		super.stop();
	}
}
