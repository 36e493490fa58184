/*
 * Wraps a list of history events as a web service response payload, storing and returning the same
 * list reference.
 */
package com.cyroren.withbaby.webservice.entity;

import com.cyroren.withbaby.common.entity.HistoryEvent;
import com.cyroren.withbaby.webservice.response.WSResponseData;

import java.util.List;

public class HistoryEventsData implements WSResponseData {

	private final List<HistoryEvent> events;

	public HistoryEventsData(List<HistoryEvent> events) {
		this.events = events;
	}

	public List<HistoryEvent> getEvents() {
		return this.events;
	}

}
