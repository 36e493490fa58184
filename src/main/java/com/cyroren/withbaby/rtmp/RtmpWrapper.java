/*
 * Keeps one shared instance of the native client's device state and turns native callbacks into
 * Android Messages. The static initializer loads the native libraries, creates the instance and
 * registers notifyUpdatedState with native code. After that, native code calls the synchronized
 * methods here. They refresh the public c_ fields through naTransferRtmpInfo, record screenshots,
 * lullabies and histories, and post a code to the static handler set by registerHandler. That
 * handler must be registered before the first callback. RTSP status codes go to a separate handler
 * instead.
 */
package com.cyroren.withbaby.rtmp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyroren.withbaby.utils.SharedPreferencesSingleton;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Java side of the native RTMP client: holds the device state mapped by native code
 * and receives its callbacks.
 */
public class RtmpWrapper {

public static final String TAG="RtmpWrapper";

/**
 * Values for Message.what on the handler set by registerHandler. notifyUpdatedState chooses among
 * NEED_UPDATE, CONNECTION_STATE and TRID_UPDATE. popupGenericAlert sends ALERT, and
 * onImageData_callback sends SCREENSHOT.
 */
public static final int RTMP_WRAPPER_NEED_UPDATE=5;
public static final int RTMP_WRAPPER_ALERT=3;
public static final int RTMP_WRAPPER_SCREENSHOT=4;
public static final int RTMP_WRAPPER_CONNECTION_STATE=2;
public static final int RTMP_WRAPPER_TRID_UPDATE=1;
public static final int RTMP_WRAPPER_FILE_READY=99;
public static final int RTMP_WRAPPER_WAITING_IDR=100;
public static final int RTMP_WRAPPER_RECORDING_PROGRESS=101;
public static final int RTMP_WRAPPER_CURRENT_RECORDING_FILE=102;

public static final String DEFAULT_VIDEO_FILE_NAME="tempFileUsedForMetadata.mp4";

// ffserver.cfg file
public static final String DEFAULT_FFSERVER_CONFIG_FILE_NAME="ffserver.cfg";
/**
 * The first part ends right after the Format line of the live stream's block. The second part
 * starts with a newline, closes that block and adds a status stream limited by ACL lines, so any
 * text placed between the two parts lands inside the live stream block.
 */
public static final String FFSERVER_CFG_FIRST_PART = "Port 2121\n" +
													""+
													"RTSPPort 2454\n"+
													"BindAddress localhost\n" +
													"RTSPBindAddress localhost\n"+
													"MaxClients 1000\n" +
													"MaxBandwidth 1000\n" +
													"CustomLog /sdcard/ffserver.log\n"+
													"<Stream live.mpg>\n"+
													"Format rtp\n";
													
public static final String FFSERVER_CFG_SECOND_PART = ""+
													"\n"+
													"</Stream>\n"+
													"<Stream stat.html>\n"+
													"Format status\n"+
													"ACL allow localhost\n"+
													"ACL allow 192.168.0.0 192.168.255.255\n"+
													"ACL allow 10.183.0.0 10.183.255.255\n"+
													"</Stream>";
	
	/**
	 * The public c_ fields are overwritten in place by naTransferRtmpInfo on the singleton.
	 * Readers see whatever the last transfer wrote; they get no copy.
	 */
	public boolean c_videoIdle;
	
	/**
	 * Only setGSM writes this flag, and nothing in this class reads it except isGSM().
	 */
	private boolean isGSM=false;
	
	public boolean isGSM() {
		return isGSM;
	}

	public void setGSM(boolean isGSM) {
		this.isGSM = isGSM;
	}

	public boolean c_net_connected;
	public boolean c_net_info;
	public String c_net_ip;
	public String c_net_ssid;
	public int c_net_iftype;
	
	public float c_agc;
	public int c_FPS;
	public boolean c_veilleuse;
	public float c_veilleuseHue;
	public float c_veilleuseSat;
	public float c_veilleuseVal; 
	
	public float c_noise_mean;
	public float c_noise_peak;
	public float c_temp;
	public float c_hygro;
	public boolean c_berceuse;
	public float c_volumeBerceuse;

