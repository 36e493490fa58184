/*
 * Callbacks a Bluetooth backend fires on connection, on an error with a code and message, on scan
 * results and on raw received bytes.
 */
package com.cyroren.withbaby.bluetooth.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

public interface IBluetoothServiceListener {
		
	public void onConnect();
	public void onError(int evt, String msg);
	public void onScanResult(ArrayList<BluetoothDevice> list);
	public void rawDataReceived(byte[] rawData);

}
