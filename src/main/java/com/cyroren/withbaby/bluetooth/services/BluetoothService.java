/*
 * An Android service that fronts two Bluetooth backends, DefaultBluetoothService and
 * IAPBluetoothService. It forwards calls to the one in use and relays that backend's callbacks to
 * its own listeners. onCreate starts both backend services. start() later reads their static
 * reference fields, so those must be set before start runs. connect and scan also need start to
 * have run first. Clients obtain this object through ServiceBinder, and useIAP switches backends
 * by moving this service's listener registration from one to the other.
 */
package com.cyroren.withbaby.bluetooth.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.cyroren.withbaby.bluetooth.bluetooth.IBluetoothService;
import com.cyroren.withbaby.bluetooth.bluetooth.IBluetoothServiceListener;
import com.cyroren.withbaby.utils.WSLog;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothService extends Service implements
		IBluetoothService,
		IBluetoothServiceListener
{
	/**
	 * mUsedService receives every call and is either mDefaultService or mIAPService once start has
	 * resolved them.
	 */
	private IBluetoothService mUsedService, mDefaultService, mIAPService;

	/**
	 * Created lazily by addListener and reset to null when the last listener leaves. Copy-on-write
	 * lets the dispatch loops iterate while listeners are added or removed.
	 */
	private CopyOnWriteArrayList<IBluetoothServiceListener> listeners = null;
	
	/**
	 * Created in onCreate around this service and returned from onBind.
	 */
	private ServiceBinder binder=null;
	
	BluetoothAdapter mBluetoothAdapter = null;
	
	private final static String tag = "BluetoothService";
	private boolean running=false;
	private boolean connecting=false;
	private int retry=0;
	
	public static class ServiceBinder extends Binder
	{
		private IBluetoothService service=null;
		public ServiceBinder(IBluetoothService service)
		{
			this.service=service;
		}
		public IBluetoothService getService()
		{
			return service;
		}
	}
	
	public static class ERR
	{
		public final static int ERROR_READ_INVALID = 0;
		public final static int ERROR_READ_PROTO = 1;
		public final static int ERROR_READ = 2;
		public final static int ERROR_WRITE = 3;
		public final static int ERROR_CONNECT = 4;
		
		
	}
	
	@Override
	public void addListener(IBluetoothServiceListener listener)
	{
	
		if (listeners==null)
			listeners = new CopyOnWriteArrayList<IBluetoothServiceListener>();
		
		Log.d(tag,"Adding listener." );
		listeners.add(listener);
	}

	@Override
	public void removeListener(IBluetoothServiceListener listener)
	{
		if (listeners!=null)
		{
			Log.d(tag,"Removing listener " + listener);
			listeners.remove(listener);
		}
		// Dropping back to null makes every dispatch method skip its loop.
		if (listeners!=null && listeners.size()<1)
			listeners = null;
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
	
	@Override
	public void onCreate()
	{
		binder = new ServiceBinder(this);

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		WSLog.d(tag,"CREATE FOR REAL...");
		Intent it = new Intent(this,DefaultBluetoothService.class);
		// Both backends are started through the application context; start() reads their reference
		// fields once they exist.
		getApplicationContext().startService(it);
		Intent it1 = new Intent(this,IAPBluetoothService.class);
		getApplicationContext().startService(it1);
		
	
	}
	
	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		Log.d(tag,"Starting Service.");
		// getDefaultAdapter returns null on a device without Bluetooth, which start reports as
		// BT_NOTSUPPORTED.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return Service.START_STICKY;
	}
	
	public final static int SUCCESS =0;
	public final static int BT_NOTSUPPORTED =-1;
	public final static int BT_DISABLED =-2;
	public final static int BT_NOTREADY =-3;

	@Override
	public int start() {

		// The checks run only until one start succeeds. For example, with Bluetooth disabled,
		// start returns -2 and running stays false, so the next call checks again.
		if (!running) {
			
			WSLog.d(tag, "STARTING FOR REAL...");
			
			if (mBluetoothAdapter == null)
				return BT_NOTSUPPORTED;

			if (!mBluetoothAdapter.isEnabled())
				return BT_DISABLED;

			// If any backend is unresolved, all three are re-read, the default backend is selected
			// and this service subscribes to it.
			if (mDefaultService == null || mUsedService == null || mIAPService == null) {
				mDefaultService = DefaultBluetoothService.reference;
				mUsedService = mDefaultService;
				mIAPService = IAPBluetoothService.reference;
				mUsedService.addListener(this);
			}
			
			running=true;
		}

		return mUsedService.start();
	}

	@Override
	public void connect(BluetoothDevice device) {
		
		connecting=true;
		// Each connect marks a connection in progress and resets the retry count; onConnect clears
		// the flag.
		retry=0;
		mUsedService.connect(device);
	}

	@Override
	public void scan() {
		mUsedService.scan();
	}

	@Override
	public void sendMsg(byte[] b) {
		// Only sendMsg guards against a missing backend, so a send before start is dropped.
		if (mUsedService!=null)
			mUsedService.sendMsg(b);
	}

	@Override
	public void onConnect() {
		connecting = false;
		if (listeners != null) {
			for (IBluetoothServiceListener listener : listeners)
				listener.onConnect();
		}

	}

	@Override
	public void rawDataReceived(byte[] buffer) {
		if (listeners != null) {
			for (IBluetoothServiceListener listener : listeners)
				listener.rawDataReceived(buffer.clone());
		}

	}

	@Override
	public void onScanResult(ArrayList<BluetoothDevice> list) {
		if (listeners != null) {
			for (IBluetoothServiceListener listener : listeners)
				listener.onScanResult(list);
		}

	}

	@Override
	public void onError(int code, String msg) {
		if (listeners != null) {
			for (IBluetoothServiceListener listener : listeners)
				listener.onError(code, msg);
		}

	}
	
	public void useIAP(boolean iap)
	{
		if (iap)
		{
			WSLog.d(tag, "USING IAP!");
			// The listener moves with the backend, so only events from the backend in use are
			// relayed.
			mUsedService.removeListener(this);
			mUsedService=mIAPService;
			mUsedService.addListener(this);
		}
		else
		{
			WSLog.d(tag, "NOT USING IAP!");
			mUsedService.removeListener(this);
			mUsedService=mDefaultService;
			mUsedService.addListener(this);
		}
	}
	
	public boolean isUsingIAP()
	{
		return mUsedService==mIAPService;
	}
}