	public int c_APIVersion;
	public int c_version;
	/**
	 * setSensorCoords replaces this with a new object on each call.
	 */
	public SensorCoords c_izone;
	/**
	 * Both history arrays start with 15 entries, but setHistoryMotionLevel and
	 * setHistoryAudioLevel replace them with arrays of whatever length native code passes.
	 */
	public float[] c_motionLevelHistory = new float[15];
	public float[] c_audioLevelHistory = new float[15];
	/**
	 * Berceuse timer base value, used when timer enabled
	 */
	public int c_berceuse_timer;
	/**
	 * Veilleuse timer base value, used when timer enabled
	 */
	public int c_veilleuse_timer;
	
	public int c_berceuse_timerRemaining;
	public int c_veilleuse_timerRemaining;
	
	public boolean c_nightMode;
	
	public boolean c_IRMax;
	
	public boolean c_batteryLow;
	
	
	public int c_berceuse_timerRemaining_base;
	public int c_veilleuse_timerRemaining_base;

	
	/**
	 * Event IDs already reported, filled only by isEventIDNew. Nothing in this class removes
	 * entries, so an ID counts as new at most once for each instance.
	 */
	private HashMap<Integer,String> alertReceivedMap=null;
	
	/**
	 * Stays null until initLullabyList runs, so native code must call that before any addLullaby.
	 */
	public ArrayList<Lullaby> c_lullabyList;

	
	public boolean c_lidClosed;
	public int c_berceuseSlot;
	
	//motions
	public boolean c_motionEvent_enabled;
	public float c_motionEvent_threshold;
	public float c_motionEvent_duration;
	
	//noise
	public boolean c_noiseEvent_enabled;
	public float c_noiseEvent_threshold;
	public float c_noiseEvent_duration;
	
	//hygro
	public boolean c_hygroAlert_enabled;
	public float c_hygroAlert_min;
	public float c_hygroAlert_max;
	
	//temp
	public boolean c_temperatureAlert_enabled;
	public float c_temperatureAlert_min;
	public float c_temperatureAlert_max;
	
	public boolean c_needReboot;
	
	//Veilleuse
	public boolean c_veilleuse_cycle; //RGB mode is ON
	
	public float c_maxAudioLevel;

	
	/**
	 * Set and cleared under the instance lock so notifyRTSPStatus sees either a registered handler
	 * or null.
	 */
	private Handler handler_rtsp;
	

	/**
	 * The signature "(II)V" is the JNI descriptor for a method taking two ints and returning void,
	 * matching notifyUpdatedState. getInstance must already return the instance here, which the
	 * static initializer ensures.
	 */
	public static void registerCallbacks(){
		RtmpWrapper w=RtmpWrapper.getInstance();
		w.naRegisterCallback("notifyUpdatedState", "(II)V");
	}
	

	//////////////// 
	//JNI: JAVA-to-C
	////////////////

	public static native void naSendCommand();
	public static native void naRequestReboot();
	public static native void naRequestScreenshot();

	public static native void naRequestNoiseLevel();
	public static native void naRequestVolume();
	public static native void naRequestSensorTemperature();
	public static native void naRequestSensorHumidity();
	public static native void naRequestiZone();
	public static native void naRequestBatchTRID();
	
	public static native void naSetNewCoordinatesX(int x,int y,int size);
	public static native void naSetLedHue(float hue, float sat, float val);
	public static native void naSetLedVal(float val);
	
	public static native void naPassLocalFilePaths(String videoExternalPath,String anyFolderUsedForAudioAttachment, String fileIndexForRecording);
	public static native void  naStartRecording();
	public static native void  naStopRecording();
	public static native void  naClearFileIndexForRecording(int x);
	public static native void naSetIsStreamingFromFile(int flag);

	public static native void naPlayLullaby(boolean newS, int newS_slot, int newS_volume);
	public static native void naPlayCurrentLullaby(boolean play, int slot_to_update);
	public static native void naPlayLullabyTest();
	
	
	public static native void naSetHygroAlertEnabled(boolean newS_hygroAlert_enabled);
	public static native void naSetHygroAlertMin(float newS_hygroMinVal, float newS_hygroMaxVal);
	public static native void naSetTemperatureAlertEnabled(boolean newS_temperatureAlert_enabled);
	public static native void naSetTemperatureAlertMin(float newS_temperatureMinVal,float newS_temperatureMaxVal);
	
	public static native void naSetVolume(float level);

	public static native void naUpdateFirmware();
	
	public static native void naSetMotionEventEnabled(boolean newS_motionEvent_enabled);
	public static native void naSetNoiseEventEnabled(boolean newS_noiseEvent_enabled);
	public static native void naSetMotionEventLevel(float threshold);
	public static native void naSetNoiseEventLevel(float threshold);
	public static native void naSetMotionEventDuration(int duration);
	public static native void naSetNoiseEventDuration(int duration);
	
