package com.cyroren.withbaby.ui.common.component;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyroren.withbaby.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MultistateControlView extends LinearLayout implements View.OnClickListener, TimerView {
	/**
	 * Timer durations that mean "no countdown": -1 and 0. States with either value show no timer.
	 */
	public static final int TIMER_ON = -1;
	public static final int TIMER_OFF = 0;

	/**
	 * Milliseconds the state indicator stays visible after a click.
	 */
	static final int HIDE_INDICATOR_TIMER_DURATION = 1000;

	protected int mStateCount;

	protected ArrayList<State> mStateArray = new ArrayList<>();

	/**
	 * Content width in pixels, read from attribute index 1. 0 means "match parent".
	 */
	protected Integer mContentHeight = 0;
	protected Integer mContentWidth = 0;

	protected RelativeLayout mStateIndicatorIconParent = null;
	protected ImageView mStateIndicatorIcon = null;
	protected TextView mStateIndicatorIconLabel = null;
	protected ImageView mStateIndicatorButton = null;

	protected ImageView mTimerIcon = null;
	protected TextView mTimerLabel = null;

	protected int mTimerValue;
	protected Timer mCountdownTimer;
	protected RunableTimer mRunableTimer = new RunableTimer(0);

	protected HideStateIndicatorTimer mHideIndicatorTimer = new HideStateIndicatorTimer();

	protected OnStateChangedListener mOnStateChangedListener = null;

	protected InitialState mInitialState = null;

	/**
	 * Holds the control values passed while the view has no handler.
	 */
	public static class InitialState {
		boolean mStateEnabled;
		int mTimer;
		int mTimerRemainingBase;
		int mTimerReamining;

		public InitialState(boolean stateEnabled, int timer, int timerRemainingBase, int timerReamining) {
			mStateEnabled = stateEnabled;
			mTimer = timer;
			mTimerRemainingBase = timerRemainingBase;
			mTimerReamining = timerReamining;
		}
	}

	public MultistateControlView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Get Attributes
		TypedArray lStyledAttributes = context.obtainStyledAttributes(attrs, R.styleable.MultistateControlView);

		// Get Constants
		mContentWidth = lStyledAttributes.getDimensionPixelSize(R.styleable.MultistateControlView_contentWidth, LayoutParams.MATCH_PARENT);

		// Tab layout is vertical
		setWeightSum(1.0f);
		setOrientation(VERTICAL);

		// Add StateIndicator Icon
		mStateIndicatorIcon = new ImageView(getContext());

		// Add StateIndicator Icon Label
		mStateIndicatorIconLabel = new TextView(getContext());

		// Create Image Parent Layout Parameters
		LinearLayout.LayoutParams lIndicatorIconParentLayParams = new LinearLayout.LayoutParams(mContentWidth != 0 ? mContentWidth : LinearLayout.LayoutParams.MATCH_PARENT, 0);
		lIndicatorIconParentLayParams.weight = 0.6f;

		// Create and set Image Parent container
		mStateIndicatorIconParent = new RelativeLayout(getContext());
		mStateIndicatorIconParent.setLayoutParams(lIndicatorIconParentLayParams);

		// Create and set Image container
		RelativeLayout.LayoutParams lIndicatorIconLayParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lIndicatorIconLayParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mStateIndicatorIcon.setLayoutParams(lIndicatorIconLayParams);
		mStateIndicatorIcon.setScaleType(ImageView.ScaleType.FIT_XY);

		// Create and set Image Text container
		RelativeLayout.LayoutParams lIndicatorIconLabelLayParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lIndicatorIconLabelLayParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mStateIndicatorIconLabel.setLayoutParams(lIndicatorIconLabelLayParams);

		mStateIndicatorIconLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		mStateIndicatorIconLabel.setTextColor(Color.WHITE);

		mStateIndicatorIconParent.addView(mStateIndicatorIcon);
		mStateIndicatorIconParent.addView(mStateIndicatorIconLabel);
		addView(mStateIndicatorIconParent);

		// Add StateIndicator Button
		mStateIndicatorButton = new ImageView(getContext());

		// Create Button Parent Layout Parameters
		LinearLayout.LayoutParams lIndicatorButtonParentLayParams = new LinearLayout.LayoutParams(mContentWidth != 0 ? mContentWidth : LinearLayout.LayoutParams.MATCH_PARENT, 0);
		lIndicatorButtonParentLayParams.weight = 0.3f;

		// Create and set Button Parent container
		RelativeLayout lIndicatorButtonParent = new RelativeLayout(getContext());
		lIndicatorButtonParent.setLayoutParams(lIndicatorButtonParentLayParams);

		// Create and set Button container
		RelativeLayout.LayoutParams lIndicatorButtonLayParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lIndicatorButtonLayParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mStateIndicatorButton.setLayoutParams(lIndicatorButtonLayParams);
		mStateIndicatorButton.setOnClickListener(this);
		mStateIndicatorButton.setScaleType(ImageView.ScaleType.FIT_XY);

		lIndicatorButtonParent.addView(mStateIndicatorButton);
		addView(lIndicatorButtonParent);

		// Add Timer container
		LinearLayout lTimerContainer = new LinearLayout(getContext());

		// Create Timer Layout Parameters
		LinearLayout.LayoutParams lTimerContainerLayParams = new LinearLayout.LayoutParams(mContentWidth != 0 ? mContentWidth : LinearLayout.LayoutParams.MATCH_PARENT, 0);
		lTimerContainerLayParams.weight = 0.07f;

		// Set Timer Layout Parameters
		lTimerContainer.setLayoutParams(lTimerContainerLayParams);
		// Both halves use weight 1.0, so the icon and the label each get half the row.
		lTimerContainer.setWeightSum(2.0f);

		// Create Timer Icon Parent Layout Parameters
		RelativeLayout lTimerIconParent = new RelativeLayout(getContext());
		LinearLayout.LayoutParams lTimerIconParentLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		lTimerIconParentLayoutParams.weight = 1.0f;
		lTimerIconParent.setLayoutParams(lTimerIconParentLayoutParams);

		// Add Timer Icon
		mTimerIcon = new ImageView(getContext());

		// Create Timer Icon Layout Parameters
		RelativeLayout.LayoutParams lTimerIconLayParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lTimerIconLayParams.addRule(RelativeLayout.CENTER_VERTICAL);
		// The icon sits against the right edge of its half and the label against the left edge of
		// the other half, so the two meet in the middle.
		lTimerIconLayParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mTimerIcon.setLayoutParams(lTimerIconLayParams);
		mTimerIcon.setScaleType(ImageView.ScaleType.FIT_XY);
		mTimerIcon.setImageResource(R.drawable.ic_time_small);

		lTimerIconParent.addView(mTimerIcon);
		lTimerContainer.addView(lTimerIconParent);

		// Add Timer Label
		mTimerLabel = new TextView(getContext());

		RelativeLayout lTimerLabelParent = new RelativeLayout(getContext());
		LinearLayout.LayoutParams lTimerLabelParentLayParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		lTimerLabelParentLayParams.setMargins(3, 0, 0, 0);
		lTimerLabelParentLayParams.weight = 1.0f;
		lTimerLabelParent.setLayoutParams(lTimerLabelParentLayParams);

		// Create Timer Label Layout Parameters
		RelativeLayout.LayoutParams lTimerLabelLayParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lTimerLabelLayParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lTimerLabelLayParams.addRule(RelativeLayout.CENTER_VERTICAL);
		mTimerLabel.setLayoutParams(lTimerLabelLayParams);
		mTimerLabel.setGravity(Gravity.CENTER_VERTICAL);

		mTimerLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		mTimerLabel.setTextColor(Color.WHITE);

		lTimerLabelParent.addView(mTimerLabel);
		lTimerContainer.addView(lTimerLabelParent);
		addView(lTimerContainer);

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

	}

	@Override
	public void setEnabled(boolean enabled) {
		// The click listener sits on the inner button, so that button must be disabled too for
		// clicks to stop.
		mStateIndicatorButton.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	public void setInitialState(InitialState initialState) {
		mInitialState = initialState;
	}

	/**
	 * Durations are in seconds. Use 0 or -1 for a state with no countdown.
	 */
	public void addState(int stateId, int indicatorImageResourceID, int indicatorButtonResourceID, int timerDuration) {
		State state = new State(stateId, indicatorImageResourceID, indicatorButtonResourceID, timerDuration);
		addState(state);
	}

	public void addState(State state) {
		// A state whose id is already present is ignored, so the first one added with that id
		// wins.
		for (State lState : mStateArray) {
			if (lState.mStateID == state.mStateID) {
				// Only one state of a type is allowed in mStateArray
				return;
			}
		}

		mStateArray.add(state);
		setFirstState();
	}

	public void addStates(State[] states) {
		if (states != null) {
			for (State state : states) {
				addState(state);
			}
		}
	}

	public void addStates(Iterable<State> states) {
		if (states != null) {
			for (State state : states) {
				addState(state);
			}
		}
	}

	private void setFirstState() {
		// Applies only when mStateCount is a valid index. The first addState shows state 0 with
		// the indicator hidden; later additions reapply the current state and restart its timer.
		if (mStateArray.size() > mStateCount) {
			setStateAttributes(mStateCount);
			mStateIndicatorIconParent.setVisibility(View.INVISIBLE);
		}
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		this.mOnStateChangedListener = listener;
	}

	@Override
	public void onClick(View v) {
		// With no states, clicks are ignored, so the index never points past an empty list.
		if (mStateArray.size() == 0) {
			// If no state given return
			return;
		}

		mStateCount++;

		// Loop through array if we reach the end, start from beginning
		if (mStateCount >= mStateArray.size()) {
			mStateCount = 0;
		}

		setStateAttributes(mStateCount);

		if (mOnStateChangedListener != null) {
			State lSelectedState = mStateArray.get(mStateCount); // Get current state from array
			mOnStateChangedListener.onStateChangedListener(this, lSelectedState.mStateID);
		}

		// Start scheduler to hide state indicator
		hideStateIndicatorIconAfterDelay();
	}

	protected void setStateAttributes(int stateIndex) {
		// Reads mStateCount, not the argument, so callers must set mStateCount before calling.
		State lSelectedState = mStateArray.get(mStateCount); // Get current state from array

		// Set State Indicator Icon
		mStateIndicatorIconParent.setVisibility(View.VISIBLE);
		mStateIndicatorIcon.setImageResource(lSelectedState.mIndicatorIconResourceId);
		// Set Icon Label Text if any
		String lIndicatorIconText = (lSelectedState.mTimerDuration != TIMER_OFF && lSelectedState.mTimerDuration != TIMER_ON) ? (lSelectedState.mTimerDuration / 60 + " min") : "";
		mStateIndicatorIconLabel.setText(lIndicatorIconText);

		// Set State Indicator Icon Button
		mStateIndicatorButton.setImageResource(lSelectedState.mIndicatorButtonResourceId);

		// Invalidate running timers (if any)
		invalidateTimers();

		// Check if timer for current state or create one
		if (lSelectedState.mTimerDuration != TIMER_OFF && lSelectedState.mTimerDuration != TIMER_ON) {
			// Set timer value
			mTimerValue = lSelectedState.mTimerDuration;

			// Scheduler to countdown timer every second
			startCountdownTimer(mStateCount);

			// Set Timer Label with value in minutes (do not show seconds)
			mTimerLabel.setText(String.valueOf((int) FloatMath.ceil(mTimerValue / 60.0f)));
			// Show Timer
			mTimerIcon.setVisibility(View.VISIBLE);

		} else {
			mTimerValue = TIMER_OFF;
			// Hide Timer
			hideTimer();
		}
	}

	protected void setCurrentStateAttributes(int stateIndex) {
		State lSelectedState = mStateArray.get(mStateCount); // Get current state from array

		// Set State Indicator Icon
		mStateIndicatorIcon.setImageResource(lSelectedState.mIndicatorIconResourceId);
		// Set Icon Label Text if any
		String lIndicatorIconText = (lSelectedState.mTimerDuration != TIMER_OFF && lSelectedState.mTimerDuration != TIMER_ON) ? (lSelectedState.mTimerDuration / 60 + " min") : "";
		mStateIndicatorIconLabel.setText(lIndicatorIconText);

		// Set State Indicator Icon Button
		mStateIndicatorButton.setImageResource(lSelectedState.mIndicatorButtonResourceId);

		// Invalidate running timers (fully only if the indicator is visible)
		if (mStateIndicatorIconParent.getVisibility() == View.VISIBLE) {
			invalidateTimers();
		} else {
			stopCountdownTimer();
		}

		// Check if timer for current state or create one
		if (lSelectedState.mTimerDuration != TIMER_OFF && lSelectedState.mTimerDuration != TIMER_ON) {
			// Set timer value
			mTimerValue = lSelectedState.mTimerDuration;
			// Scheduler to countdown timer every second
			startCountdownTimer(mStateCount);
			// Set Timer Label with value in minutes (do not show seconds)
			mTimerLabel.setText(String.valueOf((int) FloatMath.ceil(mTimerValue / 60.0f)));
			// Show Timer
			mTimerIcon.setVisibility(View.VISIBLE);
		} else {
			mTimerValue = TIMER_OFF;
			// Hide Timer
			hideTimer();
		}
	}

	protected void startCountdownTimer(int stateIndex) {
		final int DEFAULT_TIMER_VALUE = 1000; // Countdown every second
		mCountdownTimer = new Timer();
		// The first run has no delay, so the value drops by one at once. For example, 300 becomes
		// 299 before the first label update lands.
		mCountdownTimer.schedule(new CountdownTimerTask(), 0, DEFAULT_TIMER_VALUE);
	}

	protected void startCountdownTimer(int stateIndex, int timerDuration) {
		mCountdownTimer = new Timer();
		mCountdownTimer.schedule(new CountdownTimerTask(), 0, timerDuration);
	}

	protected void stopCountdownTimer() {
		if (mCountdownTimer != null) {
			mCountdownTimer.cancel();
			// cancel() drops scheduled tasks and purge() frees them. Nulling the field makes a
			// later stop call a no-op.
			mCountdownTimer.purge();
			mCountdownTimer = null;
		}
	}

	// Start Scheduler to hide indicator after HIDE_INDICATOR_TIMER_DURATION milliseconds
	protected void hideStateIndicatorIconAfterDelay() {
		// getHandler() is null while the view is detached, so this must only run on an attached
		// view.
		getHandler().postDelayed(mHideIndicatorTimer, HIDE_INDICATOR_TIMER_DURATION);
	}

	protected void hideTimer() {
		mTimerIcon.setVisibility(View.INVISIBLE);
		mTimerLabel.setText("");
	}

	/** TimerView implementation **/

	@Override
	public void invalidateTimers() {
		// Guards against the detached case, where there is no handler and no pending hide callback
		// to remove.
		if (getHandler() != null) {
			getHandler().removeCallbacks(mHideIndicatorTimer);
		}
		stopCountdownTimer();
	}

	/**
	 * timerReamining is in seconds and only replaces the countdown when the state is enabled and
	 * timer is neither TIMER_OFF nor TIMER_ON.
	 */
	public void setInitialControlAttributes(boolean stateEnabled, int timer, int timerRemainingBase, int timerReamining) {
		if (getHandler() != null) {

			// Find the state index matching the given timer (or the timer-off state when disabled)
			int lNewStateIndex = -1;
			if (stateEnabled) {
				int i = 0;

				for (State lState : mStateArray) {
					if (lState.mTimerDuration == timer) {
						lNewStateIndex = i;
						break;
					}
					i++;
				}
			} else if (!stateEnabled) {
				int i = 0;

				for (State lState : mStateArray) {
					if (lState.mTimerDuration == TIMER_OFF) {
						lNewStateIndex = i;
						break;
					}
					i++;
				}
			}

			// Does nothing when no state matches, or when the matching state is already current. A
			// timer of -1 only matches a state whose duration is also -1.
			if (lNewStateIndex != -1 && lNewStateIndex != mStateCount) {
				mStateCount = lNewStateIndex;

				setCurrentStateAttributes(mStateCount);

				// Runs after setCurrentStateAttributes, which has just started a countdown from
				// the state's full duration. That countdown is cancelled here and only restarted
				// below from timerReamining, so the label continues from the remaining time.
				invalidateTimers();

				mStateIndicatorIconParent.setVisibility(View.INVISIBLE);

				if (!stateEnabled || timer == TIMER_OFF || timer == TIMER_ON) {
					return;
				} else {
					// Set Timer Value
					mTimerValue = timerReamining;
					startCountdownTimer(mStateCount);
				}
			}
		} else {
			mInitialState = new InitialState(stateEnabled, timer, timerRemainingBase, timerReamining);
			invalidate();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Applies the control values passed while the view had no handler.
		if (mInitialState != null) {
			InitialState lInitialState = mInitialState;
			mInitialState = null;
			setInitialControlAttributes(lInitialState.mStateEnabled, lInitialState.mTimer, lInitialState.mTimerRemainingBase, lInitialState.mTimerReamining);
		}
	}

	/** Timer Classes **/

	/*
	 * Hides the state indicator icon
	 */
	protected class HideStateIndicatorTimer implements Runnable {
		@Override
		public void run() {
			mStateIndicatorIconParent.setVisibility(View.INVISIBLE);
		}
	}

	/*
	 * Countdown timer. Decreases mTimerValue by one second
	 */
	protected class CountdownTimerTask extends TimerTask {
		// The timer this task was scheduled on; a click may have replaced it by the time it ends.
		final Timer mTimer = mCountdownTimer;

		public void run() {
			// Runs on the Timer's background thread, so every view change is posted to the UI
			// thread. The context must be an Activity, or the cast throws ClassCastException.
			mTimerValue--;
			if (mTimerValue > 0) {
				((Activity) getContext()).runOnUiThread(new Runnable() {
					public void run() {
						mTimerLabel.setText(String.valueOf((int) FloatMath.ceil(mTimerValue / 60.0f)));
					}
				});
			} else {
				cancel();

				((Activity) getContext()).runOnUiThread(new Runnable() {
					public void run() {
						if (mTimer != mCountdownTimer)
							return;
						hideTimer();
						// Reset state to first state in array
						mStateCount = 0;
						setStateAttributes(mStateCount);
						mStateIndicatorIconParent.setVisibility(View.INVISIBLE);
					}
				});
			}
		}
	};

	protected class RunableTimer implements Runnable {
		int mRunableStateID;

		public RunableTimer(int stateId) {
			mRunableStateID = stateId;
		}

		public void setRunableState(int currenState) {
			mRunableStateID = currenState;
		}

		@Override
		public void run() {
			// Check current state (because it might have change)
			if (mStateCount == mRunableStateID) {
				mTimerValue--;

				// Check if tiemervalue is out of range (0)
				if (mTimerValue > 0) {

					mTimerLabel.setText(String.valueOf((int) FloatMath.ceil(mTimerValue / 60.0f)));
					// Starts a fresh one-second Timer each tick rather than rescheduling this
					// Runnable.
					startCountdownTimer(mRunableStateID);
				} else {
					hideTimer();
					// Reset state to first state in array
					mStateCount = 0;
					setStateAttributes(mStateCount);
					mStateIndicatorIconParent.setVisibility(View.INVISIBLE);
				}
			}
		}
	};

	public interface OnStateChangedListener {
		public void onStateChangedListener(View nCurrentView, int nNewState);
	}

}
