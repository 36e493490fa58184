/*
 * Bridges a Bluetooth input/output stream pair to the native iap_native library, which is loaded
 * when the class is first used. The constructor sets up an empty reassembly buffer and calls
 * native_init. connect and run wrap native calls and turn a negative result into an IOException.
 * The private methods do raw stream writes and timed reads, returning byte counts or -1. They also
 * parse incoming chunks into size-prefixed frames and hand each completed frame to the service's
 * rawDataReceived.
 */
package com.cyroren.withbaby.bluetooth.services;

import com.cyroren.withbaby.bluetooth.utils.UnsignedByteBuffer;
import com.cyroren.withbaby.utils.WSLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

public class IapContext {
	
	private ByteBuffer frame;
	private InputStream mmInStream;
	private OutputStream mmOutStream;
	private IAPBluetoothService bt_service;
	

	
	static {
		WSLog.e("iAP", "Init of IapContext");
		System.loadLibrary("iap_native");
	}
	
	public IapContext(InputStream ins, OutputStream outs, IAPBluetoothService service) {
		mmInStream = ins;
		mmOutStream = outs;
		bt_service = service;
		frame = ByteBuffer.allocate(4096);
		((Buffer) frame).limit(0);
		native_init();
	}

	
	public void connect() throws IOException {
		WSLog.e("iAP", "Connect");
		if (native_connect() < 0) {
			WSLog.e("iAP", "Exiting");
			throw new IOException();
		}
	}
	
	public void run() throws IOException {
		WSLog.e("iAP", "Run");
		if (native_run() < 0) {
			WSLog.e("iAP", "Exiting");
			throw new IOException();
		}
		// native_close is reached only when native_run returns zero or more; a negative result
		// throws first.
		native_close();
	}
	
	private int my_write(byte buffer[]) {
		WSLog.e("iAP", "my_write " + buffer.length);
		int len = -1;
		try {
			mmOutStream.write(buffer);
			WSLog.e("iAP", "write ok " + WSLog.pretyPrint(buffer));
			len = buffer.length;
		} catch (IOException e) {}
		return len;
	}
	
	
	
	private int my_read(byte buffer[], int timeout) {

		Date deadline = new Date();
        deadline.setTime(deadline.getTime() + timeout);
        int len = -1;
		
		WSLog.e("iAP", "my_read (" + timeout + ")");
		
		try {
			// A nonzero timeout polls available() until data arrives or the deadline passes,
			// returning 0 on timeout. For example, 500 ms with no data returns 0 just after 500
			// ms. A zero timeout skips polling and blocks in read.
			if (timeout != 0) {
				do {
					if (mmInStream.available() > 0)
						break;
					Date now = new Date();
					if (now.after(deadline))
						return 0;
				} while (true);
			} 
			len = mmInStream.read(buffer);
			byte received[] = Arrays.copyOf(buffer, len);
			WSLog.e("iAP", "read ok " + WSLog.pretyPrint(received));
		} catch (IOException e) {}
		return len;
	}
	
	
	private void iap_data_received(int proto, byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		
		WSLog.e("iAP", "iap_data_received " + data.length);
		try {
			while (buffer.hasRemaining()) {
				// A frame is in progress while position is below limit. Incoming bytes fill it
				// first, and a partial frame stays buffered across calls until its declared size
				// is reached.
				if (frame.hasRemaining()) {
					while (frame.hasRemaining() && buffer.hasRemaining()) {
						frame.put(buffer.get());
					}
					if (frame.hasRemaining()) {
						/* remaining data in a new packet */
						return;
					}
	
					/* frame complete */
					WSLog.e("iAP", "frame Received (" + frame.limit() + ")");
					((Buffer) frame).rewind();
					
					// The payload is exactly the declared frame size; the rewind and limit(0)
					// below return the buffer to the idle state.
					byte payload[] = new byte[frame.limit()];
					
					frame.get(payload);
					bt_service.rawDataReceived(payload);
					
					((Buffer) frame).rewind();
					((Buffer) frame).limit(0);
				}
				// Each header begins with byte 1; any other value stops parsing of the rest of
				// this chunk.
				if (buffer.get() != 1)
					break;
				// If the chunk ends mid-header, get throws BufferUnderflowException, which the
				// catch below absorbs, ending the call.
				byte op_code = buffer.get();
	
				if (op_code == 0) {
					WSLog.e("iAP", "Reset Received\n");
					continue;
				}
				if (op_code == 1) {
					// The buffer is replaced only when the size exceeds its capacity (4096 at
					// first). A size of 5000 allocates 5000 bytes, while 100 reuses the buffer.
					// The next loop pass then copies the payload.
					int framesize = UnsignedByteBuffer.getUnsignedShort(buffer);
					WSLog.e("iAP", "new frame size: " + framesize);
					if (framesize > frame.capacity()) {
						frame = ByteBuffer.allocate(framesize);
					}
					((Buffer) frame).limit(framesize);
					((Buffer) frame).rewind();
					continue;
				}
	
				break;
			}
		}
		catch (BufferUnderflowException e) {
			
		}
	}
	
	public int write_proto(int proto_id, byte data[]) {
		WSLog.e("iAP", "write_proto proto: " + proto_id + " len " + data.length);
		return native_write_proto(proto_id, data, data.length);
	}
	
	public native int native_connect();
	public native int native_run();
	public native void native_init();
	public native void native_close();
	public native int native_write_proto(int proto_id, byte data[], int len);
}
