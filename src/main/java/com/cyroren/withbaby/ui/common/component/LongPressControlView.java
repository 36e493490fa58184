/*
 * A vertical press-and-hold control with an indicator icon on top, a button in the middle and an
 * empty horizontal strip at the bottom. Pressing the button reports TALK_STATE_ON and posts a
 * runnable that shows the next supplied icon every 500 ms, wrapping back to the first. Releasing
 * or cancelling the press removes that runnable, hides the icon and reports TALK_STATE_OFF. The
 * icon list has to be filled through addStateIndicatorIconResources before the first press,
 * because the runnable indexes it directly and an empty list throws.
 */
package com.cyroren.withbaby.ui.common.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyroren.withbaby.R;

import java.util.ArrayList;

public class LongPressControlView extends LinearLayout implements View.OnTouchListener, TimerView
{
	public static final int						TALK_STATE_ON						= 0;
	public static final int						TALK_STATE_OFF						= 1;

	static public interface OnTalkStateChangedListener
	{
		abstract public void onTalkStateChangedListener(final int pState);
	}

	/**
	 * Each run moves mStateCount forward, shows that icon and posts itself again, so cycling runs
	 * until invalidateTimers removes it. With three icons and the count at 0, the runs show
	 * indices 1, 2, 0, 1 and so on.
	 */
	protected class RunableTimer implements Runnable
	{
		@Override
		public void run()
		{
			mStateCount++;
			if (mStateCount >= mStateIndicatorIconResArray.size())
				mStateCount = 0;
			mStateIndicatorIcon.setImageResource(mStateIndicatorIconResArray.get(mStateCount));
			startChangeStateTimer();
		}
	}

	protected OnTalkStateChangedListener	mListener;

