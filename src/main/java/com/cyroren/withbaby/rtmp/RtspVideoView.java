/*
 * Stacks a video surface, a pannable and zoomable screenshot image and a progress spinner in one
 * RelativeLayout, and turns drags and pinches into pan-tilt-zoom commands sent through an RTMP
 * service. Video state messages from the service arrive on mHandler and switch the spinner, touch
 * handling and screenshot preview. While a gesture runs, the screenshot image covers the video.
 * stopPTZ turns the final image matrix into sensor coordinates, sends them and sets
 * waitingForNewCoords. RunableTimer then waits a few ticks before updateNewCoords moves the video
 * to match lastIZone; the same timer also requests screenshots, re-armed by onImageReceived. The
 * service must be supplied through setRtmpService or handleOnResume before setViewEnabled takes
 * effect; until then the request is held in pendingEnabled.
 */
package com.cyroren.withbaby.rtmp;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.cyroren.withbaby.service.IRtmpCallback;
import com.cyroren.withbaby.service.IRtmpService;
import com.cyroren.withbaby.service.RtmpService;

/**
 * Acts as the PanZoomView of its TouchImageView, which calls back startPTZ, continuePTZ, stopPTZ
 * and onViewClick and reads the getVideo* offset and zoom getters while it draws.
 */
public class RtspVideoView extends RelativeLayout implements TouchImageView.PanZoomView {
	private static final String TAG = "RtspVideoView";

	/**
	 * Pixel threshold, checked per axis from the touch-down point: at ACTION_UP, a finger that
	 * moved less than 20 px on both axes counts as a tap; on ACTION_MOVE, more than 20 px on
	 * either axis starts a drag.
	 */
	private static final int MIN_DRAG_DISTANCE = 20;
	
	/**
	 * Base video size. Sensor widths are measured in units of CC_W, so a zone 1024 wide is zoom
	 * level 2.
	 */
	private final static int CC_W = 512;
	private final static int CC_H = 384;
	/**
	 * Full sensor frame, in the coordinates that PTZ commands and SensorCoords use.
	 */
	private final static int SENSOR_W = 1024;
	private final static int SENSOR_H = 768;
	/**
	 * Exclusive bounds for the pinch scale in onTouchEvent: a scale of exactly 1 or 4 is rejected
	 * as well.
	 */
	private final static int MIN_SCALE_LEVEL = 1;
	private final static int MAX_SCALE_LEVEL = 4;
	private static final int MODE_DRAG = 1;
	private static final int MODE_ZOOM = 2;
	private static final int MODE_NONE = 0;
	
	private static final String LOG_FOR_MODE_NONE = "mode = MODE_NONE";
	
	private Context context;
	TouchImageView mImageView;
	ExtendedVideoView mVideoView;
	
	
	/**
	 * The initial_* values are the touch-down point, so drag distances are total distances from
	 * the down event, not per-move deltas.
	 */
	private float initial_x, initial_y, last_x , last_y;
	/**
	 * enabled is the applied playback state. pendingEnabled records an enable that could not take
	 * effect yet, because there was no service or the media player was still playing;
	 * setRtmpService or a VIDEO_STATE_STOPPED message replays it.
	 */
	private boolean enabled = false;
	private boolean pendingEnabled = false;
	private boolean touchEnabled = true;
	
	/**
	 * Self-reposting tick on a Handler, every delaySecs seconds (startImageUpdateTimer passes 1).
	 * Screenshot counter: 2, 1, 0, so a request is attempted on every third tick. Coords counter:
	 * it only counts down while waitingForNewCoords is true, so after a PTZ command it goes 5 down
	 * to 0 over five ticks and the coordinates are applied on the sixth.
	 */
	protected class RunableTimer implements Runnable {
		public static final int TIMER_STATE_RUNNING = 1;
		public static final int TIMER_STATE_IDLE = 0;
		
		private int updateCoordsRemainingCounter = UPDATE_DELAY_COORDS;
		private int updateScreenshotRemainingCounter = UPDATE_DELAY_SREENSHOT;
		
		public RunableTimer() {
		}
		
		/**
		 * Called by startImageUpdateTimer so that each restart begins with full countdowns instead
		 * of leftover ones.
		 */
		public void reset() {
			updateCoordsRemainingCounter = UPDATE_DELAY_COORDS;
			updateScreenshotRemainingCounter = UPDATE_DELAY_SREENSHOT;
		}
		
		/**
		 * run() does work and reposts only while this is RUNNING, so setRunableState(false) ends
		 * the loop at the next tick, even if a post is still queued.
		 */
		int mRunableState;
		/**
		 * @param isRunning whether the timer is running
		 */
		public void setRunableState(boolean isRunning) {
			synchronized (this) {
				mRunableState = isRunning ? TIMER_STATE_RUNNING : TIMER_STATE_IDLE;
			}
		}
		
		private boolean isRunning() {
			return mRunableState == TIMER_STATE_RUNNING;
		}
		
		/**
		 * Replaced by the handler passed to startTimer; run() reposts on whichever handler was
		 * used last.
		 */
		Handler h = new Handler();
		int delaySecs;
		/**
		 * A null handler, which getHandler() returns while the view is detached, posts nothing and
		 * leaves the state unchanged. Otherwise it marks mRunnableTimer running (the only instance
		 * this class creates) and posts itself once.
		 */
		public void startTimer(Handler h, int delaySecs) {
			if (h != null) {
				this.h = h;
				this.delaySecs = delaySecs;
				int miliSeconds = delaySecs * 1000;
				mRunnableTimer.setRunableState(true);
				h.postDelayed(this, miliSeconds);
				Log.i(TAG, "startTimer " + delaySecs);
			}
		}
		
		@Override
		public void run() {
			if (isRunning()) {
				Log.i(TAG, "RunableTimer updateScreenshotRemainingCounter = " + 
						updateScreenshotRemainingCounter + " updateCoordsRemainingCounter " + updateCoordsRemainingCounter +
						" waitingForNewCoords " + waitingForNewCoords);

				// The counter is reset whether or not a request went out. A request needs a
				// connection, the previous screenshot delivered (mCanRequestScreenShot) and either
				// no image yet or a gesture in progress.
				if (updateScreenshotRemainingCounter == 0) {
					if (isRtmpConnected() && mCanRequestScreenShot && (mImageView.getDrawable() == null || mPinchStarted)) {
						mRtmpService.request_Screenshot();	// Request a new screenshot
						// Blocks further requests until onImageReceived delivers the answer.
						mCanRequestScreenShot = false;
					}
					updateScreenshotRemainingCounter = UPDATE_DELAY_SREENSHOT;
				} else {
					updateScreenshotRemainingCounter--;
				}
				
				// The flag is cleared before the callback, so coordinates arriving in
				// onNewSensorCoords from then on go straight to updateNewCoords.
				if (waitingForNewCoords && updateCoordsRemainingCounter == 0) {
					waitingForNewCoords = false;
					onNewSensorCoordsDelayed();
					updateCoordsRemainingCounter = UPDATE_DELAY_COORDS;
				} else {
					if (waitingForNewCoords) {
						updateCoordsRemainingCounter--;
					}
				}
				
				// Reposting from inside run() is what keeps the timer alive; delaySecs stays the
				// value first passed to startTimer.
				startTimer(h, delaySecs);
			}
		}
	}
	
	 
	/**
	 * Set when enabling had to toggle the video off first; onTridResponse then turns the video
	 * back on and clears it.
	 */
	private boolean mRestartVideoIdle = false;
	private boolean mScreenshotDisplayed = false;
	private boolean waitingForNewCoords = false;
    /**
     * Starts false, so the timer requests no screenshot until onImageReceived has run at least
     * once.
     */
    private boolean mCanRequestScreenShot = false;
    private boolean mCanRequestCoords = true;
		
