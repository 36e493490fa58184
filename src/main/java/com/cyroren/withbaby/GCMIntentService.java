/*
 * Receives cloud push messages and turns each into a notification shown through a bound
 * RtmpService, and reports push registration changes to the server. init starts and binds
 * RtmpService. The connection callback stores the service in mService under serviceConnectionLock
 * and signals serviceConnected. onMessage waits on that condition until mService is set, so a
 * message never has to race the binding. Registration and unregistration send the session id and
 * account id read from shared preferences to PushNotificationsWebService.
 */
package com.cyroren.withbaby;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.cyroren.withbaby.common.enums.NotificationEventTypeEnum;
import com.cyroren.withbaby.common.error.EventCaseEnum;
import com.cyroren.withbaby.service.IRtmpService;
import com.cyroren.withbaby.service.RtmpService;
import com.cyroren.withbaby.service.RtmpServiceBinder;
import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;
import com.cyroren.withbaby.utils.WSLog;
import com.cyroren.withbaby.webservice.PushNotificationsWebService;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class GCMIntentService extends GCMBaseIntentService
{

	private static final String REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	private static final String UNREGISTER_INTENT = "com.google.android.c2dm.intent.UNREGISTER";

	private static final String TAG = "GCM";

	/**
	 * Web service client used by onRegistered and onUnregistered to report the push id to the
	 * server.
	 */
	private PushNotificationsWebService pushNotificationsWebService = new PushNotificationsWebService();

	private static final String PUSH_MSG_EXTRAS_PART1 = "Push msg extras: alert=";
	private static final String PUSH_MSG_EXTRAS_PART2 = " eventId=";
	/**
	 * Keys of the push extras; typeid and eventid arrive as numeric strings and are parsed in
	 * onMessage.
	 */
	private static final String MSG_KEY_MESSAGE = "message";
	private static final String MSG_KEY_EVENTID = "eventid";
	private static final String MSG_KEY_TYPEID = "typeid";

	/**
	 * Signalled by onServiceConnected; onMessage waits on it while mService is still null.
	 */
	private Condition serviceConnected;
	private Lock serviceConnectionLock;
	/**
	 * Set only from the binder in onServiceConnected and cleared on disconnect or destroy; null
	 * until binding completes.
	 */
	private IRtmpService mService;

	private ServiceConnection rtmpServiceConnection = new ServiceConnection()
	{
		public void onServiceDisconnected(ComponentName name)
		{
			WSLog.i(TAG, "onServiceDisconnected()");
			mService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service)
		{
			serviceConnectionLock.lock();
			try
			{
				WSLog.i(TAG, "onServiceConnected()");
				// The cast assumes RtmpService hands back an RtmpServiceBinder; any other binder
				// would throw ClassCastException here.
				mService = ((RtmpServiceBinder) service).getRtmpService();
				// signalAll must run while the lock is held; it wakes every onMessage call that is
				// blocked in await.
				serviceConnected.signalAll();
			}
			finally
			{
				serviceConnectionLock.unlock();
			}
		}
	};

	/**
	 * Calls the default constructor of the super class.
	 */
	public GCMIntentService()
	{
		super();
		// Each constructor builds the lock and its condition, because the connection callback and
		// onMessage both use them.
		serviceConnectionLock = new ReentrantLock();
		serviceConnected = serviceConnectionLock.newCondition();
	}

	/**
	 * Calls the constructor of the super class with the given sender ids.
	 */
	public GCMIntentService(String... senders)
	{
		super(senders);
		serviceConnectionLock = new ReentrantLock();
		serviceConnected = serviceConnectionLock.newCondition();
	}

	@Override
	public void onCreate()
	{
		// init runs before super.onCreate, so the bind request is already pending when the base
		// class starts handling intents.
		init();
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A non-null mService means the connection completed, so there is a binding to release.
		if (mService != null)
		{
			unbindService(rtmpServiceConnection);
			mService = null;
		}
		super.onDestroy();
	}
	
	private void init()
	{
		Intent rtmpServiceIntent = new Intent(this, RtmpService.class);
		// Starting the service as well as binding it keeps RtmpService alive after this service
		// unbinds in onDestroy.
		startService(rtmpServiceIntent);
		bindService(rtmpServiceIntent, rtmpServiceConnection, Context.BIND_AUTO_CREATE);
		
	}

	@Override
	protected void onError(Context context, String error)
	{

	}

	@Override
	protected void onMessage(Context context, Intent intent)
	{
		WSLog.d(TAG, "----------- PUSH MESSAGE RECEIVED -------------");

		Bundle extras = intent.getExtras();

		if (extras != null)
		{
			// The extras are cast to String; a non-String value under these keys would throw
			// ClassCastException.
			String typeId = (String) extras.get(MSG_KEY_TYPEID);
			String eventId = (String) extras.get(MSG_KEY_EVENTID);
			Log.i(TAG, PUSH_MSG_EXTRAS_PART1 + typeId + PUSH_MSG_EXTRAS_PART2 + eventId);

			// If the binding has not completed yet, request it again and block until
			// onServiceConnected has set mService; an interrupt leaves mService possibly still null.
			if (mService == null)
			{
				serviceConnectionLock.lock();
				try
				{
					init();
					// await releases the lock while waiting, which lets onServiceConnected
					// acquire it to signal; mService is checked under the lock, so a connection
					// made before the lock was taken is not waited for.
					while (mService == null)
					{
						serviceConnected.await();
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				finally
				{
					serviceConnectionLock.unlock();
				}
			}

			// An alert needs both ids; if either is missing, the else branch shows a dump of all
			// extras.
			if (!AppUtils.isNullOrEmpty(typeId) && !AppUtils.isNullOrEmpty(eventId))
			{
				WSLog.d(TAG, "Event " + eventId + " of type " + typeId + " " + mService);
				
				try
				{
					// A non-numeric id throws NumberFormatException, which is caught below, and no
					// notification is shown.
					long id = Long.parseLong(eventId);
					NotificationEventTypeEnum type = NotificationEventTypeEnum.valueById(Integer
							.parseInt(typeId));
					// A type id that valueById cannot map gives null, and nothing is shown.
					if (type != null)
					{
						String message = "";
						// Default icon. Client connection and disconnection keep it and an empty
						// message. Every other listed type picks an EventCaseEnum text id and its
						// own drawable.
						int iconId = R.drawable.ic_tabbar_monitor;
	
						if (type == NotificationEventTypeEnum.EVENT_CLIENT_CONNECTION)
						{
							message = "";
						}
						else if (type == NotificationEventTypeEnum.EVENT_CLIENT_DISCONNECTION)
						{
							message = "";
						}
						else if (type == NotificationEventTypeEnum.NOISE_HIGH)
						{
							message = EventCaseEnum.NOTIF_NOISE_ALERT.getEventMessageTextId();
							iconId = NotificationEventTypeEnum.NOISE_HIGH.getDrawableId();
						}
						else if (type == NotificationEventTypeEnum.HUMIDITY_HIGH)
						{
							message = EventCaseEnum.NOTIF_MAX_HYDRO_ALERT.getEventMessageTextId();
							iconId = NotificationEventTypeEnum.HUMIDITY_HIGH.getDrawableId();
						}
						else if (type == NotificationEventTypeEnum.HUMIDITY_LOW)
						{
							message = EventCaseEnum.NOTIF_MIN_HYDRO_ALERT.getEventMessageTextId();
							iconId = NotificationEventTypeEnum.HUMIDITY_LOW.getDrawableId();
						}
						else if (type == NotificationEventTypeEnum.MOTION_HIGH)
						{
							message = EventCaseEnum.NOTIF_MOTION_ALERT.getEventMessageTextId();
							iconId = NotificationEventTypeEnum.MOTION_HIGH.getDrawableId();
						}
						else if (type == NotificationEventTypeEnum.SBM_CONNECTION)
						{
							message = EventCaseEnum.SBM_CONNECTION.getEventMessageTextId();
							iconId = NotificationEventTypeEnum.SBM_CONNECTION.getDrawableId();
						}
						else if (type == NotificationEventTypeEnum.SBM_DISCONNECTION)
						{
							message = EventCaseEnum.SBM_DISCONNECTION.getEventMessageTextId();
							iconId = NotificationEventTypeEnum.SBM_DISCONNECTION.getDrawableId();
						}
						else if (type == NotificationEventTypeEnum.TEMPERATURE_HIGH)
						{
							message = EventCaseEnum.NOTIF_MAX_TEMPERATURE_ALERT.getEventMessageTextId();
							iconId = NotificationEventTypeEnum.TEMPERATURE_HIGH.getDrawableId();
						}
						else if (type == NotificationEventTypeEnum.TEMPERATURE_LOW)
						{
							message = EventCaseEnum.NOTIF_MIN_TEMPERATURE_ALERT.getEventMessageTextId();
							iconId = NotificationEventTypeEnum.TEMPERATURE_LOW.getDrawableId();
						}
	
						WSLog.d(TAG, "showAlertNotification(" + EventCaseEnum.ALERT_TITLE.getEventMessageTextId() + ", " + message + ", " + iconId + ", " + (int) id + ")");
						// The title is always the ALERT_TITLE text. The long event id is narrowed
						// to int here.
						mService.showAlertNotification(EventCaseEnum.ALERT_TITLE.getEventMessageTextId(), message, iconId, (int) id);
					}
				}
				catch (NumberFormatException ex)
				{
					ex.printStackTrace();
				}

			}
			else
			{
				// For example, extras {typeid=5} with no eventid produce the text "typeid:5 -- ".
				String extrasDump = "";
				for (String key : extras.keySet())
				{
					extrasDump += key + ":" + extras.get(key) + " -- ";
				}
				WSLog.d(TAG, extrasDump);
				mService.showNotification("Unknown Message", extrasDump);
			}
		}
	}

	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		Log.i(TAG, "GCM onRegistered !!!");
		// The cloud service is registered locally before the id is sent to the server. A JSON
		// failure is only printed and is not retried.
		AppUtils.registerCloudService(context);
		try
		{
			pushNotificationsWebService.registerPushId(getSessionId(), registrationId, getAccountId());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
		Log.i(TAG, "GCM onUnregistered !!!");

		AppUtils.unregisterCloudService(context);
		
		try
		{
			// Unregistration sends only the session and account; the registration id is not
			// passed.
			pushNotificationsWebService.unregisterPushId(getSessionId(), getAccountId());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	private int getAccountId()
	{
		// Session and account come from shared preferences under the keys account_id and
		// session_id.
		return SharedPreferencesSingleton.getPropertyAsInt("account_id");
	}

	private String getSessionId()
	{
		return SharedPreferencesSingleton.getPropertyAsString("session_id");
	}

	private static String getUserLogin()
	{
		return SharedPreferencesSingleton.getPropertyAsString("login");
	}

	private static String getUserPassword()
	{
		return SharedPreferencesSingleton.getPropertyAsString("_password_");
	}
}
