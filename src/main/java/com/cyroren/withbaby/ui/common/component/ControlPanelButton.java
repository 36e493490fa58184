/*
 * Builds a vertical LinearLayout in code with three children that split its height by weights 0.6,
 * 0.3 and 0.1. They are an empty RelativeLayout, a RelativeLayout centring an ImageView button,
 * and an empty horizontal LinearLayout. Each child's width comes from the contentWidth styled
 * attribute, falling back to MATCH_PARENT. Clicks on the image are forwarded to the control
 * listener with this whole view as the source, and enabled state is pushed down to the image.
 */
package com.cyroren.withbaby.ui.common.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyroren.withbaby.R;

public class ControlPanelButton extends LinearLayout implements View.OnClickListener {

		View.OnClickListener mListener;

		ImageView mControlButton;

		int mContentWidth;

		public ControlPanelButton(Context context, AttributeSet attrs) {
				super(context, attrs);
				TypedArray a = context.obtainStyledAttributes(attrs,
						R.styleable.MultistateControlView);

				// Defaults to MATCH_PARENT (-1). A value of 0 is also turned into MATCH_PARENT
				// when each child's width is set below.
				mContentWidth = a.getDimensionPixelSize(R.styleable.MultistateControlView_contentWidth, LayoutParams.MATCH_PARENT);

				// With a weight sum of 1 and zero child heights, the weights share the full
				// height. For example, a 600 px height gives 360, 180 and 60 px.
				setWeightSum(1);
				setOrientation(LinearLayout.VERTICAL);

				// layout_weight="0.6" -> RELATIVE
				RelativeLayout lEmptyRelLay = new RelativeLayout(getContext());
				LayoutParams lIndicatorIconLayParams = new LayoutParams(
						mContentWidth != 0 ? mContentWidth
								: LinearLayout.LayoutParams.MATCH_PARENT, 0);
				lIndicatorIconLayParams.weight = 0.6f;
				lEmptyRelLay.setLayoutParams(lIndicatorIconLayParams);
				addView(lEmptyRelLay);

				// layout_weight="0.3" -> IMAGEVIEW
				mControlButton = new ImageView(getContext());
				RelativeLayout lControlButtonParent = new RelativeLayout(getContext());
				LayoutParams lIndicatorButtonParentLayParams =
						new LayoutParams(mContentWidth != 0 ? mContentWidth
								: LinearLayout.LayoutParams.MATCH_PARENT, 0);

				lIndicatorButtonParentLayParams.weight = 0.3f;
				lControlButtonParent.setLayoutParams(lIndicatorButtonParentLayParams);
				RelativeLayout.LayoutParams lIndicatorButtonLayParams =
						new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);

				// Centres the image inside its 0.3 band, whatever that band's size.
				lIndicatorButtonLayParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				mControlButton.setLayoutParams(lIndicatorButtonLayParams);
				// This view listens to its own image and relays the click in onClick.
				mControlButton.setOnClickListener(this);
				lControlButtonParent.addView(mControlButton);
				addView(lControlButtonParent);

				// layout_weight="0.1" -> LINEAR horizontal
				LinearLayout lTimerContainer = new LinearLayout(getContext());
				LayoutParams lTimerContainerLayParams =
						new LayoutParams(mContentWidth != 0 ? mContentWidth
								: LinearLayout.LayoutParams.MATCH_PARENT, 0);
				lTimerContainerLayParams.weight = 0.1f;
				lTimerContainer.setLayoutParams(lTimerContainerLayParams);
				lTimerContainer.setOrientation(LinearLayout.HORIZONTAL);

				addView(lTimerContainer);

		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
				super.onLayout(changed, l, t, r, b);
		}

		@Override
		public void setEnabled(boolean enabled) {
				// super.setEnabled alone does not change the child's state, so the image must be
				// set as well.
				mControlButton.setEnabled(enabled);
				super.setEnabled(enabled);
		}

		/**
		 * @param backgroundImageResouce background resource of the control button
		 */
		public void setBackgroundImageResource(int backgroundImageResouce) {
				// Sets the image's background rather than its source drawable.
				mControlButton.setBackgroundResource(backgroundImageResouce);
		}

		/**
		 * @param onClickListener notified with this view when the control button is clicked
		 */
		public void setOnControlClickListener(View.OnClickListener onClickListener) {
				mListener = onClickListener;
		}

		/*
		 * (non-Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {
				// A listener must have been set through setOnControlClickListener before any click
				// arrives, because it is called without a null check. It receives this panel, not
				// the inner ImageView.
				mListener.onClick(this);
		}

}
