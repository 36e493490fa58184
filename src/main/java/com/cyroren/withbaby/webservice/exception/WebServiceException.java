package com.cyroren.withbaby.webservice.exception;

import com.cyroren.withbaby.common.error.EventCaseEnum;
import com.cyroren.withbaby.ui.common.Contextable;

public class WebServiceException extends RuntimeException {

    /**
     * Serialized form identifier; keep it fixed unless the stored field layout changes on purpose.
     */
    private static final long serialVersionUID = 3681774469235320492L;

    private static final EventCaseEnum DEFAULT_TITLE = EventCaseEnum.ERROR_TITLE;

    private static final EventCaseEnum DEFAULT_ERROR = EventCaseEnum.ERROR_HTTP;

    private static final boolean DEFAULT_RETRY_LOGIN = false;

    private final EventCaseEnum error;

    private final EventCaseEnum title;

    private final boolean retryLogin;

    /**
     * Shared by all threads and instances; it counts how many authentication failures in a row
     * were asked whether to retry login.
     */
    public static int retry = 0;

    public WebServiceException() {
        this(DEFAULT_ERROR, DEFAULT_TITLE, DEFAULT_RETRY_LOGIN);
    }

    public WebServiceException(EventCaseEnum error) {
        this(error, DEFAULT_TITLE);
    }

    public WebServiceException(EventCaseEnum error, EventCaseEnum title) {
        // Only an authentication failure built through this path advances the shared retry counter.
        this(error, title, isRetryLogin(error));
    }

    private WebServiceException(EventCaseEnum error, EventCaseEnum title, boolean retryLogin) {
        super();
        this.error = error;
        this.title = title;
        this.retryLogin = retryLogin;
    }

    public EventCaseEnum getError() {
        return error;
    }

    public EventCaseEnum getTitle() {
        return title;
    }

    public String getErrorMessage(Contextable context) {
        return error.getEventMessage(context);
    }

    public String getErrorTitle(Contextable context) {
        return title.getEventMessage(context);
    }

    public boolean isRetryLogin() {
        return retryLogin;
    }

    /**
     * Alternates for authentication failures: the first after a reset returns true, the next
     * returns false and resets the counter to 0. Other errors return false and leave it alone.
     */
    public static synchronized boolean isRetryLogin(EventCaseEnum error) {
        if (error != EventCaseEnum.WS_AUTHENTICATION_FAILED_ERROR) {
            return false;
        }
        // we'll retry one time only
        if (retry < 1) {
            retry += 1;
            return true;
        } else {
            retry = 0;
            return false;
        }
    }

    public static EventCaseEnum getDefaultTitle() {
        return DEFAULT_TITLE;
    }

    public static EventCaseEnum getDefaultError() {
        return DEFAULT_ERROR;
    }

    public static boolean isDefaultRetryLogin() {
        return DEFAULT_RETRY_LOGIN;
    }
}
