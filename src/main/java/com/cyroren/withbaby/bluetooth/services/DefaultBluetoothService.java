/*
 * An Android service that finds nearby Bluetooth devices, opens an RFCOMM link to a chosen one and
 * exchanges length-prefixed frames over it. start registers a receiver for discovery broadcasts,
 * and scan starts discovery; each newly found device, deduplicated by address, is reported to
 * listeners. connect tears down any earlier link and runs ConnectThread, which opens the socket
 * and hands it to ConnectedThread. ConnectedThread sends a RESET frame, notifies onConnect, then
 * loops reading frames and delivers each payload on its own thread. Listener callbacks run on the
 * thread that raises them: the main thread for scan results and the connection threads for
 * connect, data and errors.
 */
package com.cyroren.withbaby.bluetooth.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.cyroren.withbaby.bluetooth.bluetooth.BluetoothUuid;
import com.cyroren.withbaby.bluetooth.bluetooth.IBluetoothService;
import com.cyroren.withbaby.bluetooth.bluetooth.IBluetoothServiceListener;
import com.cyroren.withbaby.bluetooth.utils.UnsignedByteBuffer;
import com.cyroren.withbaby.utils.WSLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultBluetoothService extends Service implements IBluetoothService {
	private static final String tag = "DefaultBluetoothService";
	/**
	 * Static handle to the most recently created instance, set in onCreate.
	 */
	public static IBluetoothService reference;
	private static final byte PROTO = 1;
	private static final byte RESET = 0;
	private static final byte DATA = 1;
	/**
	 * Shared by every instance of this class; connect and onDestroy cancel it and set it to null,
	 * and nothing here recreates it, so the null checks skip it afterwards.
	 */
	private static Timer mScanTimer = new Timer();
	private ConnectedThread mConnected;
	private ConnectThread mConnection;
	private boolean running = false;
	/**
	 * Set true when a connection starts and false when the connected socket is closed.
	 */
	private boolean btSpeaking = false;
	private BluetoothService.ServiceBinder binder = null;
	/**
	 * Created on the first addListener and reset to null when the last listener is removed.
	 * CopyOnWriteArrayList lets the dispatch loops iterate while other threads add or remove
	 * listeners.
	 */
	private CopyOnWriteArrayList<IBluetoothServiceListener> listeners = null;
	BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Listeners receive this same list object on every scan event, so they see it grow as devices
	 * are found.
	 */
	ArrayList<BluetoothDevice> scanResult;
	@Override
	public void onCreate() {
		reference = this;
		binder = new BluetoothService.ServiceBinder(this);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		WSLog.d(tag, "CREATE FOR REAL...");
	}


	// The BroadcastReceiver that listens for discovered devices
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// The receiver can fire before scan has created the list, for example when
				// discovery was started by another app.
				if (scanResult == null)
					scanResult = new ArrayList<BluetoothDevice>();
				// Devices are matched by hardware address; a device already in the list returns
				// without notifying anyone.
				for (BluetoothDevice dev : scanResult) {
					if (dev.getAddress().equals(device.getAddress()))
						return;
				}
				scanResult.add(device);
				onScanResult();
			}
		}
	};



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(tag, "Starting Service.");
		// The adapter is fetched again here because start returns BT_NOTSUPPORTED when it is null.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		start();
		return Service.START_STICKY;
	}



	/**
	 * Called by the system when the service is destroyed.  Closes any open connection.
	 */
	@Override
	public void onDestroy() {
		Log.d(tag, "Destroying Service");
		if (listeners != null) {
			listeners.clear();
		}
		if (mScanTimer != null) {
			mScanTimer.cancel();
			mScanTimer = null;
		}
		if (mConnected != null) {
			mConnected.cancel();
			mConnected = null;
		}
		if (mConnection != null) {
			mConnection.cancel();
			mConnection = null;
		}

		// The receiver is registered only by a successful start, and unregistering one that was
		// never registered throws IllegalArgumentException.
		if (running) {
			unregisterReceiver(mReceiver);
		}
		running = false;
	}

	@Override 
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 *  Binds a {@link IBluetoothServiceListener} to the service to listen for the service's events.
	 */

	public void addListener(IBluetoothServiceListener listener) {
		if (listeners == null) {
			listeners = new CopyOnWriteArrayList<IBluetoothServiceListener>();
		}


		Log.d(tag,"Adding listener.");
		listeners.add(listener);
	}

	/** 
	 * Removes the binding between a client and the service.
	 */
	public void removeListener(IBluetoothServiceListener listener) {
		if (listeners != null) {
			Log.d(tag,"Removing listener " + listener);
			listeners.remove(listener);
		}
		// An empty list is replaced with null, so the dispatch methods skip it until addListener
		// creates a new one.
		if (listeners != null && listeners.size() < 1) {
			listeners = null;
		}

	}

	private void onConnect() {
		if (listeners != null) {
			for (IBluetoothServiceListener listener :listeners) {
				listener.onConnect();
			}
		}
	}

	private void rawDataReceived(byte[] buffer) {
		if (listeners != null) {
			for (IBluetoothServiceListener listener :listeners) {
				// Each listener gets its own copy, so a listener that changes the array cannot
				// affect what later listeners receive.
				listener.rawDataReceived(buffer.clone());
			}
		}
	}
	
	private void onScanResult() {
		if (listeners != null) {
			for (IBluetoothServiceListener listener :listeners) {
				listener.onScanResult(scanResult);
			}
		}
	}
	
	private void onError(int code, String msg) {
		if (listeners != null) {
			for (IBluetoothServiceListener listener :listeners) {
				listener.onError(code, msg);
			}
		}
	}

	/**
	 * If Bluetooth is off, start returns BT_DISABLED and running stays false, so a later call
	 * checks again. Once running, repeated calls return SUCCESS without registering a second
	 * receiver.
	 */
	public int start() {
		if (!running) {
			WSLog.d(tag, "STARTING FOR REAL...");
			if (mBluetoothAdapter == null) {
				return BluetoothService.BT_NOTSUPPORTED;
			}
			if (!mBluetoothAdapter.isEnabled()) {
				return BluetoothService.BT_DISABLED;
			}
			running = true;
	        // Register the BroadcastReceiver
	        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	        registerReceiver(mReceiver, filter);
		}
		return BluetoothService.SUCCESS;
	}


	/**
	 * Results reach listeners only through the receiver, which is registered by start.
	 */
	public void scan() {
		scanResult = new ArrayList<BluetoothDevice>();
		mBluetoothAdapter.startDiscovery();
	}

	public void sendMsg(byte[] b) {
		if (mConnected != null) {
			mConnected.write(b);
		}
	}

	public void connect(BluetoothDevice device) {
		if (mConnected != null) {
			mConnected.cancel();
			mConnected = null;
		}
		if (mConnection != null) {
			mConnection.cancel();
			// Closing the pending socket makes a connect call that is still blocked in the old
			// ConnectThread throw, so that thread reports an error and ends.
			mConnection = null;
		}

		if (mScanTimer != null) {
			mScanTimer.cancel();
		}
		mScanTimer = null;

		btSpeaking = true;
		mConnection = new ConnectThread(device);
		mConnection.start();
	}
	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		public ConnectThread(BluetoothDevice device) {
			// Use a temporary object that is later assigned to mmSocket,
			// because mmSocket is final
			btSpeaking = true;
			BluetoothSocket tmp = null;
			mmDevice = device;

			try {
				// When socket creation fails, mmSocket stays null, and run reports ERROR_CONNECT
				// instead of connecting.
				tmp = device.createInsecureRfcommSocketToServiceRecord(BluetoothUuid.defaultUuid.getUuid());
			} catch (IOException e) { }
			mmSocket = tmp;
		}

		public void run() {
			// Cancel discovery before connecting
			mBluetoothAdapter.cancelDiscovery();

			// No socket when creating it failed, e.g. Bluetooth was switched off meanwhile.
			if (mmSocket == null) {
				onError(BluetoothService.ERR.ERROR_CONNECT, "");
				return;
			}
			try {
				// Connect the device through the socket. This will block
				// until it succeeds or throws an exception
				mmSocket.connect();
			} catch (IOException connectException) {
				// Unable to connect; close the socket and get out
				try {
					mmSocket.close();
				} catch (IOException closeException) { }
				onError(BluetoothService.ERR.ERROR_CONNECT, connectException.getMessage());
				return;
			}

			// Do work to manage the connection (in a separate thread)
			mConnected = new ConnectedThread(mmSocket);
			// Until this assignment, sendMsg finds mConnected null and drops its data without an
			// error.
			mConnected.start();
		}

		/** Will cancel an in-progress connection, and close the socket */
		public void cancel() {
			try {
				if (mmSocket != null) mmSocket.close();
			} catch (IOException e) { }
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		public ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			//getting the input/output streams for the socket.
			try { 
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			byte data[] = {};
			byte response[] = new byte[1];
			byte psize[] = new byte[2];
			try {
				// The RESET frame has an empty payload, so the peer receives a header of four
				// bytes. If this write fails, listeners get ERROR_WRITE before onConnect, and the
				// socket is closed.
				writeSocket(RESET,data);
			} catch (IOException e1) {
				onError(BluetoothService.ERR.ERROR_WRITE, e1.getMessage());
				cancel();
				return;
			}
			onConnect();
			while (true) {
				try {
					WSLog.d(tag, "WAITING FRAGFSM PROTO!");
					if (mmInStream.read(response) <0) {
						WSLog.e(tag,"READ Socket end...");
						onError(BluetoothService.ERR.ERROR_READ, "");
						return;
					}
					// A wrong protocol byte discards only that byte, so the next byte read is
					// checked as a protocol byte again.
					if (response[0] != PROTO ) {
						WSLog.e(tag,"BAD PROTO...");
						onError(BluetoothService.ERR.ERROR_READ, "");
						continue;
					} else {
						if (mmInStream.read(response) <0) {
							WSLog.e(tag,"READ Socket end...");
							onError(BluetoothService.ERR.ERROR_READ, "");
							return;
						}
						// A RESET frame has no length field, so reading starts again at the next
						// protocol byte.
						if (response[0] == RESET) {
							continue;
						} else if (response[0] != DATA) {
							WSLog.e(tag,"BAD COMMAND...");
							onError(BluetoothService.ERR.ERROR_READ, "");
							continue;
						} 

					}
					// A single read may return only the first length byte; the second is then
					// read on its own.
					int n = mmInStream.read(psize);
					// Array reads block until at least one byte arrives, so n is -1, 1 or 2.
					if (n <0 || (n == 1 && mmInStream.read(psize, 1, 1) <0)) {
						WSLog.e(tag,"READ Socket end...");
						onError(BluetoothService.ERR.ERROR_READ, "");
						return;
					}
					ByteBuffer bsize = ByteBuffer.wrap(psize);
					int framesize = UnsignedByteBuffer.getUnsignedShort(bsize);
					final byte[] frame = new byte[framesize];
					int size = 0;
					WSLog.d(tag, "WAITING " + framesize + "B FRAME!");
					// Payloads can arrive in several pieces, so reads continue at offset size
					// until framesize bytes are in. A length of 0 skips the loop and delivers an
					// empty array.
					while (size < framesize) {
						int count = mmInStream.read(frame, size, frame.length-size); 
						if (count <0) {
							WSLog.e(tag,"READ Socket end...");
							onError(BluetoothService.ERR.ERROR_READ, "");
							return;
						}
						size += count;
					}
					WSLog.d(tag, "TRAME OK: " + WSLog.pretyPrint(frame));
					// A new thread for each frame keeps slow listeners from stalling the socket
					// reads. Frames can therefore reach listeners in a different order than they
					// arrived.
					Thread t = new Thread() {
						@Override
						public void run() {
							rawDataReceived(frame);
						}
					};
					t.start();


				} catch (IOException e) {
					// Closing the socket from cancel also ends up here, because the blocked read
					// throws. Listeners then get ERROR_READ.
					WSLog.e(tag,"READ IOException !!!" + e.getMessage());
					e.printStackTrace();
					onError(BluetoothService.ERR.ERROR_READ, e.getMessage());
					return;
				}
			}
		}

		/* Sends data to the remote device */
		public void write(byte[] bytes) {
			try {
				writeSocket(DATA,bytes);
			} catch (IOException e) {
				WSLog.e(tag,"WRITE IOException !!!" + e.getMessage());
				e.printStackTrace();
				onError(BluetoothService.ERR.ERROR_WRITE, e.getMessage());
			}
		}

		// Frame layout: protocol byte, command byte, 16-bit length, payload
		private void writeSocket(byte comm, byte[] data) throws IOException {
			// With null data, listeners get ERROR_WRITE, nothing is sent and no exception is
			// thrown.
			if (data == null) {
				onError(BluetoothService.ERR.ERROR_WRITE, "");
			} else {
				ByteBuffer bf = ByteBuffer.allocate(data.length + 4);
				bf.put(PROTO);
				bf.put(comm);
				// ByteBuffer writes big-endian, so a 300-byte payload gets the length bytes 0x01
				// 0x2C. The cast keeps only the low 16 bits, so a 70000-byte payload is announced
				// as 4464.
				bf.putShort((short)data.length);
				bf.put(data);
				WSLog.d(tag,"Writing" + WSLog.pretyPrint (bf.array()));
				mmOutStream.write(bf.array());

			}
		}

		public void cancel() {
			try {
				btSpeaking = false;
				// Closing the socket unblocks any read pending in run, which then ends through its
				// IOException handler.
				mmSocket.close();
			} catch (IOException e) { }
		}
	}


}
