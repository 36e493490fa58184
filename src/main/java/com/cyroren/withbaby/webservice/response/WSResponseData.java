/*
 * Marker type that bounds which entities a WSResponseContainer may carry; it declares no methods.
 */
package com.cyroren.withbaby.webservice.response;

public interface WSResponseData {
}
