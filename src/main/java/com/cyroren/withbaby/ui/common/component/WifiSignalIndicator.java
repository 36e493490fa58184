/*
 * Draws up to four bars of rising height from left to right, like a signal-strength icon, filling
 * only the first mSignalLevel of them. onLayout computes each bar's left x and top y from the view
 * size. drawColumn pairs column i with the y of slot 3 - i, so later columns reach higher.
 */
package com.cyroren.withbaby.ui.common.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cyroren.withbaby.R;

public class WifiSignalIndicator extends View {

	public static final int NUMBER_OF_LEVELS = 4;

    Paint mBackgroundPaint;
    Paint mLevelPaint;
    Rect mColumnRect;

    int[] mXColumnCoord;
    int[] mYColumnCoord;
    int mColumnWidth;

    /**
     * Number of bars drawn; 0 draws none.
     */
    int mSignalLevel;

	public WifiSignalIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);

        mXColumnCoord = new int[NUMBER_OF_LEVELS];
        mYColumnCoord = new int[NUMBER_OF_LEVELS];

        mBackgroundPaint = new Paint();
		mLevelPaint = new Paint();
		mColumnRect = new Rect();

        mBackgroundPaint.setColor(Color.WHITE);
        mLevelPaint.setColor(getResources().getColor(R.color.kevin_blue));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// draw foreground (signal level)
		if (mSignalLevel != 0) {
			for (int nCol = 0; nCol < mSignalLevel; nCol++) {
				drawColumn(canvas, nCol, mLevelPaint);
			}
		}
		super.onDraw(canvas);
	}

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        setUpDrawing(getWidth(), getHeight());
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Worked example for a 100 x 80 view: the x step is 25, the bar width is (int) 17.5 = 17, and
     * x = 0, 25, 50, 75. The y step is 20, so y = 0, 20, 40, 60. Column 0 then spans y 60 to 80,
     * and column 3 spans the full height.
     */
    protected void setUpDrawing(int viewWidth, int viewHeight) {
        // compute column step
        int lColXStep = viewWidth / NUMBER_OF_LEVELS;
        // compute column space width
        mColumnWidth = (int) (lColXStep - (lColXStep * 0.30));
        // compute the x coord of all columns relative to the available width
        int lColXPosition = 0;
        for (int idx = 0; idx < NUMBER_OF_LEVELS; idx++) {
            mXColumnCoord[idx] = lColXPosition;
            lColXPosition += lColXStep;
        }

        // compute the y coord of all columns relative to the available height
		int lColYStep = viewHeight / NUMBER_OF_LEVELS;
		int lColYPosition = 0;
        for (int idx = 0; idx < NUMBER_OF_LEVELS; idx++) {
            mYColumnCoord[idx] = lColYPosition;
            lColYPosition += lColYStep;
        }
    }

    protected void drawColumn(Canvas canvas, int columnIndex, Paint columnPaint) {
        mColumnRect.set(mXColumnCoord[columnIndex], mYColumnCoord[NUMBER_OF_LEVELS - columnIndex - 1], mXColumnCoord[columnIndex] + mColumnWidth, getHeight());
        canvas.drawRect(mColumnRect, columnPaint);
    }

    public int getLevel() {
        return mSignalLevel;
    }

    /**
     * Values above NUMBER_OF_LEVELS are clamped to it, because onDraw uses the level as the bound
     * when indexing the four-slot coordinate arrays. For example, 7 becomes 4.
     */
    public void setLevel(int signalLevel) {
        if (signalLevel <= NUMBER_OF_LEVELS) {
            mSignalLevel = signalLevel;
        }
        else {
            mSignalLevel = NUMBER_OF_LEVELS;
        }
        invalidate();
    }
}
