package com.cyroren.withbaby.ui.common.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's height from its current height to the given one. With down set the view drops
 * down to that height (fullscreen video); otherwise it rises back to it and is shown while it grows,
 * which is why hiding the panel clears a running animation first.
 */
public class DropDownAnimation extends Animation {

	private final View mView;
	private final int mTargetHeight;
	private final boolean mDown;
	private int mStartHeight;

	public DropDownAnimation(View view, int targetHeight, boolean down) {
		mView = view;
		mTargetHeight = targetHeight;
		mDown = down;
		// Uses the platform's medium animation time as its duration.
		setDuration(view.getResources().getInteger(android.R.integer.config_mediumAnimTime));
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		// The height passed in is the view's height at the start, so the animation runs from
		// there.
		super.initialize(width, height, parentWidth, parentHeight);
		// height is the view's height when the animation starts
		mStartHeight = height;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if (!mDown) {
			// Set on every frame because the view may start GONE; dropping down leaves the
			// visibility as it is.
			mView.setVisibility(View.VISIBLE);
		}
		// Linear in interpolatedTime, e.g. from 0 to 400 px at 0.25 gives 100 px.
		mView.getLayoutParams().height = mStartHeight + (int) ((mTargetHeight - mStartHeight) * interpolatedTime);
		mView.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		// Tells the framework that the view's bounds change, since the height is laid out again on
		// every frame.
		return true;
	}
}
