/*
 * Draws a row of equal-width vertical columns across the view, grey for every column and white
 * over the first mVolumeLevel of them, as a level meter that empties by itself. onLayout rebuilds
 * the column x positions, and setVolumeLevel maps a sample in (0, 1] to a column count and posts
 * HideLevelTimer on the view's Handler. After 500 ms with no new sample, DecreaseLevelTimer lowers
 * the level by one column every 10 ms. setVolumeLevel does nothing while getHandler() returns
 * null.
 */
package com.cyroren.withbaby.ui.common.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.cyroren.withbaby.R;

import java.util.ArrayList;

public class VolumeLevelIndicator extends View implements TimerView {

	final int START_OFFSET = 0;
	final int NUMBER_OF_COLUMNS = 30;
	final int HIDE_LEVEL_TIMER_DELAY = 500;
	final int DECREASE_LEVEL_TIMER_DELAY = 10;

	int mVolumeLevel;
	float mColumnWidth;
	Paint mBackgroundPaint;
	Paint mVolumLevelPaint;
	Rect mColumnRect;
	/**
	 * Left x of each column, rebuilt on every layout. Its size is the column count that
	 * setVolumeLevel scales against, so it stays empty until the first layout.
	 */
	ArrayList<Integer> mXColumnCoord;

	protected HideLevelTimer mHideLevelTimer;
	protected DecreaseLevelTimer mDecreaseLevelTimer;

	public VolumeLevelIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBackgroundPaint = new Paint();
		mVolumLevelPaint = new Paint();
		mColumnRect = new Rect();
		mXColumnCoord = new ArrayList<Integer>();
		mHideLevelTimer = new HideLevelTimer();
		mDecreaseLevelTimer = new DecreaseLevelTimer();
		mBackgroundPaint.setColor(getResources().getColor(R.color.volume_level_indicator_gray));
		mVolumLevelPaint.setColor(Color.WHITE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// draw background
		for (int nCol = 0; nCol < mXColumnCoord.size(); nCol++) {
			drawColumn(canvas, nCol, mBackgroundPaint);
		}
		// draw foreground (volume level)
		if (mVolumeLevel != 0) {
			for (int nCol = 0; nCol < mVolumeLevel; nCol++) {
				drawColumn(canvas, nCol, mVolumLevelPaint);
			}
		}
		super.onDraw(canvas);
	}

	protected void drawColumn(Canvas canvas, int columnIndex, Paint columnPaint) {
		mColumnRect.set(mXColumnCoord.get(columnIndex), 0, (int) (mXColumnCoord.get(columnIndex) + mColumnWidth), getHeight());
		canvas.drawRect(mColumnRect, columnPaint);
	}

	public void setVolumeLevel(float volumeLevel) {
		if (getHandler() != null) {
			if (volumeLevel > 0 && volumeLevel <= 1.0f) {
				// Truncates toward zero: with 31 columns, 0.5 gives (int) 15.5 = 15, and 0.02
				// gives 0, which clears the bar.
				int lNewVolumeLevel = (int) (mXColumnCoord.size() * volumeLevel);
				if (mVolumeLevel != lNewVolumeLevel) {
					mVolumeLevel = lNewVolumeLevel;
					invalidate();
				}
				// start hide timer
				invalidateTimers();
				// Both pending timers are cancelled just before this, so the bar only starts
				// shrinking 500 ms after the last accepted sample.
				getHandler().postDelayed(mHideLevelTimer, HIDE_LEVEL_TIMER_DELAY);
			}
			else {
				// TODO error management
				Log.d("info", "wrong noise format: " + volumeLevel);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		setUpDrawing(getWidth(), getHeight());
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * The step is divided as ints before it becomes a float. A width of 300 gives 300 / 30 = 10, a
	 * column width of 5, and, because the loop runs while x <= width, 31 columns at x = 0, 10,
	 * ..., 300. A width below 30 gives step 0, which would never advance the loop.
	 */
	protected void setUpDrawing(int viewWidth, int viewHeight) {
		// init columns
		mXColumnCoord.clear();
		// compute column step
		float lColStep = (viewWidth + START_OFFSET) / NUMBER_OF_COLUMNS;
		// compute column space width
		mColumnWidth = (float) (lColStep - (lColStep * 0.50));
		// too narrow for any column step: nothing to lay out
		if (lColStep <= 0) {
			return;
		}
		// compute the x coord of all columns relative to the available width
		float lColXPosition = START_OFFSET;
		while (lColXPosition <= getWidth()) {
			mXColumnCoord.add((int) lColXPosition);
			lColXPosition += lColStep;
		}
	}

	protected class HideLevelTimer implements Runnable {
		@Override
		public void run() {
			if (getHandler() != null) {
				getHandler().postDelayed(mDecreaseLevelTimer, DECREASE_LEVEL_TIMER_DELAY);
			}
		}
	}

	/**
	 * Reposts itself every 10 ms and stops after the redraw at level 0, so from 15 columns the bar
	 * empties in about 150 ms.
	 */
	protected class DecreaseLevelTimer implements Runnable {

		@Override
		public void run() {
			mVolumeLevel--;
			if (mVolumeLevel > 0) {
				invalidate();
				getHandler().postDelayed(mDecreaseLevelTimer, DECREASE_LEVEL_TIMER_DELAY);
			}
			else {
				invalidate();
			}
		}

	}

	@Override
	public void invalidateTimers() {
		if (getHandler() != null) {
			getHandler().removeCallbacks(mHideLevelTimer);
			getHandler().removeCallbacks(mDecreaseLevelTimer);
		}

	}
}
