/*
 * Numbers the IDs in declaration order. The first constant gets 10 and each later constant takes
 * the next integer, so TRID_night is 11 and TRID_lullabyList is 47. onTridUpdate accepts only the
 * first two IDs and throws for any other.
 */
package com.cyroren.withbaby.rtmp;

public enum RtmpCyrorenTrid {

	TRID_izone(10),
	TRID_night,
	TRID_lullaby,
	TRID_volume,
	TRID_fps,
	TRID_sensor,
	TRID_led,
	RID_MaxIRLed,
	TRID_maxAudioLevel,
	TRID_noiseLevelValue,
	TRID_noiseEventValue,
	TRID_noiseEventEnabled,
	TRID_motionEventValue,
	TRID_motionEventEnabled,
	TRID_noiseAlert,
	TRID_motionAlert,
	TRID_noiseDuration,
	TRID_motionDuration,
	TRID_motionLevel,
	TRID_audioLevel,
	TRID_temperatureAlertLevel,
	TRID_temperatureAlertEnabled,
	TRID_temperatureAlertEvent,
	TRID_hygroAlertLevel,
	TRID_hygroAlertEnabled,
	TRID_hygroAlertEvent,
	TRID_agcEvent,
	TRID_firmwareVersion,
	TRID_apiVersion,
	TRID_batch,
	TRID_videoIdle,
	TRID_batteryLow,
	TRID_lidClosed,
	TRID_createstream,
	TRID_quitRequest,
	TRID_rebootNeeded,
	TRID_networkStatus,
	TRID_lullabyList;

	public int tridID;

	/**
	 * An enum constructor may not read the enum's own non-constant static fields, so the running
	 * counter lives in this nested class.
	 */
	private static class IDHolder
	{
		   public static int startingTridID = 0;
	}
	
	//used to start the first case
	RtmpCyrorenTrid(int start)
	{
		IDHolder.startingTridID = start;
		this.tridID = start;
	}

	// each following constant takes the next consecutive ID
	RtmpCyrorenTrid()
	{
		IDHolder.startingTridID++;
		this.tridID = IDHolder.startingTridID;
	}

	/**
	 * After class initialisation this is the last constant's ID, 47.
	 */
	public static int getLastTridID()
	{
		return IDHolder.startingTridID;
	}

	public static void onTridUpdate(int tridID)
	{
		if (tridID == TRID_izone.tridID)
		{
			
		}
		else if (tridID == TRID_night.tridID)
		{
			
		}
		else
		{
			throw new  RuntimeException ("onTridUpdate() Unknown Trid ID "+tridID);
		}
	}
}
