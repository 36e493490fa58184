/*
 * Builds a date picker dialog whose starting date and selectable range come from fields set before
 * the dialog is created. onCreateDialog picks the listener, seeds a class-wide Calendar from
 * currentDate, reads year, month and day from it, and applies minDate and maxDate to the picker as
 * millisecond bounds.
 */
package com.cyroren.withbaby.ui.common.component;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.Calendar;
import java.util.Date;

public class DatePickerDialogFragment extends SherlockDialogFragment
{
	public static final String	DATE_PICKER_LISTENER	= "DATE_PICKER_LISTENER";
	/**
	 * Static, so all instances share it: without a currentDate the picker opens on the date the
	 * last instance set here, or on the time this Calendar was created if none did.
	 */
	private static final Calendar CALENDAR				= Calendar.getInstance();

	DatePickerDialog.OnDateSetListener mListener;

	private Date currentDate;
	private Date minDate;
	private Date maxDate;

	/**
	 * Used by the framework when it recreates the fragment; the listener is then the activity.
	 */
	public DatePickerDialogFragment()
	{
	}

	public DatePickerDialogFragment(final DatePickerDialog.OnDateSetListener aListener)
	{
		mListener = aListener;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		// The hosting activity is used only when no listener was supplied; if it does not
		// implement the interface either, null is passed to the dialog.
		if (mListener == null && getActivity() instanceof DatePickerDialog.OnDateSetListener)
			mListener = (DatePickerDialog.OnDateSetListener) getActivity();
		if (currentDate != null)
		{
			CALENDAR.setTime(this.currentDate);
		}
		// Use the shared calendar's date as the default date in the picker
		final int year = CALENDAR.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so March gives 2, which is the form DatePickerDialog
		// takes.
		final int month = CALENDAR.get(Calendar.MONTH);
		final int day = CALENDAR.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		final DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), mListener, year, month, day);
		final DatePicker datePicker = datePickerDialog.getDatePicker();
		if (maxDate != null)
			datePicker.setMaxDate(maxDate.getTime());
		if (minDate != null)
			datePicker.setMinDate(minDate.getTime());

		return datePickerDialog;
	}

	public DatePickerDialog.OnDateSetListener getmListener()
	{
		return mListener;
	}

	public void setmListener(final DatePickerDialog.OnDateSetListener mListener)
	{
		this.mListener = mListener;
	}

	public Date getCurrentDate()
	{
		return currentDate;
	}

	public void setCurrentDate(final Date currentDate)
	{
		this.currentDate = currentDate;
	}

	public Date getMinDate()
	{
		return minDate;
	}

	public void setMinDate(final Date minDate)
	{
		this.minDate = minDate;
	}

	public Date getMaxDate()
	{
		return maxDate;
	}

	public void setMaxDate(final Date maxDate)
	{
		this.maxDate = maxDate;
	}
}
