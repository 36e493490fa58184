package com.cyroren.withbaby.ui.common.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.cyroren.withbaby.R;

public class ColorPickerView extends View implements Animation.AnimationListener {
	/* static content */
	private static final String TAG = "ColorPickerView";

	private static final float HALF = 0.5f;
	private static final int CENTER_PAINT_STROKE_WIDTH = 5;
	private static final int INITIAL_DEFAULT_COLOR = 0;
	private static final float GRADE_MINIMUM_DEVIATION = 0.05f;
	private static final boolean DISALLOW_INTERCEPT_TOUCH_BY_PARENT = true;
	private static final boolean ALLOW_INTERCEPT_TOUCH_BY_PARENT = false;
	private static final int INITIAL_PICKER_ANGLE = 0;

	/**
	 * Static color-to-angle map shared by all pickers; when several angles give the same color,
	 * the last one written wins.
	 */
	private static final SparseArray<Float> COLOR_CIRCLE_DEGREE_MAP = new SparseArray<Float>();

	/* listeners */
	public interface OnColorChangedListener {

		void colorChanged(int color);
	}

	private OnColorChangedListener mListener;

	/* instance content. */
	private Paint mPaint;
	private Paint mCenterPaint;
	private Paint mCursorPaint;                              
	/**
	 * First and last stops are both red so the sweep gradient closes without a seam.
	 */
	private final int[] mColors = new int[] {
			0xFFFF0000, 0XFFFF00FF, 0xFF0000FF, 0XFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000
	};

	float mRotationAngle; // in degree
	float mAbsRotationAngle; // in degree
	float mRainbowRotationAngle; // in degree

	Matrix mCursorMatrix = new Matrix();
	private Bitmap mCursorBitmap;

	// The following used only in Rainbow Mode
	boolean mRainbowMode = false;

	// Added to share the same RectF object and avoid unnecessary instanciations.
	RectF mRectForCirle = new RectF();

	private int CENTER_X;
	private int CENTER_Y;
	private int CURSOR_RADIUS;
	private int CENTER_RADIUS;
	private int DIAMETER_X;
	private int DIAMETER_Y;

