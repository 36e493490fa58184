/*
 * Shows a dialog with a single NumberPicker whose range, starting value, title and display labels
 * come from the arguments bundle. OK passes the picker's integer value to the listener and Cancel
 * only dismisses. The listener comes from newInstance, or after recreation from the host activity
 * when it implements the interface.
 */
package com.cyroren.withbaby.ui.common.component;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.cyroren.withbaby.R;

import net.simonvt.numberpicker.NumberPicker;

public class ValuePickerDialogFragment extends SherlockDialogFragment{

	public static final String TAG = "ValuePickerFragment";
	/**
	 * Argument keys shared by newInstance and onCreateDialog, so both sides must use the same
	 * constants.
	 */
	public static final String MIN_VALUE = "MIN_VALUE";
	public static final String MAX_VALUE = "MAX_VALUE";
	public static final String SELECTED_VALUE = "SELECTED_VALUE";
	public static final String TITLE = "TITLE";
	public static final String VALUES_ARRAY = "VALUES_ARRAY";
	
	/**
	 * Not kept in the arguments: after recreation it is the activity again.
	 */
	OnValueSelectedListener mValueSelectedListener;

	public interface OnValueSelectedListener
	{
		public void onValueSelected(int aSelectedValue);
	}
		
	public static ValuePickerDialogFragment newInstance(String aTitle, String[] aDisplayedValues, int aMinRangeValue, int aMaxRangeValue, int aSelectedValue, OnValueSelectedListener aValueListener)
	{
		ValuePickerDialogFragment lValuePicker = new ValuePickerDialogFragment();
		Bundle lValuePickerBundle = new Bundle();
		
		lValuePickerBundle.putInt(MIN_VALUE, aMinRangeValue);
		lValuePickerBundle.putInt(MAX_VALUE, aMaxRangeValue);
		lValuePickerBundle.putInt(SELECTED_VALUE, aSelectedValue);
		lValuePickerBundle.putString(TITLE, aTitle);
		lValuePickerBundle.putStringArray(VALUES_ARRAY, aDisplayedValues);
		lValuePicker.setArguments(lValuePickerBundle);
		lValuePicker.setOnValueSelectedListener(aValueListener);
		
		return lValuePicker;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// A listener passed to newInstance takes precedence; otherwise the activity is used if it
		// implements the interface.
		if (mValueSelectedListener == null && getActivity() instanceof OnValueSelectedListener)
			mValueSelectedListener = (OnValueSelectedListener) getActivity();
		final Dialog lValuePickerDialog = new Dialog(getActivity());
		lValuePickerDialog.setContentView(R.layout.fragment_value_dialog);
		lValuePickerDialog.setTitle(getArguments().getString(TITLE));
		final NumberPicker lValuePicker = (NumberPicker) lValuePickerDialog.findViewById(R.id.ValuePicker);
		lValuePicker.setMinValue(getArguments().getInt(MIN_VALUE));
		lValuePicker.setMaxValue(getArguments().getInt(MAX_VALUE));
		lValuePicker.setValue(getArguments().getInt(SELECTED_VALUE));
		// The labels stand in for the numbers min..max in order, one label per value. Example: min
		// 0 and max 2 need three strings.
		lValuePicker.setDisplayedValues(getArguments().getStringArray(VALUES_ARRAY));
		
		final Button lCancelButton = (Button) lValuePickerDialog.findViewById(R.id.NegativeButton);
		lCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unlike the range picker, cancelling does not notify the listener.
				dismiss();
			}
		});
		
		Button lOkButton = (Button) lValuePickerDialog.findViewById(R.id.PositiveButton);
		lOkButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The value reported is the picker's integer in min..max, not the label shown for
				// it.
				mValueSelectedListener.onValueSelected(lValuePicker.getValue());
				dismiss();
			}
		});
		
		return lValuePickerDialog;
	}
	
	public void setOnValueSelectedListener(OnValueSelectedListener aValueListener)
	{
		mValueSelectedListener = aValueListener;
	}
}
