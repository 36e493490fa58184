/*
 * Mutable holder for the five ints that RtmpWrapper.setSensorCoords receives from native code,
 * plus an update flag.
 */
package com.cyroren.withbaby.rtmp;

/**
 * SensorCoords simple class holding zone of interest coordinates.
 */

public class SensorCoords {
	
	public int x;
	public int y;
	public int w;
	public int h;
	public int tag;
	/**
	 * Starts false and is not changed anywhere in this class.
	 */
	public boolean update=false;
	public SensorCoords(int x, int y, int w, int h, int tag) {
		super();
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.tag = tag;
	}
	
	@Override
	public String toString() {
		return "SensorCoords("+x+", "+y+", "+w+", "+h+", "+tag+")";
	}	

}