	/**
	 * Latest zone reported by the camera (x, y, w, h in sensor units). It is seeded from
	 * RtmpWrapper at init and replaced in onNewSensorCoords.
	 */
	private SensorCoords lastIZone;
	/**
	 * Pan remainders computed in stopPTZ and applied in updateNewCoords: the ratio times
	 * last_computed_width or height gives the extra shift of the video view.
	 */
	private float last_x_ratio = 0.5f;
	private float last_y_ratio = 0.5f;
	private float last_computed_width = 0f;
	private float last_computed_height = 0f;
	private Matrix last_Matrix = null;
	
	private float mCurrentZoomLevel = 1.0f;
	/**
	 * The offsets are read by ScalableHelper.updateView when it has a container instead of drag
	 * limits.
	 */
	private int mCurrentScreenOffset_X = 0;
	private int mCurrentScreenOffset_Y = 0;

	/**
	 * True while the screenshot overlay serves a gesture. While it is set, touch events go to the
	 * image view and screenshots may be requested even when an image is already shown.
	 */
	private boolean mPinchStarted=false; 
	private final static int UPDATE_DELAY_COORDS = 5;	// Timer ticks to wait before using the coords received after a PTZ command
	private final static int UPDATE_DELAY_SREENSHOT = 2;	// Timer ticks between two screenshot requests

	
	private int state;
	/**
	 * Caps the zoom of both the TouchImageView and the pinch handling in onTouchEvent.
	 */
	private static final int MAX_ZOOM_LEVEL = 4;
	ProgressBar pb;
	private RunableTimer mRunnableTimer;

	/**
	 * The last specs from onMeasure, kept so updateImageToCurrentCoords can re-measure the image
	 * view outside a layout pass.
	 */
	private int lastWidthMeasureSpec;

	private int lastHeightMeasureSpec;
	


	/**
	 * Receives video state changes from the service; msg.what is the state. setViewEnabled and
	 * handleOnResume register it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message remote_msg) {
			state = remote_msg.what;
			switch (state) {
			case IRtmpService.VIDEO_STATE_IDLE:
				Log.i(TAG,
						"VIDEO_STATE_IDLE");
				pb.setVisibility(View.GONE);
				setTouchEnabled(false);
				break;
			// Shows the spinner and, once per preparation, the screenshot preview if
			// setPreviewImage(true) asked for one.
			case IRtmpService.VIDEO_STATE_PREPARING:
				Log.i(TAG,
						"VIDEO_STATE_PREPARING");
				pb.setVisibility(View.VISIBLE);
				setTouchEnabled(false);
				if (!mScreenshotDisplayed) {
					mScreenshotDisplayed = startScreenshotPreview();
				}
				Log.i(TAG,
						"Video view preparing ; --- ts: " + System.currentTimeMillis());
				break;
			// Ends the preview through stopScreenshotPreview. That keeps the image visible and
			// waits for coordinates, so the video is uncovered only when the timer applies them in
			// updateNewCoords.
			case IRtmpService.VIDEO_STATE_STARTED:
				Log.i(TAG,
						"VIDEO_STATE_STARTED");
				pb.setVisibility(View.GONE);
				setTouchEnabled(true);
				if (mScreenshotDisplayed) {
					stopScreenshotPreview();
					mScreenshotDisplayed = false;
				}
				Log.i(TAG,
						"Video view enabled ; --- ts: " + System.currentTimeMillis());
				startImageUpdateTimer();
				break;
			case IRtmpService.VIDEO_STATE_STOPPED:
				Log.i(TAG,
						"VIDEO_STATE_STOPPED pendingEnabled " + pendingEnabled);
				pb.setVisibility(View.GONE);
				// A deferred enable is replayed now that the player has stopped; without one, the
				// refresh timer is stopped.
				if (pendingEnabled) {
					setViewEnabled(true, true);
					pendingEnabled = false;
				}
				else {
					stopImageUpdateTimer();
				}
				break;
			case IRtmpService.VIDEO_STATE_RESTARTED:
				Log.i(TAG,
						"VIDEO_STATE_RESTARTED pendingEnabled " + pendingEnabled);
				// Stops playback but keeps RTMP alive, then flags pendingEnabled so the following
				// VIDEO_STATE_STOPPED re-enables playback, and requests a screenshot preview for
				// the next VIDEO_STATE_PREPARING.
				setViewEnabled(false, true);
				pendingEnabled = true;
				setPreviewImage(true);
				mScreenshotDisplayed = false;
				break;
			}
		};
	};
	private IRtmpService mRtmpService;
	
	
	
	public RtspVideoView(Context context) {
		super(context);
		init(context);
	}

	public RtspVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RtspVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public boolean isTouchEnabled() {
		return touchEnabled;
	}

	public void setTouchEnabled(boolean touchEnabled) {
		this.touchEnabled = touchEnabled;
		if (mImageView != null) {
			mImageView.setTouchEnabled(touchEnabled);
		}
	}

	public boolean isViewEnabled() {
		return enabled;
	}

	public boolean isPendingEnabled() {
		return pendingEnabled;
	}

	public void setPendingEnabled(boolean pendingEnabled) {
		this.pendingEnabled = pendingEnabled;
	}

	public boolean isPreviewImageSet() {
		return mPreviewImage;
	}

	public void setPreviewImage(boolean mPreviewImage) {
		Log.i(TAG, "setPreviewImage() " + mPreviewImage);
		this.mPreviewImage = mPreviewImage;
	}
	
	/**
	 * Integer division: w 1024 gives 2, w 700 gives 1. getVideoZoomFactor keeps the fraction
	 * instead.
	 */
	private static int getZoomLevel(SensorCoords sc) {
		return sc.w / CC_W;
	}
	
	private static int getSensorOffsetX(SensorCoords sc) {
		return sc.x;
	}

	private static int getSensorOffsetY(SensorCoords sc) {
		return sc.y;
	}
	
	
	
	/**
	 * Keeps the base 512:384 ratio and grows the shorter side so the video covers the parent.
	 * Portrait 1080x1920 gives 2560x1920; landscape 1920x1080 gives 1920x1440. The result, times
	 * zoom, goes into the Scalable, which ExtendedVideoView.onMeasure reports.
	 */
	private static void scaleDimensionsForParent(ScalableView v, int parentWidth, int parentHeight, float zoom) {

		if (parentHeight > parentWidth) {
			parentWidth = (int) ((float)parentHeight * v.getUnscaledWidth() / v.getUnscaledHeight());
		} else {
			parentHeight = (int) ((float)parentWidth * v.getUnscaledHeight() / v.getUnscaledWidth());
		}  
		parentWidth *= zoom;
		parentHeight *= zoom;
		
		v.getScalable().setWidthHeight(parentWidth, parentHeight);
	}
	
    /**
     * A view whose size comes from a Scalable and whose position can be forced through
     * setViewBounds.
     */
    public interface ScalableView {
    	public Scalable getScalable();
    	public void setScalable(Scalable s);
    	
