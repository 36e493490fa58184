/*
 * Defines the callback that the web service tasks call with their result container. It also
 * extends Contextable, and the tasks pass it to helpers that need a context, such as the
 * connectivity check and error message lookup.
 */
package com.cyroren.withbaby.webservice.async.listener;

import com.cyroren.withbaby.ui.common.Contextable;
import com.cyroren.withbaby.webservice.response.WSResponseContainer;
import com.cyroren.withbaby.webservice.response.WSResponseData;

public interface CallbackAfterExecutionListener<T extends WSResponseData> extends Contextable {

    /**
     * The waiting codes are distinct ints, with 0 meaning no call is pending, so a new code needs
     * an unused number.
     */
    int NOT_WAITING = 0;
    int WAITING_FOR_LOGIN_WS = 1;
    int WAITING_FOR_ASSOCIATION_WS = 2;
    int WAITING_FOR_RTMP_INFO_WS = 3;
    int WAITING_FOR_CREATE_ACCOUNT = 4;
    int WAITING_FOR_LIST_ACCOUNT_ASSOCIATIONS_WS = 5;
    int WAITING_FOR_DELETE_ACCOUNT_ASSOCIATION_WS = 6;
    int WAITING_FOR_DELETE_DEVICE_ASSOCIATION_WS = 7;
    int WAITING_FOR_LOAD_PROFILE_WS = 8;
    int WAITING_FOR_SAVE_PROFILE_WS = 9;
    int WAITING_FOR_LIST_HISTORY_EVENTS_WS = 10;
    int WAITING_FOR_CREATE_CONTEXT_ASSOCIATION_WS = 11;
    int WAITING_FOR_POLL_ASSOCIATION_CONTEXT_WS = 12;
    int WAITING_FOR_BLIND_ASSOCIATION_REQUEST_WS = 13;
    int WAITING_FOR_BLIND_ASSOCIATION_REQUEST_ENQUIRY_WS = 14;

    /**
     * The container may carry an error instead of an entity, so an implementation should check
     * isResultOk before getEntity.
     */
    void doAfterWSExecution(WSResponseContainer<T> result);
}
