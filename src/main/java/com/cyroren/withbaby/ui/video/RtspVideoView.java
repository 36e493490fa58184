/*
 * A RelativeLayout that stacks a live video surface, a touch-driven still-image view and a
 * progress spinner, and links them to an RTMP service. Video-state messages from the service
 * arrive in mHandler. They switch between the live video and a screenshot and start or stop a
 * one-second polling timer, which requests screenshots and replays stored sensor coordinates.
 * Touch gestures drag the oversized video surface or pan and zoom the image. When the image view
 * reports stopPTZ, its matrix is turned into sensor-space x, y and width and sent to the service.
 * The reply comes back through onNewSensorCoords, which repositions the video. Calls to
 * setViewEnabled take effect only after setRtmpService or handleOnResume; requests made earlier
 * are held in pendingEnabled.
 */
package com.cyroren.withbaby.ui.video;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.cyroren.withbaby.rtmp.RtmpWrapper;
import com.cyroren.withbaby.rtmp.SensorCoords;
import com.cyroren.withbaby.rtmp.TouchImageView;
import com.cyroren.withbaby.service.IRtmpCallback;
import com.cyroren.withbaby.service.IRtmpService;
import com.cyroren.withbaby.service.RtmpService;

/**
 * Implements TouchImageView.PanZoomView, so the image view can call back into startPTZ,
 * continuePTZ, stopPTZ and onViewClick, and can read the video offsets and zoom values defined at
 * the end of this class.
 */
public class RtspVideoView extends RelativeLayout implements TouchImageView.PanZoomView {

	private static final String TAG = "RtspVideoView";

	private static final String LOG_FOR_MODE_NONE = "mode = MODE_NONE";

	/**
	 * SENSOR_W x SENSOR_H is the coordinate space used for sensor coordinates sent to and received
	 * from the service. CC_W x CC_H is the unscaled size of the video surface and the unit for
	 * zoom: a sensor width of 1024 gives zoom level 2.
	 */
	private static final int SENSOR_W = 1024, SENSOR_H = 768;
	private static final int CC_W = 512, CC_H = 384;

	/**
	 * Both values count ticks of the one-second timer, not seconds. The screenshot counter runs 2,
	 * 1, 0, so a request is made on every third tick. The coordinate counter runs from 5 and only
	 * counts down while waitingForNewCoords is set.
	 */
	private static final int UPDATE_DELAY_SREENSHOT = 2; // delay in
															// sec.
	private static final int UPDATE_DELAY_COORDS = 5; // delay in sec.
														// unit

