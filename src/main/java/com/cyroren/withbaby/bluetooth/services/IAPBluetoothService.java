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
import com.cyroren.withbaby.utils.WSLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Same service and scanning as the default variant, but the link uses the iAP service UUID and
 * frames pass through an IapContext instead of raw socket writes.
 */
public class IAPBluetoothService extends Service implements IBluetoothService {
	private static final String tag = "IAPBluetoothService";
	public static IBluetoothService reference;
	private static final byte PROTO = 1;
	private static final byte RESET = 0;
	private static final byte DATA = 1;
	private static Timer mScanTimer = new Timer();
	private ConnectedThread mConnected;
	private ConnectThread mConnection;
	private boolean running = false;
	private boolean btSpeaking = false;
	private BluetoothService.ServiceBinder binder = null;
	private CopyOnWriteArrayList<IBluetoothServiceListener> listeners = null;
	BluetoothAdapter mBluetoothAdapter = null;
	ArrayList<BluetoothDevice> scanResult;
	@Override
	public void onCreate() {
		// Static handle to the last created instance; a later onCreate overwrites it.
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
				// Discovery results can arrive before scan() has created the list, so it is
				// created here on demand.
				if (scanResult == null)
					scanResult = new ArrayList<BluetoothDevice>();
				// Duplicate discovery reports are removed by matching device address.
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

	/**
	 * Public so the IapContext, which gets this service, can deliver decoded payloads. Each
	 * listener gets its own copy of the buffer.
	 */
	public void rawDataReceived(byte[] buffer) {
		if (listeners != null) {
			for (IBluetoothServiceListener listener :listeners) {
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
	 * Returns -1 with no adapter and -2 when Bluetooth is off, leaving running false so that a
	 * retry is possible.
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


	public void scan() {
		scanResult = new ArrayList<BluetoothDevice>();
		mBluetoothAdapter.startDiscovery();
	}

	public void sendMsg(byte[] b) {
		if (mConnected != null) {
			mConnected.write(b);
		}
	}

	/**
	 * Closes any existing link first, so at most one connection is live at a time.
	 */
	public void connect(BluetoothDevice device) {
		if (mConnected != null) {
			mConnected.cancel();
			mConnected = null;
		}
		if (mConnection != null) {
			mConnection.cancel();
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
				tmp = device.createInsecureRfcommSocketToServiceRecord(BluetoothUuid.iapUuid.getUuid());
			} catch (IOException e) { }
			mmSocket = tmp;
		}

		/**
		 * Discovery is cancelled before connecting because an active scan interferes with RFCOMM
		 * connects.
		 */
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
				// Error code 4 means the connect failed.
				onError(BluetoothService.ERR.ERROR_CONNECT, connectException.getMessage());
				return;
			}

			// Do work to manage the connection (in a separate thread)
			mConnected = new ConnectedThread(mmSocket);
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
		private IapContext iap;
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
			// The iAP context reads and writes the socket streams itself and calls back into this
			// service.
			iap = new IapContext(mmInStream, mmOutStream, IAPBluetoothService.this);
		}

		public void run() {
			byte data[] = {};

			// Listeners are told about the connection before the iAP handshake. An IOException in
			// the handshake or the read loop ends the thread with error 2.
			onConnect();
			try {
				// Order matters: the iAP session is set up first, then a RESET frame goes out, and
				// run() then blocks reading incoming traffic.
				iap.connect();
				writeSocket(RESET,data);
				iap.run();
			} catch (IOException e) {
				onError(BluetoothService.ERR.ERROR_READ, e.getMessage());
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

		// Frame layout: protocol byte, command byte, 16-bit length, payload; sent through the iAP context
		private void writeSocket(byte comm, byte[] data) throws IOException {
			// A null payload is reported as error 3 and nothing is sent.
			if (data == null) {
				onError(BluetoothService.ERR.ERROR_WRITE, "");
			} else {
				ByteBuffer bf = ByteBuffer.allocate(data.length + 4);
				bf.put(PROTO);
				bf.put(comm);
				// Lengths above 65535 are truncated by the 16-bit cast.
				bf.putShort((short)data.length);
				bf.put(data);
				WSLog.d(tag,"Writing" + WSLog.pretyPrint (bf.array()));
				iap.write_proto(PROTO,bf.array());

			}
		}

		/**
		 * Closing the socket makes the blocked iAP read fail, which ends run().
		 */
		public void cancel() {
			try {
				btSpeaking = false;
				mmSocket.close();
			} catch (IOException e) { }
		}
	}


}
