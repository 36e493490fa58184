/*
 * Runs one RTMP connection attempt on its own thread through native calls: run creates a socket,
 * does the handshake and then blocks in the native client until it returns. Each step calls
 * setState, which stores the volatile state and, if a Handler is set, posts a message whose what
 * is that state. The attempt ends in an error state, in STOPPED_RTMP_CLIENT when stopRtmpClient
 * was called, or in CONNECTION_INTERRUPTED.
 */
package com.cyroren.withbaby.rtmp;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

public class RtmpPump extends Thread
{

    public static final String T = "RtmpPump.java";

    public static final int RTMPUMP_STATE_IDLE = 0;
    public static final int RTMPUMP_STATE_GOT_SOCKET = 1;
    public static final int RTMPUMP_STATE_ERROR_ON_SOCKET = 2;
    public static final int RTMPUMP_STATE_HANDSHAKE_OUTBOUND = 3;
    public static final int RTMPUMP_STATE_ERROR_ON_OUTBOUND_HANDSHAKE = 4;
    public static final int RTMPUMP_STATE_STOPPED_RTMP_CLIENT = 5;
    public static final int RTMPUMP_STATE_PENDING = 6;
    public static final int RTMPUMP_MESSAGE_UPDATE_INFO = 7;
    public static final int RTMPPUMP_STATE_CONNECTION_CONFIRMED = 8;
    public static final int RTMPPUMP_STATE_CONNECTION_INTERRUPTED = 9;

    /**
     * Texts cover codes 0 to 6 only, so get returns null for 7, 8 and 9.
     */
    public static final HashMap<Integer, String> messages;
    static
    {
	messages = new HashMap<>();
	messages.put(RTMPUMP_STATE_IDLE, "We are Idle");
	messages.put(RTMPUMP_STATE_GOT_SOCKET, "We have a socket");
	messages.put(RTMPUMP_STATE_ERROR_ON_SOCKET, "Did not get Socket");
	messages.put(RTMPUMP_STATE_HANDSHAKE_OUTBOUND, "We have an Outbound Handshake");
	messages.put(RTMPUMP_STATE_ERROR_ON_OUTBOUND_HANDSHAKE, "Error on  Outbound Handshake");
	messages.put(RTMPUMP_STATE_STOPPED_RTMP_CLIENT, "The RTMP Client has been stopped ");
	messages.put(RTMPUMP_STATE_PENDING, "Pending ");
    }

    private int instanceNumber = -1;

    private volatile int state = RTMPUMP_STATE_IDLE;

    private int theSocket;

    private String machine;
    private int port;
    private int timeout_sec;

    private String url;
    private String file;
    private int account_id;
    private int device_id;
    private String device_name;

    private boolean stopAsked = false;

    /**
     * Shared by all instances and increased on each construction, so each pump takes the next
     * number for its logs.
     */
    public static int runningInstance = 0;

    private Handler handler;

    public RtmpPump(String theMachine, int thePort, int theTimeout_sec)
    {
	super();

	stopAsked = false;

	machine = theMachine;
	port = thePort;
	timeout_sec = theTimeout_sec;

	RtmpWrapper.naInit();

	instanceNumber = runningInstance++;
	Log.i(T, "instanceNumber " + instanceNumber);
    }

    public RtmpPump(String theMachine, int thePort, String theUrl, String theFile, int theTimeout_sec,
	    int theAccount_id, String theDeviceName, int theDeviceId)
    {
	super();

	stopAsked = false;

	machine = theMachine;
	port = thePort;
	timeout_sec = theTimeout_sec;
	url = theUrl;
	file = theFile;
	account_id = theAccount_id;
	device_id = theDeviceId;
	device_name = theDeviceName;

	RtmpWrapper.naInit();

	instanceNumber = runningInstance++;
    }

    /**
     * stopAsked is set before the native stop, so when the blocking client call in run returns,
     * the thread reports STOPPED_RTMP_CLIENT rather than CONNECTION_INTERRUPTED.
     */
    public void stopRtmpClient()
    {
	stopAsked = true;
	RtmpWrapper.naStopRtmpClient();
    }

    /**
     * Set this before start(); updateHandlerWithState drops any state change made while no handler
     * is set.
     */
    public void setHandler(Handler h)
    {
	handler = h;
    }

