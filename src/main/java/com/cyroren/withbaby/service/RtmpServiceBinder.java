/*
 * Carries the IRtmpService across binding; ActionBarActivity casts its IBinder to this class to
 * reach the service.
 */
package com.cyroren.withbaby.service;

import android.os.Binder;

public class RtmpServiceBinder extends Binder {
    //@formatter:off
    private IRtmpService    service = null;
    //@formatter:on

    public RtmpServiceBinder(IRtmpService _Service) {
        service = _Service;
    }

    public IRtmpService getRtmpService() {
        return service;
    }

}
