/*
 * Holds a start Date and an end Date, neither of which may be null, and picks the range for
 * history event queries from zero, one or two optional dates, falling back to two weeks ago and
 * now.
 */
package com.cyroren.withbaby.webservice.entity;

import com.cyroren.withbaby.utils.AppUtils;

import java.util.Date;

public class DateInterval {

	private final Date startDate;
	private final Date endDate;

	public DateInterval(Date startDate, Date endDate) {
		if (startDate == null || endDate == null) {
			throw new IllegalArgumentException("Arguments must not be null !");
		}

		this.startDate = startDate;
		this.endDate = endDate;
	}

	/**
	 * With three or more dates no branch matches and null is returned.
	 */
	public static DateInterval getHistoryEventsDateInterval(Date... params) {

		Date startDate = null;
		Date endDate = null;
		DateInterval dateInterval = null;

		// The default start is two weeks ago and the default end is now, the same order that is
		// required of the given dates.
		final Date defaultStartDate = DateInterval.getDefaultHistoryEventsStartDate();
		final Date defaultEndDate = DateInterval.getDefaultHistoryEventsEndDate();

		if (params == null || params.length == 0) {
			startDate = defaultStartDate;
			endDate = defaultEndDate;
			dateInterval = new DateInterval(startDate, endDate);

		} else if (params.length == 1) {
			// A single start date at or after now is replaced by the default start, so the result
			// starts two weeks ago and ends now.
			startDate = params[0] == null ? defaultStartDate : params[0].compareTo(defaultEndDate) >= 0 ? defaultStartDate : params[0];
			endDate = defaultEndDate;
			dateInterval = new DateInterval(startDate, endDate);

		} else if (params.length == 2) {
			startDate = params[0] == null ? defaultStartDate : params[1] == null ? params[0] : params[0].compareTo(params[1]) >= 0 ? defaultStartDate : params[0];
			endDate = params[0] == null ? defaultEndDate : params[1] == null ? defaultEndDate : params[0].compareTo(params[1]) >= 0 ? defaultEndDate : params[1];
			dateInterval = new DateInterval(startDate, endDate);

		}
		return dateInterval;
	}

	public static Date getDefaultHistoryEventsStartDate() {
		return AppUtils.getDateTwoWeeksAgo();
	}

	public static Date getDefaultHistoryEventsEndDate() {
		return AppUtils.getDateNow();
	}

	public Date getStartDate() {
		return this.startDate;
	}

	public Date getEndDate() {
		return this.endDate;
	}

}
