/*
 * Draws a 15-column bar chart over a stretched background bitmap: noise bars grow upward to a top
 * baseline, and motion bars grow downward from a lower start line. Callers pass lists of levels,
 * which are copied, scaled to pixel heights and redrawn. Layout recomputes the geometry and then
 * rescales both lists, so data set before the view has a size is drawn correctly once it does. A
 * level of zero draws a short stub of minimum height instead of nothing.
 */
package com.cyroren.withbaby.ui.common.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cyroren.withbaby.R;

import java.util.ArrayList;

public class StatisticChartView extends View{

	final int NUMBER_OF_COLUMNS = 15;
	int START_OFFSET = 0;
	
	Bitmap mBackgroundBitmap = null, mNoiseBitmap = null, mMotionBitmap = null;
	Paint mBackgroundPaint = new Paint(), mColumnPaint = new Paint();
	Rect mParentRect = new Rect(), mColumnRect = new Rect();
	
	int mMaxColumnHeightTop;
	int mMaxColumnHeightBottom;
	int mNoiseYInitialPosition;
	int mMinColumnHeight;
	int mColumnWidth;
	
	int[] mXColumnCoord = new int[NUMBER_OF_COLUMNS];
	
	ArrayList<Float> mNoiseEvents = new ArrayList<Float>();
	ArrayList<Float> mMotionEvents = new ArrayList<Float>();
	
	ArrayList<Integer> mNoiseColumnHeightArray = new ArrayList<Integer>();
	ArrayList<Integer> mMotionColumnHeightArray = new ArrayList<Integer>();
	
	Paint testPaint = new Paint();
	
	/**
	 * The no-arg form keeps its text only in mistake and passes nothing to super, so getError
	 * carries the message and getMessage does not.
	 */
	public class WrongParamsException extends Exception
	{
		private static final long serialVersionUID = 1L;
		String mistake;
		public WrongParamsException()
		{
			this.mistake = "Wrong params passed to the statistic chart view: causes - either array size is lower than 15(minutes) or array is null.";	
		}
		public WrongParamsException(String err)
		{
			super(err);
			this.mistake = err;
		}
		public String getError()
		{
			return mistake;
		}
		
	}