	public void connectionStateCallback(final int state) {
		// Every branch hides the spinner, and every branch except IDLE also disables touch. Touch
		// is turned back on only by VIDEO_STATE_STARTED in mHandler.
		switch (state) {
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

	/**
	 * The image view is added after the video view in init, so it draws on top of the video when
	 * visible.
	 */
	TouchImageView mImageView;
	ExtendedVideoView mVideoView;
	ProgressBar pb;

	/**
	 * Set by setViewEnabled when the camera is not in video-idle mode. onTridResponse consumes it
	 * and sends set_ToggleVideo(true).
	 */
	private boolean mRestartVideoIdle = false;

	/**
	 * enabled is the state actually applied. pendingEnabled remembers an enable request that could
	 * not be applied yet, either because there was no service or because the media player was
	 * still playing. That request is replayed in setRtmpService or on VIDEO_STATE_STOPPED.
	 */
	private boolean enabled = false, pendingEnabled = false;

	/**
	 * Integer division: a width of 1024 gives 2, and widths 512 to 1023 give 1.
	 */
	private int getVideoZoomLevel(final SensorCoords sc) {
		return sc.w / CC_W;
	}

	private int getVideoSensorX(final SensorCoords sc) {
		return sc.x;
	}

	private int getVideoSensorY(final SensorCoords sc) {
		return sc.y;
	}

	Context context;
	View.OnClickListener ocl;

	/**
	 * Fills the longer side of the parent and derives the other side from the view's unscaled
	 * aspect ratio. For a 1080x1920 parent, height wins: 1920 high and 1920*512/384 = 2560 wide.
	 * For 1920x1080, width wins: 1920 wide and 1920*384/512 = 1440 high. The result is only stored
	 * in the Scalable; ExtendedVideoView.onMeasure later reports it, so the surface can be larger
	 * than this view and be dragged inside it.
	 */
	private static void scaleDimensionsForParent(final ScalableView v,
			final int parentWidth, final int parentHeight, final float zoom) {
		int scaledWidth, scaledHeight;
		if (parentHeight > parentWidth) {
			scaledWidth = (int) (((float) parentHeight * v.getUnscaledWidth()) / v
					.getUnscaledHeight());
			scaledHeight = parentHeight;
		} else {
			scaledWidth = parentWidth;
			scaledHeight = (int) (((float) parentWidth * v.getUnscaledHeight()) / v
					.getUnscaledWidth());
		}

		scaledWidth = (int) ((float) scaledWidth * zoom);
		scaledHeight = (int) ((float) scaledHeight * zoom);
		v.getScalable().setWidthHeight(scaledWidth, scaledHeight);
	}

	/**
	 * Saved so updateImageToCurrentCoords can re-measure the image view with the most recent
	 * specs.
	 */
	int lastWidthMeasureSpec;
	int lastHeightMeasureSpec;

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// super.onMeasure measures the children first, so the size stored by
		// scaleDimensionsForParent below is read by the video view's onMeasure on the next measure
		// pass.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		lastWidthMeasureSpec = widthMeasureSpec;
		lastHeightMeasureSpec = heightMeasureSpec;
		if (mVideoView != null && mImageView != null) {

			final int width = MeasureSpec.getSize(widthMeasureSpec);
			final int height = MeasureSpec.getSize(heightMeasureSpec);

			scaleDimensionsForParent(mVideoView, width, height, 1);
		}
	}

	/**
	 * A self-reposting Runnable. Each run posts itself again with the same delay for as long as
	 * its state is RUNNING. Stopping it needs both setRunableState(false) and removeCallbacks, as
	 * stopImageUpdateTimer does. startImageUpdateTimer removes any queued instance before posting,
	 * so only one chain runs.
	 */
	protected class RunableTimer implements Runnable {

		public static final int TIMER_STATE_IDLE = 0;
		public static final int TIMER_STATE_RUNNING = 1;

		int mRunableState;
		Handler h = new Handler();
		int delaySecs;

		/**
		 * Countdowns for the two periodic actions; reset() restores them whenever the timer is
		 * restarted.
		 */
		private int updateCoordsRemainingCounter = UPDATE_DELAY_COORDS;
		private int updateScreenshotRemainingCounter = UPDATE_DELAY_SREENSHOT;

		public RunableTimer() {
		}

		public void reset() {
			updateCoordsRemainingCounter = UPDATE_DELAY_COORDS;
			updateScreenshotRemainingCounter = UPDATE_DELAY_SREENSHOT;
		}

		public void setRunableState(final boolean isRunning) {
			// The write is synchronized, but isRunning reads the field without the lock.
			synchronized (this) {
				mRunableState = isRunning ? TIMER_STATE_RUNNING
						: TIMER_STATE_IDLE;
			}
		}

		private boolean isRunning() {
			return mRunableState == TIMER_STATE_RUNNING;
		}

		// Every delaySecs seconds, we'll poll the image and the coordinates.
		public void startTimer(final Handler h, final int delaySecs) {

			// getHandler() returns null while the view is not attached to a window. In that case
			// nothing is scheduled and the state is left as it was.
			if (h != null) {
				this.h = h;
				this.delaySecs = delaySecs;
				final int miliSeconds = delaySecs * 1000;
				mRunnableTimer.setRunableState(true);
				h.postDelayed(this, miliSeconds);
				Log.i(TAG, "startTimer " + delaySecs);
			}
		}

		@Override
		public void run() {

			// A run queued before setRunableState(false) still fires, but does nothing and does
			// not repost, which ends the chain.
			if (isRunning()) {
				Log.i(TAG, "RunableTimer updateScreenshotRemainingCounter = "
						+ updateScreenshotRemainingCounter
						+ " updateCoordsRemainingCounter "
						+ updateCoordsRemainingCounter + " waitingForNewCoords "
						+ waitingForNewCoords);

				// Each X seconds, we'll ask for a new screenshot if
				// necessary (i.e. if mImageView contains a screeshot)
				if (updateScreenshotRemainingCounter == 0) {
					// Only one screenshot request is outstanding at a time, because
					// onImageReceived sets mCanRequestScreenShot back to true. Requests are made
					// only before the first image arrives or while the image is in pan/zoom mode.
					if (isRtmpConnected() && mCanRequestScreenShot
							&& (mImageView.getDrawable() == null || mPinchStarted)) {
						mRtmpService.request_Screenshot();
						mCanRequestScreenShot = false;
					}
					updateScreenshotRemainingCounter = UPDATE_DELAY_SREENSHOT;
				} else {
					--updateScreenshotRemainingCounter;
				}

				// Each Y seconds, we'll try to get the new coordinated if we
				// are still waiting for coordinates
				if (waitingForNewCoords && updateCoordsRemainingCounter == 0) {
					// The flag is cleared before the replay so that onNewSensorCoords applies
					// later coordinates directly instead of only storing them. The replay applies
					// lastIZone, which holds the newest coordinates stored during the wait.
					waitingForNewCoords = false;
					onNewSensorCoordsDelayed();
					updateCoordsRemainingCounter = UPDATE_DELAY_COORDS;
				} else if (waitingForNewCoords) {
					--updateCoordsRemainingCounter;
				}

				// Reposting here keeps the chain going at the same period.
				startTimer(h, delaySecs);
			}
		}
	}

	private boolean touchEnabled = true;

	public boolean isTouchEnabled() {
		return touchEnabled;
	}

	/**
	 * Also forwarded to the image view, so both this view and the image view ignore touches when
	 * disabled.
	 */
	public void setTouchEnabled(final boolean touchEnabled) {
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

	public void setPendingEnabled(final boolean pendingEnabled) {
		this.pendingEnabled = pendingEnabled;
	}

	/**
	 * mScreenshotDisplayed is true while a preview screenshot covers the preparing phase.
	 * waitingForNewCoords is set after a PTZ command is sent or a preview ends; while it is set,
	 * incoming coordinates are stored but not applied until the timer countdown expires.
	 */
	private boolean mScreenshotDisplayed = false;
	private boolean waitingForNewCoords = false;
	private boolean mCanRequestScreenShot = true;
	private boolean mCanRequestCoords = true;

	public boolean isPreviewImageSet() {
		return mPreviewImage;
	}

	public void setPreviewImage(final boolean mPreviewImage) {
		Log.i(TAG, "setPreviewImage() " + mPreviewImage);
		this.mPreviewImage = mPreviewImage;
	}

	/**
	 * Receives video-state messages once the service is given this handler through
	 * registerVideoViewHandler. msg.what is the state and the data bundle may carry KEY_BUFFERING.
	 * Handler() binds to the looper of the thread that builds the view.
	 */
	private Handler mHandler = new Handler() {
		boolean isBuffering = false;

		@Override
		public void handleMessage(final Message msg) {
			final Bundle b = msg.getData();

			// A message without the key resets the flag, so a buffering value from an earlier
			// message is not carried over.
			if (b.containsKey(IRtmpCallback.KEY_BUFFERING)) {
				isBuffering = b.getBoolean(IRtmpCallback.KEY_BUFFERING);
			} else {
				isBuffering = false;
			}
			state = msg.what;
			switch (state) {
			case IRtmpService.VIDEO_STATE_IDLE:
				Log.i(TAG, "VIDEO_STATE_IDLE ");
				pb.setVisibility(View.GONE);
				setTouchEnabled(false);
				break;
			case IRtmpService.VIDEO_STATE_PREPARING:
				Log.i(TAG, "VIDEO_STATE_PREPARING isBuffering " + isBuffering);
				if (isBuffering) {
					pb.setVisibility(View.VISIBLE);
				}
				setTouchEnabled(false);
				// The preview is attempted once per preparing phase. It only shows if
				// setPreviewImage(true) was called first, as VIDEO_STATE_RESTARTED does.
				if (!mScreenshotDisplayed) {
					mScreenshotDisplayed = startScreenshotPreview();
				}
				Log.i(TAG, "Video view preparing ; --- ts: "
						+ System.currentTimeMillis());
				break;
			case IRtmpService.VIDEO_STATE_STARTED:
				Log.i(TAG, "VIDEO_STATE_STARTED isBuffering " + isBuffering);
				pb.setVisibility(View.GONE);
				setTouchEnabled(true);
				// stopScreenshotPreview keeps the image in pan/zoom mode and waits for
				// coordinates. The image is hidden later, when updateNewCoords runs.
				if (mScreenshotDisplayed) {
					stopScreenshotPreview();
					mScreenshotDisplayed = false;
				}
				Log.i(TAG, "Video view enabled ; --- ts: "
						+ System.currentTimeMillis());

				startImageUpdateTimer();
				break;
			case IRtmpService.VIDEO_STATE_STOPPED:
				Log.i(TAG, "VIDEO_STATE_STOPPED pendingEnabled "
						+ pendingEnabled + " isBuffering " + isBuffering);
				pb.setVisibility(View.GONE);
				// A deferred enable is applied only now, because setViewEnabled will not enable
				// while the media player is still playing.
				if (pendingEnabled) {
					setViewEnabled(true, true);
					pendingEnabled = false;
				} else {
					stopImageUpdateTimer();
				}
				break;
			case IRtmpService.VIDEO_STATE_RESTARTED:
				Log.i(TAG, "VIDEO_STATE_RESTARTED pendingEnabled "
						+ pendingEnabled);
				// Disables the view while keeping RTMP alive, then marks a pending enable so
				// VIDEO_STATE_STOPPED re-enables it. It also requests a preview so a screenshot
				// covers the next preparing phase.
				setViewEnabled(false, true);
				pendingEnabled = true;
				setPreviewImage(true);
				mScreenshotDisplayed = false;
				break;
			default:
				break;
			}
		}
	};
	private boolean mPreviewImage = false;

	public RtspVideoView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * The last video state received by mHandler.
	 */
	private int state;

	public RtspVideoView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RtspVideoView(final Context context) {
		super(context);
		init(context);
	}

	// Whether mVideoView was outside of this view's bounds on the last check.
	private boolean mWasViewOutsideBounds = false;

	/**
	 * The last sensor coordinates. They are seeded from the RtmpWrapper singleton in init, so a
	 * newly created view starts from coordinates received earlier.
	 */
	private SensorCoords lastIZone;

	@SuppressWarnings("deprecation")
	private void init(final Context ctx) {

		// Load the last coordinates received.
		lastIZone = RtmpWrapper.getInstance().c_izone;

		// The view has no size yet at this point, so the first video sizing uses the display
		// dimensions; onLayout and onMeasure later resize it to the real bounds.
		final WindowManager wm = (WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		int displayWidth, displayHeight;
		displayWidth = display.getWidth(); // deprecated
		displayHeight = display.getHeight(); // deprecated

		if (lastIZone != null) {
			mCurrentZoomLevel = getVideoZoomLevel(lastIZone);
			mCurrentScreenOffset_X = getVideoSensorX(lastIZone);
			mCurrentScreenOffset_Y = getVideoSensorY(lastIZone);
		}

		// ADD VideoView
		mVideoView = new ExtendedVideoView(ctx);
		// Children are added in the order video, image, spinner, which sets their drawing order:
		// each later child draws over the earlier ones.
		mVideoView.setZOrderMediaOverlay(false);
		scaleDimensionsForParent(mVideoView, displayWidth, displayHeight, 1);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		addView(mVideoView, lp);

		// ADD ImageView
		mImageView = new TouchImageView(ctx);
		mImageView.setMaxZoom(MAX_ZOOM_LEVEL);
		mImageView.setPanZoomView(this);

		RelativeLayout.LayoutParams lp_image = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		// The image view stays hidden until switchToImage(true) is called.
		mImageView.setVisibility(View.GONE);
		addView(mImageView, lp_image);

		// ADD ProgressBar
		pb = new ProgressBar(ctx);
		pb.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));

		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// The spinner is pinned to the top-right corner; layoutProgressBarView can push it down
		// with a top margin.
		lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addView(pb, lp2);
		pb.setVisibility(View.GONE);

		mVideoView.setVisibility(View.VISIBLE);

		context = ctx;

	}

	public void layoutProgressBarView(final int topMargin) {
		if (pb != null) {
			// Reuses the spinner's existing layout params and keeps the top-right rules, changing
			// only the top margin.
			final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pb
					.getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.setMargins(0, topMargin, 0, 0);
			pb.setLayoutParams(lp);
			pb.requestLayout();
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t,
			final int r, final int b) {
		super.onLayout(changed, l, t, r, b);

		// Rescales only when the bounds really changed, so ordinary relayouts keep the current
		// scaled size.
		if (changed) {

			Log.i(TAG, "onLayout +changed " + changed);

			scaleDimensionsForParent(mVideoView, r - l, b - t, 1);

		}
	}
	
	/**
	 * Set by handleOnConfigurationChanged and consumed by the next onSizeChanged.
	 */
	boolean mConfigChanged = false;

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw,
			final int oldh) {

		Log.i(TAG, "RtspVideoView onSizeChanged w " + w + " h " + h + " oldw "
				+ oldw + " oldh " + oldh + " lastIZone ");
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Clearing boundsSet lets the video view accept the parent's layout again. updateView(0,
		// 0) then rebuilds its position from scratch, clamped to the new drag limits.
		if (mConfigChanged) {
			mConfigChanged = false;
			// If we get there, it means that mVideoView measurements haven't changed but the orientation has changed;
			// We need to update its dimensions first :
			scaleDimensionsForParent(mVideoView, w, h, 1);
			
			mVideoView.boundsSet = false;

			mVideoView.getScalable().setDragLimits(getLeft(), getTop(), 
					getRight(), getBottom());

			// Update position.
			mVideoView.getScalable().updateView(0, 0);
		}

		// After any size change, the last coordinates are applied again so the video is realigned
		// to the new size.
		if (lastIZone != null) {
			updateNewCoords(lastIZone);
		}
	}

	@Override
	public void requestLayout() {

		super.requestLayout();

	}

	@Override
	protected boolean drawChild(final Canvas canvas, final View child,
			final long drawingTime) {
		return super.drawChild(canvas, child, drawingTime);
	}

	@Override
	protected void measureChild(final View child,
			final int parentWidthMeasureSpec, final int parentHeightMeasureSpec) {

		super.measureChild(child, parentWidthMeasureSpec,
				parentHeightMeasureSpec);
	}

	@Override
	protected void measureChildWithMargins(final View child,
			final int parentWidthMeasureSpec, final int widthUsed,
			final int parentHeightMeasureSpec, final int heightUsed) {

		Log.i(TAG, "measureChildWithMargins child  " + child);

		super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed,
				parentHeightMeasureSpec, heightUsed);

	}