    	public void setViewBounds(int left, int right, int top, int bottom);
    	
    	public int getUnscaledWidth();
    	public int getUnscaledHeight();
    	
    	public int getLeft();
    	public int getRight();
    	public int getTop();
    	public int getBottom();
    	public int getWidth();
    	public int getHeight();
    }
    
    /**
     * Size and position logic for a ScalableView. The drag bounds come either from a container
     * view or from explicit limits.
     */
    public interface Scalable {
    	public float getScale_xy();
    	public void setScale_xy(float scale_xy);
    	public void setWidthHeight(int w, int h);
    	public int getScaledHeight();
    	public int getScaledWidth();
    	public float getOffsetX();
    	public float getOffsetY();
    	public void setOffsetX(float offset_x);
    	public void setOffsetY(float offset_y);

    	public void setScalableContainer(ScalableView v);
    	public void updateView(float delta_x, float delta_y);	// Relative movements only for now
    	// View Drag Limits. Only use when not using ScalableVIew Parent
    	public void setDragLimits(int left_limit, int top_limit, int right_limit, int down_limit);
    }
    
    
    /**
     * Scalable for one view. setDragLimits clears the container, so the two ways of bounding a
     * drag never apply together.
     */
    public class ScalableHelper implements Scalable {
    	
    	ScalableView container;
    
    	
    	/**
    	 * Both start at 0, which ExtendedVideoView.onMeasure accepts as a real size, so
    	 * scaleDimensionsForParent must run before the first measure.
    	 */
    	public int scaledHeight, scaledWidth;
    	public boolean offset_x_set = false;
    	public boolean offset_y_set = false;
    	
    	private float offset_x = -1;
    	private float offset_y = -1;
    	private float scale_xy = 1.0f;
    	ScalableView v;
    	
    	ScalableHelper(ScalableView v) {
    		this.v = v;
    	}
    	@Override
    	public float getScale_xy() {
    		return scale_xy;
    	}
    	@Override
    	public void setScale_xy(float scale_xy) {
    		this.scale_xy = scale_xy;
    		// The scaled size comes from the view's current laid-out size, so a view not yet laid
    		// out gets 0x0.
    		setWidthHeight((int)(v.getWidth() * scale_xy), (int)(v.getHeight() * scale_xy));
    	}
    	@Override
    	public void setWidthHeight(int w, int h) {
    		this.scaledHeight = h;
    		this.scaledWidth = w;
    	
    	}
    	@Override
    	public int getScaledHeight() {
    		return scaledHeight;
    	}
    	@Override
    	public int getScaledWidth() {
    		return scaledWidth;
    	}
    	
    	@Override
    	public float getOffsetX() {
    		// getLeft() here is the enclosing RtspVideoView's, so the offset is positive when the
    		// video sits left of its parent. Moving the view by this offset in limits mode puts
    		// its left edge exactly on the parent's left.
    		offset_x = getLeft() - v.getLeft();
    		return offset_x;
    	}
    	@Override
    	public float getOffsetY() {
    		offset_y = getTop() - v.getTop();
    		return offset_y;
    	}
    	@Override
    	public void setOffsetX(float offset_x) {
    		this.offset_x = offset_x; 
    	}
    	@Override
    	public void setOffsetY(float offset_y) {
    		this.offset_y = offset_y;
    	}
    
    	
    	int limit_left=0, limit_top=0 , limit_right=0, limit_bottom=0;
    	@Override
    	public void setScalableContainer(ScalableView v) {
    		container = v;
    	}
    	@Override
    	public void updateView(float delta_x, float delta_y) {
    		Log.i(TAG, "updateView() delta_x " + delta_x + " delta_y " + delta_y);
    		// All-zero limits with no container count as unset, so calling this before layout,
    		// while the parent bounds are still 0, throws.
    		if (limit_left == 0 && limit_right== 0 && limit_top == 0 && limit_bottom == 0 && container == null) {
    			throw new RuntimeException("dragView -> Limits not set");
    		}
    		
    		int newLeft = v.getLeft() + (int) delta_x;
    		int newRight = v.getRight() + (int) delta_x;
    		int newTop = v.getTop() + (int) delta_y;
    		int newBottom = v.getBottom() + (int) delta_y;
    		if (container != null) {
	
    			// XXX adjust to zoom level and screen offset
    			newLeft = mCurrentScreenOffset_X + container.getLeft();
    			newRight = newLeft + v.getWidth();
    			
    			newTop = mCurrentScreenOffset_Y + container.getTop();
    			newBottom = newTop + v.getHeight();
    			
    			if (newLeft < container.getLeft() ) {
    				newLeft = container.getLeft();
    				newRight = container.getLeft() + v.getWidth();
    			}
    			if (newRight > container.getRight() ) {
    				newRight = container.getRight();
    				newLeft = container.getRight() - v.getWidth();
    			}
    			if (newTop < container.getTop() ) {
    				newTop = container.getTop();
    				newBottom = container.getTop() + v.getHeight();
    			}
    			if (newBottom > container.getBottom() ) {
    				newBottom = container.getBottom();
    				newTop = container.getBottom() - v.getHeight();
    			}
    		} else {
	    		if (newLeft > limit_left) {
	    			newLeft = limit_left;
	    			newRight = limit_left + v.getWidth();
	    		} 
	    		if (newRight < limit_right) {
	    			newRight = limit_right;
	    			newLeft = limit_right - v.getWidth();
	    		}
	    		if (newTop > limit_top) {
	    			newTop = limit_top;
	    			newBottom = limit_top + v.getHeight();
	    		}
	    		if (newBottom < limit_bottom) {
	    			newBottom = limit_bottom;
	    			newTop = limit_bottom - v.getHeight();
	    		}
    		}
    		Log.i(TAG, "newLeft " + newLeft + " newRight " + newRight + 
    				" newTop " + newTop + " newBottom " + newBottom);

    		
    		// Stores the bounds and lays the view out at once; later layout passes reuse them.
    		v.setViewBounds(newLeft, newRight, newTop, newBottom);
    		
    	}
    	@Override
    	public void setDragLimits(int left_limit, int top_limit, int right_limit, int bottom_limit) {
    		this.limit_left = left_limit;
    		this.limit_right = right_limit;
    		this.limit_top = top_limit;
    		this.limit_bottom = bottom_limit;
    		
    		this.container = null;
    	}
    	
    }
    
	/**
	 * VideoView with a fixed 512x384 base. It measures itself from its Scalable, and once bounds
	 * are forced it ignores the positions its parent gives in layout, so a parent relayout does
	 * not snap a dragged video back.
	 */
	public class ExtendedVideoView extends VideoView implements ScalableView {
		private final int unscaledWidth = CC_W, unscaledHeight = CC_H;
		
		Scalable s;
		
		public ExtendedVideoView(Context context) {
			super(context);
			setScalable(new ScalableHelper(this));
		}
		
		@Override
		public void setScalable(Scalable s) {
			this.s = s;
		}
		
		@Override
		public void layout(int l, int t, int r, int b) {
			// After setViewBounds, every layout uses the stored bounds instead of the ones passed
			// in.
			if (boundsSet) {
				super.layout(view_left, view_top, view_right, view_bottom);
			} else {
				super.layout(l, t, r, b);
			}
		}
		