	public static native void naSetNightMode(boolean newS_nightmode);
	
	
	public static native void naSetLedEnabled(boolean enabled, int slot);
	public static native void naSetLedCycling(boolean newS_veilleuseCycle);
	
	public static native void naSetFPS(int fps);
	
	public static native void naSetBWLimiting(boolean newS_maxBandwdithLimiting);
	
	public static native void naSetToggleVideo(boolean c_toggleVidFlag);
	
	public static native void naStartBuffering(int thumbnail_width); // int is just used for thumbnail width updating
	
	public static native void fillImageData(int length, byte[] data);
	
	public static native void naInit();
	
	// getters: socket
	public static native int naRtmpCreateSocket(String host, int port, int type);
	public static native int naRtmpClient(String host, int port, int type);
	public static native int naRtmpClient2(String host, int port, String app, String playpath, int type, int timeout, String swfUrl, String tcUrl);
	public static native void naStopRtmpClient();
	public static native int naGetInjecterAddress(); // get default thread address
	
	// getters: rtmp
	public static native void naGetRtmpHandshake();
	public static native int naDoRtmpHandshake();
	public static native void naGetAVPacket();
	public static native byte[] naGetAudioData(); // gets first audio packet from the queue and returns its copy
	
	// copies the native device state into the given object
	public static native void naTransferRtmpInfo(RtmpWrapper value);
		
	/**
	 * Unlike the other natives, this one is an instance method, so native code receives the object
	 * whose callback it registers.
	 */
	public native void naRegisterCallback(String METHOD_NAME, String METHOD_SIG);
	

	//////////////// 
	//JNI: Buffer Queue
	////////////////
	
	public static native void naSetMaxVideoQueuePackets(int iMax);
	public static native void naSetStreamingRunning(int flag);
	
	
	//////////////// 
	//JAVA: callback from native code
	////////////////

	public synchronized void notifyUpdatedState(int updateType, int value){
    	// value carries the TRID id or connection state.
    	// mRtmpResponseHandler must be registered before the first callback, or obtainMessage
    	// fails.
    	Log.i(TAG,"notifyUpdatedState updateType = "+updateType+" value = "+value);
    	
    	// obtainMessage is called on the static handler before any branch, so a handler must
    	// already be registered even for a callback that ends up throwing.
    	Message m= mRtmpResponseHandler.obtainMessage();
    	// This check runs before the updateType checks. So the reboot-needed TRID always refreshes
    	// the fields and posts TRID_UPDATE, whatever updateType came with it.
    	if(value==RtmpCyrorenTrid.TRID_rebootNeeded.tridID)
    	{
    		naTransferRtmpInfo(RtmpWrapper.getInstance() );
        	Log.i(TAG,"notifyUpdatedState ");
        	m.what=RTMP_WRAPPER_TRID_UPDATE;
        	Bundle b=new Bundle();
        	b.putInt("trid_id",value);
        	m.setData(b);	
    	}
    	else if (instance.c_version>0 && instance.c_version<84) //firmware too old, needs update
    	{
    		// This branch comes before the updateType checks. With c_version at 80, for example,
    		// every other callback, connection changes included, is posted as NEED_UPDATE with no
    		// Bundle. At 0, the field's default before any transfer, this branch is skipped.
    		m.what= RTMP_WRAPPER_NEED_UPDATE;
    	}
    	else if(updateType==2) //connection state update
    	{
    		m.what= RTMP_WRAPPER_CONNECTION_STATE;
    		Bundle b=new Bundle();
    		b.putInt("connection_state",value);
    		m.setData(b);	
    	}
    	else if (updateType==1) //TRID update
    	{
    		// For the AGC event TRID the fields are not refreshed, so the handler sees the
    		// previous snapshot with that TRID.
    		if(value!=RtmpCyrorenTrid.TRID_agcEvent.tridID)
    				naTransferRtmpInfo(RtmpWrapper.getInstance() );
        	Log.i(TAG,"notifyUpdatedState ");
        	m.what=RTMP_WRAPPER_TRID_UPDATE;
        	Bundle b=new Bundle();
        	b.putInt("trid_id",value);
        	m.setData(b);	
    	}
    	else
    	{
    		// Thrown on the calling native thread for any updateType other than 1 or 2, unless an
    		// earlier branch matched. The obtained message is never sent.
    		throw new RuntimeException("notifyUpdatedState(() Unrecognized updateType "+updateType);
    	}
    	// Posting is asynchronous; the handler reads c_ fields later on its own thread, where a
    	// newer transfer may already have changed them.
    	mRtmpResponseHandler.sendMessage(m);
    }

	
	//Native call
	public synchronized void initLullabyList(){
		Log.i(TAG,"initLullabyList() ");
		// Each call discards the entries from any earlier listing.
		c_lullabyList=new ArrayList<Lullaby>();

	}
	
