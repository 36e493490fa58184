/*
 * Shows a dialog in which the user picks a minimum and a maximum from two linked NumberPickers,
 * and reports the pair to an OnRangeSetListener. Bounds and starting values come from the
 * arguments bundle and are converted for display when the Fahrenheit check passes; the OK handler
 * converts the picked values back before calling onRangeSet. The min picker's listener keeps the
 * max picker's floor one above the chosen minimum. For temperature ranges, a radio group stores
 * the unit in shared preferences and rebuilds both pickers through reloadValuePickers.
 */
package com.cyroren.withbaby.ui.common.component;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.cyroren.withbaby.R;
import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton.Keys.RangeMeasure;

import net.simonvt.numberpicker.NumberPicker;

public class RangePickerDialogFragment extends SherlockDialogFragment implements RadioGroup.OnCheckedChangeListener{

	public static final String TAG = "RangePickerFragment";
	/**
	 * Kept only as a field, not in the arguments bundle: after the fragment is recreated it is the
	 * activity again.
	 */
	OnRangeSetListener mRangeListener;
	/**
	 * Bounds and current selections, all in the unit currently displayed. The picker listeners
	 * keep the current pair in step, and reloadValuePickers converts that pair when the unit
	 * changes.
	 */
	int mMinRangeValue, mMaxRangeValue, mCurrentMinRangeValue, mCurrentMaxRangeValue;
	String mValueUnit;

	/**
	 * The OK and Cancel buttons call these; for temperature ranges shown in Fahrenheit, onRangeSet
	 * receives values converted back to Celsius.
	 */
	public interface OnRangeSetListener
	{
		public void onRangeSet(int aMinRange, int aMaxRange);
		public void onRangeSetCancelled();
	}
	
	public void setOnRangeSetListener(OnRangeSetListener aRangeListener)
	{
		mRangeListener = aRangeListener;
	}
		