		private int view_left, view_right, view_top, view_bottom;
		private boolean boundsSet = false;
		@Override
		public void setViewBounds(int left, int right, int top, int bottom) {
			this.view_left = left;
			this.view_right = right;
			this.view_top = top;
			this.view_bottom = bottom;
			this.boundsSet = true;
			layout(view_left, view_top, view_right, view_bottom);
			
		}
		
		@Override
		public void setZOrderMediaOverlay(boolean isMediaOverlay) {
			super.setZOrderMediaOverlay(isMediaOverlay);
		}
		
		public boolean gatherTransparentRegion(Region r) {
			return super.gatherTransparentRegion(r);
		}
		
		
		@Override
		protected void onAttachedToWindow() {
			Log.i(TAG, "onAttachedToWindow ");
			super.onAttachedToWindow();
			
		}
		
		@Override
		protected void onDetachedFromWindow() {
			Log.i(TAG, "onDetachedFromWindow ");
			super.onDetachedFromWindow();
			
		}
		
		@Override
		protected void onAnimationEnd() {
			Log.i(TAG, "onAnimationEnd ");
			super.onAnimationEnd();
			
		}
		
		
		@Override
		protected void onAnimationStart() {
			Log.i(TAG, "onAnimationStart ");
			super.onAnimationStart();
			
		}

		
		@Override
		public void onFinishTemporaryDetach() {
			Log.i(TAG, "onFinishTemporaryDetach ");
			super.onFinishTemporaryDetach();
			
		}
		
		// location of this VideoView on the screen.
		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			Log.i(TAG, "onSizeChanged  w" + w + " h " + h + " oldw " + oldw + " oldh " + oldh);
			super.onSizeChanged(w, h, oldw, oldh);
			
		}

		@Override
		protected void onVisibilityChanged(View changedView, int visibility) {
			Log.i(TAG, "onVisibilityChanged " + visibility);
			super.onVisibilityChanged(changedView, visibility);
			
		}

		@Override
		public void onWindowFocusChanged(boolean hasWindowFocus) {
			Log.i(TAG, "onVisibilityChanged " + hasWindowFocus);
			super.onWindowFocusChanged(hasWindowFocus);
			
		}

		@Override
		protected void onWindowVisibilityChanged(int visibility) {
			Log.i(TAG, "onWindowVisibilityChanged " + visibility);
			super.onWindowVisibilityChanged(visibility);
			
		}
		