	public synchronized void addLullaby(int index, String name){
		Lullaby l= new Lullaby(index,name) ;
		Log.i(TAG,"addLullaby "+l);
		c_lullabyList.add( l);

	}
	
	/**
	 * The new object starts with update false.
	 */
	public synchronized void setSensorCoords(int x,int y,int w,int h,int tag){
		c_izone=new SensorCoords(x,  y,  w,  h,  tag);
	}
	
	public synchronized void setHistoryMotionLevel(int max_history, float [] motion_history){
				// The copy's length follows max_history. For example, 30 yields a 30-element array
				// filled from the first 30 values of motion_history, replacing the earlier
				// 15-entry default.
				c_motionLevelHistory=new float[max_history];
				System.arraycopy(motion_history, 0, c_motionLevelHistory, 0,c_motionLevelHistory.length );
	}
	
	public synchronized void setHistoryAudioLevel(int max_history, float [] audio_history){
		c_audioLevelHistory=new float[max_history];
		// Same rule as the motion history: the array length is max_history, and the first
		// max_history values are copied.
		System.arraycopy(audio_history, 0, c_audioLevelHistory, 0,c_audioLevelHistory.length );
	}
	
	/**
	 * Returns true only the first time an ID appears, and stores its string then. A later call
	 * with the same ID returns false and keeps the first string.
	 */
	public synchronized boolean isEventIDNew(int eventID, String string_resource_identifier){
		boolean val=false;
		if(!alertReceivedMap.containsKey(eventID)){
			val=true;
			alertReceivedMap.put(eventID, string_resource_identifier);
		}
		return val;
	}
	
	//Alert management
	
	public synchronized void popupGenericAlert(String alertTitle, String alertMessage, int eventID){
		Log.i(TAG,"popupGenericAlert() message = "+alertMessage);
		
		// Carries the title, message and event ID in a Bundle, whatever isEventIDNew has returned
		// for that ID.
		Message m= mRtmpResponseHandler.obtainMessage();
		m.what=RTMP_WRAPPER_ALERT;
		Bundle b=new Bundle();
		b.putString("alert_name",alertMessage);
		b.putString("alert_title",alertTitle);
		b.putInt("event_id",eventID);
		m.setData(b);
		
		mRtmpResponseHandler.sendMessage(m);
    }
	
	/**
	 * The nested notifyUpdatedState call takes the same lock again, which Java monitors allow.
	 */
	public synchronized void onDisconnect(){
		Log.i(TAG,"onDisconnect()");
		// 2: connection state update, 261: disconnected
		notifyUpdatedState(2, 261);


	}
	
	//Native call
	public synchronized int getSharedIntegerProperty(String keyName){
		// Results of zero or below are returned as 0, so -1 becomes 0 and native code never sees a
		// negative value.
		int val=SharedPreferencesSingleton.getPropertyAsInt(keyName);
		if(val<=0)val=0;
		return val;
	}

	//Setter dedicated to native call
	public synchronized void setSharedIntegerProperty(String keyName,int value){
		SharedPreferencesSingleton.savePropertyAsInt(keyName,value);
		
	}
	