	@Override
	protected void measureChildren(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		super.measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	// Once we have a received image from the service, display it.
	public void onImageReceived(final Bitmap newBitmap, final Bitmap oldBitmap) {
		// Called with the new screenshot and the bitmap it replaces.
		Log.i(TAG, "new Image  " + newBitmap + " old = " + oldBitmap);
		mImageView.setImageBitmap(newBitmap);

		// The old bitmap is recycled only when it is a different object; recycling the bitmap that
		// was just set on the view would leave it drawing a recycled bitmap.
		if (oldBitmap != null && oldBitmap != newBitmap) {

			oldBitmap.recycle();
		}
		System.gc();
		// Reopens the gate so the timer can request the next screenshot.
		mCanRequestScreenShot = true;
	}

	public void onNewSensorCoordsDelayed() {
		// Called by the timer when the coordinate countdown expires. It applies lastIZone, which
		// onNewSensorCoords may have replaced during the wait.
		Log.i(TAG, "onNewSensorCoordsDelayed lastIZone = " + lastIZone
				+ " waitingForNewCoords " + waitingForNewCoords);
		updateNewCoords(lastIZone);
	}

	// Parse the received coordinates, and start panning on screen shot or on
	// video based on the received values.
	public void onNewSensorCoords(final SensorCoords sc) {
		Log.i(TAG, "new SensorCoords lastIzone " + lastIZone + " new Coords "
				+ sc + " waitingForNewCoords " + waitingForNewCoords);

		// While waiting after a PTZ command, coordinates are only stored; they are applied by the
		// timer. Without a connected service even storing is skipped.
		if (waitingForNewCoords) {
			if (mRtmpService == null || !mRtmpService.isRtmpConnected()) {
				return;
			}
			lastIZone = sc;
			return;
		} else {
			// Outside the wait, coordinates are applied the first time and then only when x, y, w
			// or h differ. A repeat of identical values just refreshes lastIZone.
			if (lastIZone == null) {
				updateNewCoords(sc);
			} else if (lastIZone.x != sc.x || lastIZone.y != sc.y
					|| lastIZone.w != sc.w || lastIZone.h != sc.h) {
				// Something changed, update coords
				updateNewCoords(sc);
			}
			lastIZone = sc;
			mCanRequestCoords = true;
		}

	}

	// Once we have a response to the TRID request, toggle our video if
	// needed.
	public void onTridResponse() {
		Log.i(TAG, "onTridResponse() ");
		// Completes the two-step toggle started in setViewEnabled: set_ToggleVideo(false) first,
		// and set_ToggleVideo(true) once this response arrives.
		if (mRestartVideoIdle) {
			mRtmpService.set_ToggleVideo(true);
			mRestartVideoIdle = false;
		}
	}

	/**
	 * Created lazily by startImageUpdateTimer and reused afterwards.
	 */
	private RunableTimer mRunnableTimer;

	private void startImageUpdateTimer() {
		// Any queued run is removed before restarting, so two chains never run at once. The
		// counters are reset and the period is one second.
		if (mRunnableTimer == null) {
			mRunnableTimer = new RunableTimer();
		} else if (getHandler() != null) {
			getHandler().removeCallbacks(mRunnableTimer);
		}
		mRunnableTimer.reset();
		mRunnableTimer.startTimer(getHandler(), 1);
	}

	private void stopImageUpdateTimer() {
		// Clearing the state stops a run already in flight from reposting, and removeCallbacks
		// drops the one still queued.
		if (mRunnableTimer != null) {
			mRunnableTimer.setRunableState(false);
		}

		if (getHandler() != null) {
			getHandler().removeCallbacks(mRunnableTimer);
		}
	}

	/**
	 * Passed to TouchImageView as its maximum zoom, and also used as the upper bound for pinch
	 * scaling in onTouchEvent.
	 */
	private static final int MAX_ZOOM_LEVEL = 4;
	private static final int MAX_SCALE_LEVEL = 4;
	private static final int MIN_SCALE_LEVEL = 1;

	/**
	 * initial_x and initial_y hold the down position of the current gesture. Drag distance and
	 * click detection are measured from them.
	 */
	private float initial_x = 0, initial_y = 0, last_x = 0, last_y = 0;

	/**
	 * Saved by stopPTZ and read by updateNewCoords to shift the video once new coordinates arrive.
	 * The 0.5 ratios only matter if updateNewCoords runs before any stopPTZ, and then
	 * last_computed_width is still 0.
	 */
	private float last_x_ratio = 0.5f, last_y_ratio = 0.5f;
	private float last_computed_width = 0f, last_computed_height = 0f;
	private Matrix last_Matrix = null;

	// Check the minimum finger displacement to trigger a 1 finger scroll
	// operation.
	private static final int MIN_DRAG_DISTANCE = 20;
	/**
	 * Derived from the sensor coordinates. The screen offsets are read by
	 * ScalableHelper.updateView when it has a container.
	 */
	private float mCurrentZoomLevel = 1.0f;
	private int mCurrentScreenOffset_X = 0, mCurrentScreenOffset_Y = 0;

	private boolean isDragging = false;

	/**
	 * True while the image view is in pan/zoom mode. While set, touches are forwarded to the image
	 * view and the timer may request screenshots.
	 */
	private boolean mPinchStarted = false;

	/**
	 * The sensor coordinates and the video view must both exist. When the scaled surface is wider
	 * than it is tall, only vertical movement over 10 px counts; otherwise only horizontal
	 * movement does.
	 */
	private boolean canPTZ(final float dx, final float dy) {
		boolean ret = false;

		if ((lastIZone != null) && (mVideoView != null)) {
			final boolean isPortrait = (mVideoView.getScalable()
					.getScaledWidth() > mVideoView.getScalable()
					.getScaledHeight());
			if (isPortrait) {
				ret = (Math.abs(dy) > 10);
			} else {
				ret = (Math.abs(dx) > 10);
			}
		}
		return ret;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Touch is ignored unless it is both enabled by state and the view itself is enabled.
		// Returning false also means later events of the gesture are not delivered here.
		if (!isTouchEnabled())
			return false;

		if (!enabled) {
			return false;
		}

		Log.i(TAG, "onTouchEvent parent w h = " + this.getWidth() + " "
				+ this.getHeight() + "video w h  = " + mVideoView.getWidth()
				+ " " + mVideoView.getHeight() + "image w h "
				+ mImageView.getWidth() + " " + mImageView.getHeight());

		boolean preInterception = false;
		float drag_x, drag_y;
		switch (event.getActionMasked()) {
		// Starts a drag candidate. preInterception forwards this DOWN to the image view so it sees
		// the full gesture if pan/zoom starts later.
		case MotionEvent.ACTION_DOWN:
			isDragging = false;
			mode = MODE_DRAG;
			initial_x = event.getX();
			initial_y = event.getY();
			last_x = initial_x;
			last_y = initial_y;
			Log.d(TAG, "mode = MODE_DRAG");
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			preInterception = true;
			break;
		case MotionEvent.ACTION_POINTER_DOWN: {
			// Spacing at or below 10 px is ignored; dividing by a near-zero start distance later
			// would give huge scale ratios.
			oldDist = spacing(event);
			Log.d(TAG, "oldDist=" + oldDist);
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				// The midpoint between the two fingers becomes the pivot for postScale.
				midPoint(mid, event);
				mode = MODE_ZOOM;
				Log.d(TAG, "mode = MODE_ZOOM mImageView.getDrawable() = "
						+ mImageView.getDrawable());
				if (mImageView.getDrawable() != null) {
					// Launch a periodic timer in order to request new frames.
					startPTZ();
				} else {
					Log.i(TAG,
							"ACTION_POINTER_DOWN getDrawable() null, cannot start Pinch ");
					Toast t = Toast.makeText(context,
							"No image received from BabyMonitor",
							Toast.LENGTH_SHORT);
					t.show();
				}

			}
		}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting one finger ends zooming. The remaining finger does not pan until a new DOWN,
			// because mode is now NONE.
			mode = MODE_NONE;
			Log.d(TAG, LOG_FOR_MODE_NONE);
			break;
		case MotionEvent.ACTION_UP:
			// The total displacement since DOWN decides whether the gesture was a tap.
			drag_x = event.getX() - initial_x;
			drag_y = event.getY() - initial_y;
			if (Math.abs(drag_x) < MIN_DRAG_DISTANCE
					&& Math.abs(drag_y) < MIN_DRAG_DISTANCE) {
				Log.i(TAG, "onTouchEvent calling onClick");
				if (ocl != null)
					ocl.onClick(this);
			}

			isDragging = false;
			mode = MODE_NONE;
			Log.d(TAG, LOG_FOR_MODE_NONE);
			break;
		case MotionEvent.ACTION_MOVE:

			drag_x = event.getX() - initial_x;
			drag_y = event.getY() - initial_y;

			Log.i(TAG, "MotionEvent.ACTION_MOVE isDragging " + isDragging
					+ " drag_x " + Math.abs(drag_x) + " drag_y "
					+ Math.abs(drag_y));
			// Once isDragging is latched it stays true until the next DOWN or UP.
			if (!isDragging) {
				if (Math.abs(drag_x) > MIN_DRAG_DISTANCE
						|| Math.abs(drag_y) > MIN_DRAG_DISTANCE) {
					isDragging = true;
				}
			}

			if (mode == MODE_DRAG) {
				if (isDragging) {
					// Passes the displacement measured from the down point, not from the previous
					// move event.
					dragViews(drag_x, drag_y);

					// The first drag past the threshold switches to the still image, provided a
					// screenshot has been received.
					if (mImageView.getDrawable() != null) {
						if (!mPinchStarted) {
							startPTZ();
						}
					} else {
						Log.i(TAG,
								"ACTION_POINTER_DOWN getDrawable() null, cannot start Pinch ");
						Toast t = Toast.makeText(context,
								"No image received from BabyMonitor",
								Toast.LENGTH_SHORT);
						t.show();
					}

					// If adding delta would bring the saved translation to zero or above, delta is
					// set so the translation ends at exactly 0. Example: transformX -30 and
					// delta_x 50 give 20, so delta_x becomes 30 and the result is 0.
					final float transformX = getTransform(savedMatrix)[0];
					final float transformY = getTransform(savedMatrix)[1];
					float delta_x = event.getX() - start.x;
					float delta_y = event.getY() - start.y;
					Log.i(TAG, "transformX = " + transformX + " transformY "
							+ transformY);
					// Update matrix
					if (transformX + delta_x >= 0) {
						delta_x = -transformX;
					}
					if (transformY + delta_y >= 0) {
						delta_y = -transformY;
					}

					matrix.set(savedMatrix);
					matrix.postTranslate(delta_x, delta_y);
				}
			}

			else if (mode == MODE_ZOOM) {
				float newDist = spacing(event);
				Log.d(TAG, "newDist=" + newDist);
				// Spacing at or below 10 px is skipped, as on POINTER_DOWN.
				if (newDist > 10f) {
					final float scaleX1 = getScale(mImageView
							.getImageMatrix());
					final float scaleX2 = getScale(matrix);
					final float scaleX3 = getScale(savedMatrix);
					Log.i(TAG, "scale 1 " + scaleX1 + " scaleX2 " + scaleX2
							+ " scaleX3 " + scaleX3);
					// Example: fingers 100 px apart at the start and 150 px now give 1.5. The
					// change is applied only if the saved scale times the ratio stays strictly
					// between 1 and MAX_ZOOM_LEVEL. With a saved scale of 3, the product 4.5 is
					// rejected and matrix keeps the last accepted value.
					float scale = (newDist / oldDist); // setting the scaling
														// of the
														// matrix...if scale > 1
														// means
														// zoom in...if scale <
														// 1 means zoom out
					if (!(scaleX3 * scale >= MAX_ZOOM_LEVEL
							|| (scaleX3 * scale) <= 1)) {
						// Update matrix
						matrix.set(savedMatrix);
						matrix.postScale(scale, scale, mid.x, mid.y);
					}

					Log.i(TAG, "onTouchEvent mCurrentZoomLevel "
							+ mCurrentZoomLevel + " scale " + scale);
				}
			}
			last_x = event.getX();
			last_y = event.getY();
			break;
		default:
			Log.d(TAG, "getAction  DEFAULT mode " + mode);
			break;
		}

		// Touches reach the image view only in pan/zoom mode or on DOWN. Returning true claims the
		// whole gesture for this view.
		if (mPinchStarted || preInterception) {
			mImageView.getOnTouchListener().onTouch(this, event);
		}

		return true;
	}