	/**
	 * Every value goes into the arguments so it survives recreation. aRangeMeasure is unboxed by
	 * putInt, so a null here throws a NullPointerException.
	 */
	public static RangePickerDialogFragment newInstance(String aTitle, int aMinRangeValue, int aMaxRangeValue,
			int aMinRangeCurrentValue, int aMaxRangeCurrentValue, Integer aRangeMeasure, OnRangeSetListener aRangeListener)
	{
		RangePickerDialogFragment lRangePicker = new RangePickerDialogFragment();
		Bundle lRangePickerBundle = new Bundle();
		
		lRangePickerBundle.putInt("MIN_RANGE_VALUE", aMinRangeValue);
		lRangePickerBundle.putInt("MAX_RANGE_VALUE", aMaxRangeValue);
		lRangePickerBundle.putInt("MIN_RANGE_CURRENT_VALUE", aMinRangeCurrentValue);
		lRangePickerBundle.putInt("MAX_RANGE_CURRENT_VALUE", aMaxRangeCurrentValue);
		lRangePickerBundle.putInt("RANGE_MEASURE", aRangeMeasure);
		lRangePickerBundle.putString("TITLE", aTitle);
		lRangePicker.setArguments(lRangePickerBundle);
		lRangePicker.setOnRangeSetListener(aRangeListener);
		
		return lRangePicker;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// A listener passed to newInstance takes precedence. Otherwise the host activity is used
		// if it implements the interface; with neither, both buttons only dismiss.
		if (mRangeListener == null && getActivity() instanceof OnRangeSetListener)
			mRangeListener = (OnRangeSetListener) getActivity();
		final Dialog lRangePickerDialog = new Dialog(getActivity());
		lRangePickerDialog.setContentView(R.layout.fragment_range_dialog);
		Bundle lArgs = getArguments();
		lRangePickerDialog.setTitle(lArgs.getString("TITLE"));
		mMinRangeValue = lArgs.getInt("MIN_RANGE_VALUE");
		mMaxRangeValue = lArgs.getInt("MAX_RANGE_VALUE");
		int lMinRangeCurrentValue = lArgs.getInt("MIN_RANGE_CURRENT_VALUE");
		int lMaxRangeCurrentValue = lArgs.getInt("MAX_RANGE_CURRENT_VALUE");
		
		// Conversion rounds to the nearest degree: 37 C gives 98.6 F, shown as 99, and 99 F converts
		// back to about 37.2, stored as 37.
		if (SharedPreferencesSingleton.Keys.RangeMeasure.isFahrenheit(lArgs)) 
		{
			mMinRangeValue = Math.round(AppUtils.celsiusToFahrenheit(mMinRangeValue));
			mMaxRangeValue = Math.round(AppUtils.celsiusToFahrenheit(mMaxRangeValue));
			lMinRangeCurrentValue = Math.round(AppUtils.celsiusToFahrenheit(lMinRangeCurrentValue));
			lMaxRangeCurrentValue = Math.round(AppUtils.celsiusToFahrenheit(lMaxRangeCurrentValue));
		}
		mCurrentMinRangeValue = lMinRangeCurrentValue;
		mCurrentMaxRangeValue = lMaxRangeCurrentValue;
		final NumberPicker lNPMax = (NumberPicker) lRangePickerDialog.findViewById(R.id.MaxRangePicker);
		// The max picker starts one above the current minimum and the min picker ends one below
		// the maximum bound, so a range always spans at least one step. Example: bounds 15..30
		// with current 18..25 give a max picker of 19..30 and a min picker of 15..29.
		lNPMax.setMinValue(lMinRangeCurrentValue+1);
		lNPMax.setMaxValue(mMaxRangeValue);
		lNPMax.setValue(lMaxRangeCurrentValue);
		lNPMax.setFocusable(true);
		lNPMax.setFocusableInTouchMode(true);
		lNPMax.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mCurrentMaxRangeValue = newVal;
			}
		});
		
		final NumberPicker lNPMin = (NumberPicker) lRangePickerDialog.findViewById(R.id.MinRangePicker);
		lNPMin.setMinValue(mMinRangeValue);
		lNPMin.setMaxValue(mMaxRangeValue-1);
		lNPMin.setValue(lMinRangeCurrentValue);
		lNPMin.setFocusable(true);
		lNPMin.setFocusableInTouchMode(true);
		lNPMin.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Raising the max picker's floor can move its value, so the current maximum is
				// read back here rather than kept from its own listener. Example: with max at 25,
				// moving min to 25 lifts max to 26.
				lNPMax.setMinValue(newVal + 1);
				mCurrentMinRangeValue = newVal;
				mCurrentMaxRangeValue = lNPMax.getValue();
			}
		});
		
		final Button lCancelButton = (Button) lRangePickerDialog.findViewById(R.id.NegativeButton);
		lCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mRangeListener != null)
				{
					mRangeListener.onRangeSetCancelled();
				}
				dismiss();
			}
		});
		
		Button lOkButton = (Button) lRangePickerDialog.findViewById(R.id.PositiveButton);
		lOkButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mRangeListener != null)
				{
					// Reads the pickers directly, not the mCurrent fields; humidity values pass
					// through unchanged.
					int lRangeMinValue = lNPMin.getValue();
					int lRangeMaxValue = lNPMax.getValue();
					// Ensure we save all temperature values in Celsius
					if(lArgs.getInt("RANGE_MEASURE") != RangeMeasure.RM_HUMIDITY_TYPE && RangeMeasure.isFahrenheit())
					{
						lRangeMinValue = Math.round(AppUtils.fahrenheitToCelsius(lRangeMinValue));
						lRangeMaxValue = Math.round(AppUtils.fahrenheitToCelsius(lRangeMaxValue));
					}
					mRangeListener.onRangeSet( lRangeMinValue, lRangeMaxValue);
				}
				dismiss();
			}
		});
		
		// Chooses the unit label and preselects the matching radio button; humidity ranges hide
		// the unit switch.
		final RadioGroup lTemperatureMeasureRadioGroup = (RadioGroup)lRangePickerDialog.findViewById(R.id.TempreratureTypeContainer);
		switch(lArgs.getInt("RANGE_MEASURE"))
		{
		case RangeMeasure.RM_HUMIDITY_TYPE:
			mValueUnit = getString(R.string.ALERT_HUMIDITY_RANGE_MEASURE_UNIT);
			lTemperatureMeasureRadioGroup.setVisibility(View.GONE);
			break;
		case RangeMeasure.RM_TEMPERATURE_CELSIUS_TYPE:
			mValueUnit = getResources().getString(R.string.ALERT_TEMPERATURE_RANGE_MEASURE_CELSIUS);
			lTemperatureMeasureRadioGroup.check(R.id.RadioBtnCelsius);
			break;
		case RangeMeasure.RM_TEMPERATURE_FAHRENHEIT_TYPE:
			mValueUnit = getResources().getString(R.string.ALERT_TEMPERATURE_RANGE_MEASURE_FAHRENHEIT);
			lTemperatureMeasureRadioGroup.check(R.id.RadioBtnFahrenheit);
		}
		// Registered after check() so that the initial preselection neither saves a preference nor
		// rebuilds the pickers.
		lTemperatureMeasureRadioGroup.setOnCheckedChangeListener(this);
		return lRangePickerDialog;
	}

	/**
	 * Saves the unit before reloading, because reloadValuePickers reads that same preference back
	 * to pick the conversion direction.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
		switch(checkedId)
		{
		case R.id.RadioBtnCelsius:
			SharedPreferencesSingleton.savePropertyAsInt("TEMPERATURE_RANGE_MEASURE", RangeMeasure.RM_TEMPERATURE_CELSIUS_TYPE);
			reloadValuePickers();
			break;
		case R.id.RadioBtnFahrenheit:
			SharedPreferencesSingleton.savePropertyAsInt("TEMPERATURE_RANGE_MEASURE", RangeMeasure.RM_TEMPERATURE_FAHRENHEIT_TYPE);
			reloadValuePickers();
			break;
		}
	}
	
	/**
	 * Rebuilds both pickers after a unit change. Bounds always restart from the Celsius arguments,
	 * but the current values are converted from their present unit, rounded to the nearest degree.
	 */
	protected void reloadValuePickers()
	{
		mMinRangeValue = getArguments().getInt("MIN_RANGE_VALUE");
		mMaxRangeValue = getArguments().getInt("MAX_RANGE_VALUE");
		if(SharedPreferencesSingleton.getPropertyAsInt("TEMPERATURE_RANGE_MEASURE") == RangeMeasure.RM_TEMPERATURE_FAHRENHEIT_TYPE)
		{
			mMinRangeValue = Math.round(AppUtils.celsiusToFahrenheit(mMinRangeValue));
			mMaxRangeValue = Math.round(AppUtils.celsiusToFahrenheit(mMaxRangeValue));
			// Example: a current 18..25 in Celsius becomes 64..77 (64.4 rounded, and 77) after a
			// switch to Fahrenheit.
			mCurrentMinRangeValue = Math.round(AppUtils.celsiusToFahrenheit(mCurrentMinRangeValue));
			mCurrentMaxRangeValue = Math.round(AppUtils.celsiusToFahrenheit(mCurrentMaxRangeValue));
		}
		else if(SharedPreferencesSingleton.getPropertyAsInt("TEMPERATURE_RANGE_MEASURE") == RangeMeasure.RM_TEMPERATURE_CELSIUS_TYPE)
		{
			// Switching back, 64 and 77 convert to about 17.8 and 25, which restores 18..25.
			mCurrentMinRangeValue = Math.round(AppUtils.fahrenheitToCelsius(mCurrentMinRangeValue));
			mCurrentMaxRangeValue = Math.round(AppUtils.fahrenheitToCelsius(mCurrentMaxRangeValue));
		}
		// getDialog() ties this method to a dialog already built by onCreateDialog. The max picker
		// is set first, using the converted minimum plus one as its floor.
		NumberPicker lNPMax = (NumberPicker) getDialog().findViewById(R.id.MaxRangePicker);
		lNPMax.setMinValue(mCurrentMinRangeValue+1);
		lNPMax.setMaxValue(mMaxRangeValue);
		lNPMax.setValue(mCurrentMaxRangeValue);
		
		NumberPicker lNPMin = (NumberPicker) getDialog().findViewById(R.id.MinRangePicker);
		lNPMin.setMinValue(mMinRangeValue);
		lNPMin.setMaxValue(mMaxRangeValue-1);
		lNPMin.setValue(mCurrentMinRangeValue);
	}
}
