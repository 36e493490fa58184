/*
 * Carries the outcome of a web-service call: either a success holding a typed entity, or an error
 * holding a message, an optional title and a retry-login flag. The exception-based constructor
 * resolves both texts through the given Contextable and copies the exception's retry flag. The
 * plain string constructors fall back to the default flag from WebServiceException.
 */
package com.cyroren.withbaby.webservice.response;

import com.cyroren.withbaby.ui.common.Contextable;
import com.cyroren.withbaby.webservice.exception.WebServiceException;

public class WSResponseContainer<T extends WSResponseData> {

    private final boolean resultOk;

    private final String error;

    private final String errorTitle;

    private final T entity;

    private final boolean retryLogin;

    /**
     * Success response.
     */
    public WSResponseContainer(T entity) {
        super();
        this.resultOk = true;
        this.entity = entity;
        this.error = null;
        this.errorTitle = null;
        // A success takes the shared default retry flag rather than a literal.
        this.retryLogin = WebServiceException.isDefaultRetryLogin();
    }

    /**
     * Error response.
     */
    public WSResponseContainer(String error, String errorTitle, boolean retryLogin) {
        super();
        this.resultOk = false;
        this.entity = null;
        this.error = error;
        this.errorTitle = errorTitle;
        this.retryLogin = retryLogin;
    }

    /**
     * Default title response.
     */
    public WSResponseContainer(String error) {
        // errorTitle stays null on this path.
        this(error, null);
    }

    public WSResponseContainer(String error, String errorTitle) {
        this(error, errorTitle, WebServiceException.isDefaultRetryLogin());
    }

    public WSResponseContainer(WebServiceException ex, Contextable context) {
        // The flag read here was fixed when the exception was built, so this call does not advance
        // WebServiceException's shared retry counter.
        this(ex.getErrorMessage(context), ex.getErrorTitle(context), ex.isRetryLogin());
    }

    public boolean isResultOk() {
        return resultOk;
    }

    public String getError() {
        return error;
    }

    public String getErrorTitle() {
        return errorTitle;
    }

    public T getEntity() {
        return entity;
    }

    public boolean isRetryLogin() {
        return retryLogin;
    }
}