	/**
	 * Each list is prefilled with 15 zeros, so before any data arrives the chart shows
	 * minimum-height stubs.
	 */
	public StatisticChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBackgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_controls_bargraph_bg);
		mNoiseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bargraph_noise_bar);
		mMotionBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bargraph_mvt_bar);
		for(int i = 0; i < NUMBER_OF_COLUMNS; i++)
		{
			mNoiseEvents.add(0f);
			mMotionEvents.add(0f);
		}
	}
	
	@Override
	protected void onDraw(Canvas aCanvas) {
		mParentRect.set(0, 0, getWidth(), getHeight());
		aCanvas.drawBitmap(mBackgroundBitmap, null, mParentRect, mBackgroundPaint);
		// 1/2 compute noise event and draw first column from top.
		if((mNoiseColumnHeightArray != null)&&(mNoiseColumnHeightArray.size() >= NUMBER_OF_COLUMNS))
		{
			// Only the first 15 heights are drawn. The guard above skips the bars until onLayout
			// has filled the height lists.
			for(int i = 0; i < NUMBER_OF_COLUMNS; i++)
			{
				mColumnRect.set(mXColumnCoord[i], mMaxColumnHeightTop - mNoiseColumnHeightArray.get(i), (mXColumnCoord[i]+mColumnWidth), mMaxColumnHeightTop);
				aCanvas.drawBitmap(mNoiseBitmap, null, mColumnRect, mColumnPaint);
			}	
		}
		// 2/2 compute motion event and draw second column down from its start line.
		if((mMotionColumnHeightArray != null)&&(mMotionColumnHeightArray.size() >= NUMBER_OF_COLUMNS))
		{
			for(int i = 0; i < NUMBER_OF_COLUMNS; i++)
			{
				mColumnRect.set(mXColumnCoord[i], mNoiseYInitialPosition, (mXColumnCoord[i]+mColumnWidth), (mNoiseYInitialPosition + mMotionColumnHeightArray.get(i)));
				aCanvas.drawBitmap(mMotionBitmap, null, mColumnRect, mColumnPaint);
			}	
		}
		super.onDraw(aCanvas);
	}
	
	@Override
	protected void onLayout(boolean aChanged, int aLeft, int aTop, int aRight,
			int aBottom) {
		// Column positions and heights depend on the final size, so every layout pass rebuilds
		// them.
		setUpDrawing(getWidth(), getHeight());
		super.onLayout(aChanged, aLeft, aTop, aRight, aBottom);
	}
	
	public void setNoiseEvents(ArrayList<Float> aNoiseEventsArray) throws WrongParamsException
	{
		// On null input or fewer than 15 entries, the exception is thrown and the previous data
		// stays. Longer lists are stored whole, but only their first 15 entries are drawn.
		if((aNoiseEventsArray == null) || (aNoiseEventsArray.size() < NUMBER_OF_COLUMNS)) 
		{
			throw new WrongParamsException();
		}
		else
		{
			mNoiseEvents.clear();
			// Store all noise events.
			for(Float lNoiseEventLevel : aNoiseEventsArray)
			{
				mNoiseEvents.add(lNoiseEventLevel);
			}
			calculateNoiseColumnsHeght();
			invalidate();
		}
	}
	
	public void setMotionEvents(ArrayList<Float> aMotionEventsArray) throws WrongParamsException
	{
		if((aMotionEventsArray == null) || (aMotionEventsArray.size() < NUMBER_OF_COLUMNS))
		{
			throw new WrongParamsException();
		}
		else
		{
			mMotionEvents.clear();
			// Store all motion events.
			for(Float lMotionEventLevel : aMotionEventsArray)
			{
				mMotionEvents.add(lMotionEventLevel);
			}
			calculateMotionColumnsHeght();
			invalidate();
		}
	}
	
	protected void setUpDrawing(int aWidth, int aHeight)
	{
		START_OFFSET = 0;
		// Example: a height of 180 gives a step of 20 (integer division), so motion starts at 110,
		// the noise baseline is 90, motion may grow 70 and stubs are 10 tall, leaving a 20 px gap.
		mNoiseYInitialPosition = (int)((getHeight()/9)*5.5);
		mMaxColumnHeightTop = (int)((getHeight()/9)*4.5);
		mMaxColumnHeightBottom = getHeight() - mNoiseYInitialPosition;
		mMinColumnHeight = getHeight() / 18;
		 
		int lColStep = ((aWidth - START_OFFSET)/NUMBER_OF_COLUMNS);
		// Each column takes 90% of its step. Example: width 300 gives a step of 20, columns 18
		// wide at x = 0, 20, …, 280.
		mColumnWidth = (int)(lColStep - (lColStep*0.1));
		int lColXPosition = START_OFFSET;
		
		for(int i = 0; i < NUMBER_OF_COLUMNS; i++)
		{
			mXColumnCoord[i] = lColXPosition;
			lColXPosition += lColStep;
		}
		calculateMotionColumnsHeght();
		calculateNoiseColumnsHeght();
	}
	
	protected void calculateNoiseColumnsHeght()
	{
		mNoiseColumnHeightArray.clear();
		for(Float lNoiseEventLevel : mNoiseEvents)
		{
			// A level of 1 fills the full height above the baseline. Example: 0.5 with a baseline
			// of 90 gives round(45.0) = 45.
			Integer lColumnHeight = lNoiseEventLevel!=0f?Math.round(lNoiseEventLevel*mMaxColumnHeightTop):mMinColumnHeight;
			mNoiseColumnHeightArray.add(lColumnHeight);
		}
	}
	
	protected void calculateMotionColumnsHeght()
	{
		mMotionColumnHeightArray.clear();
		for(Float lMotionEventLevel : mMotionEvents)
		{
			Integer lColumnHeight = lMotionEventLevel!=0f?Math.round(lMotionEventLevel*mMaxColumnHeightBottom):mMinColumnHeight;
			mMotionColumnHeightArray.add(lColumnHeight);
		}
	}
}
