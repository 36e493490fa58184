/*
 * Declares the operations a Bluetooth backend offers: listener registration, scanning, connecting,
 * sending bytes, and start, which returns a status code.
 */
package com.cyroren.withbaby.bluetooth.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface IBluetoothService {
	
	public void addListener(IBluetoothServiceListener listener);
	public void removeListener(IBluetoothServiceListener listener);
	
	public void connect(BluetoothDevice device);
	public void scan();
	public void sendMsg(byte[] msg);
	
	public int start();
}