	protected ArrayList<Integer>			mStateIndicatorIconResArray			= new ArrayList<Integer>();
	/**
	 * Pixel width used for every band, read from the contentWidth attribute, or MATCH_PARENT when
	 * the attribute is absent; a value of 0 also falls back to MATCH_PARENT below.
	 */
	protected Integer						mContentWidth						= 0;
	protected ImageView						mStateIndicatorIcon					= null;
	protected ImageButton					mStateIndicatorButton				= null;
	/**
	 * Never reset on release, so the next press carries on from the icon after the last one shown.
	 */
	protected int							mStateCount;
	protected RunableTimer					mRunableTimer						= new RunableTimer();

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
	}

	public LongPressControlView(final Context pContext, final AttributeSet pAttr)
	{
		super(pContext, pAttr);

		final TypedArray lAttr = pContext.obtainStyledAttributes(pAttr, R.styleable.MultistateControlView);
		mContentWidth = lAttr.getDimensionPixelSize(R.styleable.MultistateControlView_contentWidth, LayoutParams.MATCH_PARENT);

		// With a weight sum of 1, zero heights and band weights of 0.6, 0.3 and 0.1, the height is
		// split in those proportions; a view 500 px tall gives bands of 300, 150 and 50 px.
		setWeightSum(1);
		setOrientation(LinearLayout.VERTICAL);

		// state indicator icon
		mStateIndicatorIcon = new ImageView(getContext());
		RelativeLayout lStateIndicatorIconParent = new RelativeLayout(getContext());
		LayoutParams lIndicatorIconParentLayParams = new LinearLayout.LayoutParams(mContentWidth != 0 ? mContentWidth
				.intValue() : LayoutParams.MATCH_PARENT, 0);
		lIndicatorIconParentLayParams.weight = 0.6f;
		lStateIndicatorIconParent.setLayoutParams(lIndicatorIconParentLayParams);

		RelativeLayout.LayoutParams lIndicatorIconLayParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lIndicatorIconLayParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mStateIndicatorIcon.setLayoutParams(lIndicatorIconLayParams);
		mStateIndicatorIcon.setScaleType(ImageView.ScaleType.FIT_XY);
		lStateIndicatorIconParent.addView(mStateIndicatorIcon);
		addView(lStateIndicatorIconParent);

		// state indicator button
		RelativeLayout lStateIndicatorButtonParent = new RelativeLayout(getContext());

		mStateIndicatorButton = new ImageButton(getContext());
		LayoutParams lIndicatorButtonParentLayParams = new LinearLayout.LayoutParams(mContentWidth != 0 ? mContentWidth
				.intValue() : LayoutParams.MATCH_PARENT, 0);
		lIndicatorButtonParentLayParams.weight = 0.3f;
		lStateIndicatorButtonParent.setLayoutParams(lIndicatorButtonParentLayParams);

		RelativeLayout.LayoutParams lIndicatorButtonLayParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lIndicatorButtonLayParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mStateIndicatorButton.setLayoutParams(lIndicatorButtonLayParams);
		mStateIndicatorButton.setOnTouchListener(this);
		mStateIndicatorButton.setScaleType(ImageView.ScaleType.FIT_XY);
		lStateIndicatorButtonParent.addView(mStateIndicatorButton);
		addView(lStateIndicatorButtonParent);

		// timer view container
		LinearLayout lTimerContainer = new LinearLayout(getContext());
		LayoutParams lTimerContainerLayParams = new LayoutParams(mContentWidth != 0 ? mContentWidth.intValue()
				: LayoutParams.MATCH_PARENT, 0);
		lTimerContainerLayParams.weight = 0.1f;
		lTimerContainer.setLayoutParams(lTimerContainerLayParams);
		lTimerContainer.setOrientation(LinearLayout.HORIZONTAL);

		addView(lTimerContainer);
	}

	public void addStateIndicatorIconResources(ArrayList<Integer> pStateIndicatorResources)
	{
		for (Integer lResource : pStateIndicatorResources)
		{
			mStateIndicatorIconResArray.add(lResource);
		}
	}

	@Override
	public void setEnabled(boolean pEnabled)
	{
		// The touch listener is attached to the inner button, so the enabled state is passed to it
		// as well as to this layout.
		mStateIndicatorButton.setEnabled(pEnabled);
		super.setEnabled(pEnabled);
	}

	@Override
	public boolean onTouch(View pView, MotionEvent pEvent)
	{
		switch (pEvent.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// Starts cycling on press and reports TALK_STATE_ON. A cancelled gesture ends like a
				// release.
				startChangeStateTimer();
				mStateIndicatorIcon.setVisibility(View.VISIBLE);
				if (mListener != null)
					mListener.onTalkStateChangedListener(TALK_STATE_ON);
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				invalidateTimers();
				mStateIndicatorIcon.setVisibility(View.INVISIBLE);
				if (mListener != null)
					mListener.onTalkStateChangedListener(TALK_STATE_OFF);
				break;
		}
		// Returning false leaves the event unconsumed, so the button's own touch handling, such as
		// its pressed state, still runs.
		return false;
	}

	public void setIndicatorButtonBackground(int DrawableID)
	{
		mStateIndicatorButton.setBackgroundResource(DrawableID);
	}

	public void setOnTalkStateChangedListener(OnTalkStateChangedListener pListener)
	{
		mListener = pListener;
	}

	protected void startChangeStateTimer()
	{
		int DEFAULT_TIMER_VALUE = 500;
		// While the view is not attached to a window, the post waits until it is attached again.
		postDelayed(mRunableTimer, DEFAULT_TIMER_VALUE);
	}

	protected void hideStateIndicatorIconAfterDelay()
	{
		// A new runnable is created on each call, so invalidateTimers cannot remove it; the icon
		// is hidden one second later even if a new press has shown it.
		postDelayed(new Runnable() {
			@Override
			public void run()
			{
				mStateIndicatorIcon.setVisibility(View.INVISIBLE);
			}
		}, 1000);
	}

	/**
	 * Removes only the pending cycling runnable, so the icon keeps the last image it showed;
	 * delayed hides already posted still run.
	 */
	@Override
	public void invalidateTimers()
	{
		removeCallbacks(mRunableTimer);
	}
}