	/**
	 * Two-slot rotation: each decoded image becomes newScreenshot, and the one it replaces moves
	 * to lastScreenshot.
	 */
	private Bitmap lastScreenshot;
	private Bitmap newScreenshot;

	
	public synchronized void onImageData_callback(int data_length, byte [] data){
		Log.i(TAG,"onImageData_callback() data_length = "+data_length);

		// Logs the first six bytes only when data_length is above 5, because index 5 needs six
		// bytes.
		if(data!=null && data_length>5) Log.i(TAG,"onImageData_callback() data  "+data[0]+" "+data[1]+" "+data[2]+" "+data[3]+" "+data[4]+" "+data[5]+" ");
		else Log.i(TAG,"onImageData_callback() data NULL ");
		
		// Decodes the whole array by its own length; data_length is used only in the logs and the
		// error message.
		Bitmap  b = BitmapFactory.decodeByteArray(data, 0,data.length);
		
		// An undecodable image throws on the native callback thread, and the screenshot slots keep
		// their previous bitmaps.
		if(b==null){
			Log.i(TAG,"onImageData_callback ERROR decoding byte array ");
			throw new RuntimeException("onImageData_callback ERROR decoding byte array length"+data_length);	
		}	
		else
		{
			int w=b.getWidth();
			int h=b.getHeight();
			Log.i(TAG,"onImageData_callback() got Bitmap of w ="+w+" h = "+h);	
			lastScreenshot=newScreenshot;
			newScreenshot=b;
			
			// Only the code is sent; the receiver fetches the bitmaps through getNewScreenShot and
			// getLastScreenShot.
			mRtmpResponseHandler.sendEmptyMessage(RTMP_WRAPPER_SCREENSHOT);
		}
	}
	
	
	/**
	 * Returns null until at least two images have been decoded.
	 */
	public synchronized Bitmap getLastScreenShot(){
		return lastScreenshot;
	}
	
	public synchronized Bitmap getNewScreenShot(){
		return newScreenshot;
	}
	///////////////// 
	//JAVA: RTP handling
	//////////////// 

	public synchronized void registerRtspHandler(Handler handler){
		// Synchronized like notifyRTSPStatus, so a status never reaches a handler being removed.
		handler_rtsp=handler;
	}
	public synchronized void unregisterRtspHandler(){
		handler_rtsp=null;
	}
	
	/**
	 * The status int is used directly as the message code. If no handler is registered, the status
	 * is dropped.
	 */
	public synchronized void notifyRTSPStatus(int status){
		Log.i(TAG,"notifyRTSPStatus "+status);

		if(handler_rtsp!=null)
		{
			handler_rtsp.sendEmptyMessage(status);
		}
	}
	
	static {
        // ffmpeg is loaded first because rtmp-cyroren is loaded after it.
        System.loadLibrary("ffmpeg");
        System.loadLibrary("rtmp-cyroren");
        
        
        // Created before registerCallbacks, which reads the instance through getInstance.
        instance=new RtmpWrapper();
        registerCallbacks(); //register naRegisterCallback callbacks
        
        
    }
	/**
	 * Each instance gets its own alert map. The callbacks, though, read the static instance and
	 * the static handler.
	 */
	public RtmpWrapper(){
		alertReceivedMap=new HashMap<Integer, String>();
		
	}
	
	private static RtmpWrapper instance;
	/**
	 * A single static handler shared by every instance; registerHandler replaces it.
	 */
	private static Handler mRtmpResponseHandler;
	
	public static RtmpWrapper getInstance(){
		return instance;
	}
	
	
	public static void registerHandler(Handler h)
	{
		mRtmpResponseHandler=h;
	}

	
	/**
	 * Built for logging. It covers the network, light, sensor and alert-threshold fields, but not
	 * the timers, histories, lullabies or event settings.
	 */
	@Override
	public String toString() {
		return "c_net_ssid "+c_net_ssid 
		+ " c_net_ip "+c_net_ip
		+ "c_net_info "+c_net_info         
		+ " c_net_connected "+c_net_connected+            
		" c_net_iftype "+c_net_iftype+         
		" c_agc "+c_agc+                 
		" c_FPS "+c_FPS+                 
		" c_veilleuse "+c_veilleuse +           
		" c_veilleuseHue "+c_veilleuseHue +        
		"c_veilleuseSat"+c_veilleuseSat +  
		" c_veilleuseVal "+c_veilleuseVal+        
		" c_noise_mean  "+c_noise_mean+       
		" c_temp "+c_temp+                
		" c_hygro "+c_hygro+               
		" c_Berceuse "+c_berceuse+		
		" c_volumeBerceuse "+c_volumeBerceuse +
		" c_izone "+c_izone +  
		" c_veilleuseHue "+c_veilleuseHue +     
		" c_veilleuseSat "+c_veilleuseSat +    
		" c_veilleuseVal "+c_veilleuseVal +    
		" c_temperatureAlert_enabled "+c_temperatureAlert_enabled+ 
		" c_temperatureAlert_min "+c_temperatureAlert_min+ 
		" c_temperatureAlert_max "+c_temperatureAlert_max+ 
		" c_hygroAlert_min "+c_hygroAlert_min+           
		" c_hygroAlert_max "+c_hygroAlert_max+   
		" c_hygroAlert_enabled "+c_hygroAlert_enabled;        
	}
	
}