	{
		CENTER_X = getResources().getDimensionPixelSize(R.dimen.color_picker_center_x);
		CENTER_Y = getResources().getDimensionPixelSize(R.dimen.color_picker_center_y);
		CURSOR_RADIUS = getResources().getDimensionPixelSize(R.dimen.color_picker_cursor_radius);
		CENTER_RADIUS = getResources().getDimensionPixelSize(R.dimen.color_picker_center_radius);
		DIAMETER_X = CENTER_X * 2;
		DIAMETER_Y = CENTER_Y * 2;
		mCursorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_settings_nightlight_wheel_cursor);
	}

	private boolean mHighlightCenter;
	private boolean mTrackingCenter;
	private boolean mStartingCenter;
	private float   lastUnit;

	public ColorPickerView(Context c, AttributeSet attrs) {
		super(c, attrs);
		// The second call replaces the translate set by the first; only the rotation remains in
		// the matrix.
		mCursorMatrix.setTranslate(-mCursorBitmap.getWidth() / 2, mCursorBitmap.getHeight() / 2);
		mCursorMatrix.setRotate(90, mCursorBitmap.getWidth() / 2, mCursorBitmap.getHeight() / 2);
		initDrawProperties(INITIAL_DEFAULT_COLOR);
	}

	/**
	 * Instantiate necessary drawing properties.
	 * @param defaultColor
	 */
	private void initDrawProperties(int defaultColor) {
		Shader s = new SweepGradient(0, 0, mColors, null);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setShader(s);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(CENTER_RADIUS);
		mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCenterPaint.setColor(defaultColor);
		mCenterPaint.setStrokeWidth(CENTER_PAINT_STROKE_WIDTH);
		mCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCursorPaint.setColor(Color.BLACK);
		mCursorPaint.setStrokeWidth(CENTER_PAINT_STROKE_WIDTH);

		cacheColorsMap();
	}

	/**
	 * This should run when visuals are initialized, but its complexity isn't !
	 * TODO : optimize this method.
	 * TODO : change size of step for caching values.
	 */
	private void cacheColorsMap() {
		final long startTime = System.currentTimeMillis();
		// Stepping 0.05 degrees gives about 7200 interpolations on each construction.
		for (float iter = 0; iter < 360; iter += GRADE_MINIMUM_DEVIATION) {
			float unit = iter / 360.0f;
			final int colorOnCircle = interpColor(mColors, unit);
			mapColor(unit, colorOnCircle);
		}
		final long endTime = System.currentTimeMillis();

		String msg = "Cache ended. Duration: " + (endTime - startTime);
		Log.d(TAG, msg);
	}

	/**
	 * Public API for defining a default color to apply to the widget.
	 * @param defaultColor
	 */
	public void setDefaultColor(int defaultColor) {
		setColor(defaultColor);
	}

	/**
	 * Set the angle of the circular slider from the color set in parameter.
	 * TODO : Store visual colors and angles according to pairs. 
	 * @param color
	 */
	public void setColor(int color) {
		// Only colors produced exactly by the cached interpolation are found; any other color puts
		// the cursor at angle 0.
		Float angleFromMap = COLOR_CIRCLE_DEGREE_MAP.get(color);
		float angle = angleFromMap != null ? angleFromMap.floatValue() : 0;
		mRotationAngle = angle;
		invalidate();
	}

	public void setOnColorChangedListener(OnColorChangedListener l) {
		mListener = l;
	}

	/* Drawing methods */
	@Override
	protected void onDraw(Canvas canvas) {
		// Radius is pulled in by half the stroke width so the thick ring stays inside the view
		// bounds.
		float r = CENTER_X - mPaint.getStrokeWidth() * HALF;
		// Translates both axes by CENTER_X, so the ring is centred correctly only when CENTER_X
		// equals CENTER_Y.
		canvas.translate(CENTER_X, CENTER_X);
		mRectForCirle.set(-r, -r, r, r);
		canvas.drawOval(mRectForCirle, mPaint);
		if (!mRainbowMode) {
			canvas.save();
			canvas.rotate(mRotationAngle);
			canvas.translate(CURSOR_RADIUS, -mCursorBitmap.getWidth() / 2);
			canvas.drawBitmap(mCursorBitmap, mCursorMatrix, mCursorPaint);
			canvas.restore();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(DIAMETER_X, DIAMETER_Y);
	}

	private int ave(int s, int d, float p) {
		return s + Math.round(p * (d - s));
	}

	/**
	 * Compute the interpolated color by the given unit ratio.
	 * @param colors
	 * @param unit
	 * @return the new int color.
	 */
	private int interpColor(int colors[], float unit) {
		int resultColor;
		if (unit <= 0) {
			resultColor = colors[0];
		} else {
			int lastColorsIndex = colors.length - 1;

			if (unit >= 1) {
				resultColor = colors[lastColorsIndex];
			} else {
				// Example with 7 stops: unit 0.5 gives p=3.0, so i=3 and the fraction is 0, the
				// fourth stop.
				float p = unit * lastColorsIndex;
				int i = (int) p;
				p -= i;

				// now p is just the fractional part [0...1) and i is the index
				final int c0 = colors[i];
				final int c1 = colors[i + 1];
				final int a = ave(Color.alpha(c0), Color.alpha(c1), p);
				final int r = ave(Color.red(c0), Color.red(c1), p);
				final int g = ave(Color.green(c0), Color.green(c1), p);
				final int b = ave(Color.blue(c0), Color.blue(c1), p);
				resultColor = Color.argb(a, r, g, b);
			}
		}
		return resultColor;
	}

	/**
	 * Cache mapping from Color (int pair) and angle in degree.
	 * @param unit
	 * @param color
	 */
	private void mapColor(float unit, int color) {
		final float grade = unit * 360;
		COLOR_CIRCLE_DEGREE_MAP.put(color, grade);
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		final float x = evt.getX() - CENTER_X;
		final float y = evt.getY() - CENTER_Y;
		// A touch within CENTER_RADIUS of the centre counts as the centre area, not the ring.
		final boolean inCenter = FloatMath.sqrt(x * x + y * y) <= CENTER_RADIUS;
		// Atan return angle in radian. This convert the angle to degree.
		float angleOfTouchPosition = (float) Math.toDegrees(Math.atan2(y, x));
		switch (evt.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Stops a scrolling parent from stealing the drag while the ring is being turned.
				disablePropagateScrollEvents();
				mRotationAngle = angleOfTouchPosition;
				mStartingCenter = inCenter;

				if (inCenter) {
					mHighlightCenter = true;
					invalidate();
					break;
				}
			// A down outside the centre deliberately falls through to the move handling to pick a
			// color at once.
			case MotionEvent.ACTION_MOVE:
				mRotationAngle = angleOfTouchPosition;
				if (mStartingCenter) {
					break;
				}
				if (mTrackingCenter) {
					if (mHighlightCenter != inCenter) {
						mHighlightCenter = inCenter;
						invalidate();
					}
				} else {
					float angle = (float) Math.atan2(y, x);
					// need to turn angle [-PI, PI] into unit [0, 1]
					float unit = computeUnitFromAngle(inCenter, angle);
					Log.d("info", "onMove angle: " + angle + " unit: " + unit);

					mCenterPaint.setColor(interpColor(mColors, unit));
					lastUnit = unit;
					invalidate();
				}
				mTrackingCenter = inCenter;
				break;
			case MotionEvent.ACTION_UP:
				enablePropagateScrollEvents();
				if (mStartingCenter) {
					break;
				}
				if (mListener != null) {
					mListener.colorChanged(mCenterPaint.getColor());
				}
				if (mTrackingCenter) {
					mTrackingCenter = false; // so we draw w/o halo

					invalidate();
				}
				break;
		}
		return true;
	}

	/**
	 * Compute the color unit value on color circle according to the given angle.
	 * @param inCenter
	 * @param angle
	 * @return
	 */
	private float computeUnitFromAngle(final boolean inCenter, float angle) {
		// Inside the centre the previous unit is reused so the color does not jump.
		float unit = inCenter ? lastUnit : angle / (float) (Math.PI * 2);
		if (unit < 0) {
			unit += 1;
		}
		return unit;
	}

	private void disablePropagateScrollEvents() {
		parentInterceptDisallow(getParent(), DISALLOW_INTERCEPT_TOUCH_BY_PARENT);
	}

	private void enablePropagateScrollEvents() {
		parentInterceptDisallow(getParent(), ALLOW_INTERCEPT_TOUCH_BY_PARENT);
	}

	private void parentInterceptDisallow(ViewParent parentScrollView, boolean disallowFlag) {
		if (parentScrollView != null) {
			parentScrollView.requestDisallowInterceptTouchEvent(disallowFlag);
		}
	}

	/**
	 * Return the color of the cursor pointing angle.
	 * 
	 * @param currentAngle
	 * @return
	 */
	public int getColorForAngle(float currentAngle) {

		final float angle360;
		// Angles above 180 map to the negative range so the result matches atan2 output from
		// touches.
		if (currentAngle > 180) {
			angle360 = currentAngle - 360;
		} else {
			angle360 = currentAngle;
		}

		float angle = (float) Math.toRadians(angle360);
		float unit = angle / (float) (Math.PI * 2);
		// need to turn angle [-PI, PI] into unit [0, 1]
		if (unit < 0) {
			unit += 1;
		}
		return interpColor(mColors, unit);
	}

	/**
	 * Move the cursor along the rainbow color circle.
	 * @param rainbowEnabled
	 */
	public void setRainbow(boolean rainbowEnabled) {
		if (rainbowEnabled) {
			startRainbowMode();
		} else {
			stopRainbowMode();
		}
	}

	public void startRainbowMode() {
		mRainbowMode = true;
		invalidate(); // invoke a redraw..
		nextRainbowAnimation();
	}

	public void stopRainbowMode() {
		mRainbowMode = false;
		mRainbowRotationAngle = 0;
		invalidate();
	}

	/**
	 * Set the angle of the bulb in the ring
	 */
	private void nextRainbowAnimation() {
		// One degree every 100 ms; each finished step starts the next via onAnimationEnd.
		RotateAnimation lRotateAnimation = new RotateAnimation(mRainbowRotationAngle,
				mRainbowRotationAngle + 1, CENTER_X, CENTER_Y);
		lRotateAnimation.setDuration(100);
		lRotateAnimation.setInterpolator(new LinearInterpolator());
		lRotateAnimation.setAnimationListener(this);
		startAnimation(lRotateAnimation);
		mRainbowRotationAngle += 1;
		// Wraps at 359, so 359 itself is never used as a step's start angle.
		if (mRainbowRotationAngle >= 359) {
			mRainbowRotationAngle = 0;
		}

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (mRainbowMode) {
			// The rainbow angle is converted to a color and back to an angle through the cached
			// map.
			setColor(getColorForAngle(mRainbowRotationAngle));
			nextRainbowAnimation();
		} else if (mListener != null) {
			mListener.colorChanged(getColorForAngle(mRotationAngle));
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// Do nothing
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// Do nothing
	}

}