	/**
	 * Reads only the x scale; the pinch code scales both axes by the same factor.
	 */
	private float getScale(final Matrix m) {
		final float[] mm = new float[9];
		m.getValues(mm);
		return mm[Matrix.MSCALE_X];
	}

	/**
	 * Returns {translateX, translateY} from the matrix.
	 */
	private float[] getTransform(final Matrix m) {
		final float[] mm = new float[9];
		m.getValues(mm);
		float transformX = mm[Matrix.MTRANS_X];
		float transformY = mm[Matrix.MTRANS_Y];
		final float[] ret = new float[2];
		ret[0] = transformX;
		ret[1] = transformY;
		return ret;
	}

	/**
	 * Needs two pointers. It is only called on POINTER_DOWN and in MODE_ZOOM, which is entered
	 * only after POINTER_DOWN and left on POINTER_UP. Example: points (0,0) and (30,40) are 50
	 * apart.
	 */
	private float spacing(final MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	private void midPoint(final PointF point, final MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * savedMatrix is a snapshot taken when a gesture starts; matrix is that snapshot plus the
	 * current gesture's translate or scale.
	 */
	private static final int MODE_NONE = 0, MODE_DRAG = 1, MODE_ZOOM = 2;
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();

	private int mode = MODE_NONE;

	/**
	 * Logic for dragging the view
	 */
	private void dragViews(final float drag_x, final float drag_y) {
		// We need to call this each time, since we are moving the view and the
		// limits should be set again !
		mVideoView.getScalable().setDragLimits(getLeft(), getTop(), getRight(),
				getBottom());

		// With boundsSet true, updateView shifts the surface's current bounds by the given amount
		// and then clamps them to the limits just set.
		mVideoView.getScalable().updateView(drag_x, drag_y);

		Log.i(TAG, "dragViews() mVideoView " + mVideoView.getWidth() + " "
				+ mVideoView.getHeight() + " left " + mVideoView.getLeft()
				+ " top " + mVideoView.getTop());

		Log.i(TAG, "dragViews() mImageView " + mImageView.getWidth() + " "
				+ mImageView.getHeight() + " left " + mImageView.getLeft()
				+ " top " + mImageView.getTop());

		Log.i(TAG, "dragViews() lastIZone " + lastIZone);
	}

	/**
	 * If a preview image has been requested, clear the request and show the
	 * image view. Returns true if the image view has been shown.
	 */
	public boolean startScreenshotPreview() {
		// The preview request is consumed even when there is no image view or coordinates to show
		// it, so it is not retried on a later PREPARING.
		boolean ret = false;
		Log.i(TAG, "startScreenshotPreview() isPreviewImageSet() "
				+ isPreviewImageSet() + " mImageView " + mImageView
				+ " lastIZone " + lastIZone);
		if (isPreviewImageSet()) {
			setPreviewImage(false);
			if (mImageView != null && lastIZone != null) {
				switchToImage(true);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * @see startScreenshotPreview
	 */
	public void stopScreenshotPreview() {
		Log.i(TAG, "stopScreenshotPreview()");
		// Setting the flag first makes the timer replay the coordinates after its countdown.
		// Meanwhile startPTZ keeps the still image shown in pan/zoom mode.
		waitingForNewCoords = true;
		startPTZ();
	}

	@Override
	public void continuePTZ() {
		Log.i(TAG, "continuePTZ");
		// Idempotent. Unlike startPTZ, it only starts the timer on the first call and does not
		// switch the image in.
		if (!mPinchStarted) {
			startImageUpdateTimer();
			mPinchStarted = true;
		}
	}

	@Override
	public void startPTZ() {
		Log.i(TAG, "startPTZ()");
		// Restarting the timer resets both countdowns, so the next screenshot request comes on the
		// third tick after this call.
		startImageUpdateTimer();

		switchToImage(true);
		mPinchStarted = true;
	}

	// Called from TouchImageView to tell us what's the current matrix.
	@Override
	public void stopPTZ(final Matrix imageMatrix, final Rect imageBounds,
			final float minScale) {
		Log.i(TAG, "stopPTZ() minScale = " + minScale);
		// Ends pan/zoom mode; the image itself stays visible until updateNewCoords hides it.
		mPinchStarted = false;

		// A value of 1 means fully zoomed out. Example: a matrix scale of twice minScale gives 2,
		// so sentWidth is 1024 / 2 = 512.
		final float imageScale = getScale(imageMatrix) / minScale;

		// Compute the width in the whole SENSOR_WIDTHxSENSOR_HEIGHT space.
		int sentWidth = (int) ((float) SENSOR_W / imageScale);

		Log.i(TAG, "sentWidth before limitation " + sentWidth + " " + imageScale);

		// sentWidth is clamped to 256..1024. A zoom of 8 would give 128 and is raised to 256.
		if (sentWidth < CC_W / 2) {
			sentWidth = CC_W / 2;
		}
		if (sentWidth > SENSOR_W) {
			sentWidth = SENSOR_W;
		}
		// The same division on the height, floored at 384. Only x, y and sentWidth are sent to the
		// service.
		int sentHeight = (int) ((float) SENSOR_H / imageScale);
		if (sentHeight < CC_H) {
			sentHeight = CC_H;
		}

		// Compute the image offset regarding the image bounds (view bounds) and
		// bitmap matrix.
		final RectF imageBoundsCopy = new RectF(imageBounds);

		// Maps the image bounds through the zoom/pan matrix. Example: content panned 300 px left
		// maps left edge 0 to -300, giving x_offset 300. If the mapped width is 2000, x_ratio is
		// 0.15 and x = (int) (1024 * 0.15) = 153.
		imageMatrix.mapRect(imageBoundsCopy);

		// Compute each coordinates
		final int x_offset = imageBounds.left - (int) imageBoundsCopy.left;
		final int y_offset = imageBounds.top - (int) imageBoundsCopy.top;

		final float computedWidth = imageBoundsCopy.right - imageBoundsCopy.left;
		final float computedHeight = imageBoundsCopy.bottom
				- imageBoundsCopy.top;

		// Now, compute ratios (from 0.0 to 1.0) to determine what's the
		// relative offset from left to right.
		final float x_ratio = x_offset / computedWidth;
		final float y_ratio = y_offset / computedHeight;

		// Computes the absolute screen coordinates.
		int x = (int) ((float) SENSOR_W * x_ratio);
		int y = (int) ((float) SENSOR_H * y_ratio);

		float rightOverflow = imageBoundsCopy.right - imageBounds.right;

		final float scaledVideoWidth = mVideoView.getScalable()
				.getScaledWidth();
		final float viewWidth = getWidth();

		// The integer product 512*1024 is divided by the integer sentWidth before it becomes a
		// float. With sentWidth 512, iz_w is 1024 and iz_h is 768, and iz_x equals x.
		final float iz_w = (CC_W * SENSOR_W) / sentWidth;
		final float iz_x = (x * iz_w) / SENSOR_W;
		final float iz_h = (CC_H * SENSOR_W) / sentWidth;
		final float iz_y = (y * iz_h) / SENSOR_H;

		// A ratio is kept only when the position is past iz_w - CC_W. With iz_w 1024, x 153 gives
		// 0, while x 700 gives (700 - 1024 + 512) / 1024, about 0.18. The ratios are multiplied by
		// the mapped image size in updateNewCoords.
		if (iz_x > (iz_w - CC_W)) {
			last_x_ratio = ((iz_x - iz_w) + CC_W) / iz_w;
		} else {
			last_x_ratio = 0;
		}
		if (iz_y > (iz_h - CC_H)) {
			last_y_ratio = ((iz_y - iz_h) + CC_H) / iz_h;
		} else {
			last_y_ratio = 0;
		}
		Log.i(TAG, "iz_x " + iz_x + " iz_y " + iz_y + " iz_w" + iz_w);
		// A copy, so later changes to the image view's matrix do not alter the saved one.
		last_Matrix = new Matrix(imageMatrix);
		last_computed_width = computedWidth;
		last_computed_height = computedHeight;

		Log.i(TAG, "stopPinch() bounds " + imageBounds + " scaled "
				+ imageBoundsCopy);

		Log.i(TAG, "stopPinch() x_offset =" + x_offset + " y_offset "
				+ y_offset + " lastIZone " + lastIZone + " imageScale "
				+ imageScale + " sentWidth " + sentWidth);
		Log.i(TAG, "stopPinch() x = " + x + " y = " + y + " lastIZone "
				+ lastIZone + " computedWidth =  " + computedWidth + " x_ratio "
				+ x_ratio + " y_ratio " + y_ratio);

		// If the service is not connected the command is only logged. waitingForNewCoords is still
		// set, so the timer later replays the old coordinates.
		if (mRtmpService.isRtmpConnected()) {
			mRtmpService.set_NewCoordinatesX(x, y, sentWidth);
		} else {
			Log.e(TAG,
					"stopPTZ(): RTMP not connected, cannot send PTZ command");
		}
		waitingForNewCoords = true;
	}

	/**
	 * Update the imageView according to sensor coordinates and current image
	 * view.
	 */
	private void updateImageToCurrentCoords() {
		// Before the first screenshot there is no image to place.
		if (mImageView.getDrawable() == null) {
			// Returns early until the first screenshot has arrived.
			return;
		}

		// Use the last received coordinate and update image view according to
		// that sensor offset.
		final int x = lastIZone.x;
		final int y = lastIZone.y;
		final int w = lastIZone.w;

		// The surface's offset relative to this view: positive when the surface starts left of or
		// above this view's own left and top.
		final int screen_offset_x = (int) mVideoView.getScalable().getOffsetX();
		final int screen_offset_y = (int) mVideoView.getScalable().getOffsetY();

		final float scale = mImageView.minScale * (float) SENSOR_W
				/ (float) SENSOR_W;

		// Maps the drawable's bounds through the image view's current matrix to get the displayed
		// image size.
		final Matrix m = mImageView.getImageMatrix();

		// Compute matrix width and height according to last coords
		final Rect imageBounds = mImageView.getDrawable().getBounds();
		final RectF imageBoundsCopy = new RectF(imageBounds);

		m.mapRect(imageBoundsCopy);

		final float scaledX = (x / SENSOR_W)
				* (imageBoundsCopy.right - imageBoundsCopy.left);
		final float scaledY = (y / SENSOR_H)
				* (imageBoundsCopy.bottom - imageBoundsCopy.top);

		Log.i(TAG, "getCurrentCoords() getLeft = " + getLeft()
				+ " getRight  " + getRight() + " video " + mVideoView.getLeft()
				+ " " + mVideoView.getRight());

		Log.i(TAG, "getCurrentCoords() lastIZone " + lastIZone
				+ " screen offset = " + screen_offset_x + "," + screen_offset_y
				+ " scale " + scale + " minScale " + mImageView.minScale);

		// Request a scale
		mImageView.onMeasure(lastWidthMeasureSpec, lastHeightMeasureSpec);
	}

	private void updateNewCoords(final SensorCoords sc) {
		// Coordinates are dropped while a touch gesture is in progress, so the video does not jump
		// under the finger. The caller has still stored them in lastIZone.
		if (mode != MODE_NONE || sc == null) {
			Log.i(TAG, "updateNewCoords() NO Update mode= " + mode + " sc = "
					+ sc);
			return;
		} else {
			mCurrentZoomLevel = getVideoZoomLevel(sc);
			mCurrentScreenOffset_X = getVideoSensorX(sc);
			mCurrentScreenOffset_Y = getVideoSensorY(sc);

			final float videoWidth = mVideoView.getScalable()
					.getScaledWidth();

			// Skipped until this view has been laid out. With all limits at zero and no container,
			// updateView throws.
			if (getRight() != 0 && getBottom() != 0) {
				mVideoView.getScalable().setDragLimits(getLeft(), getTop(),
						getRight(), getBottom());

				// Let's re-align image to 0,0 and scale
				mVideoView.getScalable().updateView(
						mVideoView.getScalable().getOffsetX(),
						mVideoView.getScalable().getOffsetY());

				// The ratios saved by stopPTZ, times the image size shown at that moment. Example:
				// 0.18 x 2000 shifts the surface left by 360 px.
				final float offset_x = last_x_ratio * last_computed_width;
				final float offset_y = last_y_ratio * last_computed_height;
				Log.i(TAG, "last_x_ratio = " + last_x_ratio + " sc.x " + sc.x
						+ " videoWidth " + videoWidth + " "
						+ last_computed_width);

				mVideoView.getScalable().updateView(-offset_x, -offset_y);
			}
			// Ensure image view does not become visible
			switchToImage(false);
			// Hides the still image and leaves pan/zoom mode, so the live video is visible again.
			mPinchStarted = false;
		}
	}

	private boolean isRtmpConnected() {
		// Null-safe: with no service this returns false.
		return mRtmpService != null && mRtmpService.isRtmpConnected();
	}

	private IRtmpService mRtmpService;

	public void setRtmpService(final RtmpService rs) {
		Log.i(TAG, " setRtmpService () rs = " + rs + " this.mRtmpService "
				+ mRtmpService + " pendingEnabled " + pendingEnabled);
		// A deferred enable is replayed as soon as a service is available.
		mRtmpService = rs;
		if (pendingEnabled) {
			pendingEnabled = false;
			setViewEnabled(true, true);
		}
	}

	/**
	 * Set the clickListener to be called in onTouch().
	 */
	public void setOnClickListenerInterface(final View.OnClickListener ocl) {
		this.ocl = ocl;
	}

	public void handleOnDestroy() {
		// Unregisters the handler so no more state messages reach this view, then stops the timer.
		if (mRtmpService != null)
			mRtmpService.unregisterVideoViewHandler();
		stopImageUpdateTimer();
	}

	public void handleOnConfigurationChanged(final Configuration newConfig) {
		Log.i(TAG, "handleOnConfigurationChanged parent  l " + getLeft()
				+ " t " + getTop() + " r " + getRight() + " b " + getBottom());
		// onSizeChanged handles the flag; clearing boundsSet lets the next layout pass position
		// the video view.
		mConfigChanged = true;
		mVideoView.boundsSet = false;
	}

	public void handleOnResume(final IRtmpService service) {

		// The cast fails with ClassCastException if the service is not an RtmpService.
		// setRtmpService may already enable the view before the handler is registered below.
		setRtmpService((RtmpService) service);
		if (mRtmpService != null) {
			// Registering the handler makes the service deliver video-state messages to mHandler.
			mRtmpService.registerVideoViewHandler(mHandler);
			startImageUpdateTimer();
		}
	}

	public void handleOnPause() {

	}

	public void handleOnStart() {

	}

	public void handleOnStop() {

	}

	public void setViewEnabled(final boolean enable, final boolean keepRtmpAlive) {

		Log.i(TAG, "setViewEnabled() " + enable + " this.enabled " + enabled
				+ " mRtmpService " + mRtmpService + " keepRtmpAlive "
				+ keepRtmpAlive);

		// Repeated calls with the same value do nothing.
		if (enabled == enable) {
			return;
		}

		// Without a service only the wish is recorded; setRtmpService replays it.
		if (mRtmpService == null) {
			// Save this, and we could use the pendingEnabled flag elsewhere in
			// the view.
			pendingEnabled = enable;
			Log.i(TAG, "setViewEnabled() pendingEnabled = " + pendingEnabled);
			return;
		}

		enabled = enable;
		Log.i(TAG, "setViewEnabled() mRtmpService.isMediaPlayerPlaying()"
				+ mRtmpService.isMediaPlayerPlaying() + " this.enabled " + enabled);
		// Enabling while the player is still playing becomes a pending enable. Execution then
		// takes the disable branch: playback stops, and VIDEO_STATE_STOPPED re-enables the view.
		if (mRtmpService.isMediaPlayerPlaying() && enabled) {
			// We cannot enable right now since we are already streaming
			enabled = false;
			pendingEnabled = true;
		}
		// Depending on which state the camera is in, we should ask it to go in
		// idle mode...
		mRtmpService.registerVideoViewHandler(mHandler);
		if (enabled) {
			if (mRtmpService.isRtmpConnected()) {
				// If the camera already reports video idle, the toggle is sent directly. Otherwise
				// set_ToggleVideo(false) goes first and onTridResponse sends set_ToggleVideo(true)
				// later.
				if (RtmpWrapper.getInstance().c_videoIdle) {
					mRtmpService.set_ToggleVideo(true);
				} else {
					// ask the VIDEO infotmation, and when we get a
					// response we'll toggle the video (in IDLE mode).
					mRestartVideoIdle = true;
					mRtmpService.set_ToggleVideo(false);
				}
			}

			mVideoView.setVisibility(View.INVISIBLE);
			// The image view stays visible if a preview was requested, so the screenshot can cover
			// the gap before video starts.
			if (!isPreviewImageSet()) {
				mImageView.setVisibility(View.GONE);
			}
			// Play the video.
			mRtmpService.startPlayback(mVideoView);

			// We will receive a message in the handler as soon as we are
			// actually buffering and waiting or as soon as we have something.

		} else {

			if (mRtmpService.isRtmpConnected()) {
				mRtmpService.set_ToggleVideo(false);
			}

			mVideoView.setVisibility(View.INVISIBLE);
			if (!isPreviewImageSet()) {
				mImageView.setVisibility(View.GONE);
			}
			// keepRtmpAlive is passed through so a restart does not drop the RTMP connection.
			mRtmpService.stopPlayback(keepRtmpAlive);

			stopImageUpdateTimer();
		}

		pb.setVisibility(View.GONE);
		Log.i(TAG, "setViewEnabled() [ OUT ] pendingEnabled " + pendingEnabled);
	}

	public VideoView getVideoView() {
		// Throws rather than returning null.
		if (mVideoView == null) {
			throw new RuntimeException("getVideoView(): VideoView is NULL!!");
		}
		return mVideoView;
	}

	// Show the image view while the video view does not cover this view.
	public void checkVideoViewBounds() {
		// Acts only when the covered state changes. Uncovering the view shows the still image in
		// pan/zoom mode, and covering it again returns to video.
		final boolean isViewOutside = isViewOutsideBounds(mVideoView, this);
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

	public boolean isViewOutsideBounds(final View v, final View container) {
		// True if any edge of v lies inside the container's edges, meaning v does not fully cover
		// it.
		return v.getLeft() > container.getLeft()
				|| v.getRight() < container.getRight()
				|| v.getTop() > container.getTop()
				|| v.getBottom() < container.getBottom();
	}

	public void switchToImage(final boolean toImage) {
		Log.i(TAG, "switchToImage " + toImage);
		if (toImage) {
			// The image is placed before it is made visible.
			updateImageToCurrentCoords();
			mImageView.setVisibility(View.VISIBLE);
		} else {
			mImageView.setVisibility(View.GONE);
		}
	}

	/********************************************
	 * ExtendedVideoView CLASS SECTION
	 * 
	 ********************************************/

	public interface ScalableView {

		public int getTop();

		public int getLeft();

		public int getRight();

		public int getBottom();

		public int getWidth();

		public int getHeight();

		public Scalable getScalable();

		public void setScalable(Scalable s);

		void setViewBounds(int newLeft, int newRight, int newTop, int newBottom);

		int getUnscaledWidth();

		int getUnscaledHeight();

	}

	/**
	 * Holds a view's scaled size and drag limits, and moves the view within those limits.
	 */
	public interface Scalable {

		public float getScale_xy();

		public void setScale_xy(float scale_xy);

		public void setWidthHeight(int scaledWidth, int scaledHeight);

		public void setDragLimits(int left, int top, int right, int bottom);

		public void updateView(float delta_x, float delta_y);

		public float getOffsetX();

		public float getOffsetY();

		public void setOffsetX(float offsetX);

		public void setOffsetY(float offsetY);

		public int getScaledWidth();

		public int getScaledHeight();

		void setScalableContainer(ScalableView s);

	}

	/**
	 * An inner class: updateView reads mVideoView.boundsSet and the enclosing view's screen
	 * offsets, and the offset getters measure against the enclosing view.
	 */
	public class ScalableHelper implements Scalable {

		public boolean offset_x_set = false;
		public boolean offset_y_set = false;

		/**
		 * These start at -1 and are overwritten each time getOffsetX or getOffsetY is called.
		 */
		private float offset_x = -1;
		private float offset_y = -1;

		private float scale_xy = 1;
		int limit_left = 0, limit_top = 0, limit_right = 0, limit_bottom = 0;

		ScalableView v;
		public int scaledWidth, scaledHeight;

		ScalableHelper(final ScalableView v) {
			this.v = v;
		}

		public float getScale_xy() {
			return scale_xy;
		}

		public void setScale_xy(final float scale_xy) {
			// Derives the scaled size from the view's current laid-out size, not its unscaled
			// size.
			this.scale_xy = scale_xy;
			setWidthHeight((int) (v.getWidth() * scale_xy),
					(int) (v.getHeight() * scale_xy));
		}

		/**
		 * Must update absolute values (instead of relative scale values) if
		 * scale is changing.
		 * 
		 * @param width
		 * @param height
		 */
		public void setWidthHeight(final int width, final int height) {
			scaledHeight = height;
			scaledWidth = width;
		}

		public void setDragLimits(final int left, final int top,
				final int right, final int bottom) {

			Log.i(TAG, "setDragLimits " + left + " top " + top + " right "
					+ right + " bottom " + bottom);

			limit_left = left;
			limit_right = right;
			limit_top = top;
			limit_bottom = bottom;

			// Clearing the container makes updateView use the limit clamp branch.
			container = null;

		}

		public void updateView(final float delta_x, final float delta_y) {
			Log.i(TAG, "updateView() delta_x " + delta_x + " delta_y "
					+ delta_y);

			// All-zero limits with no container mean the limits were never set.
			if (limit_left == 0 && limit_right == 0 && limit_top == 0
					&& limit_bottom == 0 && container == null) {
				throw new RuntimeException("dragView -> Limits not set");
			}

			int newLeft = 0, newRight = 0, newTop = 0, newBottom = 0;

			// With bounds already set, the view's current bounds are shifted by the delta.
			// Otherwise the calculation starts from all zeros and the clamps below rebuild the
			// position.
			if (mVideoView.boundsSet) {
				newLeft = v.getLeft() + (int) delta_x;
				newRight = v.getRight() + (int) delta_x;
				newTop = v.getTop() + (int) delta_y;
				newBottom = v.getBottom() + (int) delta_y;
			}

			// With a container, the delta is ignored. The view is placed at the current screen
			// offsets and pulled back inside the container.
			if (container != null) {
				newLeft = mCurrentScreenOffset_X + container.getLeft();
				newRight = newLeft + v.getWidth();
				newTop = mCurrentScreenOffset_Y + container.getTop();
				newBottom = newTop + v.getHeight();

				// check limits !
				if (newLeft < container.getLeft()) {
					newLeft = container.getLeft();
					newRight = container.getLeft() + v.getWidth();
				}
				if (newRight > container.getRight()) {
					newRight = container.getRight();
					newLeft = container.getRight() - v.getWidth();
				}

				if (newTop < container.getTop()) {
					newTop = container.getTop();
					newBottom = container.getTop() + v.getHeight();
				}
				if (newBottom > container.getBottom()) {
					newBottom = container.getBottom();
					newTop = container.getBottom() - v.getHeight();
				}
			} else {
				Log.i(TAG, "updateView w h " + v.getWidth() + " "
						+ v.getHeight() + " scaled " + getScaledWidth() + " "
						+ getScaledHeight());
				// Check limits based on last saved limit_x /y values
				if (newLeft > limit_left) {
					newLeft = limit_left;
					newRight = limit_left + getScaledWidth();
				}
				if (newRight < limit_right) {
					newRight = limit_right;
					newLeft = limit_right - getScaledWidth();
				}

				if (newTop > limit_top) {
					newTop = limit_top;
					newBottom = limit_top + getScaledHeight();
				}
				if (newBottom < limit_bottom) {
					newBottom = limit_bottom;
					newTop = limit_bottom - getScaledHeight();
				}
			}
			Log.i(TAG, "newLeft " + newLeft + " newRight " + newRight
					+ " newTop " + newTop + " newBottom " + newBottom);

			// Note the argument order: left, right, top, bottom.
			v.setViewBounds(newLeft, newRight, newTop, newBottom);
		}

		public int getScaledHeight() {
			return scaledHeight;
		}

		public int getScaledWidth() {
			return scaledWidth;
		}

		public float getOffsetX() {
			// Recomputed on every call, so the value set by setOffsetX only lasts until the next
			// call.
			offset_x = RtspVideoView.this.getLeft() - v.getLeft();
			return offset_x;
		}

		public float getOffsetY() {
			offset_y = (RtspVideoView.this.getTop() - v.getTop());
			return offset_y;
		}

		public void setOffsetX(final float offset_x) {
			this.offset_x = offset_x;
		}

		public void setOffsetY(final float offset_y) {
			this.offset_y = offset_y;
		}

		/**
		 * Set only through setScalableContainer and cleared by setDragLimits.
		 */
		ScalableView container;

		@Override
		public void setScalableContainer(final ScalableView s) {
			this.container = s;
		}
	}

	/**
	 * A VideoView whose position can be pinned by setViewBounds and whose measured size comes from
	 * its Scalable.
	 */
	public class ExtendedVideoView extends VideoView implements ScalableView {

		Scalable s;
		/**
		 * 512x384 fixes a 4:3 aspect ratio for scaleDimensionsForParent.
		 */
		private final int unscaledWidth = CC_W;
		private final int unscaledHeight = CC_H;
		private int view_left;
		private int view_top;
		private int view_right;
		private int view_bottom;

		/**
		 * True once setViewBounds has pinned the bounds. handleOnConfigurationChanged and
		 * onSizeChanged clear it.
		 */
		public boolean boundsSet = false;

		public ExtendedVideoView(final Context context) {
			super(context);

			setScalable(new ScalableHelper(this));

		}

		@Override
		public void setScalable(final Scalable s) {
			this.s = s;

		}

		@Override
		public void layout(final int l, final int t, final int r, final int b) {
			// While pinned, bounds passed in by the parent's layout pass are replaced with the
			// saved ones, so RelativeLayout cannot move the surface back.
			if (boundsSet) {
				super.layout(view_left, view_top, view_right, view_bottom);
			} else {
				super.layout(l, t, r, b);
			}
		}

		/**
		 * Save the given bounds and lay the view out with them.
		 * 
		 * @param left
		 * @param right
		 * @param top
		 * @param bottom
		 */
		public void setViewBounds(final int left, final int right,
				final int top, final int bottom) {

			// The parameter order here is left, right, top, bottom, unlike layout's left, top,
			// right, bottom; the saved values are passed to layout in layout's order.
			Log.i(TAG, "setViewBounds left " + left + " right " + right
					+ " top " + top + " bottom " + bottom);

			view_left = left;
			view_right = right;
			view_top = top;
			view_bottom = bottom;
			boundsSet = true;
			layout(view_left, view_top, view_right, view_bottom);

		}

		@Override
		public void setZOrderMediaOverlay(final boolean isMediaOverlay) {
			super.setZOrderMediaOverlay(isMediaOverlay);
		}

		@Override
		public boolean gatherTransparentRegion(final Region region) {
			return super.gatherTransparentRegion(region);
		}

		/**
		 * These lifecycle and window overrides only log and then call the superclass.
		 */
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

		@Override
		protected void onLayout(final boolean changed, final int left,
				final int top, final int right, final int bottom) {
			super.onLayout(changed, left, top, right, bottom);
		}

		@Override
		protected void onSizeChanged(final int w, final int h, final int oldw,
				final int oldh) {
			Log.i(TAG, "onSizeChanged  w" + w + " h " + h + " oldw " + oldw
					+ " oldh " + oldh);
			super.onSizeChanged(w, h, oldw, oldh);
		}

		@Override
		protected void onVisibilityChanged(final View changedView,
				final int visibility) {
			Log.i(TAG, "onVisibilityChanged " + visibility);
			super.onVisibilityChanged(changedView, visibility);
		}

		@Override
		public void onWindowFocusChanged(final boolean hasWindowFocus) {
			Log.i(TAG, "onVisibilityChanged " + hasWindowFocus);
			super.onWindowFocusChanged(hasWindowFocus);
		}

		@Override
		protected void onWindowVisibilityChanged(final int visibility) {
			Log.i(TAG, "onWindowVisibilityChanged " + visibility);
			super.onWindowVisibilityChanged(visibility);
		}

		@Override
		public void setZOrderOnTop(final boolean onTop) {
			Log.i(TAG, "setZOrderOnTop " + onTop);
			super.setZOrderOnTop(onTop);
		}

		@Override
		protected void onMeasure(final int widthMeasureSpec,
				final int heightMeasureSpec) {

			// The specs are ignored whenever the stored scaled sizes are zero or more; they start
			// at 0. So the surface can be measured larger than this view.
			if (s.getScaledWidth() >= 0 && s.getScaledHeight() >= 0) {
				setMeasuredDimension(s.getScaledWidth(), s.getScaledHeight());
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}

		}

		public Scalable getScalable() {
			return s;
		}

		@Override
		public int getUnscaledWidth() {
			return unscaledWidth;
		}

		@Override
		public int getUnscaledHeight() {
			return unscaledHeight;
		}
	}

	@Override
	public void onViewClick() {
		// Clicks reported by the image view reach the same listener as taps detected in
		// onTouchEvent.
		if (ocl != null)
			ocl.onClick(this);
	}

	@Override
	public int getVideoViewOffsetX() {
		int ret = 0;

		if (mVideoView != null) {
			// Positive when the surface starts left of this view's left edge; 0 if there is no
			// video view.
			ret = getLeft() - mVideoView.getLeft();
		}
		return ret;
	}

	@Override
	public int getVideoViewOffsetY() {
		int ret = 0;

		if (mVideoView != null) {
			ret = getTop() - mVideoView.getTop();
		}
		return ret;
	}

	@Override
	public float getVideoZoomFactor() {
		// Float division, unlike getVideoZoomLevel: a width of 768 gives 1.5 here but 1 there.
		// With no coordinates the factor is 1.
		return lastIZone == null ? 1.0f : (float) lastIZone.w / CC_W;
	}

	@Override
	public float getVideoZoomOffsetX() {
		return lastIZone == null ? 0.0f : (float) lastIZone.x;
	}

	@Override
	public float getVideoZoomOffsetY() {
		return lastIZone == null ? 0 : (float) lastIZone.y;
	}

	@Override
	public float getVideoZoomWidth() {
		// Without coordinates, the unscaled video size is returned as width and height.
		return lastIZone == null ? CC_W : ((float) lastIZone.w);
	}

	@Override
	public float getVideoZoomHeight() {
		return lastIZone == null ? CC_H : ((float) lastIZone.h);
	}

}