    private void updateHandlerWithState(int state)
    {

	if (handler != null)
	{
	    Message m = handler.obtainMessage();
	    m.what = state;
	    handler.sendMessage(m);
	}
    }

    private void setState(int newState)
    {
	Log.i(T, "setState state  " + newState + " instanceNumber " + instanceNumber);
	state = newState;
	updateHandlerWithState(state);
    }

    public boolean isRtmpConnected()
    {
	// Only HANDSHAKE_OUTBOUND counts as connected, and run keeps that state for as long as the
	// native client call blocks.
	if (state == RTMPUMP_STATE_HANDSHAKE_OUTBOUND)
	{
	    Log.i("RTMPPUMP.java", "isRtmpConnected TRUE state  " + state + " instanceNumber " + instanceNumber);
	    return true;
	}
	else
	{
	    Log.i("RTMPPUMP.java", "isRtmpConnected FALSE state  " + state + " instanceNumber " + instanceNumber);
	    return false;
	}
    }

    /**
     * Returns true for PENDING and GOT_SOCKET, the states run passes through before the handshake
     * result.
     */
    public boolean isRtmpConnecting()
    {
	// connecting means any state that is neither connected nor a final/idle state
	if (state != RTMPUMP_STATE_HANDSHAKE_OUTBOUND && state != RTMPUMP_STATE_ERROR_ON_OUTBOUND_HANDSHAKE
		&& state != RTMPUMP_STATE_ERROR_ON_SOCKET && state != RTMPUMP_STATE_IDLE
		&& state != RTMPUMP_STATE_STOPPED_RTMP_CLIENT && state != RTMPPUMP_STATE_CONNECTION_INTERRUPTED)
	{
	    Log.i("RTMPPUMP.java", "isRtmpConnecting TRUE state  " + state + " instanceNumber " + instanceNumber);
	    return true;
	}
	else
	{
	    Log.i("RTMPPUMP.java", "isRtmpConnecting FALSE state  " + state + " instanceNumber " + instanceNumber);
	    return false;
	}
    }

    @Override
    public boolean isInterrupted()
    {
	Log.i(T, "isInterrupted()");
	return super.isInterrupted();
    }

    @Override
    public void run()
    {

	Log.i(T, "run() instanceNumber " + instanceNumber);

	// Create the Rtmp;
	setState(RTMPUMP_STATE_PENDING);

	// -1 is the failure value; any other result moves on to the handshake.
	theSocket = RtmpWrapper.naRtmpCreateSocket(machine, port, timeout_sec);

	if (theSocket == -1)
	{
	    setState(RTMPUMP_STATE_ERROR_ON_SOCKET);
	}
	else
	{
	    setState(RTMPUMP_STATE_GOT_SOCKET);

	    RtmpWrapper.naGetRtmpHandshake();

	    // The naGetRtmpHandshake result is ignored; only a non-zero result from naDoRtmpHandshake
	    // ends the attempt with an error.
	    int res = RtmpWrapper.naDoRtmpHandshake();
	    if (res != 0)
	    {
		setState(RTMPUMP_STATE_ERROR_ON_OUTBOUND_HANDSHAKE);
	    }
	    else
	    {
		setState(RTMPUMP_STATE_HANDSHAKE_OUTBOUND);

		// naRtmpClient2 is used only when both url and file are non-null, as the second
		// constructor can set them; device_id is passed as a string.
		if (file != null && url != null)
		{
		    RtmpWrapper.naRtmpClient2(machine, port, url, file, timeout_sec, account_id, device_name,
			    String.valueOf(device_id));
		}
		else
		{
		    RtmpWrapper.naRtmpClient(machine, port, timeout_sec);
		}

		// Reached once the native client call returns; stopAsked tells a requested stop from a
		// dropped connection.
		if (stopAsked)
		{
		    setState(RTMPUMP_STATE_STOPPED_RTMP_CLIENT);
		}
		else
		{
		    setState(RTMPPUMP_STATE_CONNECTION_INTERRUPTED);
		}
	    }
	}
    }

    @Override
    public synchronized void start()
    {
	Log.i(T, "start() " + "instanceNumber " + instanceNumber);
	super.start();
    }

    @Override
    public String toString()
    {
	return super.toString();
    }
}