		@Override
		public void setZOrderOnTop(boolean onTop) {
			
			Log.i(TAG, "setZOrderOnTop " + onTop);
			super.setZOrderOnTop(onTop);
			
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Scaled sizes start at 0, so this branch is taken unless a negative size was stored.
			if (s.getScaledWidth() >= 0 && s.getScaledHeight() >= 0) {
				setMeasuredDimension(s.getScaledWidth(), s.getScaledHeight());
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);				
			}
		}
		@Override
		public int getUnscaledWidth() {
			return unscaledWidth;
		}
		@Override
		public int getUnscaledHeight() {
			return unscaledHeight;
		}
		@Override
		public Scalable getScalable() {
			return s;
		}
		
		
		
	}
	
	
	/**
	 * Records the specs and refits the video to the new size at zoom 1, which replaces the
	 * display-based size set in init.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		lastWidthMeasureSpec = widthMeasureSpec;
		lastHeightMeasureSpec = heightMeasureSpec;
		if (mVideoView != null && mImageView != null) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			scaleDimensionsForParent(mVideoView, width, height, 1.0f);
    	}
		
	}
	
	/**
	 * Children are added in drawing order: video, then the image overlay above it, then the
	 * spinner in the top-right corner. Zoom and offsets are seeded from the last zone RtmpWrapper
	 * holds, if any.
	 */
	private void init(Context ctx) {
		lastIZone = RtmpWrapper.getInstance().c_izone;
		WindowManager wm =  (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		if (lastIZone != null) {
			mCurrentZoomLevel = getZoomLevel(lastIZone);
			mCurrentScreenOffset_X = getSensorOffsetX(lastIZone);
			mCurrentScreenOffset_Y = getSensorOffsetY(lastIZone);
		}		
		
		mVideoView = new ExtendedVideoView(ctx);
		mVideoView.setZOrderMediaOverlay(false);
				
		// Gives the video a size before any measure pass; onMeasure replaces it with the parent's
		// real size.
		scaleDimensionsForParent(mVideoView, display.getWidth(), display.getHeight(), 1.0f);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
			LayoutParams.MATCH_PARENT);
		
		addView(mVideoView, lp);

		mImageView = new TouchImageView(ctx);
		mImageView.setMaxZoom(MAX_ZOOM_LEVEL);
		mImageView.setPanZoomView(this);
		
		RelativeLayout.LayoutParams lp_image = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// Hidden until switchToImage(true).
		mImageView.setVisibility(GONE);
		addView(mImageView, lp_image);

		pb = new ProgressBar(ctx);
		pb.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp2.addRule(ALIGN_PARENT_TOP);
		lp2.addRule(ALIGN_PARENT_RIGHT);
		addView(pb, lp2);
		pb.setVisibility(GONE);
		
		mVideoView.setVisibility(VISIBLE);

		
		context = ctx;
	}
	
	/**
	 * Pushes the spinner down by topMargin while keeping it top-right.
	 */
	public void layoutProgressBarView(int topMargin) {
		if (pb != null) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pb.getLayoutParams();
			
			lp.addRule(ALIGN_PARENT_TOP);
			lp.addRule(ALIGN_PARENT_RIGHT);
			lp.setMargins(0, topMargin, 0, 0);
			
			pb.setLayoutParams(lp);
			pb.requestLayout();
		}
	}

	// Notify child views that layout has changed
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
	}
	
	@Override
	public void requestLayout() {
		super.requestLayout();
	}
	
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		return super.drawChild(canvas, child, drawingTime);
	}
	
	
	
	@Override
	protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
		super.measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
	}
	
	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, 
			int parentHeightMeasureSpec, int heightUsed) {
		Log.i(TAG, "measureChildWithMargins child  " + child);
		super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed,parentHeightMeasureSpec, heightUsed);
	}
	
	
	@Override
	protected void measureChildren(int widthMeasureSpec, int heightMeasureSpec) {
		super.measureChildren(widthMeasureSpec, heightMeasureSpec);
	}
	
	
	/**
	 * @param newBitmap the screenshot taken by the RTMP server
	 * @param oldBitmap the previously displayed screenshot, recycled if different
	 */
	public void onImageReceived(Bitmap newBitmap, Bitmap oldBitmap) {
		Log.i(TAG, "new Image  " + newBitmap + " old = " + oldBitmap);

		mImageView.setImageBitmap(newBitmap);	 
		
		// Destroy old image
		if (oldBitmap != null) {
			if (oldBitmap != newBitmap) {
				oldBitmap.recycle();
			}
		}
		System.gc();
		
		// Re-arms the timer, which requests only one screenshot at a time.
		mCanRequestScreenShot = true;	// Allow a new screenshot to be requested
	}

	/**
	 * Timer callback after the post-PTZ countdown; it applies whatever lastIZone holds at that
	 * moment.
	 */
	public void onNewSensorCoordsDelayed() {
		Log.i(TAG, "onNewSensorCoordsDelayed lastIZone = " + lastIZone + " waitingForNewCoords " + waitingForNewCoords) ;
		updateNewCoords(lastIZone);
	}
	
	/**
	 * @param sc the sensor coords given by the server (or given backs by its own PTZ command)
	 * 
	 */
	public void onNewSensorCoords(SensorCoords sc) {
		Log.i(TAG, "new SensorCoords lastIzone " + lastIZone + " new Coords " + sc + " waitingForNewCoords "
				+ waitingForNewCoords);

		if (waitingForNewCoords) { // If we're waiting for the PTZ response (of
									// its own command), then just updat the
									// lastIzone, and don't do anything else
			if (mRtmpService != null && mRtmpService.isRtmpConnected()) {
				lastIZone = sc;
			}
		} else {

			if (lastIZone == null) {
				updateNewCoords(sc);
			} else { // Not only when the zoom level changes, but also when the
						// offset of the viewing area changes,
						// since the position of this current view may need
						// to be changed.
					if (lastIZone.x != sc.x || lastIZone.y != sc.y || lastIZone.w != sc.w || lastIZone.h != sc.h) {
						updateNewCoords(sc);
					}
			}
			lastIZone = sc;
			mCanRequestCoords = true;
			
		}
	}
	
	/**
	 * Restarts the video if it had to be toggled off while enabling the view.
	 */
	public void onTridResponse() {
		Log.i(TAG, "onTridResponse() ");
		if (mRestartVideoIdle) {
			mRtmpService.set_ToggleVideo(true);
			mRestartVideoIdle = false;
		}
	}


	/**
	 * Removes any queued tick first so that two post chains never run together, then restarts from
	 * full counters with a one-second period. Nothing is posted while the view is detached.
	 */
	private void startImageUpdateTimer() {
		if (mRunnableTimer == null) {
			mRunnableTimer = new RunableTimer();
		} else {
			if (getHandler() != null) {
				getHandler().removeCallbacks(mRunnableTimer);
			}
		}
		
		mRunnableTimer.reset();	// Start from scratch
		mRunnableTimer.startTimer(getHandler(), 1);
	}
	
	/**
	 * Clearing the running state also stops a tick that is already executing from reposting.
	 */
	private void stopImageUpdateTimer() {
		if (mRunnableTimer != null) {
			mRunnableTimer.setRunableState(false);
		}

		if (getHandler() != null) {
			getHandler().removeCallbacks(mRunnableTimer);
		}
	}
	
	
	private boolean canPTZ(float dx, float dy) {
		boolean canPTZ = false;
		if (lastIZone != null && mVideoView != null) {
			boolean isPortrait = true;
			if (mVideoView.getScalable().getScaledWidth() > mVideoView.getScalable().getScaledHeight()) {
				isPortrait = true;
			} else {
				isPortrait = false;
			}
			canPTZ = (isPortrait ? Math.abs(dy) > 10 : Math.abs(dx) > 10);
		}
		return canPTZ;
	}
	
	private int mode = MODE_NONE;
	@Override
    public boolean onTouchEvent(MotionEvent event) {
    	
		boolean callTouchImage = false;	// Touch for ZOOm and PAN will be operated by the mImageView, only for stopping a Pinch
										// Drag and and double-tap still operated here 
		if (!isTouchEnabled()) {
			return false;
		}
		
		if (!enabled) {
			return false;
		}
		
		Log.i(TAG, "onTouchEvent parent w h = "  + getHeight() + " " + getWidth() + "video w h  = " 
				+ mVideoView.getWidth() + " " + mVideoView.getHeight() + "image w h " + mImageView.getWidth() + " " + mImageView.getHeight());
		
		float drag_x, drag_y;
		
		switch (event.getActionMasked()) {
           
            // Lifting one finger of a pinch ends zoom mode without going back to drag mode, so
            // further moves do nothing until the next down.
            case MotionEvent.ACTION_POINTER_UP:
            	mode = MODE_NONE;
            	Log.d(TAG, "mode = MODE_NONE");
            	break;
            
            case MotionEvent.ACTION_UP:
            	
            	drag_x = event.getX() - initial_x;
            	drag_y = event.getY() - initial_y;

            	// Example: a down at (100,100) and an up at (110,95) is a tap; an up at (130,100)
            	// is not.
            	if (Math.abs(drag_x) < MIN_DRAG_DISTANCE &&  Math.abs(drag_y) < MIN_DRAG_DISTANCE) {
            		// It's a tap
            		Log.i(TAG, "onTouchEvent calling onClick");
            		if (ocl != null) {
            			ocl.onClick(this);
            		}
            	}
            	isDragging = false;

            	mode = MODE_NONE;
            	Log.d(TAG, "mode = MODE_NONE");
            	break;
           
            case MotionEvent.ACTION_POINTER_DOWN:
            	// A second finger closer than 10 px to the first is ignored.
            	oldDist = spacing(event);
                Log.d(TAG, "oldDist=" + oldDist);
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = MODE_ZOOM;
                    
                    Log.d(TAG, "mode = MODE_ZOOM" + " mImageView.getDrawable() = " + mImageView.getDrawable());
                    // PTZ works on the screenshot, so without one the user only gets a toast.
                    if (mImageView.getDrawable() != null) {
                    	startPTZ();
        			} else {
        				Log.i(TAG, "ACTION_POINTER_DOWN " + "getDrawable() null, cannot start Pinch ");
        				Toast t = Toast.makeText(context, "No image received from BabyMonitor", Toast.LENGTH_SHORT);
        				t.show();
        			}
                }
                break;
                
            case MotionEvent.ACTION_DOWN:
            	isDragging = false;
            	mode = MODE_DRAG;
            	
            	initial_x = event.getX();
            	initial_y = event.getY();
                
            	last_x = initial_x;
                last_y = initial_y;
            	
                Log.d(TAG, "mode = MODE_DRAG");
                
                // The saved matrix and start point are the reference that later moves are measured
                // against.
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
              
                callTouchImage = true;
            	break;

            case MotionEvent.ACTION_MOVE:

            	drag_x = event.getX() - initial_x;
            	drag_y = event.getY() - initial_y;
            	
            	Log.i(TAG, "MotionEvent.ACTION_MOVE isDragging " + isDragging + 
            			" drag_x " + Math.abs(drag_x) + " drag_y " + Math.abs(drag_y));
            	// Latches: once the finger has gone beyond 20 px, small moves back still count as
            	// dragging until the next down.
            	if (!isDragging && (Math.abs(drag_x) > MIN_DRAG_DISTANCE || Math.abs(drag_y) > MIN_DRAG_DISTANCE)) {
            		
            		isDragging = true;
            	}
            	
            	if (mode == MODE_DRAG) {
            		if (isDragging) {
            			// Drags the video view itself. The first drag also starts PTZ so the
            			// screenshot overlay follows the gesture.
            			dragViews(drag_x, drag_y);
            			
            			if (mImageView.getDrawable() != null) {
	            			 	if (!mPinchStarted) {
	            			 		startPTZ();
	            			 	}
            			} else {
            				Log.i(TAG, "ACTION_POINTER_DOWN " + "getDrawable() null, cannot start Pinch ");
            				Toast t = Toast.makeText(context, "No image received from BabyMonitor", Toast.LENGTH_SHORT);
            				t.show();
            			}
		            
		            	
		            	float transformX = getTransform(savedMatrix)[0];
		            	float transformY = getTransform(savedMatrix)[1];
		            	
		            	float delta_x = event.getX() - start.x;
		            	float delta_y = event.getY() - start.y;
		            	
		            	Log.i(TAG, "transformX = " + transformX +  " transformY " + transformY);
		            	
		            	// the image measurements are calculated from the top left , 
		            	// so the lowest height = -1 * mImageView.getMeasuredHeight();
		            	if (transformX + delta_x >= 0) {
		            		delta_x = -transformX;
		            	}
		            	if (transformY + delta_y >= 0) {
    		            		delta_y = -transformY;
		            	}
		            	
		            	matrix.set(savedMatrix);
    	            	matrix.postTranslate(delta_x, delta_y);
    	            	
    	            	
	                } 
            	} else if (mode == MODE_ZOOM) {
            		float newDist = spacing(event);
                    Log.d(TAG, "newDist=" + newDist);
                    if (newDist > 10f) {
                    	float scaleX1 = getScale(mImageView.getImageMatrix()); 
    	            	float scaleX2 = getScale(matrix);
    	            	float scaleX3 = getScale(savedMatrix);
    	            	Log.i(TAG, "scale 1 " + scaleX1 + " scaleX2 " + scaleX2 + " scaleX3 " + scaleX3);
                        // Scale is relative to the spacing at pointer-down and applied on top of
                        // the saved matrix. Example: saved scale 2 with spacing 200 to 300 gives
                        // 3, which is applied; 200 to 450 gives 4.5, which is ignored.
                        float scale = newDist / oldDist;
                        if ((scaleX3 * scale >= MAX_ZOOM_LEVEL) || (scaleX3 * scale <= MIN_SCALE_LEVEL)) {
                        	// ignore
                        } else {
	                        matrix.set(savedMatrix);
	                        matrix.postScale(scale, scale, mid.x, mid.y);
                        }
	                    Log.i(TAG, "onTouchEvent mCurrentZoomLevel " + mCurrentZoomLevel + " scale " + scale);
                    }
            	}
                last_x = event.getX();
                last_y = event.getY();
                break;
                
            default:
            	Log.d(TAG, "getAction  DEFAULT mode " + mode);
            	break;
		}
		
		// The down event always goes through so that the image view knows where the gesture
		// started; after that, events go through only during a pinch.
		if (mPinchStarted || callTouchImage) {
			mImageView.getOnTouchListener().onTouch(this, event);
		}
		// Every event is consumed while touch and playback are enabled.
		return true;
	}
	private boolean mPreviewImage = false;
	/**
	 * Reads only the x scale; the scaling done here always uses the same factor on both axes.
	 */
	private float getScale(Matrix m) {
		float[] values = new float[9];
		m.getValues(values);
		
		return values[Matrix.MSCALE_X];
	}
	
	private float[] getTransform(Matrix m) {
		float[] values = new float[9];
		m.getValues(values);
		
		float translateX = values[Matrix.MTRANS_X];
		float translateY = values[Matrix.MTRANS_Y];
		float[] result = { translateX, translateY };
		return result;
	}
	
	/**
	 * Distance between the first two pointers; callers use it only when at least two are down.
	 */
	private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }
	
	private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
    /**
     * Pinch focus, halfway between the first two pointers.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
     }
    
    
	/**
	 * Bounds the drag with this view's own edges in limits mode, so the video keeps covering the
	 * area it is dragged over.
	 */
	private void dragViews(float drag_x, float drag_y) {
		mVideoView.getScalable().setDragLimits(getLeft(), getTop(), getRight(), getBottom());
		mVideoView.getScalable().updateView(drag_x, drag_y);
		
		Log.i(TAG, "dragViews() mVideoView " + mVideoView.getWidth() + " " + mVideoView.getHeight() + 
				" left " + mVideoView.getLeft() +
				" top " + mVideoView.getTop());
		Log.i(TAG, "dragViews() mImageView " + mImageView.getWidth() + " " + mImageView.getHeight() + 
				" left " + mImageView.getLeft() +
				" top " + mImageView.getTop());
		Log.i(TAG, "dragViews() lastIZone " + lastIZone );
		
	}

    /**
     * Starts the screenshot preview ONLY if PreviewImage is set
     * 
     * @return true if a Screenshot was started, false if no preview image is set or no image view or coords are available
     */
    public boolean startScreenshotPreview() {
    	boolean screenshotStarted = false;
    	Log.i(TAG, "startScreenshotPreview() isPreviewImageSet() " + isPreviewImageSet() + " mImageView " + mImageView + " lastIZone " + lastIZone);
		if (isPreviewImageSet()) {
    		setPreviewImage(false);
			
    		if (mImageView != null && lastIZone != null) {
				switchToImage(true);
				screenshotStarted = true;
    		}
		}
    	return screenshotStarted;
    }
    
    /**
     * Stops the screenshot preview and waits for new coordinates
     * 
     */
	public void stopScreenshotPreview() {
		Log.i(TAG, "stopScreenshotPreview()");
		waitingForNewCoords = true;
		
		startPTZ();
	}
	
	/**
	 * Keeps the image update timer running while a PTZ gesture goes on
	 */
	@Override
	public void continuePTZ() {
		Log.i(TAG, "continuePTZ");
		if (!mPinchStarted) {
			 startImageUpdateTimer();
			 mPinchStarted = true;
		}
	}
	
	@Override
	public void startPTZ() {
		Log.i(TAG, "startPTZ()");
		startImageUpdateTimer();
		switchToImage(true);
		mPinchStarted = true;
	}

	// Called when the user stops to perform the PTZ command 
	@Override
	public void stopPTZ(Matrix imageMatrix, Rect imageBounds, float minScale) {

		Log.i(TAG, "stopPTZ() minScale = " + minScale);
		
		mPinchStarted = false;
		
		// minScale is the scale at which the whole screenshot fits, so imageScale 1 means
		// unzoomed.
		float imageScale = getScale(imageMatrix) / minScale ;			// The Scale of the Screenshot relative to the original
		int sentWidth = (int)(SENSOR_W / imageScale);
		Log.i(TAG, "sentWidth before limitation " + sentWidth + " " + imageScale);
		
		// sentWidth must be >= 256 && <= 1024
		if (sentWidth < CC_W / 2) {
			sentWidth = CC_W / 2;
		}
		if (sentWidth > SENSOR_W) {
			sentWidth = SENSOR_W;
		}
		int sentHeight = (int)(SENSOR_H / imageScale);
		
		// sentHeight must be >= 384 
		if (sentHeight < CC_H) {
			sentHeight = CC_H;
		}
		
		// XXX check bounds
		RectF imageBoundsCopy = new RectF(imageBounds);
		imageMatrix.mapRect(imageBoundsCopy);

		// How far the mapped image starts left of and above its bounds. Example: bounds left 0,
		// mapped left -400, width 2000 gives x_ratio 0.2, so x is 204 in sensor units.
		int x_offset = imageBounds.left - (int)imageBoundsCopy.left;
		int y_offset = imageBounds.top - (int)imageBoundsCopy.top;
		
		// get the width and height of the scaled bitmap
		float computedWidth = imageBoundsCopy.right - imageBoundsCopy.left;
		float computedHeight = imageBoundsCopy.bottom - imageBoundsCopy.top;
		
		// the ratio  between the _offset_  (from the upper left corner) and the actual width
		// of the image
		float x_ratio = x_offset / computedWidth;
		float y_ratio = y_offset / computedHeight;
		
		int x = (int)(x_ratio * SENSOR_W);		// XXX check if we shouldn't use imageScale rather than SENSOR_W / SENSOR_H
		int y = (int)(y_ratio * SENSOR_H);
		
		float rightOverflow = imageBoundsCopy.right - imageBounds.right;

		float videoWidth = mVideoView.getScalable().getScaledWidth();
		float screenWidth = getWidth();
		
		// Size of the zone scaled to sentWidth: sentWidth 512 gives iz_w 1024. Integer arithmetic
		// until the final assignment.
		float iz_w = CC_W * SENSOR_W / sentWidth;
		float iz_x = x * iz_w / SENSOR_W;
		float iz_h = CC_H * SENSOR_W / sentWidth;
		float iz_y = y * iz_h / SENSOR_H;
		
		// check if the current middle is towards the end of the movement
		if (iz_x > (iz_w - CC_W)) {
			last_x_ratio = (iz_x - iz_w + CC_W) / iz_w;
		} else {
			last_x_ratio = 0;
		}
		if (iz_y > (iz_h - CC_H)) {
			last_y_ratio = (iz_y - iz_h + CC_H) / iz_h;
		} else {
			last_y_ratio = 0;
		}
		
		Log.i(TAG, "iz_x " + iz_x + " iz_y " + iz_y + " iz_w" + iz_w);
		// Copied because the caller's matrix may keep changing after this call.
		last_Matrix = new Matrix(imageMatrix);
		last_computed_width = computedWidth;
		last_computed_height = computedHeight;
		
		Log.i(TAG, "stopPinch() bounds " + imageBounds + " scaled " + imageBoundsCopy);
    	Log.i(TAG, "stopPinch() x_offset =" + x_offset + " y_offset " + y_offset + " lastIZone " + lastIZone + " imageScale " + imageScale + " sentWidth " + sentWidth);
    	Log.i(TAG, "stopPinch() x = " + x + " y = " + y + " lastIZone " + lastIZone + " computedWidth =  " + computedWidth + " x_ratio " + x_ratio + " y_ratio " + y_ratio );
		
    	if (mRtmpService.isRtmpConnected()) {
    		mRtmpService.set_NewCoordinatesX(x, y, sentWidth);
    	} else {
    		Log.e(TAG, "stopPTZ(): RTMP not connected, cannot send PTZ command" );
    	}
    	
	    // Set even when nothing was sent, so the timer still applies lastIZone after its
	    // countdown.
	    waitingForNewCoords = true;
	}
	
	// WARNING XXX screenOffsetX / mx  don't work
	private void updateImageToCurrentCoords() {

		int x= lastIZone.x, y = lastIZone.y, w = lastIZone.w;
		float mx = 1024f;
		int screen_offset_x = (int)mVideoView.getScalable().getOffsetX();
		int screen_offset_y = (int)mVideoView.getScalable().getOffsetY();
		float scale =  mImageView.minScale * 1024f / mx;
		Matrix m = mImageView.getImageMatrix();
		
		Rect imageBounds = mImageView.getDrawable().getBounds();

		RectF imageBoundsCopy = new RectF(imageBounds);
		m.mapRect(imageBoundsCopy);
	
		
		float computedWidth = imageBoundsCopy.right - imageBoundsCopy.left;
		float computedHeight = imageBoundsCopy.bottom - imageBoundsCopy.top;
		
		float imageOffsetX = (x / SENSOR_W) * computedWidth;
		float imageOffsetY = (y / SENSOR_H) * computedHeight;
	
		Log.i(TAG, "getCurrentCoords() getLeft = " + getLeft() + " getRight  " + getRight() + " video " + mVideoView.getLeft() + " " + mVideoView.getRight());
		Log.i(TAG, "getCurrentCoords() lastIZone " + lastIZone + " screen offset = " + screen_offset_x + "," + screen_offset_y + " scale " + scale + " minScale " + mImageView.minScale);
		// measure the imageView from, as if without panning and zooming
		mImageView.onMeasure(lastWidthMeasureSpec, lastHeightMeasureSpec);
    }

	/**
	 * Callback when new sensor coordinates are received from the camera 'server side'
	 * @param sc
	 */
	private void updateNewCoords(SensorCoords sc) {
		if (mode == MODE_NONE && sc != null ) {
			
			mCurrentZoomLevel = getZoomLevel(sc);
			mCurrentScreenOffset_X = getSensorOffsetX(sc);
			mCurrentScreenOffset_Y = getSensorOffsetY(sc);
					
			// update the image and videoview, with no ZOOM, 
			float videoWidth = mVideoView.getScalable().getScaledWidth();
			if (getRight() != 0 && getBottom() != 0) {				// Must not be done before onLayout
				mVideoView.getScalable().setDragLimits(getLeft(), getTop(), getRight(), getBottom());
				// Moving by the current offset snaps the video's top-left onto this view's
				// top-left. The next call then shifts it by the pan remainder saved in stopPTZ.
				mVideoView.getScalable()
						.updateView(mVideoView.getScalable().getOffsetX(), mVideoView.getScalable().getOffsetY());

				float offset_x = last_x_ratio * last_computed_width;
				float offset_y = last_y_ratio * last_computed_height;
				Log.i(TAG, "last_x_ratio = " + last_x_ratio + " sc.x " + sc.x + " videoWidth " + videoWidth + " " + last_computed_width);

				mVideoView.getScalable().updateView(-offset_x, -offset_y);
			}
			// Uncovers the video and ends the gesture state even when layout had not yet happened.
			switchToImage(false);
			mPinchStarted = false;
		} else {
			Log.i(TAG, "updateNewCoords() NO Update mode= "  + mode + " sc = " + sc);
		}
	}

	private boolean isDragging = false;
	
    /**
     * Replays an enable requested before any service was available.
     */
    public void setRtmpService(RtmpService rs) {
    	Log.i(TAG, " setRtmpService () rs = " + rs + " this.mRtmpService " + mRtmpService + " pendingEnabled " + pendingEnabled);
		this.mRtmpService = rs;
		if (pendingEnabled) {
			pendingEnabled = false;
			setViewEnabled(true, true);
		}
	}

	/**
	 * Receives taps, both those detected in onTouchEvent and those forwarded through onViewClick.
	 */
	View.OnClickListener ocl;
	
	public void setOnClickListenerInterface(View.OnClickListener ocl) {
		this.ocl = ocl;
	}
	

	// -----------------------------------------------------  Lyfecycle callbacks
	
	public void handleOnDestroy() {
		// Stops the service from sending messages to a destroyed view, then stops the timer.
		if (mRtmpService != null) {
			this.mRtmpService.unregisterVideoViewHandler();
		}
		
		stopImageUpdateTimer();
	}
	
	public void handleOnConfigurationChanged(Configuration newConfig) {
		// Re-snaps the video's top-left to the new bounds of this view.
		mVideoView.getScalable().setDragLimits(getLeft(), getTop(), getRight(), getBottom());
		mVideoView.getScalable()
				.updateView(mVideoView.getScalable().getOffsetX(), mVideoView.getScalable().getOffsetY());
	}
	
	
	/**
	 * The service must be an RtmpService, because of the cast. Registering the handler again and
	 * restarting the timer resumes state updates and screenshot refreshes.
	 */
	public void handleOnResume(IRtmpService service) {
		setRtmpService((RtmpService)service);
		if (mRtmpService != null) {
			this.mRtmpService.registerVideoViewHandler(mHandler);
			startImageUpdateTimer();	// Restart the Image, video and PTZ refresh timer
		}
	}
	
	public void handleOnPause() {
	}
	
	public void handleOnStart() {
	}
	
	public void handleOnStop() {
	}

	
	/**
	 * Starts or stops the PLAYBACK of the current Camera  
	 * @param enabled
	 */
	public void setViewEnabled(boolean enabled, boolean keepRtmpAlive) {
		Log.i(TAG, "setViewEnabled() " + enabled + " this.enabled " + this.enabled + " mRtmpService " + mRtmpService + " keepRtmpAlive " + keepRtmpAlive);
		
		if (this.enabled != enabled) {
			
			if (mRtmpService == null) {
				// Wait for the mRtmpService to be set...
				pendingEnabled = enabled;
				Log.i(TAG, "setViewEnabled() pendingEnabled = " + pendingEnabled);
			} else {
				this.enabled = enabled;
				Log.i(TAG, "setViewEnabled() mRtmpService.isMediaPlayerPlaying()" + mRtmpService.isMediaPlayerPlaying() + " this.enabled " + this.enabled);
	
				if (mRtmpService.isMediaPlayerPlaying() &&  this.enabled) {
					this.enabled = false;
					pendingEnabled = true;
				}
				this.mRtmpService.registerVideoViewHandler(mHandler);
			
				if (this.enabled) {
					if (mRtmpService.isRtmpConnected()) {
						// If the server reports the video idle it is turned on directly; otherwise
						// it is toggled off first and onTridResponse turns it on.
						if (RtmpWrapper.getInstance().c_videoIdle) {
							mRtmpService.set_ToggleVideo(true);
						} else {
							// DO this once the server revoke our VideoState.
							mRestartVideoIdle = true;	
							mRtmpService.set_ToggleVideo(false);
						}
					}
					mVideoView.setVisibility(View.INVISIBLE);
					if (!isPreviewImageSet()) {
						 mImageView.setVisibility(View.GONE);
					}
					mRtmpService.startPlayback(mVideoView);
						
				} else {
					if (mRtmpService.isRtmpConnected()) {
						mRtmpService.set_ToggleVideo(false);
					} 
					
					mVideoView.setVisibility(View.INVISIBLE);	// XXX maybe GONE at the end, we don't want the view to "blink", 
															// start appearing for only one frame
					if (!isPreviewImageSet()) {
						 mImageView.setVisibility(View.GONE);
					}
					// keepRtmpAlive is passed on so a restart can stop playback without dropping
					// the connection.
					mRtmpService.stopPlayback(keepRtmpAlive);
					stopImageUpdateTimer();
				}
				// The spinner is hidden in both branches; VIDEO_STATE_PREPARING shows it again.
				pb.setVisibility(View.GONE);
				Log.i(TAG, "setViewEnabled() [ OUT ] pendingEnabled " + pendingEnabled);
			}
		}
	}
	
	public VideoView getVideoView() {
		if (mVideoView == null) {
			throw new RuntimeException ("getVideoView(): VideoView is NULL!!");
		}
		return mVideoView;
	}
	
	private boolean mWasViewOutsideBounds = false;
	/**
	 * Reacts only when the state changes: the overlay appears when the video stops covering this
	 * view and hides when it covers it again.
	 */
	public void checkVideoViewBounds() {
		boolean isViewOutside = isViewOutsideBounds(mVideoView, RtspVideoView.this);
		if (isViewOutside != mWasViewOutsideBounds) {
			mWasViewOutsideBounds = isViewOutside;
			if (mWasViewOutsideBounds) {
				switchToImage(true);
				mPinchStarted = true;
			} else {
					switchToImage(false);
					mPinchStarted = false;
			}
		}
	}
	
	/**
	 * True if any edge of v lies inside container, meaning v no longer fully covers it.
	 */
	public boolean isViewOutsideBounds(View v, View container) {
		return (v.getLeft() > container.getLeft() || v.getRight() < container.getRight() || v.getTop() > container.getTop() || v.getBottom() < container.getBottom());
	}
	
	
	public void switchToImage(boolean toImage) {
		Log.i(TAG, "switchToImage " + toImage);
		if (toImage) {
			// The image view is re-measured before it becomes visible.
			updateImageToCurrentCoords();
			mImageView.setVisibility(View.VISIBLE);
		} else {
			 mImageView.setVisibility(View.GONE);
		}
	}
	 
	private boolean isRtmpConnected() {
		return mRtmpService != null && mRtmpService.isRtmpConnected();
	}

	@Override
	public int getVideoViewOffsetX() {
		// Positive when the video is shifted left of this view, as after a drag to the left.
		return mVideoView != null ? (getLeft() - mVideoView.getLeft()) : 0;
	}

	@Override
	public int getVideoViewOffsetY() {
		return mVideoView != null ? (getTop() - mVideoView.getTop()) : 0;
	}

	@Override
	public float getVideoZoomFactor() {
		// Keeps the fraction, unlike getZoomLevel: w 768 gives 1.5.
		return (lastIZone == null) ? 1.0f : (lastIZone.w / (float) CC_W);
	}
	
	@Override
	public float getVideoZoomOffsetX() {
		return (lastIZone == null) ? 0.0f : lastIZone.x;
	}

	@Override
	public float getVideoZoomOffsetY() {
		return (lastIZone == null) ? 0.0f : lastIZone.y;
	}
	
	@Override
	public float getVideoZoomWidth() {
		return (lastIZone == null) ? CC_W : lastIZone.w;
	}
	
	@Override
	public float getVideoZoomHeight() {
		return (lastIZone == null) ? CC_H : lastIZone.h;

	}
	
	/**
	 * Every listed state hides the spinner; every state except IDLE also disables touch until
	 * video starts again.
	 */
	public void connectionStateCallback(int state) {
		switch(state) {
		case IRtmpCallback.RESULT_RTMP_IDLE:
			Log.i(TAG, "RESULT_RTMP_IDLE");
			pb.setVisibility(View.INVISIBLE);
			break;
		case IRtmpCallback.RESULT_RTMP_PENDING:
			pb.setVisibility(View.INVISIBLE);
			setTouchEnabled(false);
			Log.i(TAG, "RESULT_RTMP_PENDING");
			break;
		case IRtmpCallback.RESULT_RTMP_CONNECTED:
			setTouchEnabled(false);
			Log.i(TAG, "RESULT_RTMP_CONNECTED");
			pb.setVisibility(View.INVISIBLE);
			break;
		case IRtmpCallback.RESULT_RTMP_DISCONNECTED:
			setTouchEnabled(false);
			Log.i(TAG, "RESULT_RTMP_DISCONNECTED");
			pb.setVisibility(View.INVISIBLE);
			break;
		case IRtmpCallback.RESULT_RTMP_CONNECTION_ERROR:
			setTouchEnabled(false);
			Log.i(TAG, "RESULT_RTMP_CONNECTION_ERROR");
			pb.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
	}
	
	
	// Callback of a simple (non-drag) click on the view 
	@Override
	public void onViewClick() {
		if (ocl != null) {
			ocl.onClick(this);
		}
	}
}
