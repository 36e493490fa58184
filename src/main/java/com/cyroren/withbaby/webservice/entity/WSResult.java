/*
 * Reports whether a web service call succeeded; getFullWsResponse wraps a new result holding the
 * given flag in a WSResponseContainer in one step.
 */
package com.cyroren.withbaby.webservice.entity;

import com.cyroren.withbaby.webservice.response.WSResponseContainer;
import com.cyroren.withbaby.webservice.response.WSResponseData;

public class WSResult implements WSResponseData {

	private final boolean success;

	public WSResult(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return this.success;
	}

	public final static WSResponseContainer<WSResult> getFullWsResponse(boolean result) {
		return new WSResponseContainer<WSResult>(new WSResult(result));
	}

}
